package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.GatewayEndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.FlexSessionManager;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.UUIDUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The GatewayEndpoint is a socket server endpoint that serves amfsocket/samfsocket connections from remote endpoints.*/
public class GatewayEndpoint extends BaseSocketServerEndpoint implements ProtocolHandlerFactory
{
	//--------------------------------------------------------------------------
	//
	// Constants
	//
	//--------------------------------------------------------------------------
	
	public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\"";
	
	public static final String AMF_SOCKET_PROTOCOL_SCHEME = "amfsocket";
	
	public static final String SAMF_SOCKET_PROTOCOL_SCHEME = "samfsocket";
	
	/** The default amfsocket port value. */
	public static final int DEFAULT_AMF_SOCKET_PORT = 9807;
	
	/** The log category for this endpoint. */
	public static final String LOG_CATEGORY = "Endpoint.Gateway";
	
	/** The property for configuring the load calculator. */
	public static final String PROPERTY_LOAD_CALCULATOR = "load-calculator";
	
	private static int ERR_MSG_CLASS_NOT_SPECIFIED = 10114;
	
	private static int ERR_MSG_INVALID_LOAD_CALCULATOR_CLASS = 13804;
	
    private static int ERR_MSG_ACCEPT_GATEWAY_SESSIONS_FALSE = 13806;
    
    private static String LOCALHOST = "localhost";
    
    private static String COLON = ":";
    
    /** The management control for this endpoint. */
    protected GatewayEndpointControl controller;
    
    //--------------------------------------------------------------------------
	//
	// Constructor
	//
	//--------------------------------------------------------------------------
	
	/**
	 * Default constructor.  
	 */
	public GatewayEndpoint()
	{
		this(false);
	}
	
	/**
	 * Constructor with management support. 
	 * 
	 * @param enableManagement <code>true</code> if management is supported; otherwise <code>false</code>.  
	 */
	public GatewayEndpoint(boolean enableManagement)
	{
		super(enableManagement);
		// The base class takes its factory from this field, so connections to this endpoint are
		// handled by getProtocolHandler below.
		protocolHandlerFactory = this; // this class implements ProtocolHandlerFactory
	}
	
	//--------------------------------------------------------------------------
	//
	// Variables
	//
	//--------------------------------------------------------------------------
	
	protected final Object lock = new Object();
	
	protected final ConcurrentHashMap<Object,String> clusteredEndpointUrls = new ConcurrentHashMap<Object,String>();
	
	protected final ConcurrentHashMap<String,CountDownLatch> clusteredEndpointFetchLatches =
		new ConcurrentHashMap<String,CountDownLatch>();
	
	/** The session provider for this endpoint. */
	protected GatewayFlexSessionProvider sessionProvider;
	
	/** Used to determine whether this gateway endpoint will provide a session for remote endpoints. */
    private boolean acceptGatewaySessions = true;
    
    /** Used to calculate server load for gateway load requests. */
    private LoadCalculator loadCalculator;
	
	//--------------------------------------------------------------------------
	//
	// Properties
	//
	//--------------------------------------------------------------------------
	
	//----------------------------------
    //  acceptGatewaySessions
    //----------------------------------
    
	/**
	 * Returns whether this gateway will provide a session for remote endpoints.
	 * 
	 * @return True, if this gateway will provide a session for remote endpoints; otherwise false.
	 */
    public boolean getAcceptGatewaySessions()
    {
    	boolean acceptGatewaySessions;
    	synchronized(lock)
    	{
    		acceptGatewaySessions = this.acceptGatewaySessions;
    	}
    	return acceptGatewaySessions;
    }
    
    /**
     * Turns on and off session creation in this gateway.
     * 
     * @param value Indicates if this gateway will provide a session for remote endpoints.
     */
    public void setAcceptGatewaySessions(boolean value)
    {
    	synchronized(lock)
    	{
    		acceptGatewaySessions = value;
    	}
    }
    
    //----------------------------------
    //  loadCalculator
    //----------------------------------
    
