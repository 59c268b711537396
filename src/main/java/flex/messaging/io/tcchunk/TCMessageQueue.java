package flex.messaging.io.tcchunk;

import java.util.LinkedList;

/**
 * The outbound message queue of a connection. It registers a chunk stream context with the output
 * stream and hands that context its messages in the order they were queued. The queue is also the
 * monitor that connections wait on for new messages.
 */
public class TCMessageQueue implements TCMessageProcessor
{
    /**
     * The priority of the queue's chunk stream; the protocol stream has 1000.
     */
    private static final int PRIORITY = 100;

    /**
     * The queue, the flags and all access to them are guarded by this.
     */
    private final LinkedList<TCMessage> messages = new LinkedList<TCMessage>();
    private boolean blocked;
    /**
     * enabled starts false, so messages queued before setEnabled(true) are dropped without notice.
     */
    private boolean enabled;

    /**
     * Creates a queue and registers its chunk stream with the output stream.
     *
     * @param outputStream The output stream that writes the queued messages.
     */
    public TCMessageQueue(TCChunkOutputStream outputStream)
    {
        // The queue is passed as both callback arguments, so getMessage receives the queue itself
        // as its context.
        TCChunkContext context = new TCChunkContext();
        context.setCallbacks(this, this);
        // Priority 100 sits below the protocol stream's 1000.
        outputStream.register(context, PRIORITY, 0);
    }

    /**
     * Holds queued messages back from the output stream, or lets them go again.
     *
     * @param value true to hold messages back.
     */
    public synchronized void setBlocked(boolean value)
    {
        blocked = value;
    }

    /**
     * Enables the queue; a disabled queue drops the messages given to it.
     *
     * @param value true to accept messages.
     */
    public synchronized void setEnabled(boolean value)
    {
        enabled = value;
    }

    /**
     * Returns the number of messages queued and not yet taken by the output stream.
     *
     * @return The number of queued messages.
     */
    public synchronized int size()
    {
        return messages.size();
    }

    /**
     * Queues a message for writing.
     *
     * @param message The message.
     */
    public synchronized void queueMessage(TCMessage message)
    {
        if (enabled)
            messages.add(message);
    }

    /**
     * Gives the queue's chunk stream its next message, unless the queue is blocked.
     *
     * @param context The queue itself.
     * @param priority The chunk stream's priority.
     * @param streamId Receives the message stream id.
     * @param timestamp Receives the message time.
     * @return The oldest queued message, or null.
     */
    public synchronized TCMessage getMessage(Object context, int priority, int[] streamId, long[] timestamp)
    {
        // A blocked queue keeps its messages and hands them out in the same order once unblocked.
        // null means either blocked or empty, and the caller cannot tell which.
        if (blocked || messages.isEmpty())
            return null;

        TCMessage message = messages.removeFirst();
        // The out-parameters are filled only when a message is returned. On null they keep
        // whatever the caller put there.
        streamId[0] = message.getStreamID();
        timestamp[0] = message.getMsgTime();
        return message;
    }
}
