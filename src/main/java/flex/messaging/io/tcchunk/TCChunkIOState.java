package flex.messaging.io.tcchunk;

/**
 * Where a chunk stream is in writing or reading the parts of a chunk: the stage, the bytes still
 * needed for it, the offset reached, a scratch buffer for header bytes and the chunk size in force.
 */
public class TCChunkIOState
{
    /**
     * RTMP starts every connection with chunks of at most 128 payload bytes.
     */
    public static final int DEFAULT_CHUNK_SIZE = 128;

    /**
     * The stage of the chunk being written or read; the streams define the values.
     */
    public int fStage;

    /**
     * The bytes still to write or read for the current stage.
     */
    public int fBytesNeeded;

    /**
     * The offset reached within the current stage's bytes.
     */
    public int fInset;

    /**
     * Scratch space for basic and message header bytes; 16 bytes hold the largest basic header (3)
     * and message header (11).
     */
    public byte[] fControlData = new byte[16];

    /**
     * The largest payload one chunk carries.
     */
    public int fMaxChunkSize = DEFAULT_CHUNK_SIZE;
}
