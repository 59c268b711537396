package flex.messaging.filters;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

/**
 * The rest of a synchronous filter chain as seen by one filter during one request or push. A
 * filter calls filterRequest or filterPush to hand the message to the next filter; after the
 * last filter a request is routed by the broker and a push is marked for delivery.
 * <p>
 * One context serves one call of the chain on one thread. A filter may call it more than once,
 * for example once for each request released by a reliable sequence; each call continues from
 * the filter after the caller.
 * </p>
 */
public class SyncMessageFilterContext
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a context over a snapshot of the filters of a chain.
     *
     * @param broker The broker that routes requests after the last filter.
     * @param filters The filters, in order.
     */
    SyncMessageFilterContext(AsyncMessageBroker broker, BaseSyncMessageFilter[] filters)
    {
        this.broker = broker;
        this.filters = filters;
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private final AsyncMessageBroker broker;
    private final BaseSyncMessageFilter[] filters;

    /**
     * Index of the filter that the next call reaches.
     */
    private int position;

    /**
     * Set once a push has passed the last filter.
     */
    private boolean pushed;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Passes a request to the next filter, or after the last filter routes it to its service.
     *
     * @param message The request.
     * @param endpoint The endpoint that received the request.
     * @return The reply to the request.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint)
    {
        // Saved and restored around the call, so a filter calling twice reaches the same next
        // filter both times. With three filters, if filter 0 calls twice, each call runs filters 1
        // and 2 and then the broker, and position is 1 again afterwards.
        int current = position;
        if (current == filters.length)
        {
            // Command messages take the broker's command route; all other messages take the
            // message route.
            if (message instanceof CommandMessage)
                return broker.filteredRouteCommandToService((CommandMessage)message, endpoint);
            return broker.filteredRouteMessageToService(message, endpoint);
        }

        position = current + 1;
        try
        {
            return filters[current].filterRequest(message, endpoint, this);
        }
        finally
        {
            // Restored even when a filter throws, so a caller that catches the exception continues
            // from the right filter.
            position = current;
        }
    }

    /**
     * Passes a pushed message to the next filter, or after the last filter marks it for delivery.
     * A <code>null</code> message is dropped.
     *
     * @param message The pushed message.
     * @param flexClient The client the message is pushed to.
     * @param endpoint The endpoint the message is pushed through.
     */
    public void filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint)
    {
        // A null push ends here without marking pushed, which is how a filter drops a message by
        // passing null on.
        if (message == null)
            return;

        int current = position;
        if (current == filters.length)
        {
            // Never reset, so if a filter calls twice and only one message gets through, the push
            // still counts as delivered.
            pushed = true;
            return;
        }

        position = current + 1;
        try
        {
            filters[current].filterPush(message, flexClient, endpoint, this);
        }
        finally
        {
            position = current;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Package Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns whether a push passed every filter.
     */
    boolean isPushed()
    {
        return pushed;
    }
}
