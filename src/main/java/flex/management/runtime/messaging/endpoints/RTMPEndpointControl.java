package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.RTMPEndpoint;

/**
 * MBean control for an <code>RTMPEndpoint</code> instance: the endpoint metrics and the count of
 * messages pushed to its RTMP clients, which ServerEndpointControl keeps.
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
        // Push counting and the last push time live in ServerEndpointControl. This class only
        // names its type.
        super(endpoint, parent);
    }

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
        // Subclasses of ServerEndpointControl differ only in this name.
        return TYPE;
    }
}
