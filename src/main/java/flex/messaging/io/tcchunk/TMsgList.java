package flex.messaging.io.tcchunk;

/**
 * A link in a singly linked list of messages waiting to be written.
 */
public class TMsgList
{
    /**
     * The message held by this link.
     */
    public TCMessage fpMsg;

    /**
     * The next link, or null at the tail.
     */
    public TMsgList fpNext;

    /**
     * Creates a link holding a message.
     *
     * @param msg The message.
     */
    public TMsgList(TCMessage msg)
    {
        fpMsg = msg;
    }

    /**
     * Drops the link's references once it is taken off its list.
     */
    public void release()
    {
        // Clearing both fields frees the message and the rest of the list even while this link is
        // still referenced. The link holds nothing usable after this.
        fpMsg = null;
        fpNext = null;
    }
}
