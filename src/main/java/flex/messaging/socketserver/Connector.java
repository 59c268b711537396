package flex.messaging.socketserver;

import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.SocketSettings;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.TimeoutManager;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A <code>Connector</code> opens outgoing connections to remote addresses. Each
 * connection request is handed to one of the connector's reactors, which carry out
 * the connect, read and write operations on the connection's channel.
 */
public class Connector
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------
    
    /**
     * The name of this &lt;connector&gt; tag.
     */
    public static final String PROPERTY_CONNECTOR = "connector";
    
    //--------------------------------------------------------------------------
    //
    // Protected Static Constants
    //
    //--------------------------------------------------------------------------
    
    /**
     * Error code for properties that cannot be changed after startup.
     */
    protected static final int PROPERTY_CHANGE_AFTER_STARTUP = 11115;
    
    //--------------------------------------------------------------------------
    //
    // Private Static Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Tracks the number of instances of this class.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    //--------------------------------------------------------------------------
    //
    // Public Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new connector.
     * 
     * @param protocolHandlerFactory A ProtocolHandlerFactory that creates ProtocolHandlers that
     *            will be attached to connections that are established at remote destinations.
     * @param logCategory The log category for the Connector's diagnostic logging.
     */
    public Connector(ProtocolHandlerFactory protocolHandlerFactory, String logCategory)
    {
        // Create a Connector with a number of Reactors equal to the number of processors.
        this(protocolHandlerFactory, logCategory, Runtime.getRuntime().availableProcessors(), null);
    }

    /**
     * Creates a new connector.
     * 
     * @param protocolHandlerFactory A ProtocolHandlerFactory that creates ProtocolHandlers that
     *            will be attached to connections that are established at remote destinations.
     * @param logCategory The log category for the Connector's diagnostic logging.
     * @param reactorCount The number of reactors to be contained in the connector.
     */
    public Connector(ProtocolHandlerFactory protocolHandlerFactory, String logCategory,
            int reactorCount)
    {
        this(protocolHandlerFactory, logCategory, reactorCount, null);
    }

    /**
     * Creates a new connector.
     * 
     * @param protocolHandlerFactory A ProtocolHandlerFactory that creates ProtocolHandlers that
     *            will be attached to connections that are established at remote destinations.
     * @param logCategory The log category for the Connector's diagnostic logging.
     * @param readExecutor The java.util.concurrent.Executor kept for carrying out read tasks.
     */
    public Connector(ProtocolHandlerFactory protocolHandlerFactory, String logCategory,
            Executor readExecutor)
    {
        // Create a Connector with a number of Reactors equal to the number of processors.
        this(protocolHandlerFactory, logCategory, Runtime.getRuntime().availableProcessors(),
             readExecutor);
    }

    /**
     * Creates a new connector.
     * 
     * @param protocolHandlerFactory A ProtocolHandlerFactory that creates ProtocolHandlers that
     *            will be attached to connections that are established at remote destinations.
     * @param logCategory The log category for the Connector's diagnostic logging.
     * @param reactorCount The number of reactors to be contained in the connector.
     * @param readExecutor The java.util.concurrent.Executor kept for carrying out read tasks.
     */
    public Connector(ProtocolHandlerFactory protocolHandlerFactory, String logCategory,
            int reactorCount, Executor readExecutor)
    {
        if (reactorCount < 1)
            throw new IllegalArgumentException("Reactor count must be 1 or greater.");

        connectionFactory = new ConnectionFactory();

        this.logCategory = logCategory;
        this.protocolHandlerFactory = protocolHandlerFactory;
        this.reactorCount = reactorCount;
        this.readExecutor = readExecutor;

        this.id = "Connector-" + instanceCounter.incrementAndGet();
    }

    //--------------------------------------------------------------------------
    //
    // Public Variables
    //
    //--------------------------------------------------------------------------
    
    //----------------------------------
    // byteBufferManager
    //----------------------------------
    
    /**
     * This property is not settable. The <code>ByteBufferManager</code> is chosen
     * according to the value of the <code>connectionBufferType</code>. By default,
     * a <code>HeapByteBufferManager</code> is used if no value has been explicitly
     * set for the <code>connectionBufferType</code>.
     * 
     * @return The <code>ByteBufferManager</code> responsible for buffer acquisition and release.
     */
    public ByteBufferManager getByteBufferManager()
    {
        synchronized(lock)
        {
            return byteBufferManager;
        }
    }
    
    //----------------------------------
    // connectionBufferType
    //----------------------------------
    
    private String connectionBufferType = "heap";
    
    /**
     * Gets the type of buffer used to store socket reads.  This property is not writeable
     * once the connector has started.
     * 
     * @return The type of buffer used to store socket reads
     */
    public String getConnectionBufferType()
    {
        synchronized(lock)
        {
            return connectionBufferType;
        }
    }
    
    /**
     * Sets the type of buffer used to store socket reads.  This property is not writeable
     * once the connector has started.
     * 
     * @param value The type of buffer used to store socket reads
     */
    public void setConnectionBufferType(String value)
    {
        // Validate the connectionBufferType.
        if ((value == null) || (!value.equals("heap") && !value.equals("direct")))
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(13562, new Object[]{value, "connector of gateway service"});
            throw ce;
        }
        
        // The STARTED check reads the volatile state outside the lock, so a concurrent start can
        // still slip in between this check and the assignment below.
        if (currentState == State.STARTED)
            blockAssignmentWhileStarted("connectionBufferType");
        
        synchronized(lock)
        {
            connectionBufferType = value;

            if (connectionBufferType.equals("heap"))
                byteBufferManager = new HeapByteBufferManager();
            else if (connectionBufferType.equals("direct"))
                byteBufferManager = new DirectByteBufferManager();
        }
    }
    
    //----------------------------------
    // connectionIdleTimeoutSeconds
    //----------------------------------

    private int connectionIdleTimeoutSeconds = -1;

    /**
     * The number of seconds for a connection to be idle before it is timed out.
     * The default value is -1, which means that connections are not scheduled
     * for idle timeout. This property is not settable once the connector has
     * started.
     * 
     * @return The number of seconds for a connection to be idle before it is
     *         timed out.
     */
    public int getConnectionIdleTimeoutSeconds()
    {
        synchronized(lock)
        {
            return connectionIdleTimeoutSeconds;
        }
    }

    /**
     * Sets the number of seconds for a connection to be idle before it is timed
     * out. Values below -1 are rejected; values less than 1 disable the idle
     * timeout and are stored as -1. This property is not settable once the
     * connector has started.
     * 
     * @param value The number of seconds for a connection to be idle before
     *            it is timed out.
     */
    public void setConnectionIdleTimeoutSeconds(int value)
    {
        // Anything below -1 is treated as a caller error rather than being folded into the
        // disabled case.
        if (value < -1)
            throw new IllegalArgumentException();

        if (currentState == State.STARTED)
            blockAssignmentWhileStarted("connectionIdleTimeoutSeconds");

        synchronized (lock)
        {
            // Zero and -1 both end up as -1, so scheduleConnectionForTimeout only has to test a
            // single sentinel value.
            if (value < 1)
            {
                // A non-positive value disables the timeout; -1 is used as the single
                // marker for that case.
                connectionIdleTimeoutSeconds = -1;
                connectionIdleTimeoutMillis = -1;
            }
            else
            {
                connectionIdleTimeoutSeconds = value;
                // Multiplying by the long literal 1000L keeps the product in long arithmetic, so
                // large second counts cannot overflow int; 30 seconds becomes 30000 milliseconds.
                connectionIdleTimeoutMillis = value * 1000L;
            }
        }
    }

    //----------------------------------
    // connectionReadBufferSize
    //----------------------------------
    
    private int connectionReadBufferSize = 8192;

    /**
     * The size in bytes of the inbound connection ByteBuffer. Default is 8KB.
     * Minimum value is 1; there is no maximum value. This property is not
     * settable once the connector has started.
     * 
     * @return The size of the inbound connection ByteBuffer.
     */
    public int getConnectionReadBufferSize()
    {
        synchronized(lock)
        {
            return connectionReadBufferSize;
        }
    }

    /**
     * Sets the size in bytes of the inbound connection ByteBuffer. Default is
     * 8KB. Minimum value is 1; there is no maximum value. This property is not
     * settable once the connector has started.
     * 
     * @param value The size in bytes of the inbound connection ByteBuffer.
     */
    public void setConnectionReadBufferSize(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (currentState == State.STARTED)
            blockAssignmentWhileStarted("connectionReadBufferSize");

        synchronized(lock)
        {
            connectionReadBufferSize = value;
        }
    }

    //----------------------------------
    // connectionWriteBufferSize
    //----------------------------------

    private int connectionWriteBufferSize = 8192;

    /**
     * The size in bytes of the outbound connection ByteBuffer. Default is 8KB.
     * Minimum value is 1; there is no maximum value. This property is not
     * settable once the connector has started.
     * 
     * @return The size of the outbound connection ByteBuffer.
     */
    public int getConnectionWriteBufferSize()
    {
        synchronized(lock)
        {
            return connectionWriteBufferSize;
        }
    }

    /**
     * Sets the size in bytes of the outbound connection ByteBuffer. Default is
     * 8KB. Minimum value is 1; there is no maximum value. This property is not
     * settable once the connector has started.
     * 
     * @param value The size in bytes of the outbound connection ByteBuffer.
     */
    public void setConnectionWriteBufferSize(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (currentState == State.STARTED)
            blockAssignmentWhileStarted("connectionWriteBufferSize");

        synchronized(lock)
        {
            connectionWriteBufferSize = value;
        }
    }

    //----------------------------------
    // id
    //----------------------------------
    
    private final String id;
    
    /**
    * This property is not settable. It contains
    * a value that will help in tracing the source
    * of log messages.
    * 
    * @return The id of the <code>Connector</code>.
    */
    public String getId()
    {
        return id;
    }

    //----------------------------------
    // logCategory
    //----------------------------------
    
    private final String logCategory;
    
    /**
    * This property is not settable. It contains
    * the log category used by the <code>Connector</code>
    * for its log messages.
    * 
    * @return The log category of the <code>Connector</code>.
    */
    public String getLogCategory()
    {
        synchronized(lock)
        {
            return logCategory;
        }
    }
    
    //----------------------------------
    // socketSettings
    //----------------------------------

    private SocketSettings socketSettings;
    
    /**
     * The SocketSettings associated with the Connector.
     * 
     * @return The SocketSettings associated with the Connector.
     */
    public SocketSettings getSocketSettings()
    {
        synchronized(lock)
        {
            return socketSettings;
        }
    }

    /**
     * Sets the SocketSettings associated with the Connector. This property is
     * not settable once the connector has started.
     * 
     * @param value The SocketSettings associated with the Connector.
     */
    public void setSocketSettings(SocketSettings value)
    {
        if (currentState == State.STARTED)
            blockAssignmentWhileStarted("socketSettings");
        
        synchronized(lock)
        {
            socketSettings = value;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Internal Variables
    //
    //--------------------------------------------------------------------------
    
    private final Object lock = new Object();

    //----------------------------------
    // currentState
    //----------------------------------

    private volatile State currentState = State.STOPPED;
    
    public State getCurrentState()
    {
        return currentState;
    }
    
    protected void setCurrentState(State value)
    {
        currentState = value;
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------
    
    private final ProtocolHandlerFactory protocolHandlerFactory;
    private final int reactorCount;
    private final Executor readExecutor;
    private ConnectorReactor[] reactors;
    private int nextReactor;
    
    private ByteBufferManager byteBufferManager;
    
    private final ConnectionFactory connectionFactory;
    
    private long connectionIdleTimeoutMillis;
    private TimeoutManager idleConnectionTimeoutManager;
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Connects to the specified address.
     * 
     * @param address The address to connect to.
     * @return A ConnectFuture that can be used to get the ProtocolHandler
     *         attached to the connection established to the specified address.
     */
    public ConnectFuture connect(InetSocketAddress address)
    {
        // Call the other versions of connect() with the default
        // ProtocolHandlerFactory for the Connector.
        return connect(address, protocolHandlerFactory);
    }
    
    /**
     * Connects to the specified address.
     * 
     * @param address The address to connect to.
     * @param protocolHandlerFactory The ProtocolHandlerFactory that will create the
     * ProtocolHandler to be attached to the established connection at which the
     * returned Future will eventually contain a ProtocolHandler.
     * @return A ConnectFuture that can be used to get the ProtocolHandler
     *         attached to the connection established to the specified address.
     */
    public ConnectFuture connect(InetSocketAddress address, ProtocolHandlerFactory protocolHandlerFactory)
    {
        // Requests are only accepted while STARTED; during STARTING the reactors array may still
        // be filling and during STOPPING it may be nulled.
        if (currentState != State.STARTED)
            throw new IllegalStateException();
        
        ConnectFuture request = new ConnectFuture(address, protocolHandlerFactory);
        ConnectorReactor reactor;
        
        // Place the connection request on a Reactor's pending connection requests
        // queue that will process the request.
        if (reactorCount > 1)
        {
            synchronized (reactors)
            {
                reactor = reactors[nextReactor];
                // Advances the round-robin cursor under the reactors array's monitor so concurrent
                // callers never pick the same slot twice in a row; with 3 reactors it cycles 0, 1,
                // 2, 0. The modulo keeps the index within the array.
                nextReactor = ++nextReactor % reactorCount;
            }
        }
        else
        {
            reactor = reactors[0];
        }
        
        reactor.submitConnectionRequest(request);
        
        return request;
    }
    
    public void initialize(ConfigMap properties)
    {
        // With no connector section the method returns early and every default stays as it is.
        ConfigMap connectorMap = properties.getPropertyAsMap(PROPERTY_CONNECTOR,
                                                             null);

        if (connectorMap == null)
            return;

        String connectionBufferType = connectorMap.getProperty("connection-buffer-type");
        
        if (connectionBufferType != null)
            setConnectionBufferType(connectionBufferType);
        
        // read buffer size
        int connectionReadBufferSize = connectorMap.getPropertyAsInt("connection-read-buffer-size",
                                                                getConnectionReadBufferSize());
        // The current value is the default, so a missing key still reruns the setter's range and
        // started-state checks.
        setConnectionReadBufferSize(connectionReadBufferSize);

        // write buffer size
        int connectionWriteBufferSize = connectorMap.getPropertyAsInt("connection-write-buffer-size",
                                                                getConnectionWriteBufferSize());
        setConnectionWriteBufferSize(connectionWriteBufferSize);

        initializeSocketSettings(connectorMap);
    }

    /**
     * Schedules the specified connection for timeout by the connector's
     * TimeoutManager. Nothing is scheduled when the connectionIdleTimeoutSeconds
     * property is -1.
     * 
     * @param connectionToTimeout The connection to timeout.
     */
    public void scheduleConnectionForTimeout(TimeoutAbstractObject connectionToTimeout)
    {
        // A disabled timeout returns before idleConnectionTimeoutManager is touched, so
        // connections are never handed to the timeout manager in that case.
        if (connectionIdleTimeoutSeconds == -1)
            return;
    
        // The period and last-use time are set before scheduling so the manager measures idleness
        // from this moment with the current period.
        connectionToTimeout.setTimeoutPeriod(connectionIdleTimeoutMillis);
        connectionToTimeout.updateLastUse();
        idleConnectionTimeoutManager.scheduleTimeout(connectionToTimeout);
    }

    /**
     * Starts the connector.
     */
    public void start()
    {
        // Only a fully stopped connector may start; calling start twice or during a stop throws
        // instead of creating a second set of reactors.
        if(currentState != State.STOPPED)
            throw new IllegalStateException();
        
        setCurrentState(State.STARTING);
        
        synchronized (lock)
        {
            // A manager already chosen by setConnectionBufferType is kept; otherwise one is built
            // from the configured type, which defaults to "heap".
            if (byteBufferManager == null)
            {
                // Determine what type of buffers to use to read from socket channels.
                if (connectionBufferType.equals("heap"))
                    byteBufferManager = new HeapByteBufferManager();
                else if (connectionBufferType.equals("direct"))
                    byteBufferManager = new DirectByteBufferManager();
            }

            if (connectionIdleTimeoutSeconds != -1)
                idleConnectionTimeoutManager = new TimeoutManager();

            reactors = new ConnectorReactor[reactorCount];
            
            for (int i = 0; i < reactorCount; i++)
            {
                // Reactor ids extend the connector id with a 1-based index, e.g.
                // "Connector-2-ConnectorReactor-1", so log lines can be traced back to a single
                // reactor.
                ConnectorReactor reactor = new ConnectorReactor(this, id + "-ConnectorReactor-" + (i + 1));
                reactors[i] = reactor;
                // Each reactor is started as soon as it is created; ConnectorReactor.start blocks
                // until its select thread is running and rethrows any startup error.
                reactor.start();
            }
        }
        
        // STARTED is only published after every reactor has started, so connect() cannot reach a
        // partially filled array.
        setCurrentState(State.STARTED);
    }

    /**
     * Stops the connector.
     */
    public void stop()
    {
        // Stopping a connector that is not started does nothing, so repeated stop calls are
        // harmless.
        if (currentState != State.STARTED)
            return;

        setCurrentState(State.STOPPING);

        synchronized (lock)
        {
            for (int i = 0; i < reactorCount; i++)
            {
                reactors[i].stop();
            }
            // The array is dropped so a later start builds fresh reactors rather than reusing
            // stopped ones.
            reactors = null;

            if (idleConnectionTimeoutManager != null)
            {
                idleConnectionTimeoutManager.shutdown();
                idleConnectionTimeoutManager = null;
            }
        }

        setCurrentState(State.STOPPED);
    }
    
    //--------------------------------------------------------------------------
    //
    // Internal API
    //
    //--------------------------------------------------------------------------

    Connection buildConnection(SocketChannel clientSocketChannel, SelectionKey key,
            BaseReactor reactor, ProtocolHandlerFactory protocolHandlerFactory)
    {
        // Create a Connection for the passed in clientSocketChannel using the
        // given ProtocolHandlerFactory.
        Connection conn = connectionFactory.getInstance(clientSocketChannel, key, reactor,
                                                        byteBufferManager, connectionReadBufferSize,
                                                        connectionWriteBufferSize, logCategory,
                                                        null, null, protocolHandlerFactory);

        if (Log.isDebug())
        {
            Log.getLogger(getLogCategory()).debug(
                    "Connector '" + id + "' creating new Connection '" + conn.getId() + "'.");
        }

        // If the Connector has a positive timeout value set, new Connections are
        // scheduled for idle timeout.
        scheduleConnectionForTimeout(conn);

        // Initial connection state.
        conn.setState(0);

        return conn;
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Throws an error when a property that cannot be assigned after startup is assigned
     * after startup.
     * 
     * @param propertyName The name of the property that cannot be assigned to after startup.
     */
    protected void blockAssignmentWhileStarted(String propertyName)
    {
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(PROPERTY_CHANGE_AFTER_STARTUP, new Object[] {propertyName});
        throw ce;
    }
    
    protected void initializeSocketSettings(ConfigMap connector)
    {
        // Build a new SocketSettings instance from the connector's socket properties,
        // falling back to the SocketSettings defaults for missing values.

        SocketSettings socketSettings = new SocketSettings();
        
        boolean keepAlive = connector.getPropertyAsBoolean("socket-keep-alive-enabled", socketSettings.getKeepAlive());
        socketSettings.setKeepAlive(keepAlive);
        
        int linger = connector.getPropertyAsInt("socket-linger-seconds", socketSettings.getSoLinger());
        // Only positive linger values are applied; zero or negative values leave the
        // SocketSettings default in place.
        if (linger > 0)
            socketSettings.setSoLinger(linger);
        
        boolean OOBInline = connector.getPropertyAsBoolean("socket-oobinline-enabled", socketSettings.getOOBInline());
        socketSettings.setOOBInline(OOBInline);

        int receiveBuffer = connector.getPropertyAsInt("socket-receive-buffer-size", socketSettings.getReceiveBufferSize());
        socketSettings.setReceiveBufferSize(receiveBuffer);
        
        int sendBuffer = connector.getPropertyAsInt("socket-send-buffer-size", socketSettings.getSendBufferSize());
        socketSettings.setSendBufferSize(sendBuffer);

        boolean tcpNoDelay = connector.getPropertyAsBoolean("socket-tcp-no-delay-enabled", socketSettings.getTcpNoDelay());
        socketSettings.setTcpNoDelay(tcpNoDelay);

        int trafficClass = connector.getPropertyAsInt("socket-traffic-class",  socketSettings.getTrafficClass());
        socketSettings.setTrafficClass(trafficClass);

        // Going through the setter means this fails with a configuration error if the connector is
        // already started.
        setSocketSettings(socketSettings);
    }
    
    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    public static class ConnectFuture implements Future<ProtocolHandler>
    {
        final InetSocketAddress address; 
        final ProtocolHandlerFactory protocolHandlerFactory;
        private CountDownLatch ready;
        
        private volatile ProtocolHandler protocolHandler;
        private volatile Throwable rootCause;
        
        private ConnectFuture(InetSocketAddress address, ProtocolHandlerFactory protocolHandlerFactory)
        {
            this.address = address;
            this.protocolHandlerFactory = protocolHandlerFactory;
            ready = new CountDownLatch(1);
        }

        /**
         * Cancels the pending connection request. This method currently is not
         * supported and will always throw an exception.
         * 
         * @return Not applicable.
         * @throws UnsupportedOperationException Always.
         */
        public boolean cancel(boolean mayInterruptIfRunning)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * This method will block and not return until a connection attempt has
         * finished.
         * 
         * @return The ProtocolHandler attached to the established connection at the
         *         requested address.
         * @throws InterruptedException if interrupted while waiting.
         * @throws ExecutionException if the connection attempt failed. The
         *             ExecutionException contains the exception that caused
         *             the failure in its cause property.
         */
        public ProtocolHandler get() throws InterruptedException, ExecutionException
        {
            ready.await();
            // A failure recorded through fail() wins over any handler, and is wrapped the way
            // Future callers expect.
            if (rootCause != null)
                throw new ExecutionException(rootCause);

            return protocolHandler;
        }

        /**
         * This method will block and not return until a connection attempt has
         * finished or the specified timeout period has elapsed.
         * 
         * @return The ProtocolHandler attached to the established connection at the
         *         requested address.
         * @throws InterruptedException if interrupted while waiting.
         * @throws ExecutionException if the connection attempt failed. The
         *             ExecutionException contains the exception that caused the
         *             failure in its cause property.
         */
        public ProtocolHandler get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                TimeoutException
        {
            // If the wait elapses first, a TimeoutException is thrown rather than returning a null handler.
            if (!ready.await(timeout, unit))
                throw new TimeoutException();
            if (rootCause != null)
                throw new ExecutionException(rootCause);

            return protocolHandler;
        }

        /**
         * Returns false always since cancellation of connection attempts is not
         * currently supported.
         * 
         * @return False always.
         */
        public boolean isCancelled()
        {
            return false;
        }

        /**
         * Indicates whether the connection attempt has completed.
         * 
         * @return True if the connection attempt has completed; false otherwise.
         */
        public boolean isDone()
        {
            // The latch counts down exactly once, on either setConnection or fail, which marks the
            // request as done.
            return ready.getCount() == 0;
        }

        /**
         * Sets the <code>ProtocolHandler</code> of the <code>Connection</code> created for
         * this request as the result and releases any waiting callers.
         * 
         * @param value The <code>Connection</code> whose <code>ProtocolHandler</code> is to be set
         *        as the return value of the <code>get()</code> call.
         */
        void setConnection(Connection value)
        {
            // The handler is stored before the latch is released so a woken get() always sees it.
            protocolHandler = value.getProtocolHandler();
            ready.countDown();
        }

        void fail(Throwable rootCause)
        {
            this.rootCause = rootCause;
            ready.countDown();
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    enum State {
        STOPPED,
        STARTING,
        STARTED,
        STOPPING
    }
}
