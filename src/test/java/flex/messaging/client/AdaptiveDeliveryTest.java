package flex.messaging.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.MessageBroker;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.WebAppServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

/**
 * Outbound throttling, adaptive frequency and the queue limit, run by clients of the shipped
 * "throttled-chat" and "feed" destinations over the polling AMF channels.
 */
public class AdaptiveDeliveryTest
{
    /**
     * The header the server sets on polled messages to open ("start") and close ("stop_;_<rate>")
     * an adaptive measuring window.
     */
    private static final String HEADER = AdvancedOutboundQueueAdaptiveManager.ADAPTIVE_FREQUENCY_HEADER;

    /**
     * throttled-chat buffers what passes 4 messages a second to a client and delivers it later; a
     * subscription asking for 2 a second gets 2.
     */
    @Test(timeout = 60000)
    public void throttledDestinationBuffersOverTheClientFrequency() throws Exception
    {
        // No DSMaxFrequency header, so only the destination's limit of 4 a second applies to this
        // subscription.
        Client plain = new Client("/messagebroker/amfpolling", "throttled-chat", null);
        // Asks for 2 a second, below the destination's 4, so 2 is this subscription's limit.
        Client slow = new Client("/messagebroker/amfpolling", "throttled-chat", 2);
        try
        {
            // Eight messages are twice the destination's limit, so half of them must be buffered
            // for the plain client.
            for (int i = 0; i < 8; i++)
                plain.publish("m" + i);
            // Polled at once, within the first second: plain gets its limit of 4 and slow gets its
            // 2.
            List<Object> a = plain.poll();
            List<Object> b = slow.poll();
            assertEquals(4, a.size());
            assertEquals(2, b.size());
            // Polls until the buffer drains; the test timeout bounds the loop if delivery stalls.
            while (a.size() < 8)
            {
                Thread.sleep(100);
                a.addAll(plain.poll());
                b.addAll(slow.poll());
            }
            // The slower subscription is still behind when the other one has everything.
            assertTrue(b.toString(), b.size() < 8);
            while (b.size() < 8)
            {
                Thread.sleep(100);
                b.addAll(slow.poll());
            }
            // Buffered messages must come out in publish order, not only all of them.
            List<Object> all = Arrays.<Object>asList("m0", "m1", "m2", "m3", "m4", "m5", "m6", "m7");
            assertEquals(all, a);
            assertEquals(all, b);
        }
        finally
        {
            // Both subscriptions are removed even when an assertion fails, so no later test
            // inherits them.
            plain.close();
            slow.close();
        }
    }

    /**
     * The server opens a measuring window with "start" and closes it with "stop_;_rate"; while the
     * client keeps up the rate grows, and after the client answers _DSAF that it fell behind the
     * next window lowers it.
     */
    @Test(timeout = 60000)
    public void adaptiveFrequencyFollowsTheClientsAnswer() throws Exception
    {
        // The adaptive polling channel, whose processor carries the adaptive manager read below.
        Client client = new Client("/messagebroker/amfpollingadaptive", "feed", null);
        try
        {
            // Sixteen messages keep traffic flowing for at least two measuring windows.
            for (int i = 0; i < 16; i++)
                client.publish("m" + i);
            List<String> headers = new ArrayList<String>();
            List<Integer> frequencies = new ArrayList<Integer>();
            // Stops after two windows have closed; the test timeout bounds the loop.
            while (frequencies.size() < 2)
            {
                for (Message m : client.pollMessages())
                {
                    String header = (String)m.getHeader(HEADER);
                    headers.add(header);
                    // Most messages carry no header, so null has to be allowed.
                    if (header != null && header.startsWith("stop_;_"))
                    {
                        // The rate is read as soon as the window closes, before the _DSAF answer
                        // below is sent.
                        frequencies.add(client.processor().adaptiveManager.getCurrentFrequency());
                        // The client reports receiving 1 message a second fewer than sent.
                        Object reply = client.send(client.message(new AcknowledgeMessage(), "_DSAF", "1"));
                        assertTrue(String.valueOf(reply), !(reply instanceof ErrorMessage));
                    }
                }
                Thread.sleep(100);
            }
            // The first message seen must be the one opening the first window.
            assertEquals(headers.toString(), "start", headers.get(0));
            // The step size is 2: the first window raises the rate, the answered one lowers it.
            assertTrue(frequencies.toString(), frequencies.get(0) > 2);
            assertTrue(frequencies.toString(), frequencies.get(1) < frequencies.get(0));
        }
        finally
        {
            client.close();
        }
    }

