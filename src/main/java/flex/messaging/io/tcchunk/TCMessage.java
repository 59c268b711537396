package flex.messaging.io.tcchunk;

/**
 * One whole message of a chunk stream: its type id, message stream id, time and payload bytes.
 */
public class TCMessage
{
    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Creates an empty message on message stream 0 at time 0.
     */
    public TCMessage()
    {
        // An empty message has length 0 but a 16-byte buffer, which write grows as needed.
        buffer = new byte[16];
    }

    /**
     * Creates a message read from a chunk stream.
     *
     * @param msgId The message type id.
     * @param streamId The message stream id.
     * @param msgTime The message time.
     * @param data The payload; the message keeps the array.
     */
    TCMessage(int msgId, int streamId, long msgTime, byte[] data)
    {
        // The type id is kept as a byte, so ids above 127 read back negative from getMsgID: 200
        // becomes -56.
        this.msgId = (byte)msgId;
        this.streamId = streamId;
        this.msgTime = msgTime;
        buffer = data;
        // Here the whole array is the payload, so getMsgLen() equals data.length until a write
        // appends.
        len = data.length;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private byte msgId;
    private int streamId;
    private long msgTime;
    private byte[] buffer;
    private int len;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the message stream id.
     *
     * @return The message stream id.
     */
    public int getStreamID()
    {
        return streamId;
    }

    /**
     * Returns the message time in milliseconds.
     *
     * @return The message time.
     */
    public long getMsgTime()
    {
        return msgTime;
    }

    /**
     * Returns the message type id, such as 1 for set chunk size or 20 for an AMF0 command.
     *
     * @return The message type id.
     */
    public byte getMsgID()
    {
        return msgId;
    }

    /**
     * Sets the message type id.
     *
     * @param id The message type id.
     */
    public void setMsgID(int id)
    {
        msgId = (byte)id;
    }

    /**
     * Returns the payload length.
     *
     * @return The payload length in bytes.
     */
    public int getMsgLen()
    {
        return len;
    }

    /**
     * Returns the payload; only its first getMsgLen() bytes belong to the message.
     *
     * @return The payload buffer.
     */
    public byte[] getMsgBuffer()
    {
        return buffer;
    }

    /**
     * Returns the slot of the message; slot 0 messages let the output stream raise its chunk size
     * toward their length.
     *
     * @return The slot, 0.
     */
    public int getMsgSlot()
    {
        // Every message reports slot 0.
        return 0;
    }

    /**
     * Appends bytes to the payload.
     *
     * @param data The bytes to append.
     */
    public void write(byte[] data)
    {
        write(data, data.length);
    }

    /**
     * Appends the first bytes of an array to the payload.
     *
     * @param data The bytes to append from.
     * @param length The number of bytes to append.
     * @throws TCMessageTooLargeException when the payload would pass the 10 MB limit.
     */
    public void write(byte[] data, int length)
    {
        int newLen = len + length;
        // The limit is checked on the total after appending and before any copy, so a refused
        // write leaves the message unchanged.
        if (newLen > TCMessageTooLargeException.MAX_MESSAGE_SIZE)
            throw new TCMessageTooLargeException(false, newLen);

        if (newLen > buffer.length)
        {
            // Growing to at least double keeps repeated small appends cheap. For example, a
            // 16-byte buffer holding 10 bytes grows to max(30, 32) = 32 bytes for a 20-byte write.
            byte[] grown = new byte[Math.max(newLen, buffer.length * 2)];
            System.arraycopy(buffer, 0, grown, 0, len);
            buffer = grown;
        }
        // The copy starts at data[0]. A length greater than data.length makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(data, 0, buffer, len, length);
        len = newLen;
    }

    /**
     * Describes the message for logging.
     *
     * @return The type id, stream id, time and length.
     */
    @Override
    public String toString()
    {
        return "[TCMessage type=" + msgId + ", stream=" + streamId + ", time=" + msgTime + ", length=" + len + "]";
    }
}