  	/**
  	 * Returns the load calculator for this endpoint.
  	 * 
  	 * @return The load calculator for this endpoint.
  	 */
  	public LoadCalculator getLoadCalculator()
  	{
  		LoadCalculator loadCalculator;
  		synchronized(lock)
  		{
  			loadCalculator = this.loadCalculator;
  		}
  		return loadCalculator;
  	}
  	
  	/**
  	 * Sets the load calculator for this endpoint.
  	 * 
  	 * @param value The new load calculator for the endpoint.
  	 */
  	public void setLoadCalculator(LoadCalculator value)
  	{
  		synchronized(lock)
  		{
  			loadCalculator = value;
  		}
  	}
  	
  	//--------------------------------------------------------------------------
	//
	// Protected Methods
	//
	//--------------------------------------------------------------------------
	
	protected String getDeserializerClassName()
	{
		return "flex.messaging.io.amf.AmfMessageDeserializer";
	}
	
	protected String getSerializerClassName()
	{
		return "flex.messaging.io.amf.AmfMessageSerializer";
	}
	
	/**
	 * No endpoint specific properties.
	 * 
	 * @return null.
	 */
	@Override
	public ConfigMap describeEndpoint()
	{
		return null;
	}
	
	//--------------------------------------------------------------------------
	//
	// Methods
	//
	//--------------------------------------------------------------------------
	
	/**
     * Returns a protocol handler to communicate with its client.
     * Should only be called once per connection.
     * 
     * @return  The protocol handler.
     */
    public GatewayEndpointProtocolHandler getProtocolHandler(Connection connection)
    {
    	GatewayEndpointProtocolHandler protocolHandler =
    		new GatewayEndpointProtocolHandler(connection, serializationContext, getTypeMarshaller());
    	return protocolHandler;
    }
    
    @Override
    public void initialize(String id, ConfigMap properties)
    {
    	// A port of 0 means none was configured, and the default amfsocket port is used in that
    	// case.
    	if (port == 0)
    	{
    		log.info("Endpoint '{0}' is assigning the default AMF socket port value '{1}' to its url '{2}'.",
    				new Object[] {id, DEFAULT_AMF_SOCKET_PORT, url});
    		port = DEFAULT_AMF_SOCKET_PORT;
    	}
    	
    	// Configure the load calculator.
    	ConfigMap loadCalculatorProps = properties.getPropertyAsMap(PROPERTY_LOAD_CALCULATOR, null);
    	if (loadCalculatorProps != null)
    	{
    		String type = loadCalculatorProps.getProperty("class");
    		// Check that user has specified a class
    	    if (type == null)
    	    {
    	        ConfigurationException ex = new ConfigurationException();
    	        ex.setMessage(ERR_MSG_CLASS_NOT_SPECIFIED, new Object[] { PROPERTY_LOAD_CALCULATOR, "" });
    	        throw ex;
    	    }
    	    
    	    // The class is loaded before the type check, so a name that cannot be loaded fails
    	    // there rather than with the invalid-class message.
    	    Class<? extends LoadCalculator> loadCalculatorClass = ClassUtil.createClass(type);
    	    
    	    // must implement LoadCalculator interface
            if (!LoadCalculator.class.isAssignableFrom(loadCalculatorClass))
    		{
            	ConfigurationException ex = new ConfigurationException();
            	ex.setMessage(ERR_MSG_INVALID_LOAD_CALCULATOR_CLASS, new Object[] { getId() } );
            	throw ex;
    		}
            
            LoadCalculator loadCalculator = 
            	(LoadCalculator) ClassUtil.createDefaultInstance(loadCalculatorClass, loadCalculatorClass); 
            
            // Without a nested "properties" map the calculator is initialized with an empty map
            // rather than null.
            ConfigMap subProps = loadCalculatorProps.getPropertyAsMap("properties", new ConfigMap());
            loadCalculator.initialize(getMessageBroker(), subProps);
    		setLoadCalculator(loadCalculator);
    	}
    
    	// Call parent initialize last.
    	super.initialize(id, properties);
    }
    
