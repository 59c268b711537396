package flex.messaging.client;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.MessageBroker;

public class AsyncFlexClientManager extends FlexClientManager
{
    //--------------------------------------------------------------------------
    //
    // Public Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a <code>AsyncFlexClientManager</code> instance which uses the default message broker and
     * <code>enableManagement</code> flag.
     */
    public AsyncFlexClientManager()
    {
        // The default broker must be an AsyncMessageBroker, or this cast throws
        // ClassCastException.
        this((AsyncMessageBroker)MessageBroker.getMessageBroker(null));
    }

    /**
     * Constructs a <code>AsyncFlexClientManager</code> instance which uses the specified message broker.
     * 
     * @param broker The specified <code>MessageBroker</code>.
     */
    public AsyncFlexClientManager(AsyncMessageBroker broker)
    {
        // Management follows the broker's own managed flag.
        this(broker.isManaged(), broker);
    }

    /**
     * Constructs a <code>AsyncFlexClientManager</code> instance which uses the
     * specified values for all parameters.
     * 
     * @param enableManagement <code>true</code> if the <code>AsyncFlexClientManager</code> is
     * manageable; otherwise <code>false</code>.
     * @param broker the <code>MessageBroker</code>.
     */
    public AsyncFlexClientManager(boolean enableManagement, AsyncMessageBroker broker)
    {
        super(enableManagement, broker);
    }

    /**
     * Create a concrete instance of a <code>FlexClient</code> for this
     * manager.
     * 
     * @return FlexClient
     */
    protected FlexClient createFlexClient(String id)
    {
        // A null id makes the client generate a fresh UUID.
        return id == null? new AsyncFlexClient(this) : new AsyncFlexClient(this, id);
    }
}
