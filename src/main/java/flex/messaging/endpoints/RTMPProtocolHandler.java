package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.client.FlexClient;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.io.tcchunk.TCWriteRequest;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerListener;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Protocol handler for RTMP.
 * Handles incoming data via doRead and writes outgoing data via doWrite,
 * delegating to a direct RTMP connection or handing the connection over
 * to an RTMPT protocol handler.
 */
public class RTMPProtocolHandler extends ProtocolHandler<RTMPProtocolHandler, RTMPProtocolHandler.RTMPProtocolHandlerListener>
{
    //--------------------------------------------------------------------------
    //
    // Public Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Keeps track of the <code>MessageBroker</code> that this
     * <code>RTMPProtocolHandler</code> is supporting.
     */
    protected final MessageBroker broker;

    /**
     * Keeps track of the <code>ServerEndpoint</code> that this
     * <code>RTMPProtocolHandler</code> is supporting.
     */
    protected final RTMPEndpoint endpoint;

    /**
     * Controls whether we've sniffed that this connection is using native RTMP protocol and must be using direct mode.
     */
    protected boolean direct;

    /**
     * The direct RTMP connection created once native RTMP has been detected.
     */
    protected DirectRTMPConnection directRTMPConnection;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a <code>RTMPProtocolHandler</code> instance
     * that is associated with the supplied <code>Connection</code>.
     * @param conn The <code>Connection</code> associated with
     * this <code>RTMPProtocolHandler</code> instance.
     * @param endpoint The endpoint this handler serves.
     */
    public RTMPProtocolHandler(Connection conn, RTMPEndpoint endpoint)
    {
        super(conn);
        this.endpoint = endpoint;
        // The broker is captured once, at construction.
        this.broker = endpoint.getMessageBroker();
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    // Overriden ProtocolHandler Methods
    
    /**
     * @exclude
     * Called by the service layer when the underlying connection has been closed.
     */
    @Override
    public void closed()
    {
        // Null when the connection was handed to RTMPT or closed before any data arrived.
        if (directRTMPConnection != null)
            directRTMPConnection.close();
        super.closed();
    }
    
    /**
     * @exclude
     * Invoked by the service layer when incoming data is received.
     * @see Connection
     */
    @Override
    public void doRead(ByteBuffer input)
    {
        // The sniff runs only until native RTMP is detected; after that every read goes straight
        // to the direct connection.
        if (!direct)
        {
            // Sniff the protocol on the first read.
            direct = sniffRTMPProtocol(input);
            // If the call returned false we're redirecting to RTMPT so our job here is done.
            if (!direct)
                return;
        }
        
        // Send all subsequent reads directly to the sub-connection.
        directRTMPConnection.doRead(input);
    }

    /**
     * @exclude
     * Called by the server to write any additional queued or cached data out to the client.
     * @see Connection
     */
    @Override
    public void doWrite(ByteBuffer output)
    {
        // Only reached in direct mode; directRTMPConnection is set by the sniff.
        directRTMPConnection.doWrite(output);
    }
    
    /**
     * @exclude
     * Called when the connection has timed out.
     */
    @Override
    public void timedOut()
    {
        if (directRTMPConnection != null)
            directRTMPConnection.timeout();
    }

    /**
     * @exclude
     * Implement to allow the RTMP connection to flush out buffered data.
     * @see Connection
     */
    @Override
    public void writeComplete()
    {
        // Another write is requested only while the direct connection still has queued output.
        if (directRTMPConnection != null && directRTMPConnection.needsWrite())
            connection.requestWrite();
    }
    
    //--------------------------------------------------------------------------
    // 
    // Protected RTMPProtocolHandler Methods
    // 
    //--------------------------------------------------------------------------
    
    // Overriden ProtocolHandler Methods
    
    /**
     * @exclude
     * Implementation of <code>ProtocolHandler.getThis</code>.
     */
    @Override
    protected RTMPProtocolHandler getThis()
    {
        return this;
    }

    // RTMP specific methods
    
    /**
     * Determine if we've established a native RTMP or RTMPT connection.
     * Native RTMP starts with a version byte of 0 or 3; anything else is
     * handed over to RTMPT over HTTP.
     * 
     * @param input The ByteBuffer input from the client.
     * @return flag to indicate if we are using native RTMP or not (ie. RTMPT)
     */
    protected boolean sniffRTMPProtocol(ByteBuffer input)
    {
        // Peek at the first byte and keep the read offset at the start.
        byte version = input.get(0);
        // get(0) is absolute and needs at least one readable byte, or it throws
        // IndexOutOfBoundsException. The position is reset so the full buffer is parsed afterward.
        input.position(0);

        // If the first byte is not an RTMP version byte redirect to RTMPT.
        if (version != 0x0 && version != 0x03)
        {
            // Redirect to HTTP using the RTMPT protocol handler, allowing request bodies up to 10 MB.
            HttpProtocolSettings httpProtocolSettings = (HttpProtocolSettings) endpoint.getSocketServer().getProtocolSettings("http");
            // If the socket server has no "http" settings, defaults are used.
            if (httpProtocolSettings == null)
                httpProtocolSettings = new HttpProtocolSettings();
            // 10485760 bytes is 10 × 1024 × 1024, i.e. 10 MB.
            httpProtocolSettings.setMaxRequestBodySize(10485760);

            RTMPTProtocolHandler rtmptProtocolHandler = new RTMPTProtocolHandler(connection, endpoint, httpProtocolSettings);
            // The handler is swapped before the first bytes are passed on, so the RTMPT handler
            // sees the whole request and handles all later reads.
            connection.setProtocolHandler(rtmptProtocolHandler);
            rtmptProtocolHandler.doRead(input);
            return false; // Not native RTMP.
        }

        // Created only on the native path and registered so that out() and stop() can reach it.
        directRTMPConnection = new DirectRTMPConnection(connection, endpoint);
        endpoint.registerRTMPConnection(directRTMPConnection);
        return true; // We can continue handling this connection as it is direct native RTMP mode.
    }

    static class DirectRTMPConnection extends RTMPConnection
    {
        private static final String ID_SUFFIX = "-rtmp";
        private final Connection connection;

        public DirectRTMPConnection(Connection connection, RTMPEndpoint endpoint)
        {
            super(endpoint);
            this.connection = connection;
            // For example, connection id "abc" gives "abc-rtmp", which keeps it distinct from the
            // raw connection's id.
            this.id = connection.getId() + ID_SUFFIX;
        }

        @Override
        public void close(boolean disconnectChannel)
        {
            // The state is checked and set under one lock, so only the first close proceeds and
            // concurrent or repeated calls return.
            synchronized (this)
            {
                // Already closed is treated as a no-op.
                if (state == 2)
                    return;

                state = 2;
            }

            // Remove ourselves from our endpoint's registry.
            endpoint.unregisterRTMPConnection(this);

            // Close the associated physical connection.
            if (!connection.isClosed())
            {
                // The disconnect is sent only on request and only while the physical connection is
                // still open.
                if (disconnectChannel)
                    sendDisconnect();
                connection.close();
            }

            // Invalidate session (need to unset connection first).
            boolean delayInvalidate = false;
            if (session != null)
            {   
                session.unsetConnection(this);

                // check for flex clients in the session with a timeout, 
                // if so session invalidation is delayed until client timeout occurs.
                if (session.isValid())
                {
                    List<FlexClient> flexClients = session.getFlexClients();
                    for (FlexClient flexClient : flexClients)
                    {
                        // Only a valid client with a positive timeout delays invalidation; a
                        // timeout of zero or less does not.
                        if (flexClient.isValid() && flexClient.getTimeoutPeriod() > 0)
                        {
                            delayInvalidate = true;
                            break;
                        }
                    }
                }
                
                if (!delayInvalidate)
                    session.invalidate();
            }
        }

        /**
         * Closes this connection in response to a CLOSE command.
         */
        @Override
        protected boolean handleClose(TCCommand tcCommand)
        {
            close();

            // Return true since we've handled the CLOSE command.
            return true;
        }

        /**
         * Handles a flow control event from the chunk output stream.
         */
        @Override
        public void onAck(Object context, int iEvent, Object pArg1, Object pArg2)
        {
            // A fresh request per event records whether flow-control handling asked for a
            // scheduled write.
            RTMPWriteRequest request = new RTMPWriteRequest(connection);
            boolean result = this.tcChunkOutputStream.handleFlowControlEvent(iEvent, pArg1, pArg2, request);

            // Schedule a write if the flow control handling asked for one,
            // otherwise request a write if the event handling indicated it.
            if (request.isShouldScheduleWrite())
            {
                // At most one write request is made per event, whichever branch applies.
                request.scheduleWrite();
            }
            else if (result)
            {
                connection.requestWrite();
            }
        }

        /**
         * Sends a TCMessage and requests a write on the connection.
         */
        @Override
        public void send(TCMessage message)
        {
            super.send(message);
            // Each send asks for a write, so queued chunks go out on the next doWrite.
            connection.requestWrite();
        }
    }

    /**
     * Collects the write decision from flow-control handling; scheduling a write only requests one
     * on the connection.
     */
    static class RTMPWriteRequest implements TCWriteRequest
    {
        private final Connection connection;
        private boolean shouldScheduleWrite;

        public RTMPWriteRequest(Connection conn)
        {
            connection = conn;
        }

        public boolean isShouldScheduleWrite()
        {
            return shouldScheduleWrite;
        }

        public void setShouldScheduleWrite(boolean value)
        {
            shouldScheduleWrite = value;
        }

        public void scheduleWrite()
        {
            connection.requestWrite();
        }
    }

    /**
     * Listener interface for notification of certain events on protocol handlers.
     */
    public static interface RTMPProtocolHandlerListener extends ProtocolHandlerListener<RTMPProtocolHandler, RTMPProtocolHandlerListener>
    {
    }

}
