package flex.messaging;

/**
 * A step in the message processing pipeline, linked to its neighbours for
 * inbound and outbound processing.
 */
public interface MessageHandler
{
    /**
     * Handlers form a doubly linked pipeline: in() moves along next and out() moves back along
     * prev.
     */
    public MessageHandler getNext();

    public void setNext(MessageHandler value);

    public MessageHandler getPrev();

    public void setPrev(MessageHandler value);

    public void in(MessageContext context);
    public void out(MessageContext context);
}
