package flex.messaging.io.http;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Writes the responses of one connection to its output, one after the other in the order their
 * requests arrived, so that pipelined requests get their answers in sequence. A response asks
 * for a write with <code>writeRequested</code> each time it has bytes to send; the connection
 * then calls <code>write</code> with room in its output buffer.
 */
public abstract class HttpResponseHandler
{
    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Responses that have asked for a write and are not yet complete, by sequence id.
     */
    private final HashMap<Long, HttpResponse> pendingResponses = new HashMap<Long, HttpResponse>();

    /**
     * The sequence id of the response to write next; only the writing thread changes it.
     */
    private long nextSequenceId;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Called by a response that has bytes to write; queues it and asks the connection for a
     * write.
     *
     * @param response The response to write.
     */
    public void writeRequested(HttpResponse response)
    {
        synchronized (pendingResponses)
        {
            // Keyed by sequence id, so a response that asks again replaces its own entry instead
            // of queuing twice.
            pendingResponses.put(response.getSequenceId(), response);
        }
        // Called outside the lock, so the connection's reaction never runs while the map is held.
        requestWrite();
    }

    /**
     * Writes as much of the pending responses as fits into <code>output</code>, in request
     * order. A response whose request came earlier but that has not asked for a write yet holds
     * back the responses after it. Calls <code>requestWrite</code> when the output is full and
     * more remains, and <code>responseWritten</code> for each response written completely.
     *
     * @param output The buffer to write to, in fill mode.
     */
    public void write(ByteBuffer output)
    {
        while (true)
        {
            HttpResponse response;
            synchronized (pendingResponses)
            {
                // Only the lookup holds the lock. doWrite runs outside it, so other responses can
                // queue meanwhile.
                response = pendingResponses.get(nextSequenceId);
            }
            // The next response in order has not asked yet. Later responses wait, which keeps
            // pipelined answers in sequence.
            if (response == null)
                return;

            // False means the output filled before this response's pending bytes were all written.
            if (!response.doWrite(output))
            {
                // The output is full; continue on the next write.
                requestWrite();
                return;
            }

            // A response that is still open, such as a stream, stays first in line until it
            // completes.
            if (!response.isComplete())
                return;

            synchronized (pendingResponses)
            {
                // The entry is removed before the id advances, so a completed response is never
                // written twice.
                pendingResponses.remove(nextSequenceId);
            }
            nextSequenceId++;
            // This is called after the counter moves on, so the next response is already first in
            // line.
            responseWritten(response);
        }
    }

    /**
     * Returns whether the connection the responses go out on is secure.
     *
     * @return <code>true</code> if the connection is secure.
     */
    public abstract boolean isSecure();

    /**
     * Returns the address of the client at the other end of the connection.
     *
     * @return The remote socket address, or null if unknown.
     */
    public abstract InetSocketAddress getRemoteAddress();

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Asks the connection to call <code>write</code> when it can write.
     */
    protected abstract void requestWrite();

    /**
     * Called once the last byte of a response has been put into the output.
     *
     * @param response The completed response.
     */
    protected abstract void responseWritten(HttpResponse response);
}
