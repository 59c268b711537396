/*
 * Two tests drive a running broker over HTTP through NioHttpClient: one client socket carries
 * requests and their replies, and another holds the open stream that pushes arrive on. The
 * remaining tests exercise ReliableSequence directly. In those tests, messages are put on the
 * queues and the sequence numbers it assigns, releases or re-sends are read back through fillGaps,
 * ack, nextRequest and getAllQueuedOutboundMessages. The send helper stamps every request with the
 * FlexClient id from the ping and, when given, with DSSeqId and DSSeqNum.
 */
package flex.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.NioHttpClient;

import java.util.Arrays;

import org.junit.Test;

/**
 * Reliable messaging on the shipped destination "reliable-chat" over the streaming AMF channel: a
 * client creates a sequence, its requests are ordered and acknowledged, its pushes are numbered,
 * and after it reconnects the server re-sends what it had not acknowledged; then the rules of
 * ReliableSequence and the refusal of an unknown sequence.
 */
public class ReliableMessagingTest
{
    /**
     * Every request and every stream open uses this one endpoint path.
     */
    private static final String AMF = "/nioamfstream";

    @Test(timeout = 60000)
    public void sequenceOrdersRequestsAndResendsUnackedAfterReconnect() throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        NioHttpClient stream = new NioHttpClient("127.0.0.1");
        try
        {
            // The ping returns the FlexClient id and sets the session cookie that the stream and
            // all later requests share.
            String flexClientId = client.ping(AMF, false);
            String streamId = stream.open(AMF, client.cookie, flexClientId, false);

            ReliabilityMessage create = new ReliabilityMessage();
            create.setHeader("DSEndpoint", "my-streaming-amf");
            // A ReliabilityMessage sent to "_DSRM" creates the sequence, and the body of its reply
            // is the new sequence id.
            String seqId = (String)send(client, create, "_DSRM", flexClientId, null, null).getBody();

            String clientId = UUIDUtils.createUUID();
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setClientId(clientId);
            // The subscribe is sequence number 0, and its reply carries the same DSSeqId back.
            assertEquals(seqId, send(client, subscribe, "reliable-chat", flexClientId, seqId, 0).getHeader("DSSeqId"));

            // Unsequenced: refused. Request 2 before 1: held until 1 comes, then both go, in order.
            assertError(13752, send(client, publish("x", clientId), "reliable-chat", flexClientId, null, null));
            AsyncMessage two = publish("two", clientId);
            // Number 2 arrives before number 1 exists, so the server holds it and names the held
            // message's id in DSSeqReplyPending.
            assertEquals(two.getMessageId(), send(client, two, "reliable-chat", flexClientId, seqId, 2).getHeader("DSSeqReplyPending"));
            // Once number 1 arrives, it and the held number 2 are processed together, and the
            // reply is marked with DSSeqBatch.
            assertEquals(Boolean.TRUE, send(client, publish("one", clientId), "reliable-chat", flexClientId, seqId, 1).getHeader("DSSeqBatch"));
            send(client, publish("three", clientId), "reliable-chat", flexClientId, seqId, 3);
            send(client, publish("four", clientId), "reliable-chat", flexClientId, seqId, 4);
            String[] bodies = {"one", "two", "three", "four"};
            // Push numbers must rise strictly, so each one is compared with the number seen before
            // it.
            int last = 0;
            for (String body : bodies)
            {
                Message push = stream.readPush(false);
                assertEquals(body, push.getBody());
                assertEquals(seqId, push.getHeader("DSSeqId"));
                int seqNum = (Integer)push.getHeader("DSSeqNum");
                assertTrue(seqNum > last);
                last = seqNum;
                // Window 3: acks are asked for on the second and the fourth push.
                assertEquals(body.equals("two") || body.equals("four") ? Boolean.TRUE : null, push.getHeader("DSReqSeqAck"));
            }

            // The client acknowledges 0 to 2 and closes its stream; "five" is published meanwhile.
            ReliabilityMessage ack = new ReliabilityMessage();
            ack.setOperation(2);
            // The ack is sent as operation 2, with the acknowledged ranges as pairs of first and
            // last numbers in DSSeqAck.
            ack.setHeader("DSSeqAck", new Object[] {new Object[] {0, 2}});
            send(client, ack, "_DSRM", flexClientId, seqId, null);
            NioHttpClient closer = new NioHttpClient("127.0.0.1");
            closer.cookie = client.cookie;
            // The close command goes over a separate connection that carries the same session
            // cookie, the stream id returned by open, and the FlexClient id as DSId.
            closer.post(AMF + "?command=close&streamId=" + streamId + "&version=1", ("DSId=" + flexClientId).getBytes("ASCII"));
            closer.close();
            stream.close();
            // "five" is published while no stream is open, so it cannot be pushed yet.
            send(client, publish("five", clientId), "reliable-chat", flexClientId, seqId, 5);

            // Reconnected: what was not acknowledged comes back in order, and "five" is pushed.
            stream = new NioHttpClient("127.0.0.1");
            stream.open(AMF, client.cookie, flexClientId, false);
            ReliabilityMessage connect = new ReliabilityMessage();
            connect.setOperation(1);
            // Operation 1 on the new stream returns in its reply body the pushes that were not
            // acknowledged.
            Object[] resent = (Object[])send(client, connect, "_DSRM", flexClientId, seqId, null).getBody();
            // Numbers 0 to 2 were acknowledged, so the re-sent messages are numbered 3 through 9
            // without gaps, and the first of them is the "two" push.
            assertEquals(7, resent.length);
            for (int i = 0; i < resent.length; i++)
                assertEquals(i + 3, ((Message)resent[i]).getHeader("DSSeqNum"));
            assertEquals("two", ((Message)resent[0]).getBody());
            Message five = stream.readPush(false);
            assertEquals("five", five.getBody());
            // "five" takes number 10, the next number after the re-sent ones.
            assertEquals(10, five.getHeader("DSSeqNum"));

            // The sequence ends with its FlexSession.
            AdvancedMessagingSupport service = (AdvancedMessagingSupport)MessageBroker.getMessageBroker(null)
                .getService("AdvancedMessagingSupport");
            assertNotNull(service.getReliableSequence(seqId));
            MessageBroker.getMessageBroker(null).getFlexClientManager().getFlexClient(flexClientId).getFlexSessions().get(0).invalidate();
            // Invalidating the FlexClient's first session removes the sequence from the service.
            assertNull(service.getReliableSequence(seqId));
        }
        finally
        {
            client.close();
            stream.close();
        }
    }

    @Test(timeout = 30000)
    public void messageWithUnknownSequenceIsRefused() throws Exception
    {
        NioHttpClient client = new NioHttpClient("127.0.0.1");
        try
        {
            String flexClientId = client.ping(AMF, false);
            // A freshly generated sequence id names no sequence, so the publish is refused with
            // error 13751. The unsequenced publish above gets 13752.
            assertError(13751, send(client, publish("x", null), "reliable-chat", flexClientId, UUIDUtils.createUUID(), 0));
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void selectiveAckReleasesHeadRangesAndGapsAreRefilled()
    {
        // Null is passed for the first four constructor arguments, and only the queue methods are
        // called on this sequence.
        ReliableSequence sequence = new ReliableSequence(null, null, null, null, 3);
        // Six pushes are numbered 0 to 5 in order, as the checks below rely on.
        for (int i = 0; i < 6; i++)
            sequence.enqueuePush(publish("m" + i, null));

        // Client has 0-1 and 4: the gap 2-3 is re-sent, and with fillTail also 5.
        Object[] selectiveAck = {new Object[] {0, 1}, new Object[] {4, 4}};
        assertSeqNums(sequence.fillGaps(selectiveAck, false), 2, 3);
        // fillTail also returns the messages after the last acknowledged range, so 5 is added
        // here.
        assertSeqNums(sequence.fillGaps(selectiveAck, true), 2, 3, 5);
        // Range pairs may arrive as lists.
        assertSeqNums(sequence.fillGaps(new Object[] {Arrays.asList(0, 1), Arrays.asList(4, 4)}, false), 2, 3);

        // Ranges release the messages at the head of the queue that they cover.
        sequence.ack(new Object[] {new Object[] {0, 2}});
        assertSeqNums(sequence.getAllQueuedOutboundMessages(), 3, 4, 5);
        // A range covering 0 to 5 leaves neither a gap nor a tail, and fillGaps returns null
        // rather than an empty array.
        assertNull(sequence.fillGaps(new Object[] {new Object[] {0, 5}}, true));
    }

    @Test
    public void requestsAreReleasedInSequenceOrder()
    {
        ReliableSequence sequence = new ReliableSequence(null, null, null, null, 3);
        Message second = seq(publish("b", null), 1);
        sequence.enqueueRequest(second);
        // Number 1 cannot be released while number 0 is missing, so nextRequest returns null.
        assertNull(sequence.nextRequest());
        Message first = seq(publish("a", null), 0);
        sequence.enqueueRequest(first);
        assertEquals(first, sequence.nextRequest());
        assertEquals(second, sequence.nextRequest());
        // A repeated request is dropped.
        sequence.enqueueRequest(seq(publish("a", null), 0));
        // Number 0 has already been released, so the repeated 0 is never handed out.
        assertNull(sequence.nextRequest());
        assertNull(sequence.nextRequest());
    }

    //--------------------------------------------------------------------------

    private static void assertSeqNums(Message[] messages, int... seqNums)
    {
        // The lengths are checked first so that the indexed loop cannot run past either array.
        assertEquals(seqNums.length, messages.length);
        for (int i = 0; i < seqNums.length; i++)
            assertEquals(seqNums[i], messages[i].getHeader("DSSeqNum"));
    }

    private static void assertError(int number, Message reply)
    {
        assertTrue(String.valueOf(reply), reply instanceof ErrorMessage);
        // The expected fault string is formatted from the same error number by MessageException,
        // so the test does not depend on the message wording.
        MessageException expected = new MessageException();
        expected.setMessage(number);
        assertEquals(expected.getMessage(), ((ErrorMessage)reply).faultString);
    }

    private static Message seq(Message m, int seqNum)
    {
        m.setHeader("DSSeqNum", seqNum);
        return m;
    }

    private static AsyncMessage publish(String body, String clientId)
    {
        AsyncMessage m = new AsyncMessage();
        m.setMessageId(UUIDUtils.createUUID());
        m.setBody(body);
        m.setClientId(clientId);
        return m;
    }

    /**
     * Sends a message with the FlexClient id and, when given, the sequence id and number, and
     * returns the reply.
     */
    private static Message send(NioHttpClient client, Message m, String destination, String flexClientId,
        String seqId, Integer seqNum) throws Exception
    {
        m.setDestination(destination);
        // A client id set by the caller is kept, so publishes carry the subscriber's id. Any other
        // message gets a fresh one.
        if (m.getClientId() == null)
            m.setClientId(UUIDUtils.createUUID());
        m.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        if (seqId != null)
            m.setHeader("DSSeqId", seqId);
        if (seqNum != null)
            m.setHeader("DSSeqNum", seqNum);
        // client.send returns an array of replies, and only the first one is used.
        return (Message)client.send(AMF, false, m)[0];
    }
}
