package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.client.FlexClient;
import flex.messaging.io.http.Cookie;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCWriteRequest;
import flex.messaging.log.Log;
import flex.messaging.socketserver.Connection;
import flex.messaging.util.UUIDUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles HTTP requests on a socket connection and treats those whose URI starts with an RTMPT
 * command as tunnel traffic. Once a request fails to match, the handler switches to plain HTTP
 * processing for the rest of the connection's life.
 */
public class RTMPTProtocolHandler extends HttpProtocolHandler 
{
    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private final RTMPEndpoint endpoint;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new RTMPTProtocolHandler instance for the specified RTMP endpoint
     * on the specified connection.
     *
     * @param connection The connection on which to install the RTMPT protocol handler.
     * @param endpoint The RTMP endpoint for which to install the RTMPT protocol handler.
     * @param httpProtocolSettings The configuration file settings for the HTTP-based protocols.
     */
    public RTMPTProtocolHandler(Connection connection, RTMPEndpoint endpoint, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection, endpoint.getMessageBroker(), httpProtocolSettings);

        this.endpoint = endpoint;
        logCategory = "Protocol.RTMPT";
        shortClassNameForLogging = "RTMPTProtocolHandler";
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    private boolean isRTMPT = true;

    @Override
    public void closed()
    {
        super.closed();
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    @Override
    protected void processRequest(HttpRequest request) throws HttpException
    {
        if (isRTMPT)
        {
            // The pattern only looks at the leading path segment. For example, "/idle/abc/3" and
            // "/open/1" both match, so the command is taken from group 1.
            Matcher m = RTMPTRequest.isRTMPTRequest(request.getRequestURI());
            if (m.matches())
            {//If the endpoint is blocking RTMPT polling clients, close the connection.
                if (endpoint.isBlockRTMPTPollingClients())
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger(logCategory).debug(
                            shortClassNameForLogging + " for Connection '" + connection.getId() + "' is force" +
                            "ing the connection to close because the RTMP endpoint is configured to block " +
                            "RTMPT polling clients.");
                    }
                    // This drops the socket without writing any HTTP response. The blocked client
                    // therefore sees a closed connection rather than an error status.
                    connection.closeImmediate();//Prototcol handlers use closeImmediate.
                    return;
                }

                String command = m.group(1);

                RTMPTRequest rtmptRequest = null;
                RTMPTConnection tunnelConnection = null;

                try
                {
                    // An unsupported idle, send or close URI (one lacking both an id and a numeric
                    // sequence) is rethrown as a 400 after logging.
                    rtmptRequest = new RTMPTRequest(command, request);
                }
                catch (HttpException e)
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger(logCategory).debug(
                            shortClassNameForLogging + " for Connection '" + connection.getId() + "' " +
                            "received an unsupported RTMPT request with a request URI of: " +
                            request.getRequestURI());
                    }

                    throw e;
                }

