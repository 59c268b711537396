package flex.messaging.socketserver;

import java.nio.ByteBuffer;

/**
 * Implementation of the {@link flex.messaging.socketserver.ByteBufferManager} interface that
 * hands out JDK heap {@link java.nio.ByteBuffer}s. Heap buffers are cheap to allocate, so none
 * are pooled; a recycled buffer is simply left to the garbage collector.
 */
public class HeapByteBufferManager implements ByteBufferManager
{
    /**
     * Returns a new heap buffer of the requested capacity.
     *
     * @param capacity The capacity of the buffer in bytes.
     * @return A new, empty heap buffer.
     */
    public ByteBuffer getBuffer(int capacity)
    {
        // A newly allocated buffer has position 0 and limit equal to capacity, so it is already in
        // the cleared state the interface requires. A negative capacity throws
        // IllegalArgumentException.
        return ByteBuffer.allocate(capacity);
    }

    /**
     * Releases a buffer; heap buffers are reclaimed by the garbage collector, so nothing is kept.
     *
     * @param buffer The buffer to release.
     */
    public void recycleBuffer(ByteBuffer buffer)
    {
        // Nothing to do; the buffer is no longer referenced once the caller drops it.
    }
}
