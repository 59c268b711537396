package flex.data.messages;

import flex.data.DataDestination;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Map;

/**
 * A message to or from the data service. The operation tells the service what to do
 * with it (fill, get, create, update, delete, ...) and the identity names the item it
 * is about. The body depends on the operation: the item for a create or delete, the
 * fill parameters for a fill, and [changed property names, previous version, new
 * version] for an update.
 */
public class DataMessage extends AsyncMessage
{
    private static final long serialVersionUID = 4863302478340278921L;

    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * Creates an item; the body is the new item.
     */
    public static final int CREATE_OPERATION = 0;

    /**
     * Fills a collection; the body holds the fill parameters.
     */
    public static final int FILL_OPERATION = 1;

    /**
     * Updates an item; the body is [changed property names, previous version, new version].
     */
    public static final int UPDATE_OPERATION = 3;

    /**
     * Deletes an item; the body is the item.
     */
    public static final int DELETE_OPERATION = 4;

    /**
     * Inserts into or removes from a collection; see UpdateCollectionMessage.
     */
    public static final int UPDATE_COLLECTION_OPERATION = 17;

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    // Operation 11 creates an item and returns it as a sequence.
    private static final int CREATE_AND_SEQUENCE_OPERATION = 11;

    /**
     * Bits of the flags byte written after the AsyncMessage fields: identity is bit 0 and
     * operation is bit 1. Readers pass knownFields 2 to skipUnknownFields, so a new field must
     * take the next bit and that count must grow with it.
     */
    private static final short IDENTITY_FLAG = 1;
    private static final short OPERATION_FLAG = 2;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The identity of the item this message is about, if any.
     */
    protected Map identity;

    /**
     * The operation this message asks for or reports.
     */
    protected int operation;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a DataMessage with operation 0 (create).
     */
    public DataMessage()
    {
        // The operation starts at 0, which is CREATE_OPERATION, so a new message reports
        // isCreate() true until setOperation is called.
        super();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the identity of the item this message is about.
     *
     * @return a map of identity property names to values, or null
     */
    public Map getIdentity()
    {
        return identity;
    }

    /**
     * Sets the identity of the item this message is about.
     *
     * @param identity a map of identity property names to values (an ItemIdentity will do)
     */
    public void setIdentity(Map identity)
    {
        this.identity = identity;
    }

    /**
     * Returns the operation of this message.
     *
     * @return the operation number
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Sets the operation of this message.
     *
     * @param operation the operation number
     */
    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    /**
     * Tells whether this message creates an item (operation 0 or 11).
     *
     * @return true for a create
     */
    public boolean isCreate()
    {
        // Both 0 and 11 count as creates, so a test on CREATE_OPERATION alone would miss
        // create-and-sequence messages.
        return operation == CREATE_OPERATION || operation == CREATE_AND_SEQUENCE_OPERATION;
    }

    /**
     * Returns the body with any property proxy wrapper taken off. Only useful where the
     * body is a single item, not for an update.
     *
     * @return the item in the body
     */
    public Object unwrapBody()
    {
        return DataDestination.unwrapItem(getBody());
    }

    /**
     * Replaces one part of an update body, in place.
     *
     * @param which 0 for the changed property names, 1 for the previous version, 2 for the new version
     * @param value the new part
     */
    public void modifyUpdateMessageBody(int which, Object value)
    {
        // The update body may be a List or an Object[]. Either one is changed in place, so every
        // holder of the body sees the new part.
        Object body = getBody();
        // Any other body type fails the array cast with ClassCastException, and a null body fails
        // with NullPointerException. A which outside 0..2 throws an index exception on either
        // form.
        if (body instanceof List)
            ((List)body).set(which, value);
        else
            ((Object[])body)[which] = value;
    }

    /**
     * Returns the small (externalizable) form of a plain DataMessage; null for subclasses
     * that have none.
     *
     * @return a DataMessageExt wrapping this message, or null
     */
    public Message getSmallMessage()
    {
        // The check is on the exact class. The wrapper is read back as a DataMessageExt, which
        // knows only DataMessage's fields, so a subclass gets null and is sent whole instead.
        return getClass() == DataMessage.class ? new DataMessageExt(this) : null;
    }

    /**
     * Reads the fields of AsyncMessage, then a flags byte and the identity and operation.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

        // Only the first flags entry holds bits this class knows. Later entries, if any, are
        // skipped whole below.
        short[] flagsArray = readFlags(input);
        short flags = flagsArray[0];
        // Fields come in bit order, identity before operation, matching writeExternal.
        if ((flags & IDENTITY_FLAG) != 0)
            identity = (Map)input.readObject();

        // Any Number type is accepted for the operation, not only Integer.
        if ((flags & OPERATION_FLAG) != 0)
            operation = ((Number)input.readObject()).intValue();

        // Bits from 2 up, and every later flags byte, name fields from a newer writer. Reading and
        // dropping them keeps the stream aligned for whatever follows this message.
        skipUnknownFields(input, flagsArray, 2);
    }

    /**
     * Writes the fields of AsyncMessage, then a flags byte and the identity and operation.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);

        // The operation is always written, even when it is 0, so a reader never falls back to its
        // default. The identity is written only when non-null.
        short flags = OPERATION_FLAG;
        if (identity != null)
            flags |= IDENTITY_FLAG;
        // writeByte writes only the low 8 bits of the short.
        output.writeByte(flags);

        // Write order must match readExternal: identity first, then operation.
        if (identity != null)
            output.writeObject(identity);
        output.writeObject(Integer.valueOf(operation));
    }

    //--------------------------------------------------------------------------
    //
    // Package Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Reads and drops the fields that a newer writer may have sent: those of the bits of the
     * first flags byte from knownFields on, and those of every later flags byte.
     */
    static void skipUnknownFields(ObjectInput input, short[] flagsArray, int knownFields)
        throws IOException, ClassNotFoundException
    {
        // Example: a first byte of 0b0111 with knownFields 2 drops one object (bit 2). A second
        // byte of 0b0001 drops one more.
        for (int i = 0; i < flagsArray.length; i++)
        {
            short flags = flagsArray[i];
            // Only bits 0 to 5 of each flags byte are taken to name fields.
            for (int j = i == 0 ? knownFields : 0; j < 6; j++)
            {
                // Each set bit stands for one object written with writeObject, so one readObject
                // skips it whatever its type.
                if (((flags >> j) & 1) != 0)
                    input.readObject();
            }
        }
    }
}
