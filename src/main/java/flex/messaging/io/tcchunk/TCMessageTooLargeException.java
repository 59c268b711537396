package flex.messaging.io.tcchunk;

/**
 * Thrown when a message read from or written to a chunk stream is larger than the 10 MB that RTMP
 * connections allow.
 */
public class TCMessageTooLargeException extends RuntimeException
{
    static final long serialVersionUID = -3174627158492516215L;

    /**
     * The largest message, in bytes, that a chunk stream reads or writes.
     */
    public static final int MAX_MESSAGE_SIZE = 10485760;

    private final boolean inbound;
    private final int size;

    /**
     * Creates the exception.
     *
     * @param inbound true for a message being read, false for one being written.
     * @param size The size of the message in bytes.
     */
    public TCMessageTooLargeException(boolean inbound, int size)
    {
        // MAX_MESSAGE_SIZE is 10 × 1024 × 1024 bytes. A 10485761-byte outbound write reads
        // "Outbound RTMP message of 10485761 bytes exceeds the limit of 10485760 bytes."
        super((inbound ? "Inbound" : "Outbound") + " RTMP message of " + size + " bytes exceeds the limit of "
                + MAX_MESSAGE_SIZE + " bytes.");
        this.inbound = inbound;
        this.size = size;
    }

    /**
     * Returns whether the message was being read.
     *
     * @return true for an inbound message, false for an outbound one.
     */
    public boolean isInboundMessage()
    {
        return inbound;
    }

    /**
     * Returns the size of the message.
     *
     * @return The size in bytes.
     */
    public int getSize()
    {
        return size;
    }
}
