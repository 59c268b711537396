package flex.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amfx.AmfxMessageDeserializer;
import flex.messaging.io.amfx.AmfxMessageSerializer;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;

/**
 * A client's HTTP connection to the NIO HTTP channels of the shipped config (port 2080 on
 * 127.0.0.1), from a given local loopback address, speaking AMF or AMFX (XML) as a client's
 * channel does. The session cookie, once set by the server, is sent with later requests.
 */
public final class NioHttpClient implements Closeable
{
    /** The port of the shared socket server's NIO HTTP channels. */
    public static final int PORT = 2080;

    /** The session cookie ("AMFSessionId=..."), sent with each request when not null. */
    public String cookie;

    /** The status of the last response read. */
    public int status;

    /** The headers of the last response read, by lower-case name. */
    public final Map<String, String> headers = new HashMap<String, String>();

    /** Lets the client create the server's message and example classes. */
    private static final SerializationContext CONTEXT = new SerializationContext();

    /**
     * The client must create the server's classes the way the server does. Unknown types become
     * ASObjects, and only flex and example classes pass the validator. The cast requires the
     * context's validator to be a ClassDeserializationValidator.
     */
    static
    {
        CONTEXT.createASObjectForMissingType = true;
        ((ClassDeserializationValidator)CONTEXT.getDeserializationValidator()).addAllowClassPattern("(flex|example)\\..*");
    }

    private final Socket socket;
    private final InputStream in;

    /**
     * Connects from the given local address to the NIO HTTP port, starting the web app if needed.
     */
    public NioHttpClient(String localAddress) throws Exception
    {
        this(localAddress, PORT);
    }

