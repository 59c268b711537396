/*
 * Checks that message filters registered through MessagingConfiguration run in their configured
 * order, that addFirst puts a filter ahead of them, and that a push a sync filter stops is never
 * delivered. Filters created by the library are built from a class name, so they can only report
 * through the static trail list, which clearTrail empties before each test. In the async test, the
 * context runs in through the filters to a Step acting as the service, whose doOut sends it back
 * out through the filters in reverse and on to the endpoint Step. The last test calls
 * AsyncFlexClient.directFlush on a queue holding a kept and a dropped message, and checks that
 * only the kept one reaches the session.
 */
package flex.messaging.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.MessageClient;
import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.client.AsyncFlexClient;
import flex.messaging.client.AsyncFlexClientManager;
import flex.messaging.client.FlexClient;
import flex.messaging.client.FlexClientOutboundQueueProcessor;
import flex.messaging.client.FlushResult;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.FlexClientSettings;
import flex.messaging.config.MessageFilterSettings;
import flex.messaging.config.MessageFilterSettings.FilterType;
import flex.messaging.config.MessagingConfiguration;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Filters configured through the library run in order, addFirst puts a filter ahead of them, and
 * a push that a filter drops is not delivered, also on the library's own flush path.
 */
public class FilterChainTest
{
    /** What the filters and pipeline steps saw, in order; the library creates the filters. */
    static final List<String> trail = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void clearTrail()
    {
        // The list is static and filled by library-created filters, so entries from the previous
        // test would otherwise still be in it.
        trail.clear();
    }

    @Test
    public void asyncFiltersRunInOrderInAndBackOut() throws Exception
    {
        // Each test builds its own broker, so filters configured in one test never reach another.
        AsyncMessageBroker broker = new AsyncMessageBroker(false);
        // "a" is configured before "b", and the expected trail lists "a" first, so the chain keeps
        // configuration order.
        configure(broker, "a", FilterType.ASYNC);
        configure(broker, "b", FilterType.ASYNC);
        AsyncMessageFilterChain chain = broker.getAsyncMessageFilterChain();
        // addFirst places "first" ahead of the filters configured by the library, as the expected
        // trail shows.
        chain.addFirst(asyncFilter("first"));
        // The endpoint Step has no back target; it only records its name when the reply leaves the
        // chain.
        chain.setPrev(new Step("endpoint", null));
        // The service Step's back target is the chain itself, so its in() turns the context around
        // with doOut(chain) and the out pass runs; without it, no "out" entries would appear.
        chain.setNext(new Step("service", chain));

        MessageContext context = new MessageContext();
        context.setRequestMessage(new AsyncMessage());
        // Trace: first, a and b record "in", the service Step records "service" and calls doOut,
        // then b, a and first record "out", and the endpoint Step's out() records "endpoint".
        context.doIn(chain);

        assertEquals(Arrays.asList("in first", "in a", "in b", "service", "out b", "out a", "out first", "endpoint"), trail);
    }

    @Test
    public void syncFiltersRunInOrderAndADroppedPushIsNotDelivered() throws Exception
    {
        AsyncMessageBroker broker = new AsyncMessageBroker(false);
        configure(broker, "a", FilterType.SYNC);
        configure(broker, "b", FilterType.SYNC);
        SyncMessageFilterChain chain = broker.getSyncMessageFilterChain();
        chain.addFirst(syncFilter("first"));

        // A message without the drop header is passed on by every filter, so all three record and
        // filterPush returns true.
        assertTrue(chain.filterPush(new AsyncMessage(), null, null));
        assertEquals(Arrays.asList("first", "a", "b"), trail);

        trail.clear();
        // "first" records and then stops the dropped message, so "a" and "b" never run and the
        // chain returns false.
        assertFalse(chain.filterPush(dropped(), null, null));
        assertEquals(Arrays.asList("first"), trail);
    }

    @Test
    public void theLibraryPushPathFiltersPushes() throws Exception
    {
        AsyncMessageBroker broker = new AsyncMessageBroker(false);
        // The broker is given FlexClientSettings before the client manager and client are built on
        // it.
        broker.setFlexClientSettings(new FlexClientSettings());
        // Only one sync filter is configured, through the library, so any message that goes
        // missing can only have been stopped by "a".
        configure(broker, "a", FilterType.SYNC);
        FlushingClient client = new FlushingClient(new AsyncFlexClientManager(false, broker));

        AsyncMessage kept = new AsyncMessage();
        FlexClient.EndpointQueue queue = new FlexClient.EndpointQueue();
        queue.endpointId = "e";
        // The processor hands out every queued message, so the only thing that can stop the
        // dropped one is the filter.
        queue.processor = new PassThroughProcessor();
        queue.messages = new ArrayList<Message>(Arrays.asList(kept, dropped()));
        RecordingSession session = new RecordingSession();
        // The session reports push support, so directFlush pushes to it directly, as the
        // FlushingClient comment describes.
        queue.pushSession = session;

        client.push(queue);

        assertEquals(Arrays.asList(kept), session.pushed);
    }

    //--------------------------------------------------------------------------
    //
    // Helpers
    //
    //--------------------------------------------------------------------------

