package flex.messaging.filters;

import flex.messaging.FlexComponent;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

/**
 * Base class for filters in the synchronous message filter chain. A filter continues the chain
 * by calling the supplied <code>SyncMessageFilterContext</code>; the defaults pass everything on
 * unchanged.
 */
public abstract class BaseSyncMessageFilter implements FlexComponent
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
    public BaseSyncMessageFilter()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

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
        // Only sets the flag; overrides of start() or stop() should call super.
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
        // Volatile read, so the value is current across threads.
        return started;
    }

    /**
     * Processes a request; the base filter passes it on through the context.
     *
     * @param message The request.
     * @param endpoint The endpoint that received the request.
     * @param context The rest of the chain.
     * @return The reply to the request.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint, SyncMessageFilterContext context)
    {
        // Returning without calling the context skips every later filter and the broker's routing.
        // The value returned here is the reply the earlier filters see.
        return context.filterRequest(message, endpoint);
    }

    /**
     * Processes a message pushed to a client; the base filter passes it on through the context.
     * A filter drops the message by passing <code>null</code> on, or by not calling the context.
     *
     * @param message The pushed message.
     * @param flexClient The client the message is pushed to.
     * @param endpoint The endpoint the message is pushed through.
     * @param context The rest of the chain.
     */
    public void filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint, SyncMessageFilterContext context)
    {
        // Not calling the context leaves the push unmarked, so the chain's filterPush returns
        // false.
        context.filterPush(message, flexClient, endpoint);
    }
}
