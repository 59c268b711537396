/*
 * Runs one RTMP connection over the chunked transport, from reassembled inbound messages to queued
 * replies and server pushes. doRead feeds raw bytes to the chunk input stream and hands each
 * complete message to serviceTCMessage. That method decodes command messages and passes them to
 * in(), which routes them by transaction ID to connect, close or general message handling. Replies
 * return through out() to handleConnectOut or handleTCCommandOut, and send(Message) pushes server
 * messages. All of these serialize into the message queue, which doWrite later drains into an
 * output buffer. The shared state is state, session and amfVersion. When performance recording is
 * on, replies and pushes are serialized twice so that the recorded message size can be sent.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.RTMPEndpointControl;
import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.MessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.rtmp.RTMPFlexSession;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationException;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.tcchunk.TCChunkFlowControlListener;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCChunkOutputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCMessageQueue;
import flex.messaging.io.tcchunk.TCMessageTooLargeException;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.messages.SmallMessage;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Subclasses supply close(boolean), onAck and handleClose; this class also receives chunk
 * flow-control callbacks and session-destroyed notices for the sessions it creates.
 */
public abstract class RTMPConnection extends TimeoutAbstractObject implements
		TCChunkFlowControlListener, FlexSessionListener {

	/**
	 * The constructor sets STATE_OPEN; send(Message), doRead and sessionDestroyed do nothing once
	 * state holds any other value.
	 */
	public static final int STATE_OPEN = 0;
	public static final int STATE_CLOSING = 1;
	public static final int STATE_CLOSED = 2;
	/**
	 * Header read from the connect request's CommandMessage to find an existing session, and
	 * written into the connect result so the client learns its session id.
	 */
	protected static final String RTMP_SESSION_ID_HEADER = "DSrtmpId";

	/* Error message codes */
	private static final int ERRMSG_REQUEST = 10307;
	/**
	 * Codes passed to SerializationException.setMessage when a request fails to deserialize
	 * (ERRMSG_REQUEST) or a reply fails to serialize (ERRMSG_RESPONSE) with an exception other
	 * than MessageException.
	 */
	private static final int ERRMSG_RESPONSE = 10308;

	/**
	 * Registers this object for both the input stream's callbacks and its ack context's callbacks.
	 * The queue starts unblocked and enabled, so messages passed to send are accepted from the
	 * first read onward.
	 */
	public RTMPConnection(RTMPEndpoint endpoint) {
		broker = endpoint.getMessageBroker();
		this.endpoint = endpoint;

		tcChunkInputStream = new TCChunkInputStream();
		tcChunkInputStream.setCallbacks(this, this);
		tcChunkInputStream.getAckContext().setCallbacks(this, this);

		tcChunkOutputStream = new TCChunkOutputStream();

		// The queue is bound to the chunk output stream, which doWrite drains; send(TCMessage)
		// only ever adds to this queue.
		tcMessageQueue = new TCMessageQueue(tcChunkOutputStream);
		tcMessageQueue.setBlocked(false);
		tcMessageQueue.setEnabled(true);

		state = STATE_OPEN;
	}

	// Tracks the RTMP connection ID
	protected String id;

	// The (RTMP) version of AMF being used on this connection
	protected byte amfVersion = (byte) 0xFF;

	protected final MessageBroker broker;

	protected final RTMPEndpoint endpoint;

	/**
	 * Volatile because handleConnectIn and sessionDestroyed can replace it while push threads read
	 * it in send(Message).
	 */
	protected volatile RTMPFlexSession session;

	protected TCChunkInputStream tcChunkInputStream;

	protected TCChunkOutputStream tcChunkOutputStream;

	protected TCMessageQueue tcMessageQueue;

	/**
	 * Volatile so a state change made on one thread is seen by reads and pushes on other threads.
	 */
	protected volatile int state;

	public String getId() {
		return id;
	}

	int getState() {
		return state;
	}

	public void close() {
		close(false);
	}

	public abstract void close(boolean waitForClose);

	/**
	 * True only when the output is neither stalled nor waiting on the client, and there is
	 * something to write: a queued message or leftover chunk data. For example, with 2 queued
	 * messages and a stalled stream, the result is false.
	 */
	public boolean needsWrite() {
		return (!tcChunkOutputStream.outputStalled())
				&& (!tcChunkOutputStream.waitingForClient())
				&& ((tcMessageQueue.size() > 0) || (tcChunkOutputStream
						.pendingData()));
	}

	public abstract void onAck(Object context, int numBytesRead,
			Object timer, Object secTimer);

	/**
	 * Server push path, which returns without effect unless the connection is open. The message is
	 * serialized as a "receive" command with isPush set and then queued, and the endpoint's thread
	 * locals are set for the whole serialization.
	 */
	public void send(Message message) {
		if (state != STATE_OPEN) {
			return;
		}

		// MPI: we need to make a copy of the original MPI request so we can add overhead
		// to it even after its been reset for the push message
		MessagePerformanceInfo mpiorig = MessagePerformanceUtils.getMPII(message);
		MessagePerformanceInfo mpip = null;
		boolean mpiEnabled = false;
		if (mpiorig != null) {
		    // The clone becomes the message's MPIP and MPII is cleared, but mpiorig is kept so
		    // that serialization overhead can still be added to the original info.
		    mpip = (MessagePerformanceInfo)mpiorig.clone();
		    mpiEnabled = true;
            try {
                MessagePerformanceUtils.setMPIP(message, mpip);
                MessagePerformanceUtils.setMPII(message, null);
            } catch(Exception e) {
                if (Log.isDebug()) Log.getLogger("Endpoint.FlexSession").debug("MPI problem in RTMP push: " + e.toString());
            }            
		}
		// MPI: serialization overhead part 1
		long serializationOverhead = 0;
		MessagePerformanceInfo mpio = null;
		if (mpiEnabled) {
		    mpio = new MessagePerformanceInfo();
            if (mpip.recordMessageTimes) {
                mpio.sendTime = System.currentTimeMillis();
                mpio.infoType = "OUT";
                // This holds a start timestamp for now; the second part below turns it into an
                // elapsed time.
                serializationOverhead = System.currentTimeMillis();
            }
            // A fresh MPIO marked as pushed is attached to every push while MPI is on, even when
            // times are not recorded.
            mpio.pushedFlag = true;
            MessagePerformanceUtils.setMPIO(message, mpio);
		}
		endpoint.setThreadLocals();
		try {
			ActionContext context = buildActionContext();
			// The small form is used only if the session allows it, the context is non-legacy with
			// version 3 or higher (true only after the client asked for AMF3), the message
			// supports it and getSmallMessage returns non-null.
			if (session != null && session.useSmallMessages()
					&& !context.isLegacy() && context.getVersion() >= 3
					&& message instanceof SmallMessage) {
				Message smallMessage = ((SmallMessage) message)
						.getSmallMessage();
				if (smallMessage != null) {
					message = smallMessage;
				}
			}

			TCCommand command = new TCCommand();
			command.setMethodName("receive");
			command.setUserArg(message);
			context.isPush = true;
			TCMessage binaryMessage = command.getCommandResponse(context);

			// MPI: serialization overhead part 2
			if (mpiEnabled && mpip.recordMessageSizes) {
			    try {
			        mpio.messageSize = binaryMessage.getMsgLen();
			        if (mpip.recordMessageTimes) {
			            // Example: a start of 1000 ms and a finish of 1004 ms give an overhead of
			            // 4, added to both the clone and the original info.
			            serializationOverhead = System.currentTimeMillis() - serializationOverhead;
	                    mpip.addToOverhead(serializationOverhead);
	                    mpiorig.addToOverhead(serializationOverhead);
	                    mpio.sendTime = System.currentTimeMillis();
			        }
			        // Now serialize again since size may be different
			        command = new TCCommand();
	                command.setMethodName("receive");
	                command.setUserArg(message);
	                context = buildActionContext();
	                context.isPush = true;
	                binaryMessage = command.getCommandResponse(context);
			    }
			    catch (Exception e) {
			       if (Log.isDebug()) Log.getLogger("Endpoint.FlexSession").debug("MPI exception: " + e.toString());
			    }

			}
			// Push count is tracked only when the endpoint is managed.
			send(binaryMessage);
			if(endpoint.isManaged()) {
				((RTMPEndpointControl)endpoint.getControl()).incrementPushCount();
			}

		} finally {
			// Runs even when serialization throws, so no endpoint thread locals leak onto a pooled
			// thread.
			endpoint.clearThreadLocals();
		}
	}

	/**
	 * Queuing only; the bytes leave when doWrite drains the chunk output stream.
	 */
	public void send(TCMessage message) {
		tcMessageQueue.queueMessage(message);
	}

	public void sessionCreated(FlexSession createdSession) {
	}

	/**
	 * Synchronized so two destroy notices cannot both build a replacement. The listener is always
	 * removed first, so a destroyed session never calls back again. A replacement is made only
	 * while open and only when the destroyed session is the one bound to the current thread. It
	 * reuses the old id and is bound to the thread; createRTMPFlexSession registers this listener
	 * on it.
	 */
	public synchronized void sessionDestroyed(FlexSession destroyedSession) {
		// When the session bound to this thread is destroyed while the
		// connection is open, a new session with the same id replaces it.
		destroyedSession.removeSessionDestroyedListener(this);
		if (state != STATE_OPEN) {
			return;
		}

		boolean needNewSession = false;

		// If we are the currently associated session
		// then we may create a new session.
		needNewSession = (FlexContext.getFlexSession() == destroyedSession);

		if (needNewSession) {
			session = createRTMPFlexSession(destroyedSession.getId());
			FlexContext.setThreadLocalSession(session);
		}

	}

	@Override
	public void timeout() {
		endpoint.setThreadLocals();
		try {
			// Notify the client that the connection has closed.
			TCCommand command = new TCCommand();
			command.setMethodName("onstatus");
			command.setInfoObj("status", "NetConnection.Connect.Closed",
					"Connection Timed Out");
			ActionContext context = buildActionContext();
			send(command.getCommandResponse(context));
		} finally {
			endpoint.clearThreadLocals();
		}
	}

	/**
	 * Builds the "_result" reply with transaction ID 1, which matches the connect request. It
	 * optionally carries the service config, the flex client id, the messaging version and the
	 * session id.
	 */
	protected void accept(String flexClientId, boolean needsConfig) {
		// Need to reply with result to complete the connect phase.
		TCCommand response = new TCCommand();
		response.setTrxID(1);
		response.setMethodName("_result");
		response.setInfoObj("status", "NetConnection.Connect.Success",
				"Connection succeeded.");

		ActionContext context = buildActionContext();
		// Reports the negotiated encoding before the version is forced to 0 below. For example, a
		// client asking for AMF3 gets objectEncoding 3.0, yet the reply itself is written in AMF0.
		response.setInfoProperty("objectEncoding", new Double(context
				.getVersion()));
		if (needsConfig) {
			ConfigMap serverConfig = broker.describeServices(endpoint);
			// serverConfig is added only when describeServices returns entries.
			if (serverConfig.size() > 0)
				response.setInfoProperty("serverConfig", serverConfig);
		}
		// Set the client id on the connect result.
		if (flexClientId != null)
			response.setInfoProperty("id", flexClientId);

		double msgVersion = endpoint.getMessagingVersion();
		// Only a positive messaging version is announced.
		if (msgVersion > 0)
			response.setInfoProperty("DSMessagingVersion", new Double(
					msgVersion));

		// Return the session id to the client.
		if (session != null)
			response.setInfoProperty(RTMP_SESSION_ID_HEADER, session.getId());

		// Connect should always use AMF0.
		context.setVersion(0);
		send(response.getCommandResponse(context));
	}

	/**
	 * Every session made here registers this connection as its destroyed listener, which is what
	 * lets sessionDestroyed replace it.
	 */
	protected RTMPFlexSession createRTMPFlexSession(String sessionId) {
		RTMPFlexSession rtmpSession = endpoint.sessionProvider.createSession(
				this, endpoint, sessionId);
		rtmpSession.addSessionDestroyedListener(this);
		return rtmpSession;
	}

	/**
	 * Each call returns a new context. Version 3 is set only when amfVersion is 0, which
	 * handleConnectIn sets after the client sends objectEncoding 3; otherwise the ActionContext
	 * default stands.
	 */
	protected ActionContext buildActionContext() {
		ActionContext context = new ActionContext();
		if (amfVersion == 0) {
			context.setVersion(3);
		}
		context.isDebug = Log.isDebug();
		return context;
	}

	/**
	 * Rebinds an existing session, found by id at connect, to this connection; this does nothing
	 * when no session is set.
	 */
	protected void resetSessionConnection() {
		if (session == null)
			return;
		session.setConnection(this);
	}

	/**
	 * Same notice as timeout() but with a force-closed description; the caller decides when to
	 * actually close.
	 */
	protected void sendDisconnect() {
		endpoint.setThreadLocals();
		try {
			// Notify the client that the connection has closed.
			TCCommand command = new TCCommand();
			command.setMethodName("onstatus");
			command.setInfoObj("status", "NetConnection.Connect.Closed",
					"Connection Force Closed");
			ActionContext context = buildActionContext();
			send(command.getCommandResponse(context));
		} finally {
			endpoint.clearThreadLocals();
		}
	}

	/**
	 * Decodes the inbound buffer and services every complete message in it. The broker, session
	 * and endpoint thread locals are set first so handlers run in this connection's context, and
	 * both sets are cleared in finally.
	 */
	protected void doRead(ByteBuffer input) {
		if (state != STATE_OPEN) {
			return;
		}
		FlexContext.setThreadLocalMessageBroker(broker);
		FlexContext.setThreadLocalSession(session);
		FlexContext.setMessageFromPeer(false);
		endpoint.setThreadLocals();
		try {
			// One-element arrays serve as out-parameters for the stream calls.
			boolean[] pbBytesRemaining = { true };
			TCMessage tcMessage = null;
			// The loop runs until readMessage returns null, meaning no complete message is left in
			// the buffer. Partial chunks stay buffered for the next call.
			while ((tcMessage = tcChunkInputStream.readMessage(pbBytesRemaining,
					input)) != null) {
				if (Log.isDebug())
					Log.getLogger("Endpoint.RTMP").debug(
							Thread.currentThread() + " received message "
									+ tcMessage);
				serviceTCMessage(tcMessage);
			}
			// One ack trigger per read call, after all messages from this buffer are serviced.
			tcChunkInputStream.triggerAck();
		} finally {
			endpoint.clearThreadLocals();
			FlexContext.clearThreadLocalObjects();
		}
	}

	/**
	 * Writes chunks until the buffer is full or the stream reports that it wrote nothing, which
	 * ends the loop even with space left.
	 */
	protected void doWrite(ByteBuffer output) {
		boolean[] didWrite = { true };
		while (output.hasRemaining()) {
			tcChunkOutputStream.writeMessage(didWrite, output);
			if (!didWrite[0]) {
				break;
			}
		}
	}

	/**
	 * Handles the close command.
	 * 
	 * @return true if the close command was handled; false otherwise
	 */
	protected abstract boolean handleClose(TCCommand tcCommand);

	/**
	 * Handles the connect command. Arg 0 is needsConfig and arg 1 is the flex client id. Arg 3 is
	 * a CommandMessage, which takes precedence over the credentials string in arg 2. The reply is
	 * sent at once unless a login is needed, in which case it is deferred.
	 */
	protected void handleConnectIn(TCCommand tcCommand) {
		FlexClient flexClient = null;
		boolean needsConfig = false;

		// Handle overriding the AMF version. A client may request AMF3
		// encoding for all commands on this connection.
		Object cmdData = tcCommand.getCmdData();
		// Only objectEncoding 3 changes anything, setting amfVersion to 0 for every later context;
		// any other value leaves the current encoding.
		if (cmdData != null && cmdData instanceof Map) {
			Map cmdDataMap = (Map) cmdData;
			Object objectEncoding = cmdDataMap.get("objectEncoding");
			if (objectEncoding != null && objectEncoding instanceof Number) {
				int encodingFormat = ((Number) objectEncoding).intValue();
				if (encodingFormat == 3) { // AMF3
					amfVersion = 0;
				}
			}
		}

		// With no args, no session is set up and the client is accepted with a null client id and
		// no config.
		if (tcCommand.getNumArgs() > 0) {
			needsConfig = (Boolean) tcCommand.getArg(0);
			CommandMessage message = null;
			if (tcCommand.getNumArgs() > 3
					&& tcCommand.getArg(3) instanceof CommandMessage) {
				message = (CommandMessage) tcCommand.getArg(3);

				Number clientVersion = (Number) message
						.getHeader("DSMessagingVersion");
				// The client's DSMessagingVersion header, possibly null, is passed to the
				// endpoint.
				endpoint.handleClientMessagingVersion(clientVersion);

			} else if (tcCommand.getNumArgs() > 2) {
				// Credentials may be sent in the third argument.
				String creds = (String) tcCommand.getArg(2);
				if (creds != null && creds.length() > 0) {
					// Non-empty credentials are wrapped as a LOGIN command with an empty
					// destination, so they take the same path as a client-sent login.
					message = new CommandMessage();
					message.setOperation(CommandMessage.LOGIN_OPERATION);
					// Set an empty destination.
					message.setDestination("");
					message.setBody(creds);
				}
			}

			String sessionId = null;
			boolean doLogin = false;
			if (message != null) {
				sessionId = (String) message
						.getHeader(RTMPConnection.RTMP_SESSION_ID_HEADER);
				doLogin = (message.getOperation() == CommandMessage.LOGIN_OPERATION);
			}

			// A session id header tries to rejoin an existing session. If there is no id or no
			// match, a new session is created with a null id.
			if (sessionId != null)
				session = endpoint.getRTMPFlexSession(sessionId);

			if (session != null) {
				resetSessionConnection();
			} else {
				session = createRTMPFlexSession(null);
			}
			// Bound to the thread before setupFlexClient and the login so they run against this
			// session.
			FlexContext.setThreadLocalSession(session);

			// The client is allowed to override the current flex client id.
			String flexClientId = (String) tcCommand.getArg(1);
			flexClient = endpoint.setupFlexClient(flexClientId);

			// The login reply is deferred. The context carries the client id, needsConfig and the
			// connect transaction ID (1), so out() later routes the result to handleConnectOut and
			// then to accept.
			if (doLogin) {
				// Establish credentials.
				RTMPMessageContext messageContext = new RTMPMessageContext();
				messageContext.setEndpoint(endpoint);
				messageContext
						.setFlexClientId((flexClient != null) ? flexClient
								.getId() : null);
				messageContext.setNeedsConfig(needsConfig);
				messageContext.setRtmpConnectionId(id);
				messageContext.setRequestMessage(message);
				messageContext
						.setTrxID((tcCommand != null) ? tcCommand.getTrxID()
								: null);

				// Do the login, will re-call out when handler is done.
				messageContext.doIn(endpoint);
				return;
			}
		}
		handleConnectOut((flexClient != null) ? flexClient.getId() : null,
				needsConfig);
	}

	/**
	 * Reached directly from handleConnectIn or through out() after a login finishes.
	 */
	protected void handleConnectOut(String flexClientId, boolean needsConfig) {
		accept(flexClientId, needsConfig);
	}

	/**
	 * Handles any command other than connect or close. Arg 0 is the payload, and a null payload
	 * gets no reply. Otherwise a message context is built and the request is passed to the
	 * endpoint through doIn, with the reply returning through out().
	 */
	protected void handleTCCommandIn(TCCommand tcCommand, TCMessage tcMessage) {
		Object o = tcCommand.getArg(0);
		if (o == null) {
			return;
		}

		RTMPMessageContext messageContext = new RTMPMessageContext();
		messageContext.setEndpoint(endpoint);
		messageContext.setRtmpConnectionId(id);
		messageContext.setTrxID((tcCommand != null) ? tcCommand.getTrxID()
				: null);

		// A deserialization error was recovered from; reply with the
		// error right away.
		if (o instanceof RecoverableSerializationException) {
			MessageException mxe = (MessageException) o;
			messageContext.setReplyMessage(mxe.createErrorMessage());
			out(messageContext);
			return;
		}

		Message inMessage = (Message) o;
		messageContext.setRequestMessage(inMessage);

		// The received message's length is counted when the endpoint is managed.
		if (endpoint.isManaged())
			((RTMPEndpointControl) endpoint.getControl())
					.addToBytesDeserialized(tcMessage.getMsgLen());

		// Stored on the context so handleTCCommandOut can copy the incoming info onto the reply.
		MessagePerformanceInfo mpi = getIncomingPerformanceInfo(tcMessage, inMessage);
		messageContext.setMPI(mpi);

		Object messageClientId = inMessage.getClientId();

		endpoint.setupFlexClient(inMessage);

		// Set the ClientId if not set on the request (operation 2 excluded).
		if (messageClientId == null
				&& !(inMessage instanceof CommandMessage && ((CommandMessage) inMessage)
						.getOperation() == 2)) {
			messageClientId = UUIDUtils.createUUID();
			inMessage.setClientId(messageClientId);
		}

		messageContext.doIn(endpoint);
	}

	/**
	 * Serializes the reply for a non-connect request, converting it to small form when allowed.
	 * Any serialization failure is turned into an error reply correlated to the request, and the
	 * result is queued.
	 */
	protected void handleTCCommandOut(RTMPMessageContext rtmpContext) {
		Message inMessage = rtmpContext.getRequestMessage();
		Message outMessage = rtmpContext.getReplyMessage();
		Object trxID = rtmpContext.getTrxID();

		MessagePerformanceInfo mpi = rtmpContext.getMPI();

		endpoint.setThreadLocals();

		// Put together response to client.
		copyIncomingPerformanceInfoToResponse(mpi, inMessage,	outMessage);

		MessagePerformanceInfo mpio = getOutgoingPerformanceInfo(outMessage);

		// MPI is enabled and will cause two serializations: one in
		// order to get the message size and then a second time for the actual
		// message. The second serialization will be done reflecting
		// the new message size, such that if one or more attributes
		// cause this number to change then the value reported will be
		// accurate.
		long serializationOverhead = 0;
		// A start timestamp only when times are recorded; it is turned into an elapsed time in
		// part 3.
		serializationOverhead = (endpoint.isRecordMessageTimes()) ? System.currentTimeMillis() : 0;

		ActionContext context = buildActionContext();
		// Same conditions as for pushes, except the endpoint decides whether a small form exists.
		if (session != null && session.useSmallMessages()
				&& !context.isLegacy() && context.getVersion() >= 3) {
			outMessage = endpoint.convertToSmallMessage(outMessage);
		}

		TCCommand response = new TCCommand();
		response.setTrxID(trxID);
		// An ErrorMessage reply is marked as a failure and anything else as a success, so the
		// client takes the matching path.
		if (outMessage instanceof ErrorMessage) {
			response.setResponseFailure();
		} else {
			response.setResponseSuccess();
		}
		response.setUserArg(outMessage);

		TCMessage rMsg = null;
		try {
			rMsg = response.getCommandResponse(context);
		} catch (TCMessageTooLargeException e1) {
			throw e1;
		} catch (MessageException mxe) {
			// The error copies the request's message id as its correlation id, plus its
			// destination and client id, so the client can match it; the retry serialization
			// itself is not guarded.
			ErrorMessage err = mxe.createErrorMessage();
			if (inMessage != null) {
				err.setCorrelationId(inMessage.getMessageId());
				err.setDestination(inMessage.getDestination());
				err.setClientId(inMessage.getClientId());
			}
			outMessage = err;
			response = new TCCommand();
			response.setTrxID(trxID);
			response.setResponseFailure();
			response.setUserArg(outMessage);
			rMsg = response.getCommandResponse(context);
			if (Log.isError())
				Log.getLogger("Endpoint.RTMP").error(
						mxe.getMessage() + StringUtils.NEWLINE
								+ ExceptionUtil.toString(mxe));
		} catch (Exception e) {
			// Any other failure is wrapped with ERRMSG_RESPONSE and the original exception kept as
			// the root cause.
			SerializationException se = new SerializationException();
			se.setMessage(ERRMSG_RESPONSE);
			se.setRootCause(e);
			ErrorMessage err = se.createErrorMessage();
			if (inMessage != null) {
				err.setCorrelationId(inMessage.getMessageId());
				err.setDestination(inMessage.getDestination());
				err.setClientId(inMessage.getClientId());
			}
			outMessage = err;
			response = new TCCommand();
			response.setTrxID(trxID);
			response.setResponseFailure();
			response.setUserArg(outMessage);
			rMsg = response.getCommandResponse(context);
			if (Log.isError())
				Log.getLogger("Endpoint.RTMP").error(
						e.getMessage() + StringUtils.NEWLINE
								+ ExceptionUtil.toString(e));
		}
		// Counts the bytes of the first serialization.
		if (endpoint.isManaged()) {
			((RTMPEndpointControl) endpoint.getControl())
					.addToBytesSerialized(rMsg.getMsgLen());
		}
        // mpio is non-null whenever times are recorded, because getOutgoingPerformanceInfo returns
        // null only when neither flag is set.
        if (endpoint.isRecordMessageTimes() && Log.isDebug())
            Log.getLogger("Message.General").debug(
                "RTMP message first serialization completed in  " + 
                 (System.currentTimeMillis() - mpio.sendTime) + " ms");

	    // When sizes are recorded, this measures the size of the first serialization and serializes
	    // the response again, so that the message sent carries the measured size.
	    rMsg = addToOutgoingPerformanceInfo(rMsg, response, trxID, outMessage,
	            context, mpio);

		// MPI part 3 - add in serialization overhead.
		if (endpoint.isRecordMessageSizes() && endpoint.isRecordMessageTimes()) {
		    // The overhead spans both serializations, from the start timestamp to after the second
		    // pass.
		    serializationOverhead = System.currentTimeMillis() - serializationOverhead;
			mpio.addToOverhead(serializationOverhead);
		}

		send(rMsg);
	}

	/**
	 * Routes by transaction ID, with a null ID treated as 0. Example: ID 1 goes to connect; ID 0
	 * with method "close" (any case) goes to handleClose, whose result is not used here; every
	 * other combination goes to handleTCCommandIn.
	 */
	protected void in(TCMessage tcMessage, TCCommand tcCommand) {
		// "In" is any command segment being received from the client.
		String strCommand = tcCommand.getMethodName();
		int primitiveTrxID = 0;
		if (tcCommand.getTrxID() != null)
			primitiveTrxID = ((Number) tcCommand.getTrxID()).intValue();

		// Transaction ID 1 is for the initial connect message.
		if (primitiveTrxID == 1) {
			handleConnectIn(tcCommand);
		} else if ((primitiveTrxID == 0) && (strCommand != null)
				&& strCommand.equalsIgnoreCase("close")) {
			handleClose(tcCommand);
		} else {
			handleTCCommandIn(tcCommand, tcMessage);
		}
	}

	/**
	 * The cast assumes the context was created by this class as an RTMPMessageContext.
	 */
	protected void out(MessageContext messageContext) {
		// "Out" is any command segment being sent to the client.
		RTMPMessageContext rtmpContext = (RTMPMessageContext) messageContext;

		Object trxID = rtmpContext.getTrxID();
		int primitiveTrxID = (trxID != null) ? ((Number) trxID).intValue() : 0;

		// ID 1 marks a deferred connect login, so the connect "_result" is sent instead of a
		// normal reply.
		if (primitiveTrxID == 1) {
			handleConnectOut(rtmpContext.getFlexClientId(), rtmpContext
					.getNeedsConfig());
		} else {
			handleTCCommandOut(rtmpContext);
		}
	}

	/**
	 * Only the two command message types are decoded here; other types get no handling in this
	 * class. A failed decode sends an error reply with the request's transaction ID and is not
	 * dispatched.
	 */
	protected void serviceTCMessage(TCMessage tcMessage) {
		byte messageType = tcMessage.getMsgID();

		/*
		 * Only command messages are handled here; other message types are
		 * left to subclasses.
		 */
		if (messageType == 20 // AMF0 command messages
				|| messageType == 17) { // AMF3 command messages
			TCCommand tcCommand = new TCCommand(tcMessage);

			ActionContext context = buildActionContext();
			try {
				tcCommand.readMessage(context);
			} catch (TCMessageTooLargeException e) {
				// An oversized inbound message closes the connection instead of being answered.
				handleTCMessageTooLargeException(e);
				return;
			} catch (MessageException mxe) {
				ErrorMessage errMessage = mxe.createErrorMessage();

				TCCommand response = new TCCommand();
				response.setTrxID(tcCommand.getTrxID());
				response.setResponseFailure();
				response.setUserArg(errMessage);
				TCMessage responseMessage = response
						.getCommandResponse(context);

				send(responseMessage);
				if (Log.isError())
					Log.getLogger("Endpoint.RTMP").error(
							"Deserialization failed for incoming data: "
									+ mxe.getMessage() + StringUtils.NEWLINE
									+ ExceptionUtil.toString(mxe));
				return;
			} catch (Exception e) {
				// Failures that are not MessageException are wrapped with ERRMSG_REQUEST so the
				// client still gets an ErrorMessage.
				SerializationException se = new SerializationException();
				se.setMessage(ERRMSG_REQUEST);
				se.setRootCause(e);
				ErrorMessage outMessage = se.createErrorMessage();

				TCCommand response = new TCCommand();
				response.setTrxID(tcCommand.getTrxID());
				response.setResponseFailure();
				response.setUserArg(outMessage);
				TCMessage responseMessage = response
						.getCommandResponse(context);

				send(responseMessage);
				if (Log.isError())
					Log.getLogger("Endpoint.RTMP").error(
							"Deserialization failed for incoming data: "
									+ e.getMessage() + StringUtils.NEWLINE
									+ ExceptionUtil.toString(e));
				return;
			}

			if (Log.isDebug())
				Log.getLogger("Endpoint.RTMP").debug(
						"Received command: " + tcCommand);

			boolean handled = false;
			try {
				// An oversized reply thrown during handling also closes the connection; other
				// exceptions from in() propagate to the caller.
				in(tcMessage, tcCommand);
				handled = true;
			} catch (TCMessageTooLargeException e) {
				handleTCMessageTooLargeException(e);
				return;
			}

			if (!handled && Log.isDebug()) {
				StringBuffer toLog = new StringBuffer();
				toLog.append("Unhandled command message: method = "
						+ tcCommand.getMethodName() + "; " + "trxid = "
						+ tcCommand.getTrxID() + "; " + "cmdData = "
						+ tcCommand.getCmdData() + "; " + "numArgs = "
						+ tcCommand.getNumArgs());
				for (int i = 0; i < tcCommand.getNumArgs(); i++) {
					toLog.append(StringUtils.NEWLINE + "    arg[" + i + "] = "
							+ tcCommand.getArg(i));
				}
				Log.getLogger("Endpoint.RTMP").debug(toLog.toString());
			}
		}
	}

	/**
	 * When sizes are not recorded, rMsg is returned unchanged. Otherwise the first length goes
	 * into mpio.messageSize, sendTime is reset if times are recorded, and the reply is rebuilt
	 * with the same transaction ID and status and serialized again. If that fails, the exception
	 * is logged and the first serialization is returned.
	 */
	public TCMessage addToOutgoingPerformanceInfo(TCMessage rMsg,
			TCCommand response, Object trxID, Object outMessage,
			ActionContext context, MessagePerformanceInfo mpio) {

		boolean recordTimes = endpoint.isRecordMessageTimes();
		boolean recordSizes = endpoint.isRecordMessageSizes();
		if (!recordSizes)
			return rMsg;

		try {
			mpio.messageSize = rMsg.getMsgLen();
			mpio.sendTime = recordTimes ? System.currentTimeMillis()
					: mpio.sendTime;
			// We need to reset the TCCommand and serialize again in order to get
			// the size of the last serialization.
			response = new TCCommand();
			response.setTrxID(trxID);
			if (outMessage instanceof ErrorMessage) {
				response.setResponseFailure();
			} else {
				response.setResponseSuccess();
			}
			response.setUserArg(outMessage);
			rMsg = response.getCommandResponse(context);
            if (recordTimes && Log.isDebug())
                Log.getLogger("Message.General").debug(
                    "RTMP message second serialization completed in  " + 
                     (System.currentTimeMillis() - mpio.sendTime) + " ms");
		} catch (Exception e) {
			Log.getLogger("Endpoint.RTMP").debug("MPI exception: " + e.toString());
		}
		return rMsg;
	}

	/**
	 * Acts only when times or sizes are recorded and the request had info. A fresh clone of the
	 * request's MPII goes onto each reply so batched replies do not share one object, and any
	 * failure is only logged.
	 */
	private void copyIncomingPerformanceInfoToResponse(MessagePerformanceInfo mpi, Message inMessage, Object outMessage) {
		
		if ((endpoint.isRecordMessageTimes() || endpoint.isRecordMessageSizes()) && mpi != null) {
			// MPI is enabled and we have a MessagePerformanceInfo field.
			try {
				MessagePerformanceInfo mpiin = MessagePerformanceUtils.getMPII(inMessage);
				// Copy incoming MPII to the outgoing message as its MPII,
				// using a separate clone for each response.
				MessagePerformanceUtils.setMPII((Message)outMessage, (MessagePerformanceInfo)mpiin.clone());
				MessagePerformanceUtils.propogateMPIDownBatch(inMessage); 
			} catch (Exception e) {
				if(Log.isDebug())
					Log.getLogger("Endpoint.RTMP").debug("MPI is enabled but could not pass it from incoming message to outgoing message: "	+ e.toString());
			}
		}
	}
	

	/**
	 * The warning reports the direction and byte size. close() then calls close(false), so the
	 * caller returns without waiting.
	 */
	private void handleTCMessageTooLargeException(TCMessageTooLargeException e) {
		if (Log.isWarn()) {
			StringBuffer toLog = new StringBuffer();
			toLog
					.append("RTMP imposes a 10MB size limit on individual messages transferred over a connection. An ");
			if (e.isInboundMessage())
				toLog.append("inbound");
			else
				toLog.append("outbound");
			toLog.append(" message with a size of ").append(e.getSize())
					.append(" bytes is too large and the connection will be closed.");
			Log.getLogger("Endpoint.RTMP").warn(toLog.toString());
		}
		close();
	}
	
	/**
	 * Returns null when neither flag is set. Otherwise it stamps the request's own MPII with the
	 * flags, the receive time and the wire length, so sizes reflect the transport message, not the
	 * object. If the info cannot be read, an error is logged and null is returned.
	 */
	private MessagePerformanceInfo getIncomingPerformanceInfo(TCMessage tcMessage, Message inMessage) { 
		
		boolean recordTimes = endpoint.isRecordMessageTimes();
		boolean recordSizes = endpoint.isRecordMessageSizes();
		if (!recordTimes && !recordSizes)
		    return null;	
		
		long receivedTime = recordTimes ? System.currentTimeMillis() : 0;
		
		try {
			MessagePerformanceInfo mpi = MessagePerformanceUtils.getMPII(inMessage);
			mpi.recordMessageSizes = recordSizes;
            mpi.recordMessageTimes = recordTimes;
            mpi.receiveTime = recordTimes ? receivedTime : mpi.receiveTime;
            mpi.messageSize = recordSizes ? tcMessage.getMsgLen() : mpi.messageSize;
            return mpi;
		} catch (Exception e) {
			if (Log.isError())
				Log.getLogger("Endpoint.RTMP").error("MPI is enabled but could not get message performance information for incoming MPI instance from client message.  The client might have created a new channel not configured to send message performance after declaring a different destination which does.  The client channel should either be configured to add MPI properties, or a server destion which has the same MPI properties as the client channel should be used.");
			return null;
		}
	}	


	/**
	 * Returns a new MPIO whenever recording is on; it is attached only to Message replies, and
	 * sendTime is stamped only when times are recorded.
	 */
	private MessagePerformanceInfo getOutgoingPerformanceInfo(Object outMessage) {

		boolean recordTimes = endpoint.isRecordMessageTimes();
		boolean recordSizes = endpoint.isRecordMessageSizes();

		if (!recordTimes && !recordSizes)
			return null;

		// Set outgoing MPIO on the outgoing message only
		MessagePerformanceInfo mpio = new MessagePerformanceInfo();
		if (outMessage instanceof Message) {
			MessagePerformanceUtils.setMPIO((Message) outMessage, mpio);
		}
		if (recordTimes) {
			mpio.infoType = "OUT";
			mpio.sendTime = System.currentTimeMillis();
		}
		return mpio;

	}	

}
