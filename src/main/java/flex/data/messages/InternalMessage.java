package flex.data.messages;

import flex.messaging.util.UUIDUtils;

/**
 * Makes the data messages that the server builds for its own use, such as the fill
 * messages it passes to an adapter when it refreshes a sequence.
 */
public final class InternalMessage
{
    /**
     * Only the static factory is used; instances are never made.
     */
    private InternalMessage()
    {
    }

    /**
     * Creates a DataMessage with a new message id and the current time as its timestamp.
     *
     * @return the new message; its operation is 0 until set
     */
    public static DataMessage createMessage()
    {
        // The operation is left at 0, so the message counts as a create until the caller sets the
        // operation it needs.
        DataMessage message = new DataMessage();
        message.setMessageId(UUIDUtils.createUUID());
        message.setTimestamp(System.currentTimeMillis());
        return message;
    }
}
