package flex.messaging.socketserver;

import flex.messaging.config.ConfigMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Test protocol handler: greets each connection with 'S' (secure) or 'P' (plain) once it is
 * connected, and echoes what it reads. Also holds the helpers that start a SocketServer on a loopback port with it.
 */
public class EchoHandler extends ProtocolHandler<EchoHandler, EchoHandler.Listener>
{
    public interface Listener extends ProtocolHandlerListener<EchoHandler, Listener>
    {
    }

    /**
     * Each connection gets its own handler.
     */
    public static final ProtocolHandlerFactory<EchoHandler, Listener> FACTORY = new ProtocolHandlerFactory<EchoHandler, Listener>()
    {
        public ProtocolHandler<EchoHandler, Listener> getProtocolHandler(Connection connection)
        {
            return new EchoHandler(connection);
        }
    };

    /**
     * Bytes accepted but not yet written. The lock on this stream keeps an append from
     * interleaving with a drain.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public EchoHandler(Connection connection)
    {
        super(connection);
    }

    @Override
    public void connected()
    {
        // The greeting tells the client whether the server sees the connection as TLS.
        send(new byte[] {(byte)(connection.isSecure() ? 'S' : 'P')});
    }

    @Override
    public void doRead(ByteBuffer input)
    {
        // The whole remaining input is consumed and queued for echo.
        byte[] bytes = new byte[input.remaining()];
        input.get(bytes);
        send(bytes);
    }

    @Override
    public void doWrite(ByteBuffer output)
    {
        synchronized (pending)
        {
            byte[] bytes = pending.toByteArray();
            // Output may have less room than pending. For example, with 40000 pending and 16384
            // room, 16384 go out and 23616 stay.
            int n = Math.min(bytes.length, output.remaining());
            output.put(bytes, 0, n);
            // Resetting and then rewriting the tail keeps the unsent rest at the front, in order.
            pending.reset();
            pending.write(bytes, n, bytes.length - n);
            // Whatever did not fit needs another write turn.
            if (pending.size() > 0)
                connection.requestWrite();
        }
    }

    @Override
    protected EchoHandler getThis()
    {
        return this;
    }

    private void send(byte[] bytes)
    {
        synchronized (pending)
        {
            pending.write(bytes, 0, bytes.length);
        }
        // The write is requested after the append, so doWrite finds the bytes.
        connection.requestWrite();
    }

    //--------------------------------------------------------------------------
    //
    // Test helpers
    //
    //--------------------------------------------------------------------------

    /**
     * Starts a SocketServer with one reactor on a free port of 127.0.0.1, configured from
     * properties (which may be null for none) and serving this handler.
     */
    public static SocketServer start(ConfigMap properties) throws IOException
    {
        if (properties == null)
            properties = new ConfigMap();
        // Every server these helpers start runs one reactor.
        properties.addProperty(SocketServer.PROPERTY_REACTOR_COUNT, "1");

        SocketServer server = new SocketServer();
        server.initialize("test-server", properties);
        BindSocketAddress address = new BindSocketAddress();
        address.setAddress("127.0.0.1");
        // Port 0 lets the system pick a free port. It is read and released so the server can bind
        // it.
        ServerSocket probe = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        address.setPort(probe.getLocalPort());
        probe.close();
        server.addBindSocketAddress(address);
        server.setProtocolHandlerFactory(FACTORY);
        server.start();
        return server;
    }

    /**
     * Connects to the server from the given loopback address.
     */
    public static Socket connect(SocketServer server, String localAddress) throws IOException
    {
        Socket socket = new Socket();
        // A five-second timeout makes a silent server fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        // The caller picks the source address, so tests can connect from different loopback
        // addresses.
        socket.bind(new InetSocketAddress(localAddress, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", server.getBindSocketAddressIterator().next().getPort()), 5000);
        return socket;
    }

    /**
     * Sends a byte, since a plain connection starts on its first read, and returns the first
     * byte the server sends back, or -1 if it closes the connection instead.
     */
    public static int greeting(Socket socket)
    {
        try
        {
            socket.getOutputStream().write('?');
            return socket.getInputStream().read();
        }
        catch (IOException e)
        {
            // An error or timeout reads as -1, the same as a closed connection.
            return -1;
        }
    }
}
