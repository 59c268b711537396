/*
 * Integration tests that start the edge and backend web apps through WebAppServer and talk to the
 * edge over NIO HTTP with EdgeClient. startEdge waits for the edge's GatewayService to connect and
 * removes the second backend's url, so new sessions go to the first backend. The tests cover
 * messaging and data pushes through the edge, login and invalidation passed on to the backend,
 * load-based choice of backend, a backend refusing gateway sessions, reconnecting after a dropped
 * session, and a request made before any connect. The gateway's load balancer url list is shared
 * state; the tests that change it restore it in finally blocks.
 */
package flex.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.Contact;
import flex.data.DataClient;
import flex.data.messages.DataMessage;
import flex.management.runtime.messaging.endpoints.GatewayEndpointControl;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.GatewayEndpoint;
import flex.messaging.endpoints.LoadCalculator;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.NioHttpClient;
import flex.testsupport.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

/**
 * The edge web app (src/edge/webapp) in front of the shipped web app: its GatewayService learns the
 * backend's destinations over the amfsocket gateway endpoint and forwards its clients' messages
 * (AMF over NIO HTTP on port 2180); replies and pushes come back through the edge.
 */
public class GatewayEdgeTest
{
    /**
     * The port and path the edge serves AMF on; every EdgeClient connection uses both.
     */
    private static final int EDGE_PORT = 2180;
    private static final String PATH = "/edgeamf";
    /**
     * The second backend's gateway url: removed before each test, and learned again from the first
     * backend in the load balancing test.
     */
    private static final String SECOND_URL = "amfsocket://127.0.0.1:9817";

    private GatewayService gateway;
    private MessageBroker backend;

    @Before
    public void startEdge() throws Exception
    {
        WebAppServer.startEdge();
        gateway = (GatewayService)MessageBroker.getMessageBroker("edge").getService("gateway-service");
        // Polls every 100 ms, up to 100 times (about 10 seconds), and carries on even if the
        // gateway never connects, leaving later assertions to fail.
        for (int i = 0; i < 100 && !gateway.connected; i++)
            Thread.sleep(100);
        // The broker looked up with a null id serves as the backend throughout.
        backend = MessageBroker.getMessageBroker(null);
        // The second backend, when running, is left to the load balancing test: sessions go to the first.
        gateway.loadBalancer.removeGatewayEndpoint(SECOND_URL);
    }

