/*
 * Runs a non-blocking TCP server that is configured either from a ConfigMap in initialize or
 * through setters. start() checks the configuration, then builds the worker executor, the optional
 * SSL context, a byte buffer manager and a connection factory. It then starts reactorCount
 * reactors and one acceptor per bind address. The package methods screenSocketConnection,
 * registerSocketConnection and buildConnection apply the blacklist and whitelist to a remote
 * address, hand channels to reactors in turn, and wrap a channel as a Connection with an idle
 * timeout. Most fields are read and written under the shared lock, and most setters guard against
 * changes once started. stop() shuts down the acceptors, then the reactors, the timeout manager
 * and a default thread pool.
 */
package flex.messaging.socketserver;

import flex.management.ManageableComponent;
import flex.messaging.LocalizedException;
import flex.messaging.Server;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.endpoints.HttpProtocolSettings;
import flex.messaging.license.LicenseServiceImpl;
import flex.messaging.log.Log;
import flex.messaging.socketserver.config.AccessRule;
import flex.messaging.socketserver.config.IPv4AccessRule;
import flex.messaging.socketserver.config.IPv4PatternAccessRule;
import flex.messaging.socketserver.config.IPv6AccessRule;
import flex.messaging.socketserver.config.IPv6PatternAccessRule;
import flex.messaging.socketserver.config.ProtocolSettings;
import flex.messaging.socketserver.config.SocketSettings;
import flex.messaging.ssl.SSLContextBuilder;
import flex.messaging.util.ClassUtil;
import flex.messaging.util.PasswordDeobfuscator;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.TimeoutManager;
import flex.messaging.util.concurrent.DefaultThreadPoolExecutor;
import flex.messaging.util.concurrent.Executor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * A common base class that enables customization of a server socket to
 * consume or emit different byte-based protocols.
 *
 *
 */
public class SocketServer extends ManageableComponent implements Server
{
    /**
     * The only two buffer type values setConnectionBufferType accepts; any other string, or null,
     * raises a ConfigurationException.
     */
    public static final String BUFFER_TYPE_HEAP = "heap";
    public static final String BUFFER_TYPE_DIRECT = "direct";

    /**
     * Default size in bytes (8 * 1024 = 8192) for both the per-connection read buffer and the
     * per-connection write buffer.
     */
    public static final int DEFAULT_CONNECTION_BUFFER_SIZE = 8 * 1024;

    /**
     * Keys that initialize reads from its ConfigMap; each one maps to a setter or to a nested
     * settings object.
     */
    public static final String PROPERTY_MAX_CONNECTION_COUNT = "max-connection-count";
    public static final String PROPERTY_CONNECTION_IDLE_TIMEOUT_MINUTES = "connection-idle-timeout-minutes";
    /**
     * Older key for the same minute value, read only when the newer
     * connection-idle-timeout-minutes key yields -1.
     */
    public static final String PROPERTY_LEGACY_CONNECTION_IDLE_TIMEOUT_MINUTES = "idle-timeout-minutes";
    public static final String PROPERTY_CONNECTION_BUFFER_TYPE = "connection-buffer-type";
    public static final String PROPERTY_CONNECTION_READ_BUFFER_SIZE = "connection-read-buffer-size";
    public static final String PROPERTY_CONNECTION_WRITE_BUFFER_SIZE = "connection-write-buffer-size";

    public static final String PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME = "websphere-workmanager-jndi-name";
    public static final String PROPERTY_WHITELIST = "whitelist";
    public static final String PROPERTY_BLACKLIST = "blacklist";
    public static final String PROPERTY_MAX_WORKER_THREADS = "max-worker-threads";
    public static final String PROPERTY_MIN_WORKER_THREADS = "min-worker-threads";
    public static final String PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS = "idle-worker-thread-timeout-millis";
    public static final String PROPERTY_WORKER_THREAD_PRIORITY = "worker-thread-priority";
    public static final String PROPERTY_ACCEPT_BACKLOG = "accept-backlog";
    public static final String PROPERTY_ACCEPT_THREAD_PRIORITY = "accept-thread-priority";
    public static final String PROPERTY_REACTOR_COUNT = "reactor-count";
    public static final String PROPERTY_REACTOR_WRITES = "reactor-writes";
    public static final String PROPERTY_KEYSTORE_TYPE = "keystore-type";
    public static final String PROPERTY_KEYSTORE_FILE = "keystore-file";
    public static final String PROPERTY_KEYSTORE_PASSWORD = "keystore-password";
    public static final String PROPERTY_KEYSTORE_PASSWORD_FILE = "keystore-password-file";
    public static final String PROPERTY_KEYSTORE_PASSWORD_OBFUSCATED = "keystore-password-obfuscated";
    public static final String PROPERTY_PASSWORD_DEOBFUSCATOR = "password-deobfuscator";
    public static final String PROPERTY_KEYSTORE_ALGORITHM = "algorithm";
    public static final String PROPERTY_ENABLED_CIPHER_SUITES = "enabled-cipher-suites";
    public static final String PROPERTY_CIPHER_SUITE = "cipher-suite";
    public static final String PROPERTY_ALIAS = "alias";
    public static final String PROPERTY_PROTOCOL = "protocol";
    public static final String PROPERTY_TRUSTSTORE_TYPE = "truststore-type";
    public static final String PROPERTY_TRUSTSTORE_FILE = "truststore-file";
    public static final String PROPERTY_TRUSTSTORE_PASSWORD = "truststore-password";
    public static final String PROPERTY_TRUSTSTORE_PASSWORD_OBFUSCATED = "truststore-password-obfuscated";
    public static final String PROPERTY_TRUSTSTORE_ALGORITHM = "truststore-algorithm";
    public static final String PROPERTY_SSL_CLIENT_AUTHENTICATION_MODE = "ssl-client-auth-mode";
    public static final String PROPERTY_SOCKET_KEEPALIVE_ENABLED = "socket-keepalive-enabled";
    /**
     * Second spelling of the keep-alive key; initialize reads it after the first, using the
     * first's result as its default, so it wins when both are present.
     */
    public static final String PROPERTY_SOCKET_KEEP_ALIVE_ENABLED = "socket-keep-alive-enabled";
    public static final String PROPERTY_SOCKET_OOBINLINE_ENABLED = "socket-oobinline-enabled";
    public static final String PROPERTY_SOCKET_RECEIVE_BUFFER_SIZE = "socket-receive-buffer-size";
    public static final String PROPERTY_SOCKET_SEND_BUFFER_SIZE = "socket-send-buffer-size";
    public static final String PROPERTY_SOCKET_LINGER_SECONDS = "socket-linger-seconds";
    public static final String PROPERTY_SOCKET_TCPNODELAY_ENABLED = "socket-tcp-no-delay-enabled";
    public static final String PROPERTY_SOCKET_TRAFFIC_CLASS = "socket-traffic-class";
    public static final String PROPERTY_IP_ADDRESS_RULE = "ip-address";
    public static final String PROPERTY_IP_ADDRESS_PATTERN_RULE = "ip-address-pattern";
    public static final String PROPERTY_HTTP_PROTOCOL  = "http";

    /**
     * Loaded by name only when a work-manager JNDI name is configured; it must have a public
     * constructor that takes one String.
     */
    private static final String WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME = "flex.messaging.util.concurrent.AsynchBeansWorkManagerExecutor";

    public static final int ERR_MSG_INVALID_CONNECTION_BUFFER_TYPE = 13562;
    private static final int ERR_MSG_WHITELIST_IP_NOT_VALID = 10146;
    private static final int ERR_MSG_BLACKLIST_IP_NOT_VALID = 10147;
    private static final int ERR_MSG_NULL_COMPONENT_PROPERTY = 13553;
    private static final int ERR_MSG_PROPERTY_MUST_BE_ASSIGNED_BEFORE_START = 13554;
    private static final int ERR_MSG_MISSING_CLASS = 13559;
    private static final int ERR_MSG_MISSING_CLASS_AT_CREATE = 13560;
    private static final int ERR_MSG_BINDSOCKETADDRESS_ASSIGNMENT_CONFLICT = 13561;
    private static final int ERR_MSG_INVALID_CIPHER_SUITE = 13563;

    /**
     * Integer.MAX_VALUE means no limit, and it is the value that makes buildDefaultExecutor choose
     * a SynchronousQueue instead of an unbounded LinkedBlockingQueue.
     */
    private static final int DEFAULT_MAX_WORKER_THREADS = Integer.MAX_VALUE;
    private static final int DEFAULT_MIN_WORKER_THREADS = 0;
    private static final int DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS = 60000;
    /**
     * Captured once, from the priority of whichever thread loads this class, and used as the
     * worker thread priority when none is configured.
     */
    private static final int DEFAULT_WORKER_THREAD_PRIORITY = Thread.currentThread().getPriority();

