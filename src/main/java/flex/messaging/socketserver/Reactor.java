package flex.messaging.socketserver;

import flex.messaging.LocalizedException;
import flex.messaging.MessageRoutedEvent;
import flex.messaging.MessageRoutedListener;
import flex.messaging.log.Log;
import flex.messaging.util.concurrent.Executor;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A Reactor is responsible for driving one or more {@link flex.messaging.socketserver.Connection}.
 * A Reactor is managed by a {@link flex.messaging.socketserver.SocketServer}.
 * 
 * The Reactor's selector loop runs either on its own thread or on a thread from the SocketServer's Executor.
 */
public class Reactor extends BaseReactor implements MessageRoutedListener 
{   
    // The reactor's selector could not be opened.
    private static final int CANT_CREATE_REACTOR_SELECTOR_ERRMSG = 13556;

    // The reactor failed and this LocalizedException is wrapping the original Throwable.
    private static final int REACTOR_FAILED_ERRMSG = 13557;
    
    // The reactor was interrupted.
    private static final int REACTOR_INTERRUPTED_ERRMSG = 13558;

    /**
     * Creates a Reactor with the specified id.
     * 
     * @param server The SocketServer that owns this Reactor.
     * @param id The id of the Reactor in the context of the SocketServer.
     * @param reactorWrites Whether this reactor writes inline instead of using separate write threads.
     */
    public Reactor(SocketServer server, String id, boolean reactorWrites) {
        this.server = server;
        this.id = id;
        this.reactorWrites = reactorWrites;        
    }
    
    private final ConcurrentHashMap<String, Connection> connections = new ConcurrentHashMap<String, Connection>();

    // Scheduled write tasks.
    private final LinkedBlockingQueue<Runnable> connectionWriters = new LinkedBlockingQueue<Runnable>();

    // Accepted connections that have not have been registered with the reactor's selector yet.
    private final ConcurrentLinkedQueue<SocketChannel> newSocketConnectionQueue = new ConcurrentLinkedQueue<SocketChannel>();
    private ReactorImpl reactorImpl;
    
    // Reactor can be run on either a simple thread or optionally a thread from a configured executor.
    private Thread reactorThread;
    
    // A reactor can perform selector writes inline or use a separate writer.
    private final boolean reactorWrites;
    
    private final SocketServer server;

    // Reactor can be run on either a simple thread or optionally a thread from a configured executor.
    private boolean usingExecutor;
    
    private Writer writer;
    private Thread writerThread;

    /**
     * Called when the SocketServer successfully accepts a connection.
     * The new SocketChannel is queued so that it can be registered by the selector thread.
     * 
     * @param clientSocketChannel The SocketChannel for the connection that was accepted.
     */
    public void registerSocketConnection(SocketChannel clientSocketChannel)
    {
        // Queue the connection so that the reactor registers it on the next loop.
        newSocketConnectionQueue.add(clientSocketChannel);
        // This thread only queues the channel and signals; registration is left to the selector
        // thread.
        signalSelector();
    }
    
    /**
     * Called when client messages arrive for the Reactor's connections.
     * 
     * @param event MessageRoutedEvent
     */
    public void messageRouted(MessageRoutedEvent event)
    {
        // The event is not inspected; it only signals the selector.
        signalSelector();
    }
        
