package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.RTMPEndpoint;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MBean control for an <code>RTMPEndpoint</code> instance; besides the endpoint metrics it counts
 * the messages pushed to RTMP clients.
 */
public class RTMPEndpointControl extends ServerEndpointControl implements RTMPEndpointControlMBean
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String TYPE = "RTMPEndpoint";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an <code>RTMPEndpointControl</code> instance for an <code>RTMPEndpoint</code>
     * registered with a <code>MessageBroker</code>.
     *
     * @param endpoint The RTMPEndpoint instance this control is managing.
     * @param parent The parent MBean control.
     */
    public RTMPEndpointControl(RTMPEndpoint endpoint, BaseControl parent)
    {
        super(endpoint, parent);
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final AtomicInteger pushCount = new AtomicInteger();

    //--------------------------------------------------------------------------
    //
    // Public APIs - Instance Properties
    //
    //--------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType()
    {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getPushCount()
    {
        return Integer.valueOf(pushCount.get());
    }

    /**
     * Counts one message pushed to a client of the endpoint.
     */
    public void incrementPushCount()
    {
        pushCount.incrementAndGet();
    }
}
