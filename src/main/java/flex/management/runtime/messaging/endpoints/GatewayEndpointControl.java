package flex.management.runtime.messaging.endpoints;

import flex.management.BaseControl;
import flex.messaging.endpoints.GatewayEndpoint;

import java.io.IOException;

/**
 * MBean control for getting and setting properties of a
 * <code>GatewayEndpoint</code> instance.
 */
public class GatewayEndpointControl extends ServerEndpointControl implements GatewayEndpointControlMBean
{
    
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String TYPE = "GatewayEndpoint"; // Derived controls should override

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an <code>GatewayEndpointControl</code> instance for an <code>Endpoint</code> instance
     * registered with a <code>MessageBroker</code>.
     * 
     * @param endpoint The Endpoint instance this control is managing.
     * @param parent The parent MBean control.
     */
    public GatewayEndpointControl(GatewayEndpoint endpoint, BaseControl parent)
    {
        // The cast in the accessors below relies on this constructor taking only a
        // GatewayEndpoint.
        super(endpoint, parent);
    }

    //--------------------------------------------------------------------------
    //
    // Public APIs - Instance Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // Type
    //----------------------------------

    @Override
    public String getType()
    {
        // Management clients see this fixed string, so a subclass keeps reporting
        // "GatewayEndpoint" unless it overrides this method.
        return TYPE;
    }
   
    //----------------------------------
    // AcceptGatewaySessions
    //----------------------------------

    @Override
    public void flipAcceptGatewaySessions() throws IOException
    {
        // The read and the write are two separate calls and nothing here locks them, so two
        // concurrent flips can leave the flag unchanged.
        GatewayEndpoint gatewayEndpoint = (GatewayEndpoint)endpoint;
        gatewayEndpoint.setAcceptGatewaySessions(!gatewayEndpoint.getAcceptGatewaySessions());
    }
    
    @Override
    public boolean getAcceptGatewaySessions() throws IOException
    {
        // Reads the live value from the endpoint each time; the control keeps no copy of its own.
        return ((GatewayEndpoint)endpoint).getAcceptGatewaySessions();
    }
}