    /**
     * Connects from the given local address to the given port of 127.0.0.1 (another NIO HTTP
     * port, or the web app's own port).
     */
    public NioHttpClient(String localAddress, int port) throws Exception
    {
        // Starts the web app, which hosts the socket server, so the port listens before the
        // connect.
        WebAppServer.url("/");
        socket = new Socket();
        // A silent server then fails a read after 10 seconds instead of hanging the test.
        socket.setSoTimeout(10000);
        socket.bind(new InetSocketAddress(localAddress, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
        in = socket.getInputStream();
    }

    /**
     * Writes a POST of the body to the path, then reads the status and headers of the reply.
     */
    public void post(String path, byte[] body) throws IOException
    {
        // The Host header always names PORT, even when connecting to another port.
        String head = "POST " + path + " HTTP/1.1\r\nHost: localhost:" + PORT
            + "\r\nUser-Agent: Mozilla/5.0 Firefox/115.0\r\nContent-Length: " + body.length
            + (cookie != null ? "\r\nCookie: " + cookie : "") + "\r\n\r\n";
        socket.getOutputStream().write(head.getBytes("ASCII"));
        socket.getOutputStream().write(body);
        socket.getOutputStream().flush();
        headers.clear();
        String line = readLine();
        // The status is the second token, e.g. "HTTP/1.1 200 OK" gives 200. A connection closed
        // before the status line throws here.
        status = Integer.parseInt(line.split(" ")[1]);
        while ((line = readLine()).length() > 0)
        {
            int colon = line.indexOf(':');
            // Every header line must contain a colon. A repeated header keeps only its last value.
            headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
        }
        String setCookie = headers.get("set-cookie");
        // Keeps only the name=value part, e.g. "AMFSessionId=abc; Path=/" gives
        // "AMFSessionId=abc".
        if (setCookie != null)
            cookie = setCookie.split(";")[0];
    }

    /**
     * Posts messages in one request and returns the reply's messages.
     */
    public Object[] send(String path, boolean amfx, Message... messages) throws Exception
    {
        // Each message goes in its own body, with response URIs "/1", "/2" and so on, in order.
        ActionMessage request = new ActionMessage(3);
        for (int i = 0; i < messages.length; i++)
        {
            // This sets the id on the caller's message object.
            if (messages[i].getMessageId() == null)
                messages[i].setMessageId(UUIDUtils.createUUID());
            request.addBody(new MessageBody("null", "/" + (i + 1), new Object[] {messages[i]}));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MessageSerializer serializer = amfx ? new AmfxMessageSerializer() : new AmfMessageSerializer();
        serializer.initialize(CONTEXT, out, null);
        serializer.writeMessage(request);
        post(path, out.toByteArray());

        // The reply must carry Content-Length; a reply without it fails to parse here.
        byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
        new DataInputStream(in).readFully(body);
        return decode(body, amfx);
    }

    /**
     * Pings at the path for a FlexClient id, as a client's channel connects, and returns it.
     */
    public String ping(String path, boolean amfx) throws Exception
    {
        CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
        // "nil" asks the server for a new FlexClient id, which the acknowledgement carries back.
        ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
        Object[] reply = send(path, amfx, ping);
        assertTrue(String.valueOf(reply[0]), reply[0] instanceof AcknowledgeMessage);
        return (String)((Message)reply[0]).getHeader(Message.FLEX_CLIENT_ID_HEADER);
    }

    /**
     * Opens a stream at the path in the session of the cookie and returns its id, read from the
     * first chunk.
     */
    public String open(String path, String cookie, String flexClientId, boolean amfx) throws Exception
    {
        this.cookie = cookie;
        // The DSId body ties the stream to that FlexClient.
        post(path + "?command=open&version=1", ("DSId=" + flexClientId).getBytes("ASCII"));
        assertEquals(200, status);
        assertEquals("chunked", headers.get("transfer-encoding"));
        return (String)readPush(amfx).getBody();
    }

    /**
     * Reads the next chunk of a stream and returns the data it carries, or null at the end of
     * the stream.
     */
    public byte[] readChunk() throws IOException
    {
        // The HTTP chunk-size line is not used. Each chunk carries its own hex length line, e.g.
        // "1a" for 26 bytes, then the data and a line end, then the chunk's closing line end. "0"
        // ends the stream.
        String outer = readLine();
        if (outer == null || outer.equals("0"))
            return null;
        byte[] data = new byte[Integer.parseInt(readLine(), 16)];
        new DataInputStream(in).readFully(data);
        readLine();
        readLine();
        return data;
    }

    /**
     * Reads the next chunk that is not a heartbeat and returns the message it carries, or null at
     * the end of the stream.
     */
    public Message readPush(boolean amfx) throws Exception
    {
        byte[] data;
        // A heartbeat is a one-byte chunk holding 0.
        while ((data = readChunk()) != null && data.length == 1 && data[0] == 0)
            continue;
        if (data == null || amfx)
            return data == null ? null : (Message)decode(("<amfx ver=\"3\"><body>" + new String(data, "UTF-8") + "</body></amfx>").getBytes("UTF-8"), true)[0];
        // An AMF chunk is a single AMF3 object, not an action message. The thread's context
        // validates the classes it creates.
        SerializationContext.setSerializationContext(CONTEXT);
        Amf3Input input = new Amf3Input(CONTEXT);
        input.setInputStream(new ByteArrayInputStream(data));
        return (Message)input.readObject();
    }

    /**
     * Returns the next byte the server sends, or -1 when it closes the connection.
     */
    public int read() throws IOException
    {
        return in.read();
    }

    /** {@inheritDoc} */
    public void close() throws IOException
    {
        socket.close();
    }

    private static Object[] decode(byte[] body, boolean amfx) throws Exception
    {
        SerializationContext.setSerializationContext(CONTEXT); // the thread's context validates creation
        MessageDeserializer deserializer = amfx ? new AmfxMessageDeserializer() : new AmfMessageDeserializer();
        deserializer.initialize(CONTEXT, new ByteArrayInputStream(body), null);
        ActionMessage reply = new ActionMessage();
        deserializer.readMessage(reply, new ActionContext());
        Object[] result = new Object[reply.getBodyCount()];
        for (int i = 0; i < result.length; i++)
            result[i] = reply.getBody(i).getData();
        return result;
    }

    private String readLine() throws IOException
    {
        StringBuilder line = new StringBuilder();
        // Reads up to LF and drops every CR, mapping each byte to one char. It returns null only
        // when the stream ends before any byte; a partial last line is returned as it is.
        for (int c; (c = in.read()) != '\n';)
        {
            if (c == -1)
                return line.length() == 0 ? null : line.toString();
            if (c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }
}
