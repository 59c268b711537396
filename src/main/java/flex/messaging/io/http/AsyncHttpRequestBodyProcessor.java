package flex.messaging.io.http;

import java.nio.ByteBuffer;

/**
 * Consumes the body of an HTTP request as its bytes arrive, instead of letting the
 * <code>HttpRequestParser</code> collect the whole body into the request.
 */
public interface AsyncHttpRequestBodyProcessor
{
    /**
     * Returns whether this processor consumes the body; when false the parser stores the body in
     * the request.
     *
     * @return <code>true</code> if this processor consumes the body.
     */
    boolean willProcessBody();

    /**
     * Passes the next body bytes. The buffer's readable bytes belong to the body of the current
     * request only.
     *
     * @param buffer The buffer holding the body bytes between its position and limit.
     */
    void processBodyBytes(ByteBuffer buffer);

    /**
     * Tells the processor that the body is complete or that the request failed; no more bytes
     * follow.
     */
    void done();
}