    /**
     * Builds a server with management disabled; all real setup happens in initialize, the setters
     * and start.
     */
    public SocketServer()
    {
        this(false);
    }

    public SocketServer(boolean enableManagement)
    {
        super(enableManagement);
    }

    /**
     * Monitor for most mutable fields; it is protected so that subclasses can synchronize on the
     * same object.
     */
    protected final Object lock = new Object();

    /**
     * Created by start through reflection, either the plain or the SSL factory depending on
     * whether an SSL context was built; buildConnection depends on it.
     */
    private ConnectionFactory connectionFactory;
    /**
     * Set while start or stop is running, so that a nested or concurrent call returns at once; the
     * failure path of start calls stop, which relies on this.
     */
    private boolean starting;
    private boolean stopping;

    // Configured accept backlog
    private int acceptBacklog = -1;

    public int getAcceptBacklog()
    {
        synchronized (lock)
        {
            return acceptBacklog;
        }
    }

    /**
     * The started check runs before the lock is taken, and the same pattern precedes most setters
     * below.
     */
    public void setAcceptBacklog(int value)
    {
        // Assignment while started is passed to the inherited blockAssignmentWhileStarted guard
        // with the property name.
        if (isStarted())
        {
            blockAssignmentWhileStarted("acceptBacklog");
        }

        synchronized (lock)
        {
            acceptBacklog = value;
        }
    }

    // Accepting socket thread priority
    private int acceptPriority = -1; // default

    public int getAcceptPriority()
    {
        synchronized (lock)
        {
            return acceptPriority;
        }
    }

    public void setAcceptPriority(int value)
    {
        // Only 1 through 10 (Thread.MIN_PRIORITY to Thread.MAX_PRIORITY) pass. The -1 default
        // therefore cannot be set back here, which is why initialize skips this call when the
        // configured value is -1.
        if ((value < Thread.MIN_PRIORITY) || (value > Thread.MAX_PRIORITY)) throw new IllegalArgumentException();

        if (isStarted())
        {
            blockAssignmentWhileStarted("acceptPriority");
        }

        synchronized (lock)
        {
            acceptPriority = value;
        }
    }

    // Configured bind socket addresses
    private final IdentityHashMap<BindSocketAddress, Boolean> fullBindSet = new IdentityHashMap<BindSocketAddress, Boolean>();
    /**
     * Copy of fullBindSet taken by validate and iterated by start. Because it is a HashSet, equal
     * but distinct address objects collapse to one entry, and later changes to fullBindSet do not
     * affect a running server.
     */
    private HashSet<BindSocketAddress> bindSet; // Snapshot taken during validation

    public Iterator<BindSocketAddress> getBindSocketAddressIterator()
    {
        synchronized (lock)
        {
            // Unlike the rule iterators below, this one walks the live key set and not a copy, and
            // the iteration happens after the lock is released.
            return Collections.unmodifiableSet(fullBindSet.keySet()).iterator();
        }
    }

    public boolean addBindSocketAddress(BindSocketAddress bindSocketAddress)
    {
        synchronized (lock)
        {
            // fullBindSet is an IdentityHashMap, so only the very same instance counts as already
            // present; an equal but separate object passes this check.
            if (fullBindSet.containsKey(bindSocketAddress))
                return false;

            // A port may appear only once, and then only with the same address. For example, with
            // address A on port 2080 registered, adding address B on 2080 throws, while adding B
            // on 2081 or another A object on 2080 is allowed.
            if (!fullBindSet.isEmpty())
            {
                // Reject the same port bound to a different address.
                for (BindSocketAddress current : fullBindSet.keySet())
                    if ((current.getPort() == bindSocketAddress.getPort()) && !(current.getAddress().equals(bindSocketAddress.getAddress())))
                    {
                        ConfigurationException ce = new ConfigurationException();
                        // The message arguments are the server id, the rejected address and the
                        // existing address that already holds the port.
                        ce.setMessage(ERR_MSG_BINDSOCKETADDRESS_ASSIGNMENT_CONFLICT, new Object[]{getId(), bindSocketAddress, current});
                        throw ce;
                    }
            }

            // The Boolean value is never read; the map serves only as an identity-based set.
            fullBindSet.put(bindSocketAddress, true);
            return true;
        }
    }

    /**
     * Returns false when this exact instance was never added, even if an equal address object is
     * present.
     */
    public boolean removeBindSocketAddress(BindSocketAddress bindSocketAddress)
    {
        synchronized (lock)
        {
            if (!fullBindSet.containsKey(bindSocketAddress))
                return false;

            fullBindSet.remove(bindSocketAddress);
            return true;
        }
    }

    // Black list rule set
    private final HashSet<AccessRule> blackListRuleSet = new HashSet<AccessRule>();

    public Iterator<AccessRule> getBlackListRuleIterator()
    {
        synchronized (lock)
        {
            // The rules are copied into a new set under the lock, so the caller iterates a
            // snapshot that later adds or removes cannot disturb.
            return Collections.unmodifiableSet(new HashSet<AccessRule>(blackListRuleSet)).iterator();
        }
    }

    // There are no restrictions on how to add black list rules.
    public boolean addBlackListRule(AccessRule blackListRule)
    {
        synchronized (lock)
        {
            // Duplicates are decided by AccessRule equals and hashCode; adding an equal rule
            // returns false and leaves the set unchanged.
            return blackListRuleSet.add(blackListRule);
        }
    }

    public boolean removeBlackListRule(AccessRule blackListRule)
    {
        synchronized (lock)
        {
            return blackListRuleSet.remove(blackListRule);
        }
    }

    // Byte buffer manager used by subordinate objects
    private ByteBufferManager byteBufferManager;

    /**
     * Null until setConnectionBufferType assigns it or start creates one from
     * connectionBufferType.
     */
    public ByteBufferManager getByteBufferManager()
    {
        synchronized (lock)
        {
            return byteBufferManager;
        }
    }

    // Configured connection buffer type
    private String connectionBufferType = BUFFER_TYPE_HEAP;

    public String getConnectionBufferType()
    {
        synchronized (lock)
        {
            return connectionBufferType;
        }
    }

    public void setConnectionBufferType(String value)
    {
        // Validation comes before the started check, so a bad value fails with a
        // ConfigurationException even while the server is running.
        if ((value == null) || (!value.equals(BUFFER_TYPE_HEAP) && !value.equals(BUFFER_TYPE_DIRECT)))
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(ERR_MSG_INVALID_CONNECTION_BUFFER_TYPE, new Object[]{value, SocketServer.class.getSimpleName()});
            throw ce;
        }

        if (isStarted())
        {
            blockAssignmentWhileStarted("connectionBufferType");
        }

