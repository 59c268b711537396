package flex.messaging.filters;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ordered synchronous message filters of a broker. Requests pass every filter and then the
 * broker's routing; messages pushed to clients pass every filter before delivery.
 */
public class SyncMessageFilterChain
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty chain for a broker.
     *
     * @param broker The broker that routes requests after the last filter.
     */
    public SyncMessageFilterChain(AsyncMessageBroker broker)
    {
        this.broker = broker;
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private final AsyncMessageBroker broker;
    /**
     * Lets filters be added while requests run; each call works on the array copied in
     * newContext().
     */
    private final CopyOnWriteArrayList<BaseSyncMessageFilter> filters = new CopyOnWriteArrayList<BaseSyncMessageFilter>();

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a filter at the end of the chain. The configuration adds its filters through this
     * method.
     *
     * @param filter The filter to add.
     */
    public void add(BaseSyncMessageFilter filter)
    {
        filters.add(filter);
    }

    /**
     * Adds a filter at the start of the chain.
     *
     * @param filter The filter to add.
     */
    public void addFirst(BaseSyncMessageFilter filter)
    {
        filters.add(0, filter);
    }

    /**
     * Returns whether the chain holds no filter.
     *
     * @return <code>true</code> if the chain is empty.
     */
    public boolean isEmpty()
    {
        return filters.isEmpty();
    }

    /**
     * Starts every filter.
     */
    public void start()
    {
        for (BaseSyncMessageFilter filter : filters)
            filter.start();
    }

    /**
     * Stops every filter.
     */
    public void stop()
    {
        for (BaseSyncMessageFilter filter : filters)
            filter.stop();
    }

    /**
     * Passes a request through the filters and then to its service.
     *
     * @param message The request.
     * @param endpoint The endpoint that received the request.
     * @return The reply to the request.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint)
    {
        // A fresh context per call, because a context holds the position and pushed state of one
        // call on one thread.
        return newContext().filterRequest(message, endpoint);
    }

    /**
     * Passes a message pushed to a client through the filters.
     *
     * @param message The pushed message.
     * @param flexClient The client the message is pushed to.
     * @param endpoint The endpoint the message is pushed through.
     * @return <code>true</code> if the message is to be delivered; <code>false</code> if a
     * filter dropped it.
     */
    public boolean filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint)
    {
        SyncMessageFilterContext context = newContext();
        context.filterPush(message, flexClient, endpoint);
        // True only if some filter passed a non-null message on past the last filter; a filter
        // that kept or nulled the message yields false.
        return context.isPushed();
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private SyncMessageFilterContext newContext()
    {
        // The snapshot array keeps indexes fixed for the whole call, so a filter added meanwhile
        // neither shifts nor joins a running call.
        return new SyncMessageFilterContext(broker, filters.toArray(new BaseSyncMessageFilter[0]));
    }
}
