package flex.messaging.endpoints;

import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.SocketServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Simple container for the Endpoint -> SocketServer relationship. Can be used to register/unregister an Endpoint in on multiple ports.*/
public class EndpointSocketServerAssociation 
{
    public final BaseSocketServerEndpoint endpoint;
    public final SocketServer socketServer;
    public final List<BindSocketAddress> bindSocketAddresses;
    
    public EndpointSocketServerAssociation(BaseSocketServerEndpoint endpoint, SocketServer socketServer, List<BindSocketAddress> bindSocketAddresses)
    {
        this.endpoint = endpoint;
        this.socketServer = socketServer;
        // A defensive copy wrapped read-only, so later changes to the caller's list cannot change
        // which ports unregistering walks.
        this.bindSocketAddresses = Collections.unmodifiableList(new ArrayList<BindSocketAddress>(bindSocketAddresses));
    }
}
