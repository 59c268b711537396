package flex.messaging.socketserver;

import java.nio.ByteBuffer;

/**
 * Hands out the <code>ByteBuffer</code>s that connections read into and write from, and takes
 * them back once a connection is done with them.
 */
public interface ByteBufferManager
{
    /**
     * Returns a cleared buffer of the requested capacity.
     *
     * @param capacity The capacity of the buffer in bytes.
     * @return A buffer ready to be filled.
     */
    ByteBuffer getBuffer(int capacity);

    /**
     * Returns a buffer obtained from {@link #getBuffer(int)} to this manager. The caller must not
     * use the buffer afterwards.
     *
     * @param buffer The buffer to return.
     */
    void recycleBuffer(ByteBuffer buffer);
}
