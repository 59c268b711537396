package flex.messaging.io.tcchunk;

/**
 * Supplies the next whole message for a chunk stream context to write.
 */
public interface TCMessageProcessor
{
    /**
     * Returns the next message to write, or null when there is none now.
     *
     * @param context The object registered with the context's callbacks.
     * @param priority The context's priority.
     * @param streamId Receives the message stream id in its first element.
     * @param timestamp Receives the message time in its first element.
     * @return The next message, or null.
     */
    TCMessage getMessage(Object context, int priority, int[] streamId, long[] timestamp);
}
