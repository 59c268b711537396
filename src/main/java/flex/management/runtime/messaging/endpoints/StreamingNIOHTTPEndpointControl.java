package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.StreamingNIOHTTPEndpoint;

/**
 * MBean control for a <code>StreamingNIOHTTPEndpoint</code>.
 */
public class StreamingNIOHTTPEndpointControl extends ServerEndpointControl implements StreamingNIOHTTPEndpointControlMBean
{
    private static final String TYPE = "StreamingNIOHTTPEndpoint";

    /**
     * Constructs a control for a <code>StreamingNIOHTTPEndpoint</code> registered with a
     * <code>MessageBroker</code>.
     *
     * @param endpoint The endpoint this control manages.
     * @param parent The parent MBean control.
     */
    public StreamingNIOHTTPEndpointControl(StreamingNIOHTTPEndpoint endpoint, BaseControl parent)
    {
        // Push counting comes from ServerEndpointControl. This class only names its type.
        super(endpoint, parent);
    }

    /** {@inheritDoc} */
    @Override
    public String getType()
    {
        return TYPE;
    }
}
