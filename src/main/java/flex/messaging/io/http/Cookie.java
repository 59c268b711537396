package flex.messaging.io.http;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP cookie: one received in a request's Cookie header, or one sent in a response's
 * Set-Cookie header.
 */
public class Cookie
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a cookie.
     *
     * @param name The cookie name.
     * @param value The cookie value.
     */
    public Cookie(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    private final String name;

    /**
     * Returns the cookie name.
     *
     * @return The cookie name.
     */
    public String getName()
    {
        return name;
    }

    private final String value;

    /**
     * Returns the cookie value.
     *
     * @return The cookie value.
     */
    public String getValue()
    {
        return value;
    }

    /**
     * Unlike name and value, the path can change after construction.
     */
    private String path;

    /**
     * Sets the path the client sends the cookie back for.
     *
     * @param path The cookie path, or null for none.
     */
    public void setPath(String path)
    {
        this.path = path;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Splits the value of a request's Cookie header into its cookies. Pairs are separated by
     * ';'; attributes of the RFC 2109 form, whose names start with '$', are skipped, and quotes
     * around a value are removed.
     *
     * @param headerName The name of the header the value came from.
     * @param headerValue The header value, for example <code>a=1; b="2"</code>.
     * @return The cookies in the order they appear; empty if there are none.
     */
    public static List<Cookie> parseCookies(String headerName, String headerValue)
    {
        List<Cookie> cookies = new ArrayList<Cookie>();
        // A missing header gives an empty list rather than an exception.
        if (headerValue == null)
            return cookies;

        String[] pairs = headerValue.split(";");
        for (int i = 0; i < pairs.length; i++)
        {
            String pair = pairs[i].trim();
            int equalsIndex = pair.indexOf('=');
            // Pairs with no '=' are dropped, and so are pairs that start with it, such as "=x" or
            // a bare "secure".
            if (equalsIndex <= 0)
                continue;

            String cookieName = pair.substring(0, equalsIndex).trim();
            // A name that is empty after trimming, or a "$" attribute such as $Version or $Path,
            // is not a cookie.
            if (cookieName.length() == 0 || cookieName.charAt(0) == '$')
                continue;

            String cookieValue = pair.substring(equalsIndex + 1).trim();
            // Length above 1 keeps a lone '"' as it is. Only one outer pair of quotes is removed:
            // "\"2\"" becomes 2.
            if (cookieValue.length() > 1 && cookieValue.charAt(0) == '"' && cookieValue.charAt(cookieValue.length() - 1) == '"')
                cookieValue = cookieValue.substring(1, cookieValue.length() - 1);

            cookies.add(new Cookie(cookieName, cookieValue));
        }
        return cookies;
    }

    /**
     * Returns the cookie as the text of a Set-Cookie header, for example
     * <code>RTMPTID=abc; Path=/send</code>.
     *
     * @return The Set-Cookie text for this cookie.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(name).append('=').append(value);
        // With no path set, the Set-Cookie text has no Path attribute.
        if (path != null)
            builder.append("; Path=").append(path);
        return builder.toString();
    }
}
