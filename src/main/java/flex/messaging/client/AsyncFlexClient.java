package flex.messaging.client;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.filters.AsyncMessageFilterChain;
import flex.messaging.filters.SyncMessageFilterChain;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.Iterator;
import java.util.List;

public class AsyncFlexClient extends FlexClient
{
    private final AsyncMessageFilterChain asyncFilterChain;
    private final SyncMessageFilterChain syncFilterChain;

    //--------------------------------------------------------------------------
    //
    // Public Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a <code>AsyncFlexClient</code> instance belonging to the specified <code>FlexClientManager</code>.
     * 
     * @param cm Owning <code>FlexClientManager</code>.
     */
    public AsyncFlexClient(AsyncFlexClientManager cm)
    {
        this(cm, UUIDUtils.createUUID());
    }
    
    /**
     * Constructs a <code>AsyncFlexClient</code> instance belonging to the
     * specified <code>FlexClientManager</code> with the specified Id.
     * 
     * @param cm Owning <code>FlexClientManager</code>.
     * @param id the Id for the client.
     */
    public AsyncFlexClient(AsyncFlexClientManager cm, String id)
    {
        super(cm, id);

        // Empty chains are stored as null so flush can skip filtering with one check. The broker
        // must be an AsyncMessageBroker or the cast fails.
        AsyncMessageFilterChain async = ((AsyncMessageBroker)cm.getMessageBroker()).getAsyncMessageFilterChain();
        asyncFilterChain = async.isEmpty() ? null : async;
        SyncMessageFilterChain sync = ((AsyncMessageBroker)cm.getMessageBroker()).getSyncMessageFilterChain();
        syncFilterChain = sync.isEmpty() ? null : sync;
    }

    /**
     * Flushes the queue using the queue processor. Each outbound queue is
     * specific to an endpoint, so each queue has an associated endpoint, a
     * list of messages and a queue processor which pushes the messages to the
     * Flex client.
     * 
     * @param queue the FlexClient.EndpointQueue for a single endpoint associated with the FlexClient
     * @param client the MessageClient for this flushing request if this flush is happening as a result of a polling request from a subscribed MessageClient
     * @param updateLastUse passed by the library's flush paths; last use moves whenever something is left to deliver, whatever its value
     * @return a FlushResult containing the messages that need to be delivered or null if none.
     */
    protected FlushResult internalFlush(FlexClient.EndpointQueue queue, MessageClient client, boolean updateLastUse)
    {
        try
        {
            // The push session is set on the thread so the processor and filters see it during
            // this flush.
            if (queue.pushSession != null)
                FlexContext.setThreadLocalSession(queue.pushSession); 

            // "client" is the polling MessageClient, if any
            FlushResult flushResult = (client == null? queue.processor.flush(queue.messages) : queue.processor.flush(client, queue.messages));
            shutdownQueue(queue);

            List<Message> messages = flushResult != null ? flushResult.getMessages() : null;

            if (messages != null && !messages.isEmpty())
            {
                // Socket server endpoints use the async chain, where null means drop. All other
                // endpoints use the sync chain, where false means drop.
                if (queue.endpoint instanceof BaseSocketServerEndpoint)
                {
                    if(asyncFilterChain != null)
                    {
                        // Dropped messages are removed through the iterator from the flush
                        // result's list, so that list must support removal. Every message must be
                        // an AsyncMessage or the cast throws.
                        for (Iterator<Message> iter=messages.iterator(); iter.hasNext(); )
                        {
                            if (asyncFilterChain.filterPush((AsyncMessage)iter.next(), this, queue.endpoint) == null)
                                iter.remove();
                        }
                        
                        // At least one message was not filtered out, so update the last use timestamp.
                        if (!messages.isEmpty())
                        {
                            // Last use moves only when something is left to deliver. Without
                            // filters, any non-empty result counts.
                            updateLastUse();
                        }
                    }
                    else
                    {
                        // No server push filters registered.
                        updateLastUse();
                    }
                }
                else
                {
                    // Other endpoints go through the sync filter chain.
                    if(syncFilterChain != null)
                    {
                        for (Iterator<Message> iter=messages.iterator(); iter.hasNext(); )
                        {
                            if(!syncFilterChain.filterPush((AsyncMessage)iter.next(), this, queue.endpoint))
                                iter.remove();
                        }
                        
                        // At least one message was not filtered out, so update the last use timestamp.
                        if (!messages.isEmpty())
                        {
                            updateLastUse();
                        }
                    }
                    else
                    {
                        // No server push filters registered.
                        updateLastUse();
                    }
                }
            }

            return flushResult;
        }
        catch (RuntimeException e)
        {
            // The failure is logged and rethrown so callers still see it.
            if (Log.isError())
                Log.getLogger("Client.FlexClient").error("Failed to flush an outbound queue for FlexClient '" + getId() + "'.", e);
            throw e;            
        }
    }
}
