package flex.messaging.io;

import java.nio.ByteBuffer;

/**
 * Base class for parsers that build requests incrementally from the bytes a connection reads.
 * Received bytes are appended to <code>buffer</code>; the parser consumes them and sets
 * <code>buffer</code> to null once everything received has been parsed.
 */
public abstract class AbstractRequestParser
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final int INITIAL_BUFFER_SIZE = 4096;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a parser with no buffered input.
     */
    public AbstractRequestParser()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The received bytes not yet released by the parser, in fill mode: the position marks the end
     * of the received bytes and the limit is the capacity. Null when there is nothing buffered.
     */
    protected ByteBuffer buffer;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Appends the readable bytes of <code>input</code> to the parse buffer, growing it when
     * needed. Bytes already in the buffer keep their indexes, so a partly parsed request resumes
     * where it stopped.
     *
     * @param input The bytes read from the connection, in read mode; they are all consumed.
     */
    public void fill(ByteBuffer input)
    {
        int n = input.remaining();
        if (buffer == null)
        {
            // At least 4096 bytes so small reads don't force a regrowth soon after; a larger input
            // gets exactly its own size.
            buffer = ByteBuffer.allocate(Math.max(n, INITIAL_BUFFER_SIZE));
        }
        else if (buffer.capacity() - buffer.position() < n)
        {
            // Doubling keeps copies rare. For capacity 4096, position 4000 and 200 new bytes this
            // gives 8192; for 10000 new bytes it gives 14000.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + n));
            // Flips to copy bytes 0 to position; afterwards bigger's position equals the old
            // position, so parsed indexes stay valid.
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        // put() throws BufferOverflowException when the limit leaves less room than input holds;
        // the capacity checked above is made usable.
        buffer.limit(buffer.capacity());
        buffer.put(input);
    }
}