                try
                {
                    // A sequence number of -1 marks the commands that take no id or sequence,
                    // namely open and fcs/ident2. A "/close" URI without an id never reaches this
                    // point, because the constructor rejects it.
                    if (rtmptRequest.getSequenceNumber() == -1)
                    {
                        if (command.equals(RTMPTRequest.COMMAND_OPEN))
                        {
                            // The tunnel is registered and scheduled for timeout before the open
                            // response is written. This lets the client's first idle or send
                            // request find it by id.
                            tunnelConnection = new RTMPTConnection(endpoint);
                            endpoint.getSocketServer().scheduleConnectionForTimeout(tunnelConnection);
                            endpoint.registerRTMPConnection(tunnelConnection);

                            rtmptRequest.doOpenResponse(tunnelConnection);
                        }
                        else if (command.equals(RTMPTRequest.COMMAND_FCS_IDENT2))
                        {
                            rtmptRequest.doFcsIdent2Response();
                        }
                    }
                    else
                    {
                        // The id comes from the URI path, not from the RTMPTID cookie. The cast
                        // assumes that any connection registered under that id is an
                        // RTMPTConnection.
                        tunnelConnection =
                            (RTMPTConnection)endpoint.getRTMPConnection(rtmptRequest.getTunnelConnectionId());

                        if (tunnelConnection == null)
                        {
                            if (Log.isDebug())
                            {
                                Log.getLogger(logCategory).debug(
                                    shortClassNameForLogging + " for Connection '" + connection.getId() + "' " +
                                    "received an RTMPT request for a non-existent tunnel connection. " +
                                    "Request URI: " + request.getRequestURI());
                            }

                            //Respond with HTTP code 400 (bad request).
                            throw new HttpException(400);
                        }

                        // Requests for one tunnel can arrive on different sockets and threads. The
                        // tunnel connection reorders them by sequence number.
                        tunnelConnection.processRequest(rtmptRequest);
                    }
                }
                catch (IOException e)
                {
                    if (Log.isError())
                    {
                        Log.getLogger(logCategory).error(
                            shortClassNameForLogging + " for Connection '" + connection.getId() + "' " +
                            "failed to write a tunneled response to the remote host. Closing the " +
                            "tunneled RTMPConnection.", e);
                    }
                    // The tunnel may be null if the IOException came from writing an open or
                    // fcs/ident2 response before the tunnel was assigned.
                    if (tunnelConnection != null) tunnelConnection.close();

                    //Prototcol handlers use closeImmediate.
                    connection.closeImmediate();
                }
                // Once a request matched as RTMPT, it is fully handled here and is never passed to
                // HTTP processing.
                return;
            }

            //Request URI isn't one of the legal RTMPT request URI types
            //so this is likely a real HTTP request. Switch to HTTP category.
            isRTMPT = false;
            // From here on, logging and body-size limits follow the HTTP protocol settings. If no
            // "http" settings are configured, the size limit this parser was built with stays in
            // effect.
            logCategory = "Protocol.HTTP";
            shortClassNameForLogging = "HttpProtocolHandler";

            HttpProtocolSettings httpSettings = 
                (HttpProtocolSettings)endpoint.getSocketServer().getProtocolSettings("http");
            if (httpSettings != null)
            {
                parser.updateMaxRequestBodySize(httpSettings.getMaxRequestBodySize());
            }
        }

        //We're not tunneling, so process this as a normal HTTP request.
        super.processRequest(request);
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * This class represents an individual HTTP request that is involved in
     * an RTMPT tunnel. The request types supported by RTMPT are: open, fcs/ident2,
     * idle, send, and close.
     */
    public static class RTMPTRequest implements Comparable<RTMPTRequest>
    {
        //----------------------------------------------------------------------
        //
        // Public Static Variables
        //
        //----------------------------------------------------------------------

        /**
         * This command is answered with a single newline byte.
         */
        public static final String COMMAND_FCS_IDENT2 = "fcs/ident2";

        /**
         * This command is used to initiate a new RTMPT tunnel.
         */
        public static final String COMMAND_OPEN = "open";

        /**
         * This command is used by clients when it has data to send to the server
         * on an RTMPT tunnel.
         */
        public static final String COMMAND_SEND = "send";

        /**
         * This command is used by clients when they are polling the server for data.
         */
        public static final String COMMAND_IDLE = "idle";

        /**
         * This command is used by clients when they wish to close the RTMPT tunnel.
         */
        public static final String COMMAND_CLOSE = "close";

        //----------------------------------------------------------------------
        //
        // Private Static Variables
        //
        //----------------------------------------------------------------------

        private static final Pattern rtmptRequestURIPattern = Pattern.compile("/(idle|send|fcs/ident2|open|close).*");

        // Extracts the RTMPTConnection id and the sequence number from the request URI path, as
        // follows:
        // /[commandName]/[connectionId]/[sequenceNr]
        //     connectionId -> first group
        //     sequenceNr -> second group
        private static final Pattern connectionIdAndSequenceNumberPattern = Pattern.compile("/[^/]+/([^/]+)/([0-9]+)");

        //----------------------------------------------------------------------
        //
        // Public Static Methods
        //
        //----------------------------------------------------------------------

        public static Matcher isRTMPTRequest(String requestURI)
        {
            // This returns an unevaluated Matcher. Callers must call matches() before reading
            // group(1).
            return rtmptRequestURIPattern.matcher(requestURI);
        }

        //----------------------------------------------------------------------
        //
        // Constructor
        //
        //----------------------------------------------------------------------

        public RTMPTRequest(String command, HttpRequest request) throws HttpException
        {
            this.command = command;
            this.request = request;

            // Only idle, send and close carry a tunnel id and a sequence number. Other commands
            // get a sequence of -1 and a null tunnel id.
            if (command.equals(COMMAND_IDLE) || command.equals(COMMAND_SEND) || command.equals(COMMAND_CLOSE))
            {
                Matcher m = connectionIdAndSequenceNumberPattern.matcher(request.getRequestURI());
                if (!m.matches()) throw new HttpException(400);

                tunnelConnectionId = m.group(1);
                // The pattern allows only digits, but a value too large for an int makes parseInt
                // throw NumberFormatException instead of HttpException.
                sequenceNumber = Integer.parseInt(m.group(2));
            }
            else
            {
                sequenceNumber = -1;
            }
        }

        //----------------------------------------------------------------------
        //
        // Public Properties
        //
        //----------------------------------------------------------------------

        private final String command;
        public String getCommand()
        {
            return command;
        }

        private String tunnelConnectionId;
        public String getTunnelConnectionId()
        {
            return tunnelConnectionId;
        }

        private final HttpRequest request;
        public HttpRequest getHttpRequest()
        {
            return request;
        }

        private int sequenceNumber;
        public int getSequenceNumber()
        {
            return sequenceNumber;
        }

        //----------------------------------------------------------------------
        //
        // Public Methods
        //
        //----------------------------------------------------------------------

        public int compareTo(RTMPTRequest other)
        {
            // Subtraction is safe from overflow here because every queued request has a
            // non-negative sequence number. This ordering drives the PriorityQueue in
            // RTMPTConnection.
            return sequenceNumber - other.sequenceNumber;
        }

        public void doCloseResponse() throws IOException
        {
            HttpResponse response = request.getResponse();

            addCommonResponseHeaders(request, response);

            response.addIntHeader("Content-Length", 1);

            //The response body should be a single byte with a value of 0
            response.getOutputStream().write(0);

            response.flush();
        }

        public void doFcsIdent2Response() throws IOException
        {
            HttpResponse response = request.getResponse();

            addCommonResponseHeaders(request, response);

            response.addHeader("Content-Type", "text/plain");
            response.addIntHeader("Content-Length", 1);

            //The response body should be a single byte with a value of 10
            response.getOutputStream().write(10);

            response.flush();
        }

        public void doDataResponse(RTMPTConnection tunnelConnection) throws IOException
        {
            HttpResponse response = request.getResponse();

            addCommonResponseHeaders(request, response);

            // The body is written before Content-Length is added. This relies on the response
            // buffering output until flush, so the byte count is known first.
            int bytesWritten = tunnelConnection.processDataResponse(response);

            response.addHeader("Content-Type", "application/x-fcs");
            response.addIntHeader("Content-Length", bytesWritten);

            response.flush();
        }

        public void doOpenResponse(RTMPTConnection tunnelConnection) throws IOException
        {
            HttpResponse response = request.getResponse();

            addCommonResponseHeaders(request, response);

            String id = tunnelConnection.getId();

            String cookieName = "RTMPTID";

            Cookie sendCookie = new Cookie(cookieName, id);
            sendCookie.setPath("/send");
            response.addCookie(sendCookie);
            Cookie idleCookie = new Cookie(cookieName, id);
            idleCookie.setPath("/idle");
            response.addCookie(idleCookie);
            Cookie closeCookie = new Cookie(cookieName, id);
            closeCookie.setPath("/close");
            response.addCookie(closeCookie);


            // The body is the id (ASCII) and a newline.
            response.addIntHeader("Content-Length", id.length() + 1);

            byte[] idBytes = null;
            try
            {
                // If ASCII were unavailable, idBytes would stay null and the write below would
                // throw.
                idBytes = id.getBytes("ASCII");
            }
            catch (UnsupportedEncodingException ignore)
            {
            }

            OutputStream responseBody = response.getOutputStream();

            responseBody.write(idBytes);
            responseBody.write(10);

            response.flush();
        }

        //----------------------------------------------------------------------
        //
        // Overridden Public Methods
        //
        //----------------------------------------------------------------------

        @Override
        public String toString()
        {
            return "[RTMPTRequest: command=" + command +
                   ", sequenceNumber=" + sequenceNumber +
                   ", tunnelConnectionId=" + tunnelConnectionId + "]";
        }

        //----------------------------------------------------------------------
        //
        // Private Methods
        //
        //----------------------------------------------------------------------

        private void addCommonResponseHeaders(HttpRequest request, HttpResponse response)
        {
            String httpVersion = request.getHttpVersion();
            if (httpVersion.equals("HTTP/1.1"))
            {
                response.addHeader("Cache-Control", "no-cache");
            }
            else if (httpVersion.equals("HTTP/1.0"))
            {
                response.addHeader("Pragma", "no-cache");
            }

            String connectionType = request.getHeader("Connection");
            if (connectionType != null)
            {
                // Echoing the client's Connection header keeps keep-alive or close behaviour
                // consistent with what the client asked for.
                response.addHeader("Connection", connectionType);
            }
        }
    }

    /**
     * This class represents an RTMPT-specific RTMPConnection. A single RTMPT connection
     * can have many fast-lived HTTP request connections associated with it.
     */
    public static class RTMPTConnection extends RTMPConnection
    {
        //----------------------------------------------------------------------
        //
        // Private Static Constants
        //
        //----------------------------------------------------------------------

        private static final int MAX_IDLE_POST_INTERVAL_MILLIS = 4000;
        /**
         * Both delays grow as powers of two and are capped at 4000 ms. For example, an idle count
         * of 11 gives 2048 ms, and 12 would give 4096, so the cap of 4000 applies.
         */
        private static final int MAX_IDLE_ACK_INTERVAL_MILLIS = 4000;
        private static final int RTMPT_COPY_BUFFER_SIZE = 8192;

        //----------------------------------------------------------------------
        //
        // Constructor
        //
        //----------------------------------------------------------------------

        /**
         * Creates a new RTMPTConnection instance for the specified RTMP endpoint.
         *
         * @param endpoint The RTMP endpoint for which to create an RTMPTConnection instance.
         */
        public RTMPTConnection(RTMPEndpoint endpoint)
        {
            super(endpoint);
            
            //Generate an id.
            id = UUIDUtils.createUUID().substring(2).replaceAll("-", "");

            // A value of -1 means no override, and the adaptive backoff in getClientPostDelay
            // applies instead.
            overrideIdlePostDelay = endpoint.getRTMPTPollWaitMillisOnClient();

            if (Log.isInfo() && overrideIdlePostDelay > -1)
            {
                Log.getLogger("Protocol.RTMPT").info(
                    "Overriding 'idle' post delay for RTMPConnection '" + id + "'" +
                    " to: " + overrideIdlePostDelay + "ms.");
            }
        }

        //----------------------------------------------------------------------
        //
        // Private Variables
        //
        //----------------------------------------------------------------------

        private final Object lock = new Object();
        /**
         * Requests must be processed strictly in sequence order, starting at 0 for the first idle,
         * send or close.
         */
        private int nextSequenceNumber = 0;
        private final int overrideIdlePostDelay;
        private final PriorityQueue<RTMPTRequest> requestQueue = new PriorityQueue<RTMPTRequest>();
        private boolean writeRequested;

        private int emptyRequests;
        private int emptyResponses;

        //----------------------------------------------------------------------
        //
        // Overridden Public Methods
        //
        //----------------------------------------------------------------------

        /**
         * Closes the the RTMPT tunnel connection.
         *
         * @param disconnectChannel If true, initiates closing of the RTMP connection.
         */
        @Override
        public void close(boolean disconnectChannel)
        {
            // State 1 means closing and state 2 means closed. A second close while either is set
            // is ignored.
            synchronized( this )
            {
                // 1 = closing, 2 = closed
                if( state == 1 || state == 2 )
                    return;
                if( disconnectChannel )
                    state = 1;
            }

            if( disconnectChannel )
            {
                sendDisconnect();
            }
            else
            {
                // Without a disconnect, the tunnel is torn down at once. With a disconnect, the
                // state stays at closing, and processDataResponse finishes the close after the
                // disconnect data is sent.
                internalClose();
            }
        }

        @Override
        public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
        {
            RTMPTWriteRequest writeRequest = new RTMPTWriteRequest();

            boolean result = false;
            result = tcChunkOutputStream.handleFlowControlEvent(iEvent, pArg1, pArg2, writeRequest);
            // This records whether the flow-control event left data waiting. The next data
            // response then writes even if needsWrite() reports nothing.
            writeRequested = (result || writeRequest.isShouldScheduleWrite()) ? true : false;
        }

        //----------------------------------------------------------------------
        //
        // Public Methods
        //
        //----------------------------------------------------------------------

        /**
         * Called by the RTMPTProtocolHandler to process an incoming RTMPT request.
         *
         * @param rtmptRequest The HTTP request being handled.
         *
         * @throws IOException if an IOException occurs when reading from the HTTP request.
         */
        public void processRequest(RTMPTRequest rtmptRequest) throws IOException
        {
            boolean doPollWait = false;
            RTMPTRequest queuedRequest = null;

            int newSequenceNumber = rtmptRequest.getSequenceNumber();

            synchronized (lock)
            {
                // A sequence number already consumed is treated as a protocol violation. It closes
                // the tunnel, and the IOException makes the handler close the socket too.
                if (newSequenceNumber < nextSequenceNumber)
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger("Protocol.RTMPT").debug(
                            "RTMPTConnection '" + getId() + "' received a duplicate RTMPT request" +
                            " with a request URI of: " + rtmptRequest.getHttpRequest().getRequestURI() +
                            ". The tunnel connection will close.");
                    }

                    //Close the RTMP connection.
                    close();

                    throw new IOException("Duplicate RTMPT request: " + rtmptRequest.getHttpRequest().getRequestURI());
                }

                // Out-of-order requests wait in the queue until every lower sequence number has
                // been processed. A gap leaves them unanswered until the missing request arrives.
                requestQueue.add(rtmptRequest);
                queuedRequest = requestQueue.peek();

                // This drains every consecutive request that is now ready. A single call may
                // therefore answer requests that arrived earlier on other threads.
                while (queuedRequest != null && queuedRequest.getSequenceNumber() == nextSequenceNumber)
                {
                    requestQueue.poll();

                    ++nextSequenceNumber;

                    if (Log.isDebug())
                    {
                        Log.getLogger("Protocol.RTMPT").debug("Processing RTMPT request: " + queuedRequest.toString());
                    }

                    try
                    {
                        // Associate the tunnel http request with the thread for the duration of the request handling.
                        final StandInHttpServletRequest httpServletRequest = new StandInHttpServletRequest(queuedRequest.getHttpRequest());
                        FlexContext.setThreadLocalTunnelHttpRequest(httpServletRequest);
                        FlexContext.setThreadLocalHttpRequest(httpServletRequest);

                        String command = queuedRequest.getCommand();
                        if (command.equals(RTMPTRequest.COMMAND_IDLE))
                        {
                            // Consecutive idles with no send in between lengthen the server's hold
                            // time (see getServerAckDelay).
                            ++emptyRequests;

                            if (tcMessageQueue.size() > 0)
                            {
                                queuedRequest.doDataResponse(this);
                            }
                            else
                            {
                                doPollWait = true;

                                // An idle with nothing to send breaks the loop and leaves
                                // queuedRequest pointing at it. Requests behind it wait for a
                                // later call.
                                break;
                            }
                        }
                        else if (command.equals(RTMPTRequest.COMMAND_SEND))
                        {
                            //Update the last use to reflect a send request from the client.
                            updateLastUse();
                            emptyRequests = 0;

                            ByteBuffer tunneledData = ByteBuffer.wrap(queuedRequest.getHttpRequest().getBody());

                            // Incoming tunneled data is read before the response is written. Any
                            // reply produced by this read can then go out in the same response.
                            doRead(tunneledData);

                            queuedRequest.doDataResponse(this);
                        }
                        else if (command.equals(RTMPTRequest.COMMAND_CLOSE))
                        {
                            internalClose();

                            queuedRequest.doCloseResponse();
                        }

                        queuedRequest = requestQueue.peek();
                    }
                    finally
                    {
                        // The thread-locals are cleared on every path, so a pooled thread never
                        // carries one tunnel's request into unrelated work.
                        FlexContext.setThreadLocalTunnelHttpRequest(null);
                        FlexContext.setThreadLocalHttpRequest(null);
                    }
                }
            }

            //Do the poll wait outside of the synchronized block.
            if (queuedRequest != null && doPollWait)
            {
                // The wait happens outside the lock, so sends can run and call notify. It is only
                // a bounded hold: the response goes out after the timeout whether or not data
                // arrived. With no prior idles, the delay is 0 and wait(0) blocks until notified.
                int pollWaitIntervalMillis = getServerAckDelay();
                synchronized (tcMessageQueue)
                {
                    try
                    {
                        tcMessageQueue.wait(pollWaitIntervalMillis);
                    }
                    catch (InterruptedException ignore)
                    {
                    }
                }

                queuedRequest.doDataResponse(this);
            }
        }

        /**
         * This method is called by RTMPTRequest to generate an appropriate
         * response for an RTMPT tunnel's data stream.
         *
         * @param response The HttpResponse to which to write headers and data.
         * @return The number of bytes written.
         */
        public int processDataResponse(HttpResponse response) throws IOException
        {
            int bytesWritten = 0;
            int totalBytesWritten = 0;

            OutputStream responseBody = response.getOutputStream();

            synchronized (lock)
            {
                boolean shouldWrite = writeRequested || needsWrite();

                writeRequested = false;

                if (shouldWrite)
                {
                    emptyResponses = 0;
                }
                else
                {
                    ++emptyResponses;
                }

                // The low bit is always set. The upper seven bits carry the delay divided by 32.
                // For example, 4000 ms gives 125, shifted to 250, and 251 once combined with the
                // low bit, so the client delay saturates near 4 s.
                byte status = 1;

                // The client post delay is encoded into the upper bits of the status byte.
                int postDelay = getClientPostDelay();
                if (postDelay > 0)
                {
                    status |= (0xFE & ((postDelay/32)<<1));
                }

                responseBody.write(status);

                ++totalBytesWritten;

                if (shouldWrite)
                {
                    ByteBuffer shuffle = ByteBuffer.allocate(RTMPT_COPY_BUFFER_SIZE);

                    // The loop copies through an 8192-byte buffer until nothing is left to write.
                    // clear() empties the buffer after each pass, since every written byte is copied.
                    do
                    {
                        doWrite(shuffle);

                        bytesWritten = shuffle.position();
                        for (int i = 0; i < bytesWritten; ++i)
                        {
                            responseBody.write(shuffle.get(i));
                        }

                        shuffle.clear();

                        totalBytesWritten += bytesWritten;
                    }
                    while (needsWrite());
                }
            }

            // This is reached after the disconnect data from close(true) or timeout has been
            // flushed into this response.
            if (state == 1)
            {
                // The connection is closing, so complete the close.
                internalClose();
            }

            return totalBytesWritten;
        }

        /**
         * Overrides send from RTMPConnection so we can notify anything that is
         * blocked waiting for data to send.
         *
         * @param message The message to send to the remote host.
         */
        @Override
        public void send(TCMessage message)
        {
            super.send(message);
            // This wakes any idle request held in processRequest, so the new message is returned
            // without waiting for the timeout.
            synchronized(tcMessageQueue)
            {
                tcMessageQueue.notifyAll();
            }
        }

        /**
         * Called when the RTMPT tunnel has timed out.
         */
        @Override
        public void timeout()
        {
            synchronized( this )
            {
                // 1 = closing, 2 = closed
                if( state == 1 || state == 2 )
                    return;
                state = 1;
            }

            super.timeout();
        }

        //----------------------------------------------------------------------
        //
        // Overridden Protected Methods
        //
        //----------------------------------------------------------------------

        @Override
        protected boolean handleClose(TCCommand tcCommand)
        {
            internalClose();
            return true;
        }

        //----------------------------------------------------------------------
        //
        // Private Methods
        //
        //----------------------------------------------------------------------

        private int getClientPostDelay()
        {
            // An explicit override, even 0, always wins over the backoff.
            if (overrideIdlePostDelay != -1)
            {
                return overrideIdlePostDelay;
            }

            if (emptyResponses == 0)
            {
                return 0;
            }
            else if (emptyResponses <= 20)
            {
                // With 1 idle the delay is 2 ms, with 5 it is 32 ms, and from 12 onward it is 4000
                // ms. Counts above 20 skip the shift entirely.
                int postDelay = 1 << emptyResponses;

                return (postDelay < MAX_IDLE_POST_INTERVAL_MILLIS)
                        ? postDelay
                        : MAX_IDLE_POST_INTERVAL_MILLIS;
            }
            else
            {
                return MAX_IDLE_POST_INTERVAL_MILLIS;
            }
        }

        private int getServerAckDelay()
        {
            synchronized (lock)
            {
                if (emptyRequests == 0)
                {
                    return 0;
                }
                else if (emptyRequests <= 20)
                {
                    int ackDelay = 1 << emptyRequests;

                    return (ackDelay < MAX_IDLE_ACK_INTERVAL_MILLIS)
                            ? ackDelay
                            : MAX_IDLE_ACK_INTERVAL_MILLIS;
                }
                else
                {
                    return MAX_IDLE_ACK_INTERVAL_MILLIS;
                }
            }
        }

        /**
         * Performs the underlying close of the connection.
         */
        private void internalClose()
        {
            // Guard against close-from-timeout and close-from-client close from being processed
            // more than once.
            synchronized (this)
            {
                // Close can arrive from a timeout, a client close, or a flushed disconnect. This
                // guard lets only the first one tear down.
                if (state == 2)
                {
                    return;
                }
                state = 2;
            }

            // Notify anything blocked on the message queue.
            synchronized (tcMessageQueue)
            {
                tcMessageQueue.notifyAll();
            }

            cancelTimeout();
            endpoint.unregisterRTMPConnection(this);

            if (session != null)
            {
                session.unsetConnection(this);

                // Invalidate the session unless it holds a valid FlexClient with a timeout period.
                boolean delayInvalidate = false;
                if (session.isValid())
                {
                    List<FlexClient> flexClients = session.getFlexClients();
                    for (FlexClient flexClient : flexClients)
                    {
                        if (flexClient.isValid() && flexClient.getTimeoutPeriod() > 0)
                        {
                            delayInvalidate = true;
                            break;
                        }
                    }
                }

                if (!delayInvalidate)
                {
                    // The listener is removed before invalidation, so destroying the session does
                    // not call back into this already closed connection.
                    session.removeSessionDestroyedListener(this);
                    session.invalidate();
                }
            }
        }
    }

    private static class RTMPTWriteRequest implements TCWriteRequest
    {
        private boolean shouldScheduleWrite;

        public boolean isShouldScheduleWrite()
        {
            return shouldScheduleWrite;
        }

        public void setShouldScheduleWrite(boolean value)
        {
            shouldScheduleWrite = value;
        }

        /**
         * This is a no-op. Scheduling is tracked through shouldScheduleWrite and read back in
         * onAck.
         */
        public void scheduleWrite()
        {
        }
    }
}
