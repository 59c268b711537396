package flex.messaging.io.amfsocket;

import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.io.tcchunk.TCMessageTooLargeException;

import java.nio.ByteBuffer;

/**
 * Reads the frames of an AMF socket connection. Each frame is a four byte big-endian length
 * followed by that many bytes, one AMF3 encoded message. Frames may arrive split over any number
 * of reads; every complete frame is handed to the protocol handler.
 * <p>
 * Not thread safe; a connection reads on one thread at a time.
 * </p>
 */
public class AMFSocketInput
{
    /**
     * The largest frame body, in bytes: the same 10 MB that RTMP connections allow.
     */
    private static final int MAX_FRAME_SIZE = TCMessageTooLargeException.MAX_MESSAGE_SIZE;

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Collects the length prefix of the current frame.
     */
    private final ByteBuffer header = ByteBuffer.allocate(4);

    /**
     * The body of the current frame, or null while its length is still being read.
     */
    private byte[] chunk;

    /**
     * The number of body bytes read into chunk.
     */
    private int chunkPosition;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Consumes all remaining bytes of the input, handing each frame completed by them to the
     * protocol handler.
     *
     * @param input The bytes read from the connection, ready to be read.
     * @param handler The protocol handler that processes the frames.
     * @throws IllegalStateException when a frame announces a negative length or more than 10 MB.
     */
    public void read(ByteBuffer input, AMFSocketProtocolHandler handler)
    {
        while (input.hasRemaining())
        {
            if (chunk == null)
            {
                while (header.hasRemaining() && input.hasRemaining())
                    header.put(input.get());
                if (header.hasRemaining())
                    return;

                header.flip();
                int length = header.getInt();
                header.clear();
                // The connection closes when its read throws, before any body is allocated.
                if (length < 0 || length > MAX_FRAME_SIZE)
                    throw new IllegalStateException("AMF socket frame of " + length + " bytes is outside 0 to " + MAX_FRAME_SIZE + " bytes.");
                chunk = new byte[length];
                chunkPosition = 0;
            }

            int count = Math.min(chunk.length - chunkPosition, input.remaining());
            input.get(chunk, chunkPosition, count);
            chunkPosition += count;

            if (chunkPosition == chunk.length)
            {
                byte[] complete = chunk;
                chunk = null;
                handler.processReceivedMessageChunk(complete);
            }
        }
    }
}
