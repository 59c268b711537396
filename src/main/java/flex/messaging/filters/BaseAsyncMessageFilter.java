package flex.messaging.filters;

import flex.messaging.FlexComponent;
import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;

/**
 * Base class for filters in the asynchronous message filter chain. A filter is a step of the
 * message pipeline: in() passes the request on to the next step and out() passes the reply back
 * to the previous one. Subclasses override the steps they need; the defaults pass everything on
 * unchanged.
 */
public abstract class BaseAsyncMessageFilter implements FlexComponent, MessageHandler
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a filter; filters named in the configuration are created through this
     * constructor.
     */
    public BaseAsyncMessageFilter()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private MessageHandler next;
    /**
     * Set by the owning chain when it links; both stay null for a filter not in a chain.
     */
    private MessageHandler prev;
    /**
     * Volatile so isStarted() on another thread sees the latest start() or stop().
     */
    private volatile boolean started;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Initializes the filter with the properties of its configuration; the base filter has none.
     *
     * @param id The id of the filter.
     * @param properties The properties of the filter.
     */
    public void initialize(String id, ConfigMap properties)
    {
    }

    /**
     * Starts the filter.
     */
    public void start()
    {
        // Only sets the flag; subclasses that override start() or stop() should call super so
        // isStarted() stays accurate.
        started = true;
    }

    /**
     * Stops the filter.
     */
    public void stop()
    {
        started = false;
    }

    /**
     * Returns whether the filter is started.
     *
     * @return <code>true</code> between start() and stop().
     */
    public boolean isStarted()
    {
        return started;
    }

    /**
     * Returns the step that receives the request after this filter.
     *
     * @return The next step of the pipeline.
     */
    public MessageHandler getNext()
    {
        return next;
    }

    /**
     * Sets the step that receives the request after this filter.
     *
     * @param value The next step of the pipeline.
     */
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /**
     * Returns the step that receives the reply after this filter.
     *
     * @return The previous step of the pipeline.
     */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /**
     * Sets the step that receives the reply after this filter.
     *
     * @param value The previous step of the pipeline.
     */
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    /**
     * Processes an inbound request; passes it on to the next step.
     *
     * @param context The context of the request.
     */
    public void in(MessageContext context)
    {
        // Goes through getNext() rather than the field, so a subclass overriding getNext() changes
        // where requests go. An override of in() that neither calls super nor doIn ends the
        // request here.
        context.doIn(getNext());
    }

    /**
     * Processes an outbound reply; passes it back to the previous step.
     *
     * @param context The context of the request.
     */
    public void out(MessageContext context)
    {
        // Goes through getPrev() for the same reason; an override of out() must pass the reply
        // back or it never reaches the endpoint side.
        context.doOut(getPrev());
    }

    /**
     * Processes a message pushed to a client.
     *
     * @param message The pushed message.
     * @param flexClient The client the message is pushed to.
     * @param endpoint The endpoint the message is pushed through.
     * @return The message to push, or <code>null</code> to drop it; the base filter returns the
     * message unchanged.
     */
    public AsyncMessage filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint)
    {
        // Returning null makes the chain's filterPush stop and drop the message.
        return message;
    }
}