    /** Adds a recording filter the way services-config.xml does, through the library. */
    private static void configure(AsyncMessageBroker broker, String id, FilterType type) throws Exception
    {
        // Each call uses a fresh MessagingConfiguration holding a single setting, so exactly one
        // filter is created per call.
        MessageFilterSettings settings = new MessageFilterSettings();
        settings.setId(id);
        // ASYNC selects the recording async filter, and any other type selects the recording sync
        // filter.
        settings.setClassName(type == FilterType.ASYNC ? RecordingAsyncFilter.class.getName() : RecordingSyncFilter.class.getName());
        settings.setFilterType(type);
        MessagingConfiguration config = new MessagingConfiguration();
        config.addMessageFilterSettings(settings);
        // createMessageFilters is looked up by reflection with setAccessible, so the call reaches
        // it whatever its access; it instantiates the named class and registers it with the
        // broker.
        Method create = MessagingConfiguration.class.getDeclaredMethod("createMessageFilters", MessageBroker.class);
        create.setAccessible(true);
        create.invoke(config, broker);
    }

    /**
     * Builds the filter directly instead of through the library; the properties are null because
     * initialize ignores them.
     */
    private static RecordingAsyncFilter asyncFilter(String id)
    {
        RecordingAsyncFilter filter = new RecordingAsyncFilter();
        filter.initialize(id, null);
        return filter;
    }

    private static RecordingSyncFilter syncFilter(String id)
    {
        RecordingSyncFilter filter = new RecordingSyncFilter();
        filter.initialize(id, null);
        return filter;
    }

    /**
     * RecordingSyncFilter only checks that the header exists, so its Boolean value plays no part.
     */
    private static AsyncMessage dropped()
    {
        AsyncMessage message = new AsyncMessage();
        message.setHeader("drop", Boolean.TRUE);
        return message;
    }

    public static class RecordingAsyncFilter extends BaseAsyncMessageFilter
    {
        private String id;

        /**
         * Given the settings id when the library creates the filter, or the id passed to
         * asyncFilter and syncFilter.
         */
        public void initialize(String id, ConfigMap properties)
        {
            this.id = id;
        }

        public void in(MessageContext context)
        {
            // Recording before super.in means entries appear in the order the filters are entered.
            trail.add("in " + id);
            super.in(context);
        }

        public void out(MessageContext context)
        {
            // Recording before super.out gives out entries in reverse chain order, last filter
            // first.
            trail.add("out " + id);
            super.out(context);
        }
    }

    /** Passes a push on unless it carries a "drop" header. */
    public static class RecordingSyncFilter extends BaseSyncMessageFilter
    {
        private String id;

        public void initialize(String id, ConfigMap properties)
        {
            this.id = id;
        }

        /**
         * Not calling context.filterPush ends the chain for this message, so later filters never
         * see it and the chain reports false.
         */
        public void filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint, SyncMessageFilterContext context)
        {
            trail.add(id);
            if (!message.headerExists("drop"))
                context.filterPush(message, flexClient, endpoint);
        }
    }

    /** A pipeline end: records its name; sends the reply back to its target when one is set. */
    static class Step implements MessageHandler
    {
        private final String name;
        private final MessageHandler back;

        Step(String name, MessageHandler back)
        {
            this.name = name;
            this.back = back;
        }

        public void in(MessageContext context)
        {
            trail.add(name);
            // Hands the context to the back target's out processing; for the service Step this is
            // the chain, which starts the out pass.
            context.doOut(back);
        }

        public void out(MessageContext context)
        {
            // Reached for the endpoint Step as the context leaves the chain, which makes
            // "endpoint" the last entry.
            trail.add(name);
        }

        /**
         * The neighbour accessors return null and the setters ignore their values, so a Step is
         * always an end of the pipeline.
         */
        public MessageHandler getNext() { return null; }
        public void setNext(MessageHandler value) { }
        public MessageHandler getPrev() { return null; }
        public void setPrev(MessageHandler value) { }
    }

    /** Reaches the library's directFlush, which a push to a push-capable session takes. */
    static class FlushingClient extends AsyncFlexClient
    {
        FlushingClient(AsyncFlexClientManager manager)
        {
            super(manager, "client");
        }

        void push(FlexClient.EndpointQueue queue)
        {
            // Gives the test a way to call the library's directFlush.
            directFlush(queue);
        }
    }

    /** A push-capable session that records what reaches it. */
    static class RecordingSession extends FlexSession
    {
        /**
         * Filled by push in arrival order and compared with the kept message.
         */
        final List<Message> pushed = new ArrayList<Message>();

        public String getId()
        {
            return "session";
        }

        public boolean isPushSupported()
        {
            // Returning true makes a flush push messages to this session directly.
            return true;
        }

        public void push(Message message)
        {
            pushed.add(message);
        }
    }

    /** Hands every queued message out. */
    static class PassThroughProcessor extends FlexClientOutboundQueueProcessor
    {
        public FlushResult flush(MessageClient client, List<Message> queue)
        {
            FlushResult result = new FlushResult();
            // Copies the queue into the result and then clears it, so each message is handed out
            // once.
            result.setMessages(new ArrayList<Message>(queue));
            queue.clear();
            return result;
        }
    }
}
