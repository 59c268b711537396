package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.Endpoint;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base MBean control for endpoints served by a socket server. Besides the endpoint statistics it
 * counts the messages the endpoint pushes to its clients.
 */
public abstract class ServerEndpointControl extends EndpointControl implements ServerEndpointControlMBean
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a control for an endpoint registered with a <code>MessageBroker</code>.
     *
     * @param endpoint The endpoint this control manages.
     * @param parent The parent MBean control.
     */
    public ServerEndpointControl(Endpoint endpoint, BaseControl parent)
    {
        super(endpoint, parent);
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final AtomicInteger pushCount = new AtomicInteger();
    /**
     * Null until the first push and again after a reset. Volatile, so readers see the latest Date.
     */
    private volatile Date lastPushTimestamp;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    public Integer getPushCount()
    {
        // The count wraps to negative past Integer.MAX_VALUE, as AtomicInteger does.
        return Integer.valueOf(pushCount.get());
    }

    /** {@inheritDoc} */
    public void resetPushCount()
    {
        // The count and the timestamp are reset separately, not as one atomic step.
        pushCount.set(0);
        lastPushTimestamp = null;
    }

    /** {@inheritDoc} */
    public Date getLastPushTimestamp()
    {
        return lastPushTimestamp;
    }

    /**
     * Counts a message pushed to a client.
     */
    public void incrementPushCount()
    {
        // The atomic increment keeps concurrent pushes from losing counts.
        pushCount.incrementAndGet();
        lastPushTimestamp = new Date();
    }
}