        synchronized (lock)
        {
            connectionBufferType = value;

            // A new manager replaces any earlier one at once; start later keeps it because it only
            // builds a manager when the field is still null.
            if (connectionBufferType.equals(BUFFER_TYPE_HEAP))
            {
                byteBufferManager = new HeapByteBufferManager();
            }
            else if (connectionBufferType.equals(BUFFER_TYPE_DIRECT))
            {
                byteBufferManager = new DirectByteBufferManager();
            }
        }
    }

    // Connection count statistic
    private int connectionCount;

    public int getConnectionCount()
    {
        synchronized (lock)
        {
            return connectionCount;
        }
    }

    /**
     * Only moves the counter; nothing here compares it against maxConnectionCount.
     */
    public void incrementConnectionCount()
    {
        synchronized (lock)
        {
            ++connectionCount;
        }
    }

    public void decrementConnectionCount()
    {
        synchronized (lock)
        {
            --connectionCount;
        }
    }

    // Configured connection idle timeout seconds and converted milliseconds
    private int connectionIdleTimeoutSeconds = -1; // default
    /**
     * Derived from the seconds value by the setter; -1 marks idle timeouts as disabled.
     */
    private long connectionIdleTimeoutMillis;
    /**
     * Created in start and shut down and cleared in stop; scheduleConnectionForTimeout uses it
     * only when a timeout is enabled.
     */
    private TimeoutManager idleConnectionTimeoutManager;


    //**
    // Get the number of seconds permitted for connection inactivity.
    //
    public int getConnectionIdleTimeoutSeconds()
    {
        synchronized (lock)
        {
            return connectionIdleTimeoutSeconds;
        }
    }

    //**
    // Set the number of seconds permitted for connection inactivity.
    //
    public void setConnectionIdleTimeoutSeconds(int value)
    {
        // -1 is accepted, and 0 is folded into the disabled state as well. For example, 0 gives -1
        // seconds and -1 ms, while 90 gives 90 seconds and 90000 ms.
        if (value < -1) throw new IllegalArgumentException();

        if (isStarted()) blockAssignmentWhileStarted("connectionIdleTimeoutSeconds");

        synchronized (lock)
        {
            if (value < 1)
            {
                connectionIdleTimeoutSeconds = -1; // None requested or invalid
                connectionIdleTimeoutMillis = -1L;
            }
            else
            {
                connectionIdleTimeoutSeconds = value;
                // Widening to long before multiplying avoids int overflow; 3,000,000 seconds gives
                // 3,000,000,000 ms, which is beyond Integer.MAX_VALUE.
                connectionIdleTimeoutMillis = ((long) value) * 1000L;
            }
        }
    }

    // Configured connection read buffer size
    private int connectionReadBufferSize = DEFAULT_CONNECTION_BUFFER_SIZE;

    public int getConnectionReadBufferSize()
    {
        synchronized (lock)
        {
            return connectionReadBufferSize;
        }
    }

    public void setConnectionReadBufferSize(int value)
    {
        // Zero or negative sizes are rejected before the started check.
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("connectionReadBufferSize");

        synchronized (lock)
        {
            connectionReadBufferSize = value;
        }
    }

    // Configured connection write buffer size
    private int connectionWriteBufferSize = DEFAULT_CONNECTION_BUFFER_SIZE;

    public int getConnectionWriteBufferSize()
    {
        synchronized (lock)
        {
            return connectionWriteBufferSize;
        }
    }

    public void setConnectionWriteBufferSize(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("connectionWriteBufferSize");

        synchronized (lock)
        {
            connectionWriteBufferSize = value;
        }
    }

    // Executor to use for worker threads
    private Executor executor;

    public Executor getExecutor()
    {
        synchronized (lock)
        {
            return executor;
        }
    }

    public void setExecutor(Executor value)
    {
        // The started check runs before the null check, so a null passed to a running server goes
        // to the started guard first.
        if (isStarted()) blockAssignmentWhileStarted("executor");

        if (value == null) blockNullAssignment("executor");

        synchronized (lock)
        {
            executor = value;
        }
    }

    // Log category
    private String logCategory = "SocketServer.General"; // default

    public String getLogCategory()
    {
        synchronized (lock)
        {
            return logCategory;
        }
    }

    public void setLogCategory(String value)
    {
        if (isStarted()) blockAssignmentWhileStarted("logCategory");

        if (value == null) blockNullAssignment("logCategory");

        synchronized (lock)
        {
            logCategory = value;
        }
    }

    // Maximum concurrent connections
    private int maxConnectionCount = -1;

    public int getMaxConnectionCount()
    {
        synchronized (lock)
        {
            return maxConnectionCount;
        }
    }

    public void setMaxConnectionCount(int value)
    {
        // Zero and anything below -1 are rejected, so -1, the default, is the only non-positive
        // value that can be stored.
        if (value == 0) throw new IllegalArgumentException();
        else if (value < -1) throw new IllegalArgumentException();

        if (isStarted()) blockAssignmentWhileStarted("maxConnectionCount");

        synchronized (lock)
        {
            maxConnectionCount = value;
        }
    }

    // Protocol handler factory
    private ProtocolHandlerFactory<?, ?> protocolHandlerFactory;

    public ProtocolHandlerFactory<?, ?> getProtocolHandlerFactory()
    {
        synchronized (lock)
        {
            return protocolHandlerFactory;
        }
    }

    public void setProtocolHandlerFactory(ProtocolHandlerFactory<?, ?> value)
    {
        if (isStarted()) blockAssignmentWhileStarted("protocolHandlerFactory");

        if (value == null)
            blockNullAssignment("protocolHandlerFactory");

        synchronized (lock)
        {
            protocolHandlerFactory = value;
        }
    }

    // 'Nested' protocol-specific configuration objects
    private ConcurrentHashMap<String, ProtocolSettings> protocolSettingsMap = new ConcurrentHashMap<String, ProtocolSettings>();

    /**
     * Settings are keyed by protocol name, and the first object added for a name wins; a later one
     * with the same name returns false and is not stored.
     */
    public boolean addProtocolSettings(ProtocolSettings value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("protocolSettings");

        if (value == null)
            blockNullAssignment("protocolSettings");

        synchronized (lock)
        {
            if (protocolSettingsMap.containsKey(value.getProtocolName()))
                return false;

            protocolSettingsMap.put(value.getProtocolName(), value);
            return true;
        }
    }

    public boolean removeProtocolSettings(ProtocolSettings value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("protocolSettings");

        if (value == null)
            blockNullAssignment("protocolSettings");

        synchronized (lock)
        {
            // Removal goes by protocol name, so any settings object with the same name removes
            // whatever is stored under it.
            ProtocolSettings currentValue = protocolSettingsMap.remove(value.getProtocolName());
            return (currentValue != null);
        }
    }

    /**
     * ConcurrentHashMap.get needs no external lock; null means no settings exist for that name.
     */
    public ProtocolSettings getProtocolSettings(String protocolName)
    {
        // This is synchronized itself.. no need for locking.
        return protocolSettingsMap.get(protocolName);
    }

    public Iterator<ProtocolSettings> getProtocolSettingsIterator()
    {
        // A read-only view over the live map values; ConcurrentHashMap iterators are weakly
        // consistent and do not throw on concurrent changes.
        return Collections.unmodifiableCollection(protocolSettingsMap.values()).iterator();
    }

    /**
     * One entry per address in the bindSet snapshot, filled by start and cleared by stop.
     */
    private Acceptor[] acceptors;

    // Reactor count - default is processor count
    private volatile int reactorCount = Runtime.getRuntime().availableProcessors();
    /**
     * Round-robin index into reactors, guarded by synchronizing on the reactors array in
     * registerSocketConnection.
     */
    private int nextReactor;

    /**
     * reactorCount is volatile, so this getter and the setter skip the lock.
     */
    public int getReactorCount()
    {
        return reactorCount;
    }

    public void setReactorCount(int value)
    {
        if (value < 1)
            throw new IllegalArgumentException();

        if (isStarted())
            blockAssignmentWhileStarted("reactorCount");

        reactorCount = value;
    }

    /**
     * Sized to reactorCount and filled in start before any acceptor starts; stop stops each
     * reactor and then clears the array.
     */
    private Reactor[] reactors;

    // Reactor thread should queue writes - default is true
    private boolean reactorWrites = true;

    /**
     * Passed to every Reactor constructor in start.
     */
    public boolean getReactorWrites()
    {
        synchronized (lock)
        {
            return reactorWrites;
        }
    }

    public void setReactorWrites(boolean value)
    {
        if (isStarted())
            blockAssignmentWhileStarted("reactorWrites");

        synchronized (lock)
        {
            reactorWrites = value;
        }
    }

    /**
     * The template for creating SSL contexts (SSLEngines) which define the settings
     * for connections in secure data transfer.	 This is inactive if null...
     */
    private SSLContextBuilder sslContextBuilder;

    /**
     * @return SSL context builder associated with this server.
     */
    public SSLContextBuilder getSSLContextBuilder()
    {
        synchronized(lock)
        {
            return sslContextBuilder;
        }
    }

    /**
     * A null builder leaves TLS off: start builds sslContext only from a non-null builder, and the
     * factory class is chosen by whether that context exists.
     */
    public void setSSLContextBuilder(SSLContextBuilder sslContextBuilder)
    {
        if (isStarted())
            blockAssignmentWhileStarted("sslContextBuilder");

        synchronized(lock)
        {
            this.sslContextBuilder = sslContextBuilder;
        }
    }

    /**
     * Built in start from sslContextBuilder and passed to every connection; when it is null, start
     * picks the plain ConnectionFactory.
     */
    private SSLContext sslContext;

    // Socket Settings
    private SocketSettings socketSettings;
    /**
     * Filled by validate with a copy of socketSettings for each bind address whose trial socket
     * passed, and read by start by position in the same bindSet iteration order.
     */
    private SocketSettings[] acceptorSpecificSocketSettings;

    /**
     * @return Socket settings associated with accepting connections.
     */
    public SocketSettings getSocketSettings()
    {
        synchronized (lock)
        {
            return socketSettings;
        }
    }

    public void setSocketSettings(SocketSettings socketSettings)
    {
        if (isStarted()) blockAssignmentWhileStarted("socketSettings");

        synchronized (lock)
        {
            this.socketSettings = socketSettings;
        }
    }

    // White list rule set - empty by default
    private final HashSet<AccessRule> whiteListRuleSet = new HashSet<AccessRule>();

    public Iterator<AccessRule> getWhiteListRuleIterator()
    {
        synchronized (lock)
        {
            return Collections.unmodifiableSet(new HashSet<AccessRule>(whiteListRuleSet)).iterator();
        }
    }

    // There are no restrictions on how to add white list rules.
    public boolean addWhiteListRule(AccessRule whiteListRule)
    {
        // While this set is empty, screenSocketConnection admits every address that no blacklist
        // rule matches.
        synchronized (lock)
        {	return whiteListRuleSet.add(whiteListRule);
        }
    }

    public boolean removeWhiteListRule(AccessRule whiteListRule)
    {
        synchronized (lock)
        {
            return whiteListRuleSet.remove(whiteListRule);
        }
    }

    // Default thread priority - default is calculated during start up from executor used
    private int defaultThreadPriority;

    /**
     * Package-visible so that other classes in this package can read the priority that start
     * discovered from the executor.
     */
    int getDefaultThreadPriority() // package
    {
        synchronized (lock)
        {
            return defaultThreadPriority;
        }
    }

    /**
     * Called from the executor task in start, or from the start thread itself when waiting for
     * that task is interrupted.
     */
    private void setDefaultThreadPriority(int value)
    {
        synchronized (lock)
        {
            defaultThreadPriority = value;
        }
    }

    /**
     * Calls super.initialize and setId before anything else, so later log lines and worker thread
     * names can use the id. It then builds the executor, an SSL builder when a keystore file is
     * given, socket settings, connection limits, access rules and HTTP protocol settings. Each
     * value is read with the current field value or a class default as its fallback and passed
     * through the setter, so the setter's checks apply. With no properties, only a default
     * executor and default HTTP settings are set up.
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        setId(id);

        if (properties != null)
        {
            // Configure the executor (either a specialized work manager or a
            //  thread pool)...
            String websphereWorkManagerJNDIName = properties.getProperty(PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME);
            // A JNDI name selects the work-manager executor, created reflectively; otherwise a
            // thread pool is built from the four worker-thread properties.
            if (websphereWorkManagerJNDIName != null)
            {
                // ClassUtil resolves the class by name here; a failure to load it surfaces before
                // the constructor lookup below.
                Class websphereAsynchBeansWorkManagerExecutorClass = ClassUtil.createClass(WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME);
                try
                {
                    Constructor ctor = websphereAsynchBeansWorkManagerExecutorClass.getConstructor(new Class[]{String.class});
                    executor = (Executor) ctor.newInstance(new Object[]{websphereWorkManagerJNDIName});

                    // Warn about settings used to configure thread pool that will not apply
                    // when using WebSphere work manager.
                    final boolean warn = Log.isWarn();
                    // Integer.MIN_VALUE serves as a sentinel default, so any configured value
                    // differs from it and triggers a warning that the pool setting has no effect
                    // with this executor.
                    if (properties.getPropertyAsInt(SocketServer.PROPERTY_MIN_WORKER_THREADS, Integer.MIN_VALUE) != Integer.MIN_VALUE &&
                        warn)
                        Log.getLogger(getLogCategory()).warn("min-worker-threads can not be defined for SocketServer '" +
                            id + "' configured to use a " + SocketServer.PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    if (properties.getPropertyAsInt(SocketServer.PROPERTY_MAX_WORKER_THREADS, Integer.MIN_VALUE) != Integer.MIN_VALUE &&
                        warn)
                        Log.getLogger(getLogCategory()).warn("max-worker-threads can not be defined for SocketServer '" +
                            id + "' configured to use a " + SocketServer.PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    if (properties.getPropertyAsInt(SocketServer.PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS, Integer.MIN_VALUE) != Integer.MIN_VALUE && warn)
                        Log.getLogger(getLogCategory()).warn("idle-worker-thread-timeout-millis can not be defined for SocketServer '" +
                            id + "' configured to use a " + SocketServer.PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                    if (properties.getPropertyAsInt(SocketServer.PROPERTY_WORKER_THREAD_PRIORITY, Integer.MIN_VALUE) != Integer.MIN_VALUE && warn)
                        Log.getLogger(getLogCategory()).warn("worker-thread-priority can not be defined for SocketServer '" +
                            id + "' configured to use a " + SocketServer.PROPERTY_WEBSPHERE_WORKMANAGER_JNDI_NAME + ".");
                }
                catch (Exception e)
                {
                    // Localized exceptions pass through unchanged; any other reflection failure is
                    // wrapped in a ConfigurationException that names the server and the executor
                    // class.
                    if (e instanceof LocalizedException)
                        throw (LocalizedException) e;

                    ConfigurationException ce = new ConfigurationException();
                    ce.setMessage(ERR_MSG_MISSING_CLASS_AT_CREATE, new Object[]{id, WEBSPHERE_ASYNCHBEANS_WORKMANAGER_EXECUTOR_CLASSNAME});
                    ce.setRootCause(e);
                    throw ce;
                }
            }
            else
            {
                // Each property that is absent falls back to its DEFAULT_ constant, for example an
                // unbounded maximum and a 60000 ms idle timeout.
                executor = buildDefaultExecutor(
                    properties.getPropertyAsInt(SocketServer.PROPERTY_MIN_WORKER_THREADS, DEFAULT_MIN_WORKER_THREADS),
                    properties.getPropertyAsInt(SocketServer.PROPERTY_MAX_WORKER_THREADS, DEFAULT_MAX_WORKER_THREADS),
                    properties.getPropertyAsInt(SocketServer.PROPERTY_IDLE_WORKER_THREAD_TIMEOUT_MILLIS, DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS),
                    properties.getPropertyAsInt(SocketServer.PROPERTY_WORKER_THREAD_PRIORITY, DEFAULT_WORKER_THREAD_PRIORITY)
                );
            }
            // setExecutor rejects null through blockNullAssignment and rejects assignment on a
            // running server.
            setExecutor(executor);
            
            // TLS/SSL configuration reading.
            SSLContextBuilder sslContextBuilder = null;
            String keyStoreFile = properties.getProperty(PROPERTY_KEYSTORE_FILE);
            // The keystore file is what turns TLS on; without it no builder exists, and every
            // other TLS key is ignored, including ssl-client-auth-mode further down.
            if (keyStoreFile != null)
            {                
                sslContextBuilder = new SSLContextBuilder();
                sslContextBuilder.setKeyStoreFile(keyStoreFile);
    
                String keyStoreType = properties.getProperty(PROPERTY_KEYSTORE_TYPE);
                if (keyStoreType != null)
                {
                    sslContextBuilder.setKeyStoreType(keyStoreType);
                }
                
                String keyStorePassword = properties.getProperty(PROPERTY_KEYSTORE_PASSWORD);
                if (keyStorePassword != null)
                {
                    sslContextBuilder.setKeyStorePassword(keyStorePassword);
                }
                
                String keyStorePasswordFile = properties.getProperty(PROPERTY_KEYSTORE_PASSWORD_FILE);
                if (keyStorePasswordFile != null)
                {
                    sslContextBuilder.setKeyStorePasswordFile(keyStorePasswordFile);
                }
                boolean isKeyStorePasswordObfuscated = properties.getPropertyAsBoolean(PROPERTY_KEYSTORE_PASSWORD_OBFUSCATED, sslContextBuilder.isKeyStorePasswordObfuscated());
                sslContextBuilder.setKeyStorePasswordObfuscated(isKeyStorePasswordObfuscated);
                
                String algorithm = properties.getProperty(PROPERTY_KEYSTORE_ALGORITHM);
                if (algorithm != null)
                {
                    sslContextBuilder.setAlgorithm(algorithm);
                }
                
                String alias = properties.getProperty(PROPERTY_ALIAS);
                if (alias != null)
                {
                    sslContextBuilder.setAlias(alias);
                }
                
                String protocol = properties.getProperty(PROPERTY_PROTOCOL);
                if (protocol != null)
                {
                    sslContextBuilder.setProtocol(protocol);
                }
                
                String trustStoreAlgorithm = properties.getProperty(PROPERTY_TRUSTSTORE_ALGORITHM);
                if (trustStoreAlgorithm != null)
                {
                    sslContextBuilder.setTrustStoreAlgorithm(trustStoreAlgorithm);
                }
                
                String trustStoreFile = properties.getProperty(PROPERTY_TRUSTSTORE_FILE);
                if (trustStoreFile != null)
                {
                    sslContextBuilder.setTrustStoreFile(trustStoreFile);
                }
                
                String trustStorePassword = properties.getProperty(PROPERTY_TRUSTSTORE_PASSWORD);
                if (trustStorePassword != null)
                {
                    sslContextBuilder.setTrustStorePassword(trustStorePassword);
                }
                
                boolean isTrustStorePasswordObfuscated = properties.getPropertyAsBoolean(PROPERTY_TRUSTSTORE_PASSWORD_OBFUSCATED, sslContextBuilder.isTrustStorePasswordObfuscated());
                sslContextBuilder.setTrustStorePasswordObfuscated(isTrustStorePasswordObfuscated);
                
                String trustStoreType = properties.getProperty(PROPERTY_TRUSTSTORE_TYPE);
                if (trustStoreType != null)
                {
                    sslContextBuilder.setTrustStoreType(trustStoreType);
                }
                
                String passwordDeobfuscatorType = properties.getProperty(PROPERTY_PASSWORD_DEOBFUSCATOR);
                if (passwordDeobfuscatorType != null)
                {
                    Class deobfuscatorClass = ClassUtil.createClass(passwordDeobfuscatorType);
                    PasswordDeobfuscator instance = (PasswordDeobfuscator) ClassUtil.createDefaultInstance(deobfuscatorClass, null);
                    sslContextBuilder.setPasswordDeobfuscator(instance);
                }
    
                // A nested map whose repeated cipher-suite entries are read as a list; an empty
                // list leaves the builder's suites untouched.
                ConfigMap enabledCipherSuites = properties.getPropertyAsMap(PROPERTY_ENABLED_CIPHER_SUITES, null);
                if (enabledCipherSuites != null)
                {
                    List<String> cipherSuites = enabledCipherSuites.getPropertyAsList(PROPERTY_CIPHER_SUITE, null);
                    if (cipherSuites != null && !cipherSuites.isEmpty())
                    {
                        // A throwaway context and engine are built only to test the names. Each
                        // suite is enabled alone, so the first unsupported one fails under its own
                        // name: for the list [A, B] with B unsupported, A passes and B raises an
                        // IllegalArgumentException, which becomes a ConfigurationException naming
                        // B.
                        SSLContext validationContext = sslContextBuilder.buildSSLContext();
                        SSLEngine validator = validationContext.createSSLEngine();
                        for (String suiteName : cipherSuites)
                        {
                            try
                            {
                                validator.setEnabledCipherSuites(new String[] {suiteName});
                            }
                            catch (IllegalArgumentException e)
                            {
                                ConfigurationException ce = new ConfigurationException();
                                ce.setMessage(ERR_MSG_INVALID_CIPHER_SUITE, new Object[] {id, suiteName});
                                ce.setRootCause(e);
                                throw ce;
                            }
                        }
    
                        // Stored only after every name has passed the check above.
                        sslContextBuilder.setEnabledCipherSuites(cipherSuites);
                    }
                }
            }

            // Configure additional settings that can have effects
            //  on your system if used improperly or in defiance of vendor
            //  recommendations...
            //
            if (sslContextBuilder != null)
            {
                // The local variable still refers to this same builder, so the client-auth mode
                // applied further down also reaches the stored builder.
                setSSLContextBuilder(sslContextBuilder);
            }

            // A fresh SocketSettings supplies the fallback for each socket key through its own
            // getters, so unset keys keep its defaults.
            SocketSettings socketSettings = new SocketSettings();
            boolean keepAlive = properties.getPropertyAsBoolean(PROPERTY_SOCKET_KEEPALIVE_ENABLED, socketSettings.getKeepAlive());
            socketSettings.setKeepAlive(keepAlive);
            // Read with the first spelling's result as its default, so this key overrides the
            // first whenever both are configured.
            boolean keep_alive = properties.getPropertyAsBoolean(PROPERTY_SOCKET_KEEP_ALIVE_ENABLED, socketSettings.getKeepAlive());
            socketSettings.setKeepAlive(keep_alive);
            boolean OOBInline = properties.getPropertyAsBoolean(PROPERTY_SOCKET_OOBINLINE_ENABLED, socketSettings.getOOBInline());
            socketSettings.setOOBInline(OOBInline);
            int linger = properties.getPropertyAsInt(PROPERTY_SOCKET_LINGER_SECONDS, socketSettings.getSoLinger());
            // Only a positive linger is applied; 0 or a negative value leaves the SocketSettings
            // default as it is.
            if (linger > 0)
                socketSettings.setSoLinger(linger);
            int receiveBuffer = properties.getPropertyAsInt(PROPERTY_SOCKET_RECEIVE_BUFFER_SIZE, socketSettings.getReceiveBufferSize());
            socketSettings.setReceiveBufferSize(receiveBuffer);
            int sendBuffer = properties.getPropertyAsInt(PROPERTY_SOCKET_SEND_BUFFER_SIZE, socketSettings.getSendBufferSize());
            socketSettings.setSendBufferSize(sendBuffer);
            boolean tcpNoDelay = properties.getPropertyAsBoolean(PROPERTY_SOCKET_TCPNODELAY_ENABLED, socketSettings.getTcpNoDelay());
            socketSettings.setTcpNoDelay(tcpNoDelay);
            int trafficClass = properties.getPropertyAsInt(PROPERTY_SOCKET_TRAFFIC_CLASS, socketSettings.getTrafficClass());
            socketSettings.setTrafficClass(trafficClass);
            setSocketSettings(socketSettings);

            // Configure accept socket properties...
            int acceptBacklog = properties.getPropertyAsInt(PROPERTY_ACCEPT_BACKLOG, getAcceptBacklog());
            // The current value, -1 unless set earlier, is the fallback, so an absent key leaves
            // the backlog unchanged.
            setAcceptBacklog(acceptBacklog);
            int acceptPriority = properties.getPropertyAsInt(PROPERTY_ACCEPT_THREAD_PRIORITY, getAcceptPriority());
            // -1 means no priority was configured; it is skipped because setAcceptPriority would
            // reject it.
            if (acceptPriority != -1)
                setAcceptPriority(acceptPriority);

            // Configure the connection buffer type...
            String connectionBufferType = properties.getProperty(PROPERTY_CONNECTION_BUFFER_TYPE);
            // Only an explicit value goes through the setter, which also creates the matching byte
            // buffer manager.
            if (connectionBufferType != null) setConnectionBufferType(connectionBufferType);

            // Configure connection idle timeout
            int connectionIdleTimeoutMinutes = properties.getPropertyAsInt(PROPERTY_CONNECTION_IDLE_TIMEOUT_MINUTES, getConnectionIdleTimeoutSeconds());
            // With the field still at its -1 default, an absent key yields -1 and the legacy key
            // is tried next. A present value is converted from minutes to seconds: 30 becomes 1800
            // seconds, and then 1,800,000 ms. A value of 0 becomes 0 seconds, which the setter
            // treats as disabled.
            if (connectionIdleTimeoutMinutes != -1)
            {
                setConnectionIdleTimeoutSeconds( connectionIdleTimeoutMinutes * 60 );
            }
            else
            {
                connectionIdleTimeoutMinutes = properties.getPropertyAsInt(PROPERTY_LEGACY_CONNECTION_IDLE_TIMEOUT_MINUTES, -1);
                if (connectionIdleTimeoutMinutes != -1)
                {
                    setConnectionIdleTimeoutSeconds( connectionIdleTimeoutMinutes * 60 );
                }

            }
            // Configure the connection read buffer size...
            int connectionReadBufferSize = properties.getPropertyAsInt(PROPERTY_CONNECTION_READ_BUFFER_SIZE, getConnectionReadBufferSize());
            // Validated by the setter, so a configured value below 1 throws an
            // IllegalArgumentException.
            setConnectionReadBufferSize(connectionReadBufferSize);

            // Configure the connection write buffer size...
            int connectionWriteBufferSize = properties.getPropertyAsInt(PROPERTY_CONNECTION_WRITE_BUFFER_SIZE, getConnectionWriteBufferSize());
            setConnectionWriteBufferSize(connectionWriteBufferSize);

            // Configure the maximum connection count...
            int maxConnectionCount = properties.getPropertyAsInt(PROPERTY_MAX_CONNECTION_COUNT, getMaxConnectionCount());
            // The setter throws for 0 or for values below -1; -1 arrives unchanged when the key is
            // absent.
            setMaxConnectionCount(maxConnectionCount);

            // Configure the mode in which the server will handle
            // client authentication.
            String authMode = properties.getProperty(PROPERTY_SSL_CLIENT_AUTHENTICATION_MODE);
            // The mode is lowercased before it is handed on, and only when TLS was configured
            // above.
            if (authMode != null && sslContextBuilder != null)
                sslContextBuilder.setClientAuth(authMode.toLowerCase());

            // Configure how many reactors for one socket server.
            int reactorCount = properties.getPropertyAsInt(PROPERTY_REACTOR_COUNT, getReactorCount());
            // The fallback is the processor count captured at construction; values below 1 are
            // rejected by the setter.
            setReactorCount(reactorCount);
            
            // Configure reactor to write to connections or the worker thread to queue data.
            boolean reactorWrites = properties.getPropertyAsBoolean(PROPERTY_REACTOR_WRITES, getReactorWrites());
            setReactorWrites(reactorWrites);
            
            // Configure the white list AccessRule objects for this socket server...
            ConfigMap whitelist = properties.getPropertyAsMap(PROPERTY_WHITELIST, null);
            if (whitelist != null)
            {
                // buildAccessRules throws on the first bad entry, so none of that list's rules are
                // added when one entry is invalid.
                List<AccessRule> rules = buildAccessRules(PROPERTY_WHITELIST, whitelist);
                int n = rules.size();
                for (int i = 0; i < n; i++)
                    addWhiteListRule(rules.get(i));
            }

            // Configure the black list AccessRule objects for this socket server...
            ConfigMap blacklist = properties.getPropertyAsMap(PROPERTY_BLACKLIST, null);
            if (blacklist != null)
            {
                List<AccessRule> rules = buildAccessRules(PROPERTY_BLACKLIST, blacklist);
                int n = rules.size();
                for (int i = 0; i < n; i++)
                    addBlackListRule(rules.get(i));
            }

            // Protocol specific configs.
            HttpProtocolSettings httpProtocolSettings = new HttpProtocolSettings();
            // When the http map exists, each absent sub-key gets the literal default shown, such
            // as 5242880 bytes for the request body; when the map is absent, the settings object
            // keeps its own defaults.
            ConfigMap httpConfig = properties.getPropertyAsMap(PROPERTY_HTTP_PROTOCOL, null);
            if (httpConfig != null)
            {
                // crossDomainPath
                httpProtocolSettings.setCrossDomainPath(httpConfig.getPropertyAsString("cross-domain-path", "crossdomain.xml"));
                // MaxRequestBodySize
                httpProtocolSettings.setMaxRequestBodySize(httpConfig.getPropertyAsInt("max-request-body-size", 5242880));
                // MaxRequestLineSize
                httpProtocolSettings.setMaxRequestLineSize(httpConfig.getPropertyAsInt("max-request-line-size", 8192));
                // SessionCookieName
                httpProtocolSettings.setSessionCookieName(httpConfig.getPropertyAsString("session-cookie-name", "AMFSessionId"));
                // SessionTimeoutMinutes
                httpProtocolSettings.setSessionTimeoutMinutes(httpConfig.getPropertyAsInt("session-timeout-minutes", 15));
                
            }
            // Always registered; because addProtocolSettings keeps the first object per name, an
            // object added earlier under the same name stays in place.
            addProtocolSettings(httpProtocolSettings);
        }
        else // properties == null
        {
            // Configure a default executor...
            setExecutor(buildDefaultExecutor(
                    DEFAULT_MIN_WORKER_THREADS,
                    DEFAULT_MAX_WORKER_THREADS,
                    DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS,
                    DEFAULT_WORKER_THREAD_PRIORITY
                )
            );
            // Enable the default protocolhandler
            addProtocolSettings(new HttpProtocolSettings());
        }

    }

    /**
     * Does nothing when timeouts are disabled. Otherwise it sets the period, stamps the current
     * time as last use so the countdown starts now, and schedules the connection.
     * idleConnectionTimeoutManager exists only between start and stop.
     */
    public void scheduleConnectionForTimeout(TimeoutAbstractObject connectionToTimeout)
    {
        if (connectionIdleTimeoutSeconds != -1)
        {
            connectionToTimeout.setTimeoutPeriod(connectionIdleTimeoutMillis);
            connectionToTimeout.updateLastUse();
            idleConnectionTimeoutManager.scheduleTimeout(connectionToTimeout);
        }
    }

    @Override
    public void start()
    {
        String id; // cache around local lock for logging
        synchronized (lock)
        {
            // Returns silently if the server is already running or another start is in progress.
            if (isStarted() || starting) return;
            starting = true; // So we avoid deadlock when calling stop

            // Cache the 'id' so that we don't have to bog down with synchronized
            //  blocks for logging.
            id = getId();
        }

        // Called before any startup step; its return value is not used here.
        flex.messaging.license.LicenseServiceImpl.getLicenseService();

        try
        {
            if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' is starting.");

            // Without a protocol handler factory there is nothing to serve, so the starting flag
            // is cleared and a default pool built by initialize is shut down before returning.
            if (protocolHandlerFactory == null)
            {
                if (Log.isWarn()) Log.getLogger(getLogCategory()).warn("SocketServer '" + id + "' will not start because no endpoints are configured to use it.");

                synchronized (lock)
                {
                    starting = false; // As we exit...
                }

                shutdownExecutor();

                return;
            }

            // Ensure the object is correct before continuing to start.
            validate();

            // Inspect the executor used by this socket server...
            Executor assignedExecutor = getExecutor();
            // At this point validate has run, and it has built a default executor if none was
            // assigned.
            if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' is using an assigned executor of type: " + assignedExecutor.getClass().getName());

            // Use the assigned executor to obtain a default Thread priority.  This
            //  thread priority will be inherited by all threads that we create...
            final String serverId = id;
            // The latch makes start wait until a pool thread has recorded its priority, so
            // defaultThreadPriority is set before reactors and acceptors are created.
            final CountDownLatch doneSignal = new CountDownLatch(1);
            assignedExecutor.execute(new Runnable()
                {
                    public void run()
                    {
                        int threadPriority = Thread.currentThread().getPriority();
                        if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + serverId + "' has determined the default thread priority for its executor to be " + threadPriority + ".");
                        setDefaultThreadPriority(threadPriority);
                        // Notify the start up logic that it can continue executing
                        //  after this thread priority propagation completes...
                        doneSignal.countDown();
                    }
                }
            );
            try
            {
                doneSignal.await();
            }
            catch (InterruptedException e)
            {
                // If interrupted while waiting, the priority of the start thread is used instead,
                // and startup continues.
                if (Log.isWarn()) Log.getLogger(getLogCategory()).warn("SocketServer '" + id + "' was unable to determine the thread priority used by the assigned executor so it will default to the current thread priority.");
                setDefaultThreadPriority(Thread.currentThread().getPriority());
            }

            // Build the SSL context.
            if (sslContextBuilder != null)
                sslContext = sslContextBuilder.buildSSLContext();

            // If they didn't inject their own byteBufferManager from
            //  programmatic factory configuration then we configure the
            //  byteBufferManager according to the configured buffer type...
            if (byteBufferManager == null)
            {
                // Only reached when no manager was assigned earlier; the two values here are the
                // only ones the setter allows.
                if (connectionBufferType.equals(BUFFER_TYPE_HEAP))
                    byteBufferManager = new HeapByteBufferManager();
                else if (connectionBufferType.equals(BUFFER_TYPE_DIRECT))
                    byteBufferManager = new DirectByteBufferManager();
            }

            // Create an instance of the Connection factory.
            String factoryClassName = (sslContext == null) ?
                "flex.messaging.socketserver.ConnectionFactory" :
                "flex.messaging.socketserver.SSLConnectionFactory";
            try
            {
                // Created reflectively by class name; any failure becomes a LocalizedException,
                // which the outer catch logs before stopping and rethrowing.
                connectionFactory = (ConnectionFactory) ClassUtil.createClass(factoryClassName).newInstance();
            }
            catch (Exception e)
            {
                LocalizedException le = new LocalizedException();
                le.setMessage(ERR_MSG_MISSING_CLASS, new Object[]{id, factoryClassName});
                throw le;
            }


            // Set up the connection idle timeout manager
            idleConnectionTimeoutManager = new TimeoutManager(new ThreadFactory()
            {
                // Numbers the idle-timeout threads 1, 2, and so on; newThread is synchronized so
                // that two threads cannot get the same number.
                int counter = 1;

                public synchronized Thread newThread(Runnable runnable)
                {
                    Thread t = new Thread(runnable);
                    t.setName(getId() + "-IdleConnectionTimeoutThread-" + (counter++));
                    return t;
                }
            });

            // Create the Reactors
            reactors = new Reactor[reactorCount];
            // Every reactor is built and started before any acceptor starts, since
            // registerSocketConnection indexes this array.
            for (int i = 0; i < reactorCount; i++)
            {
                Reactor reactor = new Reactor(this, "Reactor" + (i + 1), getReactorWrites());
                reactor.start();
                reactors[i] = reactor;
            }

            // Create and start the Acceptor objects
            acceptors = new Acceptor[bindSet.size()];
            int i = 0;
            for (BindSocketAddress bindSocketAddress : bindSet)
            {
                Acceptor acceptor;

                // The per-acceptor settings are indexed by i, which follows the same bindSet
                // iteration order that validate used to fill them.
                acceptor = (socketSettings != null) ?
                    new Acceptor(this, "Acceptor" + (i + 1), bindSocketAddress, acceptorSpecificSocketSettings[i]) :
                    new Acceptor(this, "Acceptor" + (i + 1), bindSocketAddress, null);

                // Start up the acceptor...
                acceptor.start();
                acceptors[i] = acceptor;

                i++;
            }

            synchronized (lock)
            {
                starting = false; // As we exit...
                // Only after every reactor and acceptor has started does the server report itself
                // as started.
                setStarted(true); // Fully started
            }

            if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' has started.");
        }
        // So that we can inform administrators...
        catch (RuntimeException e)
        {
            // Any runtime failure is logged, the partly built server is stopped, and the original
            // exception is rethrown to the caller.
            if (Log.isError()) Log.getLogger(getLogCategory()).error("SocketServer '" + id + "' failed to start.", e);

            synchronized (lock)
            {
                starting = false;
                started = true; // To make stop happen below...
            }

            // Take a chance on a graceful shutdown...
            stop();

            throw e;
        }
    }

    public void stop()
    {
        String id; // cache around local lock for logging
        synchronized (lock)
        {
            // Returns at once if the server is not running or a stop is already underway.
            if (!isStarted() || stopping) return;
            stopping = true; // So we avoid deadlock when calling stop
            id = getId();
        }

        try
        {
            if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' is stopping.");

            // Stop acceptors before reactors
            if (acceptors != null)
            {
                // Acceptors stop first so that no new channels are handed to reactors that are
                // shutting down.
                for (int i = 0; i < acceptors.length; i++)
                {
                    if (acceptors[i] != null)
                        acceptors[i].stop();
                }
                acceptors = null;
            }

            if (reactors != null)
            {
                // Null slots are skipped so that a reactors array left partly filled by a failed
                // start can still be torn down.
                for (int i = 0; i < reactorCount; i++)
                {
                    if (reactors[i] != null)
                        reactors[i].stop();
                }
                reactors = null;
            }

            // Tear down anything if it was set up
            if (idleConnectionTimeoutManager != null)
            {
                idleConnectionTimeoutManager.shutdown();
                idleConnectionTimeoutManager = null;
            }
            
            // Only a DefaultThreadPoolExecutor is shut down and cleared; validate then builds a
            // fresh one on the next start.
            shutdownExecutor();

            // Marks the component invalid, so the next start must pass validate again.
            invalidate();

            synchronized (lock)
            {
                stopping = false;
                setStarted(false);
            }

            if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' has stopped.");
        }
        catch (RuntimeException e)
        {
            synchronized (lock)
            {
                // On failure only the stopping flag is cleared and the server still counts as
                // started, so stop can be called again.
                stopping = false;
            }

            if (Log.isError()) Log.getLogger(getLogCategory()).error("SocketServer '" + id + "' failed to stop.", e);
            throw e;
        }
    }

    /**
     * Creates a connection to represent the connection between the server and the client.
     *
     *
     * @param clientSocketChannel
     * @param key
     * @param reactor
     * @return a new connection between this server and the client.
     */
    Connection buildConnection(SocketChannel clientSocketChannel, SelectionKey key, Reactor reactor) // package
    {
        // Hands the server's current buffers, sizes, log category, SSL objects and handler factory
        // to the factory; sslContext is null for plain connections.
        Connection conn = connectionFactory.getInstance(clientSocketChannel, key, reactor, byteBufferManager, connectionReadBufferSize, connectionWriteBufferSize, logCategory, sslContext, sslContextBuilder, protocolHandlerFactory);
        if (Log.isDebug()) Log.getLogger(getLogCategory()).debug("SocketServer '" + id + "' has accepted new Connection '" + conn.getId() + "'.");

        // Schedule this new connection for idle timeout management before use.
        scheduleConnectionForTimeout(conn);
        conn.setState(0);
        return conn;
    }

    void registerSocketConnection(SocketChannel clientSocketChannel) // package
    {
        Reactor reactor;
        // With one reactor the lock is skipped. With three reactors, connections go to reactors 0,
        // 1, 2, 0 and so on.
        if (reactorCount > 1 )
        {
            synchronized (reactors)
            {
                reactor = reactors[nextReactor];
                // Increments and wraps the index, so after the last reactor the next connection
                // goes to index 0.
                nextReactor = (++nextReactor) % reactorCount;
            }
        }
        else
            reactor = reactors[0];
        
        reactor.registerSocketConnection(clientSocketChannel);
    }

    boolean screenSocketConnection(SocketChannel clientSocketChannel) // package
    {
        // A TCP socket channel reports an InetSocketAddress, which is why the cast holds here.
        SocketAddress remoteAddress = clientSocketChannel.socket().getRemoteSocketAddress();
        InetAddress address = ((InetSocketAddress) remoteAddress).getAddress();

        LicenseServiceImpl licenseService = LicenseServiceImpl.getLicenseService();  
        // In developer mode the address must be one the license service allows; this is checked
        // before either access list.
        if (licenseService.isDeveloper() && !licenseService.isValidIP(address.getHostAddress()))
        {
            Log.getLogger("Configuration").error("SocketServer '" + id + "' rejected connection from address '" + address.toString() +
                                                 "'; Developer mode addresses already in use: " + licenseService.getAllowedIp());
            return false; // Reject when using developer mode with server configuration using a different address
        }

        // The blacklist runs first, so a matching blacklist rule rejects the address even if a
        // whitelist rule would also match.
        Iterator<AccessRule> iter = getBlackListRuleIterator();

        // Evaluate the address against the black list...
        while (iter.hasNext())
        {
            AccessRule rule = iter.next();
            if (rule.execute(address))
            {
                if (Log.isDebug()) Log.getLogger(getLogCategory()).debug(
                        "SocketServer '" + id + "' rejected connection from address '" +
                        address.toString() + "'; it matches the following black-list entry: " + rule.toString() + ".");

                return false;
            }
        }

        // Evaluate the address against the white list...
        boolean whiteListExists = false;
        // Iterates a copy of the whitelist. If the whitelist is empty the method returns true; if
        // it is non-empty and no rule matches, it returns false.
        Iterator<AccessRule> whiteListIter = getWhiteListRuleIterator();
        while (whiteListIter.hasNext())
        {
            if (!whiteListExists)
                whiteListExists = true;

            AccessRule rule = whiteListIter.next();
            // The first matching whitelist rule admits the address at once.
            if (rule.execute(address))
                return true;
        }

        // If we get out here without returning yet and there was no existing white-list,
        //   we allow the address, otherwise the white-list existed but didn't "match" and
        //   the address wasn't found in the black-list above...
        return !whiteListExists;
    }

    /**
     * Always throws a ConfigurationException that names the property; callers use it to reject
     * null assignments.
     */
    protected void blockNullAssignment(String propertyName)
    {
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(ERR_MSG_NULL_COMPONENT_PROPERTY, new Object[]{propertyName});
        throw ce;
    }

    /**
     * Always throws; validate calls it when a required property such as the id or a bind port is
     * missing.
     */
    protected void blockStartForMissingProperty(String propertyName)
    {
        ConfigurationException ce = new ConfigurationException();
        ce.setMessage(ERR_MSG_PROPERTY_MUST_BE_ASSIGNED_BEFORE_START, new Object[]{propertyName});
        throw ce;
    }

    /**
     * Turns the ip-address and ip-address-pattern lists from one access-list config into
     * AccessRule objects, exact addresses first and patterns after. The listName chooses whether
     * errors use the whitelist or the blacklist message. An empty or absent config gives an empty
     * list, and the first bad entry throws, so no partial list is returned.
     */
    protected List<AccessRule> buildAccessRules(String listName, ConfigMap config)
    {
        List<String> ipAddresses = config.getPropertyAsList(PROPERTY_IP_ADDRESS_RULE, null);
        List<String> ipPatterns = config.getPropertyAsList(PROPERTY_IP_ADDRESS_PATTERN_RULE, null);
        List<AccessRule> rules = new ArrayList<AccessRule>();

        if (ipAddresses != null)
        {
            for (String ip : ipAddresses)
            {
                // Support both IPv4 & IPv6 in the same list.
                try
                {
                    AccessRule rule;
                    // A colon marks an IPv6 address; anything without one is parsed as IPv4.
                    if (ip.indexOf(":") == -1)
                        rule = new IPv4AccessRule(ip);
                    else
                        rule = new IPv6AccessRule(ip);
                    rules.add(rule);
                }
                catch (Exception e)
                {
                    // Any failure from a rule constructor becomes a ConfigurationException; a list
                    // name other than the two constants leaves its message unset.
                    ConfigurationException ce = new ConfigurationException();
                    if (listName.equals(PROPERTY_WHITELIST))
                        ce.setMessage(ERR_MSG_WHITELIST_IP_NOT_VALID, new Object[]{ip});
                    else if (listName.equals(PROPERTY_BLACKLIST))
                        ce.setMessage(ERR_MSG_BLACKLIST_IP_NOT_VALID, new Object[]{ip});

                    throw ce;
                }
            }
        }

        // Support both IPv4 & IPv6 pattern in the same list.
        // A ".*" pattern matches either version, so both rules are added for it.
        if (ipPatterns != null)
        {
            for (String ip : ipPatterns)
            {
                try
                {
                    if (ip.equals(".*"))
                    {
                        rules.add(new IPv4PatternAccessRule(ip));
                        rules.add(new IPv6PatternAccessRule(ip));
                    }
                    else
                    {
                        AccessRule rule;
                        if (ip.indexOf(":") == -1)
                            rule = new IPv4PatternAccessRule(ip);
                        else
                            rule = new IPv6PatternAccessRule(ip);

                        rules.add(rule);
                    }
                }
                catch (PatternSyntaxException pse)
                {
                    // In case the pattern is unable to be compiled
                    ConfigurationException ce = new ConfigurationException();
                    // Only PatternSyntaxException is caught for patterns, and the message call
                    // adds a pattern detail beside the offending text.
                    if (listName.equals(PROPERTY_WHITELIST))
                        ce.setMessage(ERR_MSG_WHITELIST_IP_NOT_VALID, "pattern", new Object[]{ip});
                    else if (listName.equals(PROPERTY_BLACKLIST))
                        ce.setMessage(ERR_MSG_BLACKLIST_IP_NOT_VALID, "pattern", new Object[]{ip});

                    ce.setRootCause(pse);
                    throw ce;
                }
            }
        }

        return rules;
    }

    /**
     * Builds the fallback worker pool. Any finite maximum makes the pool fixed-size, because the
     * minimum is raised to the maximum and tasks queue in an unbounded LinkedBlockingQueue. The
     * unbounded default uses a SynchronousQueue, which holds no tasks and hands each one directly
     * to a thread. Worker threads are named from the server id and given the requested priority.
     */
    protected Executor buildDefaultExecutor(int minWorkerThreads, int maxWorkerThreads, int idleWorkerThreadTimeoutMillis, int workerThreadPriority)
    {
        // Determine the kind of blocking queue to use...
        //  If they configure any limits then we should use the unbounded queue...
        //  Otherwise they clearly want to leverage thread recycling...
        BlockingQueue<Runnable> queue;
        // For example, min 2 and max 10 become min 10 and max 10 with an unbounded queue, while
        // the default max of Integer.MAX_VALUE keeps min 0 and a SynchronousQueue.
        if (maxWorkerThreads != Integer.MAX_VALUE)
        {
            minWorkerThreads = maxWorkerThreads; // Avoid the case of unused threads when not needed
            queue = new LinkedBlockingQueue<Runnable>();
        }
        else  // thread recycling
        {
            queue = new SynchronousQueue<Runnable>();
        }

        // The id is read when the pool is built, which is why initialize calls setId before
        // building the executor.
        final String workerThreadNameBase = id;
        final int priority = workerThreadPriority;

        // Create the new thread pool...
        return new DefaultThreadPoolExecutor(minWorkerThreads, maxWorkerThreads, idleWorkerThreadTimeoutMillis, TimeUnit.MILLISECONDS,
            queue, new ThreadFactory()
            {
                // Creates on-demand worker threads for the pool.
                long counter;
                // Synchronized so that concurrent pool growth cannot give two threads the same
                // number; names run id-WorkerThread-1, id-WorkerThread-2, and so on.
                public synchronized Thread newThread( Runnable task )
                {
                    Thread workerThread = new Thread( task );

                    // Construct the required worker thread identifier.
                    workerThread.setName( workerThreadNameBase + "-WorkerThread-" + (++counter) );

                    // Configure the priority for the new worker thread ala basic thread priority that is being used.
                    workerThread.setPriority( priority );

                    return workerThread;
                }
            }
        );
    }

    /**
     * Sets the valid property to <code>false</code>.
     */
    protected void invalidate()
    {
        // Marks the component invalid, so validate must pass again before the next start.
        setValid(false);
    }

    /**
     * Shutdown a DefaultExecutor (thread pool), does nothing if another executor is used.
     */
    protected void shutdownExecutor()
    {
        // Any other executor type, such as one assigned through setExecutor or the work-manager
        // one, is left running.
        if (executor instanceof DefaultThreadPoolExecutor)
        {
            ((DefaultThreadPoolExecutor) executor).shutdownNow();
            // Clearing the field makes validate build a new default pool on the next start.
            executor = null; // Force a reconfiguration for a future good start unless otherwise programmatically configured...
        }
    }

    /**
     * Runs at the start of start. It requires an id and at least one bind address, and it freezes
     * the bind addresses into bindSet. Each address must have a port, and when socket settings
     * exist, each address gets a trial server socket to check them. It also supplies a default
     * executor when none is assigned, and it marks the component valid only after all of these
     * checks pass.
     */
    protected void validate()
    {
        if (id == null)
            blockStartForMissingProperty("id");

        // Force the presence of some good stuff...
        if (fullBindSet.isEmpty())
            blockStartForMissingProperty("bindSocketAddress");

        // Copying into a HashSet merges equal address objects that the identity map kept apart,
        // and it gives start a fixed set to iterate.
        bindSet = new HashSet<BindSocketAddress>(fullBindSet.keySet()); //Copy

        // The array is sized to the snapshot so that start can index it by acceptor position.
        if (socketSettings != null)
            acceptorSpecificSocketSettings = new SocketSettings[bindSet.size()];

        int i = 0;
        for (BindSocketAddress bindSocketAddress : bindSet)
        {
            // A port of -1 means none was set, and the start is blocked.
            if (bindSocketAddress.getPort() == -1)
                blockStartForMissingProperty("bindSocketAddress.port");

            if (socketSettings != null)
            {
                // Validate socket settings by creating a server socket...socket settings and closing
                //  the corresponding server socket immediately. Warnings are output if there are problems
                //  (primarily due to the user providing invalid settings).
                SocketSettings ss = socketSettings.duplicate(); // Allows for "acceptor specific" behavior
                // The trial socket binds the real address and port, so a port already in use shows
                // up here as an IOException.
                InetSocketAddress serverSocketAddress = new InetSocketAddress(bindSocketAddress.getAddress(), bindSocketAddress.getPort());
                ServerSocket serverSocket = null;

                try
                {
                    // Validate socket characteristics by creating server socket and applying desired socket settings.
                    serverSocket = new ServerSocket();
                    // Address reuse lets the acceptor bind the same address again soon after this
                    // trial socket closes.
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(serverSocketAddress);
                    ss.validate(serverSocket); // Validate all user-defined socket settings for this socket

                    // If the socket was valid, then let's use the same settings for this acceptor...
                    if (acceptorSpecificSocketSettings != null)
                        acceptorSpecificSocketSettings[i++] = ss;
                }
                catch (IOException e)
                {
                    // A failed trial only logs a warning; startup goes on, and that address gets
                    // no entry in the per-acceptor settings.
                    if (Log.isWarn()) Log.getLogger(getLogCategory()).warn("SocketServer '" + id + "' failed to pre-validate desired socket settings for BindSocketAddress: " + bindSocketAddress, e);
                }
                finally
                {
                    // The trial socket is closed only if it was bound; a close failure is logged
                    // and does not stop validation.
                    if (serverSocket != null && serverSocket.isBound())
                    {
                        try
                        {
                            serverSocket.close();
                        }
                        catch (IOException e)
                        {
                            if (Log.isWarn()) Log.getLogger(getLogCategory()).warn("SocketServer '" + id + "' failed to close server socket used to validate socket settings at BindSocketAddress: " + bindSocketAddress, e);
                        }
                    }
                }
            }
        }

        // An assigned executor takes precedence over this default one
        if (executor == null)
        {
            // An executor assigned earlier, by initialize or through setExecutor, is kept; only a
            // missing one is replaced by the default pool.
            setExecutor(buildDefaultExecutor(
                    DEFAULT_MIN_WORKER_THREADS,
                    DEFAULT_MAX_WORKER_THREADS,
                    DEFAULT_IDLE_WORKER_THREAD_TIMEOUT_MILLIS,
                    DEFAULT_WORKER_THREAD_PRIORITY));
        }

        // Reached only when no check above has thrown.
        setValid(true);
    }
}
