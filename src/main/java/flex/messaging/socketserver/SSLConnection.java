package flex.messaging.socketserver;

import flex.messaging.log.Log;
import flex.messaging.ssl.SSLContextBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * A Connection that runs TLS/SSL over its SocketChannel through an <code>SSLEngine</code>.
 * The handshake runs in the handshaking state, reads are unwrapped before they reach the
 * protocol handler, writes are wrapped before they reach the channel, and a graceful close
 * sends the TLS close_notify.
 *
 * Encrypted bytes that the channel could not take yet are kept and flushed by later writes
 * (see <code>needsWrite</code>).
 */
public class SSLConnection extends Connection
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * Source for wraps that carry no application data; the engine never changes it.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a server side TLS/SSL connection.
     *
     * @param clientSocketChannel The accepted channel.
     * @param key The channel's key with the reactor's selector.
     * @param reactor The reactor servicing the connection.
     * @param byteBufferManager The manager of the read and write buffers.
     * @param readBufferSize The read buffer size.
     * @param writeBufferSize The write buffer size.
     * @param logCategory The log category.
     * @param sslContext The context that creates the connection's <code>SSLEngine</code>.
     * @param sslContextBuilder The settings for client authentication, cipher suites and protocol.
     */
    public SSLConnection(SocketChannel clientSocketChannel,
                         SelectionKey key,
                         BaseReactor reactor,
                         ByteBufferManager byteBufferManager,
                         int readBufferSize,
                         int writeBufferSize,
                         String logCategory,
                         SSLContext sslContext,
                         SSLContextBuilder sslContextBuilder)
    {
        super(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory);

        engine = sslContext.createSSLEngine();
        // Server mode makes the engine wait for the client's hello instead of sending one.
        engine.setUseClientMode(false);

        String clientAuth = sslContextBuilder.getClientAuth();
        // "need" takes precedence over "want". Any other value, including null, leaves the
        // engine's default client authentication setting.
        if (SSLContextBuilder.CLIENT_AUTH_NEED.equals(clientAuth))
            engine.setNeedClientAuth(true);
        else if (SSLContextBuilder.CLIENT_AUTH_WANT.equals(clientAuth))
            engine.setWantClientAuth(true);

        List<String> cipherSuites = sslContextBuilder.getEnabledCipherSuites();
        // A null or empty list keeps the engine's default cipher suites.
        if (cipherSuites != null && !cipherSuites.isEmpty())
            engine.setEnabledCipherSuites(cipherSuites.toArray(new String[cipherSuites.size()]));

        // A protocol family such as "TLS" only selects the context. A protocol version the engine
        // supports, such as "TLSv1.2", also limits the connection to that version.
        String protocol = sslContextBuilder.getProtocol();
        if (protocol != null && Arrays.asList(engine.getSupportedProtocols()).contains(protocol))
            engine.setEnabledProtocols(new String[] {protocol});

        int packetBufferSize = engine.getSession().getPacketBufferSize();
        // Both network buffers start at one packet, which holds one whole TLS record; wrap and
        // ensureNetInCapacity grow them later when needed.
        netIn = ByteBuffer.allocate(packetBufferSize);
        netOut = ByteBuffer.allocate(packetBufferSize);
        // netIn stays in fill mode. netOut is flipped into drain mode with nothing remaining, so
        // needsWrite starts out false and flushNetOut writes nothing.
        netOut.flip();
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private final SSLEngine engine;

    /**
     * Guards the engine and the network buffers; readers and writers both use them.
     */
    private final Object sslLock = new Object();

    /**
     * Encrypted bytes read from the channel and not unwrapped yet, kept in fill mode.
     */
    private ByteBuffer netIn;

    /**
     * Encrypted bytes not written to the channel yet, kept in drain mode.
     */
    private ByteBuffer netOut;

    /**
     * Unwrap target while handshaking, released once the handshake is complete.
     */
    private ByteBuffer handshakeBuffer;

    private boolean closeNotifyQueued;
    private boolean handshakeComplete;
    private boolean handshakeStarted;
    private boolean inputClosed;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns <code>true</code>; this connection is secure.
     *
     * @return <code>true</code>.
     */
    @Override
    public boolean isSecure()
    {
        return true;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Reads encrypted bytes from the channel and returns the application data they carry in a
     * buffer from the byte buffer manager. Returns -1 once the channel reached its end or the
     * peer sent close_notify, and no application data remains.
     */
    @Override
    protected ReadResult doRead() throws IOException
    {
        synchronized (sslLock)
        {
            int bytesRead = clientSocketChannel.read(netIn);
            if (bytesRead > 0)
                updateLastUse();

            // The buffer holds at least one record's plaintext; unwrap grows it when more records
            // are waiting.
            ByteBuffer readBuffer = byteBufferManager.getBuffer(Math.max(readBufferSize, engine.getSession().getApplicationBufferSize()));
            readBuffer = unwrap(readBuffer);
            // Data is returned first even when the channel has already ended. The end is reported
            // by a later read, once nothing is left to unwrap.
            if (readBuffer.position() > 0)
                return new ReadResult(readBuffer.position(), readBuffer);

            if (bytesRead < 0 || engine.isInboundDone())
            {
                // The channel ended without close_notify; closing the inbound side marks the end
                // in the engine.
                if (!engine.isInboundDone())
                    closeInbound();
                return new ReadResult(-1, readBuffer);
            }
            return new ReadResult(0, readBuffer);
        }
    }

    /**
     * Wraps the application data in <code>writeBuffer</code> and writes it. Data is taken from
     * <code>writeBuffer</code> only while the channel keeps up, so whatever remains there is
     * written on the rescheduled write.
     */
    @Override
    protected int doWrite(ByteBuffer writeBuffer) throws IOException
    {
        synchronized (sslLock)
        {
            int bytesWritten = flushNetOut();
            // Wrapping happens only after the handshake and only while netOut is empty. Encrypted
            // bytes therefore leave in order, and netOut holds at most one pending batch.
            while (handshakeComplete && !netOut.hasRemaining() && writeBuffer.hasRemaining())
            {
                SSLEngineResult result = wrap(writeBuffer);
                if (result.getStatus() == Status.CLOSED)
                    throw new SSLException("Connection '" + id + "' cannot write after its TLS session was closed.");

                bytesWritten += flushNetOut();
                // Nothing taken and nothing produced: the engine waits for handshake data from the peer.
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0)
                    break;
            }

            // All the application data was taken, but encrypted bytes still wait for room in the
            // channel; the Connection sees nothing left, so the write is rescheduled here.
            if (netOut.hasRemaining() && !writeBuffer.hasRemaining())
                scheduleFlush();

            return bytesWritten;
        }
    }

    /**
     * Runs the TLS handshake as far as the data at hand allows, and moves the connection to the
     * open state once it is complete.
     */
    @Override
    protected void handshake() throws IOException
    {
        boolean finished;
        boolean inputLeft;
        synchronized (sslLock)
        {
            try
            {
                finished = processHandshake();
            }
            catch (SSLException e)
            {
                // Pass the engine's alert to the peer before the connection is closed.
                try
                {
                    // closeOutbound followed by a wrap produces the alert for the peer.
                    // IOExceptions from sending it are dropped so that the handshake failure is
                    // what propagates.
                    engine.closeOutbound();
                    wrap(EMPTY);
                    flushNetOut();
                }
                catch (IOException ignore)
                {
                }
                throw e;
            }
            // Handshake messages the channel could not take yet are sent by a scheduled write.
            if (netOut.hasRemaining())
                scheduleFlush();
            // netIn is in fill mode, so a position above zero means received bytes are still
            // unconsumed. It is read inside the lock because readers also use netIn.
            inputLeft = netIn.position() > 0;
        }

        // Set by processHandshake when the channel ended before the handshake finished. The
        // connection closes at once, without close_notify.
        if (inputClosed)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' reached the end of its input during the TLS handshake and will close.");
            closeImmediate();
            return;
        }

        if (!finished)
            return;

        if (Log.isDebug())
            Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' completed its TLS handshake using " + engine.getSession().getProtocol() + " and " + engine.getSession().getCipherSuite() + ".");

        // Moves the connection to the open state.
        super.handshake();

        // Application data that arrived with the end of the handshake is already off the channel,
        // so no read event will announce it. A reader run picks it up; it returns at once when
        // this is the reader's own thread, which reads next anyway.
        if (inputLeft)
            getConnectionReader().run();
    }

    /**
     * Returns <code>true</code> while encrypted bytes wait to be written.
     */
    @Override
    protected boolean needsWrite()
    {
        synchronized (sslLock)
        {
            return netOut.hasRemaining();
        }
    }

    /**
     * Sends close_notify before the connection moves on to close. While the channel cannot take
     * all of it, the connection stays in the shutting down state and a write is scheduled to
     * finish the job.
     */
    @Override
    protected void shutdown() throws IOException
    {
        synchronized (sslLock)
        {
            // close_notify is queued only once. Later calls, made by rescheduled writes, only
            // flush what remains.
            if (!closeNotifyQueued)
            {
                closeNotifyQueued = true;
                engine.closeOutbound();
                while (!engine.isOutboundDone())
                {
                    // Stops when the engine produces nothing, so the loop cannot spin if the
                    // engine never reports outbound done.
                    if (wrap(EMPTY).bytesProduced() == 0)
                        break;
                }
            }

            // When the channel is already closed, pending bytes are dropped and the close goes
            // ahead.
            if (clientSocketChannel.isOpen() && netOut.hasRemaining())
            {
                flushNetOut();
                if (netOut.hasRemaining())
                {
                    scheduleFlush();
                    return;
                }
            }
        }
        // Runs only once netOut is empty or the channel is closed, and outside sslLock.
        super.shutdown();
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Drives the engine through the handshake until it completes, returning <code>true</code>,
     * or until it needs bytes the channel does not have yet, returning <code>false</code>.
     */
    private boolean processHandshake() throws IOException
    {
        if (handshakeComplete)
            return true;

        if (!handshakeStarted)
        {
            handshakeStarted = true;
            handshakeBuffer = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            engine.beginHandshake();
        }

        // Sends whatever an earlier call could not write before the engine produces more.
        flushNetOut();
        while (true)
        {
            HandshakeStatus status = engine.getHandshakeStatus();
            if (status == HandshakeStatus.NEED_TASK)
            {
                runDelegatedTasks();
            }
            else if (status == HandshakeStatus.NEED_WRAP)
            {
                // Messages go out as they are produced; what the channel cannot take stays in netOut.
                SSLEngineResult result = wrap(EMPTY);
                flushNetOut();
                if (result.getStatus() == Status.CLOSED)
                    throw new SSLException("The TLS engine of Connection '" + id + "' closed during the handshake.");
                if (result.getHandshakeStatus() == HandshakeStatus.FINISHED)
                    break;
            }
            else if (status == HandshakeStatus.NEED_UNWRAP)
            {
                SSLEngineResult result;
                // netIn is flipped to drain mode for unwrap. compact returns it to fill mode even
                // if unwrap throws, keeping the fill-mode rule other methods depend on.
                netIn.flip();
                try
                {
                    result = engine.unwrap(netIn, handshakeBuffer);
                }
                finally
                {
                    netIn.compact();
                }

                if (result.getStatus() == Status.BUFFER_UNDERFLOW)
                {
                    // The record in netIn is incomplete. A read of 0 bytes means waiting for the
                    // next read event, which runs this method again; -1 makes handshake() close
                    // the connection.
                    ensureNetInCapacity();
                    int bytesRead = clientSocketChannel.read(netIn);
                    if (bytesRead < 0)
                    {
                        inputClosed = true;
                        return false;
                    }
                    if (bytesRead == 0)
                        return false;
                    updateLastUse();
                }
                else if (result.getStatus() == Status.BUFFER_OVERFLOW)
                {
                    // The buffer grows by one application buffer, from capacity C to C + the
                    // session's application buffer size, and the unwrap is retried.
                    handshakeBuffer = ByteBuffer.allocate(handshakeBuffer.capacity() + engine.getSession().getApplicationBufferSize());
                }
                else if (result.getStatus() == Status.CLOSED)
                {
                    throw new SSLException("The peer of Connection '" + id + "' closed the TLS session during the handshake.");
                }
                else if (result.getHandshakeStatus() == HandshakeStatus.FINISHED)
                {
                    break;
                }
            }
            else
            {
                // FINISHED or NOT_HANDSHAKING.
                break;
            }
        }

        handshakeComplete = true;
        // The handshake target is dropped; reads use buffers from the byte buffer manager from
        // here on.
        handshakeBuffer = null;
        return true;
    }

    /**
     * Unwraps the records in netIn into readBuffer, replacing readBuffer with a larger one when it
     * fills up, and answers any handshake messages that arrive after the initial handshake.
     */
    private ByteBuffer unwrap(ByteBuffer readBuffer) throws IOException
    {
        boolean underflow = false;
        netIn.flip();
        try
        {
            while (netIn.hasRemaining())
            {
                SSLEngineResult result = engine.unwrap(netIn, readBuffer);
                Status status = result.getStatus();
                if (status == Status.BUFFER_OVERFLOW)
                {
                    // The new buffer holds the plaintext already unwrapped plus room for one more
                    // record. For example, with 20000 bytes already unwrapped and an application
                    // buffer size A, it gets 20000 + A. The old buffer goes back to the manager.
                    ByteBuffer larger = byteBufferManager.getBuffer(readBuffer.position() + engine.getSession().getApplicationBufferSize());
                    readBuffer.flip();
                    larger.put(readBuffer);
                    recycleByteBuffer(readBuffer);
                    readBuffer = larger;
                    continue;
                }
                if (status == Status.BUFFER_UNDERFLOW)
                {
                    // A partial record stays in netIn for the next read.
                    underflow = true;
                    break;
                }
                // The peer sent close_notify; doRead reports -1 once no data is left.
                if (status == Status.CLOSED)
                    break;

                // processHandshake no longer runs once the handshake is complete, so handshake
                // messages arriving later are answered here.
                HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
                while (handshakeStatus == HandshakeStatus.NEED_TASK || handshakeStatus == HandshakeStatus.NEED_WRAP)
                {
                    if (handshakeStatus == HandshakeStatus.NEED_TASK)
                        runDelegatedTasks();
                    else if (wrap(EMPTY).getStatus() == Status.CLOSED)
                        break;
                    handshakeStatus = engine.getHandshakeStatus();
                }
            }
        }
        finally
        {
            netIn.compact();
        }

        if (underflow)
            ensureNetInCapacity();

        // Sends any replies produced by those wraps.
        if (netOut.hasRemaining())
        {
            flushNetOut();
            if (netOut.hasRemaining())
                scheduleFlush();
        }
        return readBuffer;
    }

    /**
     * Wraps src into netOut, growing netOut when the pending bytes leave too little room.
     */
    private SSLEngineResult wrap(ByteBuffer src) throws SSLException
    {
        while (true)
        {
            SSLEngineResult result;
            // compact moves the pending bytes to the front and switches netOut to fill mode, so
            // new records follow them in order. flip restores drain mode even if wrap throws.
            netOut.compact();
            try
            {
                result = engine.wrap(src, netOut);
            }
            finally
            {
                netOut.flip();
            }

            if (result.getStatus() != Status.BUFFER_OVERFLOW)
                return result;

            // Grows to the pending bytes plus one packet: with 100 bytes pending and packet size
            // P, the new capacity is 100 + P. The pending bytes are copied, and the buffer is
            // flipped back to drain mode before the retry.
            ByteBuffer larger = ByteBuffer.allocate(netOut.remaining() + engine.getSession().getPacketBufferSize());
            larger.put(netOut);
            larger.flip();
            netOut = larger;
        }
    }

    /**
     * Writes pending encrypted bytes until they are gone or the channel takes no more.
     */
    private int flushNetOut() throws IOException
    {
        int bytesWritten = 0;
        while (netOut.hasRemaining())
        {
            int n = clientSocketChannel.write(netOut);
            // A write of 0 bytes means the socket cannot take more right now. The loop stops
            // instead of spinning, and the caller schedules the rest.
            if (n == 0)
                break;
            bytesWritten += n;
        }
        if (bytesWritten > 0)
            updateLastUse();
        return bytesWritten;
    }

    /**
     * Makes room in netIn for a whole record when the session's packet size outgrew it.
     */
    private void ensureNetInCapacity()
    {
        int packetBufferSize = engine.getSession().getPacketBufferSize();
        // netIn is in fill mode, so flip and put copy only the unconsumed bytes. The larger buffer
        // is left in fill mode, ready for the next read.
        if (netIn.capacity() < packetBufferSize)
        {
            ByteBuffer larger = ByteBuffer.allocate(packetBufferSize);
            netIn.flip();
            larger.put(netIn);
            netIn = larger;
        }
    }

    private void closeInbound()
    {
        try
        {
            // The engine throws here when the inbound side ends without a close_notify from the
            // peer.
            engine.closeInbound();
        }
        catch (SSLException e)
        {
            // The peer closed the channel without close_notify.
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(Thread.currentThread() + " Connection '" + id + "' was closed by its peer without a TLS close_notify.");
        }
    }

    private void runDelegatedTasks()
    {
        Runnable task;
        // Delegated tasks run on the calling thread while it holds sslLock.
        while ((task = engine.getDelegatedTask()) != null)
            task.run();
    }

    /**
     * Schedules a write to flush netOut, unless the connection is already closed.
     */
    private void scheduleFlush()
    {
        // Keeps a closed connection from being scheduled for writes.
        if (!isClosed())
            scheduleWrite();
    }
}