    @Override
    public void out(MessageContext messageContext)
    {
    	// The parent runs first. The reply is then written straight to the socket of the handler
    	// that received the request, taken from the context.
    	super.out(messageContext);
    	
    	GatewayMessageContext context = (GatewayMessageContext) messageContext;
    	GatewayEndpointProtocolHandler protocolHandler = context.getProtocolHandler();
    	protocolHandler.out(context);
    }
    
    public void receiveEndpointUrl(String token, String url, Object clusterPeerAddress)
    {
    	// URLs are keyed by peer address, so a later reply from the same peer replaces the earlier
    	// one and the collection grows by at most one entry per peer.
    	clusteredEndpointUrls.put(clusterPeerAddress, url);
    	
    	// A reply that arrives after the fetch has timed out finds no latch. It still updates the
    	// URL map, and the count-down is skipped.
    	CountDownLatch fetchLatch = clusteredEndpointFetchLatches.get(token);
    	if (fetchLatch != null)
    		fetchLatch.countDown();
    }
    
    public void sendEndpointUrl(String token, Object clusterPeerAddress)
    {
    	getMessageBroker().getClusterManager().invokePeerToPeerEndpointOperation(getId(), "receiveEndpointUrl",
    		new Object[] {token, getResolvedUrl()}, clusterPeerAddress);
    }
    
    @Override
	public void start()
	{
		if (isStarted())
			return;
		
		validateEndpointProtocol();
		
		// Configure the gateway endpoint for session handling.
		FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
		// One session provider is shared by all gateway endpoints. It is registered only by the
		// first endpoint to start.
		sessionProvider = (GatewayFlexSessionProvider) sessionManager.getFlexSessionProvider(GatewayFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new GatewayFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(GatewayFlexSession.class, sessionProvider);
        }
        // Messages read from gateway connections are checked by the configured validators.
        serializationContext.setDeserializationValidator(getMessageBroker().getDeserializationValidator());
        
		super.start();
	}
	
	//--------------------------------------------------------------------------
	//
	// Protected Methods
	//
	//--------------------------------------------------------------------------
    
    protected GatewayFlexSession createGatewayFlexSession()
    {
    	synchronized(lock)
    	{
    		// Only the check happens under the lock. The session itself is created outside it.
    		if (!acceptGatewaySessions)
    		{
    			MessageException me = new MessageException();
            	me.setMessage(ERR_MSG_ACCEPT_GATEWAY_SESSIONS_FALSE, new Object[]{getId()});
            	throw me;
    		}
    	}
    	
    	// Create the session through the session provider, if there is one.
    	return sessionProvider != null ? sessionProvider.createSession() : null;    	
    }
    
    /**
	 * Resolves and returns the server's url taking into consideration the 'localhost'
	 * string and the port.
	 */
	protected String getResolvedUrl()
	{
		// Check if the url contains "localhost".
		if (url.contains(LOCALHOST))
		{
			// This overwrites the url field itself, so the lookup and replacement happen only
			// once. If the lookup fails, "localhost" stays in the url.
			try
			{
				// Replace the host name with the local IP address.
				InetAddress localHost = InetAddress.getLocalHost();
				String localHostIp = localHost.getHostAddress();
				url = url.replace(LOCALHOST, localHostIp);
			}
			catch (UnknownHostException e)
			{
				// Ignore.
			}
		}
		
		// Check if the url already carries the endpoint's port.
		if (ChannelSettings.parsePort(url) == port)
		{
			// The url is correct.
			return url;
		}
		
		// Append the port.
		StringBuffer urlWithPort = new StringBuffer(url);
		urlWithPort.append(COLON);
		urlWithPort.append(port);
		return urlWithPort.toString();
	}
	
	protected String getSecureProtocolScheme()
	{
		return SAMF_SOCKET_PROTOCOL_SCHEME;
	}
	
