package flex.data.messages;

import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A reply or push that carries items of a sequence (a managed collection) to a client.
 * The body holds the items; the sequence id names the sequence on the server (-1 for none)
 * and the sequence size tells how many items it has in all. A pushed change is sent as a
 * SequencedMessage wrapping the DataMessage of the change.
 */
public class SequencedMessage extends AcknowledgeMessage
{
    private static final long serialVersionUID = 2046831357961872153L;

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final short SEQUENCE_ID_FLAG = 1;
    /**
     * The five bits 1, 2, 4, 8 and 16 are bits 0 to 4, hence knownFields 5 below. A new field
     * would take bit 5 (32), the last bit skipUnknownFields checks in a byte.
     */
    private static final short SEQUENCE_SIZE_FLAG = 2;
    private static final short SEQUENCE_PROXIES_FLAG = 4;
    private static final short DATA_MESSAGE_FLAG = 8;
    private static final short DYNAMIC_SIZING_FLAG = 16;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The id of the sequence, or -1 when no sequence backs the items.
     */
    protected int sequenceId;

    /**
     * The number of items in the whole sequence.
     */
    protected int sequenceSize;

    /**
     * For each item in the body, the sequences of its associations, or null.
     */
    protected Object[] sequenceProxies;

    /**
     * The data message this one carries, or null.
     */
    protected DataMessage dataMessage;

    /**
     * 1 when the size of a paged fill grows as pages are fetched, else 0.
     */
    protected int dynamicSizing;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty SequencedMessage.
     */
    public SequencedMessage()
    {
        // sequenceId starts at 0, not -1, so a message with no sequence behind it must have -1 set
        // explicitly.
        super();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the id of the sequence.
     *
     * @return the sequence id, or -1 for none
     */
    public int getSequenceId()
    {
        return sequenceId;
    }

    /**
     * Sets the id of the sequence.
     *
     * @param sequenceId the sequence id, or -1 for none
     */
    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }

    /**
     * Returns the number of items in the whole sequence.
     *
     * @return the sequence size
     */
    public int getSequenceSize()
    {
        return sequenceSize;
    }

    /**
     * Sets the number of items in the whole sequence.
     *
     * @param sequenceSize the sequence size
     */
    public void setSequenceSize(int sequenceSize)
    {
        this.sequenceSize = sequenceSize;
    }

    /**
     * Returns the association sequences of the items in the body.
     *
     * @return one entry per item, or null
     */
    public Object[] getSequenceProxies()
    {
        return sequenceProxies;
    }

    /**
     * Sets the association sequences of the items in the body.
     *
     * @param sequenceProxies one entry per item, or null
     */
    public void setSequenceProxies(Object[] sequenceProxies)
    {
        this.sequenceProxies = sequenceProxies;
    }

    /**
     * Returns the data message this one carries.
     *
     * @return the data message, or null
     */
    public DataMessage getDataMessage()
    {
        return dataMessage;
    }

    /**
     * Sets the data message this one carries.
     *
     * @param dataMessage the data message
     */
    public void setDataMessage(DataMessage dataMessage)
    {
        this.dataMessage = dataMessage;
    }

    /**
     * Returns 1 when the size of a paged fill grows as pages are fetched.
     *
     * @return 1 or 0
     */
    public int getDynamicSizing()
    {
        return dynamicSizing;
    }

    /**
     * Sets whether the size of a paged fill grows as pages are fetched.
     *
     * @param dynamicSizing 1 or 0
     */
    public void setDynamicSizing(int dynamicSizing)
    {
        this.dynamicSizing = dynamicSizing;
    }

    /**
     * Returns the small (externalizable) form of a plain SequencedMessage.
     *
     * @return a SequencedMessageExt wrapping this message, or null for subclasses
     */
    public Message getSmallMessage()
    {
        return getClass() == SequencedMessage.class ? new SequencedMessageExt(this) : null;
    }

    /**
     * Reads the fields of AcknowledgeMessage, then a flags byte and the sequence fields.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

        // These flags follow everything AcknowledgeMessage reads.
        short[] flagsArray = readFlags(input);
        short flags = flagsArray[0];
        // Fields are read in bit order; this order must match writeExternal.
        if ((flags & SEQUENCE_ID_FLAG) != 0)
            sequenceId = ((Number)input.readObject()).intValue();

        if ((flags & SEQUENCE_SIZE_FLAG) != 0)
            sequenceSize = ((Number)input.readObject()).intValue();

        if ((flags & SEQUENCE_PROXIES_FLAG) != 0)
            sequenceProxies = (Object[])input.readObject();

        // A plain DataMessage or its small form, DataMessageExt, both pass this cast.
        if ((flags & DATA_MESSAGE_FLAG) != 0)
            dataMessage = (DataMessage)input.readObject();

        // When the bit is absent, dynamicSizing keeps its default of 0.
        if ((flags & DYNAMIC_SIZING_FLAG) != 0)
            dynamicSizing = ((Number)input.readObject()).intValue();

        // 5 is the number of bits this class knows (bits 0 to 4).
        DataMessage.skipUnknownFields(input, flagsArray, 5);
    }

    /**
     * Writes the fields of AcknowledgeMessage, then a flags byte and the sequence fields.
     * The data message goes in its small form where it has one.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);

        // The id and size are always written, even when they are 0 or -1. The other fields are
        // written only when set.
        short flags = SEQUENCE_ID_FLAG | SEQUENCE_SIZE_FLAG;
        if (sequenceProxies != null)
            flags |= SEQUENCE_PROXIES_FLAG;
        if (dataMessage != null)
            flags |= DATA_MESSAGE_FLAG;
        // A dynamicSizing of 0 is not sent. The reader keeps its default of 0, so nothing is lost.
        if (dynamicSizing != 0)
            flags |= DYNAMIC_SIZING_FLAG;
        output.writeByte(flags);

        // Write order (id, size, proxies, data message, dynamic sizing) follows the bit order that
        // readExternal uses.
        output.writeObject(Integer.valueOf(sequenceId));
        output.writeObject(Integer.valueOf(sequenceSize));
        if (sequenceProxies != null)
            output.writeObject(sequenceProxies);
        if (dataMessage != null)
        {
            // The small form is used where the exact class has one. Subclasses return null and are
            // written as full messages.
            Message small = dataMessage.getSmallMessage();
            output.writeObject(small != null ? small : dataMessage);
        }
        if (dynamicSizing != 0)
            output.writeObject(Integer.valueOf(dynamicSizing));
    }
}
