package flex.messaging.socketserver;

import flex.messaging.log.Log;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Represents a selector that responds to connection events for outgoing
 * connection requests as well as events for connections associated with the
 * connector.
 * 
 */
class ConnectorReactor extends BaseReactor
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    static final int MAX_CONNECT_FINISH_ATTEMPTS = 5;

    /*
     * Select timeout in milliseconds.
     */
    static final int SCAN_CONNECTIONS_FOR_TIMEOUT_INTERVAL = 5000;

    //--------------------------------------------------------------------------
    //
    // Public Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new connector reactor.
     * 
     * @param connector The parent connector to which this reactor belongs.
     * @param id The id of this reactor.
     */
    public ConnectorReactor(Connector connector, String id)
    {
        this.connector = connector;
        this.id = id;
    }

    //--------------------------------------------------------------------------
    //
    // Internal Variables
    //
    //--------------------------------------------------------------------------

    private final ConcurrentLinkedQueue<Connector.ConnectFuture> connectionRequests = new ConcurrentLinkedQueue<Connector.ConnectFuture>();
    private final ConcurrentLinkedQueue<Connection> closedConnections = new ConcurrentLinkedQueue<Connection>();
    /**
     * The requests whose connections are still connecting; used by the select thread only.
     */
    private final Map<Connection, Connector.ConnectFuture> pendingConnects = new HashMap<Connection, Connector.ConnectFuture>();

    private ReactorSelector selectorHandler;
    private Thread selectThread;

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private final Connector connector;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Opens the underlying selector, starts a thread to contain the selection
     * loop and begins processing socket channel connection requests and events.
     */
    public void start()
    {
        if (currentState != State.STOPPED)
            throw new IllegalStateException();

        currentState = State.STARTING;

        synchronized (lock)
        {
            // Open a NIO selector
            try
            {
                reactorSelector = Selector.open();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }

            CountDownLatch startSignal = new CountDownLatch(1);
            selectorHandler = new ReactorSelector(startSignal);
            selectThread = new Thread(selectorHandler, id + "-SelectThread");
            selectThread.start();
            try
            {
                // start blocks until the select thread has signalled, and a failure recorded
                // before that point is rethrown to the caller.
                startSignal.await();
                if (selectorHandler.startupError != null)
                    throw new RuntimeException(selectorHandler.startupError);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }

        currentState = State.STARTED;
    }

    /**
     * Closes the underlying selector and stops the selection loop.
     */
    public void stop()
    {
        // Do not stop if already stopped or in the process of stopping or
        // starting.
        if (currentState != State.STARTED)
            throw new IllegalStateException();

        currentState = State.STOPPING;

        synchronized (lock)
        {
            // Signal the select thread to shutdown
            selectorHandler.shutdown();

            // Release the selector
            try
            {
                // The selector is closed only after shutdown() has returned, so the loop is never
                // inside select on a closed selector.
                this.reactorSelector.close();
            }
            catch (IOException ignore)
            {
            }
        }

        currentState = State.STOPPED;
    }

    //--------------------------------------------------------------------------
    //
    // Internal API
    //
    //--------------------------------------------------------------------------

    /**
     * Queues a connection request to be carried out by the select thread.
     * 
     * @param request The connection request to process.
     */
    public void submitConnectionRequest(Connector.ConnectFuture request)
    {
        // Requests are queued and handled by the select thread; the wakeup breaks an in-progress
        // select so the request isn't left waiting up to the 5-second select timeout.
        connectionRequests.offer(request);

        // Wake up the selector so the queued request is processed promptly.
        reactorSelector.wakeup();
    }

    /**
     * Called by a connection that has closed, allowing the reactor to cancel
     * the connection's selection key.
     * @param connection The connection that has been closed.
     */
    @Override
    void connectionClosed(Connection connection)
    {
        closedConnections.offer(connection);
    }


    /**
     * Closes the channel of a connection request that failed, ignoring an error on close.
     */
    private void closeQuietly(SocketChannel channel)
    {
        if (channel == null)
            return;
        try
        {
            channel.close();
        }
        catch (IOException ignore)
        {
        }
    }

    /**
     * Fails the pending request of a connection that could not connect and tells its handler.
     */
    private void connectFailed(Connection conn, IOException e)
    {
        Connector.ConnectFuture request = pendingConnects.remove(conn);
        if (request != null)
            request.fail(e);
        conn.getProtocolHandler().connectionFailed(e);
    }

    //--------------------------------------------------------------------------
    //
    // Private Inner Classes
    //
    //--------------------------------------------------------------------------

    class ReactorSelector implements Runnable
    {

        //--------------------------------------------------------------------------
        //
        // Public Constructor
        //
        //--------------------------------------------------------------------------

        public ReactorSelector(CountDownLatch startSignal)
        {
            this.startSignal = startSignal;
        }

        //--------------------------------------------------------------------------
        //
        // Private Variables
        //
        //--------------------------------------------------------------------------

        private final CountDownLatch startSignal;
        private volatile CountDownLatch stopSignal;

        public volatile Throwable startupError;

        //--------------------------------------------------------------------------
        //
        // Public Methods
        //
        //--------------------------------------------------------------------------

        /**
         * Runs the selection loop.
         */
        public void run()
        {
            try
            {
                // Signal to 'start' that the thread is started.
                startSignal.countDown();

                // stopSignal is created only by shutdown(), so a non-null value is the loop's exit
                // condition.
                while (stopSignal == null)
                {
                    /**
                     * If at least one connection request is queued, initiate
                     * the connection for it, otherwise fall through to
                     * conditional statements that block on a selection.
                     */
                    Connector.ConnectFuture request = null;

                    // Queued requests are drained on the select thread, because registering a
                    // channel with the selector from another thread can block while a select is in
                    // progress.
                    while ((request = connectionRequests.poll()) != null)
                    {
                        Connection conn = null;
                        SocketChannel socketChannel = null;

                        try
                        {
                            // Create socketChannel, configure it for
                            // non-blocking and register it with the
                            // selector.

                            socketChannel = SocketChannel.open();
                            socketChannel.configureBlocking(false);
                            // OP_CONNECT is registered together with OP_READ; after finishConnect
                            // succeeds, OP_CONNECT is masked away through
                            // registerConnectionInterest.
                            SelectionKey key = socketChannel.register(reactorSelector, SelectionKey.OP_READ
                                    | SelectionKey.OP_CONNECT);
                            
                            conn = connector.buildConnection(socketChannel, key, ConnectorReactor.this,
                                    request.protocolHandlerFactory);
                            // Update key with connection
                            key.attach(conn);
                            
                            // Initiate connecting to the request address; the future completes
                            // once the connection is established or has failed.
                            socketChannel.connect(request.address);
                            pendingConnects.put(conn, request);
                        }
                        // The Connection was not valid.
                        catch (IllegalArgumentException e)
                        {
                            closeQuietly(socketChannel);
                            request.fail(e);
                            // If the Connection was allocated, notify its ProtocolHandler.
                            if (conn != null)
                                conn.getProtocolHandler().connectionFailed(e);
                        }
                        // An error occurred while trying to configure the socket.
                        catch (IOException e)
                        {
                            closeQuietly(socketChannel);
                            request.fail(e);
                            // If the Connection was allocated, notify its ProtocolHandler.
                            if (conn != null)
                                conn.getProtocolHandler().connectionFailed(e);
                        }
                    }

                    // Process the close queue to release any keys belonging to recently closed
                    // Connections with the Reactor's selector.
                    Connection conn = null;
                    // Keys are cancelled on the select thread so that cancellation takes effect on
                    // the next select rather than racing the loop.
                    while ((conn = closedConnections.poll()) != null)
                    {
                        conn.getSelectionKey().cancel();
                    }

                    // Process the interest op queue to update connection selection keys.
                    UpdatedInterestOps update = null;
                    while ((update = interestOpUpdates.poll()) != null)
                    {
                        if (update.key != null && update.key.isValid())
                        {
                            try
                            {
                                // An overwrite replaces the interest set; otherwise bitwiseOp 1
                                // ORs the ops in and 0 ANDs them, so passing ~OP_CONNECT with 0
                                // clears just that bit.
                                if (update.overwrite)
                                {
                                    update.key.interestOps(update.ops);
                                }
                                // Add the ops.
                                else if (update.bitwiseOp == 1)
                                {
                                    update.key.interestOps(update.key.interestOps() | update.ops);
                                }
                                // Mask the current ops with the given ops.
                                else if (update.bitwiseOp == 0)
                                {
                                    update.key.interestOps(update.key.interestOps() & update.ops);
                                }
                            }
                            catch (CancelledKeyException ignore)
                            {
                                // Cancelled concurrently.
                            }
                        }
                    }

                    // The total number of keys noted as ready.
                    int keyCount = 0;
                    // Wakeups are allowed only while blocked in the select call.
                    canWakeup = true;
                    try
                    {
                        // The timeout bounds each wait to 5 seconds so the loop still notices the
                        // stop signal and queued work even when no wakeup arrives.
                        keyCount = reactorSelector.select(SCAN_CONNECTIONS_FOR_TIMEOUT_INTERVAL);
                    }
                    catch (CancelledKeyException ignore)
                    {
                        // Key was cancelled after the isValid()
                        // call but prior to the select() call.
                    }
                    finally
                    {
                        // Go from true to false
                        canWakeup = false;
                    }

                    if (keyCount > 0)
                    {
                        for (SelectionKey key : reactorSelector.selectedKeys())
                        {
                            try
                            {
                                if (key.isConnectable())
                                {
                                    conn = (Connection)key.attachment();

                                    try
                                    {
                                        boolean connected = conn.getSocketChannel().finishConnect();

                                        if (connected)
                                        {
                                            registerConnectionInterest(key, ~SelectionKey.OP_CONNECT,
                                                                       false, 0);
                                            conn.getProtocolHandler().connectionEstablished();
                                            pendingConnects.remove(conn).setConnection(conn);
                                        }
                                        else if (conn.getConnectAttempts() < MAX_CONNECT_FINISH_ATTEMPTS)
                                        {
                                            conn.incrementConnectAttempts();
                                            // Select on connect finish again.
                                        }
                                        else
                                        {
                                            connectFailed(conn, new IOException(
                                                            "Connection failed to finish connecting within allowed limit."));
                                        }
                                    }
                                    catch (NoConnectionPendingException e)
                                    {
                                        IOException ioe = new IOException(
                                                "NIOConnection failed to finish connecting because connect() was not invoked.");
                                        ioe.initCause(e);
                                        connectFailed(conn, ioe);
                                    }
                                    catch (IOException e)
                                    {
                                        connectFailed(conn, e);
                                    }
                                }
                                else if (key.isReadable())
                                {
                                    conn = (Connection)key.attachment();

                                    // The connection might be nulled due to being closed.
                                    if (conn != null)
                                    {
                                        // The read task runs inline on the select thread, so a
                                        // slow reader delays every other connection on this
                                        // reactor.
                                        conn.unscheduleRead();

                                        // Execute the read task on the select thread.
                                        try
                                        {
                                            conn.getConnectionReader().run();
                                        }
                                        catch (Throwable t)
                                        {
                                            if (Log.isError())
                                            {
                                                Log.getLogger(connector.getLogCategory()).debug(
                                                        "Reactor '" + id + "' for Connector '"
                                                                + connector.getId()
                                                                + "' failed to execute a read task.",
                                                        t);
                                            }
                                        }
                                    }
                                }
                                else if (key.isWritable())
                                {
                                    conn = (Connection)key.attachment();

                                    // The connection might be nulled due to being closed.
                                    if (conn != null)
                                    {
                                        conn.unscheduleWrite();

                                        // Execute the write task on the select thread.
                                        try
                                        {
                                            conn.getConnectionWriter().run();
                                        }
                                        catch (Throwable t)
                                        {
                                            if (Log.isError())
                                            {
                                                Log.getLogger(connector.getLogCategory()).debug(
                                                        "Reactor '" + id + "' for Connector '"
                                                                + connector.getId()
                                                                + "' failed to execute a write task.",
                                                        t);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (Log.isDebug())
                                    {
                                        Log.getLogger(connector.getLogCategory()).debug(
                                                "Reactor '" + id + "' for Connector '"
                                                        + connector.getId()
                                                        + "' selected an invalid key: " + key);
                                    }
                                    conn = (Connection)key.attachment();
                                    // The connection might be nulled due to being closed.
                                    if (conn != null)
                                        conn.closeImmediate();
                                }
                            }
                            catch (CancelledKeyException ignore)
                            {
                                // Key was cancelled after the isValid() call but prior to the
                                // isXxxx() call.
                            }
                        }

                        // Selected keys are cleared by hand because the selector never removes
                        // them itself; otherwise they would be handled again on the next pass.
                        reactorSelector.selectedKeys().clear();
                    }
                }

                // The select loop has shut down.
                stopSignal.countDown();
            }
            catch (Throwable t)
            {
                t.printStackTrace();

                // Notifies the caller of the failure.
                startupError = t;
                // Counting down startSignal releases a start() that is still waiting; if start
                // already returned, the extra countDown is a no-op.
                startSignal.countDown();

                // Notifies the caller when the selector loop is fully stopped (if it is shutting
                // down).
                if (stopSignal != null)
                    stopSignal.countDown();
            }
        }

        /**
         * Shuts down the select loop.
         */
        public void shutdown()
        {
            // The latch is created before the wakeup so the woken loop sees a non-null stopSignal;
            // shutdown then blocks until the select thread has ended.
            stopSignal = new CountDownLatch(1);

            // Wake the selector in case it is blocked in a selection so the
            // loop can observe the stop signal.
            reactorSelector.wakeup();

            try
            {
                selectThread.join();
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