	protected String getInsecureProtocolScheme()
	{
		return AMF_SOCKET_PROTOCOL_SCHEME;
	}
	
	protected void setupEndpointControl(MessageBroker broker)
	{
		controller = new GatewayEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
	}
	
	protected void fetchClusteredGatewayEndpointUrls()
	{
		// The token ties peer replies to this fetch, so fetches running at the same time each
		// count down only their own latch.
		String token = UUIDUtils.createUUID(false);
		
		try
		{
			ClusterManager clusterManager = getMessageBroker().getClusterManager();
			Object localAddr = clusterManager.getLocalAddress();
			ArrayList addresses = new ArrayList(clusterManager.getClusterMemberAddresses());
			// The local member is left out, so the latch counts only replies from peers.
			addresses.remove(localAddr);
			if (!addresses.isEmpty())
			{
				CountDownLatch fetchLatch = new CountDownLatch(addresses.size());
				clusteredEndpointFetchLatches.put(token, fetchLatch);
				
				for (Object addr : addresses)
				{
					clusterManager.invokePeerToPeerEndpointOperation(getId(), "sendEndpointUrl",
						new Object[] {token}, addr);
				}
				
				try
				{
					// Waits at most five seconds. A timeout is silent, and whatever URLs have
					// arrived by then are used.
					fetchLatch.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException ie)
				{
					if (Log.isInfo())
					{
						StringBuilder msg = new StringBuilder();
	    				msg.append("GatewayEndpoint '");
	    				msg.append(getId());
	    				msg.append("' did not receive endpoint url replies from all known cluster peers.");
	    				Log.getLogger(getLogCategory()).info(msg.toString());
					}
				}
				finally
				{
					clusteredEndpointFetchLatches.remove(token);
				}
			}
		}
		catch (Throwable t)
		{
			if (Log.isError())
			{
				Log.getLogger(getLogCategory()).error(
					"GatewayEndpoint '" + getId() + "' failed to retrieve clustered gateway urls.", t);
			}
			
			// Checked exceptions are logged and swallowed. Runtime exceptions and errors are
			// logged and then rethrown.
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			else if (t instanceof Error)
				throw (Error) t;
		}
	}
	
	//--------------------------------------------------------------------------
	//
	// Inner Classes
	//
	//--------------------------------------------------------------------------
    
