package flex.messaging.socketserver;

import flex.messaging.FlexContext;
import flex.messaging.MessageRoutedListener;
import flex.messaging.MessageRoutedNotifier;
import flex.messaging.log.Log;
import flex.messaging.util.TimeoutAbstractObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Supports managed I/O with a SocketChannel and associated Selector-based
 * specialization.
 */
public class Connection extends TimeoutAbstractObject
{
    //--------------------------------------------------------------------------
    //
    // Protected Static Constants
    //
    //--------------------------------------------------------------------------
        
    protected static final int HANDSHAKING_STATE = 0;
    protected static final int OPEN_STATE = 1;
    protected static final int SHUTTING_DOWN_STATE = 2;
    protected static final int PREPARING_TO_CLOSE_STATE = 3;
    protected static final int CLOSING_STATE = 4;
    protected static final int CLOSED_STATE = 5;
    
    /**
     * Convenience state to display name map.
     */
    protected static final String[] STATE_DISPLAY_NAMES =
    {
        "Handshaking", "Open", "Shutting down", "Preparing to close", "Closing", "Closed"
    };
    
    //--------------------------------------------------------------------------
    //
    // Instance Variables
    //
    //--------------------------------------------------------------------------
    
    protected final ByteBufferManager byteBufferManager;
    
    protected final SocketChannel clientSocketChannel;
                    
    // Record lock and unlock purposes.
    protected final Object lock = new Object();
    
    protected final String logCategory;
                    
    protected int readBufferSize;

    protected int writeBufferSize;
    
    // Same reactor interest registration and servicing optimization    
    // - used to implement Executor-pattern reactor with fair interest
    // scheduling.
    private boolean closeRequested;
    private boolean closing;
    private int connectionAttempts;
    private final ConnectionReader connectionReader;
    private final ConnectionWriter connectionWriter;
    private final SelectionKey key; 
    private final BaseReactor reactor;
    private boolean reading;
    /**
     * Starts as true, so the first scheduleRead is a no-op. The reactor is expected to hold read
     * interest already when the connection is registered.
     */
    private boolean readScheduled = true;
    private boolean writing;
    private boolean writeScheduled;  
    private boolean writeRequested;
    
    protected final String id = Integer.toString(System.identityHashCode(this));
    private ProtocolHandler<?, ?> protocolHandler;
    
    private volatile int state;
    
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    protected Connection(SocketChannel clientSocketChannel,
                         SelectionKey key,
                         BaseReactor reactor,
                         ByteBufferManager byteBufferManager,
                         int readBufferSize,
                         int writeBufferSize,
                         String logCategory)
    {
        // Host specific SocketChannel.
        this.clientSocketChannel = clientSocketChannel;
        
        // Runtime interest registration data and ops.
        this.key = key;
        this.reactor = reactor;
        
        // Buffer size defaults.
        this.byteBufferManager = byteBufferManager;
        this.readBufferSize = readBufferSize;
        this.writeBufferSize = writeBufferSize;
        this.logCategory = logCategory;
        
        // Use Executor-style read and write scheduling. To ensure fair and
        // efficient servicing, registered read and write interests in a Reactor
        // are unregistered until the read or write event is serviced by a worker
        // pool thread. Once the current read or write is complete, handling code
        // can register for a subsequent read or write if necessary.
        connectionReader = new ConnectionReader();
        connectionWriter = new ConnectionWriter();
    }
    
    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------
    
    public String getId()
    {
        return id;
    }
    
    /**
     * Used by managers and the socket listener as a way to identify connections.
     */
    public InetSocketAddress getLocalSocketAddress()
    {
        SocketAddress socketAddress = clientSocketChannel.socket().getLocalSocketAddress();
        if (socketAddress != null && socketAddress instanceof InetSocketAddress)
            return (InetSocketAddress)socketAddress;
        
        return null;
    }
    
