package flex.messaging.io.tcchunk;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * The reading half of what TCChunkOutputStream writes. It reads the client's handshake (the
 * version byte, then for version 3 the client's 1536-byte block and its echo of the server's
 * block), then chunks: the basic header with the format bits and chunk stream id, the message
 * header, the extended time and the payload, joining the chunks of each chunk stream into whole
 * messages. Protocol control messages (set chunk size, abort, acknowledgement, window and peer
 * bandwidth) are handled here; every other message is returned to the caller.
 * <p>
 * Handshake events (6, 7 and 8) go to the listener given to setCallbacks; acknowledgement and
 * bandwidth events (1, 2, 9 and 10) go to the listener of the ack context.
 * </p>
 */
public class TCChunkInputStream extends ChunkCommon
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final int HANDSHAKE_SIZE = 1536;

    /**
     * The stages run in this order. The first three cover the handshake, which is why triggerAck
     * waits for STAGE_BASIC_HEADER.
     */
    private static final int STAGE_VERSION = 0;
    private static final int STAGE_CLIENT_BLOCK = 1;
    private static final int STAGE_ECHO_BLOCK = 2;
    private static final int STAGE_BASIC_HEADER = 3;
    private static final int STAGE_CHUNK_STREAM_ID = 4;
    private static final int STAGE_MSG_HEADER = 5;
    private static final int STAGE_EXTENDED_TIMESTAMP = 6;
    private static final int STAGE_PAYLOAD = 7;

    /**
     * Message header sizes for formats 0 to 3.
     */
    private static final int[] HEADER_SIZES = {11, 7, 3, 0};

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates an input stream that waits for the client's version byte.
     */
    public TCChunkInputStream()
    {
        // fState is already set here, because field initializers run before the constructor body.
        expect(STAGE_VERSION, fState.fControlData, 0, 1);
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final TCChunkIOState fState = new TCChunkIOState();
    private final AckContext ackContext = new AckContext();
    /**
     * The map is keyed by chunk stream id. Entries are never removed, because formats 1 to 3 rely
     * on the last header seen on their chunk stream.
     */
    private final Map<Integer, InChunkStream> streams = new HashMap<Integer, InChunkStream>();

    /**
     * Where the bytes of the current stage go.
     */
    private byte[] fTarget;

    /**
     * The format bits of the chunk being read, 0 to 3.
     */
    private int fmt;

    /**
     * The chunk stream of the chunk being read.
     */
    private InChunkStream current;

    private Object callbackContext;
    private TCChunkFlowControlListener listener;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sets the listener for the handshake events.
     *
     * @param context The object passed back to the listener.
     * @param flowControlListener The listener.
     */
    public void setCallbacks(Object context, TCChunkFlowControlListener flowControlListener)
    {
        callbackContext = context;
        listener = flowControlListener;
    }

    /**
     * Returns the context that counts the bytes read and reports acknowledgement and bandwidth
     * events.
     *
     * @return The ack context.
     */
    public AckContext getAckContext()
    {
        return ackContext;
    }

    /**
     * Reads from the buffer until a whole message other than a protocol control message is read, or
     * the buffer is drained. A message split across calls is kept until the rest arrives.
     *
     * @param pbBytesRemaining Receives in its first element whether bytes are left in the buffer.
     * @param input The bytes read from the connection.
     * @return The message read, or null when the buffer held no further whole message.
     * @throws TCMessageTooLargeException when a message header announces more than 10 MB.
     */
    public synchronized TCMessage readMessage(boolean[] pbBytesRemaining, ByteBuffer input)
    {
        TCMessage result = null;
        // fill returns false when the buffer runs out mid-stage. The offset reached stays in
        // fState, so the next call resumes there.
        while (result == null && fill(input))
        {
            result = advance();
        }
        // A returned message may leave bytes behind, so the caller learns whether to call again.
        pbBytesRemaining[0] = input.hasRemaining();
        return result;
    }

    /**
     * Reports an acknowledgement (event 1) once the bytes read since the last one reach the
     * window the peer set.
     */
    public synchronized void triggerAck()
    {
        // With the default window of 2500000, 2600000 bytes read and the last ack at 0, an ack
        // fires and the last ack becomes 2600000.
        if (fState.fStage < STAGE_BASIC_HEADER || ackContext.fuInSeq - ackContext.fuLastAckSeq < ackContext.fuWindow)
            return;

        ackContext.fuLastAckSeq = ackContext.fuInSeq;
        // Only the low 32 bits of the count are sent, most significant first.
        int seq = (int)ackContext.fuInSeq;
        TCMessage ack = new TCMessage();
        ack.write(new byte[] {(byte)(seq >> 24), (byte)(seq >> 16), (byte)(seq >> 8), (byte)seq});
        ackContext.fire(1, ack, null);
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private void expect(int stage, byte[] target, int inset, int bytesNeeded)
    {
        fState.fStage = stage;
        fState.fInset = inset;
        fState.fBytesNeeded = bytesNeeded;
        fTarget = target;
    }

    /**
     * Copies what the buffer has of the current stage's bytes.
     *
     * @return true when the stage has all its bytes.
     */
    private boolean fill(ByteBuffer input)
    {
        // n is 0 when a stage needs no bytes, as with a format 3 header or an empty payload. The
        // stage then completes without reading.
        int n = coreMin(input.remaining(), fState.fBytesNeeded);
        if (n > 0)
        {
            input.get(fTarget, fState.fInset, n);
            fState.fInset += n;
            fState.fBytesNeeded -= n;
            // Every byte consumed counts toward acknowledgements, handshake bytes included.
            ackContext.fuInSeq += n;
        }
        return fState.fBytesNeeded == 0;
    }

    /**
     * Acts on a completed stage and sets up the next.
     *
     * @return A whole message for the caller, or null.
     */
    private TCMessage advance()
    {
        byte[] data = fState.fControlData;
        switch (fState.fStage)
        {
            case STAGE_VERSION:
            {
                byte version = data[0];
                fire(6, new byte[] {version}, null);
                // A version below 3 skips both handshake blocks and goes straight to chunks.
                if (version >= 3)
                    expect(STAGE_CLIENT_BLOCK, new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);
                else
                    expect(STAGE_BASIC_HEADER, data, 0, 1);
                return null;
            }
            case STAGE_CLIENT_BLOCK:
                fire(7, fTarget, Long.valueOf(GETTIME()));
                expect(STAGE_ECHO_BLOCK, new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);
                return null;
            case STAGE_ECHO_BLOCK:
                fire(8, fTarget, null);
                expect(STAGE_BASIC_HEADER, data, 0, 1);
                return null;
            case STAGE_BASIC_HEADER:
            {
                // The top two bits give the header format; low six bits of 0 or 1 mean one or two
                // more bytes of chunk stream id follow.
                fmt = (data[0] & 0xC0) >> 6;
                int id = data[0] & 0x3F;
                // The extra id bytes go in data[1] and data[2], and fInset later shows which form
                // was read.
                if (id == 0)
                    expect(STAGE_CHUNK_STREAM_ID, data, 1, 1);
                else if (id == 1)
                    expect(STAGE_CHUNK_STREAM_ID, data, 1, 2);
                else
                    startHeader(id);
                return null;
            }
            case STAGE_CHUNK_STREAM_ID:
            {
                // One extra byte gives ids 64 to 319, and a second byte adds 256 times its value:
                // bytes 0x10 0x01 give 64 + 16 + 256 = 336.
                int id = 64 + (data[1] & 0xFF);
                if (fState.fInset == 3)
                    id += (data[2] & 0xFF) * 256;
                startHeader(id);
                return null;
            }
            case STAGE_MSG_HEADER:
                readHeader();
                return null;
            case STAGE_EXTENDED_TIMESTAMP:
                applyTime(S2U(get4ByteInt(data, 0)));
                startPayload();
                return null;
            default:
                return endChunk();
        }
    }

    private void startHeader(int chunkStreamId)
    {
        current = streams.get(chunkStreamId);
        if (current == null)
        {
            current = new InChunkStream();
            streams.put(chunkStreamId, current);
        }
        // Format 3 needs no header bytes, so the next fill completes this stage at once.
        expect(STAGE_MSG_HEADER, fState.fControlData, 0, HEADER_SIZES[fmt]);
    }

    private void readHeader()
    {
        byte[] data = fState.fControlData;
        InChunkStream s = current;
        long time = 0;
        if (fmt <= 2)
        {
            time = ((data[0] & 0xFF) << 16) | ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
            // A format 3 chunk keeps the flag from the last header on its chunk stream.
            s.extended = time == 0xFFFFFF;
        }
        if (fmt <= 1)
        {
            s.len = ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
            s.typeId = data[6] & 0xFF;
            // The length is checked before startPayload allocates s.len bytes.
            if (s.len > TCMessageTooLargeException.MAX_MESSAGE_SIZE)
                throw new TCMessageTooLargeException(true, s.len);
        }
        if (fmt == 0)
            s.msgStreamId = (data[7] & 0xFF) | ((data[8] & 0xFF) << 8) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 24);

        // Format 3 chunks carry the extended time whenever the last header on the chunk stream did.
        if (s.extended)
        {
            expect(STAGE_EXTENDED_TIMESTAMP, data, 0, 4);
        }
        else
        {
            applyTime(time);
            startPayload();
        }
    }

    /**
     * Format 0 gives the message time, formats 1 and 2 a delta to add, and format 3 repeats the last
     * delta for a new message and changes nothing for the next chunk of a message.
     */
    private void applyTime(long time)
    {
        InChunkStream s = current;
        if (fmt == 0)
        {
            s.timestamp = time;
            s.delta = time;
            // Clearing data starts a new message, and any partial message on this chunk stream is
            // dropped.
            s.data = null;
        }
        else if (fmt < 3)
        {
            s.delta = time;
            s.timestamp += time;
            s.data = null;
        }
        else if (s.data == null)
        {
            // A format 3 chunk that starts a message adds the last delta. One that continues a
            // message leaves the time alone.
            s.timestamp += s.delta;
        }
    }

    private void startPayload()
    {
        InChunkStream s = current;
        if (s.data == null)
        {
            s.data = new byte[s.len];
            s.received = 0;
        }
        // Each chunk carries at most the chunk size: a 300-byte message at 128 arrives as 128, 128
        // and 44 bytes.
        expect(STAGE_PAYLOAD, s.data, s.received, coreMin(fState.fMaxChunkSize, s.len - s.received));
    }

    private TCMessage endChunk()
    {
        InChunkStream s = current;
        // The payload stage began at s.received, so the offset reached is the total received.
        s.received = fState.fInset;
        TCMessage msg = null;
        if (s.received == s.len)
        {
            msg = new TCMessage(s.typeId, s.msgStreamId, s.timestamp, s.data);
            s.data = null;
        }
        // Every chunk is followed by a basic header, whether or not it finished a message.
        expect(STAGE_BASIC_HEADER, fState.fControlData, 0, 1);

        if (msg != null && handleProtocolMsg(msg))
            msg = null;
        return msg;
    }

    /**
     * Handles the protocol control messages.
     *
     * @return true when the message was a protocol control message.
     */
    private boolean handleProtocolMsg(TCMessage msg)
    {
        byte[] data = msg.getMsgBuffer();
        // Set peer bandwidth carries a four-byte window and a one-byte limit type, while the
        // others need four bytes. Shorter messages are consumed and ignored.
        int minLen = msg.getMsgID() == 6 ? 5 : 4;
        switch (msg.getMsgID())
        {
            case 1:
                if (msg.getMsgLen() >= minLen)
                    fState.fMaxChunkSize = get4ByteInt(data, 0) & 0x7FFFFFFF;
                return true;
            case 2:
                if (msg.getMsgLen() >= minLen)
                {
                    // Abort: drop the partial message of the chunk stream named.
                    InChunkStream aborted = streams.get(get4ByteInt(data, 0));
                    if (aborted != null)
                        aborted.data = null;
                }
                return true;
            case 3:
                if (msg.getMsgLen() >= minLen)
                    ackContext.fire(2, msg, null);
                return true;
            case 5:
                if (msg.getMsgLen() >= minLen)
                {
                    // This becomes the threshold that triggerAck compares against.
                    ackContext.fuWindow = S2U(get4ByteInt(data, 0));
                    ackContext.fire(10, Long.valueOf(ackContext.fuWindow), null);
                }
                return true;
            case 6:
                if (msg.getMsgLen() >= minLen)
                    ackContext.fire(9, msg, null);
                return true;
            // Every other message type goes to the caller.
            default:
                return false;
        }
    }

    private void fire(int event, Object arg1, Object arg2)
    {
        // Events are dropped while no listener is set.
        if (listener != null)
            listener.onAck(callbackContext, event, arg1, arg2);
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * Counts the bytes read, keeps the window the peer set and reports acknowledgement and
     * bandwidth events to its listener.
     */
    public static class AckContext
    {
        /**
         * Every byte read so far, handshake included.
         */
        long fuInSeq;

        /**
         * The byte count in the last acknowledgement reported.
         */
        long fuLastAckSeq;

        /**
         * The bytes to read between acknowledgements, as set by the peer.
         */
        long fuWindow = TCChunkOutFlowCtl.DEFAULT_BANDWIDTH;

        private Object callbackContext;
        private TCChunkFlowControlListener listener;

        /**
         * Sets the listener for acknowledgement and bandwidth events.
         *
         * @param context The object passed back to the listener.
         * @param flowControlListener The listener.
         */
        public void setCallbacks(Object context, TCChunkFlowControlListener flowControlListener)
        {
            callbackContext = context;
            listener = flowControlListener;
        }

        void fire(int event, Object arg1, Object arg2)
        {
            if (listener != null)
                listener.onAck(callbackContext, event, arg1, arg2);
        }
    }

    /**
     * The last header and the partial message of one incoming chunk stream.
     */
    private static class InChunkStream
    {
        int msgStreamId;
        int typeId;
        int len;
        long timestamp;
        long delta;
        boolean extended;
        byte[] data;
        int received;
    }
}
