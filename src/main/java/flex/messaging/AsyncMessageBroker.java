package flex.messaging;

import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.filters.AsyncMessageFilterChain;
import flex.messaging.filters.SyncMessageFilterChain;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.license.LicenseServiceImpl;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.GatewayService;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceException;
import flex.messaging.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The base class for Flex message brokers that support asynchronous message
 * delivery.
 */
public class AsyncMessageBroker extends MessageBroker implements MessageHandler
{

    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * Attribute that indicates the message broker is acting as an Edge Server.
     */
    public static final String EDGE_SERVER_ATTR = "edgeServer";

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final String AUTHENTICATION_SERVICE_ID = "authentication-service";

    /**
     * Written only while debug logging is on, so out() can read null for the service id when debug
     * was switched on between in() and out().
     */
    private static final String MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID = "serviceId";

    /**
     * Applied in start() only when the FlexClient timeout is unset and an RTMP endpoint is
     * present; 5000 ms is five seconds.
     */
    private static final long DEFAULT_RELIABLE_ASYNC_MESSAGE_BROKER_FLEX_CLIENT_TIMEOUT_MILLIS = 5000L;

    private static final int ERRMSG_NO_SERVICE_FOR_DEST = 10004;
    private static final int ERRMSG_SERVICE_CMD_NOT_SUPPORTED = 10451;
    private static final int EXCPMSG_LIMIT_EXCEEDED = 11152;
    private static final int ERRMSG_IPADDRESS_LIMIT_EXCEEDED = 11153;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an <code>AsyncMessageBroker</code> that manages the routing
     * of messages from Channels to Destinations.<br>
     * This constructor enables runtime management.
     */
    public AsyncMessageBroker()
    {
        // Management is on by default; the id stays null and the loader that loaded MessageBroker
        // is used.
        this(true);
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> that manages the routing
     * of messages from Channels to Destinations.
     * 
     * @param enableManagement
     *            Whether runtime management is supported for this
     *            <code>MessageBroker</code>.
     */
    public AsyncMessageBroker(boolean enableManagement)
    {
        this(enableManagement, null);
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> that manages the routing
     * of messages from Channels to Destinations.
     * 
     * @param enableManagement
     *            Whether runtime management is supported for this
     *            <code>MessageBroker</code>.
     * @param id
     *            Identifier for the <code>MessageBroker</code> instance.
     */
    public AsyncMessageBroker(boolean enableManagement, String id)
    {
        this(enableManagement, id, MessageBroker.class.getClassLoader());
    }

    /**
     * Constructs an <code>AsyncMessageBroker</code> that manages the routing
     * of messages from Channels to Destinations.
     * 
     * @param enableManagement
     *            Whether runtime management is supported for this
     *            <code>MessageBroker</code>.
     * @param id
     *            Identifier for the <code>MessageBroker</code> instance.
     * @param loader
     *            The <code>ClassLoader</code> for the thread that will start
     *            the broker.
     */    
    public AsyncMessageBroker(boolean enableManagement, String id, ClassLoader loader)
    {
        // The filter chain's field initializer has already run before this body, so the chain
        // exists when it is linked.
        super(enableManagement, id, loader);
        // Links the async chain both ways: inbound traffic leaves the chain into this broker, and
        // out() sends replies back through getPrev() into the chain.
        asyncFilterChain.setNext(this);
        this.setPrev(asyncFilterChain);
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private final AsyncMessageFilterChain asyncFilterChain = new AsyncMessageFilterChain();

    /**
     * Set only by callers; in() and out() use prev but never next.
     */
    private MessageHandler next;
    private MessageHandler prev;

    /**
     * Returns the asynchronous message filter chain.
     * 
     * @return The asynchronous message filter chain.
     */
    public AsyncMessageFilterChain getAsyncMessageFilterChain()
    {
        return asyncFilterChain;
    }

    /** @inheritDoc */
    public MessageHandler getNext()
    {
        return next;
    }

    /** @inheritDoc */
    public void setNext(MessageHandler value)
    {
        next = value;
    }

    /** @inheritDoc */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /** @inheritDoc */
    public void setPrev(MessageHandler value)
    {
        prev = value;
    }

    /**
     * @exclude Filter chain used for synchronous message and command routing.
     */
    private final SyncMessageFilterChain syncFilterChain = new SyncMessageFilterChain(this);

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the synchronous message filter chain.
     * 
     * @return The synchronous message filter chain.
     * @exclude
     */
    public SyncMessageFilterChain getSyncMessageFilterChain()
    {
        return syncFilterChain;
    }

    /**
     * Remembers the original flex client timeout of the underlying
     * <code>FlexClientManager</code> so we can restore it in the stop() method.
     */
    private long baseFlexClientTimeoutMillis = -1;
    
    /**
     * Synchronized because start() and stop() may run on different threads and the long field has
     * no other guard.
     */
    private synchronized long getBaseFlexClientTimeoutMillis()
    {
        return this.baseFlexClientTimeoutMillis;
    }
    
    private synchronized void setBaseFlexClientTimeoutMillis(long value)
    {
        this.baseFlexClientTimeoutMillis = value;
    }

    /** @inheritDoc */
    public void addEndpoint(Endpoint endpoint)
    {
        super.addEndpoint(endpoint);
        if (endpoint instanceof MessageHandler)
        {
            // Several endpoints can share the one async chain; the splitter keeps each endpoint
            // pointing at the chain's entry.
            EndpointSplitter.connect((MessageHandler)endpoint, asyncFilterChain);
        }
    }

    /** @inheritDoc */
    public void addService(Service service)
    {
        super.addService(service);
        if (service instanceof MessageHandler)
            ((MessageHandler)service).setPrev(this);
    }

    /**
     * Process messages sent from an Endpoint. Messages with commands and client
     * heartbeat messages are sent to the appropriate Service, responses are
     * sent back to the Endpoint.
     * 
     * @param context
     *            the MessageContext for this request
     */
    public void in(MessageContext context)
    {
        Message request = context.getRequestMessage();

        // Runs before routing, so a message rejected here never reaches a listener or a service.
        checkMessageId(request);

        CommandMessage command = null;
        if (request instanceof CommandMessage)
            command = (CommandMessage)request;

        Service service = null;

        try
        {
            Destination destination = getRegisteredDestination(request.getDestination());
            if (destination == null)
            {
                String destinationId = request.getDestination();

                // Allow listeners to perform auto-registration of the destination.
                Iterator<ServiceValidationListener> iter = getServiceValidationListenerIterator();
                while (iter.hasNext())
                {
                    ServiceValidationListener listener = iter.next();
                    listener.validateDestination(destinationId);
                }

                // Looked up again because a listener may have registered the destination as a side
                // effect.
                destination = getRegisteredDestination(destinationId);
                if (destination == null && command != null)
                {
                    int operation = command.getOperation();
                    // Allow login / logout commands without a destination; they go to the authentication service.
                    if (operation == CommandMessage.LOGIN_OPERATION || operation == CommandMessage.LOGOUT_OPERATION)
                        service = getServices().get(AUTHENTICATION_SERVICE_ID);
                }
            }

            // Identify the Service to route the message to
            service = (destination != null) ? destination.getService() : service;
            // Reached when no destination was found and the command was not login or logout.
            if (service == null)
            {
                // only some commands support no destination
                if (command != null && command.getOperation() == CommandMessage.CLIENT_PING_OPERATION)
                {
                    // Client ping without a destination, so just acknowledge it.
                    context.setReplyMessage(new AcknowledgeMessage());
                    // The ping reply goes out through this broker's out(), which can attach the
                    // config and id headers.
                    context.doOut(this);
                    return;
                }
                MessageException lme = new MessageException();
                lme.setMessage(ERRMSG_NO_SERVICE_FOR_DEST, new Object[] { request.getDestination() });
                throw lme;
            }

            if (Log.isDebug())
            {
                Log.getLogger(getLogCategory(request)).debug("Before invoke service: " + service.getId() + StringUtils.NEWLINE + "  inbound message: " + request + StringUtils.NEWLINE);
                // Only recorded for the debug line that out() logs.
                context.setAttribute(MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID, service.getId());
            }

            // Destination specific validation only applies when a destination is assigned.
            if (destination != null)
                inspectOperation(request, destination);

            // Remove endpoint validation header to avoid unnecessary processing
            if (request.headerExists(Message.VALIDATE_ENDPOINT_HEADER))
                request.getHeaders().remove(Message.VALIDATE_ENDPOINT_HEADER);

            // Extract remote credentials from the message.
            extractRemoteCredentials(service, request);

            // Invoke message or command.
            if (service instanceof MessageHandler)
            {
                // Handed pipeline processing off to service
                context.doIn((MessageHandler)service);
                // The service is now in charge of sending the reply; doing out() here as well
                // would reply twice.
                return;
            }

            Object result;
            if (command == null)
            {
                // Route message to service
                result = service.serviceMessage(request);
            }
            else
            {
                try
                {
                    // Route command to service
                    result = service.serviceCommand(command);
                }
                catch (UnsupportedOperationException e)
                {
                    ServiceException se = new ServiceException();
                    se.setMessage(ERRMSG_SERVICE_CMD_NOT_SUPPORTED, new Object[] { service.getClass().getName() });
                    throw se;
                }
                catch (flex.messaging.security.SecurityException se)
                {
                    // Only the authentication service turns a security failure into an error
                    // reply; for any other service the failure goes on to the outer handler.
                    if (!service.getId().equals("authentication-service"))
                        throw se;

                    result = se.createErrorMessage();
                    if (Log.isDebug())
                    {
                        Log.getLogger("Message.General").debug(
                            "Authentication operation failed: " + se.toString() + StringUtils.NEWLINE +
                            "  inbound message: " + command + StringUtils.NEWLINE +
                            "  reply: " + result);
                    }
                }
            }

            // A reply that is already a message keeps its own type; any other result, including
            // null, becomes the body of an acknowledgement.
            if (result instanceof AsyncMessage)
            {
                context.setReplyMessage((AsyncMessage)result);
            }
            else
            {
                // Sync service returned a non-async message, wrap it in an acknowledge message.
                AcknowledgeMessage ack = new AcknowledgeMessage();
                ack.setBody(result);
                context.setReplyMessage(ack);
            }

            context.doOut(this);
        }
        catch (Throwable t)
        {
            // Errors from routing or invoking the service are reported back through the previous handler.
            MessageContext.DefaultInErrorHandler inErrorHandler = (MessageContext.DefaultInErrorHandler)context.getInErrorHandler();
            // The cast assumes the inbound handler was not replaced with a different type; a
            // custom handler would raise ClassCastException here.
            inErrorHandler.handleError(
                t,
                getPrev(),
                context,
                "Error invoking service '" + (service == null ? "(unknown)" : service.getId()) + "': ");
        }
    }

    /**
     * Routes outbound objects to the appropriate Endpoint. Can send, set reply
     * messages on or ignore responses to command messages.
     * 
     * @param context
     *            the MessageContext for this request
     */
    public void out(MessageContext context)
    {
        Message requestMessage = context.getRequestMessage();
        if (requestMessage instanceof CommandMessage)
        {
            CommandMessage command = (CommandMessage)requestMessage;
            int operation = command.getOperation();
            if (operation == CommandMessage.CLIENT_PING_OPERATION || operation == CommandMessage.LOGIN_OPERATION)
            {
                // This expects a reply already set; a ping or login reply is set before out()
                // runs.
                AsyncMessage reply = context.getReplyMessage();
                // Client wants us to include our services configuration.
                Boolean needsConfig = (Boolean)command.getHeader("DSNeedsConfig");
                if (needsConfig != null && needsConfig.booleanValue())
                {
                    ConfigMap serverConfig = describeServices(context.getEndpoint());
                    // An empty config map is not sent, so the reply body stays as the service set
                    // it.
                    if (serverConfig.size() > 0)
                        reply.setBody(serverConfig);
                }

                // Only report a messaging version if the endpoint has one.
                double msgVersion = context.getEndpoint().getMessagingVersion();
                // A version of zero or below means none, and no header is added.
                if (msgVersion > 0)
                    reply.setHeader("DSMessagingVersion", new Double(msgVersion));

                FlexClient flexClient = FlexContext.getFlexClient();
                if (flexClient != null)
                    reply.setHeader("DSId", flexClient.getId());
            }
        }

        if (Log.isDebug())
        {
            String debugServiceResult = Log.getPrettyPrinter().prettify(context.getReplyMessage());
            String serviceId = (String)context.getAttribute(MESSAGE_CONTEXT_ATTR_KEY_SERVICE_ID);
            Log.getLogger(getLogCategory(context.getRequestMessage())).debug("After invoke service: " + serviceId + StringUtils.NEWLINE + "  reply: " + debugServiceResult + StringUtils.NEWLINE);
        }

        // Replies go back along the prev link, into the async filter chain.
        context.doOut(getPrev());
    }

    /**
     * @exclude
     * Checks that licensed clients are using the expected reported IP
     */
    public void validateClient()
    {
        checkDeveloperRestrictions();
    }

    /**
     * Routes the message to the registered Service.
     * 
     * @param message
     *            the message to be routed
     * @param endpoint
     *            the endpoint that received the message and sent it to the Message Broker
     * @return the response from the dest
     */
    public AcknowledgeMessage routeMessageToService(Message message, Endpoint endpoint)
    {
        validateClient();
        // With no sync filters the chain is skipped entirely and the base routing is used.
        if (syncFilterChain.isEmpty())
            return super.routeMessageToService(message, endpoint);

        // The cast assumes the filters return an AcknowledgeMessage for a plain message.
        return (AcknowledgeMessage)syncFilterChain.filterRequest(message, endpoint);
    }

    /**
     * @exclude
     * Resolves the message to the registered Service.
     * 
     * @param message
     *            the message to be routed
     * @param endpoint
     *            the endpoint that received the message and sent it to the Message Broker
     * @return the response from the dest
     */
    public AcknowledgeMessage filteredRouteMessageToService(Message message, Endpoint endpoint)
    {
        // The end point of the sync filter chain; calling routeMessageToService from here would
        // enter the chain again.
        return super.routeMessageToService(message, endpoint);
    }

    /**
     * Routes a command to the registered Service.
     * 
     * @param command
     *            the CommandMessage to be routed
     * @param endpoint
     *            the endpoint that received the message and sent it to the
     *            MessageBroker
     * @return the response from the destination
     */
    public AsyncMessage routeCommandToService(CommandMessage command, Endpoint endpoint)
    {
        validateClient();
        if (syncFilterChain.isEmpty())
            return super.routeCommandToService(command, endpoint);

        return syncFilterChain.filterRequest(command, endpoint);
    }

    /**
     * @exclude
     * Resolves the command to the registered Service.
     * 
     * @param command
     *            the CommandMessage to be routed
     * @param endpoint
     *            the endpoint that received the message and sent it to the MessageBroker
     * @return the response from the destination
     */
    public AsyncMessage filteredRouteCommandToService(CommandMessage command, Endpoint endpoint)
    {
        // The end point of the sync filter chain for commands; it bypasses the filters to avoid
        // re-entry.
        return super.routeCommandToService(command, endpoint);
    }

    /**
     * Starts the broker and its filter chains.
     */
    public void start()
    {
        // Set before the chains and services start, so they can see the edge server attribute.
        if (getServiceByType(GatewayService.class.getName()) != null)
            setAttribute(EDGE_SERVER_ATTR, Boolean.TRUE);

        asyncFilterChain.start();
        syncFilterChain.start();

        // Chains start before the base broker, and stop() shuts them down in the reverse order.
        super.start();

        // When no FlexClient timeout is configured and an RTMP endpoint exists,
        // apply a short default FlexClient timeout.
        if ((getFlexClientSettings() == null) || (getFlexClientSettings().getTimeoutMinutes() == -1))
        {
            // Only the first RTMP endpoint matters; one match is enough to set the shorter
            // timeout.
            Iterator<Map.Entry<String,Endpoint>> iter = getEndpoints().entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String,Endpoint> entry = iter.next();
                if (entry.getValue() instanceof RTMPEndpoint)
                {
                    FlexClientManager flexClientManager = getFlexClientManager();
                    // The current timeout is saved so that stop() can put it back.
                    setBaseFlexClientTimeoutMillis(flexClientManager.getFlexClientTimeoutMillis());
                    flexClientManager.setFlexClientTimeoutMillis(DEFAULT_RELIABLE_ASYNC_MESSAGE_BROKER_FLEX_CLIENT_TIMEOUT_MILLIS);
                    break;
                }
            }
        }
    }

    /** @inheritDoc */
    public void stop()
    {
        // Put back before super.stop() so the manager has its configured value again while
        // shutting down.
        long timeoutMillis = getBaseFlexClientTimeoutMillis();
        if (timeoutMillis != -1)
            getFlexClientManager().setFlexClientTimeoutMillis(timeoutMillis);
        super.stop();
        syncFilterChain.stop();
        asyncFilterChain.stop();
        removeAttribute(EDGE_SERVER_ATTR);
    }

    /**
     * Checks request IP against the developer license restrictions.
     */
    private void checkDeveloperRestrictions()
    {
        LicenseServiceImpl licenseService = LicenseServiceImpl.getLicenseService();
        if (licenseService.isDeveloper() == true)
        {
            HttpServletRequest req = FlexContext.getHttpRequest();
            if (req == null || req instanceof StandInHttpServletRequest)
                return;

            String address = req.getRemoteAddr();
            if (address != null && !licenseService.isValidIP(address))
            {
                MessageException ex = new MessageException();
                // The detailed message, with the allowed IP, goes only to the log; it is then
                // replaced so the thrown error carries only the shorter text.
                ex.setMessage(EXCPMSG_LIMIT_EXCEEDED, new Object[]{ this.id, address, licenseService.getAllowedIp() });
                Log.getLogger("Configuration").error(ex.getMessage());
                ex.setMessage(ERRMSG_IPADDRESS_LIMIT_EXCEEDED);
                throw ex;
            }
        }
    }

    /**
     * Helper class to connect endpoints to the asynchronous filter chain.
     */
    static class EndpointSplitter implements MessageHandler
    {
        /**
         * prev is the new endpoint and next is the chain entry. The entry's prev is not changed
         * when a splitter already stands in front of it, because the splitter throws on get and
         * set prev.
         */
        public static void connect(MessageHandler prev, MessageHandler next)
        {
            MessageHandler oldPrev = next.getPrev();
            if (oldPrev == null)
            {
                // Use the simplest setup.
                prev.setNext(next);
                // With a single endpoint the chain replies to it directly, with no splitter in
                // between.
                next.setPrev(prev);
            }
            else if (oldPrev instanceof EndpointSplitter)
            {
                // use the existing setup.
                prev.setNext(oldPrev);
            }
            else
            {
                // the splitter is added before the original start node.
                EndpointSplitter splitter = new EndpointSplitter();
                // The second endpoint adds one splitter in front of the chain; the first endpoint
                // and the new one both point at it.
                splitter.setNext(next);
                next.setPrev(splitter);
                oldPrev.setNext(splitter);
                prev.setNext(splitter);
            }
        }

        private MessageHandler next;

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
            // A splitter serves many endpoints, so it has no single prev; out() uses the endpoint
            // stored in the context.
            throw new UnsupportedOperationException();
        }

        public void setPrev(MessageHandler value)
        {
            throw new UnsupportedOperationException();
        }

        public void in(MessageContext context)
        {
            context.doIn(getNext());
        }

        public void out(MessageContext context)
        {
            // Sends the reply to the endpoint that took the request, whichever endpoint that was.
            context.doOut(context.getEndpoint());
        }
    }
}