    public class GatewayEndpointProtocolHandler extends AMFSocketProtocolHandler
    	implements AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener,
    				FlexSessionListener
    {
    	//--------------------------------------------------------------------------
    	//
    	// Constructor
    	//
    	//--------------------------------------------------------------------------
    	
    	/**
    	 * Create a gateway endpoint protocol handler.
    	 */
    	public GatewayEndpointProtocolHandler(Connection connection, SerializationContext serializationContext,
    									TypeMarshaller typeMarshaller)
    	{
    		super(connection, serializationContext, typeMarshaller);
    		
    		// Listen to our own connection events.
    		addListener(this);
    	}
    	
    	//--------------------------------------------------------------------------
    	//
    	// Variables
    	//
    	//--------------------------------------------------------------------------
    	
    	protected final Object protocolHandlerLock = new Object();
    	
    	private FlexClient flexClient;
    	
    	private GatewayFlexSession gatewayFlexSession;
    	
    	//--------------------------------------------------------------------------
    	//
    	// Properties
    	//
    	//--------------------------------------------------------------------------
    	
    	//----------------------------------
    	//  flexClient
    	//----------------------------------
    	
    	/**
    	 * Returns the flex client for this protocol handler.
    	 * 
    	 * @return The flex client for this protocol handler.
    	 */
    	protected FlexClient getFlexClient()
    	{
    		synchronized(protocolHandlerLock)
    		{
    			return flexClient;
    		}
    	}
    	
    	/**
    	 * Setter for the flex client for this protocol handler.
    	 * 
    	 * @param value The new flex client for the protocol handler.
    	 */
    	protected void setFlexClient(FlexClient value)
    	{
    		synchronized(protocolHandlerLock)
    		{
    			// A null value is ignored, so clearing the client happens only through the
    			// flex-client-destroyed operation.
    			if (value != null && flexClient != value)
    			{
    				flexClient = value;
    			}
    		}
    	}
    	
    	//----------------------------------
    	//  gatewayFlexSession
    	//----------------------------------
    	
    	/**
    	 * Returns the gateway flex session for this protocol handler.
    	 * 
    	 * @return the gateway flex session for this protocol handler.
    	 */
    	protected GatewayFlexSession getGatewayFlexSession()
    	{
    		synchronized(protocolHandlerLock)
    		{
    			return gatewayFlexSession;
    		}
    	}
    	
    	/**
    	 * Setter for the gateway flex session for this protocol handler.
    	 * 
    	 * @param value The new gateway flex session for this protocol handler.
    	 */
    	protected void setGatewayFlexSession(GatewayFlexSession value)
    	{
    		synchronized(protocolHandlerLock)
    		{
    			// Attaches this handler to the new session and listens for its destruction.
    			// Setting the same session again does nothing, so the listener is not added twice.
    			if (value != null && gatewayFlexSession != value)
    			{
    				gatewayFlexSession = value;
    				gatewayFlexSession.setProtocolHandler(this);
    				gatewayFlexSession.addSessionDestroyedListener(this);
    			}
    		}
    	}
    	
    	//--------------------------------------------------------------------------
    	//
    	// Methods
    	//
    	//--------------------------------------------------------------------------
    	
    	public void out(MessageContext context)
    	{
    		send(context.getReplyMessage());
    	}
    	
    	//--------------------------------------------------------------------------
    	//
    	// Internal - Event handling.
    	//
    	//--------------------------------------------------------------------------
    	
    	/**
    	 * Cleans up when the socket connection to the remote endpoint is closed.
    	 */
    	public void protocolHandlerClosed(AMFSocketProtocolHandler handler)
    	{
    		synchronized(protocolHandlerLock)
    		{
	    		// Invalidate the corresponding gateway flex session.
	    		if (gatewayFlexSession != null)
	    		{
	    			// The listener is removed before invalidating, so invalidation does not call
	    			// back into sessionDestroyed and close the connection that is already closed.
	    			gatewayFlexSession.removeSessionDestroyedListener(this);
	    			gatewayFlexSession.invalidate();
	    			gatewayFlexSession = null;
	    		}
    		}
    	}
    	
    	public void protocolHandlerConnected(AMFSocketProtocolHandler handler)
    	{
    		// No code required.
    	}
    	
    	public void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler handler)
    	{
    		// No code required.
    	}
    	
    	public void protocolHandlerConnectionFailed(AMFSocketProtocolHandler handler, Exception reason)
    	{
    		// No code required.
    	}
    	
    	public void sessionCreated(FlexSession session)
    	{
    		// No code required.
    	}
    	
    	public void sessionDestroyed(FlexSession session)
    	{
    		// Close the underlying connection as well.
    		if (!connection.isClosed())
    		{
    			connection.close();
    		}
    	}
    	
    	//--------------------------------------------------------------------------
    	//
    	// Protected Methods
    	//
    	//--------------------------------------------------------------------------
    	
    	@Override
    	protected GatewayEndpointProtocolHandler getThis()
    	{
    		return this;
    	}
    	
