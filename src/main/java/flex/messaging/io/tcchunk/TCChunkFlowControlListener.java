package flex.messaging.io.tcchunk;

/**
 * Receives the handshake and flow-control events that a chunk input stream reads, for the output
 * stream to act on. Events: 1 an acknowledgement is due (arg1 the TCMessage holding the byte count),
 * 2 an acknowledgement arrived (arg1 the TCMessage), 6 the client's version byte (arg1 a one-byte
 * array), 7 the client's handshake block (arg1 the 1536 bytes, arg2 the Long time it was read),
 * 8 the client's echo of the server's block (arg1 the 1536 bytes), 9 a set peer bandwidth message
 * (arg1 the TCMessage), 10 the peer's acknowledgement window (arg1 a Long).
 */
public interface TCChunkFlowControlListener
{
    /**
     * Handles one event.
     *
     * @param context The object registered with the listener.
     * @param event The event number.
     * @param arg1 The first argument of the event.
     * @param arg2 The second argument of the event, or null.
     */
    void onAck(Object context, int event, Object arg1, Object arg2);
}
