package flex.messaging.io.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Presents an <code>HttpRequest</code> read by the socket server as an
 * <code>HttpServletRequest</code>, so that code reading the request through
 * <code>FlexContext.getHttpRequest()</code> works for the socket-based endpoints. Request data
 * comes from the wrapped request; there is no servlet container behind it, so sessions, users,
 * dispatchers and request parameters are not available.
 */
public class StandInHttpServletRequest implements HttpServletRequest
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a servlet request view of the given request.
     *
     * @param request The request read from the socket connection.
     */
    public StandInHttpServletRequest(HttpRequest request)
    {
        // Reads go straight to the wrapped request; nothing is copied here.
        this.request = request;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final HttpRequest request;
    /**
     * Synchronized because attributes may be read and set from more than one thread.
     */
    private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
    private String characterEncoding;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the wrapped request.
     *
     * @return The request read from the socket connection.
     */
    public HttpRequest getRequest()
    {
        return request;
    }

    //--------------------------------------------------------------------------
    //
    // ServletRequest Implementation
    //
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    public Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    /** {@inheritDoc} */
    public Enumeration getAttributeNames()
    {
        synchronized (attributes)
        {
            // Iterating a synchronized map's key set requires holding its lock. The copy also
            // keeps the enumeration unaffected by later changes.
            return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
        }
    }

    /** {@inheritDoc} */
    public void setAttribute(String name, Object value)
    {
        // As the servlet contract requires, a null value removes the attribute.
        if (value == null)
            attributes.remove(name);
        else
            attributes.put(name, value);
    }

    /** {@inheritDoc} */
    public void removeAttribute(String name)
    {
        attributes.remove(name);
    }

    /** {@inheritDoc} */
    public String getCharacterEncoding()
    {
        return characterEncoding;
    }

    /** {@inheritDoc} */
    public void setCharacterEncoding(String env) throws UnsupportedEncodingException
    {
        // The name is stored without checking. An unknown encoding fails only later, in getReader.
        characterEncoding = env;
    }

    /**
     * Returns the length of the request body.
     *
     * @return The body length in bytes.
     */
    public int getContentLength()
    {
        // This is the length of the stored body, not the Content-Length header, and 0 when no body
        // was stored.
        return request.getBody().length;
    }

    /** {@inheritDoc} */
    public String getContentType()
    {
        return request.getHeader("Content-Type");
    }

    /** {@inheritDoc} */
    public ServletInputStream getInputStream() throws IOException
    {
        // Each call gives a fresh stream from the start of the body. Reads return -1 at its end.
        final ByteArrayInputStream in = new ByteArrayInputStream(request.getBody());
        return new ServletInputStream()
        {
            public int read()
            {
                return in.read();
            }

            public int read(byte[] b, int off, int len)
            {
                return in.read(b, off, len);
            }
        };
    }

    /** {@inheritDoc} */
    public BufferedReader getReader() throws IOException
    {
        // ISO-8859-1 is used when no encoding was set.
        String encoding = characterEncoding != null ? characterEncoding : "ISO-8859-1";
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(request.getBody()), encoding));
    }

    /**
     * Request parameters are not parsed; returns null.
     */
    public String getParameter(String name)
    {
        return null;
    }

    /**
     * Request parameters are not parsed; returns an empty enumeration.
     */
    public Enumeration getParameterNames()
    {
        return Collections.enumeration(Collections.emptyList());
    }

    /**
     * Request parameters are not parsed; returns null.
     */
    public String[] getParameterValues(String name)
    {
        return null;
    }

    /**
     * Request parameters are not parsed; returns an empty map.
     */
    public Map getParameterMap()
    {
        return Collections.emptyMap();
    }

    /** {@inheritDoc} */
    public String getProtocol()
    {
        return request.getHttpVersion();
    }

    /** {@inheritDoc} */
    public String getScheme()
    {
        // The scheme comes from the connection, not from any header.
        return request.isSecure() ? "https" : "http";
    }

    /**
     * Returns the host named in the Host header, or else the local address.
     */
    public String getServerName()
    {
        String host = request.getHeader("Host");
        if (host != null)
        {
            int colon = host.lastIndexOf(':');
            // The port is stripped: "host:8080" gives "host" and "[::1]:8080" gives "[::1]". In
            // "[::1]" the last ':' lies before ']', so the value is kept whole. A leading ':' is
            // also kept.
            return (colon > 0 && host.indexOf(']') < colon) ? host.substring(0, colon) : host;
        }
        // Without a Host header this is the local IP, or null if that is unknown.
        return getLocalAddr();
    }

    /** {@inheritDoc} */
    public int getServerPort()
    {
        // The port is the local socket's port, even when the Host header names another.
        return getLocalPort();
    }

    /**
     * Returns the IP address of the client.
     *
     * @return The client address, or null if unknown.
     */
    public String getRemoteAddr()
    {
        InetSocketAddress remote = request.getRemoteAddress();
        // An unresolved address has no InetAddress, so null is returned.
        return (remote != null && remote.getAddress() != null) ? remote.getAddress().getHostAddress() : null;
    }

    /**
     * Returns the IP address of the client; no name lookup is made.
     */
    public String getRemoteHost()
    {
        return getRemoteAddr();
    }

    /** {@inheritDoc} */
    public int getRemotePort()
    {
        InetSocketAddress remote = request.getRemoteAddress();
        return remote != null ? remote.getPort() : -1;
    }

    /**
     * Returns the default locale.
     */
    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    /**
     * Returns the default locale.
     */
    public Enumeration getLocales()
    {
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    /** {@inheritDoc} */
    public boolean isSecure()
    {
        return request.isSecure();
    }

    /**
     * There is no servlet container; returns null.
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {
        return null;
    }

    /**
     * There is no servlet container; returns null.
     */
    public String getRealPath(String path)
    {
        return null;
    }

    /**
     * Returns the local IP address; no name lookup is made.
     */
    public String getLocalName()
    {
        return getLocalAddr();
    }

    /** {@inheritDoc} */
    public String getLocalAddr()
    {
        InetSocketAddress local = request.getLocalSocketAddress();
        return (local != null && local.getAddress() != null) ? local.getAddress().getHostAddress() : null;
    }

    /** {@inheritDoc} */
    public int getLocalPort()
    {
        InetSocketAddress local = request.getLocalSocketAddress();
        return local != null ? local.getPort() : -1;
    }

    //--------------------------------------------------------------------------
    //
    // HttpServletRequest Implementation
    //
    //--------------------------------------------------------------------------

    /**
     * No container authentication takes place; returns null.
     */
    public String getAuthType()
    {
        return null;
    }

    /**
     * Returns the request's cookies as servlet cookies, or null if it has none.
     */
    public javax.servlet.http.Cookie[] getCookies()
    {
        List<Cookie> cookies = request.getCookies();
        // Null rather than an empty array when there are no cookies, as the servlet contract
        // requires.
        if (cookies.isEmpty())
            return null;

        javax.servlet.http.Cookie[] result = new javax.servlet.http.Cookie[cookies.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = new javax.servlet.http.Cookie(cookies.get(i).getName(), cookies.get(i).getValue());
        return result;
    }

    /** {@inheritDoc} */
    public long getDateHeader(String name)
    {
        return HttpUtils.parseHttpDate(request.getHeader(name));
    }

    /**
     * Returns the value of the first header with the given name.
     *
     * @param name The header name, compared case-insensitively.
     * @return The header value, or null.
     */
    public String getHeader(String name)
    {
        return request.getHeader(name);
    }

    /** {@inheritDoc} */
    public Enumeration getHeaders(String name)
    {
        List<String> values = new ArrayList<String>();
        for (HttpRequest.Header header : request.getHeaders())
        {
            if (header.name.equalsIgnoreCase(name))
                values.add(header.value);
        }
        return Collections.enumeration(values);
    }

    /** {@inheritDoc} */
    public Enumeration getHeaderNames()
    {
        List<String> names = new ArrayList<String>();
        for (HttpRequest.Header header : request.getHeaders())
        {
            // Names are compared case-sensitively, so "Host" and "host" are both listed.
            if (!names.contains(header.name))
                names.add(header.name);
        }
        return Collections.enumeration(names);
    }

    /** {@inheritDoc} */
    public int getIntHeader(String name)
    {
        String value = request.getHeader(name);
        // Returns -1 when the header is absent. A non-numeric value throws NumberFormatException.
        return value != null ? Integer.parseInt(value) : -1;
    }

    /** {@inheritDoc} */
    public String getMethod()
    {
        return request.getMethod();
    }

    /**
     * Returns the path of the request URI; the socket server has no servlet mapping.
     */
    public String getPathInfo()
    {
        return getRequestURI();
    }

    /**
     * There is no servlet container; returns null.
     */
    public String getPathTranslated()
    {
        return null;
    }

    /**
     * The socket server has no context path; returns "".
     */
    public String getContextPath()
    {
        return "";
    }

    /** {@inheritDoc} */
    public String getQueryString()
    {
        String uri = request.getRequestURI();
        int index = uri != null ? uri.indexOf('?') : -1;
        // "/a?b=1" gives "b=1", "/a?" gives "", and a URI without '?' gives null.
        return index != -1 ? uri.substring(index + 1) : null;
    }

    /**
     * No container authentication takes place; returns null.
     */
    public String getRemoteUser()
    {
        return null;
    }

    /**
     * No container authentication takes place; returns false.
     */
    public boolean isUserInRole(String role)
    {
        return false;
    }

    /**
     * No container authentication takes place; returns null.
     */
    public Principal getUserPrincipal()
    {
        return null;
    }

    /**
     * There are no servlet sessions; returns null.
     */
    public String getRequestedSessionId()
    {
        return null;
    }

    /**
     * Returns the request URI without its query string.
     */
    public String getRequestURI()
    {
        String uri = request.getRequestURI();
        int index = uri != null ? uri.indexOf('?') : -1;
        // Only the query is cut off. Path parameters before the '?' stay in the result.
        return index != -1 ? uri.substring(0, index) : uri;
    }

    /** {@inheritDoc} */
    public StringBuffer getRequestURL()
    {
        StringBuffer url = new StringBuffer();
        // The port is always written, even 80 or 443, and is -1 when the local address is unknown.
        url.append(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort());
        url.append(getRequestURI());
        return url;
    }

    /**
     * The socket server has no servlet mapping; returns "".
     */
    public String getServletPath()
    {
        return "";
    }

    /**
     * There are no servlet sessions; returns null.
     */
    public HttpSession getSession(boolean create)
    {
        return null;
    }

    /**
     * There are no servlet sessions; returns null.
     */
    public HttpSession getSession()
    {
        return null;
    }

    /**
     * There are no servlet sessions; returns false.
     */
    public boolean isRequestedSessionIdValid()
    {
        return false;
    }

    /**
     * There are no servlet sessions; returns false.
     */
    public boolean isRequestedSessionIdFromCookie()
    {
        return false;
    }

    /**
     * There are no servlet sessions; returns false.
     */
    public boolean isRequestedSessionIdFromURL()
    {
        return false;
    }

    /**
     * There are no servlet sessions; returns false.
     */
    public boolean isRequestedSessionIdFromUrl()
    {
        return false;
    }
}
