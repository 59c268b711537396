package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.EndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.Server;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.socketserver.SocketServer;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the abstract superclass in the messaging architecture for socket-based channels.
 * <p>
 * This class does all of the registration and unregistration with its NIO/socket server.
 * It is also responsible for verifying that a FlexClient is available for messages
 * that require one.
 * </p>
 *
 * @exclude
 */
public abstract class BaseSocketServerEndpoint extends AbstractEndpoint implements MessageHandler
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    // 
    //--------------------------------------------------------------------------

    public static final String PROPERTY_BIND_ADDRESS = "bind-address";
    /**
     * A bind-port of -1 means the endpoint's own URL port is bound.
     */
    public static final String PROPERTY_BIND_PORT = "bind-port";

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    // 
    //--------------------------------------------------------------------------

    private static final int NO_SOCKET_SERVER_CONFIGURED_ERRMSG = 13650;
    private static final int PROTOCOL_HANDLER_FACTORY_NOT_DEFINED_ERRMSG = 13652;        
    private static final int REQUIRE_DEFAULT_PROTOCOL_HANDLER_FACTORY_COMPLIANCE_ERRMSG = 13653;
    private static final int BINDSOCKETADDRESS_CONFLICT_ERRMSG = 13655;

    //--------------------------------------------------------------------------
    //
    // Constructor 
    // 
    //--------------------------------------------------------------------------

    public BaseSocketServerEndpoint()
    {
        this(false);
    }

    /**
     * @param enableManagement true if management is enabled for this endpoint
     */    
    public BaseSocketServerEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
    //
    // Public Properties
    // 
    //--------------------------------------------------------------------------

    public String getBindAddress()
	{
		return bindAddress;
	}

	public void setBindAddress(String value)
	{
		bindAddress = value;
	}

	public int getBindPort()
	{
		return bindPort;
	}

	public void setBindPort(int value)
	{
		bindPort = value;
	}

	public MessageHandler getNext()
	{
		return next;
	}

	public void setNext(MessageHandler value)
	{
		next = value;
	}

	public MessageHandler getPrev()
	{
		return prev;
	}

	public void setPrev(MessageHandler value)
	{
		prev = value;
	}

	public ProtocolHandlerFactory getProtocolHandlerFactory()
	{
		return protocolHandlerFactory;
	}

	@Override
	public Server getServer()
	{
		return socketServer;
	}
	
	public void setServer(Server server)
	{
	    socketServer = (SocketServer)server;
	}

	public SocketServer getSocketServer()
	{
		return socketServer;
	}

	public void setSocketServer(SocketServer value)
	{
		socketServer = value;
	}

    //--------------------------------------------------------------------------
    //
    // Public Methods
    // 
    //--------------------------------------------------------------------------

    /**
     * @exclude
     * Initialize this new endpoint instance with the provided properties.
     */
    @Override
    public void initialize(String id, ConfigMap properties)   
    {                
        super.initialize(id, properties);
                 
        // Current values are the defaults, so unset properties keep whatever a setter or field
        // initializer left.
        setBindPort(properties.getPropertyAsInt(PROPERTY_BIND_PORT, getBindPort()));    
        setBindAddress(properties.getPropertyAsString(PROPERTY_BIND_ADDRESS, getBindAddress()));    
                                                                              
        // BaseSocketServerEndpoints require a SocketServer; see if one has been register via a ref attrib.
        if (socketServer == null)
        {
            // No socket server configured. Configure an internal 
            // one for exclusive use by this endpoint.
            usingDedicatedSocketServer = true;
            
            // Without a referenced server the endpoint builds its own, initialized from the same
            // properties it received.
            socketServer = new SocketServer();
            socketServer.initialize(id + "-SocketServer", properties);
        }
        else
        {
            // Configured by reference to an existing SocketServer; log warnings if
            // properties related to the SocketServer are combined with a ref.
            boolean warn = Log.isWarn();                        
            
            // These are server-level settings; with a referenced server they are ignored here and
            // only produce a warning.
            String[] propertiesToCheck = {"min-worker-threads",
                                          "max-worker-threads",
                                          "idle-worker-thread-timeout-millis",
                                          "worker-thread-priority",
                                          "websphere-workmanager-jndi-name",
                                          "keystore-file",
                                          "keystore-type",
                                          "keystore-password",
                                          "keystore-password-file",
                                          "keystore-password-obfuscated",
                                          "algorithm",
                                          "alias",
                                          "protocol",
                                          "truststore-algorithm",
                                          "truststore-file",
                                          "truststore-password",
                                          "truststore-password-obfuscated",
                                          "truststore-type",
                                          "enabled-cipher-suites",
                                          "socket-keepalive-enabled",
                                          "socket-oobinline-enabled",
                                          "socket-linger-seconds",
                                          "socket-receive-buffer-size",
                                          "socket-send-buffer-size",
                                          "socket-tcp-no-delay-enabled",
                                          "socket-traffic-class",
                                          "accept-backlog",
                                          "accept-thread-priority",
                                          "connection-buffer-type",
                                          "connection-idle-timeout-minutes",
                                          "connection-read-buffer-size",
                                          "connection-write-buffer-size",
                                          "max-connection-count",
                                          "ssl-client-auth-mode",
                                          "reactor-count",
                                          "whitelist",
                                          "blacklist"};            

            String propName = null;            
            for (int i = 0, n = propertiesToCheck.length; i < n; i++)
            {
                propName = propertiesToCheck[i];
                
                // IP allow/deny lists are maps; their child entries must be marked as allowed.
                if (propName.equals("blacklist") || propName.equals("whitelist"))
                {
                    // Map-valued entries are checked as maps; their children are allowed so the
                    // config validation does not reject them.
                    ConfigMap children = properties.getPropertyAsMap(propName, null);
                    if (children != null)
                    {
                        if (warn)
                            logPropertyWarning(propName);
                        children.allowProperty("ip-address");
                        children.allowProperty("ip-address-pattern");
                    }
                }                
                else if (propName.equals("enabled-cipher-suites"))
                {                
                    ConfigMap children = properties.getPropertyAsMap(propName, null);
                    if (children != null)
                    {
                        if (warn)
                            logPropertyWarning(propName);
                        children.allowProperty("cipher-suite");
                    }                    
                }
                else if (properties.getPropertyAsString(propName, null) != null)
                {
                    if (warn)
                        logPropertyWarning(propName);
                }
            }                                
        }                                                        
    }
    
    /**
     * @exclude
     */
    public void in(MessageContext context)
    {
        if (isManaged())
            ((EndpointControl)getControl()).incrementServiceMessageCount();

        try
        {
            FlexContext.setThreadLocalEndpoint(this);
            Message inboundMsg = context.getRequestMessage();

            // If there is no timestamp set (NIO endpoints need to set timestamp right away so they know when a client is idle) then
            // set it now.
            if (inboundMsg.getTimestamp() == 0)
                inboundMsg.setTimestamp(System.currentTimeMillis());

            // Assert the integrity of the endpoint header.
            if (inboundMsg.getHeader(Message.ENDPOINT_HEADER) != null)
                inboundMsg.setHeader("DSValidateEndpoint", Boolean.TRUE);

            inboundMsg.setHeader(Message.ENDPOINT_HEADER, getId());

            if (inboundMsg instanceof CommandMessage)
            {                
                // Check to see if a security constraint denies access.
                // Login commands are not checked against the security constraint.
                int operation = ((CommandMessage)inboundMsg).getOperation();
                // Login must bypass the constraint check, since credentials are established by it.
                if (operation != CommandMessage.LOGIN_OPERATION)
                {
                    // If we have a security constraint, then check against any given credentials                 
                    checkSecurityConstraint(inboundMsg);                                        
                }                                               
                
                // Poll requests without a client id are FlexClient polls handled
                // by this endpoint.
                if (operation == CommandMessage.POLL_OPERATION && inboundMsg.getClientId() == null) // FlexClient poll                  
                {
                    // FlexClient polls are answered here and never passed down the handler chain.
                    verifyFlexClientSupport((CommandMessage)inboundMsg);                          
                    
                    FlexClient flexClient = FlexContext.getFlexClient();                          
                    
                    // Requesting flush of streaming messages to the client          
                    AsyncMessage pollReply = (AsyncMessage)handleFlexClientPollCommand(flexClient, (CommandMessage)inboundMsg);                       
                    // set reply to the context
                    context.setReplyMessage(pollReply);
                    context.doOut(this);
                }
                else if (operation == CommandMessage.DISCONNECT_OPERATION)
                {
                    AcknowledgeMessage ack = (AcknowledgeMessage)handleChannelDisconnect((CommandMessage)inboundMsg);                      
                    context.setReplyMessage(ack);
                    context.doOut(this);
                }
                else if (operation == CommandMessage.TRIGGER_CONNECT_OPERATION)
                {
                    AcknowledgeMessage ack = new AcknowledgeMessage();
                    context.setReplyMessage(ack);
                    context.doOut(this);
                }
                else // subscribe/unsubscribe/client agent commands
                {
                  
                    // Subscribe and client-id polls need a FlexClient before the service sees
                    // them.
                    if (operation == CommandMessage.SUBSCRIBE_OPERATION || operation == CommandMessage.POLL_OPERATION) // FlexClient required- setup if needed
                    {
                        verifyFlexClientSupport((CommandMessage)inboundMsg);
                    }

                    // Let Service endpoint dispatch execute.
                    context.doIn(getNext());
                }
            }
            else 
            {                                   
                if (inboundMsg instanceof AsyncMessage)
                {
                    verifyFlexClientSupport(inboundMsg);
                }
                // Check to see if a security constraint denies access.
                checkSecurityConstraint(inboundMsg);        
                                
                // Let endpoint dispatch begin.
                context.doIn(getNext()); 
            }
        }
        finally
        {
            // Cleared in finally so a pooled worker thread never carries this endpoint into the
            // next request.
            FlexContext.setThreadLocalEndpoint(null);
        }
    }

    /**
     * @exclude
     */
    public void out(MessageContext context)
    {                
        // handle client messaging version since out might be called
        // before in by dispatch
            
        // this would be the version of the code making the call normally
        // when talking to the client we want to use the client's call instead
        // using this to configure the streaming and non-streaming cases.
        AsyncMessage reply = context.getReplyMessage();
        Message request = context.getRequestMessage();
        if (request instanceof CommandMessage)
        {
            CommandMessage commandRequest = (CommandMessage)request;
            int operation = commandRequest.getOperation();
            // Only ping and login replies carry the version handshake.
            if (operation == CommandMessage.CLIENT_PING_OPERATION || operation == CommandMessage.LOGIN_OPERATION)
            {
                Number clientVersion = (Number)commandRequest.getHeader(CommandMessage.MESSAGING_VERSION);
                handleClientMessagingVersion(clientVersion);
                if (reply != null)
                    reply.setHeader(CommandMessage.MESSAGING_VERSION, Double.valueOf(messagingVersion));
            }
        }  
    }

    /**
     * @exclude
     * Registers the bind socket addresses with the socket server and starts
     * the endpoint.
     */
    @Override
    public void start()
    {            
        if (isStarted()) // Consistent with the manager.
            return;    

        // Prepare and register Server.               
        List<BindSocketAddress> bindSocketAddresses = getBindSocketAddresses();
        
        // A shared server is served through one DefaultProtocolHandlerFactory that routes by
        // endpoint association, so any other factory already set is a configuration error.
        if (!usingDedicatedSocketServer)
        {   
            // Register the specified BindSocketAddresses with the externally configured SocketServer.
            // Add association creating a virtual SocketServer defined by the bindAddresses and protocolHandlerFactory.
            referencedServerAssociation = new EndpointSocketServerAssociation(this, socketServer, bindSocketAddresses);                
            DefaultProtocolHandlerFactory dphf;
            ProtocolHandlerFactory phf = socketServer.getProtocolHandlerFactory();
            if (phf == null)
            {
                // No handler factory registered; associate a DefaultProtocolHandlerFactory to handle this socketServer.
                phf = new DefaultProtocolHandlerFactory(getMessageBroker());
                socketServer.setProtocolHandlerFactory(phf);
            }
            else if (!(phf instanceof DefaultProtocolHandlerFactory))
            {
                // The referenced SocketServer has an associated handler different from the required
                // DefaultProtocolHandlerFactory; configuration error.
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(REQUIRE_DEFAULT_PROTOCOL_HANDLER_FACTORY_COMPLIANCE_ERRMSG, new Object[] {getId()});
                throw ce;                        
            }   
            dphf = (DefaultProtocolHandlerFactory)phf;
            
            // Register referencedServerAssociation with a given protocol handling factory.
            dphf.registerEndpointSocketServerAssociation(referencedServerAssociation);            
        }
        else 
        {         
            // Since we have a dedicated socket server for this endpoint, it uses
            // this endpoint's protocol handler factory unless one is already set.
            if (socketServer.getProtocolHandlerFactory() == null)
                socketServer.setProtocolHandlerFactory(protocolHandlerFactory);
        }    
        
        // Register the SocketAddresses with the SocketServer.        
        for (int i = 0, n = bindSocketAddresses.size(); i < n; i++)
        {
            try
            {
                // Every address is bound before super.start(); a conflict aborts start with the
                // endpoint and server ids added.
                socketServer.addBindSocketAddress(bindSocketAddresses.get(i));        
            }
            catch (ConfigurationException ce)
            {
                // On a binding conflict with existing nio endpoints, throw an
                // exception for maximum visibilty during application start-up.                
                ConfigurationException moreInfo = new ConfigurationException();
                moreInfo.setRootCause(ce);
                moreInfo.setMessage(BINDSOCKETADDRESS_CONFLICT_ERRMSG, new Object[] {getId(), socketServer.getId(), ce.getMessage()});
                throw moreInfo;                
            }
        }
        
        super.start();
    
        // On an edge server, unknown types deserialize to ASObject instead of failing.
        if (getMessageBroker().getAttribute("edgeServer") != null)
        {
            serializationContext.createASObjectForMissingType = true;
        }

        // If we have a dedicated socket server for the endpoint, we start it
        // after the endpoint to guarantee the endpoint is initialized before
        // any actions occur on the iosession
        if (usingDedicatedSocketServer)
        {
            // Started last so no IO reaches the endpoint before it is initialized.
            socketServer.start();
        }
    }

    /**
     * @exclude
     * Stops the endpoint and releases the bind socket addresses it registered.
     */
    @Override
    public void stop()
    {             
        if (!isStarted()) // Consistent with the manager.
            return; 
                                
        // Undo the registration done in start: drop the association, then unbind exactly the
        // addresses it recorded.
        if (!usingDedicatedSocketServer)
        {
            DefaultProtocolHandlerFactory dphf = (DefaultProtocolHandlerFactory)socketServer.getProtocolHandlerFactory();
            dphf.unregisterEndpointSocketServerAssociation(referencedServerAssociation);
            
            // Remove the bind socket addresses this endpoint registered with the referenced server.
            List<BindSocketAddress> bindSocketAddresses = referencedServerAssociation.bindSocketAddresses;
            for (int i = 0, n = bindSocketAddresses.size(); i < n;)
                socketServer.removeBindSocketAddress(bindSocketAddresses.get(i++));
            
            referencedServerAssociation = null;
        }
                
        super.stop();
        
        // If we have a dedicated socket server for the endpoint, we stop it
        // after the endpoint to guarantee the endpoint is notified of the stop
        // before the socket server stops shutting down the iosession
        if (usingDedicatedSocketServer)
        {
            // Stopped after super.stop() so the endpoint sees the stop before sessions are shut
            // down.
            socketServer.stop();

            for (BindSocketAddress addr : getBindSocketAddresses())
            {
                socketServer.removeBindSocketAddress(addr);
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    // 
    //--------------------------------------------------------------------------

    /**
     * @exclude
     * Endpoints return this list for registration with a SocketServer, combining
     * address an port with the appropriate transport(transport level details determine how a 
     * connection is accepted).
     */
    protected List<BindSocketAddress> getBindSocketAddresses()
    {
        ArrayList<BindSocketAddress> bindSocketAddresses = new ArrayList<BindSocketAddress>();
                                    
        BindSocketAddress bindSocketAddress = new BindSocketAddress();
        
        String overrideAddress = getBindAddress();
        // A null address leaves BindSocketAddress's default address in place.
        if (overrideAddress != null)         
            bindSocketAddress.setAddress(overrideAddress);
        int overridePort = getBindPort();
        if (overridePort != -1) 
            bindSocketAddress.setPort(overridePort);
        else
            bindSocketAddress.setPort(getPort());
            
        bindSocketAddresses.add(bindSocketAddress);
        
        return bindSocketAddresses;        
    }
           
    /**
     * @exclude
     */
    @Override
    protected void validate()
    {       
        super.validate();
        
        // Checked after initialize, which always creates a server when none was referenced, so
        // this fires only if one was cleared afterwards.
        if (socketServer == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(NO_SOCKET_SERVER_CONFIGURED_ERRMSG, new Object[] {getId()});
            throw ce;
        }

        if (protocolHandlerFactory == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(PROTOCOL_HANDLER_FACTORY_NOT_DEFINED_ERRMSG, new Object[] {getId()});
            throw ce;        
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Private Methods
    // 
    //--------------------------------------------------------------------------

    private void logPropertyWarning(String propName)
    {
        log.warn(propName + " can not be defined for endpoint '" + id + "' configured to use a referenced server and will be ignored. Define this setting for the referenced server directly.");
    } 
    
    //--------------------------------------------------------------------------
    //
    // Private Variables
    // 
    //--------------------------------------------------------------------------

    protected String bindAddress;

    /**
     * -1 is the "not set" marker used by getBindSocketAddresses.
     */
    protected int bindPort = -1;

    private MessageHandler next, prev;
    protected ProtocolHandlerFactory protocolHandlerFactory;
    /** SocketServer associated with this endpoint. Endpoints with a configured
        reference to a &lt;server-socket-settings> share their elements with this SocketServer.
        otherwise, an internal SocketServer with the exact same functionality is constructed 
        and started exclusively for this endpoint.*/
    protected SocketServer socketServer;
    /** True when this endpoint created its own SocketServer rather than
        referencing a shared one.*/
    protected boolean usingDedicatedSocketServer;
    /** Used only when the endpoints BindSocketAddress is specified by referencing
        another SocketServer. Associates its ProtocolHandlerFactory instance 
        with the address/port settings which bind it. */
    private EndpointSocketServerAssociation referencedServerAssociation;
}
