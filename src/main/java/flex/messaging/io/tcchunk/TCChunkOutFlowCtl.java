package flex.messaging.io.tcchunk;

/**
 * The handshake and flow-control state of a chunk output stream: handshake stage and version, the
 * echo block, the outgoing byte count, acknowledgement window and bandwidth figures.
 */
public class TCChunkOutFlowCtl
{
    /**
     * The window and bandwidths assumed until a peer or the endpoint sets others, in bytes.
     */
    public static final int DEFAULT_BANDWIDTH = 2500000;

    /**
     * Handshake stage: 0 waits for the client's version byte, 1 sends the version byte and block,
     * 2 sends the echo of the client's block, 3 is done.
     */
    public int fbState;

    /**
     * The version byte the client asked for.
     */
    public byte fbVersion;

    /**
     * Set when the stream opens the handshake itself instead of answering a client.
     */
    public boolean fbClientMode;

    /**
     * The echo of the client's handshake block, null until that block is read.
     */
    public byte[] fpPingBuffer;

    /**
     * The bytes of the echo block still to send.
     */
    public int fuPingSize = 1536;

    /**
     * Every byte written so far.
     */
    public long fuOutSeq;

    /**
     * The outgoing count when the last acknowledgement window began.
     */
    public long fuLastWinStart;

    /**
     * The sequence number in the last acknowledgement received.
     */
    public long fuLastAckSeq;

    /**
     * The outgoing count up to which sending is allowed.
     */
    public long fuWinLimit;

    /**
     * When the last acknowledgement arrived, in GETTIME milliseconds.
     */
    public long fuWindowStart;

    /**
     * The acknowledgement window announced to the peer, in bytes.
     */
    public int fuAckWindow = DEFAULT_BANDWIDTH;

    /**
     * Set while an acknowledgement is queued and not yet written.
     */
    public boolean fboolSendAck;

    /**
     * The round trip time measured in the handshake, in milliseconds.
     */
    public int fuUpRTT;

    /**
     * The bandwidth measured in the handshake, in bytes per second.
     */
    public int fuMeasuredBW;

    /**
     * The default upstream bandwidth, in bytes per second.
     */
    public int fuDefUpBW = DEFAULT_BANDWIDTH;

    /**
     * The default downstream bandwidth, in bytes per second.
     */
    public int fuDefDownBW = DEFAULT_BANDWIDTH;

    /**
     * The upstream limit set by a hard or soft limit, in bytes per second.
     */
    public int fuUserUpBWLimit;

    /**
     * Set when a hard limit fixes the window.
     */
    public boolean fbOverRide;

    /**
     * The peer's window, taken as the downstream bandwidth, in bytes per second.
     */
    public int fuDownStrmBW = DEFAULT_BANDWIDTH;
}
