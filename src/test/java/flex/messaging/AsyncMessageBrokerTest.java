package flex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import flex.messaging.client.AsyncFlexClientManager;
import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.filters.AsyncMessageFilterChain;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.SocketServer;
import flex.testsupport.NioHttpClient;
import flex.testsupport.WebAppServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.junit.Test;

/**
 * The library starts the program's broker from the shipped config, and the developer licence
 * limits the client addresses both at the socket server and at the broker.
 */
public class AsyncMessageBrokerTest
{
    @Test
    public void libraryCreatesTheAsyncBrokerWithItsSharedServer() throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        try
        {
            MessageBroker broker = MessageBroker.getMessageBroker(null);
            assertEquals(AsyncMessageBroker.class, broker.getClass());
            assertEquals(AsyncFlexClientManager.class, broker.getFlexClientManager().getClass());
            SocketServer server = (SocketServer)broker.getServer("nio-server");
            assertTrue(server.isStarted());
            // A NIO endpoint uses the shared server and hands its requests to the async filter
            // chain, directly or through the splitter that the endpoints share.
            BaseSocketServerEndpoint endpoint = (BaseSocketServerEndpoint)broker.getEndpoint("my-streaming-amf");
            assertSame(server, endpoint.getSocketServer());
            MessageHandler next = endpoint.getNext();
            // The endpoint's next handler is either the chain itself or the shared splitter, whose
            // next handler is the chain.
            assertSame(((AsyncMessageBroker)broker).getAsyncMessageFilterChain(), next instanceof AsyncMessageFilterChain ? next : next.getNext());

            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            ping.setHeader(CommandMessage.NEEDS_CONFIG_HEADER, Boolean.TRUE);
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            // The services' description for the channel asked on: its destinations and the channel.
            String description = String.valueOf(((AcknowledgeMessage)client.send("/nioamfstream", false, ping)[0]).getBody());
            // The server.name token is left unreplaced in the description.
            assertTrue(description, description.contains("id=contacts,") && description.contains("uri=http://{server.name}:2080/nioamfstream"));
        }
        finally
        {
            client.close();
        }
    }

    /**
     * The licence admits five client addresses per JVM, shared by all tests in it, so 127.0.0.1
     * goes first and six fresh addresses follow: the last of them is past the limit whatever
     * addresses other tests used.
     */
    @Test(timeout = 60000)
    public void addressPastTheLicenceLimitIsRefused() throws Exception
    {
        assertTrue(replies("127.0.0.1"));
        // These results are ignored, because addresses used by earlier tests may already have
        // filled the limit before this point.
        for (int i = 2; i < 7; i++)
            replies("127.0.0." + i);
        // The socket server closes the connection without a reply.
        assertFalse(replies("127.0.0.7"));
        // An address that was already admitted is still served after the limit is reached.
        assertTrue(replies("127.0.0.1"));

        // A request through the library's servlet channel is refused by the broker.
        NioHttpClient client = new NioHttpClient("127.0.0.7", new URL(WebAppServer.url("/")).getPort());
        try
        {
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            ping.setHeader(Message.FLEX_CLIENT_ID_HEADER, "nil");
            Object reply = client.send(WebAppServer.CONTEXT + "/messagebroker/amf", false, ping)[0];
            assertTrue(String.valueOf(reply), reply instanceof ErrorMessage
                && ((ErrorMessage)reply).faultString.contains("developer license"));
        }
        finally
        {
            client.close();
        }
    }

    /**
     * Sends a request line to the NIO HTTP port from the address and returns whether any reply
     * comes.
     */
    private static boolean replies(String address) throws Exception
    {
        WebAppServer.url("/");
        Socket socket = new Socket();
        try
        {
            // A timeout ends the read with an IOException, which counts as no reply.
            socket.setSoTimeout(10000);
            // Binding sets the source address. Port 0 lets the system pick a free local port.
            socket.bind(new InetSocketAddress(address, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", NioHttpClient.PORT));
            socket.getOutputStream().write("GET /nowhere HTTP/1.1\r\n\r\n".getBytes("ASCII"));
            // -1 means the server closed the connection before sending anything.
            return socket.getInputStream().read() != -1;
        }
        catch (IOException refused)
        {
            // A refused connection counts as no reply.
            return false;
        }
        finally
        {
            socket.close();
        }
    }
}
