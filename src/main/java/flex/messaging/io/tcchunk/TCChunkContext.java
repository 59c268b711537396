package flex.messaging.io.tcchunk;

/**
 * One outgoing chunk stream of a TCChunkOutputStream. It takes whole messages from its
 * TCMessageProcessor, keeps the message header last written on its chunk stream so the output
 * stream can compress the next one, and keeps the counts the weighted scheduler reads.
 * <p>
 * The header is kept in its wire layout: three bytes of time (or time delta), three bytes of
 * length, the type id and the four-byte little-endian message stream id. Formats 0, 1 and 2 send
 * the first 11, 7 and 3 of these bytes; format 3 sends none.
 * </p>
 */
public class TCChunkContext
{
    //--------------------------------------------------------------------------
    //
    // Public Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The chunk stream id; 2 for protocol messages, set by TCChunkOutputStream.register otherwise.
     */
    public int fChunkStreamId;

    /**
     * The next context in the output stream's list.
     */
    public TCChunkContext fpNext;

    /**
     * The time of the message being sent.
     */
    public long fOutMsgTime;

    /**
     * The time of the last message sent in full; 0 until one is.
     */
    public long fMsgTime;

    /**
     * The message stream id of the message being sent.
     */
    public int fOutStreamId;

    /**
     * The message being sent, or null.
     */
    public TCMessage fpMsg;

    /**
     * The message header in wire layout.
     */
    public byte[] fHeader = new byte[11];

    /**
     * The extended time, sent after the header when the time field holds 0xFFFFFF.
     */
    public byte[] fExtendedTimestamp = new byte[4];

    /**
     * The payload bytes of the current message already sent.
     */
    public int fMsgInset;

    /**
     * The queue id given at registration.
     */
    public int fQueueID;

    /**
     * The scheduling priority given at registration.
     */
    public int fPriority;

    /**
     * Set when the context is to be removed from its output stream.
     */
    public boolean fbUnregister;

    /**
     * Set by the scheduler when the context had no message to send.
     */
    public boolean fbEmpty;

    /**
     * How often the context was picked in the scheduler's recent history.
     */
    public int fCount;

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private Object callbackContext;
    private TCMessageProcessor processor;
    /**
     * Each header value is kept twice, as an int here and as bytes in fHeader. The setters write
     * both, so the two always agree.
     */
    private int msgStreamId;
    private int msgTypeId;
    private int msgLen;
    private int msgDelta;
    private boolean extendedTimestamp;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sets where the context gets its messages from.
     *
     * @param context The object passed back to the processor.
     * @param messageProcessor The processor that supplies the messages.
     */
    public void setCallbacks(Object context, TCMessageProcessor messageProcessor)
    {
        callbackContext = context;
        processor = messageProcessor;
    }

    /**
     * Drops the context's references once it is removed from its output stream.
     */
    public void release()
    {
        // With the processor cleared, getNextMessage returns null from here on.
        fpMsg = null;
        fpNext = null;
        callbackContext = null;
        processor = null;
    }

    /**
     * Returns the message stream id in the header.
     *
     * @return The message stream id.
     */
    public int getMsgStreamId()
    {
        return msgStreamId;
    }

    /**
     * Sets the message stream id in the header.
     *
     * @param value The message stream id.
     */
    public void setMsgStreamId(int value)
    {
        msgStreamId = value;
        // The message stream id is the one little-endian field: 1 becomes 01 00 00 00 in bytes 7
        // to 10.
        fHeader[7] = (byte)value;
        fHeader[8] = (byte)(value >> 8);
        fHeader[9] = (byte)(value >> 16);
        fHeader[10] = (byte)(value >> 24);
    }

    /**
     * Returns the message type id in the header.
     *
     * @return The message type id.
     */
    public int getMsgTypeId()
    {
        return msgTypeId;
    }

    /**
     * Sets the message type id in the header.
     *
     * @param value The message type id.
     */
    public void setMsgTypeId(int value)
    {
        msgTypeId = value;
        fHeader[6] = (byte)value;
    }

