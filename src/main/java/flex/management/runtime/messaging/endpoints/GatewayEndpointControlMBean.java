/*
 * Management interface for a gateway endpoint: reads its accept-gateway-sessions flag and toggles
 * it, both able to throw IOException.
 */
package flex.management.runtime.messaging.endpoints;

import java.io.IOException;

public interface GatewayEndpointControlMBean extends ServerEndpointControlMBean
{
    // Control
    public abstract void flipAcceptGatewaySessions() throws IOException;

    // Attributes
    public abstract boolean getAcceptGatewaySessions() throws IOException;

}
