package flex.data;

/**
 * The state of a paged fill while its page is merged into a sequence: the
 * index of the first record of the page, whether the merge stops at the
 * first conflict, and whether a conflict was found.
 */
class PagedFillInfo
{
    /**
     * 0 until set.
     */
    private int startIndex;
    /**
     * True from the start. A new info stops the merge at the first conflict unless set to false.
     */
    private boolean exitOnConflict = true;
    /**
     * False until a merge records a conflict.
     */
    private boolean pageconflict;

    /**
     * Returns the index of the first record of the page.
     *
     * @return the start index
     */
    int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Sets the index of the first record of the page.
     *
     * @param startIndex the start index
     */
    void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

    /**
     * Returns whether the merge stops at the first conflict; true unless set.
     *
     * @return true if the merge stops at a conflict
     */
    boolean isExitOnConflict()
    {
        return exitOnConflict;
    }

    /**
     * Sets whether the merge stops at the first conflict.
     *
     * @param exitOnConflict true to stop at a conflict
     */
    void setExitOnConflict(boolean exitOnConflict)
    {
        // False lets the merge go on past conflicts; the conflict flag still records that one was
        // found.
        this.exitOnConflict = exitOnConflict;
    }

    /**
     * Returns whether the page conflicted with the sequence.
     *
     * @return true if a conflict was found
     */
    boolean isPageconflict()
    {
        return pageconflict;
    }

    /**
     * Records whether the page conflicted with the sequence.
     *
     * @param pageconflict true if a conflict was found
     */
    void setPageconflict(boolean pageconflict)
    {
        this.pageconflict = pageconflict;
    }
}
