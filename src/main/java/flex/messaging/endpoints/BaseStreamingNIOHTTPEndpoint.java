package flex.messaging.endpoints;

import flex.messaging.AmfMessageContext;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.MessageException;
import flex.messaging.client.EndpointPushHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.client.UserAgentSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.util.UUIDUtils;
import flex.messaging.util.UserAgentManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for NIO HTTP endpoints that support streaming connections.
 */
public abstract class BaseStreamingNIOHTTPEndpoint extends BaseNIOHTTPEndpoint
{
    /**
     * A single ascii '0' character; written as the zero-length chunk that ends a stream.
     */
    private final static byte BYTE_ZERO = 0x30;

    /**
     * The CR/LF line separator used in the chunk encoding.
     */
    private static final byte[] BYTES_CRLF = {0x0D, 0x0A};

    /**
     * The query parameter name we use to determine whether a request is streaming or not.
     */
    private static final String COMMAND_PARAM_NAME	= "command";

    /**
     * The query parameter name we use to determine the streaming id to close.
     */
    private static final String STREAM_ID_PARAM_NAME	= "streamId";

    /**
     * The command we use to determine a streaming request is an open request.
     */
    private static final String OPEN_COMMAND = "open";

	/**
	 * The command we use to determine a streaming request is a close request.
	 */
	private static final String CLOSE_COMMAND = "close";

	/**
	 * The period in ms within which we send heartbeat packets when a streaming client is otherwise
	 * not receiving regular messages being pushed from the server.
	 */
	private static final String PROPERTY_SERVER_TO_CLIENT_HEARTBEAT_MILLIS	= "server-to-client-heartbeat-millis";
	private static final int DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS = 5 * 1000; // 5 seconds

    /**
     * Returns the heartbeat period in ms within which we send heartbeat packets
     * to streaming clients.
     *
     * @return the period at which to send streaming heartbeats, in ms.
     */
	public long getServerToClientHeartbeatMillis()
	{
		return serverToClientHeartbeatMillis;
	}

	/**
	 * Sets the heartbeat period in ms within which we send heartbeat packets
	 * to streaming clients. Negative values are treated as 0.
	 *
	 * @param serverToClientHeartbeatMillis the period at which to send streaming heartbeats,
	 *                                      in ms.
	 */
	public void setServerToClientHeartbeatMillis(long serverToClientHeartbeatMillis)
	{
		// blockAssignmentWhileStarted is expected to throw, so the period cannot change while
		// streams already use it.
		if (isStarted())
		{
			blockAssignmentWhileStarted("serverToClientHeartbeatMillis");
		}

		if (serverToClientHeartbeatMillis < 0)
		{
			serverToClientHeartbeatMillis = 0;
		}
		this.serverToClientHeartbeatMillis = serverToClientHeartbeatMillis;
	}

	/**
	 * Returns a count of the current number of clients streaming for this endpoint.
	 *
	 * @return a count of the number of clients streaming for this endpoint.
	 */
	public int getStreamingClientsCount()
	{
		return currentStreamingRequests.size();	// no synch necessary on ConcurrentHashMap
	}

    //--------------------------------------------------------------------------
    //
    // Private Properties
    //
    //--------------------------------------------------------------------------

	// the period in ms within which we send heartbeat packets to streaming clients when not
	// otherwise sending messages...
	private long serverToClientHeartbeatMillis = DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS;

    /**
     * Tracks the streaming requests currently in flight for streaming clients.
     */
    private ConcurrentHashMap<String, EndpointPushHandler> currentStreamingRequests;

	/**
	 * While the endpoint is started we keep this timer running; it is used to send
	 * regular heartbeats to streaming clients when not actively sending them messages.
	 */
	private Timer heartbeatTimer;

    /**
     * Matches user-agents to their streaming settings.
     */
	protected UserAgentManager userAgentManager = new UserAgentManager();

    //--------------------------------------------------------------------------
    //
    // Public Constructor
    //
    //--------------------------------------------------------------------------

	/**
     * Constructs a non-managed NIO endpoint.
	 */
	public BaseStreamingNIOHTTPEndpoint()
	{
		this(false);
	}

    /**
     * Constructs a NIO endpoint.
     *
     * @param enableManagement <code>true</code> if the endpoint should be manageable; otherwise <code>false</code>.
     */
    public BaseStreamingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

