package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.StreamingNIOAMFEndpoint;

/**
 * MBean control for a <code>StreamingNIOAMFEndpoint</code>.
 */
public class StreamingNIOAMFEndpointControl extends ServerEndpointControl implements StreamingNIOAMFEndpointControlMBean
{
    private static final String TYPE = "StreamingNIOAMFEndpoint";

    /**
     * Constructs a control for a <code>StreamingNIOAMFEndpoint</code> registered with a
     * <code>MessageBroker</code>.
     *
     * @param endpoint The endpoint this control manages.
     * @param parent The parent MBean control.
     */
    public StreamingNIOAMFEndpointControl(StreamingNIOAMFEndpoint endpoint, BaseControl parent)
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
