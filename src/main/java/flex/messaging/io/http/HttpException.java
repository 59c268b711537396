package flex.messaging.io.http;

/**
 * Signals that an HTTP request cannot be served; the status code is returned to the client.
 */
public class HttpException extends Exception
{
    /**
     * A fixed id keeps serialized instances readable as long as the class stays compatible.
     */
    private static final long serialVersionUID = -4193640236917620342L;

    private final int statusCode;

    /**
     * Constructs an exception for the given HTTP status code.
     *
     * @param statusCode The status code to answer the request with, such as 400 or 414.
     */
    public HttpException(int statusCode)
    {
        // The message names the code, for example "HTTP status 414".
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }

    /**
     * Returns the HTTP status code to answer the request with.
     *
     * @return The HTTP status code.
     */
    public int getStatusCode()
    {
        return statusCode;
    }
}