    public ProtocolHandler<?, ?> getProtocolHandler()
    {
        synchronized (lock)
        {
            return protocolHandler;
        }
    }
    
    public void setProtocolHandler(ProtocolHandler<?, ?> value)
    {
        synchronized (lock)
        {
            protocolHandler = value;
        }
    }
    
    /**
     * Used by managers and the socket listener as a way to identify connections.
     */
    public SocketAddress getRemoteSocketAddress()
    {
       SocketAddress socketAddress = clientSocketChannel.socket().getRemoteSocketAddress();
       if (socketAddress != null && socketAddress instanceof InetSocketAddress)
            return (InetSocketAddress)socketAddress;
            
       return null;
    }
    
    /**
     * Returns <code>true</code> if this connection is secure, <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this connection is secure, <code>false</code> otherwise.
     */
    public boolean isSecure()
    {
        return false;
    }
    
    /**
     * Returns <code>true</code> if this connection has been closed already.
     * 
     * @return <code>true</code> if this connection has been closed already, <code>false</code> otherwise.
     */
    public boolean isClosed()
    {
        return state == CLOSED_STATE;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Closes the connection, if the connection is in the process of
     * closing this method has no effect.
     */
    public void close()
    {
        synchronized (lock)
        {
            if (state == CLOSING_STATE || state == CLOSED_STATE)
                return;
  
            // If we have a pending write and/or are in the midst of a write or read -
            // we don't want to immediately transition to the closing state because of the
            // invalidation of the read/write based on the channel's socket being closed.
            if (writing || writeRequested || writeScheduled)
            {
                closeRequested = true;
                if (Log.isDebug())
                    Log.getLogger(logCategory).debug(Thread.currentThread() + " requested that Connection '" + id + "' be closed as soon as the current write operation completes.");
                return;
            }
        }
        
        // The state check runs outside the lock. A concurrent closeImmediate can still move the
        // state past this point, and setState ignores a transition to the state already held.
        if (state != SHUTTING_DOWN_STATE)
            setState(SHUTTING_DOWN_STATE);
        
        try
        {
            shutdown();
        }
        catch (IOException e)
        {
            // Log the exception and close immediately.
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " generated an exception shutting down Connection '" + id + "'. Continuing with close.", e);
        
            // Proceed directly to closing state.
            closeImmediate();
        }
        
        // If shutdown() has already switched to the preparing to close state, we
        // don't want yet another read or write before the close proceeds.
        if (state == PREPARING_TO_CLOSE_STATE)
            closeImmediate();
    }
    
    /**
     * Closes the connection immediately.
     */
    public void closeImmediate()
    {
        synchronized (lock)
        {
            // The closing flag is set under the lock, so only one thread runs the teardown below.
            // A repeated call, or a call after CLOSED_STATE, returns at once.
            if (closing || state == CLOSED_STATE)
                return;
            closing = true;
            
            if (state != CLOSING_STATE)
                setState(CLOSING_STATE);
        }
        
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() + " closing Connection '" + id + "'.");
        
