package flex.messaging.services;

import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.management.runtime.messaging.services.GatewayServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.GatewayMessageClient;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.MessageHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientListener;
import flex.messaging.config.ChannelSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.translator.ASTranslator;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.GatewayMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.Connector;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.ClassUtil;

import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Provides the server-side logic for proxying messages via a real-time connection 
 * to a remote back-end gateway. The gateway is assumed to have been configured by
 * the use of a GatewayEndpoint component.
 * 
 * @exclude
 */
public class GatewayService extends AbstractService implements AuthenticationListener, FlexClientListener, FlexSessionListener, MessageHandler, ProtocolHandlerFactory 
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String AdobePatentID_P932 = "AdobePatentID=\"P932\""; //$NON-NLS-1$

    /**
     * Property value for the &lt;gateway-endpoint&gt; child element of a service declaration.
     */
	public static final String PROPERTY_GATEWAY_ENDPOINT = "gateway-endpoint";	
	
	/**
	 * Property value for the &lt;require-authentication&gt; child element of a service declaration.
	 */
	public static final String PROPERTY_REQUIRE_AUTHENTICATION = "require-authentication";
	
	/**
	 * Property value for the &lt;require-for-startup&gt; child element of a service declaration.
	 */
	public static final String PROPERTY_REQUIRE_FOR_STARTUP = "require-for-startup";
	
	/**
	 * Property value for the &lt;urls&gt; child element of a &lt;gateway-endpoint&gt; property.
	 */
	public static final String PROPERTY_URLS = "urls";
	
	/**
	 * Property value for the &lt;url&gt; child element of a &lt;urls&gt; property.
	 */
	public static final String PROPERTY_URL = "url";
	
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------
    
	private static final int ERR_MSG_MISSING_GATEWAY_ENDPOINT = 13800;
	private static final int ERR_MSG_MISSING_GATEWAY_ENDPOINT_URL = 13801;
	private static final int ERR_MSG_INACCESIBLE_GATEWAY_ENDPOINT = 13802;
	private static final int ERR_MSG_REQUIRE_AUTHENTICATION = 13805;
	private static final int ERR_MSG_GATEWAY_CONNECTION_CLOSED = 13807;
	private static final int ERR_MSG_GATEWAY_SERVICE_NOT_CONNECTED = 13808;
	private static final int ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE = 13809;
		
	private static final int CONNECT_BACKOFF_RANGE_MIN = 1000; // ms
	private static final int CONNECT_BACKOFF_RANGE_MAX = 60000; // ms
	
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

	/**
	 * Constructs an instance of GatewayService with management disabled.
	 */
	public GatewayService()
	{
		this(false);
	}
	
    /**
     * Constructs an instance of GatewayService with management explicitly enabled or disabled.
     */
	public GatewayService(boolean enableManagement)
	{
		super(enableManagement);

		// Initialize final fields.
		connector = new Connector(this, "Service.Gateway.Connector");
		
		serializationContext = new SerializationContext();
		serializationContext.createASObjectForMissingType = true;
		serializationContext.setDeserializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageDeserializer"));
		serializationContext.setSerializerClass(ClassUtil.createClass("flex.messaging.io.amf.AmfMessageSerializer"));
		
		typeMarshaller = null;
	}

    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------
    
	/**
	 * Indicates whether authentication is scoped per FlexClient rather than per FlexSession.
	 */
	protected volatile boolean isAuthClientScoped;

	/**
	 * Map of FlexClient instances to AuthenticationEvent's used to track client-scoped authentication info.
	 */
	protected final ConcurrentHashMap<FlexClient, AuthenticationEvent> authInfoClientScoped = new ConcurrentHashMap<FlexClient, AuthenticationEvent>();

	/**
	 * Map of FlexSession instances to AuthenticationEvent's used to track session-scoped authentication info.
	 */
	protected final ConcurrentHashMap<FlexSession, AuthenticationEvent> authInfoSessionScoped = new ConcurrentHashMap<FlexSession, AuthenticationEvent>();

	/**
	 * Provides connection management and connect/disconnect semantics for AMFSocketProtocolHandler connections
	 * to the remote gateway, e.g. SDC.
	 */
	protected final Connector connector;
	
	/**
	 * Indicates whether we have connected to the gateway.
	 */
	protected volatile boolean connected;
	
	/**
	 * Map of FlexSessionClientPair's to GatewayServiceProtocolHandlers used to track remote connections to the gateway.
	 */
	protected final Map<FlexSessionClientPair, GatewayServiceProtocolHandler> connections = new ConcurrentHashMap<FlexSessionClientPair, GatewayServiceProtocolHandler>();
	
	/**
	 * The background thread attempting to connect to the remote gateway endpoint.
	 */
	protected volatile Thread connectThread;
		
	/**
	 * The control associated with this service.
	 */
	protected GatewayServiceControl controller;
	
	/**
	 * The addresses of the gateway endpoint servers comprising the gateway endpoint we'll connect to.
	 */
	protected final Set<InetSocketAddress> gatewayEndpointAddresses = new HashSet<InetSocketAddress>();
	
	/**
	 * The load balancer used to load balance connections to the gateway endpoint.
	 */
	protected final LoadBalancer loadBalancer = new LoadBalancer();
	
	/**
	 * Stores load probe tasks we register for each gateway endpoint url as we probe for load.
	 */
	protected final ConcurrentHashMap<String, TimerTask> loadProbeTasks = new ConcurrentHashMap<String, TimerTask>();
	
	/**
	 * The timer used for scheduling load probes to the gateway endpoint.
	 */
	protected Timer loadProbeTimer;
		
	/**
	 * Lock guarding the service's shared state.
	 */
	protected final Object lock = new Object();
	
	/**
	 * The serialization context used for serializing messages that are forwarded to the remote gateway.
	 */
	protected final SerializationContext serializationContext;
	
	/**
	 * The type marshaller used for optimizing serialization and deserialization costs for 
	 * messages that are forwarded and received from the remote gateway.
	 */
	protected final TypeMarshaller typeMarshaller;
	
    //--------------------------------------------------------------------------
    //
    // Getters and Setters
    //
    //--------------------------------------------------------------------------

    /**
     *  @exclude
     *  Optionally provides the category of logs used for service event logging.
     *  
     *  @return Optional service log category for log event logging.
     */
    public String getLogCategory() {
    	String logCategory = null;
    	synchronized (lock)
    	{
    		logCategory = this.logCategory;
    	}
		return logCategory;
    }
    
    /**
     * Returns the next link in the message pipeline of <code>MessageHandler</code>s.
     */
    public MessageHandler getNext() {
    	return next;
    }
    
    /**
     * Sets the next link in the message pipeline of <code>MessageHandler</code>s.
     */
    public void setNext(MessageHandler value) {
    	next = value;
    }
    
    /**
     * Returns the previous link in the message pipeline of <code>MessageHandler</code>s.
     */
    public MessageHandler getPrev() {
    	return prev;
    }
    
    /**
     * Sets the previous link in the message pipeline of <code>MessageHandler</code>s.
     */
    public void setPrev(MessageHandler value) {
    	prev = value;
    }
    
    private volatile boolean requireAuthentication = true;
    
    /**
     * Gets the requireAuthentication property as either the default value
     * declared in the configuration or an overridden programmatic value
     * as set via a setter.
     * 
     * @return Whether requireAuthentication is enabled on the GatewayService.
     */
    public boolean getRequireAuthentication()
    {
    	return requireAuthentication;
    }
    
    /**
     * Sets whether requireAuthentication is enabled on the GatewayService.
     * 
     * @param value Enable requireAuthentication, set default value.
     */
    public void setRequireAuthentication(boolean value)
    {
    	requireAuthentication = value;
    }

    private volatile boolean requireForStartup;
    
    /**
     * Gets whether the service must be successfully connected to the remote gateway endpoint
     * in order to start.
     * 
     * @return Whether the service must be successfully connected to the remote gateway endpoint
     * in order to start.
     */
    public boolean getRequireForStartup()
    {
    	return requireForStartup;
    }
    
    /**
     * Sets whether the service must be successfully connected to the remote gateway endpoint
     * in order to start.
     * 
     * @param value Enable requireForStartup, set default value.
     */
    public void setRequireForStartup(boolean value)
    {
    	requireForStartup = value;
    }
    
    private String logCategory = "Service.Gateway";

    private MessageHandler next;

    private MessageHandler prev;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

	/**
     * @exclude
     * Receives FlexClient created events.
     */
    public void clientCreated(FlexClient flexClient)
    {
    	// Do nothing for now.
    }
    
	/**
     * @exclude
     * Receives FlexClient destroyed events and prunes its client-scoped authentication map.
     */
    public void clientDestroyed(FlexClient flexClient)
    {
    	flexClient.removeClientDestroyedListener(this);
    	
    	authInfoClientScoped.remove(flexClient);
    }

    /**
     * @exclude
     * Describes the service, or returns null if the configuration from the gateway endpoint
     * has not been fetched yet.
     */
    @Override
    public ConfigMap describeService(Endpoint endpoint, boolean onlyReliable)
    {
    	// Returns null until the gateway reply has been processed, because destinations are
    	// created only from that reply.
    	if (!connected)
    	{
    		if (Log.isWarn())
    		{
    			Log.getLogger(getLogCategory()).warn(
                    "GatewayService '{0}' cannot service client's configuration request; configuration " + 
                    "from its endpoint has not been fetched yet.",new Object[] {getId()});
    		}
    		
            return null;
    	}
    	    	
    	return super.describeService(endpoint, onlyReliable);
    }
        
	/**
	 * Adds a gateway endpoint address, i.e. a socket of a cluster member serving the gateway endpoint.
	 * 
	 * @param address A gateway endpoint cluster node.
	 * @return True if this address hasn't been added already; false otherwise.
	 */
	public boolean addGatewayEndpointAddress(InetSocketAddress address)
	{
		synchronized (lock)
		{
		    return gatewayEndpointAddresses.add(address);
		}
	}
	
	/**
	 * Removes a gateway endpoint address, i.e. a socket of a cluster member serving the gateway endpoint.
	 * 
	 * @param address A gateway endpoint cluster node.
	 * @return True if a preexisting element was removed; false otherwise.
	 */
	public boolean removeGatewayEndpointAddress(InetSocketAddress address)
	{
		synchronized (lock)
		{
		    return gatewayEndpointAddresses.remove(address);
		}
	}
		
	/**
	 * Returns an iterator with a copy of the gateway endpoint addresses collection, i.e. those sockets of the clustered members
	 * sharing the gateway endpoint.
	 * 
	 * @return An iterator containing the endpoint addresses.
	 */
	public Iterator<InetSocketAddress> getGatewayEndpointAddressIterator()
	{
		synchronized (lock)
		{
		    // Returns an iterator over a copy so callers can iterate outside the lock while
		    // addresses change.
		    return (new HashSet<InetSocketAddress>(gatewayEndpointAddresses)).iterator();
		}
	}
	
    /**
     * Creates a GatewayServiceProtocolHandler for the specified Connection.
     * 
     * @param connection The connection to get a ProtocolHandler for.
     * @return The ProtocolHandler.
     */
    public GatewayServiceProtocolHandler getProtocolHandler(Connection connection)
    {
    	// Each connection gets its own clone of the shared context, so per-connection
    	// serialization state is not shared between handlers.
    	return new GatewayServiceProtocolHandler(connection, (SerializationContext)serializationContext.clone(), new ASTranslator());
    }
	
    /**
     * Initialize the instance with properties.
     *
     * <p>
     * In this service we do the following:<br>
     * <ol>
     * <li> Initialize the connector with the service properties.
     * <li> Validate the &lt;gateway-endpoint&gt; element and process the remote gateway service information.
     * </ol>
     * </p>
     *
     * @param id The id of the service declared in services-config.xml.
     * @param properties Child elements of &lt;service&gt; other than classname and adapters
     * elements.
     */
    public void initialize(String id, ConfigMap properties)
    {
        connector.initialize(properties);
        initializeGatewayEndpoint(properties);
    }

    /**
     * Handles inbound MessageContext's by forwarding them to the remote gateway endpoint,
     * i.e. SDC, after being received from a client connection.
     * 
     * @param context A MessageContext to process for an inbound message.
     */
    public void in(MessageContext context)
    {
    	// Reject the message if we haven't connected to the gateway endpoint yet.
    	if (!connected)
    	{
         	MessageException me = new MessageException();
        	me.setMessage(ERR_MSG_GATEWAY_SERVICE_NOT_CONNECTED, new Object[]{getId()});
        	throw me;
    	}

    	// If we're configured to require authentication, make sure a valid user is logged in.
    	if (requireAuthentication && FlexContext.getUserPrincipal() == null)
    	{
     		flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
    		se.setMessage(ERR_MSG_REQUIRE_AUTHENTICATION, new Object[]{getId()});
    		se.setCode("Server.Authentication");
    		throw se;
    	}
    	
    	try
    	{
    		// Acquire a protocol handler to relay this message to the gateway endpoint via the connection associated with the relaying FlexClient.
			getOrCreateProtocolHandler().in(context);
    	}
    	catch (ExecutionException e)
    	{
        	MessageException me = new MessageException();
        	me.setMessage(ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE, new Object[]{getId()});
        	me.setRootCause(e);
        	throw me;
    	}
    	catch (InterruptedException e)
    	{
        	MessageException me = new MessageException();
        	me.setMessage(ERR_MSG_GATEWAY_SERVICE_CANNOT_SERVICE, new Object[]{getId()});
        	me.setRootCause(e);
        	throw me;
    	}
    }
    
    /**
     * @exclude
     * Receives notification of a successful authentication to synchronize with the remote gateway.
     */
    public void loginSucceeded(AuthenticationEvent event)
    {
    	FlexClient flexClient = event.getFlexClient();
    	FlexSession flexSession = event.getFlexSession();
    	
    	// Update the appropriate local auth state tracking map with the auth event.
    	if (isAuthClientScoped)
    	{
        	// The scope chosen at start() decides which map holds the event; the destroyed
        	// listener prunes that map when the client or session goes away.
        	authInfoClientScoped.put(flexClient, event);
        
        	flexClient.addClientDestroyedListener(this);
    	}
    	else
    	{
        	authInfoSessionScoped.put(flexSession, event);
        	
            flexSession.addSessionDestroyedListener(this);
    	} 	
    	
    	// Credentials are forwarded only when a gateway connection already exists for this pair;
    	// otherwise getOrCreateProtocolHandler sends them when the connection is opened.
    	GatewayServiceProtocolHandler protocolHandler = connections.get(new FlexSessionClientPair(flexSession, flexClient));
        if (protocolHandler != null)
    	{
        	// Forward the new authentication credentials to the remote gateway.
   	    	GatewayMessage authSync = new GatewayMessage();
        	authSync.setOperation(5);

        	// Forward the client's id to identify the DS client we're authenticating.
        	authSync.setHeader("DSId", flexClient.getId());
        	
        	// Sending the auth creds.
        	authSync.setBody(new Object[]{event.getUsername(), event.getCredentials()});
        	
        	protocolHandler.send(authSync);
    	}
    }

    /**
     * @exclude
     * Receives notification of a logout to synchronize with the remote gateway.
     */
    public void logoutSucceeded(AuthenticationEvent event)
    {
    	FlexClient flexClient = event.getFlexClient();
    	FlexSession flexSession = event.getFlexSession();
    	
    	// Update the local map with the logout state.
    	if (isAuthClientScoped)
    	{
        	authInfoClientScoped.remove(flexClient);

        	flexClient.removeClientDestroyedListener(this);
    	}
    	else
    	{
        	authInfoSessionScoped.remove(flexSession);

        	flexSession.removeSessionDestroyedListener(this);
    	}

    	GatewayServiceProtocolHandler protocolHandler = connections.get(new FlexSessionClientPair(flexSession, flexClient));
        if (protocolHandler != null)
    	{
        	// Notify remote gateway of client's logout.
   	    	GatewayMessage authSync = new GatewayMessage();
        	authSync.setOperation(5);

        	// Forward the client's id to identify the DS client being logged out.
        	authSync.setHeader("DSId", flexClient.getId());
        	
        	// Logout is represented by an auth message without body content.
        	
        	protocolHandler.send(authSync);
    	}
    }

    /**
     * Handles outbound MessageContext's.
     * 
     * @param context A MessageContext to process for an outbound message.
     */
	public void out(MessageContext context)
	{
	    context.doOut(prev);
	}

    /**
     * Unsupported.
     *
     * @param commandMessage The CommandMessage.
     * @return Object The implementation specific response to the command.
     * @exclude
     */
    protected Object serviceCommonCommands(CommandMessage commandMessage)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * Unsupported.
     *
     * @param msg The message destined for a service.
     * @return Object The implementation specific result of processing the message.
     * @exclude
     */
    public Object serviceMessage(Message msg)
    {
    	throw new UnsupportedOperationException();
    }

    /**
     * @exclude
     * Receives FlexSession created events.
     */
    public void sessionCreated(FlexSession flexSession)
    {
    	// Do nothing for now.
    }
    
    /**
     * @exclude
     * Receives FlexSession destroyed events and prunes its session-scoped authentication map.
     */
    public void sessionDestroyed(FlexSession flexSession)
    {
    	flexSession.removeSessionDestroyedListener(this);
    
    	authInfoSessionScoped.remove(flexSession);
    }
    
    /**
     * @exclude
     * The second init method called during server startup. At this point interceptors can safely
     * interact with their respective services.
     */
	public void start()
	{
       super.start();
        
       isAuthClientScoped = FlexContext.isPerClientAuthentication();
       // Replies read from the gateway endpoint are checked by the configured validators.
       serializationContext.setDeserializationValidator(getMessageBroker().getDeserializationValidator());

       ((AuthenticationService)getMessageBroker().getService("authentication-service")).addAuthenticationListener(this);
       
       // Start the connector service.
       connector.start();
       
       synchronized (lock)
       {
    	   // Start the load probe timer.
           loadProbeTimer = new Timer(true);
           // The first task runs immediately and only names the timer thread, so later log lines
           // from probe tasks carry a recognizable thread name.
           loadProbeTimer.schedule(new TimerTask()
           {
        	    public void run()
        	    {
        	        Thread.currentThread().setName("GatewayService-" + getId() + "-LoadProbeTimer");
        	    }
           }, 0);
       } 
       
       // Connect to the gateway endpoint or schedule a background connect attempt if needed.
       if (getRequireForStartup())
       {
    	   // A single pass over the configured addresses; on failure the service is stopped before
    	   // the exception so the connector, listener and timer are released.
    	   if (!connectToGatewayEndpoint(1))
    	   {
    		   stop();
    		   
    	       ConfigurationException ce = new ConfigurationException();
    	       ce.setMessage(ERR_MSG_INACCESIBLE_GATEWAY_ENDPOINT, new Object[]{getId()});
    	       throw ce;
    	   }
       }
       else
       {
    	   // The background thread retries indefinitely, so start() returns while the service is
    	   // still not connected and in() rejects requests until it connects.
    	   backgroundConnect();
       }

       // Register the DataService-related aliases.
       DataService.registerClassAliases();
       
       ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
       // ItemIdentity is registered to map to ASObject, so it is handled as a generic AMF object
       // rather than a typed class.
       registry.registerAlias(ItemIdentity.class.getName(), ASObject.class.getName());
	}
	
    /**
     * @exclude
     */
	public void stop()
	{
	    super.stop();
        
        ((AuthenticationService)getMessageBroker().getService("authentication-service")).removeAuthenticationListener(this);
        
        authInfoClientScoped.clear();
        authInfoSessionScoped.clear();
        
        // Stop the connector service.
        connector.stop();
        
        // Clean up the load balancer and probe bookkeeping.
        loadBalancer.clear();
        loadProbeTasks.clear();
		
        synchronized (lock)
        {
     	   // Clean up any background connection thread.
        	if (connectThread != null)
        	{
        		// Interrupting ends the backoff sleep in connectToGatewayEndpoint, which then
        		// returns false and lets the thread exit.
        		connectThread.interrupt();
        		connectThread = null;
        	}
        	
     	   // Cancel the load probe timer.
        	if (loadProbeTimer != null)
        	{
        		loadProbeTimer.cancel();
        		loadProbeTimer = null;   
        	}
        } 
	}
	
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------
	
    /**
     * Attempts to connect to the gateway endpoint via a background thread, indefinitely retrying on errors.
     */
    protected void backgroundConnect()
    {
    	synchronized (lock)
    	{
        	// At most one background connect thread runs at a time; the thread clears this field
        	// itself when it finishes.
        	if (connectThread == null)
        	{
        		connectThread = new Thread(new Runnable()
        		{
        			final GatewayService service = GatewayService.this;
        			
        		    public void run()
        		    {
        		    	try
        		    	{
                			   	// This'll block so run in the background until we connect to the gateway endpoint.
        		    		connectToGatewayEndpoint(-1);
        		    	}
        		    	catch (Throwable t)
        		    	{
        		    		logWarn(t);
        		    	}
        		    	finally
        		    	{
        		    		// Cleared in finally so a later backgroundConnect() can start a new
        		    		// thread, even after an unexpected Throwable.
        		    		service.connectThread = null;
        		    	}
        		    }
        		});
        		
        		connectThread.setDaemon(true);
        		connectThread.setName("GatewayService-" + getId() + "-EndpointConnector");
        		
        		connectThread.start();
        	}
    	}
    }
	
	/**
	 * Creates a GatewayDestination from a gateway-defined destination configuration retrieved
	 * from a remote gateway endpoint and starts it.
	 * 
	 * @param destinationConfig Configuration properties for the destination we're creating.
	 */
	protected void createGatewayDestination(ConfigMap destinationConfig)
	{
    	// Create and configure a local GatewayDestination.
    	String destinationId = destinationConfig.getProperty("id");
    	
        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug(
                "GatewayService '{0}' is creating GatewayDestination '{1}' for its configured GatewayEndpoint.",
                new Object[] {getId(), destinationId});
        }
    	
        GatewayDestination destination = new GatewayDestination();

        destination.setId(destinationId);
        destination.setManaged(isManaged());
        destination.setService(this);

        // Configure the channels.
        processGatewayChannelConfiguration(destinationConfig, destination);

        // Configure outbound throttling and reliability.
        processGatewayNetworkConfiguration(destinationConfig, destination);

        // Set the configuration info.
        destination.setConfiguration(destinationConfig);
        
        // Start the destination now after configuring it.
        destination.start();
	}
	
	/**
	 * Attempts to connect to one of the gateway endpoints comprising the 
	 * gateway cluster for the number of specified attempts.
	 * 
	 * @param attempts The number of attempts to try, or -1 to retry indefinitely.
	 * @return True if we connected; false otherwise.
	 */
	protected boolean connectToGatewayEndpoint(int attempts)
	{
		long backoff = CONNECT_BACKOFF_RANGE_MIN;
		
		// attempts == -1 short-circuits before the decrement, so -1 loops until a connect succeeds
		// or the sleep is interrupted; any value of 0 or below other than -1 makes no attempt and
		// returns false.
		while ((attempts == -1) || (attempts-- > 0))
		{
		    // Iterates over a copy taken under the lock, so addresses added or removed during a
		    // long retry loop take effect only on the next pass.
		    for (Iterator<InetSocketAddress> iter = getGatewayEndpointAddressIterator(); iter.hasNext(); /* */)
		    {
		    	// Connect with a basic command client. 
		        GatewayCommandClient commandClient = null;
				
		        try
		        {
				    commandClient = new GatewayCommandClient(iter.next(), connector, (SerializationContext)serializationContext.clone(),typeMarshaller);

				    // Request the gateway endpoint description.
					GatewayMessage request = new GatewayMessage();
					request.setOperation(0);
					Message reply = commandClient.send(request);
					
					// Process the metadata for the remote gateway endpoint.
					processGatewayEndpointConnectReply(reply);
					
					// Refresh the load balancer with the clustered remote endpoints we're connecting to.
					Collection<String> endpointUrls = (Collection<String>)reply.getHeader("DSClusteredGatewayEndpointUrls");
					if (endpointUrls != null)
					{
					    for (String url : endpointUrls)
					    {
					    	loadBalancer.addGatewayEndpoint(url);
					    }
					}
					
					// Set only after the endpoint reply has created its destinations, so in() and
					// describeService() never see connected as true before destinations exist.
					connected = true;

					// Prepare to probe for load if the remote endpoint is clustered.
					if (endpointUrls != null && !endpointUrls.isEmpty())
					{
					    scheduleLoadProbes();
					}
					
					// One successful connect is all we need.
					return connected;
		        }
		        catch (ExecutionException e)
		        {
		        	// With requireForStartup the failure surfaces as a ConfigurationException from
		        	// start(), so per-attempt warnings are logged only for background connects.
		        	if (!getRequireForStartup())
		        	{
		        		logWarn(e);
		        	}
		        }
		        catch (InterruptedException e)
		        {
		        	if (!getRequireForStartup())
		        	{
		        		logWarn(e);
		        	}
		        }
		        finally
		        {
		        	// Each probe connection is closed whether the attempt succeeded or failed; the
		        	// command client is used only for the describe request.
		        	if (commandClient != null)
		        	{
		        		commandClient.close();
		        	}
		        }
		    }
		    
			// Back off between connects to the gateway endpoint.
			try
			{
		        // The sleep runs once per full pass over all addresses, not per address, so a pass
		        // over three unreachable nodes makes three attempts and then one backoff.
		        Thread.sleep(backoff);
			}
			catch (InterruptedException e)
			{
				// Stop was called.
				
	            if (Log.isDebug())
	            {
	                Log.getLogger(getLogCategory()).debug(
	                    "GatewayService '{0}' is sleeping '{1}'ms before attempting to connect to its configured GatewayEndpoint again.",
	                    new Object[] {getId(), Long.valueOf(backoff)});
	            }
	            
	            // Bail on connect attempts.
	            return false;
			}
			
			// Backoff up to CONNECT_BACKOFF_RANGE_MAX ms.
			if (backoff < CONNECT_BACKOFF_RANGE_MAX)
			{
				// Quadruples the delay rather than doubling it: 1000, 4000, 16000, 64000 clamped
				// to 60000 ms, after which every round sleeps 60000 ms.
				backoff <<= 2;
				
				if (backoff > CONNECT_BACKOFF_RANGE_MAX)
				{
					backoff = CONNECT_BACKOFF_RANGE_MAX;
				}
			}
		}
        
        return false;
	}
	
    /**
     * Process the gateway endpoint configuration for this service instance.
     *
     * @param properties The service's configuration node with properties.
     */
	protected void initializeGatewayEndpoint(ConfigMap properties)
	{
        // Pull the endpoint configuration information from this gateway.
        ConfigMap gatewayEndpoint = properties.getPropertyAsMap(PROPERTY_GATEWAY_ENDPOINT, null);
        if (gatewayEndpoint == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_MISSING_GATEWAY_ENDPOINT, new Object[]{id});
            throw ce;
        }
        
        // Set the property for whether authentication is required by this gateway.
        boolean requireAuthentication = gatewayEndpoint.getPropertyAsBoolean(PROPERTY_REQUIRE_AUTHENTICATION, getRequireAuthentication());
        setRequireAuthentication(requireAuthentication);

        // Set the property for whether the service is required for successful startup.
        boolean requireForStartup = gatewayEndpoint.getPropertyAsBoolean(PROPERTY_REQUIRE_FOR_STARTUP, getRequireForStartup());
        setRequireForStartup(requireForStartup);

        // Get the url configurations for the remote gateway endpoint.
    	ConfigMap urlsMap = gatewayEndpoint.getPropertyAsMap(PROPERTY_URLS, null);
    	if (urlsMap == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_MISSING_GATEWAY_ENDPOINT_URL, new Object[]{id});
            throw ce;
        }
    	
    	List<String> urls = urlsMap.getPropertyAsList(PROPERTY_URL, null);
    	
    	// A missing url list returns with no addresses, so every later connect attempt fails until
    	// addresses are added programmatically.
    	if (urls == null) // Empty url elements, nothing to do here.
    	{
   		    return;
    	}
    	
    	for (String url : urls)
    	{
    		// Empty url entries are skipped instead of producing an unresolvable address.
    		if (url.length() > 0)
    		{
        		// Parse the url for host and port.
        		int port = ChannelSettings.parsePort(url);
        		// parsePort returns 0 when the url carries no port; 9807 is used in that case.
        		if (port == 0)
        		{
        			// Assume a default port of 9807.
        			port = 9807;
        		}
        		
        		String hostname = ChannelSettings.parseHost(url);
        		
        		// Add the resolved InetSocketAddress for the url.
           		InetSocketAddress addr = new InetSocketAddress(hostname, port);
        		addGatewayEndpointAddress(addr);
    		}
    	}
	}
	
	/**
	 * Acquires an existing GatewayServiceProtocolHandler or creates a
	 * new protocol handler associated with the current FlexSession and FlexClient relaying
	 * this message.
	 */
	protected GatewayServiceProtocolHandler getOrCreateProtocolHandler() throws ExecutionException, InterruptedException
	{
    	// Connections are keyed by the thread-local session and client, so each session and client
    	// pair gets its own gateway connection.
    	FlexSessionClientPair pair = FlexSessionClientPair.createPairFromCurrentContext();
    	GatewayServiceProtocolHandler protocolHandler = connections.get(pair);
        if (protocolHandler == null)
    	{
			// Select the gateway.
    		Connector.ConnectFuture future = connector.connect(loadBalancer.getNextGatewayEndpointAddress());
       		// Blocks the calling request thread until the connect completes; a failed connect
       		// surfaces as ExecutionException, which in() wraps as a MessageException.
       		protocolHandler = (GatewayServiceProtocolHandler)future.get();
    		
        	// get and put are not atomic, so two concurrent first requests for the same pair can
        	// each open a connection, and the later put replaces the earlier handler in the map.
        	connections.put(pair, protocolHandler);
        	
        	protocolHandler.setFlexSession(pair.flexSession);
        	protocolHandler.setFlexClient(pair.flexClient);
        	
        	// Get the new caller's auth info to auth at the other end.
        	Principal principal = FlexContext.getUserPrincipal();
        	// A user who logged in before this connection existed is replayed to the new gateway
        	// connection from the stored auth event, because loginSucceeded only forwards
        	// credentials over connections that already exist.
        	if (principal != null)
        	{
        		// Retrieve the auth info from the authInfo Maps.
        		AuthenticationEvent authEvent;
        		if (isAuthClientScoped)
        		{
        		    authEvent = authInfoClientScoped.get(pair.flexClient);
        		}
        		else
        		{
        		    authEvent = authInfoSessionScoped.get(pair.flexSession);
        		}
        		
        		if (authEvent != null)
        		{
        			// Send an auth message with the user's credentials to the new gateway endpoint.
               	    GatewayMessage authSync = new GatewayMessage();
                	// Operation 5 carries authentication; a body of username and credentials means
                	// login and a missing body means logout.
                	authSync.setOperation(5);

                	// Forward the client's id to identify which DS client to authenticate.
                	authSync.setHeader("DSId", pair.flexClient.getId());
                	
                	// Sending the auth creds.
                	authSync.setBody(new Object[]{authEvent.getUsername(), authEvent.getCredentials()});
                	
                	protocolHandler.send(authSync);
        		}
        		else if (Log.isWarn())
        		{
        			if (isAuthClientScoped)
        			{
    		    		Log.getLogger(getLogCategory()).warn(
    		        			"GatewayService '{0}' failed to locate authentication info to synchronize " +
    		        			"with the GatewayEndpoint for FlexClient '{1}'.",
    		        			new Object[]{getId(), pair.flexClient.getId()});
        			}
        			else
        			{
    		    		Log.getLogger(getLogCategory()).warn(
    		        			"GatewayService '{0}' failed to locate authentication info to synchronize " +
    		        			"with the GatewayEndpoint for FlexSession '{1}'.",
    		        			new Object[]{getId(), pair.flexSession.getId()});
        			}
        		}
        	}
    	}
        return protocolHandler;
	}

    /**
     * Called to process the metadata about the gateway endpoint obtained 
     * from a remote gateway endpoint on connect.
     * 
     * @param reply An AcknowledgeMessage with a ConfigMap with the configuration
     * metadata for the gateway endpoint we're connecting to.
     */
	protected void processGatewayEndpointConnectReply(Message reply)
	{
    	AcknowledgeMessage ackMsg = (AcknowledgeMessage)reply;

    	if (ackMsg == null) 
    	{
    		// No ack, nothing to do.
	        return;
	    }
    	
	    ConfigMap servicesConfigMap = (ConfigMap)ackMsg.getBody();
	    if (servicesConfigMap == null)
	    {
	    	// No metadata to process.
	    	return;
	    }
	    	
	    List<ConfigMap> servicesConfig = servicesConfigMap.getPropertyAsList("service", null);
	    if (servicesConfig == null || servicesConfig.isEmpty())
	    {
	    	// Nothing to process at top-level.
	    	return;
	    }
    	
	    for (ConfigMap serviceConfig : servicesConfig)
	    {
		    List<ConfigMap> destinationsConfig = serviceConfig.getPropertyAsList("destination", null);
		    if (destinationsConfig == null || destinationsConfig.isEmpty())
		    {
		    	// Nothing to process at service level.
		    	continue;
		    }
	    	
            for (ConfigMap destinationConfig : destinationsConfig)
            {
            	createGatewayDestination(destinationConfig);
            }
	    }
	}
	
	/**
	 * Prepares a gateway command connection probe task for each configured remote endpoint
	 * for the load probe timer to execute.
	 */
	protected void scheduleLoadProbes()
	{
		Iterable<String> urls = loadBalancer.getGatewayEndpointUrls();
		
		// Add all new url-specific probe jobs.
		ArrayList<ProbeTask> newProbes = new ArrayList<ProbeTask>();
		synchronized (lock)
		{
			for (String url : urls)
			{
				if (!loadProbeTasks.containsKey(url))
				{
					ProbeTask probeTask = new ProbeTask(url);
					// The task is recorded before scheduling, so a url is never scheduled twice
					// across repeated connects.
					loadProbeTasks.put(url, probeTask);
					
					newProbes.add(probeTask);
				}
			}
		}
		
		// Start probe jobs after adding.
		if (newProbes.size() > 1)
		{
		   for (ProbeTask probeTask : newProbes)
		   {
			   loadProbeTimer.schedule(probeTask, 0, 60000L);
		   }
		}
	}
	
	/**
	 * Configures and registers controller for the service.
	 */
	protected void setupServiceControl(MessageBroker broker)
    {
		controller = new GatewayServiceControl(this, broker.getControl());
		controller.register();
		
		setControl(controller);
    }
	
	/**
	 * Logs a warning for an error encountered while connecting to the gateway endpoint.
	 */
	private void logWarn(Throwable t)
	{
		if (Log.isWarn())
		{
		    Log.getLogger(getLogCategory()).warn(
		    	"GatewayService '{0}' encountered an error while connecting to its configured GatewayEndpoint.",
		    	new Object[]{getId()}, t);
		}
	}
	
    /**
     * Process the network properties declared in a remote gateway's destinationConfig.
     * 
     * @param destinationConfig A destination from remote endpoint config metadata.
     * @param destination A GatewayDestination instance which we'll be creating representing
     * the gateway endpoint destination.
     */
    private void processGatewayNetworkConfiguration(ConfigMap destinationConfig, GatewayDestination destination)
    {
    	ConfigMap propertiesConfig = destinationConfig.getPropertyAsMap("properties", null);
   		if (propertiesConfig == null || propertiesConfig.isEmpty())
   		{
   			return;
   		}
   		
   		ConfigMap networkConfig = propertiesConfig.getPropertyAsMap("network", null);
   		if (networkConfig == null || networkConfig.isEmpty())
   		{
   			return;
   		}

   		ConfigMap reliableConfig = networkConfig.getPropertyAsMap("reliable", null);
   		if (reliableConfig != null && !reliableConfig.isEmpty())
   		{
   			// The reliable flag is read from the element's own text value under the empty key, and
   			// only true is applied, leaving the default otherwise.
   			boolean reliable = reliableConfig.getPropertyAsBoolean("", false);
   			if (reliable)
   			{
   				destination.getNetworkSettings().setReliable(reliable);
   			}
   		}
   		
   		ConfigMap throttleOutbound = networkConfig.getPropertyAsMap("throttle-outbound", null);
   		if (throttleOutbound != null && !throttleOutbound.isEmpty())
   		{
   			String policyString = throttleOutbound.getProperty("policy");
   			if (policyString != null)
   			{
   			   	 try
   		        {
                    // Validate that policy is enum valued.
   		        	ThrottleSettings.Policy outPolicy = ThrottleSettings.parsePolicy(policyString);
                    destination.setOutboundPolicy(outPolicy);
   		        }
   		        catch (ConfigurationException exception)
   		        {
   		        	// An invalid policy is ignored.
   		        }
   			}
   			
   			// Remove the throttle-outbound, handled it.
   			networkConfig.remove("throttle-outbound");
   			if (networkConfig.isEmpty())
   			{
   				propertiesConfig.remove("network");
   				if (propertiesConfig.isEmpty())
   				{
   					// Remove the <properties> element.
   					destinationConfig.remove("properties");
   				}
   			}
   		}
    }
    
    /**
     * Processes the &lt;channels&gt; declared in a remote gateway's destinationConfig,
     * adding them to the associated GatewayDestination that we're constructing.
     * 
     * @param destinationConfig A destination from remote endpoint config metadata.
     * @param destination A GatewayDestination instance which we'll be creating representing
     * the gateway endpoint destination.
     */
	@SuppressWarnings("unchecked")
	private void processGatewayChannelConfiguration(ConfigMap destinationConfig, GatewayDestination destination)
	{
		ConfigMap channelsConfig = destinationConfig.getPropertyAsMap("channels", null);
   		if (channelsConfig == null || channelsConfig.isEmpty())
   		{
   			return;
   		}
   		
   		List<ConfigMap> channelConfigs = channelsConfig.getPropertyAsList("channel", null);
   		if (channelConfigs == null || channelConfigs.isEmpty())
   		{
   			return;
   		}
   		
   		for (ConfigMap channelConfig : channelConfigs)
   		{
   			String channelId = channelConfig.getProperty("ref");
   			if (channelId != null)
   			{
   				// Add the channel id.
   				destination.addChannel(channelId);
   			}
   		}
	}

    
	 /**
     * The protocol handler used by the service to relay messages over a connection to the remote
     * gateway endpoint on behalf of a FlexSession and FlexClient.
     * 
     * @exclude
     */
	  public class GatewayServiceProtocolHandler extends AMFSocketProtocolHandler
	                                             implements AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener, 
	                                                        FlexClientListener,
	                                                        FlexSessionListener,
	                                                        MessageClientListener
	  {
	    //--------------------------------------------------------------------------
	    //
	    // Private Constants
	    //
	    //--------------------------------------------------------------------------
		  
	    private static final String DISCRIMINATOR_SEPARATOR = "::";
	    
	    //--------------------------------------------------------------------------
	    //
	    // Constructor
	    //
	    //--------------------------------------------------------------------------

	    /**
	     * Constructs an instance of GatewayServiceProtocolHandler associated with a Connection to be managed by a Connector.
         * 
         * @param connection The Connection this protocol is associated with.
         * @param serializationContext The SerializationContext to use for serializing and deserializing messages.
         * @param typeMarshaller The TypeMarshaller to use for optimizing serialization and deserialization costs.
	     */
	    public GatewayServiceProtocolHandler(Connection connection, SerializationContext serializationContext, TypeMarshaller typeMarshaller)
	    {
	    	super(connection, serializationContext, typeMarshaller);
	    
	    	addListener(this);
	    }
	     
	    //--------------------------------------------------------------------------
	    //
	    // Protected Variables
	    //
	    //--------------------------------------------------------------------------
	    
	    /**
	     * Lock used for client/session manipulation for a pair.
	     */
	    protected final Object protocolHandlerLock = new Object();
	    
	    /**
	     * Maps request message clientId::messageIds to message contexts.
	     */
	    protected final Map<String, MessageContext> requestMessages = new ConcurrentHashMap<String, MessageContext>();
	    
	    /**
	     * The FlexClient associated with this gateway protocol handler.
	     */
	    protected FlexClient flexClient;
	    
	    /**
	     * The FlexSession associated with this gateway protocol handler.
	     */
	    protected FlexSession flexSession;
	    
	    //--------------------------------------------------------------------------
	    //
	    // Public Methods
	    //
	    //--------------------------------------------------------------------------
	    
	    /**
	     * @exclude
	     * Called when clients are created for this client's session.
	     * 
	     * @param client The new client.
	     */
	    public void clientCreated(FlexClient client)
	    {
	    	// Do nothing for now.
	    }
	    
	    /**
	     * @exclude
	     * Called when clients are destroyed in this client's session.
	     * 
	     * @param client The client being destroyed.
	     */
	    public void clientDestroyed(FlexClient client)
	    {
	    	client.removeClientDestroyedListener(this);
	    	
	    	// The gateway is told about the destroyed client only while the connection is still
	    	// open; sending on a closed socket is skipped.
	    	if (!connection.isClosed())
	    	{
	    		GatewayMessage notify = new GatewayMessage();
	    		notify.setOperation(1);
	    		
	    		send(notify);
	    	}
	    }
	    
	    
        /**
         * Tracks the request's context and forwards the request message to the remote gateway.
         */
	    public void in(MessageContext context)
	    {
	    	Message requestMessage = context.getRequestMessage();
	    	
	    	// The clientId and messageId of Messages that we are proxying could collide with normal Messages that we'll have received for our FlexClient.  Adding a special discriminator to this collision clientId::messageId.
	    	MessageContext preexistingContext = requestMessages.get(requestMessage.getClientId() + DISCRIMINATOR_SEPARATOR + requestMessage.getMessageId());
	    	// When a pending request already uses this clientId::messageId key, the message id
	    	// gets a second discriminator plus the context's identity hash, for example "m1"
	    	// becoming "m1::12345", so both requests stay tracked and the reply can be matched to
	    	// the right one.
	    	if (preexistingContext != null)
	    	{
	    		// Since we key them based on clientId::messageId, clients could send duplicates; we should allow client to be determined as correct from reply.
    			requestMessage.setMessageId(requestMessage.getMessageId() + DISCRIMINATOR_SEPARATOR + System.identityHashCode(context)); 
	    	}
	    	// The key is built after the id may have been rewritten, so it matches the correlation
	    	// id the gateway echoes back for this request.
	    	requestMessages.put(requestMessage.getClientId() + DISCRIMINATOR_SEPARATOR + requestMessage.getMessageId(), context);
	    	
	    	send(requestMessage);
	    }
	    
	    /**
	     * @exclude
	     */
	    public void messageClientCreated(MessageClient messageClient)
	    {
	    	// Do nothing.
	    }
	    
	    
	    /**
	     * @exclude
	     */
	    public void messageClientDestroyed(MessageClient messageClient)
	    {
			messageClient.removeMessageClientDestroyedListener(this);
			
			if (!connection.isClosed())
			{
		    	GatewayMessage notify = new GatewayMessage();
		    	notify.setOperation(3);
		    	
		    	GatewayMessageClient gatewayClient = new GatewayMessageClient();
		    	gatewayClient.setClientId((String)messageClient.getClientId());
		    	notify.setBody(gatewayClient);
	    		
	    		send(notify);
			}
	    }
	    
	    /**
	     * @exclude
	     */
	    public void protocolHandlerClosed(AMFSocketProtocolHandler handler)
	    {
	    	// Every request still waiting on this connection gets an error reply so no caller is
	    	// left without an answer when the socket closes.
	    	if (!requestMessages.isEmpty())
	    	{
		    	// Deliver error replies for all requests still pending on this connection.
	    		Iterator<MessageContext> messageContexts = requestMessages.values().iterator();
	    		while (messageContexts.hasNext())
	    		{
	    			MessageContext messageContext = messageContexts.next();
					MessageException me = new MessageException();
					me.setMessage(ERR_MSG_GATEWAY_CONNECTION_CLOSED);
					ErrorMessage err = me.createErrorMessage();
					messageContext.setReplyMessage(err);
					
					GatewayService.this.out(messageContext);
	    		}
	    		
	    		requestMessages.clear();
	    	}
	    	
	    	// Disassociate this protocol handler with its FlexSession and FlexClient.
	    	synchronized (protocolHandlerLock)
	    	{
		    	if (flexSession != null)
		    	{
		    		// Remove this connection from the service's map so that a new one gets created.
			    	GatewayService.this.connections.remove(new FlexSessionClientPair(flexSession, flexClient));
			    	
			    	// Deregister for FlexSession destroyed events.
		            flexSession.removeSessionDestroyedListener(this);
		            
		            // Cleanup the FlexSession.
		            if (flexSession instanceof RTMPFlexSession)
		            {
		                ((RTMPFlexSession)flexSession).invalidate(true);
		            }
		            else
		            {
		                // Closing the gateway connection also invalidates the local session, and
		                // RTMP sessions use their own invalidate variant.
		                flexSession.invalidate();
		            }
		            
		            // Cleared under protocolHandlerLock so the cleanup runs only once even if the
		            // close notification is delivered again.
		            flexSession = null;
		    	}
	    	}
	    }
	    
	    /**
	     * @exclude
	     */ 
	    public void protocolHandlerConnected(AMFSocketProtocolHandler handler)
	    {
	    	// Nothing to do here.
	    }
	    
	    /**
	     * @exclude
	     */ 
	    public void protocolHandlerConnectionEstablished(AMFSocketProtocolHandler handler)
	    {
	    	// Nothing to do here.
	    }
	    
	    /**
	     * @exclude
	     */ 
	    public void protocolHandlerConnectionFailed(AMFSocketProtocolHandler handler, Exception reason)
	    {
	    	// Nothing to do here.
	    }
	    
	    /**
	     * @exclude
	     * Called when sessions are created for this client's session.
	     * 
	     * @param session The new session.
	     */
	    public void sessionCreated(FlexSession session)
	    {
	    	// Do nothing for now.
	    	
	    }

	    /**
	     * @exclude
	     * Called when sessions are destroyed for this client's session.
	     * 
	     * @param session The session being destroyed.
	     */
	    public void sessionDestroyed(FlexSession session)
	    {
	    	session.removeSessionDestroyedListener(this);
	    	
	    	// Closing the connection leads to protocolHandlerClosed, which removes this handler
	    	// from the service map and fails any pending requests.
	    	if (!connection.isClosed())
	    	{	
	    		// When the FlexSession is destroyed, disassociating and discarding this protocol handler
	    		// closes it's connection to the remote endpoint.
	    		connection.close();
	    	}
	    }
	    
        /**
         * @exclude
         */
	    public void setFlexClient(FlexClient value)
	    {
	    	synchronized (protocolHandlerLock)
	    	{
		    	// Null or an already-set client is ignored, so the destroyed listener is
		    	// registered at most once per client.
		    	if ((value != null) && (flexClient != value))
		    	{
			    	flexClient = value;
			    	flexClient.addClientDestroyedListener(this);
		    	}
	    	}
	    }
	    
        /**
         * @exclude
         */
	    public void setFlexSession(FlexSession value)
	    {
	    	synchronized (protocolHandlerLock)
	    	{
		    	// Null or an already-set session is ignored, so the destroyed listener is
		    	// registered at most once per session.
		    	if ((value != null) && (flexSession != value))
		    	{
			    	// Set the FlexSession associated with the current thread of request.
			    	flexSession = value;
			    	flexSession.addSessionDestroyedListener(this);
		    	}
	    	}
	    }
	    
	    //--------------------------------------------------------------------------
	    //
	    // Protected Methods
	    //
	    //--------------------------------------------------------------------------

        @Override
	    protected GatewayServiceProtocolHandler getThis()
	    {
	      return this;
	    }
	    
        /**
         * Routes a message received from the remote gateway to its pending request, the gateway
         * operation handling or the matching MessageClient subscription.
         */
        @Override
	    protected void processReceivedMessage(Message message)
	    {
	    	AsyncMessage replyMessage = (AsyncMessage)message;
	    	String correlationId = replyMessage.getCorrelationId();
	    	String clientId = (String) replyMessage.getClientId();
	    	
	    	// We use the correlation id when processing messages from a remote gateway
	    	// to target a specific pending message context object.
	    	MessageContext context = (correlationId != null) ? requestMessages.remove(clientId + DISCRIMINATOR_SEPARATOR + correlationId) : null;
	    	if (context != null)
	    	{
	    		// lastIndexOf finds the discriminator added in in(); cutting there restores the
	    		// client's message id, for example "m1::12345" back to "m1", so the client sees
	    		// its own id as the correlation id. A message id that already contained "::" would
	    		// also be cut at its last occurrence.
	    		int i = correlationId.lastIndexOf(DISCRIMINATOR_SEPARATOR);
	    		if (i != -1)
	    		{
	    			Message requestMessage = context.getRequestMessage();
	    			requestMessage.setMessageId(requestMessage.getMessageId().substring(0, i));
	    			
	    			replyMessage.setCorrelationId(requestMessage.getMessageId());
	    		}
	    		
	    		// The pending entry was already removed from requestMessages, so each request
	    		// receives at most one reply.
	    		context.setReplyMessage(replyMessage);
	    		
	    		GatewayService.this.out(context);
	    	}
	    	else
	    	{
	    		if (message instanceof GatewayMessage)
	    		{
	    			processReceivedGatewayMessage((GatewayMessage)message);
	    		}
	    		else // It's a push to a MessageClient subscription.
	    		{
		    		// Push to the subscription if it exists.
        			synchronized (protocolHandlerLock)
        			{
		    		    // Pushes are dropped when the client was already invalidated or has no
		    		    // subscription under this id.
		    		    MessageClient messageClient = flexClient != null ? flexClient.getMessageClient(clientId) : null;
		    		    if (messageClient != null)
		    		    {
		    		    	flexClient.push(message, messageClient);
		    		    }
        			}
	    		}
	    	}
	    }
	    
	    protected void processReceivedGatewayMessage(GatewayMessage message)
	    {
	    	int operation = message.getOperation();
	    	// Operation codes here follow the gateway protocol: 1 means client destroyed, 2
	    	// subscription created, 3 subscription destroyed; other codes are ignored.
	    	switch (operation)
	    	{
	    		case 1: // FlexClient destroyed.
	    			processFlexClientDestroyedOperation();
	    			break;
	    			
	    		case 2: // MessageClient created.
	    			processMessageClientCreatedOperation((GatewayMessageClient)message.getBody());
	    			break;
	    			
	    		case 3: // MessageClient destroyed.
	    			processMessageClientDestroyedOperation((GatewayMessageClient)message.getBody());
	    			break;

	    		default:
	    			// Unmapped operation.
	    			break;
	    	}
	    }
	    
	    protected void processFlexClientDestroyedOperation()
	    {
	    	synchronized (protocolHandlerLock)
	    	{
	            if (flexClient != null)
	            {
	            	flexClient.removeClientDestroyedListener(this);
	            	
	                // Cleanup the FlexClient.
	            	flexClient.invalidate();

	            	flexClient = null;
	            }	
	    	}
	    }
	    
	    protected void processMessageClientCreatedOperation(GatewayMessageClient gatewayClient)
	    {
	    	String clientId = gatewayClient.getClientId();
	    	Destination destination = GatewayService.this.getDestination(gatewayClient.getDestinationId());
	        String endpointId = gatewayClient.getEndpointId();
	        
	        synchronized (protocolHandlerLock)
	        {
	        	// Sets the thread-local client and session, which the MessageClient construction
	        	// below runs in.
	        	FlexContext.setThreadLocalFlexClient(flexClient);
	        	FlexContext.setThreadLocalSession(flexSession);
	        }

	        // Create the MessageClient for the remote subscription in the thread-local context.
	        MessageClient messageClient = new MessageClient(clientId, destination, endpointId, true);
	        // Registering here lets a local destroy of this subscription be reported to the
	        // gateway as operation 3.
	        messageClient.addMessageClientDestroyedListener(this);
	    }
	    
	    protected void processMessageClientDestroyedOperation(GatewayMessageClient gatewayClient)
	    {
	    	String clientId = gatewayClient.getClientId();
	    	
	    	synchronized (protocolHandlerLock)
	    	{
	            MessageClient messageClient = flexClient != null ? flexClient.getMessageClient(clientId) : null;
	            if (messageClient != null)
	            {
	            	messageClient.removeMessageClientDestroyedListener(this);
	            	
	                messageClient.invalidate();
	            }
	    	}
	    }
	}
	  
	  /**
	   * A load probe job executed on intervals for each url that records the
	   * endpoint's load with the load balancer.
	   */
	  class ProbeTask extends TimerTask
	  {
		    //--------------------------------------------------------------------------
		    //
		    // Constructor
		    //
		    //--------------------------------------------------------------------------

		  	/**
		  	 * Constructs a ProbeTask for the specified gateway endpoint url.
		  	 * 
		  	 * @param url A remote gateway endpoint url to probe against.
		  	 */
		    public ProbeTask(String url)
		    {
		    	this.url = url;
		    	
		    	address = LoadBalancer.getAddressForGatewayEndpoint(url);
		    }
		    
		    //--------------------------------------------------------------------------
		    //
		    // Private Variables
		    //
		    //--------------------------------------------------------------------------

		    private final InetSocketAddress address;
		    private final String url;
		    
		    //--------------------------------------------------------------------------
		    //
		    // Public Methods
		    //
		    //--------------------------------------------------------------------------

		    public void run()
		    {
		        GatewayCommandClient commandClient = null;
		        
		        try
		        {
		            commandClient = new GatewayCommandClient(address, connector, (SerializationContext)serializationContext.clone(), typeMarshaller);

		            // Dispatch a control op to probe the remote endpoint and send the results to the LoadBalancer.
					GatewayMessage request = new GatewayMessage();
					request.setOperation(4);

	    			Message reply = commandClient.send(request);
	    			
					if (reply instanceof AcknowledgeMessage)
					{
						// The acknowledge body is expected to be a Double load figure; any other
						// type throws here and is logged by the Throwable handler below.
						loadBalancer.recordGatewayEndpointLoad(url, ((Double)reply.getBody()));
					}
					else if (reply instanceof ErrorMessage)
					{
                        if (Log.isError())
                        {
 		    	            Log.getLogger(getLogCategory()).error(
		    	            	"GatewayService '{0}' received an error reply for a load probe to a GatewayEndpoint with url '{1}': {2}",
		    	            	new Object[]{getId(), url, reply});
                        }
					}
					else if (Log.isWarn())
					{
						// Other replies are not logged.
					}
		        }
		        catch (InterruptedException ie)
		        {
		        	// Connection was interrupted, we hit trouble, but won't kill this task here.
                    if (Log.isInfo())
                    {
	    	            Log.getLogger(getLogCategory()).info(
	    	            	"GatewayService '{0}' was interrupted while issuing a load probe to a GatewayEndpoint with url '{1}'.",
	    	            	new Object[]{getId(), url}, ie);
                    }
		        }
		        catch (Throwable t)
		        {
		            if (Log.isError())
		            {
		                Log.getLogger(getLogCategory()).error(
		                	"GatewayService '{0}' load probe to a GatewayEndpoint with url '{1}' failed.", 
		                	new Object[]{getId(), url}, t);
		            }
		        }
		        finally
		        {
		        	if (commandClient != null)
		        	{
		        	    try
		        	    {
		        		    commandClient.close();
		        	    }
		        	    catch (Throwable ignore)
		        	    {
		        	    	// Ignore.
		        	    }
		        	}
		        }
		    }
	  }
	  
	  /**
	   * Utility classes used for tracking the remote connections
	   * associated with a FlexSession and FlexClient.
	   */
	  private static class FlexSessionClientPair
	  {
		  /**
		   * Create a pair based on the thread-local FlexSession and FlexClient.
		   * 
		   * @return A FlexSessionClientPair representing the current thread's local FlexSession and FlexClient.
		   */
		  public static FlexSessionClientPair createPairFromCurrentContext()
		  {
			  return new FlexSessionClientPair(FlexContext.getFlexSession(), FlexContext.getFlexClient());
		  }
		  
		  /**
		   * Constucts a FlexSessionClientPair.
		   * 
		   * @param flexSession A FlexSession to pair.
		   * @param flexClient A FlexClient to pair.
		   */
		  public FlexSessionClientPair(FlexSession flexSession, FlexClient flexClient)
		  {  
			  this.flexSession = flexSession;
			  this.flexClient = flexClient;
		  }
		  
		  private final FlexSession flexSession;
		  private final FlexClient flexClient;
		  
		  @Override
	      public boolean equals(Object o)
	      {
		      // Both fields are compared with equals on the other pair's values, so a pair holding
		      // a null session or client throws on comparison even though hashCode tolerates null.
		      return (o instanceof FlexSessionClientPair) &&
	                 (((FlexSessionClientPair)o).flexSession).equals(flexSession) && 
	                 (((FlexSessionClientPair)o).flexClient).equals(flexClient);
	      }
	      
		  @Override
	      public int hashCode()
	      {		    	
		      // Standard 17/37 hash combination; a null field contributes 0.
		      int result = 17; // prime.
		      result = 37 * result + (flexSession == null ? 0 : flexSession.hashCode());
		      result = 37 * result + (flexClient == null ? 0 : flexClient.hashCode());

		      return result;
	      }
	  }
}