    /**
     * A client with more than 10 messages waiting on my-polling-amf-limited loses its subscription
     * and is told why.
     */
    @Test(timeout = 60000)
    public void clientPastTheQueueLimitLosesItsSubscription() throws Exception
    {
        // This channel caps a client's waiting messages at 10.
        Client client = new Client("/messagebroker/amfpollinglimited", "feed", null);
        try
        {
            // Eleven messages are one more than the limit of 10.
            for (int i = 0; i < 11; i++)
                client.publish("m" + i);
            List<Message> messages = client.pollMessages();
            // The first 10 bodies arrive, then the fault and the invalidate command: 10 + 2 = 12.
            // The 11th message is never delivered.
            assertEquals(12, messages.size());
            assertEquals("m9", messages.get(9).getBody());
            String fault = ((ErrorMessage)messages.get(10)).faultString;
            assertTrue(fault, fault.contains("max-queue-size limit of 10"));
            assertEquals(CommandMessage.SUBSCRIPTION_INVALIDATE_OPERATION, ((CommandMessage)messages.get(11)).getOperation());
            // After the invalidation the client has no subscription, so a later publish reaches no
            // one.
            client.publish("later");
            assertEquals(0, client.pollMessages().size());
        }
        finally
        {
            client.close();
        }
    }

    /**
     * A client of one destination over one channel: it pings for its FlexClient id, subscribes
     * (with a DSMaxFrequency header when given), publishes and polls.
     */
    private static class Client
    {
        final AMFConnection connection;
        final Object flexClientId;
        /**
         * One id for every message this Client sends, so the server ties them all to one
         * subscription.
         */
        final String clientId = UUIDUtils.createUUID();
        final String destination;

        Client(String path, String destination, Integer maxFrequency) throws Exception
        {
            this.destination = destination;
            connection = WebAppServer.connect(path);
            // The ping must come first: message() stamps each message with this FlexClient id.
            flexClientId = WebAppServer.ping(connection);
            CommandMessage subscribe = message(new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION), destination, null);
            // The header is left off entirely when no frequency is given, rather than being sent
            // as zero.
            if (maxFrequency != null)
                subscribe.setHeader("DSMaxFrequency", maxFrequency);
            Object reply = send(subscribe);
            assertTrue(String.valueOf(reply), !(reply instanceof ErrorMessage));
        }

        <M extends Message> M message(M m, String destination, Object body)
        {
            m.setDestination(destination);
            m.setClientId(clientId);
            m.setBody(body);
            m.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
            return m;
        }

        Object send(Message m) throws Exception
        {
            return WebAppServer.send(connection, m);
        }

        void publish(Object body) throws Exception
        {
            send(message(new AsyncMessage(), destination, body));
        }

        List<Message> pollMessages() throws Exception
        {
            // A poll reply body may be an array or a collection; any other body, null included,
            // gives an empty list.
            Object body = ((Message)send(message(new CommandMessage(CommandMessage.POLL_OPERATION), destination, null))).getBody();
            List<Message> messages = new ArrayList<Message>();
            if (body instanceof Object[])
                body = Arrays.asList((Object[])body);
            if (body instanceof Collection)
                messages.addAll((Collection<Message>)body);
            return messages;
        }

        /**
         * Polls and returns the bodies of the messages.
         */
        List<Object> poll() throws Exception
        {
            List<Object> bodies = new ArrayList<Object>();
            for (Message m : pollMessages())
                bodies.add(m.getBody());
            return bodies;
        }

        AdvancedOutboundQueueProcessor processor()
        {
            // Reads the FlexClient from the broker in this JVM, so it only works with the server
            // running in-process.
            FlexClient flexClient = MessageBroker.getMessageBroker(null).getFlexClientManager().getFlexClient((String)flexClientId);
            // The cast holds only for a client on the "my-polling-amf-adaptive" channel.
            return (AdvancedOutboundQueueProcessor)flexClient.getOutboundQueueProcessor("my-polling-amf-adaptive");
        }

        void close() throws Exception
        {
            // Unsubscribes over the connection before closing it.
            send(message(new CommandMessage(CommandMessage.UNSUBSCRIBE_OPERATION), destination, null));
            connection.close();
        }
    }
}
