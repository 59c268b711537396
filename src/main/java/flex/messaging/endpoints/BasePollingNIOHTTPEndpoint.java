package flex.messaging.endpoints;

import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.client.AsyncPollHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlushResult;
import flex.messaging.client.PollFlushResult;
import flex.messaging.client.UserAgentSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.StringUtils;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UserAgentManager;

import java.util.List;

/**
 * BasePollingNIOHTTPEndpoint supports long poll behavior. When a client polls
 * and messages are waiting in the server, they are returned in the body of the
 * reply message. If no messages are waiting and waiting is enabled through the
 * wait interval, the request is parked until messages arrive for the client or
 * the wait interval expires.
 *
 * @exclude
 */
public abstract class BasePollingNIOHTTPEndpoint extends BaseNIOHTTPEndpoint
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    // 
    //--------------------------------------------------------------------------
    
    /**
     * Header set on the acknowledgement returned when a long-poll request has
     * been suspended awaiting data to send.
     */
    public static final String ASYNC_PROCESSING_HEADER = "DSAsyncProessing";
    
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    // 
    //--------------------------------------------------------------------------

    private static final String PROPERTY_POLLING_ENABLED = "polling-enabled";
    
    /**
     * Clients are told this interval in describeEndpoint; -1 (the default when unset) means no
     * interval is advertised.
     */
    private static final String PROPERTY_POLLING_INTERVAL_MILLIS = "polling-interval-millis";

    /**
     * A value here overrides polling-interval-millis after conversion, so 5 seconds becomes 5000
     * ms regardless of the millis setting.
     */
    private static final String PROPERTY_POLLING_INTERVAL_SECONDS = "polling-interval-seconds";
    
    /**
     * Read in initialize with a default of 0, which leaves long-polling off.
     */
    private static final String PROPERTY_WAIT_INTERVAL_MILLIS = "wait-interval-millis";
    
    /**
     * Holds per-user-agent connection limits; it is filled by initialize and used to cap parked
     * polls per session.
     */
    private UserAgentManager userAgentManager = new UserAgentManager();
    
    /**
     * Used as the floor sent back when a poll cannot be parked; a configured interval at or above
     * this suppresses the header.
     */
    private static final int DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS = 3000;

    /**
     * Set by setWaitInterval(); used to determine whether it is possible for
     * this channel to do long-polling. The result is used by
     * handleFlexClientPollCommand(). Asynchronous NIO streaming will not happen
     * unless this value is set to -1 or greater than zero by user-defined
     * configuration.
     */
    private volatile boolean canWait;

    //--------------------------------------------------------------------------
    //
    // Public Properties
    // 
    //--------------------------------------------------------------------------
    
    /**
     * Configured through the polling-enabled property, indicates whether
     * polling is allowed over this endpoint.
     */
    protected boolean pollingEnabled;
    
    /**
     * Configured through the polling-interval-millis property, specifies the
     * recommended polling interval that polling clients should respect.
     */
    protected long pollingIntervalMillis;

    //--------------------------------------------------------------------------
    //
    // Constructor
    // 
    //--------------------------------------------------------------------------

    public BasePollingNIOHTTPEndpoint()
    {
        this(false);
    }

    /**
     * 
     * @param enableManagement true if API-driven management is enabled for this
     * endpoint
     */
    public BasePollingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Variables
    // 
    //--------------------------------------------------------------------------

    /**
     * Configured through the wait-interval-millis property, available through the
     * getter/setter for api driven configuraton. When greater than -1, specifies
     * the time a client poll request should wait for messages. If no messages
     * arrive, returns an empty response. When set to -1 the wait is unbounded until
     * a flush results from a message arriving.
     */
    protected long waitInterval = 0;

    //--------------------------------------------------------------------------
    //
    // Public Properties
    // 
    //--------------------------------------------------------------------------
    
    // API-driven Configuration Attributes Section

    /**
     * Gets the wait-interval-millis for this endpoint
     * 
     * @return The long value of the wait-interval-millis property
     */
    public long getWaitInterval()
    {
        return waitInterval;
    }
    
    /**
     * Sets the wait-interval-millis for this endpoint. The value of this property
     * is the length of time that the a client poll will wait for messages to be
     * sent to the client: If no messages arrive after the wait-interval the reply to
     * the client's poll request contains no messages. 
     * A value of -1 means wait indefinitely.
     * A value of zero says that the reply should be returned immediately if there are
     * no messages waiting to be sent to the client.
     * 
     * 
     * @param value The number of milliseconds for the wait interval.
     */
    public void setWaitInterval(long value)
    {
        // Only -1 or a positive value turns waiting on; 0 or another negative value turns it off.
        if (value == -1 || value > 0)
        {
            this.canWait = true; // Waiting is possible for an unbounded (-1)
                                 // or positive wait interval.
        }
        else
        {
            this.canWait = false;
        }
        this.waitInterval = value;
    }
    
    // End API-driven Configuration Attributes Section

    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    // 
    //--------------------------------------------------------------------------
    
    /**
     * @exclude
     */
    @Override
    public ConfigMap describeEndpoint()
    {
        // Polling settings are merged into the description so clients learn whether to poll and
        // how often.
        ConfigMap endpointConfig = super.describeEndpoint();

        boolean createdProperties = false;

        // Reuse the superclass's properties map if present so its entries are kept alongside the
        // polling ones.
        ConfigMap properties = endpointConfig.getPropertyAsMap("properties", null);
        if (properties == null)
        {
            properties = new ConfigMap();
            createdProperties = true;
        }
        
        if (pollingEnabled)
        {
            ConfigMap pollingEnabled = new ConfigMap();
            // The empty key carries the element's text value in a ConfigMap, so this describes a
            // property whose value is "true".
            pollingEnabled.addProperty("", "true");
            properties.addProperty(PROPERTY_POLLING_ENABLED, pollingEnabled);
        }
        // -1 is the "not configured" marker from initialize, so an unset interval is left out of
        // the description.
        if (pollingIntervalMillis > -1)
        {
            ConfigMap pollingInterval = new ConfigMap();
            pollingInterval.addProperty("", String.valueOf(pollingIntervalMillis));
            properties.addProperty(PROPERTY_POLLING_INTERVAL_MILLIS, pollingInterval);
        }

        // A map that already belonged to endpointConfig is updated in place; only a newly created
        // one has to be attached, and only if it gained entries.
        if (createdProperties)
        {
            if (properties.size() > 0)
                endpointConfig.addProperty("properties", properties);
        }
                
        return endpointConfig;
    }

    /**
     * @exclude
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);

        if (properties != null && !properties.isEmpty())
        {
            // Polling attributes.
            pollingEnabled = properties.getPropertyAsBoolean(PROPERTY_POLLING_ENABLED, false);               
            // Defaults to -1 so describeEndpoint can tell an unset interval from 0.
            pollingIntervalMillis = properties.getPropertyAsLong(PROPERTY_POLLING_INTERVAL_MILLIS, -1L);
            long pollingIntervalSeconds = properties.getPropertyAsLong(PROPERTY_POLLING_INTERVAL_SECONDS, -1L);            
            if (pollingIntervalSeconds > -1)
            {
                // Seconds win over millis when both are given; 2 seconds yields 2000 ms.
                pollingIntervalMillis = pollingIntervalSeconds * 1000;
            }
            
            // Streaming connection management attributes.
            UserAgentManager.setupUserAgentManager(properties, userAgentManager);                        
            // Routed through the setter rather than the field so canWait is derived from the
            // configured value.
            setWaitInterval(properties.getPropertyAsLong(PROPERTY_WAIT_INTERVAL_MILLIS, 0));            
        }
        else
        {
            // Empty or missing properties still set up the user-agent manager with its defaults,
            // so match() works in the poll handler.
            UserAgentManager.setupUserAgentManager(null, userAgentManager);
        }        
    }
    
    /**
     * Given a poll request from a FlexClient, issue a long poll if possible
     * unless long poll is disabled by a suppress poll wait header.
     * 
     * @param flexClient The FlexClient issuing a poll request.
     * @param pollRequest The command message representing the poll request.
     * @return An acknowledgement or command message depending on the outcome.
     */
    @Override
    protected Message handleFlexClientPollCommand(FlexClient flexClient, CommandMessage pollRequest)
    {
        // DSSuppressPollWait means we should not wait. Normally we call poll,
        // and if we didn't find messages for the client, we return immediately
        // with an empty message. If we need to wait for the client because it
        // has asked, we will hand the client a lock until a message to send to
        // the client arrives, or a max client request timeout occurs.
        if (canWait && !pollRequest.headerExists("DSSuppressPollWait"))
        {
            if (Log.isDebug())
            {
                Log.getLogger(getMessageBroker().getLogCategory(pollRequest)).debug
                ("Before handling general client poll request. "+StringUtils.NEWLINE+
                 "  incomingMessage: "+pollRequest+StringUtils.NEWLINE);
            }

            // Try an immediate flush first; a request is parked only when nothing is queued for
            // this endpoint.
            FlushResult flushResult = flexClient.poll(getId()); 
            List<Message> messagesToReturn = (flushResult != null) ? flushResult.getMessages() : null;
            
            // If there are messages, send them- we are done.
            // Associate any wait override that should be considered when returning
            // the response.
            if (messagesToReturn != null && !messagesToReturn.isEmpty())
            {
                CommandMessage pollResponse = new CommandMessage(CommandMessage.CLIENT_SYNC_OPERATION);
                pollResponse.setBody(messagesToReturn.toArray());
                
                // A positive wait hint from the flush is passed to the client as the delay before
                // its next poll; zero or less adds no header.
                int nextFlushWaitTime = flushResult.getNextFlushWaitTimeMillis();
                if (nextFlushWaitTime > 0)
                    pollResponse.setHeader(CommandMessage.POLL_WAIT_HEADER, Integer.valueOf(nextFlushWaitTime));
                if (Log.isDebug())
                {
                    String debugPollResult = Log.getPrettyPrinter().prettify(pollResponse);
                    Log.getLogger(getMessageBroker().getLogCategory(pollRequest)).debug
                    ("After handling general client poll request. "+StringUtils.NEWLINE+
                                                "  reply: "+debugPollResult+StringUtils.NEWLINE);
                }
                
                return pollResponse;
            }
            
            // We received this NIO request in this thread, and after triage
            // determined we need to hold on to it and wakeup the client when
            // there is data to write out. All responses are flushed via NIO,
            // so nothing more is required in this thread.
            
            // Is this NIO session maxxed out on connections??
            // If so, we return immediately because we cannot park this client.
            boolean thisThreadCanWait = true;
            
            // The User-Agent selects the per-session connection limit; with no match the session's
            // existing maximum stays in force.
            String userAgentValue = FlexContext.getHttpRequest().getHeader("User-Agent");
            UserAgentSettings agentSettings = userAgentManager.match(userAgentValue);
                       
            FlexSession session = FlexContext.getFlexSession();
            // The count is shared by every request on this session and is also decremented by
            // AsyncNIOPoll, so check and update must happen under the same lock.
            synchronized (session)
            {
                if (agentSettings != null)
                    session.maxConnectionsPerSession = agentSettings.getMaxStreamingConnectionsPerSession();
                // Increment first and undo on failure, so the counter never exceeds the limit for
                // longer than the synchronized block.
                session.streamingConnectionsCount++;
                // A session with a limit of 1 that already holds one parked poll gets count 2 here
                // and is refused.
                if (session.streamingConnectionsCount <= session.maxConnectionsPerSession)
                {
                    thisThreadCanWait = true;
                }
                else
                {
                    thisThreadCanWait = false;
                    session.streamingConnectionsCount--;
                }
            }

            if (!thisThreadCanWait)
            {
                if (Log.isInfo())
                    log.info("Endpoint with id '" + getId() + "' cannot park long-poll request from FlexClient with id '" +
                             flexClient.getId() + "' because "+"max-streaming-connections-per-session"+" limit of '" +
                             session.maxConnectionsPerSession + ((agentSettings != null) ? "' for user-agent '" +
                             agentSettings.getMatchOn() + "'" : "") + " has been reached.");
                /*
                 * This request cannot be parked; return an empty ack so the
                 * client polls again later.
                 */
                AcknowledgeMessage resp = new AcknowledgeMessage();
                // Only raise the client's delay when the configured interval is shorter than 3000
                // ms, so a rejected client does not retry immediately.
                if (pollingIntervalMillis < DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS)
                {
                    // Ask the client to wait at least the default polling interval before polling again.
                    resp.setHeader(CommandMessage.POLL_WAIT_HEADER, DEFAULT_CLIENT_POLLING_INTERVAL_MILLIS);
                }
                return resp;
            }
            
            /*
             * Return an ack flagged for async processing; the request is parked
             * until messages arrive or the wait interval expires.
             */
            AcknowledgeMessage ack = new AcknowledgeMessage();
            // The reply is flagged rather than sent with data; the slot counted above is released
            // later by AsyncNIOPoll when the poll completes or the connection closes.
            ack.setHeader(ASYNC_PROCESSING_HEADER, Boolean.TRUE);
            return ack;
        } 
        else
        {
            // Without waiting, or when the client asked not to wait, fall back to the plain
            // immediate poll.
            return super.handleFlexClientPollCommand(flexClient, pollRequest);
        }
    }
    
    /**
     * Handles a poll request for a FlexClient by arranging to hold on to the request
     * until there are messages or a wait interval expires. 
     *  
     * @param amfMessageContext The AmfMessageContext for the poll request.
     */
    @Override
    protected void handleAsyncNIOPoll(AmfMessageContext amfMessageContext)
    {
        FlexClient flexClient =  FlexContext.getFlexClient();
        
        // If we received this NIO request in this thread, and after triage
        // determined we need to hold on to it and wakeup the client when
        // there is data to write out. All responses are flushed over the IoSession.
        NIOHTTPFlexSession session = (NIOHTTPFlexSession)FlexContext.getFlexSession();
        
        // A wait interval of -1 means wait indefinitely; Integer.MAX_VALUE is
        // used as the timeout in that case.
        AsyncNIOPoll asyncNIOPoll = new AsyncNIOPoll(amfMessageContext, this, flexClient, session);
        long waitInterval = getWaitInterval();
        // pollAsync receives a finite timeout; an unbounded wait becomes about 24.8 days.
        if (waitInterval == -1)
            waitInterval = Integer.MAX_VALUE;
        TimeoutAbstractObject asyncPoll = flexClient.pollAsync(getId(), asyncNIOPoll, waitInterval);
        
        // The request and protocol handler come from the context set up for async NIO handling, so
        // this cast assumes the poll arrived through that path.
        BaseNIOHTTPEndpoint.AsyncActionContext actionContext = (BaseNIOHTTPEndpoint.AsyncActionContext)amfMessageContext.getActionContext();        
        HttpRequest request = actionContext.getRequest();
        HttpProtocolHandler protocolHandler = actionContext.getProtocolHandler();

        // The object which manages the request and wakeup timeout has to be
        // able to remove it from this map, so set it up now.
        session.markRequestSuspended(request, asyncPoll);
        
        // Hand the timeout object to the poll handler so it can cancel the
        // timeout if the connection is closed.
        asyncNIOPoll.setTimeoutObject(asyncPoll);

        // Enable the tracking of IO events on the connection so we can generate a response
        protocolHandler.addListener(asyncNIOPoll);        
        
        if (Log.isDebug())
            Log.getLogger(getLogCategory()).debug("Poll wait for FlexClient with id '" + flexClient.getId() + "' over endpoint '" + getId() +
                                                  "' is waiting for new messages to arrive.");
    }
    
    //--------------------------------------------------------------------------
    //
    // Inner Classes
    // 
    //--------------------------------------------------------------------------
    
    /**
     * Manages an asynchronous poll: writes out the reply when the poll completes
     * and releases the session's streaming connection count when the poll
     * completes or the connection is closed.
     */
    class AsyncNIOPoll implements AsyncPollHandler, HttpProtocolHandlerListener
    {
        /**
         * The poll handler keeps what it needs to write the reply later, on whatever thread
         * completes the poll.
         */
        private final AmfMessageContext context;
        private final BasePollingNIOHTTPEndpoint endpoint;
        private final FlexClient flexClient;
        private final FlexSession session;
        private TimeoutAbstractObject asyncPoll;
        
        public AsyncNIOPoll(AmfMessageContext context, BasePollingNIOHTTPEndpoint endpoint,
                           FlexClient flexClient, FlexSession session)
        {
        	this.context = context;
            this.endpoint = endpoint;
            this.flexClient = flexClient;
            this.session = session;
        }
        
        /**
         * Set after pollAsync returns, so it must be called before the listener is added;
         * protocolHandlerClosed dereferences it.
         */
        public void setTimeoutObject(TimeoutAbstractObject asyncPoll)
        {
            this.asyncPoll = asyncPoll;            
        }
        
        // Set once the reply has been written and the connection count released.
        private boolean completed = false;

        /**
         * Called when the asynchronous poll completes, either because messages
         * are available or because the wait timed out; writes out the reply.
         */
        public void asyncPollComplete(FlushResult flushResult)
        {
            if (Log.isDebug())
                Log.getLogger(getLogCategory()).debug("Poll wait for FlexClient with id '" + flexClient.getId() + "' over endpoint '" + getId() +
                                                  "' is done waiting for new messages to arrive and is returning.");

            List<Message> messagesToReturn = (flushResult != null) ? flushResult.getMessages() : null;
            AsyncMessage pollReply;
            
            // If there are messages, send them- we are done.
            // Associate any wait override that should be considered when returning
            // the response.
            if (messagesToReturn != null && !messagesToReturn.isEmpty())
            {
                CommandMessage pollResponse = new CommandMessage(CommandMessage.CLIENT_SYNC_OPERATION);
                pollResponse.setBody(messagesToReturn.toArray());
                pollReply = pollResponse;
            }
            else
                pollReply = new AcknowledgeMessage();
            
            if (flushResult != null)
            {
                // A suppressed poll is marked DSNoOpPoll and no wait hint is attached.
                if (flushResult instanceof PollFlushResult && ((PollFlushResult)flushResult).isClientProcessingSuppressed())
                {
                    pollReply.setHeader("DSNoOpPoll", Boolean.TRUE);
                }
                else
                {
                    // Ensure that if client is polling, we apply a floor on that polling interval and as instructed by configuration.
                    if (flushResult instanceof PollFlushResult && ((PollFlushResult)flushResult).isAvoidBusyPolling() && flushResult.getNextFlushWaitTimeMillis() < 3000)
                        flushResult.setNextFlushWaitTimeMillis(3000);
                    
                    int nextFlushWaitTime2 = flushResult.getNextFlushWaitTimeMillis();                                                        
                    if (nextFlushWaitTime2 > 0)
                    {                    
                        pollReply.setHeader(CommandMessage.POLL_WAIT_HEADER, Integer.valueOf(nextFlushWaitTime2));
                    }
                }
            }

            if (Log.isDebug())
            {
                String debugPollResult = Log.getPrettyPrinter().prettify(pollReply);
                Log.getLogger(getMessageBroker().getLogCategory(new CommandMessage(CommandMessage.POLL_OPERATION))).debug
                ("After handling general client poll request. "+StringUtils.NEWLINE+
                                            "  reply: "+debugPollResult+StringUtils.NEWLINE);
            }
            
            // NIO servers need to response within the service invocation.
            // add message to the MessageContext
            context.setReplyMessage(pollReply);
           
  	        // The reply is written here through the endpoint's out chain, since the original
  	        // request thread has already returned.
  	        context.doOut(endpoint);

  	        // Here's where we count our streaming requests
            synchronized (session)
            {
                // Releases the slot taken in handleFlexClientPollCommand; completed then stops
                // protocolHandlerClosed from releasing it a second time.
                session.streamingConnectionsCount--;
            }
            completed = true;
        }

        public void protocolHandlerConnected(HttpProtocolHandler handler)
        {
        }

        /**
         * A closed connection cancels the pending timeout and releases the slot unless
         * asyncPollComplete already did.
         */
        public void protocolHandlerClosed(HttpProtocolHandler handler)
        {
            //cleanup the poll if the connection was lost.
            asyncPoll.cancelTimeout();
            
            //If we have already cleaned up this request, don't attempt to clean it up again.
            if (!completed) 
            {
                synchronized (session)
                {
                    session.streamingConnectionsCount--;
                }
            }
        }

        public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler)
        {
        }

        public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception ex)
        {
        }

        public void responseFailed(HttpProtocolHandler handler, HttpRequest response, Exception ex)
        {
        }

        public void responseSucceeded(HttpProtocolHandler handler, HttpRequest response)
        {
        }
    }
}