    @Test(timeout = 30000)
    public void edgeClientUsesBackendMessagingAndDataService() throws Exception
    {
        // On failure, the message lists the destination ids the gateway knows.
        assertTrue(gateway.getDestinations().keySet().toString(), gateway.getDestination("contacts") instanceof GatewayDestination);
        // Talks to the backend directly, bypassing the edge; its changes should reach the edge
        // client as pushes.
        DataClient other = new DataClient("/messagebroker/amf");
        EdgeClient client = new EdgeClient();
        try
        {
            // The stream is opened first so the chat message and the data update pushed below can
            // be read from it.
            client.openStream();
            assertTrue(client.send(new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION), "chat") instanceof AcknowledgeMessage);
            AsyncMessage hello = new AsyncMessage();
            hello.setBody("hello through the edge");
            assertTrue(client.send(hello, "chat") instanceof AcknowledgeMessage);
            // The client is subscribed to chat, so its own message comes back to it as a push.
            assertEquals("hello through the edge", ((Message)client.stream.readPush(false)).getBody());

            // A unique name makes the fill below match exactly one contact.
            String name = "Edge " + UUIDUtils.createUUID();
            Contact created = (Contact)((DataMessage)other.commit("contacts", DataMessage.CREATE_OPERATION, new Contact(0, name, "1"), null)[0]).unwrapBody();
            DataMessage fill = new DataMessage();
            fill.setOperation(DataMessage.FILL_OPERATION);
            fill.setBody(new Object[] {name});
            // The fill goes through the edge and returns the single contact created directly at
            // the backend.
            assertEquals(1, ((Object[])client.send(fill, "contacts").getBody()).length);
            Contact changed = new Contact(created.getId(), name, "2");
            // The update body holds the changed property names, the original and the changed
            // contact; because the edge client filled this contact, it receives the UPDATE push.
            other.commit("contacts", DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"phone"}, created, changed}, created.getId());
            DataMessage pushed = (DataMessage)client.stream.readPush(false);
            assertEquals(DataMessage.UPDATE_OPERATION, pushed.getOperation());
        }
        finally
        {
            other.close();
            client.close();
        }
    }

    @Test(timeout = 30000)
    public void loginAndDestroyedClientsReachTheBackend() throws Exception
    {
        EdgeClient client = new EdgeClient();
        try
        {
            // Subscribing creates a message client at the backend, which the invalidation check
            // below relies on.
            client.send(new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION), "chat");
            CommandMessage login = new CommandMessage(CommandMessage.LOGIN_OPERATION);
            // The login body is the Base64 form of user name and password joined by a colon.
            login.setBody(Base64.getEncoder().encodeToString("demo:demo".getBytes("UTF-8")));
            assertEquals("success", client.send(login, null).getBody());

            // The edge and the backend hold the FlexClient under the same id, the one EdgeClient
            // puts in every message header.
            FlexClient atBackend = backend.getFlexClientManager().getFlexClient(client.id, false);
            FlexSession gatewaySession = atBackend.getFlexSessions().get(0);
            // The principal may appear later, so this polls for up to 5 seconds.
            for (int i = 0; i < 50 && gatewaySession.getUserPrincipal() == null; i++)
                Thread.sleep(100);
            assertEquals("demo", gatewaySession.getUserPrincipal().getName());

            FlexClient atEdge = MessageBroker.getMessageBroker("edge").getFlexClientManager().getFlexClient(client.id, false);
            assertEquals(1, atBackend.getMessageClients().size());
            // Invalidating the message client at the edge should remove the backend's one, and
            // invalidating the edge FlexClient should then invalidate the backend's.
            atEdge.getMessageClients().get(0).invalidate();
            for (int i = 0; i < 50 && !atBackend.getMessageClients().isEmpty(); i++)
                Thread.sleep(100);
            assertTrue(atBackend.getMessageClients().isEmpty());
            atEdge.invalidate();
            for (int i = 0; i < 50 && atBackend.isValid(); i++)
                Thread.sleep(100);
            assertFalse(atBackend.isValid());
        }
        finally
        {
            client.close();
        }
    }

    @Test(timeout = 30000)
    public void newSessionsGoToTheLessLoadedBackend() throws Exception
    {
        WebAppServer.startBackend2("/");
        GatewayEndpoint first = (GatewayEndpoint)backend.getEndpoint("my-gateway");
        LoadCalculator calculator = first.getLoadCalculator();
        String firstUrl = "amfsocket://127.0.0.1:9807";
        try
        {
            // The first backend reports full load; the second reports its sessions' share.
            first.setLoadCalculator(new LoadCalculator()
            {
                public void initialize(MessageBroker broker, ConfigMap properties)
                {
                }

                public double getCurrentLoad()
                {
                    return 1.0;
                }
            });
            // The second backend joined the first one's cluster (gateway-cluster): connecting again
            // as at its start (which creates its destinations anew), the edge learns both urls from
            // the first backend's reply.
            for (String id : new ArrayList<String>(gateway.getDestinations().keySet()))
                gateway.removeDestination(id);
            // The reconnect succeeds, and the first backend's reply adds the second backend's url
            // to the balancer.
            assertTrue(gateway.connectToGatewayEndpoint(1));
            assertTrue(gateway.loadBalancer.getGatewayEndpointUrls().toString().contains(SECOND_URL));
            // Each ProbeTask is run directly on the test thread, so it has finished before the
            // clients below are created.
            gateway.new ProbeTask(firstUrl).run();
            gateway.new ProbeTask(SECOND_URL).run();

            MessageBroker secondBroker = MessageBroker.getMessageBroker("backend2");
            // Each of the three new clients must land on the second backend and never on the
            // first.
            for (int i = 0; i < 3; i++)
            {
                EdgeClient client = new EdgeClient();
                assertTrue(client.send(new AsyncMessage(), "chat") instanceof AcknowledgeMessage);
                assertNotNull(secondBroker.getFlexClientManager().getFlexClient(client.id, false));
                assertNull(backend.getFlexClientManager().getFlexClient(client.id, false));
                client.close();
            }
        }
        finally
        {
            first.setLoadCalculator(calculator);
        }
    }

    @Test(timeout = 30000)
    public void backendThatRefusesGatewaySessionsRefusesANewOne() throws Exception
    {
        GatewayEndpoint endpoint = (GatewayEndpoint)backend.getEndpoint("my-gateway");
        // flipAcceptGatewaySessions toggles the setting; the finally block flips it back, and a
        // check after the block confirms the endpoint accepts sessions again.
        GatewayEndpointControl control = new GatewayEndpointControl(endpoint, null);
        control.flipAcceptGatewaySessions();
        EdgeClient client = new EdgeClient();
        try
        {
            assertFalse(control.getAcceptGatewaySessions());
            try
            {
                // A chunk handed straight to the endpoint's protocol handler is refused with
                // MessageException number 13806.
                endpoint.getProtocolHandler(null).processReceivedMessageChunk(amf(new AsyncMessage()));
                fail();
            }
            catch (MessageException e)
            {
                assertEquals(13806, e.getNumber());
            }
            // Through the edge, the refusal comes back as an ErrorMessage reply rather than an
            // exception, and no FlexClient is created at the backend.
            assertTrue(client.send(new AsyncMessage(), "chat") instanceof ErrorMessage);
            assertNull(backend.getFlexClientManager().getFlexClient(client.id, false));
        }
        finally
        {
            control.flipAcceptGatewaySessions();
            client.close();
        }
        assertTrue(endpoint.getAcceptGatewaySessions());
    }

    @Test(timeout = 30000)
    public void backendThatDropsIsReconnected() throws Exception
    {
        String url = "amfsocket://127.0.0.1:9807";
        // A port nothing listens on, per the comment below, so connecting to it fails.
        String down = "amfsocket://127.0.0.1:9827";
        EdgeClient client = new EdgeClient();
        try
        {
            assertTrue(client.send(new AsyncMessage(), "chat") instanceof AcknowledgeMessage);
            FlexSession dropped = backend.getFlexClientManager().getFlexClient(client.id, false).getFlexSessions().get(0);
            FlexSession atEdge = MessageBroker.getMessageBroker("edge").getFlexClientManager().getFlexClient(client.id, false).getFlexSessions().get(0);
            // Invalidating the backend session closes the gateway connection; the edge should then
            // end the client's session there too.
            dropped.invalidate();
            // The edge learns of the closed connection and ends the client's session there.
            for (int i = 0; i < 50 && atEdge.isValid(); i++)
                Thread.sleep(100);
            assertFalse(atEdge.isValid());
            // While the backend cannot be reached (its url is stood in by a port nothing listens
            // on), a request fails at once.
            gateway.loadBalancer.addGatewayEndpoint(down);
            // The unreachable url is added before the working one is removed, so the balancer
            // always holds at least one url.
            gateway.loadBalancer.removeGatewayEndpoint(url);
            try
            {
                client.send(new AsyncMessage(), "chat");
                fail();
            }
            catch (MessageException e)
            {
                // The error reply's root cause is the failed connect, which this client cannot create.
                assertTrue(e.getMessage(), e.getMessage().contains("ExecutionException"));
            }

            gateway.loadBalancer.addGatewayEndpoint(url);
            gateway.loadBalancer.removeGatewayEndpoint(down);
            // With the working url back, the request succeeds and the backend has created a new
            // session for the client.
            assertTrue(client.send(new AsyncMessage(), "chat") instanceof AcknowledgeMessage);
            FlexSession again = backend.getFlexClientManager().getFlexClient(client.id, false).getFlexSessions().get(0);
            assertNotSame(dropped, again);
            assertTrue(again.isValid());
        }
        finally
        {
            // Repeats the restore so a failed assertion never leaves the unreachable url in place
            // for later tests.
            gateway.loadBalancer.addGatewayEndpoint(url);
            gateway.loadBalancer.removeGatewayEndpoint(down);
            client.close();
        }
    }

    @Test
    public void requestBeforeTheFirstConnectFails()
    {
        try
        {
            // A GatewayService that has never connected refuses any request with MessageException
            // number 13808.
            new GatewayService().in(new MessageContext());
            fail();
        }
        catch (MessageException e)
        {
            assertEquals(13808, e.getNumber());
        }
    }

    //--------------------------------------------------------------------------

    private static byte[] amf(Message message) throws Exception
    {
        // Serializes the message with Amf3Output into the byte form the protocol handler accepts
        // as a received chunk.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output out = new Amf3Output(new SerializationContext());
        out.setOutputStream(bytes);
        out.writeObject(message);
        return bytes.toByteArray();
    }

    /**
     * A client of the edge: it pings for its FlexClient id and may open a stream for pushes.
     */
    private static class EdgeClient
    {
        /**
         * One connection carries requests and their replies; pushes use the separate stream
         * connection.
         */
        final NioHttpClient requests = new NioHttpClient("127.0.0.1", EDGE_PORT);
        final String id;
        NioHttpClient stream;

        EdgeClient() throws Exception
        {
            // The ping returns the FlexClient id that send puts in every message's header.
            id = requests.ping(PATH, false);
        }

        void openStream() throws Exception
        {
            stream = new NioHttpClient("127.0.0.1", EDGE_PORT);
            // The stream is opened with the request connection's cookie and the client id, so the
            // edge ties it to the same client.
            stream.open(PATH, requests.cookie, id, false);
        }

        Message send(Message message, String destination) throws Exception
        {
            message.setDestination(destination);
            message.setHeader(Message.FLEX_CLIENT_ID_HEADER, id);
            // Returns the first message of the reply.
            return (Message)requests.send(PATH, false, message)[0];
        }

        void close() throws Exception
        {
            // The stream is null if openStream was never called, hence the check.
            requests.close();
            if (stream != null)
                stream.close();
        }
    }
}
