package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionManager;
import flex.messaging.MessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.endpoints.rtmp.RTMPFlexSessionProvider;
import flex.messaging.socketserver.BindSocketAddress;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTMP Endpoint serves RTMP and RTMPT clients over its own socket server.
 * <p>
 * The following code shows an example of configuring and RTMPEndpoint: <br/><br/>
 * 
 * <pre><code>
 * <b> &lt;channel-definition id="channel-1" class="mx.messaging.channels.RTMPChannel"&gt; </b>
 *   <b> &lt;endpoint url="rtmp://localhost:2500" class="flex.messaging.endpoints.RTMPEndpoint"/&gt; </b>
 * <b> &lt;/channel-definition&gt; </b>
 * </code></pre>
 */
public class RTMPEndpoint extends BaseSocketServerEndpoint implements ProtocolHandlerFactory<RTMPProtocolHandler, RTMPProtocolHandler.RTMPProtocolHandlerListener>
{

    //--------------------------------------------------------------------------
    //
    // Public Constants
    //
    //--------------------------------------------------------------------------

    public static final String LOG_CATEGORY = "Endpoint.RTMP";
    
    /**
     * Used when the URL starts with "rtmp:" and no port is configured.
     */
    public static final int DEFAULT_RTMP_PORT = 1935;
    /**
     * Used for "rtmpt:" URLs without a port, and as the second listening port in default mode.
     */
    public static final int DEFAULT_RTMPT_PORT = 80;
    public static final String RTMP_PROTOCOL_SCHEME = "rtmp";
    public static final String RTMPS_PROTOCOL_SCHEME = "rtmps";

    //--------------------------------------------------------------------------
    //
    // Private Constants
    //
    //--------------------------------------------------------------------------

    private static final String PROPERTY_BLOCK_RTMPT_POLLING_CLIENTS = "block-rtmpt-polling-clients";
    /**
     * Config key read into rtmptPollWaitMillisOnClient; the value is -1 when absent.
     */
    private static final String PROPERTY_RTMPT_POLL_WAIT_MILLIS_ON_CLIENT = "rtmpt-poll-wait-millis-on-client";

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Available connections are tracked for targeting push messages to the specific connection
     * specified in a push related out() call.
     */
    protected volatile ConcurrentHashMap<String, RTMPConnection> activeConnections;

    /**
     * The management control associated with this endpoint.
     */
    protected RTMPEndpointControl controller;

    /**
     * Session provider used to register <code>FlexSession</code>s.
     */
    protected RTMPFlexSessionProvider sessionProvider;

    /**
     * Sessions registered with this endpoint, keyed by session id.
     */
    protected volatile ConcurrentHashMap<String, RTMPFlexSession> sessions;

    /**
     * Set when no explicit port was configured and a default port was assigned.
     * In that case RTMPT is additionally served on a second port.
     */
    protected boolean usingDefaultPortSettings;

    //--------------------------------------------------------------------------
    //
    // RTMP Endpoint specific properties
    //
    //--------------------------------------------------------------------------

    /**
     * Whether RTMPT polling clients are blocked.
     */
    protected boolean blockRTMPTPollingClients;

    /**
     * @return indication of whether we should block RTMPT clients
     *         from resuming themselves or not.
     *
     * @see #setBlockRTMPTPollingClients(boolean)
     * @see #blockRTMPTPollingClients
     */
    public boolean isBlockRTMPTPollingClients()
    {
        return this.blockRTMPTPollingClients;
    }

    /**
     * Indicates whether we should block RTMPT clients
     * from resuming themselves or not.
     *
     * @see #blockRTMPTPollingClients
     */
    public void setBlockRTMPTPollingClients(boolean value)
    {
        // A change after start is reported through blockAssignmentWhileStarted before the
        // assignment below.
        if (isStarted())
            blockAssignmentWhileStarted("blockRTMPTPollingClients");
        blockRTMPTPollingClients = value;
    }
    
    /**
     * Poll wait time in milliseconds for RTMPT clients; -1 if not set.
     */
    protected int rtmptPollWaitMillisOnClient = -1;
    
    public int getRTMPTPollWaitMillisOnClient()
    {
        return rtmptPollWaitMillisOnClient;
    }

    public void setRTMPTPollWaitMillisOnClient(int value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("RTMPTPollWaitMillisOnClient");
        rtmptPollWaitMillisOnClient = value;
    }

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Constructs an unmanaged <code>RTMPEndpoint</code>.
     */
    public RTMPEndpoint()
    {
        this(false);
    }

    /**
     * Constructs an <code>RTMPEndpoint</code> with the indicated management.
     *
     */
    public RTMPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
        
