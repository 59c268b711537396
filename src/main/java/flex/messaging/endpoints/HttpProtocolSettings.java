package flex.messaging.endpoints;

import flex.messaging.socketserver.config.ProtocolSettings;

/**
 * Settings of the HTTP protocol as the socket server speaks it, read from the <code>http</code>
 * section of a server's properties or from the properties of an endpoint with its own server.
 */
public class HttpProtocolSettings extends ProtocolSettings
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * The name these settings are registered under with a socket server.
     */
    public static final String PROTOCOL_NAME = "http";

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs settings holding the defaults.
     */
    public HttpProtocolSettings()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the protocol name, "http".
     *
     * @return The protocol name.
     */
    @Override
    public String getProtocolName()
    {
        return PROTOCOL_NAME;
    }

    //----------------------------------
    //  crossDomainPath
    //----------------------------------

    private String crossDomainPath = "crossdomain.xml";

    /**
     * Returns the path of the cross-domain policy file, relative to the web application root;
     * the file is served at the same path. Defaults to "crossdomain.xml".
     *
     * @return The cross-domain policy path.
     */
    public String getCrossDomainPath()
    {
        // Returned as stored, so the value may be null or lack a leading slash.
        return crossDomainPath;
    }

    /**
     * Sets the path of the cross-domain policy file.
     *
     * @param value The cross-domain policy path, or null to serve none.
     */
    public void setCrossDomainPath(String value)
    {
        // Null or empty turns off policy serving. A leading slash is added when the path is
        // matched or read from the web application, but the value is used unchanged as a
        // file-system path.
        crossDomainPath = value;
    }

    //----------------------------------
    //  maxRequestBodySize
    //----------------------------------

    private int maxRequestBodySize = 5242880;

    /**
     * Returns the largest request body accepted, in bytes; larger requests get status 413.
     * Defaults to 5 MB.
     *
     * @return The maximum request body size.
     */
    public int getMaxRequestBodySize()
    {
        // The default of 5242880 is 5 × 1024 × 1024 bytes.
        return maxRequestBodySize;
    }

    /**
     * Sets the largest request body accepted, in bytes.
     *
     * @param value The maximum request body size.
     */
    public void setMaxRequestBodySize(int value)
    {
        // No range check is made. Handlers read this limit when they are constructed, so a change
        // only affects handlers created afterwards.
        maxRequestBodySize = value;
    }

    //----------------------------------
    //  maxRequestLineSize
    //----------------------------------

    private int maxRequestLineSize = 8192;

    /**
     * Returns the longest request or header line accepted, in bytes; longer lines get status
     * 414. Defaults to 8192.
     *
     * @return The maximum line size.
     */
    public int getMaxRequestLineSize()
    {
        return maxRequestLineSize;
    }

    /**
     * Sets the longest request or header line accepted, in bytes.
     *
     * @param value The maximum line size.
     */
    public void setMaxRequestLineSize(int value)
    {
        // No range check is made. Like the body limit, this is read only when a handler is
        // constructed.
        maxRequestLineSize = value;
    }

    //----------------------------------
    //  sessionCookieName
    //----------------------------------

    private String sessionCookieName = "AMFSessionId";

    /**
     * Returns the name of the cookie, and of the request path token, that carries the session
     * id. Defaults to "AMFSessionId".
     *
     * @return The session cookie name.
     */
    public String getSessionCookieName()
    {
        return sessionCookieName;
    }

    /**
     * Sets the name of the cookie that carries the session id.
     *
     * @param value The session cookie name.
     */
    public void setSessionCookieName(String value)
    {
        // Stored as given, without validation.
        sessionCookieName = value;
    }

    //----------------------------------
    //  sessionTimeoutMinutes
    //----------------------------------

    private int sessionTimeoutMinutes = 15;

    /**
     * Returns the idle time after which a session expires, in minutes. Defaults to 15.
     *
     * @return The session timeout in minutes.
     */
    public int getSessionTimeoutMinutes()
    {
        return sessionTimeoutMinutes;
    }

    /**
     * Sets the idle time after which a session expires, in minutes.
     *
     * @param value The session timeout in minutes.
     */
    public void setSessionTimeoutMinutes(int value)
    {
        // Stored as given, without validation or a range check.
        sessionTimeoutMinutes = value;
    }
}