    /**
     * Returns the message length in the header.
     *
     * @return The message length.
     */
    public int getMsgLen()
    {
        return msgLen;
    }

    /**
     * Sets the message length in the header.
     *
     * @param value The message length.
     */
    public void setMsgLen(int value)
    {
        msgLen = value;
        // These are three bytes, most significant first: 300 becomes 00 01 2C. Only the low 24
        // bits reach the header, while getMsgLen returns the full value.
        fHeader[3] = (byte)(value >> 16);
        fHeader[4] = (byte)(value >> 8);
        fHeader[5] = (byte)value;
    }

    /**
     * Returns the time or time delta in the header.
     *
     * @return The time (format 0) or time delta.
     */
    public int getMsgDelta()
    {
        return msgDelta;
    }

    /**
     * Sets the time or time delta in the header. A value of 0xFFFFFF or more leaves 0xFFFFFF in
     * the time field and goes in full in the extended time.
     *
     * @param value The time (format 0) or time delta.
     */
    public void setMsgDelta(int value)
    {
        msgDelta = value;
        long unsigned = ChunkCommon.S2U(value);
        // The comparison is unsigned, so a negative int counts as a large time. 0xFFFFFF itself is
        // the marker, so it too moves to the extended time.
        extendedTimestamp = unsigned >= 0xFFFFFF;
        int field = extendedTimestamp ? 0xFFFFFF : value;
        fHeader[0] = (byte)(field >> 16);
        fHeader[1] = (byte)(field >> 8);
        fHeader[2] = (byte)field;
        // The extended time is filled for every value, most significant first. It is sent only
        // when hasExtendedTimestamp is true.
        fExtendedTimestamp[0] = (byte)(value >> 24);
        fExtendedTimestamp[1] = (byte)(value >> 16);
        fExtendedTimestamp[2] = (byte)(value >> 8);
        fExtendedTimestamp[3] = (byte)value;
    }

    /**
     * Returns the header bytes sent with a header format.
     *
     * @param fmtBits The format in the top two bits of the first byte: 0, 0x40, 0x80 or 0xC0.
     * @return 11, 7, 3 or 0.
     */
    public int getHeaderSize(int fmtBits)
    {
        // Masking with 0xC0 lets a whole first byte be passed: 0x43, format 1 on chunk stream 3,
        // gives 7.
        switch (fmtBits & 0xC0)
        {
            case 0x00:
                return 11;
            case 0x40:
                return 7;
            case 0x80:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Returns whether the time in the header needs the four-byte extended time.
     *
     * @return true when the extended time follows the header.
     */
    public boolean hasExtendedTimestamp()
    {
        return extendedTimestamp;
    }

    /**
     * Returns how far ahead of its share of the recent picks this context is: its picks weighed
     * against its part of the total priority. The scheduler picks the lowest.
     *
     * @param priorityTotal The sum of the priorities of all contexts.
     * @return The context's picks divided by its share of the priority.
     */
    public double scheduleStatus(int priorityTotal)
    {
        // With a total of 10, three picks at priority 5 give 6 and three picks at priority 2 give
        // 15, so the priority-5 context goes first. A priority of 0 gives Infinity, or NaN when
        // there are no picks.
        return (double)fCount * priorityTotal / fPriority;
    }

    /**
     * Takes the next message from the processor and records its stream id and time.
     *
     * @return The next message, or null when there is none now.
     */
    public TCMessage getNextMessage()
    {
        if (processor == null)
            return null;

        // The one-element arrays serve as out parameters that the processor fills.
        int[] streamId = {0};
        long[] timestamp = {0};
        TCMessage msg = processor.getMessage(callbackContext, fPriority, streamId, timestamp);
        if (msg != null)
        {
            // Only a message overwrites the id and time; on null the last values stay.
            fOutStreamId = streamId[0];
            fOutMsgTime = timestamp[0];
        }
        return msg;
    }
}
