package flex.messaging.endpoints;

import flex.messaging.FlexSession;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageClient;
import flex.messaging.client.FlexClient;
import flex.messaging.log.Log;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

/**
 * The session of a gateway service connected to a gateway endpoint. It lives as long as its
 * socket connection; pushed messages travel over that connection, and the gateway service is told
 * when the session's FlexClients and MessageClients come and go.
 */
public class GatewayFlexSession extends FlexSession
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a session for a provider.
     *
     * @param sessionProvider The provider of the session.
     */
    GatewayFlexSession(GatewayFlexSessionProvider sessionProvider)
    {
        // Field initializers run after super(), so id already holds a UUID when it is logged
        // below.
        super(sessionProvider);
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession created with id '" + getId() + "' for a gateway connection.");
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private final String id = UUIDUtils.createUUID();

    /**
     * Volatile because it is set on one thread and read by send on others.
     */
    private volatile GatewayEndpoint.GatewayEndpointProtocolHandler protocolHandler;

    /**
     * The id of the gateway service's endpoint that the latest message came through.
     */
    private volatile String remoteEndpointId;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the id of this session.
     *
     * @return The session id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Answers whether the server can push messages through this session.
     *
     * @return <code>true</code>.
     */
    public boolean isPushSupported()
    {
        return true;
    }

    /**
     * Pushes a message to the gateway service over the session's connection.
     *
     * @param message The message.
     */
    public void push(Message message)
    {
        send(message);
    }

    /**
     * Sets the protocol handler of the connection that the session uses.
     *
     * @param value The protocol handler.
     */
    public void setProtocolHandler(GatewayEndpoint.GatewayEndpointProtocolHandler value)
    {
        protocolHandler = value;
    }

    /**
     * Sets the id of the gateway service's endpoint that the latest message came through; new
     * MessageClients are reported with it.
     *
     * @param value The remote endpoint id.
     */
    public void setRemoteEndpointId(String value)
    {
        // Only the latest value is kept. Each MessageClient registered afterwards is reported with
        // it.
        remoteEndpointId = value;
    }

    /**
     * Registers a MessageClient with the session and tells the gateway service about it.
     *
     * @param messageClient The new MessageClient.
     */
    public void registerMessageClient(MessageClient messageClient)
    {
        // The MessageClient is registered locally first. The notice below may still be dropped if
        // the session is invalid.
        super.registerMessageClient(messageClient);

        GatewayMessageClient gatewayClient = new GatewayMessageClient();
        // getClientId returns Object. A non-String id throws ClassCastException here.
        gatewayClient.setClientId((String)messageClient.getClientId());
        gatewayClient.setDestinationId(messageClient.getDestinationId());
        // This may be null if setRemoteEndpointId was never called.
        gatewayClient.setEndpointId(remoteEndpointId);
        sendOperation(2, gatewayClient);
    }

    /**
     * Unregisters a MessageClient from the session and tells the gateway service about it.
     *
     * @param messageClient The MessageClient that went away.
     */
    public void unregisterMessageClient(MessageClient messageClient)
    {
        super.unregisterMessageClient(messageClient);

        GatewayMessageClient gatewayClient = new GatewayMessageClient();
        gatewayClient.setClientId((String)messageClient.getClientId());
        // Only the client id is sent for a removal.
        sendOperation(3, gatewayClient);
    }

    /**
     * Unregisters a FlexClient from the session and tells the gateway service that it is gone.
     *
     * @param flexClient The FlexClient that went away.
     */
    public void unregisterFlexClient(FlexClient flexClient)
    {
        super.unregisterFlexClient(flexClient);

        // The body is null, so no FlexClient id reaches the gateway service.
        sendOperation(1, null);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Notifies the session created listeners; called by the provider once the session is
     * registered.
     */
    protected void legacyNotifyCreated()
    {
        // This delegates to the parent's notifyCreated, so listeners fire when the provider calls
        // this, not in the constructor.
        super.notifyCreated();
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sends a control message, unless the session is being invalidated; a session goes away with
     * its connection, and the gateway service cleans up on its own when that closes.
     */
    private void sendOperation(int operation, GatewayMessageClient body)
    {
        // The lock is held only to read the two flags. Building and sending the message happen
        // outside it.
        synchronized (lock)
        {
            if (!valid || invalidating)
                return;
        }

        GatewayMessage message = new GatewayMessage();
        message.setOperation(operation);
        message.setBody(body);
        send(message);
    }

    /**
     * Sends a message over the session's connection while it is open.
     */
    private void send(Message message)
    {
        // The volatile field is copied once, so the null check and the send use the same handler.
        GatewayEndpoint.GatewayEndpointProtocolHandler handler = protocolHandler;
        // Messages are dropped when there is no handler or the connection has closed. No error is
        // raised.
        if (handler != null && !handler.getConnection().isClosed())
            handler.send(message);
    }
}
