package flex.messaging.socketserver;

import flex.messaging.log.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implementation of the {@link  flex.messaging.socketserver.ByteBufferManager} interface that manages access to JDK direct {@link java.nio.ByteBuffer}s.
 *
 * This implementation maintains a pool of free buffers, keyed by capacity, that can be reused by {@link Connection}s.
 * Unused free buffers are periodically discarded after sitting idle for a set number of minutes. Buffers are cleared
 * when they are returned to the pool.
 * While in use by a Connection buffers are kept in a map to enforce the invariant that only buffers managed by this manager
 * are eligible to be returned back to the pool.
 */
public class DirectByteBufferManager implements ByteBufferManager
{
    // Free buffers expire after sitting idle for 10 minutes by default.
    public static final int DEFAULT_IDLE_EXPIRATION_MINUTES = 10;

    // Skim the pool to check for idle buffers every 30 seconds by default.
    public static final int DEFAULT_POOL_SKIM_INTERVAL_MILLIS = 30 * 1000;
    /**
     * Read only when a skimmer timer is started, so a change applies to the next timer and not to
     * one already running.
     */
    public static int poolSkimIntervalMillis = DEFAULT_POOL_SKIM_INTERVAL_MILLIS;

    private final Object lock;
    /**
     * Each list is in return order. Every return stamps a fresh expiration, so the head is
     * normally the first to expire.
     */
    private final HashMap<Integer, LinkedList<BufferHandle>> free; // Map of free ByteBuffer lists keyed by their capacities.
    /**
     * Keyed by identity because ByteBuffer equals and hashCode depend on the remaining bytes,
     * which change while a Connection fills and drains the buffer.
     */
    private final IdentityHashMap<ByteBuffer, BufferHandle> inUse; // In-use ByteBuffers.
    private Timer poolSkimmer; // Timer that removes expired, unused buffers from the pool.
    private int idleExpirationMinutes;

    public DirectByteBufferManager() {
        lock = new Object();
        free = new HashMap<Integer, LinkedList<BufferHandle>>();
        inUse = new IdentityHashMap<ByteBuffer, BufferHandle>();
        idleExpirationMinutes = DEFAULT_IDLE_EXPIRATION_MINUTES;
    }

    public int getIdleExpirationMinutes() {
        synchronized (lock) {
            return idleExpirationMinutes;
        }
    }
    
    /**
     * Zero is allowed and makes recycled buffers expire at the next skim. The value applies only
     * to buffers recycled afterwards, since expiration is stamped on return.
     */
    public void setIdleExpirationMinutes(int value) {
        if (value < 0)
            throw new IllegalArgumentException();

        synchronized (lock) {
            idleExpirationMinutes = value;
        }
    }

    public int getFreeByteBufferCount() {
        synchronized (lock) {
            int freeCount = 0;
            for (LinkedList<BufferHandle> freeBuffers : free.values()) {
                freeCount += freeBuffers.size();
            }
            return freeCount;
        }
    }

    public int getInUseByteBufferCount() {
        synchronized (lock) {
            return inUse.size();
        }
    }

    /**
     * Reuses only a free buffer of exactly the requested capacity, taking the oldest one, and
     * otherwise allocates a new direct buffer. Either way the buffer is tracked as in use until it
     * is recycled.
     */
    public ByteBuffer getBuffer(int capacity) {
        synchronized (lock) {
            ByteBuffer buffer = null;
            BufferHandle handle = getFreeBuffer(capacity);
            if (handle != null) {
                buffer = handle.buffer;
                inUse.put(buffer, handle);
            } else {
                buffer = internalGetBuffer(capacity);
                handle = new BufferHandle(buffer);
                inUse.put(buffer, handle);
            }
            return buffer;
        }
    }

    public void recycleBuffer(ByteBuffer buffer) {
        synchronized (lock) {
            // A buffer this manager never handed out, one already recycled, or null finds no
            // handle here and is rejected.
            BufferHandle handle = inUse.remove(buffer);
            if (handle == null)
                throw new IllegalArgumentException();

            // clear resets position and limit only; the old bytes stay in the buffer.
            buffer.clear();
            handle.updateExpirationTime();
            returnFreeBuffer(handle);
        }
    }

    private BufferHandle getFreeBuffer(int capacity) {
        Integer c = capacity;
        if (free.containsKey(c)) {
            LinkedList<BufferHandle> freeBuffers = free.get(c);
            if (freeBuffers != null && !freeBuffers.isEmpty()) {
                return freeBuffers.removeFirst();
            }
            return null;
        } else {
            return null;
        }
    }

    private ByteBuffer internalGetBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }

    private void returnFreeBuffer(BufferHandle handle) {
        Integer c = handle.buffer.capacity();
        LinkedList<BufferHandle> freeBuffers = null;
        if (!free.containsKey(c)) {
            freeBuffers = new LinkedList<BufferHandle>();
            free.put(c, freeBuffers);
        } else {
            freeBuffers = free.get(c);
        }

        freeBuffers.addLast(handle);
        // The timer is started only on return, so it runs only once something can become idle.
        startSkimmer();
    }
    
    private void startSkimmer() {
        if (poolSkimmer == null) {
            // Start a daemon Timer thread.
            poolSkimmer = new Timer(true);

            // Name the timer thread.
            poolSkimmer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Thread.currentThread().setName("DirectByteBufferManagerPoolSkimmer");
                }
            }, 0);

            // The first skim runs one interval after start, then once every interval.
            poolSkimmer.schedule(new TimerTask() {
                @Override
                public void run() {
                    long skimTime = System.currentTimeMillis();
                    BufferHandle handle = null;
                    int expiredBufferCount = 0;
                    synchronized (lock) {
                        for (LinkedList<BufferHandle> freeBuffers : free.values()) {
                            // Stops at the first unexpired head and relies on the list order.
                            // After idleExpirationMinutes is lowered, newer handles queued behind
                            // an older one wait until that one expires. Emptied lists stay in the
                            // map.
                            while (!freeBuffers.isEmpty() && (handle = freeBuffers.getFirst()) != null && handle.expirationTime <= skimTime) {
                                freeBuffers.removeFirst();
                                expiredBufferCount++;
                            }
                        }
                    }
                    // Log pool skimming stats.
                    if (Log.isDebug()) {
                        Log.getLogger("SocketServer.ByteBufferManagement").debug("DirectByteBufferManager skimmed buffer pool removing " +
                                expiredBufferCount + " expired buffers in " + (System.currentTimeMillis() - skimTime) + "ms. Current buffer pool stats: free=" +
                                getFreeByteBufferCount() + ", in-use=" + getInUseByteBufferCount() + ".");
                    }
                    // Go ahead and stop the skimmer now if the pool is empty, it can always be restarted as needed.
                    if (getFreeByteBufferCount() == 0 && getInUseByteBufferCount() == 0) {
                        // The next recycled buffer starts a new Timer.
                        stopSkimmer();
                    }
                }
            }, poolSkimIntervalMillis, poolSkimIntervalMillis);
        }
    }
    
    private void stopSkimmer() {
        if (poolSkimmer != null) {
            poolSkimmer.cancel();
            poolSkimmer = null;
        }
    }

    private class BufferHandle {
        public final ByteBuffer buffer;
        public long expirationTime;

        public BufferHandle(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public void updateExpirationTime() {
            // Long arithmetic keeps large minute values from overflowing int. For example, 10
            // minutes gives now + 600000 ms.
            expirationTime = System.currentTimeMillis() + (idleExpirationMinutes * 60000L);
        }
    }
}