    	@Override
    	protected void processReceivedMessage(Message message)
    	{
    		try
    		{
    			// These thread-locals are cleared in the finally block, so a pooled thread does
    			// not carry one message's context into the next.
    			FlexContext.setThreadLocalMessageBroker(GatewayEndpoint.this.getMessageBroker());
    			FlexContext.setMessageFromPeer(false);
    			FlexContext.setThreadLocalEndpoint(GatewayEndpoint.this);
    			
    			if (message instanceof GatewayMessage)
    	    	{
    	    		// Gateway control messages never reach the service chain and never create a
    	    		// session, except through the auth-sync operation.
    	    		processReceivedGatewayMessage((GatewayMessage) message);
    	    		return;
    	    	}
    			
    			synchronized(protocolHandlerLock)
    			{

	    			// Retrieve or create the gateway flex session.
	    			if (gatewayFlexSession == null)
	    			{
	    				// The session is created on the first regular message. This throws if the
	    				// endpoint has stopped accepting gateway sessions.
	    				GatewayFlexSession session = GatewayEndpoint.this.createGatewayFlexSession();
	    				setGatewayFlexSession(session);
	    			}
	    			gatewayFlexSession.setRemoteEndpointId((String) message.getHeader(Message.ENDPOINT_HEADER));
	    			FlexContext.setThreadLocalSession(gatewayFlexSession);
	    			
    			}
    			
				// The flex client is resolved for each message, but this handler keeps only the
				// first one it sees.
				GatewayEndpoint.this.setupFlexClient(message);
				if (getFlexClient() == null) 
	        	{
	        		setFlexClient(FlexContext.getFlexClient());
	        	}

	    		// Update the outgoing message header manually.
	    		message.setHeader(Message.ENDPOINT_HEADER, GatewayEndpoint.this.getId());
	    		// Clear any ValidateEndpoint header.
	    		message.setHeader("DSValidateEndpoint", null);
	    		
	    		GatewayMessageContext context = new GatewayMessageContext();
	    		context.setEndpoint(GatewayEndpoint.this);
	    		context.setProtocolHandler(this);
	    		context.setRequestMessage(message);
	    		
	    		context.doIn(GatewayEndpoint.this.getNext());
    		}
    		finally
    		{
    			FlexContext.setThreadLocalMessageBroker(null);
    			FlexContext.setThreadLocalEndpoint(null);
    			FlexContext.setThreadLocalSession(null);
    			FlexContext.setThreadLocalFlexClient(null);
    		}	
    	}
    	
    	protected void processReceivedGatewayMessage(GatewayMessage message)
    	{
    		int operation = message.getOperation();
    		switch(operation)
    		{
    			// Operation codes are shared with the remote side. Code 2 has no case and falls
    			// into the ignore-and-warn branch.
    			case 0: // ping
    				processPingOperation(message.getMessageId());
    				break;
    				
    			case 1: // flex client destroyed
    				processFlexClientDestroyedOperation();
    				break;
    				
    			case 3: // message client destroyed
    				processMessageClientDestroyedOperation((GatewayMessageClient) message.getBody());
    				break;
    				
    		    case 4:
    				// Report the current gateway endpoint load.
    				processGatewayLoadRequestOperation(message.getMessageId());
    				break;
    				
    			case 5:
    				// Sync authentication info to this gateway.
    				processAuthenticationSyncOperation(message);
    				break;
    				
    			default:
    				if (Log.isWarn())
    	    		{
    	    			Log.getLogger(GatewayEndpoint.this.getLogCategory()).warn("GatewayEndpoint '" + GatewayEndpoint.this.getId() +
    				    "' received an unexpected GatewayMessage that it will ignore:\n" + message);
    	    		}
    		}
    	}
    	