    /**
     * Starts running the Reactor.
     */
    public void start()
    {
        synchronized (lock) {
            if (currentState == State.STARTED)
                return;

            currentState = State.STARTING;

            if (Log.isDebug())
                Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                             server.getId() + "' is starting.");

            try {
                reactorSelector = Selector.open();
            } catch (IOException e) {
                LocalizedException le = new LocalizedException();
                le.setMessage(CANT_CREATE_REACTOR_SELECTOR_ERRMSG, new Object[] {server.getId()});
                throw le;
            }

            CountDownLatch startedSignal = new CountDownLatch(1);
            reactorImpl = new ReactorImpl(startedSignal);
            Executor executor = server.getExecutor();
            // The executor is matched by class name. Only that executor runs the loop on one of
            // its threads; any other executor leads to a dedicated thread at the server's default
            // priority.
            if (executor.getClass().getName().equals("flex.messaging.util.concurrent.AsynchBeansWorkManagerExecutor"))
            {
                usingExecutor = true;
                // Run using an executor thread.
                // NOTE: We cannot set priorities on threads drawn from an executor.
                executor.execute(reactorImpl);
            } else {
                // Run the reactor thread.
                reactorThread = new Thread(reactorImpl);
                reactorThread.setPriority(server.getDefaultThreadPriority());
                reactorThread.start();
            }

            try {
                // Blocks until the loop has started its writer, if any, or has failed during
                // startup. A startup failure is rethrown here on the caller's thread.
                startedSignal.await();
                if (reactorImpl.reactorThreadException != null)
                    throw reactorImpl.reactorThreadException;
            } catch (InterruptedException e) {
                LocalizedException le = new LocalizedException();
                le.setMessage(REACTOR_INTERRUPTED_ERRMSG, new Object[] {id, server.getId()});
                throw le;
            }

            currentState = State.STARTED;

            if (Log.isDebug())
                Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                             server.getId() + "' has started and is running at priority "
                                                             + (usingExecutor ? server.getDefaultThreadPriority() : reactorThread.getPriority()) + ".");
        }
    }

    /**
     * Stop running the Reactor.
     */
    public void stop()
    {
        synchronized (lock) {
            if (currentState != State.STARTED)
                return;

            currentState = State.STOPPING;
            
            if (Log.isDebug())
                Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                             server.getId() + "' is stopping.");

            // stopWriter joins the writer thread, so once it returns, no queued write runs while
            // connections are closed below.
            stopWriter();
                
            reactorImpl.shutdown = true;
            
            // Cause the selector to fall out of the select so shutdown can proceed.
            reactorSelector.wakeup();
            
            // Only a dedicated thread is joined. When the loop runs on an executor thread, stop
            // proceeds without waiting for it to leave select.
            if (reactorThread != null) {
                try {
                    // Wait for the reactor to stop.
                    reactorThread.join();
                } catch (InterruptedException ignore) {}
            }
                
            usingExecutor = false;

            // Close all managed connections.
            for (Connection conn : connections.values()) {
                conn.closeImmediate();
            }

            connections.clear();

            // Close accepted channels that were never registered with the selector so that they do not consume any further resources.
            SocketChannel sc;
            // Channels that were accepted but never registered have no Connection yet, so they are
            // closed directly.
            while ((sc = newSocketConnectionQueue.poll()) != null) {
                try {
                    sc.close();
                } catch (IOException ignore) {}
            }

            // Close the selector.
            try {
                reactorSelector.close();
            } catch (IOException e) {
                if (Log.isWarn())
                    Log.getLogger(server.getLogCategory()).warn("Reactor " + "'" + id + "'" + " for SocketServer '" +
                                                                server.getId() + "'" + " generated an exception closing its selector.", e);
            }
                
            currentState = State.STOPPED;
            
            if (Log.isDebug())
                Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                             server.getId() + "' has stopped.");
        }
    }


    //--------------------------------------------------------------------------
    //
    // Package protected methods - used by Reactor and any supporting classes.
    //
    //--------------------------------------------------------------------------
    
    /**
     * Notification that a connection closed so that we can remove it from our set of active connections.
     * 
     * @param conn The connection that was closed.
     */
    @Override
    void connectionClosed(Connection conn)
    {
        // Runs once per closed connection. The server count is decremented whether or not the id
        // was still in the map.
        connections.remove(conn.getId());
        server.decrementConnectionCount();
    }
    
    private void stopWriter()
    {
        if (writer != null) {
            // The writer blocks in take, so setting the flag alone would not wake it; the no-op
            // task does.
            writer.shutdown = true;
            // Enqueue something so the writer wakes up to shut down.
            connectionWriters.add(new Runnable() {
                public void run() {
                }
            });
        }

        // Also called from the reactor thread on failure, where writerThread is still null if the
        // writer was never created.
        if (writerThread != null) {
            try {
                writerThread.join();
            } catch (InterruptedException ignore) {}
        }
    }


    //--------------------------------------------------------------------------
    //
    // Private classes
    //
    //--------------------------------------------------------------------------
    
    /**
     * The thread that actually processes connections.
     */
    class ReactorImpl implements java.lang.Runnable
    {
        /**
         * Constructs a runnable reactor task.
         * 
         * @param startSignal The CountDownLatch to signal when the task dispatcher is initialized.
         */
        public ReactorImpl(CountDownLatch startSignal)
        {
            this.startSignal = startSignal;
            executor = server.getExecutor();
        }

        /**
         * If the reactor fails, the failure is wrapped in an exception and stored in this variable.
         * This exception is then thrown by start() once the start signal is released.
         */
        public volatile LocalizedException reactorThreadException;

        /**
         * When set, the reactor will shutdown.
         */
        public volatile boolean shutdown;

        private final Executor executor;
        private final CountDownLatch startSignal;
        
        /**
         * Process the connections associated with this task dispatcher.
         */
        public void run()
        {
            Thread current = Thread.currentThread();
            String originalThreadName = current.getName();
            String suffix = server.getId() + "-" + id;
            // On an executor thread the existing name is kept as a prefix and restored in finally,
            // since the thread goes back to the executor. For server id s1 and reactor id r0, a
            // dedicated thread is named s1-r0.
            String name = usingExecutor ? originalThreadName + "-" + suffix : suffix;
            current.setName(name);

            try {
                if (!reactorWrites)
                {
                    CountDownLatch writerStartedSignal = new CountDownLatch(1);
                    // The writer name appends Writer with no separator, so s1-r0 gives
                    // s1-r0Writer.
                    writer = new Writer(writerStartedSignal, name);
                    writerThread = new Thread(writer);
                    writerThread.setPriority(server.getDefaultThreadPriority());
                    writerThread.start();

                    try {
                        writerStartedSignal.await();
                    } catch (InterruptedException e) {
                        LocalizedException le = new LocalizedException();
                        le.setMessage(REACTOR_INTERRUPTED_ERRMSG, new Object[] {id, server.getId()});
                        throw le;
                    }
                }

                // Released only after the writer is running, so start() never returns before
                // queued writes can be served.
                startSignal.countDown();

                while (!shutdown)
                {
                    SocketChannel clientSocketChannel = null;
                    // Registration happens here on the selector thread because
                    // SelectableChannel.register can block while another thread is inside select
                    // on the same selector.
                    while ((clientSocketChannel = newSocketConnectionQueue.poll()) != null)
                    {
                        SelectionKey key = null;
                        Connection conn = null;
                        try {
                            // The channel must be non-blocking to be registered with the selector.
                            clientSocketChannel.configureBlocking(false);

                            // Register the client socket with the selector.
                            key = clientSocketChannel.register(reactorSelector, SelectionKey.OP_READ);
                            // Attach the Connection built for this channel to its key.
                            conn = server.buildConnection(clientSocketChannel, key, Reactor.this);
                            // The key is registered first because the Connection is built with it.
                            key.attach(conn);

                            // Connection tracked by the Reactor.
                            connections.put(conn.getId(), conn);

                            if (Log.isDebug())
                                Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                                             server.getId() + "' is managing Connection '" + conn.getId() + "'.");
                        } catch (Exception e) {
                            // If there is a failure registering the Connection with the reactor, then close it.
                            try { clientSocketChannel.close(); } catch (IOException ignore) { }
                            if (key != null) key.cancel();
                            // Undoes whatever was set up before the failure; the loop keeps
                            // running for the other channels.
                            if (conn != null) conn.close();
                            if (Log.isError())
                                Log.getLogger(server.getLogCategory()).error("Reactor '" + id + "' for SocketServer '" +
                                                                             server.getId() + "' generated an exception registering a new Connection.", e);
                        }
                    }

                    // Process connection interests.
                    UpdatedInterestOps update = null;
                    // Interest changes are applied on the selector thread. overwrite replaces the
                    // set; otherwise bitwiseOp 1 ORs ops in, 0 ANDs with ops as a mask, and any
                    // other value is ignored. For example, OP_READ|OP_WRITE is 5, and an AND with
                    // ~OP_WRITE leaves 1. Updates for invalid keys are dropped.
                    while ((update = interestOpUpdates.poll()) != null) {
                        if (update.key != null && update.key.isValid()) {
                            try {
                                if (update.overwrite) {
                                    update.key.interestOps(update.ops);
                                } else {
                                    if (update.bitwiseOp == 1) {
                                        update.key.interestOps(update.key.interestOps() | update.ops);
                                    } else if (update.bitwiseOp == 0) {
                                        update.key.interestOps(update.key.interestOps() & update.ops);
                                    }
                                }
                            } catch (CancelledKeyException ignore) {}
                        }
                    }

                    // Stays true while blocked in select and also when select returns zero. It
                    // goes false only while selected keys are processed.
                    canWakeup = true;

                    // Block until messages are ready to read or ready to write or an exception is thrown.
                    if (reactorSelector.select() > 0)
                    {
                        canWakeup = false;
                        for (SelectionKey key : reactorSelector.selectedKeys())
                        {
                            try {
                                // A key that is both readable and writable is handled as a read on
                                // this pass; the write waits for a later select.
                                if (key.isReadable())
                                {
                                    // Hand the read off to the executor.
                                    Connection conn = (Connection) key.attachment();
                                    if (conn != null) {
                                        conn.unscheduleRead();
                                        // Reads run on the executor, so a slow read does not stall
                                        // the selector loop.
                                        executor.execute(conn.getConnectionReader());
                                    }
                                }
                                else if (key.isWritable())
                                {
                                    Connection conn = (Connection) key.attachment();
                                    if (conn != null) {
                                        conn.unscheduleWrite();

                                        // Write inline, or queue the write task for the writer thread.
                                        if (reactorWrites) {
                                            try {
                                                conn.getConnectionWriter().run();
                                            } catch (Throwable t) {
                                                if (Log.isError())
                                                    Log.getLogger(server.getLogCategory()).error("Reactor '" + id + "' for SocketServer '" +
                                                                                                 server.getId() + "' failed to write to a connection.", t);
                                            }
                                        } else {
                                            try {
                                                // The queue was created with no capacity bound, so
                                                // put does not wait for space.
                                                connectionWriters.put(conn.getConnectionWriter());
                                            } catch (InterruptedException ie) {
                                                if (Log.isDebug())
                                                    Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                                                                 server.getId() + "' was interrupted while waiting to queue a write task.", ie);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (Log.isDebug())
                                        Log.getLogger(server.getLogCategory()).debug("Reactor '" + id + "' for SocketServer '" +
                                                                                     server.getId() + "' received a spurious SelectionKey that is neither readable nor writeable: " + key);
                                    Connection conn = (Connection) key.attachment();
                                    if (conn != null) {
                                        // A selected key with neither read nor write ready is
                                        // treated as broken, and its connection is closed.
                                        conn.closeImmediate();
                                    }
                                }
                            } catch (CancelledKeyException ignore) {}
                        } // end for
                        // The selector never removes keys from the selected set. Without this
                        // clear, they would be handled again after the next select.
                        reactorSelector.selectedKeys().clear();
                    }
                }
            } catch (Throwable t) {
                // Give up if the reactor selector loop throws an unexpected exception.
                if (Log.isError())
                    Log.getLogger(server.getLogCategory()).error("Reactor '" + id + "' for SocketServer '" +
                                                                 server.getId() + "' failed.", t);

                stopWriter();
                
                if (t instanceof LocalizedException) {
                    // The stored exception reaches a caller only if start() is still waiting. A
                    // failure after startup is only logged and stored.
                    this.reactorThreadException = (LocalizedException) t;    
                } else {
                    LocalizedException le = new LocalizedException();
                    le.setMessage(REACTOR_FAILED_ERRMSG, new Object[] {id, server.getId()});
                    le.setRootCause(t);
                    this.reactorThreadException = le;
                }

                // Releases start() when the failure came before the signal. Counting down again
                // after startup has no effect.
                startSignal.countDown();
            } finally {
                current.setName(originalThreadName);
            }
        }
    }
    
    /**
     * The writer thread that actually writes messages.
     */
    class Writer implements java.lang.Runnable
    {
        /**
         * Constructs a Writer task.
         * 
         * @param startSignal The CountDownLatch to signal when the writer has started.
         * @param namePrefix The prefix that is assigned to the task thread name.
         */
        public Writer(CountDownLatch startSignal, String namePrefix)
        {
            this.startSignal = startSignal;
            this.namePrefix = namePrefix;
        }

        /**
         * When set, the writer will shutdown.
         */
        public volatile boolean shutdown;

        private final CountDownLatch startSignal;
        private final String namePrefix;
        
        /**
         * Runs queued write tasks until shut down.
         */
        public void run()
        {
            Thread current = Thread.currentThread();
            String originalThreadName = current.getName();
            current.setName(namePrefix + "Writer");

            startSignal.countDown();

            try {
                Runnable runner = null;
                // take never returns null. The shutdown check runs after take, so the task taken
                // once shutdown is set is not run.
                while ((runner = connectionWriters.take()) != null  && !shutdown) {
                    try {
                        runner.run();
                    } catch (Throwable t) {
                        if (Log.isError())
                            Log.getLogger(server.getLogCategory()).error("Reactor '" + id + "' for SocketServer '" +
                                                                         server.getId() + "' failed to write to a connection.", t);
                    }
                    runner = null;
                }
            } catch (Throwable t) {
                if (Log.isError())
                    Log.getLogger(server.getLogCategory()).error("Reactor '" + id + "' for SocketServer '" +
                                                                 server.getId() + "' failed to write to a connection.", t);
            } finally {
                current.setName(originalThreadName);
            }
        }
    }
}
