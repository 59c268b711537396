package flex.messaging.socketserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.config.ConfigMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A SocketServer refuses the connections its black list, white list, connection limit and
 * licence rule out, and serves the others. Clients connect from 127.0.0.1 unless a test says
 * otherwise.
 */
public class SocketServerScreeningTest
{
    @Test(timeout = 30000)
    public void blackListedAddressIsRefused() throws Exception
    {
        assertEquals(-1, firstByte(list(SocketServer.PROPERTY_BLACKLIST, SocketServer.PROPERTY_IP_ADDRESS_RULE, "127.0.0.1")));
        assertEquals('P', firstByte(list(SocketServer.PROPERTY_BLACKLIST, SocketServer.PROPERTY_IP_ADDRESS_RULE, "127.0.0.2")));
    }

    @Test(timeout = 30000)
    public void addressOutsideWhiteListIsRefused() throws Exception
    {
        assertEquals(-1, firstByte(list(SocketServer.PROPERTY_WHITELIST, SocketServer.PROPERTY_IP_ADDRESS_PATTERN_RULE, "10\\..*")));
        assertEquals('P', firstByte(list(SocketServer.PROPERTY_WHITELIST, SocketServer.PROPERTY_IP_ADDRESS_RULE, "127.0.*.*")));
    }

    @Test(timeout = 30000)
    public void connectionPastMaxCountIsRefused() throws Exception
    {
        ConfigMap properties = new ConfigMap();
        properties.addProperty(SocketServer.PROPERTY_MAX_CONNECTION_COUNT, "1");
        SocketServer server = EchoHandler.start(properties);
        try
        {
            Socket first = EchoHandler.connect(server, "127.0.0.1");
            assertEquals('P', EchoHandler.greeting(first));
            Socket second = EchoHandler.connect(server, "127.0.0.1");
            assertEquals(-1, EchoHandler.greeting(second));
            second.close();

            // Closing the first connection frees its place.
            first.close();
            long deadline = System.currentTimeMillis() + 5000;
            while (server.getConnectionCount() > 0 && System.currentTimeMillis() < deadline)
                Thread.sleep(20);
            Socket third = EchoHandler.connect(server, "127.0.0.1");
            assertEquals('P', EchoHandler.greeting(third));
            third.close();
        }
        finally
        {
            server.stop();
        }
    }

    /**
     * The developer licence admits the first five client addresses it sees in a JVM, so this
     * runs in a JVM of its own (see main) to leave the licence state of this one alone.
     */
    @Test(timeout = 60000)
    public void sixthClientAddressIsRefusedByLicence() throws Exception
    {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), SocketServerScreeningTest.class.getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;)
            output.write(buffer, 0, n);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // 127.0.0.1 to .5 are served, .6 is refused, and .1 is still served afterwards.
        assertTrue(output.toString(), output.toString().endsWith("PPPPPxP"));
    }

    /**
     * Connects from 127.0.0.1 to 127.0.0.6 and then 127.0.0.1 again, printing P for a served
     * connection and x for a refused one.
     */
    public static void main(String[] args) throws Exception
    {
        SocketServer server = EchoHandler.start(null);
        StringBuilder result = new StringBuilder();
        try
        {
            for (String address : new String[] {"127.0.0.1", "127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.1"})
            {
                Socket socket = EchoHandler.connect(server, address);
                result.append(EchoHandler.greeting(socket) == 'P' ? 'P' : 'x');
                socket.close();
            }
        }
        finally
        {
            server.stop();
        }
        System.out.print(result);
        System.exit(0);
    }

    private static ConfigMap list(String listName, String ruleName, String rule)
    {
        ConfigMap list = new ConfigMap();
        list.addProperty(ruleName, rule);
        ConfigMap properties = new ConfigMap();
        properties.addProperty(listName, list);
        return properties;
    }

    private static int firstByte(ConfigMap properties) throws Exception
    {
        SocketServer server = EchoHandler.start(properties);
        try
        {
            Socket socket = EchoHandler.connect(server, "127.0.0.1");
            int result = EchoHandler.greeting(socket);
            socket.close();
            return result;
        }
        finally
        {
            server.stop();
        }
    }
}