        // We provide all that protocol details, framing and parsing for RTMP ourselves so specify our internal factory.
        protocolHandlerFactory = this;
    }

    //--------------------------------------------------------------------------
    // 
    // Public ProtocolHandlerFactory Methods
    // 
    //--------------------------------------------------------------------------
    
    /**
     * Support ProtocolHandlerFactory by providing RTMPProtocolHandlers for the
     * server to handle a given connection.
     * 
     * @param connection The connection for the protocol handler.
     * @return Protocol handler for the connection.
     */
    public RTMPProtocolHandler getProtocolHandler(Connection connection)
    {
        // A fresh handler per accepted connection; it decides between RTMP and RTMPT on the first
        // read.
        return new RTMPProtocolHandler(connection, this);
    }
    
    //--------------------------------------------------------------------------
    // 
    // Public RTMPEndpoint Methods
    // 
    //--------------------------------------------------------------------------
    
    /**
     * @exclude
     * Returns the registered <code>RTMPFlexSession</code> with the given id, or <code>null</code>.
     */
    public RTMPFlexSession getRTMPFlexSession(String sessionId)
    {
        // Valid only between start() and stop(); sessions is null outside that window, and a null
        // id throws.
        return sessions.get(sessionId);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        // Assign a default port value for RTMP and RTMPT when no port was configured.
        if (port == 0)
        {
            // Set whenever no port was configured, even when the URL matches neither scheme and
            // the port stays 0.
            usingDefaultPortSettings = true;
            // The colon keeps "rtmps:" and "rtmpt:" URLs from matching this branch.
            if (getUrl().startsWith(RTMP_PROTOCOL_SCHEME + ':'))
            {
                log.info("Assigning a default RTMP port value of " + DEFAULT_RTMP_PORT + " to endpoint '" + getId() + "'.");
                port = DEFAULT_RTMP_PORT;
            }
            else if (getUrl().startsWith("rtmpt:"))
            {
                log.info("Assigning a default RTMPT port value of " + DEFAULT_RTMPT_PORT + " to endpoint '" + getId() + "'.");
                port = DEFAULT_RTMPT_PORT;
            }
        }

        // The default port is assigned before the base endpoint initializes.
        super.initialize(id, properties);

        // With no properties, blockRTMPTPollingClients stays false and rtmptPollWaitMillisOnClient
        // stays -1.
        if (properties == null || properties.size() == 0)
            return;

        setBlockRTMPTPollingClients(properties.getPropertyAsBoolean(PROPERTY_BLOCK_RTMPT_POLLING_CLIENTS, false));
        setRTMPTPollWaitMillisOnClient(properties.getPropertyAsInt(PROPERTY_RTMPT_POLL_WAIT_MILLIS_ON_CLIENT, -1));
    }

    /**
     * Writes an outgoing message to the RTMP connection identified in the context,
     * if that connection is still active.
     *
     * @param context The message to write that triggered this invocation and identifies the target to write to.
     */
    @Override
    public void out(MessageContext context)
    {
        // The base handling runs before the cast. A context that is not an RTMPMessageContext
        // throws ClassCastException here.
        super.out(context);

        // Cast to an RTMPMessageContext to get an RTMP specific connection id.
        RTMPMessageContext rtmpContext = (RTMPMessageContext) context;
        RTMPConnection connection = getRTMPConnection(rtmpContext.getRtmpConnectionId());
        // If the connection is gone, the message is silently dropped.
        if (connection != null)
        {
            connection.out(rtmpContext);
        }
    }

    /**
     * @exclude
     * Registers an <code>RTMPFlexSession</code> with this endpoint.
     */
    public void registerRTMPFlexSession(RTMPFlexSession session)
    {
        // Keyed by session id; registering another session with the same id replaces the earlier
        // one.
        sessions.put(session.getId(), session);
    }

    //--------------------------------------------------------------------------
    // 
    // Public BaseSocketServerEndpoint and ServerEndpoint Methods
    // 
    //--------------------------------------------------------------------------
    
    /**
     * @exclude
     * Responsible for starting the server endpoint used by the <code>RTMPEndpoint</code>.
     */
    @Override
    public void start()
    {
        // Calling start() again is a no-op.
        if (isStarted())
            return;

        validateEndpointProtocol();

        // Fresh maps on every start, created before super.start() so they exist once the base
        // start runs.
        activeConnections = new ConcurrentHashMap<String, RTMPConnection>();
        sessions = new ConcurrentHashMap<String, RTMPFlexSession>();

        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();
        // A provider already registered for RTMPFlexSession is reused, so endpoints share it;
        // otherwise this endpoint creates and registers one.
        sessionProvider = (RTMPFlexSessionProvider)sessionManager.getFlexSessionProvider(RTMPFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new RTMPFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(RTMPFlexSession.class, sessionProvider);
        }

        super.start();
    }

    /**
     * @exclude
     * Responsible for shutting down the server endpoint used by the <code>RTMPEndpoint</code>.
     */
    @Override
    public void stop()
    {
        if (!isStarted())
            return;

        // The base endpoint stops before the remaining connections and sessions are torn down.
        super.stop();

        if (activeConnections != null)
        {
            // Closing a connection can unregister it from this map mid-iteration;
            // ConcurrentHashMap iterators tolerate that.
            for (RTMPConnection conn : activeConnections.values())
            {
                // disconnect each known connection.
                conn.close();
            }
            // Nulled after the loop; unregisterRTMPConnection checks for null to cope with later
            // closes.
            activeConnections = null;
        }

        if (sessions != null)
        {
            // Invalidate all remaining sessions on the calling thread.
            Iterator sessionIterator = sessions.values().iterator();
            while (sessionIterator.hasNext())
            {
                FlexSession session = (RTMPFlexSession) sessionIterator.next();
                // Sessions are invalidated on the calling thread, and unregistering during this
                // loop is tolerated by the concurrent map.
                session.invalidate();
            }

            sessions = null;
        }
        sessionProvider = null;

    }

    /**
     * @exclude
     * Responsible for unregistering the RTMPFlexSession that is associated with this RTMPEndpoint.
     */
    public void unregisterRTMPFlexSession(FlexSession session)
    {
        // The session map is cleared on shutdown.
        if (sessions != null)
            sessions.remove(session.getId());
    }

    //--------------------------------------------------------------------------
    //
    // Protected RTMPEndpoint Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the active <code>RTMPConnection</code> with the given id, or <code>null</code>.
     */
    RTMPConnection getRTMPConnection(String id)
    {
        // Requires a started endpoint: the map is null before start and after stop, and a null id
        // throws.
        return activeConnections.get(id);
    }

    /**
     * Registers an active <code>RTMPConnection</code> so it can be targeted by out()
     * and closed on endpoint shutdown.
     */
    void registerRTMPConnection(RTMPConnection connection)
    {
        // A connection with the same id replaces the earlier entry.
        activeConnections.put(connection.getId(), connection);
    }

    /**
     * Removes an <code>RTMPConnection</code> from the active connections.
     */
    void unregisterRTMPConnection(RTMPConnection connection)
    {
        // The connection map is cleared on shutdown.
        if (activeConnections != null)
            activeConnections.remove(connection.getId());
    }

    //--------------------------------------------------------------------------
    //
    // Override Protected BaseSocketServerEndpoint Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Overridden to provide special case to enable multiple ports for RTMP by default.
     */
    @Override
    protected List<BindSocketAddress> getBindSocketAddresses()
    {
        // With default port settings and no explicit bind port, listen on both
        // the default RTMP port and the default RTMPT port.
        if (getBindPort() == -1 && usingDefaultPortSettings && port == DEFAULT_RTMP_PORT)
        {
            // Applies only when the default RTMP port was assigned, not the RTMPT default. The
            // endpoint then listens on both 1935 and 80.
            ArrayList<BindSocketAddress> addresses = new ArrayList<BindSocketAddress>();
            // A null override leaves both addresses at their default.
            String overrideAddress = getBindAddress();

            // Mode 1: Listen on 1935 in direct RTMP mode.
            BindSocketAddress direct = new BindSocketAddress();
            direct.setPort(DEFAULT_RTMP_PORT);
            if (overrideAddress != null)
                direct.setAddress(overrideAddress);
            addresses.add(direct);

            // Mode 2: Listen on 80 in RTMPT mode.
            BindSocketAddress rtmpt = new BindSocketAddress();
            rtmpt.setPort(DEFAULT_RTMPT_PORT);
            if (overrideAddress != null)
                rtmpt.setAddress(overrideAddress);
            addresses.add(rtmpt);

            return addresses;
        }
        else
        {
            // Configured bind settings yield the base class's addresses.
            return super.getBindSocketAddresses();
        }
    }

    //--------------------------------------------------------------------------
    // 
    // Overriden Protected ServerEndpoint Methods
    // 
    //--------------------------------------------------------------------------
    
    /**
     * @exclude
     * For internal use only.
     */
    @Override
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }
    
    /**
     * @exclude
     * Returns the Class name for the MessageDeserializer for the <code>RTMPEndpoint</code>.
     * 
     * @return Class name for the MessageDeserializer for the <code>RTMPEndpoint</code>.
     */
    protected String getDeserializerClassName()
    {
        // RTMP bodies are read as AMF.
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    /**
     * @exclude
     * Returns the Class name for the MessageSerializer for the <code>RTMPEndpoint</code>.
     * 
     * @return Class name for the MessageSerializer for the <code>RTMPEndpoint</code>.
     */
    protected String getSerializerClassName()
    {
        // Replies are written as AMF, matching the deserializer.
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }

    /**
     * @exclude
     * For internal use only.
     */
    protected String getSecureProtocolScheme()
    {
        // Both schemes begin with "rtmp", matching the prefixes checked in initialize.
        return RTMPS_PROTOCOL_SCHEME;
    }
    
    /**
     * @exclude
     * For internal use only.
     */
    protected String getInsecureProtocolScheme()
    {
        return RTMP_PROTOCOL_SCHEME;
    }

    // --------------------------------------------------------------------------
    // 
    // Management configuration
    //
    // --------------------------------------------------------------------------
    
    /**
     * @exclude
     */
    protected void setupEndpointControl(MessageBroker broker)
    {
        // The control is registered before being attached to the endpoint.
        controller = new RTMPEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }
}
