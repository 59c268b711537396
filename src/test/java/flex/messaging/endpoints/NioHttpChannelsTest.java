/*
 * Every test here talks to the shipped NIO HTTP endpoints over real sockets through NioHttpClient,
 * connecting from 127.0.0.1. A ping comes first; it yields the FlexClient id and sets the session
 * cookie. Later requests, and any second client opened as a stream, carry that cookie and id.
 * Pushes come from a different client on the servlet AMF channel, either WebAppServer.publish or a
 * DataClient, so a stream only receives them if they cross endpoints. Every client is closed in a
 * finally block so a failed assertion does not leave sockets open.
 */
package flex.messaging.endpoints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import example.Contact;
import flex.data.DataClient;
import flex.data.messages.DataMessage;
import flex.messaging.MessageBroker;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.NioHttpClient;
import flex.testsupport.WebAppServer;

import org.junit.Test;

/**
 * The NIO HTTP channels of the shipped config on the shared socket server: request / response
 * with the session cookie, streaming in AMF and AMFX with pushes and heartbeats, the data service
 * over a stream, and the rules of opening and closing a stream. Clients connect from 127.0.0.1.
 */
public class NioHttpChannelsTest
{
    /**
     * The binary AMF stream path; the boolean passed with a path to the client must be false for
     * this one and true for AMFX.
     */
    private static final String AMF = "/nioamfstream";
    private static final String AMFX = "/niohttpstream";

    @Test(timeout = 30000)
    public void requestReplyKeepsTheSessionByCookie() throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        try
        {
            // ping returns the FlexClient id and stores the reply's cookie in client.cookie, which
            // later requests and streams reuse.
            String flexClientId = client.ping(AMF, false);
            String cookie = client.cookie;
            assertTrue(cookie, cookie.startsWith("AMFSessionId="));

            // A second ping carrying the FlexClient id, so the server sees an existing client
            // rather than a new one.
            CommandMessage again = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            again.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            Object[] reply = client.send(AMF, false, again);
            assertTrue(String.valueOf(reply[0]), reply[0] instanceof AcknowledgeMessage);
            // No new cookie on this reply means the server accepted the one sent instead of
            // starting another session.
            assertNull(client.headers.get("set-cookie"));
            // The FlexClient has the one session that the cookie names.
            assertEquals(cookie.substring(cookie.indexOf('=') + 1), MessageBroker.getMessageBroker(null)
                .getFlexClientManager().getFlexClient(flexClientId).getFlexSessions().get(0).getId());
        }
        finally
        {
            client.close();
        }
    }

    @Test(timeout = 30000)
    public void amfStreamReceivesPushAndHeartbeatsThenCloses() throws Exception
    {
        streamReceivesPushThenCloses(AMF, false);
    }

    @Test(timeout = 30000)
    public void amfxStreamReceivesPushAndHeartbeatsThenCloses() throws Exception
    {
        streamReceivesPushThenCloses(AMFX, true);
    }

    @Test(timeout = 30000)
    public void fillOverStreamReceivesAnotherClientsChange() throws Exception
    {
        // This client's commits go through the servlet AMF endpoint, so the update must reach the
        // NIO stream from another endpoint.
        DataClient other = new DataClient("/messagebroker/amf");
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        NioHttpClient stream = new NioHttpClient("127.0.0.1");
        try
        {
            // A unique name makes the fill match only this test's contact, so a length of one
            // holds even with contacts left by earlier runs.
            String name = "Streamed " + UUIDUtils.createUUID();
            Contact created = (Contact)((DataMessage)other.commit("contacts", DataMessage.CREATE_OPERATION, new Contact(0, name, "1"), null)[0]).unwrapBody();
            String flexClientId = client.ping(AMF, false);
            // The stream opens with the ping's cookie and FlexClient id, so it belongs to the same
            // FlexClient that sends the fill.
            stream.open(AMF, client.cookie, flexClientId, false);

            DataMessage fill = new DataMessage();
            fill.setOperation(DataMessage.FILL_OPERATION);
            fill.setBody(new Object[] {name});
            Object[] filled = (Object[])((Message)client.send(AMF, false, message(fill, "contacts", flexClientId))[0]).getBody();
            assertEquals(1, filled.length);

            Contact changed = new Contact(created.getId(), name, "2");
            // An update body is the changed property names, the old object and the new one; the
            // last argument is the item's id.
            other.commit("contacts", DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"phone"}, created, changed}, created.getId());
            // readPush is given false because this stream is on the AMF path.
            DataMessage pushed = (DataMessage)stream.readPush(false);
            assertEquals(DataMessage.UPDATE_OPERATION, pushed.getOperation());
            assertTrue(String.valueOf(pushed), String.valueOf(pushed).contains(name));
        }
        finally
        {
            other.close();
            client.close();
            stream.close();
        }
    }

    @Test(timeout = 30000)
    public void streamOpenWithoutValidDSIdIsRefused() throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        try
        {
            client.ping(AMF, false);
            // Two refused cases: a DSId no FlexClient has (a fresh UUID), and a body with no DSId
            // at all; both must get status 400.
            for (String body : new String[] {"DSId=" + UUIDUtils.createUUID(), ""})
            {
                NioHttpClient stream = new NioHttpClient("127.0.0.1");
                // The valid session cookie is copied, so the refusal can only come from the DSId.
                stream.cookie = client.cookie;
                stream.post(AMF + "?command=open&version=1", body.getBytes("ASCII"));
                assertEquals(400, stream.status);
                stream.close();
            }
        }
        finally
        {
            client.close();
        }
    }

    //--------------------------------------------------------------------------

    /**
     * Opens a stream, subscribes to "chat", has another client publish on the servlet AMF channel,
     * reads the pushed message and a heartbeat, and closes the stream.
     */
    private static void streamReceivesPushThenCloses(String path, boolean amfx) throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        NioHttpClient stream = new NioHttpClient("127.0.0.1");
        try
        {
            String flexClientId = client.ping(path, amfx);
            // open returns the stream id, which the close command below has to name.
            String streamId = stream.open(path, client.cookie, flexClientId, amfx);

            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            Object[] reply = client.send(path, amfx, message(subscribe, "chat", flexClientId));
            assertTrue(String.valueOf(reply[0]), reply[0] instanceof AcknowledgeMessage);

            String text = "hello " + path;
            WebAppServer.publish("chat", text);
            // Reading with the amfx flag parses the push in the format of the path under test.
            assertEquals(text, stream.readPush(amfx).getBody());

            // Idle: a heartbeat chunk (one zero byte) comes within the configured second or so.
            byte[] heartbeat = stream.readChunk();
            assertEquals(1, heartbeat.length);
            assertEquals(0, heartbeat[0]);

            // The close is posted on the request client, not on the stream's own connection,
            // naming the stream id and the FlexClient as DSId.
            client.post(path + "?command=close&streamId=" + streamId + "&version=1", ("DSId=" + flexClientId).getBytes("ASCII"));
            assertEquals(200, client.status);
            // Remaining chunks are drained until the chunked body ends; read then returning -1
            // confirms the server closed the connection.
            while (stream.readChunk() != null)
                continue;
            assertEquals(-1, stream.read());
        }
        finally
        {
            client.close();
            stream.close();
        }
    }

    /**
     * Fills in the given message in place and returns it, with a fresh client id per call.
     */
    private static Message message(Message m, String destination, String flexClientId)
    {
        m.setDestination(destination);
        m.setClientId(UUIDUtils.createUUID());
        m.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        return m;
    }
}
