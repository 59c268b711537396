package flex.testsupport;

import java.net.InetSocketAddress;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the shipped web app (src/main/webapp, its web.xml and services-config.xml)
 * once per test JVM in an embedded servlet container on a loopback port.
 */
public final class WebAppServer
{
    /** The web app's context path. */
    public static final String CONTEXT = "/app";

    /**
     * These servers are shared by every test in the JVM and are never stopped here.
     */
    private static Server server;
    private static Server edge;
    private static Server backend2;
    private static int port;

    private WebAppServer()
    {
    }

    /**
     * Starts the web app if it is not running yet and returns the URL of a path in it.
     */
    public static synchronized String url(String path) throws Exception
    {
        // The server is assigned only after it has started and its port has been read, so a failed
        // start leaves it null and the next call tries again.
        if (server == null)
        {
            Server s = start("src/main/webapp");
            // Port 0 picks a free port; the real one is read from the first connector.
            port = ((ServerConnector)s.getConnectors()[0]).getLocalPort();
            server = s;
        }
        return "http://localhost:" + port + CONTEXT + path;
    }

    /**
     * Starts the edge web app (src/edge/webapp, whose gateway service forwards to the shipped web
     * app) once per test JVM, after the shipped web app.
     */
    public static synchronized void startEdge() throws Exception
    {
        // The edge app forwards to the shipped app, so that one must run first.
        url("/");
        if (edge == null)
            edge = start("src/edge/webapp");
    }

    /**
     * Starts the second backend (src/backend2/webapp) once per test JVM, after the shipped web app,
     * and returns the URL of a path in it. It keeps running: stopping a broker clears the
     * library's thread locals.
     */
    public static synchronized String startBackend2(String path) throws Exception
    {
        url("/");
        if (backend2 == null)
            backend2 = start("src/backend2/webapp");
        return "http://localhost:" + ((ServerConnector)backend2.getConnectors()[0]).getLocalPort() + CONTEXT + path;
    }

    /**
     * Starts the web app in the given directory in its own container on a loopback port.
     */
    public static Server start(String webappDir) throws Exception
    {
        // Listens on loopback only, on a free port.
        Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
        WebAppContext context = new WebAppContext();
        context.setContextPath(CONTEXT);
        context.setResourceBase(webappDir);
        context.setDescriptor(webappDir + "/WEB-INF/web.xml");
        // Classes come from the test's class path first, so the web apps and the test share the
        // library's classes and their static state.
        context.setParentLoaderPriority(true);
        s.setHandler(context);
        s.start();
        return s;
    }

    /**
     * Opens an AMF connection to the channel at the given path of the web app.
     */
    public static AMFConnection connect(String path) throws Exception
    {
        AMFConnection connection = new AMFConnection();
        connection.connect(url(path));
        return connection;
    }

    /**
     * Sends a message the way a client's channel does and returns the reply's message.
     */
    public static Object send(AMFConnection connection, Message message) throws Exception
    {
        if (message.getMessageId() == null)
            message.setMessageId(flex.messaging.util.UUIDUtils.createUUID());
        // Calls target "null", as a client's channel does.
        return connection.call("null", message);
    }

    /**
     * Pings on the connection, as a client's channel connects, and returns the FlexClient id of
     * the reply.
     */
    public static Object ping(AMFConnection connection) throws Exception
    {
        CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        return ((Message)send(connection, ping)).getHeader(Message.FLEX_CLIENT_ID_HEADER);
    }

    /**
     * Publishes a message with the given body to a destination as another client of the AMF
     * channel: it connects, pings, sends and closes.
     */
    public static void publish(String destination, Object body) throws Exception
    {
        AMFConnection publisher = connect("/messagebroker/amf");
        try
        {
            // The ping comes first so that the message carries the FlexClient id the server
            // assigned.
            AsyncMessage message = message(new AsyncMessage(), destination, ping(publisher));
            message.setBody(body);
            send(publisher, message);
        }
        finally
        {
            // Closes the connection even when the ping or send throws.
            publisher.close();
        }
    }

    /**
     * A message that names a destination, with the given client id header when not null.
     */
    public static AsyncMessage message(AsyncMessage message, String destination, Object flexClientId)
    {
        message.setDestination(destination);
        if (flexClientId != null)
            message.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        return message;
    }
}