	/**
	 * @exclude
	 *
	 * Initializes the endpoint with the properties.
	 * @param id The id of the endpoint.
	 * @param properties Properties used to customize the endpoint.
	 */
	@Override
	public void initialize(String id, ConfigMap properties)
	{
		super.initialize(id, properties);

		if (properties != null && properties.size() != 0)
		{
			// if our endpoint has streaming specific properties, process them here.
    		setServerToClientHeartbeatMillis(properties.getPropertyAsLong(PROPERTY_SERVER_TO_CLIENT_HEARTBEAT_MILLIS,
    				DEFAULT_SERVER_TO_CLIENT_HEARTBEAT_MILLIS));

    		// and let the UserAgentManager process any relevant settings recognized...
			UserAgentManager.setupUserAgentManager(properties, userAgentManager);
		}
		else
		{
			// if no properties are configured, we simply setup non-ua-aware defaults
    		UserAgentManager.setupUserAgentManager(null, userAgentManager);
		}
	}

    /**
	 * @exclude
     * Starts the endpoint along with the heartbeat timer used for streaming connections.
     */
    @Override
	public void start()
    {
        if (isStarted())
		{
            return;
        }

        super.start();

		// start the timer; it is cancelled when this endpoint stops.
		heartbeatTimer = new Timer(true);
		// name the timer thread after this endpoint.
		heartbeatTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Runs once on the timer thread itself, because only that thread can be renamed
				// from inside a task.
				Thread.currentThread().setName("StreamingEndpoint-" + getId() + "-ConnectionHeartbeatTimer");
			}
		}, 0);

    	currentStreamingRequests = new ConcurrentHashMap<String, EndpointPushHandler>();
    }

    /**
	 * @exclude
	 * Stops the endpoint, cancels the heartbeat timer and closes all open streaming connections.
     */
    @Override
	public void stop()
    {
        if (!isStarted())
		{
            return;
        }

		// cancel the timer; this is a singular heart-beat timer shared by all streaming connections.
		heartbeatTimer.cancel();
		heartbeatTimer = null;

        super.stop();

		// The map is still set here, so each handler's close removes its own entry while this loop
		// iterates the ConcurrentHashMap values safely.
		for (EndpointPushHandler handler : currentStreamingRequests.values())
    	{
    		handler.close();
    	}
    	currentStreamingRequests = null;
    }

    /**
     * Adds performance information to the message. The method adds both the request and the response addition
     * to the provided message.
     *
     * @param message The message where the performance information is added.
     */
    protected void addPerformanceInfo(Message message)
    {
        MessagePerformanceInfo mpiOriginal = MessagePerformanceUtils.getMPII(message);
        if (mpiOriginal == null)
        {
            return;
        }
        MessagePerformanceInfo mpip = null;
        // Work is done on a clone so the inbound info moves to the message's MPIP slot and the
        // original stays in the request context; the original gets the serialization overhead too.
        mpip = (MessagePerformanceInfo) mpiOriginal.clone();

        try
        {
            MessagePerformanceUtils.setMPIP(message, mpip);
            MessagePerformanceUtils.setMPII(message, null);
        }
        catch (Exception e)
        {
            if (Log.isDebug())
                log.debug("MPI exception while streaming the message: " + e.toString());
        }

        // setup the outbound info...
        MessagePerformanceInfo mpio = new MessagePerformanceInfo();
        if (mpip.recordMessageTimes)
        {
            mpio.sendTime = System.currentTimeMillis();
            mpio.infoType = "OUT";
        }

        // mark the message as pushed by the server.
        mpio.pushedFlag = true;

        // and, place the MPIO in the message
        MessagePerformanceUtils.setMPIO(message, mpio);

        // lastly, if message sizes should be recorded, determine the message size and
        // update the overheads and send time.
        if (mpip.recordMessageSizes)
        {
            try
            {
                long serializationOverhead = System.currentTimeMillis();

                mpio.messageSize = getMessageSizeForPerformanceInfo(message);

                if (mpip.recordMessageTimes)
                {
                    // Time spent measuring the serialized size is charged as overhead, and the
                    // send time is taken again afterwards.
                    serializationOverhead = System.currentTimeMillis() - serializationOverhead;

                    // update overheads of running times:
                    mpip.addToOverhead(serializationOverhead);
                    mpiOriginal.addToOverhead(serializationOverhead);

                    // and update our send time again taking into account serialization
                    // side effects on overall request time
                    mpio.sendTime = System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
                log.debug("MPI exception while streaming the message: " + e.toString());
            }
        }
    }

    /**
     * Returns the size of the AMF message in bytes.
     *
     * @param message The message that should be serialized
     * @return The size of the serialized message.
     */
    protected long getMessageSizeForPerformanceInfo(Message message)
    {
        // Returning 0 here means message sizes are recorded as 0 unless a subclass serializes the
        // message.
        return 0;
    }

    // Poll requests are not supported.  
    @Override
    protected Message handleFlexClientPollCommand(FlexClient flexClient, CommandMessage pollCommand)
    {
        MessageException me = new MessageException();
        me.setMessage(10034);
        me.setDetails(10034);
        me.setCode("Server.PollNotSupported");
        throw me;
    }

	/**
	 * Handles 'close' commands targeting currently open streaming channels.
	 *
	 * @param request          The HTTP request.
	 * @param handler          Handler for the protocol used on this streaming connection; may require chunked response encoding
	 *                         to allow streaming clients to stay connected.
	 * @param flexClient       the FlexClient sending a 'close' command.
	 * @param streamId		id of the stream which needs to be closed.
	 */
    protected void handleFlexClientStreamingCloseRequest(final HttpRequest request,
    													final HttpProtocolHandler handler,
														final FlexClient flexClient,
														final String streamId)
    		throws IOException
    {
    	// A null stream id leaves the request unanswered here.
    	if (streamId != null)
    	{
    		try
    		{
        		StreamHandler pushHandler = (StreamHandler)flexClient.getEndpointPushHandler(getId());
        		// Only closes the stream when the id matches the one currently registered for this
        		// client on this endpoint, so an old close cannot end a newer stream.
        		if (pushHandler != null && pushHandler.getStreamId().equals(streamId))
        		{
        			pushHandler.close();
        		}
    			// The connection carrying the close command is itself ended, whether or not a
    			// stream matched.
    			HttpResponse response = request.getResponse();
			    response.flush();
	            handler.shutdown();
    		}
    		catch (Exception e)
    		{
    			if (Log.isError())
    			{
    				log.error("BaseStreamingNIOHTTPEndpoint hit an Exception processing"
    					+  " a streaming 'close' command. Returning a status code 500 and"
    					+  " closing connection.",
						e);
    			}
    			handler.handleHttpException(request, new HttpException(500));
    		}
    	}
    }

	/**
	 * Handles 'open' commands received over streaming channels.
	 *
	 * @param request          The HTTP request.
	 * @param handler          Handler for the protocol used on this streaming connection; may require chunked response encoding
	 *                         to allow streaming clients to stay connected.
	 * @param flexClient       the FlexClient sending a 'open' command.
	 */
    protected void handleFlexClientStreamingOpenRequest(final HttpRequest request,
                                                        final HttpProtocolHandler handler,
                                                        final FlexClient flexClient)
    	throws IOException
    {
        FlexSession session = FlexContext.getFlexSession();

        if (session.canStream)
        {
			int kickStartBytes = -1;
			byte[] kickStartBytesToStream = null;

		    String userAgentValue = request.getHeader("User-Agent");
			UserAgentSettings agentSettings = userAgentManager.match(userAgentValue);

			if (agentSettings != null)
			{
				synchronized(session)
				{
					// apply the user-agent's connection limit to the session...
					session.maxConnectionsPerSession = agentSettings.getMaxStreamingConnectionsPerSession();
				}

				kickStartBytes = agentSettings.getKickstartBytes();

                // perform setup of the kick-start-bytes here...
                if (kickStartBytes > 0)
                {
                    // see how many bytes will be needed for the chunk header...
                    int chunkLengthHeaderSize = Integer.toHexString(kickStartBytes).getBytes("ASCII").length;
                    // get length of first and third rows of chunk header or footer (all CR/LF's)
                    int chunkOverhead = chunkLengthHeaderSize + 2 + 2; // (only 1 of the 2 chunks header/footer)...
                    // and now calculate the net kickstart byte stream length
                    int minimumKickstartBytes = kickStartBytes - chunkOverhead;
                    // if the overhead would leave nothing, fall back to the configured value
                    minimumKickstartBytes = (minimumKickstartBytes > 0) ? minimumKickstartBytes : kickStartBytes;
                    kickStartBytesToStream = new byte[minimumKickstartBytes];
                    Arrays.fill(kickStartBytesToStream, (byte) 0);
                }
			}

			boolean allowStream;

			// now process this connection...derive state to confirm if we
			// can actually honour this user-agent's 'max-stream-per-session' specification.
			synchronized(session)
			{
		        // Count is incremented before checking the limit so concurrent open requests on
		        // the same session each see the others; over-limit requests roll it back.
		        session.streamingConnectionsCount++;
				// Reaching the limit exactly still grants this stream but stops further ones by
				// clearing canStream. With maxConnectionsPerSession at 0 or below, every request
				// falls into the over-limit branch.
				if (session.streamingConnectionsCount == session.maxConnectionsPerSession)
				{
					allowStream = true;
					session.canStream = false;
				}
				else if (session.streamingConnectionsCount > session.maxConnectionsPerSession)
				{
					allowStream = false;
					session.streamingConnectionsCount--; // roll back to allowed value...
				}
				else
				{
					allowStream = true;
				}
			}

			if (!allowStream)
			{
				if (Log.isInfo())
				{
					log.info("Endpoint with id '" + getId() + "' cannot cannot grant streaming connection to FlexClient with id '" + flexClient.getId() +
						"' because " + "max-streaming-connections-per-session" +
						" limit of '" + session.maxConnectionsPerSession + (agentSettings != null ? "' for user-agent '" + agentSettings.getMatchOn() + "'" : "") + " has been reached.");
				}

				handler.handleHttpException(request, new HttpException(400));
				return;
			}

			StreamHandler streamHandler = null;
			try
			{
				streamHandler = new StreamHandler(flexClient, request, handler, kickStartBytesToStream);
			}
			catch (MessageException me)
			{
				// reverse settings we may have altered a few lines ago...
				synchronized(session)
				{
					session.streamingConnectionsCount--;
					// Undoes the increment above; canStream is recomputed rather than set true
					// because other streams may still hold the session at its limit.
					session.canStream = session.streamingConnectionsCount < session.maxConnectionsPerSession;
				}

				// since creating a StreamHandler can generate a 10033 dupe StreamHandler error, we check and remap the Exception if one is caught
				// to a 400 Bad Request.
				if (me.getNumber() == 10033)
				{
					if (Log.isWarn())
					{
						log.warn("Endpoint with id '" + getId() + "' received a duplicate streaming connection"
                            + " request from, FlexClient with id '" + flexClient.getId() + "'. Faulting request.");
					}
					handler.handleHttpException(request, new HttpException(400));
					return;
				}


				throw me;
			}

			// The constructor closes the handler on an IO error; there is nothing left to track then.
			if (streamHandler.closed)
			{
				return;
			}

			// Registered as a listener before being tracked and scheduled, so a closed connection
			// calls close(), which removes it from the map and cancels the timer task.
			handler.addListener(streamHandler);
	        // cache the stream for this channel...
	    	currentStreamingRequests.put(streamHandler.getStreamId(), streamHandler);

			// and if we are good so far, fire up the streaming heartbeat timer on this channel...
			long period = streamHandler.getHeartbeatMillis();
			// The first heartbeat check runs one period after opening, then every period.
			// Timer.schedule rejects a period of 0, which the setter allows, so no heartbeat is scheduled then.
			if (period > 0)
			{
				heartbeatTimer.schedule(streamHandler, period, period);
			}

			if (Log.isDebug())
			{
				Log.getLogger("Endpoint.FlexSession")
					.info("Number of streaming clients for FlexSession with id '" +
						session.getId() + "' is " + session.streamingConnectionsCount + ".");
			}

			if (Log.isDebug())
			{
				log.debug("Number of streaming clients for endpoint with id '" + getId() +
					"' is " + getStreamingClientsCount() + ".");
			}
        }
        else
		{
            if (Log.isInfo())
			{
                log.info("Endpoint with id '" + getId() + "' cannot grant streaming connection to FlexClient with id '" + flexClient.getId() +
                    "' because the " + "max-streaming-connections-per-session" +
                    " limit of '" + session.maxConnectionsPerSession + "' has been reached.");
            }

			handler.handleHttpException(request, new HttpException(400));
        }
    }

    @Override
    protected void handleAsyncNIOPoll(AmfMessageContext amfMessageContext)
    {
        // Async polling is not supported by streaming endpoints.
        throw new UnsupportedOperationException();
    }

	// Handles requests made to this endpoint; requests whose url contains a '?command' query
	// parameter are streaming 'open' or 'close' requests, all others go to the superclass.
	@Override
    protected void internalServiceHttpRequest(HttpRequest request, HttpProtocolHandler handler)
    	throws IOException
    {
        // The test only checks that "?command" appears somewhere in the URI; the value is parsed
        // later.
        if (request.getRequestURI().indexOf("?" + COMMAND_PARAM_NAME) != -1)
        {
            // this is a streaming request; process it...
            serviceStreamingRequest(request, handler);
        }
        else
        {
            // else let the superclass handle it as it handles vanilla push and request messages.
            super.internalServiceHttpRequest(request, handler);
        }
    }

	/**
	 * Called when a streaming command is received on a NIO endpoint.
	 *
	 * @param request the underlying HttpRequest for the command
	 * @param handler the HttpProtocolHandler to use to complete the request, or shutdown connection if necessary.
	 */
    protected void serviceStreamingRequest(HttpRequest request, HttpProtocolHandler handler)
    	throws IOException
    {
		// Chunked transfer encoding, which all streaming writes rely on, needs HTTP/1.1.
		if (!request.getHttpVersion().equals("HTTP/1.1"))
		{
		    if (Log.isWarn())
		    {
		        log.warn("Endpoint with id '" + this.getId() + "' cannot service the streaming request made with " + request.getHttpVersion() + ". Only HTTP/1.1 is supported.");
		    }

		    handler.handleHttpException(request, new HttpException(400));
		    return;
		}

    	String streamId = null;

        String command = null;

        String flexClientId = null;

        try
        {
	        // obtain the command
    	    String fullRequestURI = request.getRequestURI();
        	// Start index skips "?command=", i.e. the parameter name plus '?' and '='. indexOf
        	// returns -1 when no '&' follows, so substring throws and the request fails with 400
        	// below.
        	int startIndex = fullRequestURI.indexOf("?" + COMMAND_PARAM_NAME) + COMMAND_PARAM_NAME.length() + 2;
        	int endIndex = fullRequestURI.indexOf('&', startIndex);

        	command = fullRequestURI.substring(startIndex, endIndex);

			if (!command.equals(OPEN_COMMAND) && !command.equals(CLOSE_COMMAND))
			{
                // log an intuitive error message rather than just tossing a RuntimeException
			    if (Log.isError())
                {
			        log.error("Endpoint with id '" + this.getId() + "' cannot service the streaming request as the supplied command '" + command + "' is invalid.");
                }

                throw new RuntimeException();
			}
			
			if(command.equals(CLOSE_COMMAND))
			{
				// Searches the whole URI for "streamId", not only query parameters; it likewise
				// needs a following '&'.
				startIndex = fullRequestURI.indexOf(STREAM_ID_PARAM_NAME) + STREAM_ID_PARAM_NAME.length() + 1;
	        	endIndex = fullRequestURI.indexOf('&', startIndex);
	        	streamId = fullRequestURI.substring(startIndex, endIndex);
			}

			String requestBody = new String(request.getBody(), "ASCII");

			// the posted body is expected to be of the form "DSId=<flexClientId>".
			 startIndex = requestBody.indexOf('=');
			 int namePortionLength = startIndex;
			 String name = requestBody.substring(0, namePortionLength);
			 startIndex++;
			 // format value (FlexClientId) string...
			 flexClientId = URLDecoder.decode(requestBody.substring(startIndex), "ASCII");
			 if (!(name.equals("DSId") && flexClientId.length() != 0))
			 {
			     if (Log.isError())
                 {
			         log.error("Endpoint with id '" + getId() + "' cannot service the streaming request as no FlexClient id has been supplied in the request.");
                 }

                 throw new RuntimeException();
			 }
        }
        catch (RuntimeException e)
        {
            handler.handleHttpException(request, new HttpException(400));
            return;
        }

	    // Check that there is a valid flexClient with the supplied id associated with the current session.
		FlexClient flexClient = null;
		List<FlexClient> flexClients =  FlexContext.getFlexSession().getFlexClients();
		boolean validFlexClientId = false;
		for (Iterator<FlexClient> iter = flexClients.iterator(); iter.hasNext();)
		{
			flexClient = iter.next();
			// The id must belong to a valid client of the current session; a client of some other
			// session is treated as unknown.
			if (flexClient.getId().equals(flexClientId) && flexClient.isValid())
			{
				validFlexClientId = true;
				break;
			}
	    }

        if (!validFlexClientId)
        {
        	if (command.equals(OPEN_COMMAND))
        	{
                // this will most likely be a developer error...
	            if (Log.isError())
                {
	                log.error("Endpoint with id '" + this.getId() + "' cannot service the streaming request as either the supplied"
                        + " FlexClient id '" + flexClientId + " is not valid, or the FlexClient with that id is not associated with the"
                        + " current session.");
                }
        		handler.handleHttpException(request, new HttpException(400));
                return;
        	}
        	else if(command.equals(CLOSE_COMMAND))
        	{
    			HttpResponse response = request.getResponse();
			    response.flush();
                handler.shutdown();
                return;
        	}
        }

        if (command.equals(OPEN_COMMAND))
        {
    		handleFlexClientStreamingOpenRequest(request, handler, flexClient);
        }
        else if(command.equals(CLOSE_COMMAND))
        {
    		handleFlexClientStreamingCloseRequest(request, handler, flexClient, streamId);
        }
    }

    /**
     * The subclass should implement this method to serialize message correspondingly to a format engineered in this endpoint.
     * @param message a Message instance.
     * @return the message in a binary form to send to client.
     */
    protected abstract byte[] serializeMessage(Message message)
            throws IOException;

    // Handles a single streaming connection: pushes messages to the client as chunks and
    // sends heartbeats when the connection is otherwise idle.
	class StreamHandler extends TimerTask implements EndpointPushHandler, FlexSessionListener,
    	MessageClientListener, HttpProtocolHandlerListener
    {
		private final String streamId;
		private final HttpResponse response;
		private final FlexClient flexClient;
		private final FlexSession flexSession;
		private final OutputStream stream;

		private final HttpProtocolHandler protocolHandler;

		private boolean closed;
		private final long heartbeatMillis;
		private volatile long lastChunkTimestamp;

		public StreamHandler(FlexClient flexClient, HttpRequest request, HttpProtocolHandler protocolHandler,
							  byte[] kickStartBytes)
		{
			this.streamId = UUIDUtils.createUUID(false);
			this.flexClient = flexClient;
			this.response = request.getResponse();
			this.stream = response.getOutputStream();
			this.protocolHandler = protocolHandler;
            this.heartbeatMillis = getServerToClientHeartbeatMillis();

		    flexSession = FlexContext.getFlexSession();

		    // Registration may throw the duplicate-handler MessageException (10033) that the open
		    // handler maps to 400; that happens before any headers are written.
		    flexClient.registerEndpointPushHandler(this, getId());
		    flexSession.addSessionDestroyedListener(this);

            // initialize the response...
            response.addHeader("Content-Type", getResponseContentType());
            // Connection close tells the client the socket ends with the stream, so no further
            // requests are pipelined on it.
            response.addHeader("Connection", "close");

			response.addHeader("Transfer-Encoding", "chunked");

			try
			{
				if (kickStartBytes != null)
				{
					if (Log.isDebug())
					{
						log.debug("Endpoint with id '" + getId() + "' is streaming " + kickStartBytes.length
							+ " bytes (not counting chunk encoding overhead) to kick-start the streaming connection for FlexClient with id '"
							+ flexClient.getId() + "'.");
					}
					streamChunk(kickStartBytes, stream, false);
				}

				 // stream back an acknowledge containing our streaming id...
				AcknowledgeMessage connectAck = new AcknowledgeMessage();
				// The client reads its stream id from this acknowledgement and must send it back
				// in a 'close' command.
				connectAck.setBody(getStreamId());
				connectAck.setCorrelationId(OPEN_COMMAND);

                byte[] messageBytes = serializeMessage(connectAck);
				streamChunk(messageBytes, stream, true);

				stream.flush();
			}
			catch(IOException e)
			{
		        if (Log.isWarn())
		        {
		            log.warn("Endpoint with id '" + getId() + "' is closing the streaming connection "
		                + "to FlexClient with id '" + flexClient.getId() + "' due to an IO error.", e);
		        }

				// The handler is already registered with the client and session by now, so close()
				// is needed to undo that and the connection count.
				shutdownStream();
			}
		}

		public long getHeartbeatMillis()
		{
			return heartbeatMillis;
		}

		public String getStreamId()
		{
			return streamId;
		}

		public void close()
		{
			close(false);
		}

		/**
		 * Closes out the streaming connection and removes itself from the tracked streaming clients
		 * for this session.
		 *
		 * @param disconnectChannel if <code>true</code>, a disconnect message is pushed to the channel before
		 * 							it is closed.
		 */
		public void close(boolean disconnectChannel)
		{
			// Guarded so close runs its cleanup once; the connection count must not be decremented
			// twice when close arrives from several paths.
			synchronized(this)
			{
				if (closed)
				{
					return;	// this has already been called once
				}

				closed = true;
			}

            cancel(); // stop the heartbeat timer task

            // stop() sets the map to null after closing the handlers, so handlers closing
            // afterwards skip the removal.
            if (currentStreamingRequests != null) // check, in case the endpoint has been stopped...
            {
            	currentStreamingRequests.remove(getStreamId());
            }
			// clean up our session listener.
			flexSession.removeSessionDestroyedListener(this);

		    // allow the session to accept another streaming connection...
			synchronized(flexSession)
			{
		        flexSession.streamingConnectionsCount--;
				flexSession.canStream = flexSession.streamingConnectionsCount < flexSession.maxConnectionsPerSession;
			}

			// unregister our push handler from flexClient
			if (flexClient != null) // safety net
			{
				flexClient.unregisterEndpointPushHandler(this, getId());
			}

            // When the protocol handler has already closed (protocolHandlerClosed), no disconnect
            // or shutdown is attempted.
            if (!protocolHandler.isClosed())
            {
				if (disconnectChannel)
				{
					// push out a disconnect message before calling shutdown...
					List<Message> list = new ArrayList<Message>(1);
					CommandMessage disconnect = new CommandMessage(CommandMessage.DISCONNECT_OPERATION);
					list.add(disconnect);
					// pushMessages may itself call shutdownStream on IO error; the closed flag
					// makes the nested close() a no-op.
					pushMessages(list);

					// and send EOF, even if causing an error...
					try
					{
						streamChunk(null, stream, false);
					}
					catch (IOException ignore)
                    {
                        // the streaming connection may have been closed by the client before
                        // we sent the disconnect message.
                    }
				}

				protocolHandler.shutdown();
            }

			if (Log.isDebug())
			{
				Log.getLogger("Endpoint.FlexSession")
					.info("Number of streaming clients for FlexSession with id '" +
						flexSession.getId() + "' is " + flexSession.streamingConnectionsCount + ".");
			}

			if (Log.isDebug())
			{
				log.debug("Number of streaming clients for endpoint with id '" + getId() +
					"' is " + getStreamingClientsCount() + ".");
			}
		}

		public void messageClientCreated(MessageClient messageClient)
		{
			// n/a
		}

		public void messageClientDestroyed(MessageClient messageClient)
		{
			unregisterMessageClient(messageClient);
		}

		public void protocolHandlerClosed(HttpProtocolHandler protocolHandler)
		{
            protocolHandler.removeListener(this);
			close();
		}

		public void protocolHandlerConnectionEstablished(HttpProtocolHandler protocolHandler)
		{
			// n/a
		}

		public void protocolHandlerConnectionFailed(HttpProtocolHandler protocolHandler, Exception reason)
		{
			// n/a
		}

        public void responseFailed(HttpProtocolHandler protocolHandler, HttpRequest request, Exception reason)
        {
            // n/a
        }

        public void responseSucceeded(HttpProtocolHandler protocolHandler, HttpRequest request)
        {
            // n/a
        }

        public void protocolHandlerConnected(HttpProtocolHandler protocolHandler)
        {
            // n/a
        }

        public void pushMessages(List pollMessages)
        {
			if (!pollMessages.isEmpty())
			{
				try
				{
					// loop through messages, sending each one as a chunk...
					int n = pollMessages.size();
					for (int i = 0; i < n; i++)
					{
						Message message = (Message) pollMessages.get(i);
	                    byte[] messageBytes = serializeMessage(message);
						streamChunk(messageBytes, stream, true);
					}
				}
				catch (IOException e)
				{
			        if (Log.isWarn())
			        {
			            log.warn("Endpoint with id '" + getId()
							+ "' is closing the streaming connection "
							+ "to FlexClient with id '" + flexClient.getId()
							+ "' due to an IO error.", e);
			        }
	                shutdownStream();
				}
			}
        }

        public void registerMessageClient(MessageClient messageClient)
        {
            // n/a
        }

		// Heartbeat timer task; sends a heartbeat chunk if nothing was sent within the heartbeat period.
		public void run()
		{
			// lastChunkTimestamp starts at 0 until a message chunk is sent, so the first timer run
			// always sends a heartbeat if the open acknowledgement failed to update it.
			if (System.currentTimeMillis() - lastChunkTimestamp > heartbeatMillis)
			{
				// we have timed out, so ping the client...
				try
				{
					// A one-byte zero payload, not an empty array, so this goes out as a normal
					// wrapped chunk rather than the end-of-stream marker.
					streamChunk(new byte[] { 0 }, stream, false);
				}
				catch (IOException e)
				{
			        if (Log.isWarn())
			        {
			            log.warn("Endpoint with id '" + getId() + "' is closing the streaming connection "
			                + "to FlexClient with id '" + flexClient.getId() + "' due to an IO error.", e);
			        }

					shutdownStream();
				}
			}
		}

		public void sessionCreated(FlexSession session)
		{
			// n/a
		}

		public void sessionDestroyed(FlexSession session)
		{
	    	if (Log.isInfo())
	    	{
	    		log.info("Endpoint with id '" + getId() + "' is closing"
	    			+ " a streaming connection for the FlexClient with id '"
	    			+ flexClient.getId() + "'"
	    			+ " since its associated session has been destroyed.");
	    	}

			// push a disconnect message to our stream and end the HTTP request.
			close(true);
		}

		public void unregisterMessageClient(MessageClient messageClient)
		{
			// n/a
		}

		private void shutdownStream()
		{
			try
			{
				close();
			}
			catch (Exception ignore){}

			try
			{
				protocolHandler.shutdownImmediate();
			}
			catch (Exception ignore){}
		}

		// Writes the bytes as a chunk wrapped in an outer chunk, or the terminating
		// zero-length chunk if there are no bytes.
		private synchronized void streamChunk(byte[] bytes, OutputStream stream, boolean updateLastUseTimestamp)
				throws IOException
		{
			// A null or empty array never produces a data chunk; it writes the terminating '0'
			// CR/LF instead, so callers pass null to end the stream.
			if (bytes != null && bytes.length > 0)
			{
				int innerDataLength = bytes.length;
				byte[] innerChunkLength = Integer.toHexString(innerDataLength).getBytes("ASCII");
				// Outer chunk size covers the inner hex length, two CR/LFs and the payload.
				// Example: 10 payload bytes give inner length "a" (1 byte), so outer length is 4 +
				// 1 + 10 = 15, written as "f". The two trailing CR/LFs close the inner chunk and
				// then the outer chunk, so they are not counted in outerLength.
				int outerLength = 4 /*(CRLF's)*/ + innerChunkLength.length + innerDataLength;
				byte[] outerChunkLength = Integer.toHexString(outerLength).getBytes("ASCII");

				stream.write(outerChunkLength);
				stream.write(BYTES_CRLF);
				stream.write(innerChunkLength);
				stream.write(BYTES_CRLF);
				stream.write(bytes);
				stream.write(BYTES_CRLF);
				stream.write(BYTES_CRLF);
				stream.flush();
			}
			else
			{
				// push out just the EOF bytes and finish the stream...
				stream.write(BYTE_ZERO);
				stream.write(BYTES_CRLF);
				stream.flush();
			}

			// Heartbeat and kick-start writes pass false, so they do not push back the next
			// heartbeat; only real message chunks count as activity.
			if (updateLastUseTimestamp)
			{
    			updateLastUse();
			}
		}

		private void updateLastUse()
		{
			lastChunkTimestamp = System.currentTimeMillis();
		}
	}
}
