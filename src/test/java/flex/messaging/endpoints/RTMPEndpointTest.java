/*
 * These tests talk to the RTMP port through RTMPClient, either as a raw socket or as an RTMPT
 * tunnel. The pushed data comes from another client publishing or committing through the servlet
 * AMF channel. The helper chat runs the same connect, subscribe, receive and close steps for both
 * transports. The remaining tests cover three things on that port: plain HTTP when the first byte
 * is not an RTMP version, the tunnel's sequence-number rule, and the server config in the connect
 * result.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.Contact;
import flex.data.DataClient;
import flex.data.messages.DataMessage;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.WebAppServer;

import java.io.IOException;
import java.util.Map;

import org.junit.Test;

/**
 * The "my-rtmp" channel of the shipped config, on port 2037: RTMP clients, direct and tunnelled over
 * RTMPT, connect, subscribe to the messaging destination "chat" and receive another client's
 * message as a pushed "receive" command; a fill managed over RTMP receives another client's
 * change; then the rules these rest on.
 */
public class RTMPEndpointTest
{
    @Test
    public void directClientReceivesPushedMessage() throws Exception
    {
        chat(false);
    }

    @Test
    public void tunnelledClientReceivesPushedMessage() throws Exception
    {
        chat(true);
    }

    @Test
    public void managedFillOverRTMPReceivesAnotherClientsChange() throws Exception
    {
        DataClient other = new DataClient("/messagebroker/amf");
        // A direct client; its constructor has already completed the handshake.
        RTMPClient client = new RTMPClient(false);
        try
        {
            String name = "Rtmp " + UUIDUtils.createUUID();
            // The contact is created through the AMF client before the fill, so the fill finds it.
            Contact contact = (Contact)((DataMessage)other.commit("contacts", DataMessage.CREATE_OPERATION,
                new Contact(0, name, "1"), null)[0]).unwrapBody();

            // connect stores the FlexClient id that call puts in each message's header.
            client.connect(false);
            DataMessage fill = new DataMessage();
            fill.setDestination("contacts");
            fill.setClientId(UUIDUtils.createUUID());
            fill.setOperation(DataMessage.FILL_OPERATION);
            fill.setBody(new Object[] {name});
            // call returns the next command that is not "receive"; its first argument is the
            // acknowledge whose body holds the filled items.
            Object[] filled = (Object[])((Message)client.call(2, fill).getArg(0)).getBody();
            assertEquals(1, filled.length);

            Contact changed = new Contact(contact.getId(), name, "2");
            other.commit("contacts", DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"phone"}, contact, changed},
                Integer.valueOf(contact.getId()));
            // next keeps reading server bytes for up to 10 seconds until a "receive" command
            // arrives, skipping other commands.
            DataMessage pushed = (DataMessage)client.next("receive").getArg(0);
            assertEquals(DataMessage.UPDATE_OPERATION, pushed.getOperation());
            // The decoded id may be any Number type, so it is compared through intValue.
            assertEquals(contact.getId(), ((Number)pushed.getIdentity().get("id")).intValue());
        }
        finally
        {
            other.close();
            client.close();
        }
    }

    @Test
    public void firstByteOtherThanRTMPVersionIsServedAsHttp() throws Exception
    {
        // "GET /nothing": no NIO HTTP endpoint there, so a plain HTTP 404.
        WebAppServer.url("/");
        try
        {
            // A null body makes http send a GET; any status other than 200 is thrown as an
            // IOException carrying the status line.
            RTMPClient.http("/nothing", null);
            fail("no 404");
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP/1.1 404"));
        }
    }

    @Test
    public void repeatedSequenceNumberClosesTunnel() throws Exception
    {
        WebAppServer.url("/");
        RTMPClient client = new RTMPClient(true);
        // The handshake already consumed sequence numbers on the tunnel, so seq is the next unused
        // one.
        int seq = client.sequence;
        client.tunnel("idle", seq);
        try
        {
            // Repeating a used sequence number gets no reply, so http fails on the closed socket;
            // after that, even the next number gets a 400.
            client.tunnel("idle", seq);
            fail("repeated request answered");
        }
        catch (IOException closedWithoutReply)
        {
        }
        try
        {
            client.tunnel("idle", seq + 1);
            fail("closed tunnel answered");
        }
        catch (IOException e)
        {
            assertTrue(e.getMessage(), e.getMessage().contains(" 400"));
        }
    }

    @Test
    public void connectWithNeedsConfigGetsServerConfig() throws Exception
    {
        WebAppServer.url("/");
        RTMPClient client = new RTMPClient(false);
        try
        {
            // A direct connect without needsConfig gets an info object with no serverConfig.
            assertNull(client.connect(false).get("serverConfig"));
            // Tunnelled, the result with the config (over 8 KB) spans the tunnel's copy buffer.
            RTMPClient configured = new RTMPClient(true);
            // With needsConfig true the info object carries the server config, whose channels must
            // list my-rtmp.
            Map config = (Map)configured.connect(true).get("serverConfig");
            configured.close();
            assertTrue(String.valueOf(config), String.valueOf(config.get("channels")).contains("my-rtmp"));
        }
        finally
        {
            client.close();
        }
    }

    /**
     * Connects, subscribes under transaction 2 and gets its result under 2, receives what an AMF
     * client publishes, and closes.
     */
    private static void chat(boolean tunnelled) throws Exception
    {
        WebAppServer.url("/");
        RTMPClient client = new RTMPClient(tunnelled);
        ASObject info = client.connect(false);
        assertEquals("NetConnection.Connect.Success", info.get("code"));
        assertNotNull(client.flexClientId);

        CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
        subscribe.setDestination("chat");
        subscribe.setClientId(UUIDUtils.createUUID());
        TCCommand result = client.call(2, subscribe);
        assertEquals("_result", result.getMethodName());
        // The transaction id decodes as an AMF0 number, so it is compared through intValue.
        assertEquals(2, ((Number)result.getTrxID()).intValue());
        // call set the message id, and the acknowledge's correlation id ties this result to that
        // subscribe.
        assertEquals(subscribe.getMessageId(), ((AcknowledgeMessage)result.getArg(0)).getCorrelationId());

        String text = "hello " + (tunnelled ? "rtmpt" : "rtmp");
        WebAppServer.publish("chat", text);
        assertEquals(text, ((Message)client.next("receive").getArg(0)).getBody());
        // Closing a direct client waits for the server to end the socket; closing a tunnelled one
        // requires a single zero byte back from /close.
        client.close();
    }
}
