package flex.messaging.io.amfsocket;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Queues the frames to be written to an AMF socket connection. Each frame is a four byte
 * big-endian length followed by that many bytes, one AMF3 encoded message. The frames are copied
 * out into write buffers of any size; a frame that does not fit continues in the next buffer.
 * <p>
 * Not thread safe; callers synchronize on the instance.
 * </p>
 */
public class AMFSocketOutput
{
    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Framed bytes not yet written, oldest first; the head may be partly written.
     */
    private final LinkedList<ByteBuffer> frames = new LinkedList<ByteBuffer>();

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Queues one message as a frame.
     *
     * @param chunk The AMF3 encoded message.
     */
    public void addChunk(byte[] chunk)
    {
        // Four extra bytes for the length prefix: a 10 byte message becomes a 14 byte frame
        // starting 00 00 00 0A.
        ByteBuffer frame = ByteBuffer.allocate(4 + chunk.length);
        frame.putInt(chunk.length);
        frame.put(chunk);
        // Read mode, so write() copies from the prefix onwards.
        frame.flip();
        frames.add(frame);
    }

    /**
     * Returns whether bytes are waiting to be written.
     *
     * @return <code>true</code> if write() has something to copy.
     */
    public boolean needsWrite()
    {
        return !frames.isEmpty();
    }

    /**
     * Copies as many queued bytes as fit into the output buffer.
     *
     * @param output The buffer to fill, in write mode.
     */
    public void write(ByteBuffer output)
    {
        while (output.hasRemaining() && !frames.isEmpty())
        {
            ByteBuffer frame = frames.getFirst();
            // The whole frame fits, so it is copied and dequeued.
            if (frame.remaining() <= output.remaining())
            {
                output.put(frame);
                frames.removeFirst();
            }
            else
            {
                int limit = frame.limit();
                // put(ByteBuffer) throws when the source holds more than fits, so the limit is
                // lowered to the free room. A 14 byte frame with 5 bytes free copies 5 and keeps 9
                // queued.
                frame.limit(frame.position() + output.remaining());
                output.put(frame);
                // Restores the limit so the rest of the frame stays queued; the loop then ends
                // because output is full.
                frame.limit(limit);
            }
        }
    }
}
