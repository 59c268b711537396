package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.io.http.HttpException;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.HttpRequestParser;
import flex.messaging.io.http.HttpResponse;
import flex.messaging.io.http.HttpResponseHandler;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.log.Log;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletContext;

/**
 * Speaks HTTP on a socket server connection. It parses the requests arriving on the connection,
 * hands each one to the NIO HTTP endpoint whose URL path it names, serves the cross-domain policy
 * file and writes the responses back in request order.
 */
public class HttpProtocolHandler extends ProtocolHandler<HttpProtocolHandler, HttpProtocolHandlerListener>
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a handler for the given connection.
     *
     * @param connection The connection to serve.
     * @param broker The broker whose NIO HTTP endpoints serve the requests.
     * @param httpProtocolSettings The HTTP settings: size limits and the cross-domain path.
     */
    public HttpProtocolHandler(Connection connection, MessageBroker broker, HttpProtocolSettings httpProtocolSettings)
    {
        super(connection);
        this.broker = broker;
        this.httpProtocolSettings = httpProtocolSettings;
        responseHandler = new ConnectionResponseHandler();
        parser = new HttpRequestParser(httpProtocolSettings.getMaxRequestLineSize(),
                                       httpProtocolSettings.getMaxRequestBodySize(),
                                       responseHandler,
                                       connection.getLocalSocketAddress(),
                                       null);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The log category of this handler's messages.
     */
    protected String logCategory = "Protocol.HTTP";

    /**
     * The class name used in this handler's log messages.
     */
    protected String shortClassNameForLogging = "HttpProtocolHandler";

    /**
     * The parser of the requests arriving on the connection.
     */
    protected HttpRequestParser parser;

    /**
     * The broker whose endpoints serve the requests.
     */
    protected final MessageBroker broker;

    /**
     * The HTTP settings this handler was created with.
     */
    protected final HttpProtocolSettings httpProtocolSettings;

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Writes the responses to the connection in request order.
     */
    private final ConnectionResponseHandler responseHandler;

    /**
     * Requests handed out whose responses have not been written completely yet.
     */
    private final CopyOnWriteArrayList<HttpRequest> activeRequests = new CopyOnWriteArrayList<HttpRequest>();

    /**
     * Set by closed().
     */
    private volatile boolean closed;

    /**
     * Set once the connection is closing; later input is ignored.
     */
    private volatile boolean shuttingDown;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Tells the listeners that the connection closed, then fails the responses still
     * outstanding.
     */
    @Override
    public void closed()
    {
        // Set before the listeners run, so doRead drops any further input and isClosed reports
        // true while they are being notified.
        closed = true;
        super.closed();

        EOFException reason = new EOFException("Connection '" + connection.getId() + "' closed.");
        // The list is copy-on-write, so this loop sees a snapshot and a concurrent responseWritten
        // removing an entry cannot break it; clearing afterwards reports each request at most
        // once.
        for (HttpRequest request : activeRequests)
            notifyResponseFailed(request, reason);
        activeRequests.clear();
    }

    /**
     * Parses the bytes read and processes each complete request. A request that cannot be parsed
     * or served is answered with its error status, after which the connection closes.
     *
     * @param input The bytes read from the connection.
     */
    @Override
    public void doRead(ByteBuffer input)
    {
        // After a shutdown or close, arriving bytes are dropped without being parsed.
        if (shuttingDown || closed)
            return;

        // The parser keeps partial requests between reads; parse() returns null once the buffered
        // bytes hold no complete request, and the rest waits for the next read.
        parser.fill(input);

        HttpRequest request = null;
        try
        {
            // Checked on every pass, so if serving one request led to a shutdown, later pipelined
            // requests already buffered are not served.
            while (!shuttingDown)
            {
                // Cleared on each pass so that if parse() throws, the catch answers the request
                // being parsed rather than the one served just before.
                request = null;
                HttpRequest parsed = parser.parse();
                if (parsed == null)
                    break;

                request = parsed;
                // Added before serving, so a close while the endpoint runs still reports this
                // request's response as failed.
                activeRequests.add(request);
                processRequest(request);
            }
        }
        catch (HttpException e)
        {
            // A parse failure leaves request null; the parser's partly read request is answered
            // instead, and that may itself be null.
            handleHttpException(request != null ? request : parser.getCurrentHttpRequest(), e);
        }
    }

    /**
     * Writes pending response bytes, in request order.
     *
     * @param output The buffer to write to.
     */
    @Override
    public void doWrite(ByteBuffer output)
    {
        responseHandler.write(output);
    }

    /**
     * Answers a request with the status of the exception and closes the connection once the
     * answer is written. If the response has already started, the connection is closed at once.
     *
     * @param request The request that failed; may be null when no request could be read.
     * @param e The exception carrying the status code.
     */
    public void handleHttpException(HttpRequest request, HttpException e)
    {
        if (Log.isDebug())
            Log.getLogger(logCategory).debug(shortClassNameForLogging + " for Connection '" + connection.getId() +
                    "' is answering a request with status " + e.getStatusCode() + " and closing the connection.");

        // Without a request there is no response to write, so the connection is dropped without an
        // answer.
        if (request == null)
        {
            shutdownImmediate();
            return;
        }

        HttpResponse response = request.getResponse();
        try
        {
            // A request that failed before its version was read still gets a version for the
            // status line of its answer.
            if (request.getHttpVersion() == null)
                request.setHttpVersion("HTTP/1.1");

            // Discards anything the endpoint had already set, so only the error status and the
            // headers below go out.
            response.reset();
            response.setStatusCode(e.getStatusCode());
            // "Connection: close" also makes isPersistent false for this response. A
            // Content-Length of 0 lets the client finish reading without waiting for the close.
            response.addHeader("Connection", "close");
            response.addIntHeader("Content-Length", 0);
            response.flush();
            // A graceful close, so the error response queued by flush is still written.
            shutdown();
        }
        catch (Exception ex)
        {
            // The response was already being written; there is no way to answer cleanly.
            shutdownImmediate();
        }
    }

    /**
     * Returns whether the connection has closed.
     *
     * @return <code>true</code> if the connection has closed.
     */
    public boolean isClosed()
    {
        // The connection can already be closed before closed() has run here.
        return closed || connection.isClosed();
    }

    /**
     * Closes the connection once the writes already requested are done.
     */
    public void shutdown()
    {
        // The flag is set first, so doRead stops parsing before the close takes effect.
        shuttingDown = true;
        connection.close();
    }

    /**
     * Closes the connection at once, dropping unwritten output.
     */
    public void shutdownImmediate()
    {
        shuttingDown = true;
        connection.closeImmediate();
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    protected HttpProtocolHandler getThis()
    {
        return this;
    }

    /**
     * Serves one request: the cross-domain policy file, or the NIO HTTP endpoint whose URL path
     * the request names. While the endpoint runs, the request is available as a servlet request
     * through <code>FlexContext.getHttpRequest()</code>.
     *
     * @param request The request to serve.
     * @throws HttpException with status 404 if nothing is served at the request's path.
     */
    protected void processRequest(HttpRequest request) throws HttpException
    {
        // The query, path parameters and trailing slash are stripped, so
        // "/x/amf;AMFSessionId=abc?y=1" and "/x/amf/" both match an endpoint at "/x/amf".
        String path = getRequestPath(request.getRequestURI());

        // The policy path is checked first; an endpoint at the same path is never reached.
        if (isCrossDomainPath(path))
        {
            serveCrossDomainPolicy(request);
            return;
        }

        BaseNIOHTTPEndpoint endpoint = findEndpoint(path);
        if (endpoint == null)
        {
            if (Log.isDebug())
                Log.getLogger(logCategory).debug(shortClassNameForLogging + " for Connection '" + connection.getId() +
                        "' found no endpoint for request URI: " + request.getRequestURI());
            throw new HttpException(404);
        }

        // Cleared in finally so a request never stays on this thread once served, even if the
        // endpoint throws.
        FlexContext.setThreadLocalHttpRequest(new StandInHttpServletRequest(request));
        try
        {
            endpoint.serviceHttpRequest(request, this);
        }
        finally
        {
            FlexContext.setThreadLocalHttpRequest(null);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Finds the started NIO HTTP endpoint bound to this connection's port whose URL path is the
     * given path.
     */
    private BaseNIOHTTPEndpoint findEndpoint(String path)
    {
        InetSocketAddress local = connection.getLocalSocketAddress();
        int port = local != null ? local.getPort() : -1;

        for (Endpoint value : broker.getEndpoints().values())
        {
            if (!(value instanceof BaseNIOHTTPEndpoint))
                continue;

            BaseNIOHTTPEndpoint endpoint = (BaseNIOHTTPEndpoint)value;
            if (!endpoint.isStarted())
                continue;

            // An explicit bind port takes precedence over getPort(); the path comparison ignores
            // case.
            int endpointPort = endpoint.getBindPort() != -1 ? endpoint.getBindPort() : endpoint.getPort();
            if (endpointPort == port && path.equalsIgnoreCase(endpoint.getParsedUrl("")))
                return endpoint;
        }
        return null;
    }

    /**
     * Returns the path of a request URI: without scheme and host, query string, path parameters
     * (such as the session token) or trailing slash.
     */
    static String getRequestPath(String requestURI)
    {
        String path = requestURI;
        int schemeEnd = path.indexOf("://");
        if (schemeEnd != -1)
        {
            int pathStart = path.indexOf('/', schemeEnd + 3);
            path = pathStart != -1 ? path.substring(pathStart) : "/";
        }

        int end = path.length();
        int queryIndex = path.indexOf('?');
        if (queryIndex != -1)
            end = queryIndex;
        // A ';' counts only before the '?', so a semicolon inside the query string is not treated
        // as a path parameter.
        int parameterIndex = path.indexOf(';');
        if (parameterIndex != -1 && parameterIndex < end)
            end = parameterIndex;
        path = path.substring(0, end);

        // The root "/" is kept. Only one slash is removed: "/a/" becomes "/a", but "/a//" becomes
        // "/a/".
        if (path.length() > 1 && path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private boolean isCrossDomainPath(String path)
    {
        String crossDomainPath = httpProtocolSettings.getCrossDomainPath();
        // A null or empty setting turns off policy serving entirely.
        if (crossDomainPath == null || crossDomainPath.length() == 0)
            return false;

        // The setting may lack its leading slash, so the default "crossdomain.xml" matches the
        // request path "/crossdomain.xml". Unlike endpoint paths, this match is case-sensitive.
        return path.equals(crossDomainPath.startsWith("/") ? crossDomainPath : "/" + crossDomainPath);
    }

    /**
     * Answers with the cross-domain policy file, read from the web application root, or else
     * from the file system relative to the working directory.
     */
    private void serveCrossDomainPolicy(HttpRequest request) throws HttpException
    {
        String crossDomainPath = httpProtocolSettings.getCrossDomainPath();
        byte[] policy = null;
        InputStream in = null;
        try
        {
            ServletContext servletContext = broker.getServletContext();
            if (servletContext != null)
                in = servletContext.getResourceAsStream(crossDomainPath.startsWith("/") ? crossDomainPath : "/" + crossDomainPath);
            if (in == null)
            {
                // A relative path resolves against the working directory. Only a regular file is
                // read.
                File file = new File(crossDomainPath);
                if (file.isFile())
                    in = new FileInputStream(file);
            }
            if (in != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // The whole file is buffered so Content-Length can be set before the body is
                // written.
                for (int n; (n = in.read(chunk)) != -1;)
                    out.write(chunk, 0, n);
                policy = out.toByteArray();
            }
        }
        catch (IOException e)
        {
            // A read failure leaves policy null, so it is answered with 404 like a missing file.
            if (Log.isWarn())
                Log.getLogger(logCategory).warn(shortClassNameForLogging + " failed to read the cross-domain policy file '" +
                        crossDomainPath + "'.", e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        if (policy == null)
            throw new HttpException(404);

        HttpResponse response = request.getResponse();
        response.addHeader("Content-Type", "text/x-cross-domain-policy");
        response.addIntHeader("Content-Length", policy.length);
        try
        {
            response.getOutputStream().write(policy);
            response.flush();
        }
        catch (IOException e)
        {
            // The 500 goes up through processRequest to doRead's catch. There handleHttpException
            // closes at once if the response has already started.
            throw new HttpException(500);
        }
    }

    /**
     * Returns whether the connection stays open after the response: not when either side sent
     * "Connection: close", nor for HTTP/1.0 unless the client asked for keep-alive.
     */
    private static boolean isPersistent(HttpRequest request, HttpResponse response)
    {
        String requested = request.getHeader("Connection");
        String answered = response.getHeader("Connection");
        // Matches are substrings and ignore case, so "Keep-Alive, Close" counts as close.
        if ((requested != null && requested.toLowerCase().indexOf("close") != -1) ||
            (answered != null && answered.toLowerCase().indexOf("close") != -1))
            return false;

        // HTTP/1.0 closes by default. HTTP/1.1, any other version, or no version stays open unless
        // close was sent.
        if ("HTTP/1.0".equals(request.getHttpVersion()))
            return requested != null && requested.toLowerCase().indexOf("keep-alive") != -1;

        return true;
    }

    private void notifyResponseFailed(HttpRequest request, Exception reason)
    {
        for (HttpProtocolHandlerListener listener : listeners)
            listener.responseFailed(this, request, reason);
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * Writes the responses to this handler's connection.
     */
    private class ConnectionResponseHandler extends HttpResponseHandler
    {
        @Override
        public boolean isSecure()
        {
            return connection.isSecure();
        }

        @Override
        public InetSocketAddress getRemoteAddress()
        {
            SocketAddress remote = connection.getRemoteSocketAddress();
            // A remote address that is not an IP socket address is reported as null.
            return remote instanceof InetSocketAddress ? (InetSocketAddress)remote : null;
        }

        @Override
        protected void requestWrite()
        {
            connection.requestWrite();
        }

        @Override
        protected void responseWritten(HttpResponse response)
        {
            HttpRequest request = response.getRequest();
            // Removed before the listeners run, so a close that follows does not also report this
            // request as failed.
            activeRequests.remove(request);

            for (HttpProtocolHandlerListener listener : listeners)
                listener.responseSucceeded(HttpProtocolHandler.this, request);

            // Decided only after the response is fully written, so a non-persistent response still
            // reaches the client before the close.
            if (!isPersistent(request, response))
                shutdown();
        }
    }
}
