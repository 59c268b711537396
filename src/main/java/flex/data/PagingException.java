package flex.data;

import flex.messaging.MessageException;

/**
 * Thrown when a requested page of a paged fill reaches items that have not
 * been fetched yet. The start index names the first record to fetch.
 */
public class PagingException extends MessageException
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 3016650839185297447L;

    /**
     * 0 unless set.
     */
    private int startIndex;

    /**
     * Constructs a paging exception with a start index of 0.
     */
    public PagingException()
    {
        // No message number or text is set here.
        super();
    }

    /**
     * Returns the index of the first record that has to be fetched.
     *
     * @return the start index
     */
    public int getStartIndex()
    {
        return startIndex;
    }

    /**
     * Sets the index of the first record that has to be fetched.
     *
     * @param startIndex the start index
     */
    public void setStartIndex(int startIndex)
    {
        // The value is taken as given, without a range check.
        this.startIndex = startIndex;
    }
}
