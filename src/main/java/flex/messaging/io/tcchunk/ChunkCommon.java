package flex.messaging.io.tcchunk;

/**
 * Helpers shared by the chunk input and output streams: big-endian integer reads, the 32-bit
 * millisecond clock used in the handshake and min / max forms used by the stream arithmetic.
 */
public class ChunkCommon
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * The streams run on the server side of a connection: the server answers the client's
     * version byte with its own version byte and handshake block.
     */
    public static final boolean TINCAN_SERVER = true;

    /**
     * The clock starts when this class is loaded, so handshake times fit the four bytes the
     * handshake block gives them.
     */
    private static final long CLOCK_START = System.nanoTime() / 1000000L;

    //--------------------------------------------------------------------------
    //
    // Public Static Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Reads four bytes, most significant first, as an int.
     *
     * @param buffer The bytes to read.
     * @param offset The index of the first byte.
     * @return The int value.
     */
    public static int get4ByteInt(byte[] buffer, int offset)
    {
        // The four bytes from offset to offset + 3 must lie within the buffer, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return get4ByteInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
    }

    /**
     * Combines four bytes, most significant first, into an int.
     *
     * @param b0 The most significant byte.
     * @param b1 The second byte.
     * @param b2 The third byte.
     * @param b3 The least significant byte.
     * @return The int value.
     */
    public static int get4ByteInt(byte b0, byte b1, byte b2, byte b3)
    {
        // Java bytes are signed, so each one is masked before shifting. Without the mask, a byte
        // such as 0x80 sign-extends and sets every higher bit. Bytes 00 00 01 80 give 384.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    /**
     * Returns the milliseconds since this class was loaded as an unsigned 32-bit value, the form
     * that handshake times are sent and compared in.
     *
     * @return The current time in milliseconds, modulo 2^32.
     */
    public static long GETTIME()
    {
        // nanoTime does not jump when the wall clock changes. The mask keeps the low 32 bits, so
        // the value wraps to 0 about every 49.7 days (2^32 ms).
        return (System.nanoTime() / 1000000L - CLOCK_START) & 0xFFFFFFFFL;
    }

    /**
     * Returns the smaller of two ints.
     *
     * @param a The first value.
     * @param b The second value.
     * @return The smaller value.
     */
    public static int coreMin(int a, int b)
    {
        return a < b ? a : b;
    }

    /**
     * Returns the larger of two ints.
     *
     * @param a The first value.
     * @param b The second value.
     * @return The larger value.
     */
    public static int coreMax(int a, int b)
    {
        return a > b ? a : b;
    }

    /**
     * Returns the larger of two longs.
     *
     * @param a The first value.
     * @param b The second value.
     * @return The larger value.
     */
    public static long coreMax(long a, long b)
    {
        return a > b ? a : b;
    }

    /**
     * Reads a signed int as the unsigned 32-bit value with the same bits.
     *
     * @param value The signed value.
     * @return The unsigned value, 0 to 2^32 - 1.
     */
    public static long S2U(int value)
    {
        // For example, -1 gives 4294967295 and 5 stays 5.
        return value & 0xFFFFFFFFL;
    }
}
