package flex.data.messages;

import flex.data.UpdateCollectionRange;
import flex.messaging.messages.Message;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A change to a collection managed by the data service: items inserted into it or removed
 * from it. The body is an array (or list) of UpdateCollectionRange objects. The collection
 * id is the fill parameters (Object[]) of a filled collection, or a Map {parent, id, prop}
 * naming an association property of an item.
 */
public class UpdateCollectionMessage extends DataMessage
{
    private static final long serialVersionUID = -6342590613840296573L;

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    // A range of this type carries the size of the collection in its position and no identities.
    private static final int COLLECTION_SIZE_UPDATE = 4;

    /**
     * Bit 0 of the first flags byte: a collection id follows.
     */
    private static final short COLLECTION_ID_FLAG = 1;
    /**
     * Bit 1: the update mode follows. writeExternal always sets this bit.
     */
    private static final short UPDATE_MODE_FLAG = 2;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The id of the changed collection.
     */
    protected Object collectionId;

    /**
     * 1 for a change the server built, 2 for a client change that the server superseded.
     */
    protected int updateMode;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a message of operation 17 with no ranges.
     */
    public UpdateCollectionMessage()
    {
        super();
        operation = UPDATE_COLLECTION_OPERATION;
        // An empty array rather than null, so getRanges and addRange start from zero ranges.
        body = new Object[0];
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the id of the changed collection.
     *
     * @return the fill parameters, or a Map {parent, id, prop} for an association
     */
    public Object getCollectionId()
    {
        return collectionId;
    }

    /**
     * Sets the id of the changed collection.
     *
     * @param collectionId the fill parameters, or a Map {parent, id, prop} for an association
     */
    public void setCollectionId(Object collectionId)
    {
        this.collectionId = collectionId;
    }

    /**
     * Returns the update mode.
     *
     * @return 1 for a change the server built, 2 for a superseded client change, else 0
     */
    public int getUpdateMode()
    {
        return updateMode;
    }

    /**
     * Sets the update mode.
     *
     * @param updateMode 1 for a change the server built, 2 for a superseded client change
     */
    public void setUpdateMode(int updateMode)
    {
        this.updateMode = updateMode;
    }

    /**
     * Adds a range for one change at the end of the body.
     *
     * @param updateType 0 insert, 1 delete, 2 or 3 a marker without identity
     * @param position the position in the collection
     * @param identity the identity of the inserted or removed item; null for a marker
     */
    public void addItemIdentityChange(int updateType, int position, Map identity)
    {
        // A null identity gives an empty identities array, not one holding null.
        addRange(updateType, position, identity == null ? new Object[0] : new Object[] {identity});
    }

    /**
     * Adds a range telling the size of the collection: its update type is 4, its position
     * the size, and it has no identities.
     *
     * @param size the number of items in the collection
     */
    public void addCollectionSizeUpdate(int size)
    {
        // The position field carries the size. For example, size 12 gives the range {type 4,
        // position 12, identities []}.
        addRange(COLLECTION_SIZE_UPDATE, size, new Object[0]);
    }

    /**
     * Tells whether the other message makes the same changes: the same ranges in the same
     * order, with equal types, positions and identities. The collection is not compared.
     *
     * @param other the message to compare with
     * @return true when the changes are the same
     */
    public boolean isSameUpdate(UpdateCollectionMessage other)
    {
        // Either body may be null, a List or an Object[]. A null body counts as zero ranges.
        Object[] ranges = getRanges();
        Object[] otherRanges = other.getRanges();
        if (ranges.length != otherRanges.length)
            return false;

        for (int i = 0; i < ranges.length; i++)
        {
            // A body element that is not an UpdateCollectionRange throws ClassCastException here.
            UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
            UpdateCollectionRange otherRange = (UpdateCollectionRange)otherRanges[i];
            // Arrays.equals compares element by element with equals. Two null identity arrays are
            // equal.
            if (range.updateType != otherRange.updateType || range.position != otherRange.position
                    || !Arrays.equals(range.identities, otherRange.identities))
                return false;
        }
        return true;
    }

    /**
     * Returns the small (externalizable) form of a plain UpdateCollectionMessage.
     *
     * @return an UpdateCollectionMessageExt wrapping this message, or null for subclasses
     */
    public Message getSmallMessage()
    {
        // This is an exact class test, so every subclass, UpdateCollectionMessageExt included,
        // gets null.
        return getClass() == UpdateCollectionMessage.class ? new UpdateCollectionMessageExt(this) : null;
    }

    /**
     * Reads the fields of DataMessage, then a flags byte, the collection id and update mode.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

        // The flags come after all of DataMessage's fields, so the read order must match
        // writeExternal.
        short[] flagsArray = readFlags(input);
        short flags = flagsArray[0];
        if ((flags & COLLECTION_ID_FLAG) != 0)
            collectionId = input.readObject();

        if ((flags & UPDATE_MODE_FLAG) != 0)
            updateMode = ((Number)input.readObject()).intValue();

        // 2 is the number of flag bits this class reads. Higher bits are skipped so newer writers
        // stay readable.
        skipUnknownFields(input, flagsArray, 2);
    }

    /**
     * Writes the fields of DataMessage, then a flags byte, the collection id and update mode.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        super.writeExternal(output);

        // The update mode is always written, even when it is 0. For example, a null id with mode 1
        // gives flags 2 followed by Integer 1.
        short flags = UPDATE_MODE_FLAG;
        if (collectionId != null)
            flags |= COLLECTION_ID_FLAG;
        // Only the low 8 bits of the short are written.
        output.writeByte(flags);

        if (collectionId != null)
            output.writeObject(collectionId);
        output.writeObject(Integer.valueOf(updateMode));
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private Object[] getRanges()
    {
        Object ranges = getBody();
        if (ranges == null)
            return new Object[0];
        if (ranges instanceof List)
            return ((List)ranges).toArray();
        // Any other body type throws ClassCastException.
        return (Object[])ranges;
    }

    private void addRange(int updateType, int position, Object[] identities)
    {
        UpdateCollectionRange range = new UpdateCollectionRange();
        range.updateType = updateType;
        range.position = position;
        range.identities = identities;

        Object[] ranges = getRanges();
        // Each call copies every range, so n adds copy O(n²) elements. A List body is replaced by
        // an array.
        Object[] newRanges = Arrays.copyOf(ranges, ranges.length + 1);
        newRanges[ranges.length] = range;
        setBody(newRanges);
    }
}
