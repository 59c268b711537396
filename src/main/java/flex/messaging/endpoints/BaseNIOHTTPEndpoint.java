package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.EndpointControl;
import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionManager;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageContext;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandlerFactory;
import flex.messaging.util.UUIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Base class for the NIO HTTP endpoints.
 */
public abstract class BaseNIOHTTPEndpoint extends BaseSocketServerEndpoint implements ProtocolHandlerFactory
{
    private static final String PROPERTY_ADD_NO_CACHE_HEADERS = "add-no-cache-headers";
    private static final String PROPERTY_REDIRECT_URL = "redirect-url";
    private static final String PROPERTY_INVALIDATE_SESSION_ON_DISCONNECT = "invalidate-session-on-disconnect";

    /** Error codes. */
    private static final int NONSECURE_PROTOCOL = 10066;
    private static final int ERR_MSG_DUPLICATE_SESSIONS_DETECTED = 10035;

    /**
     * This request attribute records that a duplicate was already found during this request. Later
     * setupFlexClient calls on the same request skip the count and go straight to invalidation.
     */
    private static final String REQUEST_ATTR_DUPLICATE_SESSION_FLAG = "flex.messaging.request.DuplicateSessionDetected";

    /** Batch process filter from the filter chain. */
    protected AsyncBatchProcessFilter batchProcessFilter;
    /** Controller for this endpoint. */
    protected EndpointControl controller; // metrics
    /** Filter chain used with this endpoint. */
    protected AsyncAMFFilter filterChain;
    /** Serialization filter used with this endpoint. */
    protected AsyncSerializationFilter serializationFilter;
    /** Session provider for the NIO http endpoint. */
    protected NIOHTTPFlexSessionProvider sessionProvider;

    /** Session cookie name. */
    private String sessionCookieName;
    /** Session token string in the form ";cookieName=", looked up in the request URI. */
    private String sessionToken;

    /**
     * Constructs an unmanaged <code>BaseNIOHTTPEndpoint</code>.
     */
    public BaseNIOHTTPEndpoint()
    {
        this(false);
    }