    	protected void processAuthenticationSyncOperation(GatewayMessage message)
    	{
    		// Retrieve or create the gateway flex session.
    		if (getGatewayFlexSession() == null)
			{
				GatewayFlexSession session = GatewayEndpoint.this.createGatewayFlexSession();
				setGatewayFlexSession(session);
			}
			// This reads the field without the lock, right after it was set under the lock by the
			// same thread.
			FlexContext.setThreadLocalSession(gatewayFlexSession);
    		
        	// Sync auth to our channel.
			if (getFlexClient() == null)
			{
				GatewayEndpoint.this.setupFlexClient(message);
	    		setFlexClient(FlexContext.getFlexClient());
			}
			else
			{
				FlexContext.setThreadLocalFlexClient(getFlexClient());
			}
			
			// The body is expected to be a two-element array: the username string, then the
			// credentials. A null body clears the current principal.
			Object[] authInfo = (Object[]) message.getBody();
		    if (authInfo != null)
		    {
		    	try
		    	{
		    		// Passing the credentials here will establish the User Principal if needed.
		    		GatewayEndpoint.this.getMessageBroker().getLoginManager().login((String)authInfo[0], authInfo[1]);
		    	}
		    	catch (Exception e)
		    	{
		    		if (Log.isError())
		    		{
		    			Log.getLogger(GatewayEndpoint.this.getLogCategory()).error("GatewayEndpoint '" + GatewayEndpoint.this.getId() +
		    				"' failed to process a synchronized authentication.", e);
		    		}
		    	}
		    }
		    else
		    {
		    	FlexContext.setUserPrincipal(null);
		    }
    	}
    	
    	protected void processFlexClientDestroyedOperation()
    	{
    		synchronized(protocolHandlerLock)
    		{
	        	if (flexClient != null)
	        	{
	        		flexClient.invalidate();
	        		flexClient = null;
	        	}
    		}
    	}
    	
    	protected void processGatewayLoadRequestOperation(String messageId)
    	{
    		// Return the current gateway load.
			double currentLoad = 0;
			LoadCalculator loadCalculator = GatewayEndpoint.this.getLoadCalculator();
			if (loadCalculator != null)
			{
				currentLoad = loadCalculator.getCurrentLoad();
			}
			AcknowledgeMessage reply = new AcknowledgeMessage();
			reply.setBody(currentLoad);
			reply.setCorrelationId(messageId);
			send(reply);
    	}
    	
    	protected void processMessageClientDestroyedOperation(GatewayMessageClient messageClient)
    	{
    		String messageClientId = messageClient.getClientId();
		    GatewayFlexSession flexSession = getGatewayFlexSession();
		    // Throws if no session exists yet, because the destroy notice arrived before any
		    // regular message created one.
		    List<MessageClient> clients = flexSession.getMessageClients();
		    for (MessageClient client : clients) 
	    	{
		        // Only the first client with a matching id is invalidated.
		        if (client.getClientId().equals(messageClientId))
		        {
		        	client.invalidate();
		        	break;
		        }
	    	}
    	}

    	protected void processPingOperation(String incomingMessageId)
    	{
    		// Get the available destination configuration.
    		ConfigMap serverConfig = GatewayEndpoint.this.getMessageBroker().describeServices(null, false);
    		
    		AcknowledgeMessage replyMessage = new AcknowledgeMessage();
    		
    		// This blocks the handler for up to five seconds while peers reply. Peers that have
    		// left are not removed from the stored URLs.
    		GatewayEndpoint.this.fetchClusteredGatewayEndpointUrls();
    		Collection<String> peerUrls = GatewayEndpoint.this.clusteredEndpointUrls.values();
    		ArrayList<String> urls = new ArrayList<String>(peerUrls.size() + 1);
    		// The local URL always comes first, followed by the peer URLs in no fixed order.
    		urls.add(GatewayEndpoint.this.getResolvedUrl());
    		urls.addAll(peerUrls);
    		replyMessage.setHeader("DSClusteredGatewayEndpointUrls", urls);
    		
            // An empty service description is left out, and the acknowledgement is sent with no
            // body.
            if (serverConfig.size() > 0)
            	replyMessage.setBody(serverConfig);
            
            replyMessage.setCorrelationId(incomingMessageId);
            send(replyMessage);
    	}
    }
	
    /**
     * A message context that also carries the receiving protocol handler, so out() can reply on
     * the right connection.
     */
    private static class GatewayMessageContext extends MessageContext
    {
    	private GatewayEndpointProtocolHandler protocolHandler;

		public GatewayEndpointProtocolHandler getProtocolHandler()
		{
			return protocolHandler;
		}

		public void setProtocolHandler(GatewayEndpointProtocolHandler value)
		{
			protocolHandler = value;
		}
    }
}
