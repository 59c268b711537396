package flex.messaging.io.http;

/**
 * Byte constants shared by the HTTP request parser and response writer.
 */
public final class HttpConstants
{
    /**
     * The line terminator, CR LF.
     */
    public static final byte[] BYTES_CRLF = {13, 10};

    /**
     * The separator written between a header name and its value.
     */
    public static final byte[] BYTES_COLON_SPACE = {58, 32};

    /**
     * The separator characters of RFC 2616, section 2.2, which may not appear in a token such as
     * a header name.
     */
    public static final byte[] BYTES_SEPARATOR = {'(', ')', '<', '>', '@', ',', ';', ':', '\\', '"', '/', '[', ']',
                                                  '?', '=', '{', '}', ' ', '\t'};

    /**
     * Holds constants only, so no instances are made.
     */
    private HttpConstants()
    {
    }
}
