package flex.messaging.endpoints;

import flex.messaging.LocalizedException;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigurationException;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.socketserver.SocketServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The default ProtocolHandlerFactory implementation.
 * Handles the case where an endpoint implements ProtocolHandlerFactory.
 */
public class DefaultProtocolHandlerFactory implements ProtocolHandlerFactory 
{	
    private static final int ERR_MSG_NO_ENDPOINT_FOR_PORT = 13654;	
    private static final int ERR_MSG_CANT_DESCRIMINATE_PROTOCOLS_FOR_OVERLAPPING_ENDPOINTS = 13651;
    
    /**
     * The broker that manages server configuration and functionality for this web
     * application.
     */
    protected final MessageBroker broker;

    /** Creates a new protocol handler factory. */
    public DefaultProtocolHandlerFactory(MessageBroker broker)
    {
        this.broker = broker;
    }

    /**
     * Maps each bound port to the endpoints sharing it. An entry is created on the first
     * registration and removed when its last endpoint unregisters, so an entry's list is never
     * empty.
     */
    protected final HashMap<Integer,DefaultProtocolHandlerFactory.EndpointList> portEndpointsMap = 
        new HashMap<Integer,DefaultProtocolHandlerFactory.EndpointList>();

    /**
     * Returns a protocol handler that will service the specified connection.
     * 
     * @param connection The received connection.
     * @return The protocol handler.
     */
    public ProtocolHandler getProtocolHandler(Connection connection)
    {
        ProtocolHandler protocolHandler = null;

        // Get the port the connection has connected to:
        int connectionServerPort = connection.getLocalSocketAddress().getPort();
        // A port with no registered endpoint gives null here, so the size call below throws before
        // the no-endpoint error can be raised.
        EndpointList endpoints = portEndpointsMap.get(connectionServerPort);

        // Get the protocol handler factory from the underlying Endpoint:
        int n = endpoints.size();
        // With a single endpoint on the port nothing has to be told apart, so that endpoint's own
        // factory serves the connection whatever its type.
        if (n == 1)
        {
            protocolHandler = endpoints.get(0).getProtocolHandlerFactory().getProtocolHandler(connection);
        }
        else if (endpoints.rtmpEndpoint != null)
        {
            // If we have a registered RTMPEndpoint, assume we need to delegate the connection to it:
            protocolHandler = endpoints.rtmpEndpoint.getProtocolHandler(connection);
        }
        else
        {
            // Use whatever the first endpoint in the list is (it should implement a custom protocol handler factory:
            protocolHandler = endpoints.get(0).getProtocolHandlerFactory().getProtocolHandler(connection);
        }

        // Every factory that returns null ends up here, and the port number in the error says
        // which listener had no handler.
        if (protocolHandler == null)
        {
            LocalizedException le = new LocalizedException();
            le.setMessage(ERR_MSG_NO_ENDPOINT_FOR_PORT, new Object[]{Integer.toString(connectionServerPort)});
            throw le;
        }

        return protocolHandler;
    }

    /** Called when an endpoint and it's socket server have been successfully bound. */
    public void registerEndpointSocketServerAssociation(EndpointSocketServerAssociation association)
    {
        BaseSocketServerEndpoint endpoint = association.endpoint;

        for (BindSocketAddress bsa : association.bindSocketAddresses)
        {
            Integer port = bsa.getPort();

            EndpointList endpoints = portEndpointsMap.get(port);
            if (endpoints == null)
            {
                endpoints = new EndpointList();
                portEndpointsMap.put(port, endpoints);
            }

            // Verify that we can support this combination of endpoints:
            validateEndpointSupport(endpoint, port, association.socketServer, endpoints);

            // Registering the same association twice is a no-op, so the list never holds
            // duplicates.
            if (!endpoints.contains(endpoint))
            {
                if (endpoint instanceof RTMPEndpoint)
                    endpoints.rtmpEndpoint = (RTMPEndpoint) endpoint;
                
                endpoints.add(endpoint);
            }            
        }
    }

    /** Called when an endpoint and it's socket server have been successfully unbound. */
    public void unregisterEndpointSocketServerAssociation(EndpointSocketServerAssociation association)
    {
        BaseSocketServerEndpoint endpoint = association.endpoint;

        for (BindSocketAddress bsa : association.bindSocketAddresses)
        {
            Integer port = bsa.getPort();

            EndpointList endpoints = portEndpointsMap.get(port);
            if (endpoints != null)
            {
                // This clears the slot whenever any RTMPEndpoint leaves, not only when the leaving
                // endpoint is the one stored.
                if (endpoint instanceof RTMPEndpoint)
                    endpoints.rtmpEndpoint = null;
                
                endpoints.remove(endpoint);
                // Dropping empty lists keeps the invariant that a mapped port has at least one
                // endpoint.
                if (endpoints.isEmpty())
                    portEndpointsMap.remove(port);
            }
        }
    }

    protected void validateEndpointSupport(BaseSocketServerEndpoint endpoint, int port, SocketServer socketServer, List<BaseSocketServerEndpoint> currentEndpoints)
    {
        // When a port already holds an endpoint, only NIO HTTP endpoints and RTMP endpoints may join it,
        // and at most one RTMPEndpoint may be registered on it, since its protocol handler
        // is used to discriminate between the protocols.
        int n = currentEndpoints.size();
        boolean invalid = false;

        // Checks apply once the port already holds an endpoint other than the one joining. Joining
        // an empty port always passes.
        if (n > 0 && !currentEndpoints.contains(endpoint))
        {
            if (endpoint instanceof BaseNIOHTTPEndpoint || endpoint instanceof RTMPEndpoint)
            {
                int rtmpEndpointCount = (endpoint instanceof RTMPEndpoint) ? 1 : 0;
                // The joining endpoint is counted along with those already registered, so a second
                // RTMPEndpoint joining a port with one RTMPEndpoint is rejected here.
                for (int i = 0; i < n; i++)
                {
                    BaseSocketServerEndpoint registeredEndpoint = currentEndpoints.get(i);
                    if (registeredEndpoint instanceof RTMPEndpoint)
                    {
                        rtmpEndpointCount++;
                        if (rtmpEndpointCount > 1)
                        {
                            invalid = true;
                            break;
                        }
                    }
                }                		
            }
            else
            {
                invalid = true;
            }
        }
        
        if (invalid)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_CANT_DESCRIMINATE_PROTOCOLS_FOR_OVERLAPPING_ENDPOINTS,
            		      new Object[] {endpoint.getId(), Integer.toString(port), socketServer.getId()});
            throw ce;
        }
    }

    /**
     * List of the endpoints sharing one port. It also holds the RTMPEndpoint, if any, that chooses
     * the protocol for connections on that port.
     */
    protected static class EndpointList extends ArrayList<BaseSocketServerEndpoint>
    {
        private static final long serialVersionUID = -5858239157065122016L;

        public RTMPEndpoint rtmpEndpoint;
    }
}