        // Each shutdown and close step catches its own IOException. A failure in one step never
        // skips the key cancel, reactor notification, timeout cancel or final state change.
        try
        {
            clientSocketChannel.socket().shutdownInput();
        }
        catch (IOException e)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " generated an exception shutting down socket input for Connection '" + id + "'.", e);
        }
        
        try
        {
            clientSocketChannel.socket().shutdownOutput();
        }
        catch (IOException e)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " generated an exception shutting down socket output for Connection '" + id + "'.", e);
        }
        
        try
        {
            clientSocketChannel.close();
        }
        catch (IOException e)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " generated an exception closing the SocketChannel for Connection '" + id + "'.", e);
        }
        
        key.cancel();
        
        reactor.connectionClosed(this);
        
        cancelTimeout();
        
        setState(CLOSED_STATE);
        
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() + " closed Connection '" + id + "'.");
        
        // protocolHandler is called with no null check, so a handler must be set before any close
        // completes.
        protocolHandler.closed();
    }
    
    public void requestWrite()
    {
        // We will only schedule the write to happen if not in the midst of a read or write. Otherwise
        // we rely on the completion of the writer to take note of the request and proceed with
        // the next write.
        boolean scheduleNow = false;
        synchronized (lock)
        {
            // Requests that arrive while one is already pending collapse into that one. The writer
            // clears writeRequested only once it has taken the request.
            if (writeRequested)
                return;
                
            writeRequested = true;
            // While a write runs, the ConnectionWriter sees writeRequested when it finishes and
            // schedules itself. Scheduling here too would register duplicate interest.
            if (!writing)
                scheduleNow = true;
        }
        
        if (scheduleNow)
        {
            try
            {
                scheduleWrite();
            }
            catch (IllegalStateException e)
            {
                if (Log.isInfo())
                    Log.getLogger(logCategory).info(Thread.currentThread() + " attempted to request and schedule a write for closed Connection '" + id + "' which will be ignored.");
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Overridden Methods
    //
    //--------------------------------------------------------------------------
    
    @Override
    public void timeout()
    {
        // The handler is told of the timeout before the graceful close starts, so a write it
        // requests in response still runs before the close.
        protocolHandler.timedOut();
        close();
    }
    
    //--------------------------------------------------------------------------
    //
    // Package Methods
    //
    //--------------------------------------------------------------------------
    
    int getConnectAttempts()
    {
        synchronized (lock)
        {
            return connectionAttempts;
        }
    }
    
    void incrementConnectAttempts()
    {
        synchronized (lock)
        {
            connectionAttempts++;
        }
    }

    ConnectionReader getConnectionReader()
    {
        return connectionReader;
    }

    ConnectionWriter getConnectionWriter()
    {
        return connectionWriter;
    }
    
    SelectionKey getSelectionKey()
    {
        return key;
    }
    
    SocketChannel getSocketChannel()
    {
        return clientSocketChannel;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------
    
    protected ReadResult doRead() throws IOException
    {
        ByteBuffer readBuffer = byteBufferManager.getBuffer(readBufferSize);
        int bytesRead = clientSocketChannel.read(readBuffer);
        // A first read of 1 to 9 bytes gets one more read into the same buffer before returning.
        // An EOF on that second read is not added to the count, so the bytes already read are
        // processed and the EOF is reported by the next read.
        if (bytesRead > 0 && bytesRead < 10)
            bytesRead += Math.max(0, clientSocketChannel.read(readBuffer));

        if (bytesRead > 0)
            updateLastUse();

        return new ReadResult(bytesRead, readBuffer);
    }
    
    protected int doWrite(ByteBuffer writeBuffer) throws IOException
    {
        int bytesWritten = clientSocketChannel.write(writeBuffer);
        if (bytesWritten > 0)
            updateLastUse();

        return bytesWritten;
    }

    /**
     * Delegates handshaking to subclasses, none required by default.
     */
    protected void handshake() throws IOException
    {
        // Mark the connection as being in the open state.
        synchronized (lock)
        {
            if (state != HANDSHAKING_STATE)
                return;

            setState(OPEN_STATE);
        }
        // Notify protocol handler that a new connection has been established.
        protocolHandler.connected();
    }

    /**
     * Forces connection writes if a subclass has a need to do this for
     * handshaking or other purposes.
     */
    protected boolean needsWrite()
    {
        return false;
    }

    protected void recycleByteBuffer(ByteBuffer buffer)
    {
        try
        {
            if (buffer != null)
                byteBufferManager.recycleBuffer(buffer);
        }
        catch (RuntimeException e)
        {
            if (Log.isWarn())
                Log.getLogger(logCategory).warn(Thread.currentThread() + " failed to recycle a ByteBuffer used for Connection '" + id + "'.", e);
        }
    }

    protected void recycleReadByteBuffer(ByteBuffer buffer)
    {
        recycleByteBuffer(buffer);
    }

    protected void scheduleRead()
    {
        // The state is read outside the lock. A close racing with this check can still let
        // interest be registered on a cancelled key.
        if (state == CLOSED_STATE)
            throw new IllegalStateException("Connection is closed.");
            
        SelectionKey keyToSignal = null;
        synchronized (lock)
        {
            // Don't schedule if already scheduled.
            if (readScheduled)
                return;

            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " registering read interest for Connection '" + id + "'.");
            
            keyToSignal = key;
            // Interest is registered under the lock so the readScheduled flag and the reactor's
            // registration change together.
            reactor.registerConnectionInterest(key, SelectionKey.OP_READ, false, 1);
            readScheduled = true;
        }
        
        // The selector is woken outside the lock, so a blocked select sees the new interest
        // without this thread holding the lock while it wakes.
        if (keyToSignal != null)
            reactor.signalSelector();
    }

    protected void scheduleWrite()
    {
        if (state == CLOSED_STATE)
            throw new IllegalStateException("Connection is closed.");
        
        SelectionKey keyToSignal = null;
        synchronized (lock)
        {
            // Don't schedule if already scheduled.
            if (writeScheduled)
                return;

            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " registering write interest for Connection '" + id + "'.");

            keyToSignal = key;
            reactor.registerConnectionInterest(key, SelectionKey.OP_WRITE, false, 1);
            writeScheduled = true;
        }
        
        if (keyToSignal != null)
        {
            MessageRoutedNotifier routedNotifer = FlexContext.getMessageRoutedNotifier();
            // When a routed-message notifier exists and the reactor listens for routed messages,
            // the selector wake-up is left to that listener instead of being done immediately.
            if (routedNotifer != null && reactor instanceof MessageRoutedListener)
            {
                routedNotifer.addMessageRoutedListener((MessageRoutedListener)reactor);
            }
            else
            {
                reactor.signalSelector();
            }
        }
    }

    /**
     * Delegates closing to subclasses, default no new functionality required.
     */
    protected void shutdown() throws IOException
    {
        synchronized (lock)
        {
            // Only the SHUTTING_DOWN_STATE to PREPARING_TO_CLOSE_STATE step is taken. In any other
            // state, shutdown does nothing.
            if (state != SHUTTING_DOWN_STATE)
                return;

            setState(PREPARING_TO_CLOSE_STATE);
        }
    }

    protected void unscheduleRead()
    {
        synchronized (lock)
        {
            // Don't unschedule if not scheduled.
            if (!readScheduled)
                return;

            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " unregistering read interest for Connection '" + id + "'.");
            
            // This is a read-modify-write of the interest set. It clears only OP_READ and leaves
            // OP_WRITE as it is, and the lock keeps the paired flag in step.
            int ops = key.interestOps();
            key.interestOps(ops & ~SelectionKey.OP_READ);
            readScheduled = false;
        }
    }
    
    protected void unscheduleWrite()
    {
        synchronized (lock)
        {
            // Don't unschedule if not scheduled.
            if (!writeScheduled)
                return;

            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " unregistering write interest for Connection '" + id + "'.");

            // Clears only OP_WRITE and keeps any read interest.
            int ops = key.interestOps();
            key.interestOps(ops & ~SelectionKey.OP_WRITE);
            writeScheduled = false;
        }
    }
    
    protected void setState(int value)
    {
        synchronized (lock)
        {
            if (state != value)
            {
                state = value;
                if (Log.isDebug())
                    Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' has changed state to: " + STATE_DISPLAY_NAMES[value]);    
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Classes
    //
    //--------------------------------------------------------------------------
    
    class ConnectionReader implements Runnable
    {
        public void run()
        {
            // Concurrent reads with bytesRead accounting problem without reader lock.
            synchronized (lock)
            {
                // A second reader thread that starts while one is active returns at once. Its read
                // event is dropped, and the active reader reschedules reading when it finishes.
                if (reading)
                    return;

                reading = true;
            }
            
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' starting a read.");

            int bytesRead = -1;
            ByteBuffer readBuffer = null;
            try
            {
                switch (state)
                {
                    case HANDSHAKING_STATE:
                        handshake();
                        // If handshaking reached OPEN_STATE, control falls through and reads in
                        // the same run. Otherwise it waits for a later read event.
                        if (state != OPEN_STATE)
                            break;

                    case OPEN_STATE:
                        // doRead and handing the data to protocolHandler run under the reader
                        // monitor, so processed buffers reach the handler one at a time.
                        synchronized (this)
                        {
                            try
                            {
                                ReadResult result = doRead();
                                bytesRead = result.bytesRead;
                                readBuffer = result.readBuffer;
                                if (bytesRead == -1 && Log.isDebug())
                                    Log.getLogger(logCategory).debug(Thread.currentThread() + " read EOF and will close Connection '" + id + "'");

                            }
                            catch (IOException e)
                            {
                                if (Log.isDebug())
                                    Log.getLogger(logCategory).debug(Thread.currentThread() + " failed to read Connection '" + id + "'; connection will close.", e);
                            }

                            // A read of 0 bytes neither processes nor closes, and the reader
                            // simply reschedules. An IOException leaves bytesRead at -1, so it
                            // also leads to close().
                            if (bytesRead > 0)
                            {
                                readBuffer.flip();
                                protocolHandler.doRead(readBuffer);
                            }
                            // -1 means EOF.
                            else if (bytesRead == -1)
                            {
                                close();
                            }
                            // 0 means there were no bytes available to read.
                        }
                        break;

                    // Shutdown is the same as OPEN, but follows that with
                    // close when the read is complete.
                    case SHUTTING_DOWN_STATE:
                        shutdown();
                        // Falls through only once shutdown has moved to PREPARING_TO_CLOSE_STATE.
                        // That case does nothing on the read side, and the close is left to the
                        // writer or to close().
                        if (state != PREPARING_TO_CLOSE_STATE)
                            break;

                    case PREPARING_TO_CLOSE_STATE:
                    case CLOSING_STATE:
                    case CLOSED_STATE:
                        // Nothing to do here, we're no longer actively handling connection
                        // state events.
                        break;

                    default:
                        throw new IllegalStateException("Invalid state in reader: " + STATE_DISPLAY_NAMES[state]);
                }
                // Finish the read.
                synchronized (lock)
                {
                    // reading is cleared before scheduleRead, so a reader run triggered by the new
                    // interest is not rejected as concurrent.
                    reading = false;
                }

                // Set for a subsequent read if the connection isn't closing.
                if (!(state == CLOSED_STATE || state == CLOSING_STATE || state == PREPARING_TO_CLOSE_STATE))
                    scheduleRead();
            }
            catch (Exception e)
            {
                if (Log.isError())
                {
                    Log.getLogger(logCategory).error(Thread.currentThread() + " failed to read Connection '" + id + "' or process the data; Connection is in the '" + STATE_DISPLAY_NAMES[state] + "' state and will be forced closed.", e);
                }
                closeImmediate();
            }
            finally
            {
                // Return the read buffer to the buffer pool, since we're no longer using it.
                recycleReadByteBuffer(readBuffer);
                readBuffer = null;
                
                if (Log.isDebug())
                {
                    if (state == HANDSHAKING_STATE)
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. Handshaking.");
                    else if (state == SHUTTING_DOWN_STATE)
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. Shutting down.");
                    else
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a read. " + bytesRead + " bytes were read.");
                }
            }
        }
    }

    public static class WriteResult
    {
        public final int bytesWritten;
        public final boolean writeRescheduled;
        
        public WriteResult(int bytesWritten, boolean writeRescheduled)
        {
            this.bytesWritten = bytesWritten;
            this.writeRescheduled = writeRescheduled;
        }
    }
    
    public static class ReadResult
    {
        public final int bytesRead;
        public final ByteBuffer readBuffer;
        
        public ReadResult(int bytesRead, ByteBuffer readBuffer)
        {
            this.bytesRead = bytesRead;
            this.readBuffer = readBuffer;
        }
    }
    class ConnectionWriter implements Runnable
    {
        private ByteBuffer writeBuffer;
        
        public void run()
        {
            // Lock to avoid concurrent writes with synchronized for accounting purposes.
            synchronized (lock)
            {
                // Only one writer runs at a time. Extra write events return early, and a pending
                // request is picked up again through writeRequested.
                if (writing)
                    return;

                writing = true;
            }
            
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' starting a write.");
            
            int totalBytesWritten = 0;
            try
            {
                switch (state)
                {
                    case HANDSHAKING_STATE:
                        // There is no break after handshake(), so writing always continues in the
                        // OPEN_STATE branch, whatever state handshake left.
                        handshake();

                    case OPEN_STATE:
                        // If an interim write attempt encounters no room in the transport,
                        // the flushWriteBuffer call will reregister for write interest and
                        // set writeRescheduled to true, which means the writeComplete call
                        // will be deferred and future handling of write events will be driven
                        // by the delayed execution of this method.
                        WriteResult result = null;
                        synchronized (this)
                        {
                            // This first flushes anything left in writeBuffer from an earlier run
                            // that was rescheduled after a partial write.
                            result = flushWriteBuffer();
                        }
                        
                        totalBytesWritten += result.bytesWritten;
                        // The writing flag was already cleared when the write was rescheduled.
                        if (result.writeRescheduled)
                            return;
                            
                        // Check if the protocol handler or someone else has
                        // scheduled a write. Do this first so subsequent threads
                        // don't start writing while we're in the process of another
                        // write via protocolHandler.doWrite.
                        boolean doCallback = false;
                        synchronized (lock)
                        {
                            // writeRequested is taken and cleared under the lock before
                            // protocolHandler.doWrite runs. A requestWrite made during doWrite
                            // then sets it again and is honoured after writeComplete.
                            if (writeRequested)
                            {
                                doCallback = true;
                                writeRequested = false;
                            }
                        }
                        
                        // Request another write by calling protocol handler. 
                        if (doCallback)
                        {
                            synchronized (this)
                            {
                                // Obtain a new outgoing byte buffer for the protocol handler.
                                writeBuffer = byteBufferManager.getBuffer(writeBufferSize);
                                // The handler fills the buffer in write mode, and the flip makes
                                // the filled region readable for the channel write.
                                protocolHandler.doWrite(writeBuffer);
                                
                                // Start writing the callback provided data.
                                writeBuffer.flip();
                                result = flushWriteBuffer();
                            }
                            
                            // Factor new writes in our accounting.
                            totalBytesWritten += result.bytesWritten;
                            if (result.writeRescheduled)
                                return;
                        }
                        
                        // No more writes to do, signal that the recent writes are complete.
                        protocolHandler.writeComplete();
                        // Synchronize in case protocol handler requested an
                        // additional write as a result of the write complete.
                        boolean attemptToClose = false;
                        boolean rescheduleWrite = false;
                        synchronized (lock)
                        {
                            writing = false;
                            // writeRequested and closeRequested are read together, under the same
                            // lock that clears writing. A request that arrives after this point
                            // sees writing as false and schedules its own write.
                            rescheduleWrite = writeRequested;
                            attemptToClose = closeRequested;
                        }
                        
                        // If there's already another write requested, schedule it.
                        if (rescheduleWrite)
                        {
                            scheduleWrite();
                            // A pending write takes priority over a requested close.
                            // closeRequested stays set and is acted on after that later write
                            // completes.
                            break;
                        }
                        
                        // If the protocol handler requested a close as
                        // soon as current writes were completed.
                        if (attemptToClose)
                        {
                            setState(SHUTTING_DOWN_STATE);
                        }
                        else
                        {
                            // With no close requested the writer stops here, and the state stays
                            // OPEN_STATE.
                            break;
                        }

                    case SHUTTING_DOWN_STATE:
                        shutdown();
                        if (state != PREPARING_TO_CLOSE_STATE)
                            break;

                    case CLOSING_STATE:
                    case PREPARING_TO_CLOSE_STATE:
                        // Reached through fall-through after a graceful shutdown, as well as
                        // directly. In both cases the writer finishes the close.
                        closeImmediate();
                        break;

                    case CLOSED_STATE:
                        // The connection is closed.
                        break;

                    default:
                        throw new IllegalStateException("Invalid state in reader: " + STATE_DISPLAY_NAMES[state]);
                }
                // Finish the write.
                synchronized (lock)
                {
                    // The flag is cleared on the normal path after any branch. The early returns
                    // after a reschedule skip it because flushWriteBuffer has already cleared it.
                    writing = false;
                }
            }
            catch (Exception e)
            {
                if (Log.isError())
                {
                    Log.getLogger(logCategory).error(Thread.currentThread() + " failed to write to Connection '" + id + "'; Connection is in the '" + STATE_DISPLAY_NAMES[state] + "' state and will be forced closed.", e);
                }
                
                synchronized (this)
                {
                    // Return the writeBuffer to the buffer pool, since we're no longer using it.
                    recycleByteBuffer(writeBuffer);
                }

                closeImmediate();
            }
            finally
            {
                if (Log.isDebug())
                {
                    if (state == HANDSHAKING_STATE)
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. Handshaking.");
                    else if (state == SHUTTING_DOWN_STATE)
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. Shutting down.");
                    else
                        Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' finished a write. " + totalBytesWritten + " bytes were written.");
                }
            }
        }
        
        private WriteResult flushWriteBuffer() throws IOException
        {
            // Returning here leaves the buffer untouched. With no buffered data and no subclass
            // demand, the writer has nothing to flush and reports 0 bytes without rescheduling.
            if (writeBuffer == null && !needsWrite())
                return new WriteResult(0, false);
            
            // We have data to write within the write buffer. Fairly write during this
            // read by registering for write interest if necessary and dropping out.
            int bytesWritten = 0;
            if (writeBuffer == null)
            {   
                // A subclass wants to write, but hasn't already delivered
                // something via doWrite. Provide it with the default
                // writeBuffer and let it do something.
                writeBuffer = byteBufferManager.getBuffer(writeBufferSize);
                // The fresh buffer is flipped so its limit becomes its position. doWrite then
                // sends only what the subclass puts in, or nothing if it is still empty.
                writeBuffer.flip();
            }
            
            // Don't use elseif here since the buffer can also
            // be newly created, if needsWrite returns true.
            bytesWritten += doWrite(writeBuffer);
            // A partial write keeps the remaining bytes in writeBuffer and returns with
            // writeRescheduled true. writeComplete is then deferred until a later run drains the
            // buffer.
            if (writeBuffer.hasRemaining())
            {
                // Register the SelectionKey for write interest again, we're not done yet.
                synchronized (lock)
                {
                    // The writing flag is cleared before scheduleWrite so the next
                    // ConnectionWriter run, started by the write-ready event, can enter run()
                    // instead of returning early. The partly written writeBuffer is kept for that
                    // run.
                    writing = false;
                }
                scheduleWrite();
                
                // Flag to let outer write loop know that it shouldn't notify
                // writeComplete since we have resheduled this connection for writing
                // already.
                return new WriteResult(bytesWritten, true);
            }
            
            // Return the writeBuffer to the buffer pool, since we're no longer using it.
            recycleByteBuffer(writeBuffer);
            writeBuffer = null;
            
            return new WriteResult(bytesWritten, false);
        }
    }
}
