package flex.messaging.io.http;

/**
 * Supplies the <code>HttpRequestParser</code> with a body processor for each request that has a
 * body.
 */
public interface AsyncHttpRequestBodyProcessorFactory
{
    /**
     * Returns the body processor for a request whose headers have been parsed.
     *
     * @param request The request whose body is about to be read.
     * @return The body processor; never null. A processor that does not want the body answers
     *         <code>false</code> from <code>willProcessBody</code>.
     */
    AsyncHttpRequestBodyProcessor getInstance(HttpRequest request);
}