    /**
     * Constructs an <code>BaseNIOHTTPEndpoint</code> with the specified
     * <code>enableManagement</code>.
     * 
     * @param enableManagement
     *            <code>true</code> if the <code>InboundChannel</code> has an
     *            <code>MBean</code> control for management; otherwise
     *            <code>false</code>
     */
    public BaseNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
        // The endpoint is its own protocol handler factory. getProtocolHandler creates one handler
        // per connection.
        protocolHandlerFactory = this;
    }
    
    /** @exclude */
    private boolean addNoCacheHeaders = true;

    /**
     * This property indicates whether headers that prevent caching of
     * the response are added.
     */
    public boolean isAddNoCacheHeaders()
    {
        return addNoCacheHeaders;
    }

    /**
     * @exclude
     */
    public void setAddNoCacheHeaders(boolean addNoCacheHeaders)
    {
        this.addNoCacheHeaders = addNoCacheHeaders;
    }

    /** @exclude */
    protected boolean invalidateSessionOnDisconnect;

    /** Whether login-after-disconnect is advertised to clients. */
    private boolean loginAfterDisconnect;

    /**
     * This property indicates or determine whether invalidate the session object
     * when an AMF channel disconnects.
     * 
     * @return <code>true</code> if sessions should be invalidated on channel
     * disconnect otherwise false. 
     */
    public boolean isInvalidateSessionOnDisconnect()
    {
        return invalidateSessionOnDisconnect;
    }

    /**
     * @exclude
     */
    public void setInvalidateSessionOnDisconnect(boolean invalidateSessionOnDisconnect)
    {
        this.invalidateSessionOnDisconnect = invalidateSessionOnDisconnect;
    }

    /** Cache the protocol settings. */
    private HttpProtocolSettings httpProtocolSettings = new HttpProtocolSettings();

    /**
     * Gets the protocol settings for HTTP.
     * 
     * @return The protocol settings used with this endpoint.
     */
    public HttpProtocolSettings getProtocolSettings()
    {
        return httpProtocolSettings;
    }

    /**
     * Sets the protocol settings for HTTP.
     * @param value the settings.
     */
    public void setProtocolSettings(HttpProtocolSettings value)
    {
        httpProtocolSettings = value;
    }

    /** Cache a redirect URL. */
    private String redirectURL;

    /**
     * Returns the redirect URL.
     * 
     * @return The URL that responses are redirected to, or null.
     */
    public String getRedirectURL()
    {
        return redirectURL;
    }

    /**
     * Set a URL to redirect responses to.
     * 
     * @param redirectURL
     */
    public void setRedirectURL(String redirectURL)
    {
        this.redirectURL = redirectURL;
    }

    /**
     * {@inheritDoc}
     * 
     * @see flex.messaging.endpoints.BaseSocketServerEndpoint#describeEndpoint()
     */
    @Override
    public ConfigMap describeEndpoint()
    {
        ConfigMap endpointConfig = super.describeEndpoint();
        if (loginAfterDisconnect)
        {
            ConfigMap loginAfterDisconnectProp = new ConfigMap();
            loginAfterDisconnectProp.addProperty("", "true");
            ConfigMap properties = endpointConfig.getPropertyAsMap("properties",
                    null);
            // The properties map is created when the base description has none, so the
            // login-after-disconnect entry is always added.
            if (properties == null)
            {
                properties = new ConfigMap();
                endpointConfig.addProperty("properties", properties);
            }
            properties.addProperty("login-after-disconnect",
                    loginAfterDisconnectProp);
        }
        return endpointConfig;
    }

    /**
     * Get the protocol handler for the endpoint
     * Return an instance of the HttpProtocolHandler based on the connection.
     * 
     * @param connection the connection to the client.
     * @return the appropriate protocol handler
     */
    public HttpProtocolHandler getProtocolHandler(Connection connection)
    {
        // Each handler gets the settings object that is current when the connection arrives. A
        // later setProtocolSettings does not affect existing handlers.
        return new HttpProtocolHandler(connection, getMessageBroker(),
                getProtocolSettings());
    }

    /**
     * {@inheritDoc}
     *
     * @see flex.messaging.endpoints.BaseSocketServerEndpoint#initialize(java.lang.String, flex.messaging.config.ConfigMap)
     */
    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        
        // With no properties, every field below keeps its default: no-cache headers on, no
        // redirect, no session invalidation, and login-after-disconnect off. Only a shared
        // server's http settings are adopted.
        if (properties == null || properties.size() == 0)
        {
            //With a shared server, use the server's http settings
            if (!usingDedicatedSocketServer)
                setProtocolSettings((HttpProtocolSettings)getSocketServer().getProtocolSettings("http"));
            
            return;
        }

        // The defaults apply when a key is absent: no-cache headers true, redirect URL null,
        // session invalidation false.
        setAddNoCacheHeaders(properties.getPropertyAsBoolean(PROPERTY_ADD_NO_CACHE_HEADERS, true));
        setRedirectURL(properties.getPropertyAsString(PROPERTY_REDIRECT_URL, null));
        setInvalidateSessionOnDisconnect(properties.getPropertyAsBoolean(PROPERTY_INVALIDATE_SESSION_ON_DISCONNECT, false));

        //With a dedicated server the general http values are read from the endpoint config;
        //with a shared server they come from the server
        if (usingDedicatedSocketServer) //If we define the connection settings at the endpoint level
        {
            // These setters change the settings object in place, which is the instance created by
            // the field initializer. The defaults are 8192 bytes for the request line and 5242880
            // bytes (5 × 1024 × 1024) for the body.
            HttpProtocolSettings httpSettings = getProtocolSettings();
            httpSettings.setCrossDomainPath(properties.getPropertyAsString("cross-domain-path", "crossdomain.xml"));
            httpSettings.setSessionCookieName(properties.getPropertyAsString("session-cookie-name", "AMFSessionId"));
            httpSettings.setSessionTimeoutMinutes(properties.getPropertyAsInt("session-timeout-minutes", 15));
            httpSettings.setMaxRequestLineSize(properties.getPropertyAsInt("max-request-line-size", 8192));
            httpSettings.setMaxRequestBodySize(properties.getPropertyAsInt("max-request-body-size", 5242880));
        }
        else //if we use a shared server, we have to use as such HttpProtocolSettings
        {
            // With a shared server, endpoint values for these five keys are ignored. Each key that
            // is present logs one warning, and only when warn logging is enabled.
            boolean warn = Log.isWarn();
            String[] propertiesToCheck = new String[]{"cross-domain-path", "session-cookie-name", "session-timeout-minutes", 
                    "max-request-line-size", "max-request-body-size"};
            String propName = null;
            
            //As we use a shared server make sure the user does not define any of the general properties 
            //define at the shared level on the endpoint
            for (int i = 0, n = propertiesToCheck.length; i < n; i++)
            {
                propName = propertiesToCheck[i];
                if (properties.getPropertyAsString(propName, null) != null && warn)
                    log.warn(propName + " for endpoint '" + id + "' cannot be defined at the endpoint level when using a shared server; " +
                    		"Define all general Http protocol related properties within a 'http' config element section for the shared server.");
            }
            
            //Retrieve the settings from the socket server
            setProtocolSettings((HttpProtocolSettings)getSocketServer().getProtocolSettings("http"));
        }

        // This is read in both server modes, but only when properties is non-empty.
        loginAfterDisconnect = properties.getPropertyAsBoolean("login-after-disconnect", false);
    }

    //--------------------------------------------------------------------------
    //
    // Methods - Overridden methods from FlexEndpoint
    //
    //--------------------------------------------------------------------------
    
    /** {@inheritDoc} */
    @Override
    public void in(MessageContext messageContext)
    {
        // Precondition: messageContext is an AmfMessageContext. The cast comes before the try, so
        // a mismatch is not routed to the in-error handler.
        final AmfMessageContext amfMessageContext = (AmfMessageContext)messageContext;
        final ActionContext context = amfMessageContext.getActionContext();
        try
        {
            // Extract the request message from the AMF body.
            MessageBody request = context.getRequestMessageBody();
            Message inMessage = request.getDataAsMessage();
            amfMessageContext.setRequestMessage(inMessage);
            setupFlexClient(inMessage);

            // Set a clientId for the request msg & FU to reply with.
            if (inMessage.getClientId() == null)
            {
                // No clientId is assigned for poll commands.
                if (!(inMessage instanceof CommandMessage) || ((CommandMessage)inMessage).getOperation() != CommandMessage.POLL_OPERATION)
                {
                    Object clientId = UUIDUtils.createUUID();
                    inMessage.setClientId(clientId);
                }
            }
            
            if (inMessage instanceof CommandMessage)
            {
                CommandMessage command = (CommandMessage)inMessage;
                // getBodyCount counts the bodies of the whole AMF request, so a poll may wait only
                // when it is the sole body.
                if (command.getOperation() == CommandMessage.POLL_OPERATION)
                {
                    // Do not wait on a poll that is batched with other messages.
                    if (context.getRequestMessage().getBodyCount() != 1)
                        command.setHeader("DSSuppressPollWait", Boolean.TRUE);
                }
            }

            // Set up message performance info for the incoming message.
            if (context.isMPIenabled())
            {
                MessagePerformanceUtils.setupMPII(context, inMessage);
            }
            super.in(amfMessageContext);
        }
        catch (Throwable t)
        {
            // The cast assumes the context carries the default in-error handler.
            MessageContext.DefaultInErrorHandler inErrorHandler = (MessageContext.DefaultInErrorHandler)amfMessageContext.getInErrorHandler();
            inErrorHandler.handleError(t, this, amfMessageContext, "Client request could not be processed: ");
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void out(MessageContext messageContext)
    {
        // The base class runs first and provides the reply.
        super.out(messageContext);

        final AmfMessageContext amfMessageContext = (AmfMessageContext)messageContext;
        final Message inMessage = amfMessageContext.getRequestMessage();
        Message messageToReturn = amfMessageContext.getReplyMessage();
        final ActionContext context = amfMessageContext.getActionContext();
        final MessageBody response = amfMessageContext.getResponseMessageBody();
        // A reply flagged DSAsyncProessing is handed to handleAsyncNIOPoll. It then skips
        // performance data, small-message conversion and the filter chain.
        if (messageToReturn.headerExists("DSAsyncProessing"))
        {
            handleAsyncNIOPoll(amfMessageContext);
            return;
        }
        try
        {
            if (context.isRecordMessageSizes() || context.isRecordMessageTimes())
            {
                MessagePerformanceUtils.updateOutgoingMPI(context, inMessage, messageToReturn);
            }
            FlexSession session = FlexContext.getFlexSession();
            // Conversion happens only with a session that opts in and a non-legacy context at
            // version 3 or above. Every other case sends the full message.
            if ((session != null) && session.useSmallMessages() && !context.isLegacy() && (context.getVersion() >= 3))
            {
            	//If there is a session and its is using small messages we will transform the message 
            	//We will transform only for AMF3 
                messageToReturn = convertToSmallMessage(messageToReturn);
            }
            
            // Results and errors are handled differently in MX
            if (!(messageToReturn instanceof ErrorMessage))
                response.setReplyMethod("/onResult");
            else
                response.setReplyMethod("/onStatus");
            response.setData(messageToReturn);

            // A clone is installed, so any changes made while serializing the reply stay off the
            // endpoint's own context.
            SerializationContext.setSerializationContext((SerializationContext)serializationContext.clone());

            // Filters take it from here.
            batchProcessFilter.out(amfMessageContext);
        }
        catch (Throwable t)
        {
            MessageContext.DefaultOutErrorHandler outErrorHandler = (MessageContext.DefaultOutErrorHandler)amfMessageContext.getOutErrorHandler();
            outErrorHandler.handleError(t, this, amfMessageContext, "Client request could not be processed: ");
        }
    }

    //--------------------------------------------------------------------------
    //
    // Methods - Request handling
    //
    //--------------------------------------------------------------------------
    
    /**
     * Services an incoming HTTP request.
     */
    public void serviceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws HttpException
    {
        // This check runs outside the try. A SecurityException for a non-secure request to a
        // secure endpoint therefore reaches the caller instead of becoming a 500.
        validateRequestProtocol(request);

        try
        {
            MessageBroker broker = getMessageBroker();
            // The broker's thread locals must be set before setupFlexSession, which stores the
            // session in FlexContext.
            broker.initThreadLocals();
            FlexContext.setThreadLocalMessageBroker(broker);
            FlexContext.setMessageFromPeer(false);

            setupFlexSession(request, handler);
            internalServiceHttpRequest(request, handler);         
        }
        catch (Exception e)
        {
            if (Log.isError())
            {
                log.error("BaseNIOHTTPEndpoint with id '" + getId() + "' hit an unhandled exception servicing a request. " +
                		  "Returning a status code 500 and closing connection.", e);
            }
            handler.handleHttpException(request, new HttpException(500));
        }
        finally
        {
            // Runs on success and failure alike, so the next request on this thread starts with no
            // thread-local state.
            FlexContext.clearThreadLocalObjects();
        }
    }

    /**
     * Writes the HTTP response for a processed request.
     */
    public void sendHttpResponse(AsyncActionContext context)
    {
        HttpRequest request = context.getRequest();
        HttpResponse response = request.getResponse();
        HttpProtocolHandler handler = context.getProtocolHandler();
        NIOHTTPFlexSession session = context.getNIOHTTPFlexSession();

        // The cookie is added only to the response of the request that created the session.
        if ((session != null) && session.isNew())
        {
            Cookie sessionCookie = new Cookie(getProtocolSettings().getSessionCookieName(), session.getId());
            response.addCookie(sessionCookie);
        }

        if (isManaged())
        {
            // When the endpoint is managed, controller must be set, because byte counts are added
            // on every response.
            controller.addToBytesDeserialized(context.getDeserializedBytes());
            controller.addToBytesSerialized(context.getSerializedBytes());
        }
        
        try
        {
            // For any status other than 2, the buffered body is written. For status 2 no body is
            // written, only a redirect or a bare flush.
            if (context.getStatus() != 2)
            {
                if (addNoCacheHeaders)
                    addNoCacheHeadersToResponse(request, response);

                ByteArrayOutputStream outBuffer = context.getResponseOutput();

                response.addHeader("Content-Type", getResponseContentType());
                // Content-Length is always sent. It is 0 for an empty buffer, and then no body
                // bytes are copied.
                int contentLength = outBuffer.size();
                response.addIntHeader("Content-Length", contentLength);
                if (contentLength > 0)
                    outBuffer.writeTo(response.getOutputStream());
                response.flush();
            }
            else
            {
                if (redirectURL != null)
                {
                    // A 301 tells the client the resource has moved permanently to the Location
                    // URL.
                    response.setStatusCode(301);
                    response.addHeader("Location", redirectURL);
                    response.flush();
                }
                else
                {
                    response.flush();
                }
            }
        }
        catch (IOException e)
        {
            if (Log.isWarn())
            {
                log.warn("BaseNIOHTTPEndpoint hit an IO exception processing a request. Returning a status code 500 and " +
                		"closing connection.", e);
            }

            handler.handleHttpException(request, new HttpException(500));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void start()
    {
        // Calling start again is a no-op.
        if (isStarted())
            return;

        validateEndpointProtocol();

        // The token is derived from the cookie name. For example, the default AMFSessionId gives
        // ";AMFSessionId=". Both values are fixed at start, so later settings changes do not
        // affect session lookup.
        sessionCookieName = getProtocolSettings().getSessionCookieName();
        sessionToken = ";" + sessionCookieName + "=";

        // Register a local NIOHTTPFlexSessionProvider for this endpoint.
        FlexSessionManager sessionManager = getMessageBroker().getFlexSessionManager();

        // One provider per session manager is shared by every endpoint using NIOHTTPFlexSession.
        // An endpoint creates and registers one only when none is registered yet.
        sessionProvider = (NIOHTTPFlexSessionProvider)sessionManager.getFlexSessionProvider(NIOHTTPFlexSession.class);
        if (sessionProvider == null)
        {
            sessionProvider = new NIOHTTPFlexSessionProvider();
            sessionManager.registerFlexSessionProvider(NIOHTTPFlexSession.class, sessionProvider);
        }

        super.start();
    }

    /** {@inheritDoc} */
    @Override
    public void stop()
    {
        if (!isStarted())
            return;

        super.stop();

        // Only this endpoint's reference is dropped. The provider stays registered with the
        // session manager.
        sessionProvider = null;
    }

    //--------------------------------------------------------------------------
    //
    // Protected/Private Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * Adds appropriate cache headers for supported platforms.
     * 
     * @param request The current request.
     * @param response The response to modify headers on.
     */
    protected void addNoCacheHeadersToResponse(HttpRequest request, HttpResponse response)
    {
        String userAgent = request.getHeader("User-Agent");
        // The long Cache-Control value is used only for secure requests whose User-Agent contains
        // this token. All other requests get no-cache.
        if (request.isSecure() && userAgent != null && userAgent.indexOf("MSIE") != -1)
        {
            response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0, no-transform, private");
        }
        else
        {
            response.addHeader("Cache-Control", "no-cache");
        }

        // Stop caching on the client side.
        response.addDateHeader("Expires", 946080000000L);

        // Pragma is left out only for secure MSIE requests.
        if (!request.isSecure() || userAgent == null || userAgent.indexOf("MSIE") == -1)
            response.addHeader("Pragma", "no-cache");
    }

    /**
     * Creates a filter chain for async processing of requests.
     * @return The filter chain.
     */
    protected abstract AsyncAMFFilter createAsyncFilterChain();

    /**
     * Walks from the head of the chain via getNext and returns the first AsyncSerializationFilter,
     * or null if there is none. filterChain must be non-null.
     */
    protected AsyncSerializationFilter getSerializationFilterFromChain(AsyncAMFFilter filterChain)
    {
        AsyncAMFFilter filter = filterChain;
        do
        {
            if (filter instanceof AsyncSerializationFilter)
                return (AsyncSerializationFilter)filter;
        }
        while ((filter = filter.getNext()) != null);

        return null;
    }

    /**
     * Walks from the head of the chain via getNext and returns the first AsyncBatchProcessFilter,
     * or null if there is none. filterChain must be non-null.
     */
    protected AsyncBatchProcessFilter getBatchProcessFilterFromChain(AsyncAMFFilter filterChain)
    {
        AsyncAMFFilter filter = filterChain;
        do
        {
            if (filter instanceof AsyncBatchProcessFilter)
                return (AsyncBatchProcessFilter)filter;
        }
        while ((filter = filter.getNext()) != null);

        return null;
    }

    /**
     * Gets the response content type for this endpoint.
     * @return The response content type.
     */
    protected abstract String getResponseContentType();

    protected String getSecureProtocolScheme()
    {
        return "https";
    }

    protected String getInsecureProtocolScheme()
    {
        return "http";
    }
    
    /** {@inheritDoc} */
    @Override
    protected Message handleChannelDisconnect(CommandMessage disconnectCommand)
    {
        // Invalidate message clients of this endpoint and, if configured, the session.
        NIOHTTPFlexSession session = (NIOHTTPFlexSession)FlexContext.getFlexSession();
        // Precondition: the thread has a FlexClient and an NIOHTTPFlexSession, since neither is
        // null-checked. Only message clients bound to this endpoint are affected.
        FlexClient flexClient = FlexContext.getFlexClient();
        if (flexClient.isValid())
        {
            String endpointId = getId();
            for (MessageClient messageClient : flexClient.getMessageClients())
            {
                if (messageClient.getEndpointId().equals(endpointId))
                {
                    // we don't want to attempt any realtime push in this
                    // situation
                    messageClient.setClientChannelDisconnected(true);
                    // The disconnected flag is set before invalidate, as the comment above
                    // requires.
                    messageClient.invalidate();
                }
            }
        }
        if (session.isValid())
        {
            // The session is invalidated only when invalidate-session-on-disconnect was
            // configured. Otherwise it outlives the disconnect.
            if (isInvalidateSessionOnDisconnect())
            {
                session.invalidate(false);
            }      
        }

        return super.handleChannelDisconnect(disconnectCommand);
    }

    /**
     * Called when a reply is marked for async processing.
     */
    protected abstract void handleAsyncNIOPoll(AmfMessageContext messageContext);

    protected void internalServiceHttpRequest(HttpRequest request, HttpProtocolHandler handler) throws IOException
    {
        ActionContext context = new AsyncActionContext(request, handler, (NIOHTTPFlexSession)FlexContext.getFlexSession());
        // The chain is built on the first request and then reused. batchProcessFilter and
        // serializationFilter are assigned only here, so out relies on at least one request having
        // been serviced.
        if (filterChain == null)
        {
            filterChain = createAsyncFilterChain();
            batchProcessFilter = getBatchProcessFilterFromChain(filterChain);
            serializationFilter = getSerializationFilterFromChain(filterChain);
        }

        context.setRecordMessageSizes(isRecordMessageSizes());
        context.setRecordMessageTimes(isRecordMessageTimes());

        setThreadLocals(); // a clone of the serialization context, with the broker's deserialization validator
        filterChain.in(context);
    }

    /**
     * Sets up the FlexClient for the request and checks for duplicate NIO HTTP sessions.
     * If duplicates are found, they are invalidated and a DuplicateSessionException is thrown.
     * @param id the client Id.
     * @return the FlexClient for this client reference.
     */
    @Override
    public FlexClient setupFlexClient(String id)
    {
        // The duplicate check counts only NIOHTTPFlexSession instances among the client's
        // sessions. For example, sessions [NIO, other, NIO] reach a count of 2 at the third entry
        // and flag the request.
        FlexClient flexClient = super.setupFlexClient(id);
        boolean duplicateSessionDetected = FlexContext.getHttpRequest()
                .getAttribute(REQUEST_ATTR_DUPLICATE_SESSION_FLAG) != null;
        List<FlexSession> sessions = null;
        // No duplicate session detected so far.
        if (!duplicateSessionDetected)
        {
            sessions = flexClient.getFlexSessions();

            int n = sessions.size();
            if (n > 1)
            {
                int count = 0;
                for (int i = 0; i < n; i++)
                {
                    if (sessions.get(i) instanceof NIOHTTPFlexSession)
                    {
                        count++;
                    }
                    if (count > 1)
                    {
                        FlexContext.getHttpRequest().setAttribute(
                                REQUEST_ATTR_DUPLICATE_SESSION_FLAG, Boolean.TRUE);
                        duplicateSessionDetected = true;
                        break;
                    }
                }
            }
        }

        if (duplicateSessionDetected)
        {
            // When a duplicate is found, every NIO session of this client is invalidated,
            // including the current one, before the exception is thrown.
            if (sessions == null)
                sessions = flexClient.getFlexSessions();

            for (FlexSession session : sessions)
            {
                if (session instanceof NIOHTTPFlexSession)
                    session.invalidate();
            }

            DuplicateSessionException e = new DuplicateSessionException();
            e.setMessage(ERR_MSG_DUPLICATE_SESSIONS_DETECTED);
            throw e;
        }
        return flexClient;
    }

    /**
     * Looks up or creates a session and attaches the request object to it.
     * 
     * @param request
     *            The current request.
     */
    protected void setupFlexSession(HttpRequest request, HttpProtocolHandler handler)
    {
        NIOHTTPFlexSession session = null;
        String sessionId = null;
        // The first cookie with the configured name wins. Its value is used even if the provider
        // knows no such session.
        List<Cookie> cookies = request.getCookies();
        int n = cookies.size();
        for (int i = 0; i < n; i++)
        {
            Cookie cookie = cookies.get(i);
            if (cookie.getName().equals(sessionCookieName))
            {
                sessionId = cookie.getValue();
                session = sessionProvider.getSession(sessionId);
                break;
            }
        }

        // The URI is checked only when no session cookie was sent. A cookie with an unknown id
        // skips this check and leads to a new session.
        if (sessionId == null)
        {
            // Did not find the cookie used for an HTTP session id.
            // Check the request URI for a sessionId.
            String requestURI = request.getRequestURI();
            int qsIndex = requestURI.indexOf('?');
            if (qsIndex != -1)
                requestURI = requestURI.substring(0, qsIndex);

            // Everything after the token, up to the query string, is taken as the id. For example,
            // "/amf;AMFSessionId=abc?x=1" gives "abc".
            int sessionTokenIndex = requestURI.indexOf(sessionToken);
            if (sessionTokenIndex != -1)
            {
                sessionId = requestURI.substring(sessionTokenIndex + sessionToken.length());
                session = sessionProvider.getSession(sessionId);
            }
        }

        if (session == null)
        {
            // A new session is created when no id was found or the provider returned nothing for
            // it.
            session = sessionProvider.createSession(getProtocolSettings().getSessionTimeoutMinutes());
        }

        // The request is registered with the session before the session is published to
        // FlexContext for the rest of this thread's work.
        session.registerHttpRequest(request, handler);

        FlexContext.setThreadLocalSession(session);
    }

    /**
     * Validates that this request is semantically valid protocol wise
     * for this endpoint.
     * @param request The request.
     */
    protected void validateRequestProtocol(HttpRequest request)
    {
        boolean secureRequest = request.isSecure();

        // Only a non-secure request to a secure endpoint is rejected. Secure requests to a
        // non-secure endpoint pass.
        if (!secureRequest && isSecure())
        {
            flex.messaging.security.SecurityException se = new flex.messaging.security.SecurityException();
            se.setMessage(NONSECURE_PROTOCOL, new Object[] { getUrl() });
            throw se;
        }
    }
    
    /**
     * Extension of the ActionContext that provides additional properties needed for async processing.
     */
    public static class AsyncActionContext extends ActionContext
    {
        private static final long serialVersionUID = 8388441823590006161L;

        private final HttpRequest request;
        private final HttpProtocolHandler handler;
        private final NIOHTTPFlexSession session;
        /**
         * Tracks the number of outstanding messages for this request through the setter and
         * decrementMessageCount.
         */
        private int messageCount;
        
        public AsyncActionContext(HttpRequest request, HttpProtocolHandler handler, NIOHTTPFlexSession session)
        {
            this.request = request;
            this.session = session;
            this.handler = handler;
        }

        public HttpRequest getRequest()
        {
            return request;
        }

        public HttpProtocolHandler getProtocolHandler()
        {
            return handler;
        }

        public NIOHTTPFlexSession getNIOHTTPFlexSession()
        {
            return session;
        }

        public int getMessageCount()
        {
            return messageCount;
        }

        public void setMessageCount(int messageCount)
        {
            this.messageCount = messageCount;
        }

        public void decrementMessageCount()
        {
            messageCount--;
        }
    }
}
