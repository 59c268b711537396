package flex.messaging.io.http;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HTTP request read from a socket connection. The <code>HttpRequestParser</code> fills it in
 * and freezes it before handing it out; after that it can no longer be changed.
 */
public class HttpRequest
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty request.
     *
     * @param sequenceId The position of the request among the requests of its connection,
     *                   starting at 0; responses are written in this order.
     * @param httpResponseHandler The handler that writes the response to the connection.
     * @param localSocketAddress The local address the request arrived on.
     */
    public HttpRequest(long sequenceId, HttpResponseHandler httpResponseHandler, InetSocketAddress localSocketAddress)
    {
        // HttpResponseHandler writes responses in this order, so each request of a connection
        // needs its own id.
        this.sequenceId = sequenceId;
        this.httpResponseHandler = httpResponseHandler;
        this.localSocketAddress = localSocketAddress;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final ArrayList<Header> headers = new ArrayList<Header>();
    private final ArrayList<Cookie> cookies = new ArrayList<Cookie>();
    /**
     * Volatile, so a freeze made on one thread is seen by the checks that run on other threads.
     */
    private volatile boolean frozen;

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  body
    //----------------------------------

    private byte[] body;

    /**
     * Returns the request body; an empty array when the request has none.
     *
     * @return The request body.
     */
    public byte[] getBody()
    {
        // This never returns null. A body that was set is returned as the stored array itself, so
        // a caller's changes show in later calls.
        return body != null ? body : new byte[0];
    }

    /**
     * Sets the request body.
     *
     * @param value The body bytes.
     */
    public void setBody(byte[] value)
    {
        // The check comes before the assignment, so a frozen request keeps its old body.
        checkNotFrozen();
        body = value;
    }

    //----------------------------------
    //  cookies
    //----------------------------------

    /**
     * Adds a cookie received with the request.
     *
     * @param cookie The cookie.
     */
    public void addCookie(Cookie cookie)
    {
        checkNotFrozen();
        cookies.add(cookie);
    }

    /**
     * Returns the cookies received with the request, in the order they arrived.
     *
     * @return A read-only list of the cookies; empty if there are none.
     */
    public List<Cookie> getCookies()
    {
        // This is a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(cookies);
    }

    //----------------------------------
    //  headers
    //----------------------------------

    /**
     * Adds a header received with the request. Repeated names are kept as separate entries.
     *
     * @param name The header name.
     * @param value The header value.
     */
    public void addHeader(String name, String value)
    {
        checkNotFrozen();
        // Duplicate names stay as separate entries. getHeader returns only the first of them.
        headers.add(new Header(name, value));
    }

    /**
     * Returns the value of the first header with the given name, compared case-insensitively.
     *
     * @param name The header name.
     * @return The header value, or null if the request has no such header.
     */
    public String getHeader(String name)
    {
        for (Header header : headers)
        {
            // A null name matches nothing, so the result is null.
            if (header.name.equalsIgnoreCase(name))
                return header.value;
        }
        return null;
    }

    /**
     * Returns the headers received with the request, in the order they arrived.
     *
     * @return A read-only list of the headers.
     */
    public List<Header> getHeaders()
    {
        return Collections.unmodifiableList(headers);
    }

    //----------------------------------
    //  httpResponseHandler
    //----------------------------------

    private final HttpResponseHandler httpResponseHandler;

    /**
     * Returns the handler that writes the response to the connection.
     *
     * @return The response handler.
     */
    public HttpResponseHandler getHttpResponseHandler()
    {
        return httpResponseHandler;
    }

    //----------------------------------
    //  httpVersion
    //----------------------------------

    private String httpVersion;

    /**
     * Returns the HTTP version of the request line, "HTTP/1.0" or "HTTP/1.1"; null until set.
     *
     * @return The HTTP version.
     */
    public String getHttpVersion()
    {
        return httpVersion;
    }

    /**
     * Sets the HTTP version.
     *
     * @param value "HTTP/1.0" or "HTTP/1.1".
     * @throws IllegalArgumentException for any other value.
     */
    public void setHttpVersion(String value)
    {
        checkNotFrozen();
        // The match is exact and case-sensitive, so "http/1.1" and null are rejected. The frozen
        // check runs first, so a frozen request throws IllegalStateException even for a bad value.
        if (!"HTTP/1.1".equals(value) && !"HTTP/1.0".equals(value))
            throw new IllegalArgumentException("Unsupported HTTP version: " + value);
        httpVersion = value;
    }

    //----------------------------------
    //  localSocketAddress
    //----------------------------------

    private final InetSocketAddress localSocketAddress;

    /**
     * Returns the local address the request arrived on.
     *
     * @return The local socket address, or null if unknown.
     */
    public InetSocketAddress getLocalSocketAddress()
    {
        return localSocketAddress;
    }

    //----------------------------------
    //  method
    //----------------------------------

    private String method;

    /**
     * Returns the request method, such as GET or POST.
     *
     * @return The request method.
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Sets the request method.
     *
     * @param value The request method.
     */
    public void setMethod(String value)
    {
        checkNotFrozen();
        method = value;
    }

    //----------------------------------
    //  remoteAddress
    //----------------------------------

    /**
     * Returns the address of the client that sent the request.
     *
     * @return The remote socket address, or null if unknown.
     */
    public InetSocketAddress getRemoteAddress()
    {
        // Without a handler there is no connection to ask, so the address is unknown.
        return httpResponseHandler != null ? httpResponseHandler.getRemoteAddress() : null;
    }

    //----------------------------------
    //  requestURI
    //----------------------------------

    private String requestURI;

    /**
     * Returns the request URI as it appears in the request line, with any path parameters and
     * query string.
     *
     * @return The request URI.
     */
    public String getRequestURI()
    {
        return requestURI;
    }

    /**
     * Sets the request URI.
     *
     * @param value The request URI.
     */
    public void setRequestURI(String value)
    {
        checkNotFrozen();
        requestURI = value;
    }

    //----------------------------------
    //  response
    //----------------------------------

    private HttpResponse response;

    /**
     * Returns the response for this request, creating it on first use; every call returns the
     * same response.
     *
     * @return The response.
     */
    public synchronized HttpResponse getResponse()
    {
        // Synchronized so that concurrent first calls cannot create two responses.
        if (response == null)
            response = new HttpResponse(this);
        return response;
    }

    //----------------------------------
    //  secure
    //----------------------------------

    /**
     * Returns whether the request arrived over a secure connection.
     *
     * @return <code>true</code> if the connection is secure.
     */
    public boolean isSecure()
    {
        // Without a handler the request counts as not secure.
        return httpResponseHandler != null && httpResponseHandler.isSecure();
    }

    //----------------------------------
    //  sequenceId
    //----------------------------------

    private final long sequenceId;

    /**
     * Returns the position of the request among the requests of its connection.
     *
     * @return The sequence id.
     */
    public long getSequenceId()
    {
        return sequenceId;
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Makes the request read-only; the setters and add methods throw
     * <code>IllegalStateException</code> afterwards.
     */
    public void freeze()
    {
        // Freezing is one-way; nothing resets the flag. Calling this again has no further effect.
        frozen = true;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private void checkNotFrozen()
    {
        if (frozen)
            throw new IllegalStateException("The request can no longer be changed.");
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * A header name and value.
     */
    public static class Header
    {
        /**
         * The header name.
         */
        public final String name;

        /**
         * The header value.
         */
        public final String value;

        /**
         * Constructs a header.
         *
         * @param name The header name.
         * @param value The header value.
         */
        public Header(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
    }
}
