package flex.messaging.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import flex.data.UpdateCollectionRange;
import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.MessageClient.SubscriptionInfo;
import flex.messaging.config.ThrottleSettings.Policy;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.messaging.ThrottleManager.ThrottleResult.Result;
import flex.testsupport.WebAppServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules outbound throttling and conflation rest on.
 */
public class OutboundQueueRulesTest
{
    /**
     * A subscription's limit is the lower non-zero one of the destination's max-client-frequency
     * and its own maxFrequency, and each subscription is counted by its own traffic.
     */
    @Test
    public void subscriptionFrequencyIsTheLowerNonZeroValueAndCountedAlone()
    {
        // A fresh processor gives the manager no earlier traffic to count.
        AdvancedOutboundQueueThrottleManager manager = new AdvancedOutboundQueueThrottleManager(new AdvancedOutboundQueueProcessor());
        manager.registerDestination("d", 4, Policy.BUFFER);
        // Subscriptions are told apart by subtopic, which message() below sets.
        manager.registerSubscription("d", new SubscriptionInfo(null, "low", 2));
        manager.registerSubscription("d", new SubscriptionInfo(null, "unset", 0));
        manager.registerSubscription("d", new SubscriptionInfo(null, "high", 9));
        // A destination limit of 0 means the destination sets no limit.
        manager.registerDestination("open", 0, Policy.BUFFER);
        manager.registerSubscription("open", new SubscriptionInfo(null, "low", 2));
        // min(4, 2) = 2.
        assertEquals(2, maxFrequency(manager, "d", "low"));
        // The subscription's 0 is ignored, leaving the destination's 4.
        assertEquals(4, maxFrequency(manager, "d", "unset"));
        // min(4, 9) = 4.
        assertEquals(4, maxFrequency(manager, "d", "high"));
        // An unregistered subtopic falls back to the destination's 4.
        assertEquals(4, maxFrequency(manager, "d", "unknown"));
        // The destination's 0 is ignored, leaving the subscription's 2.
        assertEquals(2, maxFrequency(manager, "open", "low"));

        // Two "low" messages fill its limit while "unset" traffic is not counted against it.
        for (String subtopic : new String[] {"low", "low", "unset", "unset", "unset"})
        {
            // Each message is checked first and then counted as sent, the order the processor
            // uses.
            assertEquals(Result.OK, manager.throttleOutgoingClientLevel(message("d", subtopic)).getResult());
            manager.updateMessageFrequencyOutgoingClientLevel(message("d", subtopic));
        }
        // A third "low" message passes its limit of 2, so it is buffered.
        assertEquals(Result.BUFFER, manager.throttleOutgoingClientLevel(message("d", "low")).getResult());
        // "unset" has 3 counted against its 4, so it still passes.
        assertEquals(Result.OK, manager.throttleOutgoingClientLevel(message("d", "unset")).getResult());
    }

    /**
     * Buffered updates of an item merge into one; a delete cancels a buffered create with its
     * updates, and is buffered behind an update of an item whose create was already sent.
     */
    @Test
    public void laterDataMessagesConflateBufferedOnes() throws Exception
    {
        // The returned URL is not used; the call has the web app up before "contacts" messages are
        // handled.
        WebAppServer.url("/");
        AdvancedOutboundQueueProcessor processor = new AdvancedOutboundQueueProcessor();
        // Results are read from bufferedAndConflatedMessages, not from this queue.
        List<Message> queue = new ArrayList<Message>();
        processor.addConflatedMessage(queue, data(DataMessage.CREATE_OPERATION, 1, "a"));
        processor.addConflatedMessage(queue, update(1, "name", "a", "b"));
        processor.addConflatedMessage(queue, update(1, "phone", "b", "c"));
        // The create plus one update merged from two.
        assertEquals(2, processor.bufferedAndConflatedMessages.size());
        DataMessage merged = (DataMessage)processor.bufferedAndConflatedMessages.get(1);
        // The merge joins the changed property names and keeps the first previous value ("a") and
        // the last new one ("c").
        assertArrayEquals(new Object[] {new Object[] {"name", "phone"}, "a", "c"}, (Object[])merged.getBody());

        // The delete removes the buffered create with its updates, and is not buffered itself.
        processor.addConflatedMessage(queue, data(DataMessage.DELETE_OPERATION, 1, "c"));
        assertEquals(Collections.emptyList(), processor.bufferedAndConflatedMessages);

        // Item 2 has no buffered create, so its delete cannot cancel anything.
        processor.addConflatedMessage(queue, update(2, "name", "x", "y"));
        processor.addConflatedMessage(queue, data(DataMessage.DELETE_OPERATION, 2, "y"));
        // The update and the delete are both kept, in that order.
        assertEquals(2, processor.bufferedAndConflatedMessages.size());
    }

    /**
     * A delete from a collection cancels only the items it shares with a buffered insert into it.
     */
    @Test
    public void collectionDeleteCancelsItsItemsOfABufferedInsert() throws Exception
    {
        WebAppServer.url("/");
        AdvancedOutboundQueueProcessor processor = new AdvancedOutboundQueueProcessor();
        List<Message> queue = new ArrayList<Message>();
        // Type 0 inserts "a" and "b"; type 1 on the next line deletes "a".
        processor.addConflatedMessage(queue, collection(0, "a", "b"));
        processor.addConflatedMessage(queue, collection(1, "a"));
        // The delete is absorbed into the buffered insert rather than being queued beside it.
        assertEquals(1, processor.bufferedAndConflatedMessages.size());
        Object range = ((Object[])processor.bufferedAndConflatedMessages.get(0).getBody())[0];
        // Only the identity the delete did not share is left.
        assertArrayEquals(new Object[] {"b"}, ((UpdateCollectionRange)range).identities);
    }

    private static int maxFrequency(AdvancedOutboundQueueThrottleManager manager, String destination, String subtopic)
    {
        return manager.destinationFrequencies.get(destination).getMaxFrequency(message(destination, subtopic));
    }

    /**
     * The subtopic header selects which registered subscription a message counts against.
     */
    private static Message message(String destination, String subtopic)
    {
        AsyncMessage message = new AsyncMessage();
        message.setDestination(destination);
        message.setHeader(AsyncMessage.SUBTOPIC_HEADER_NAME, subtopic);
        return message;
    }

    /**
     * A data message of the shipped "contacts" destination about the contact with the given id.
     */
    private static DataMessage data(int operation, int id, Object body)
    {
        DataMessage message = new DataMessage();
        message.setDestination("contacts");
        message.setOperation(operation);
        message.setIdentity(Collections.singletonMap("id", id));
        message.setBody(body);
        return message;
    }

    /**
     * An update collection message of the "contacts" fill with one range of the given type.
     */
    private static UpdateCollectionMessage collection(int updateType, Object... identities)
    {
        UpdateCollectionRange range = new UpdateCollectionRange();
        range.updateType = updateType;
        range.identities = identities;
        UpdateCollectionMessage message = new UpdateCollectionMessage();
        message.setDestination("contacts");
        // Both collection messages need the same collection id for conflation to match them.
        message.setCollectionId(new Object[] {"fill"});
        message.setBody(new Object[] {range});
        return message;
    }

    private static DataMessage update(int id, String change, Object previous, Object next)
    {
        // An update body holds the changed property names, the previous value and the new value.
        return data(DataMessage.UPDATE_OPERATION, id, new Object[] {new Object[] {change}, previous, next});
    }
}
