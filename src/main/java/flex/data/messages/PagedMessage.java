package flex.data.messages;

import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A SequencedMessage whose body is one page of the sequence: the page at the page index,
 * out of page count pages.
 */
public class PagedMessage extends SequencedMessage
{
    private static final long serialVersionUID = -1786231476358912648L;

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final short PAGE_INDEX_FLAG = 1;
    /**
     * This class writes its own flags byte after SequencedMessage's, so its bits start again from
     * 1: bit 0 is the index, bit 1 the count. The 2 passed to skipUnknownFields must grow with any
     * new bit.
     */
    private static final short PAGE_COUNT_FLAG = 2;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The index of the page in the body, from 0.
     */
    protected int pageIndex;

    /**
     * The number of pages in the sequence.
     */
    protected int pageCount;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty PagedMessage.
     */
    public PagedMessage()
    {
        // The page index and page count both start at 0 until set.
        super();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the index of the page in the body.
     *
     * @return the page index, from 0
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

    /**
     * Sets the index of the page in the body.
     *
     * @param pageIndex the page index, from 0
     */
    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns the number of pages in the sequence.
     *
     * @return the page count
     */
    public int getPageCount()
    {
        return pageCount;
    }

    /**
     * Sets the number of pages in the sequence.
     *
     * @param pageCount the page count
     */
    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    /**
     * Returns the small (externalizable) form of a plain PagedMessage.
     *
     * @return a PagedMessageExt wrapping this message, or null for subclasses
     */
    public Message getSmallMessage()
    {
        // The check is on the exact class. PagedMessageExt reads back only PagedMessage's fields,
        // so subclasses get null and are sent whole.
        return getClass() == PagedMessage.class ? new PagedMessageExt(this) : null;
    }

    /**
     * Reads the fields of SequencedMessage, then a flags byte, the page index and count.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

        // This flags byte follows everything SequencedMessage reads, mirroring the order in
        // writeExternal.
        short[] flagsArray = readFlags(input);
        short flags = flagsArray[0];
        // Any Number type is accepted for both values.
        if ((flags & PAGE_INDEX_FLAG) != 0)
            pageIndex = ((Number)input.readObject()).intValue();

        if ((flags & PAGE_COUNT_FLAG) != 0)
            pageCount = ((Number)input.readObject()).intValue();

        // Fields for bit 2 and up, and for any later flags byte, are read and dropped.
        DataMessage.skipUnknownFields(input, flagsArray, 2);
    }

    /**
     * Writes the fields of SequencedMessage, then a flags byte, the page index and count.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);

        // Both values are always written, so both bits are always set; a page index of 0 is still
        // sent.
        output.writeByte(PAGE_INDEX_FLAG | PAGE_COUNT_FLAG);
        // The index goes before the count, as readExternal expects.
        output.writeObject(Integer.valueOf(pageIndex));
        output.writeObject(Integer.valueOf(pageCount));
    }
}
