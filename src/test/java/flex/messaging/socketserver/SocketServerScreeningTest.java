package flex.messaging.socketserver;

import static org.junit.Assert.assertEquals;

import flex.messaging.config.ConfigMap;

import java.net.Socket;

import org.junit.Test;

/**
 * A SocketServer refuses the connections its black list, white list and connection limit rule
 * out, and serves the others (AsyncMessageBrokerTest checks its licence limit). Clients connect
 * from 127.0.0.1.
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
            // The count can still include the closed connection after close returns. Polling every
            // 20 ms for up to 5 s keeps the third connect from being refused as a second one.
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
