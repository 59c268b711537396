/*
 * Decides, on each flush of a FlexClient's outbound queue, which messages go out now, which are
 * held in a buffer for later flushes, which are merged or cancelled against held ones, and which
 * are dropped. flush first drains held messages that now pass destination-level throttling, then
 * client-level throttling, then the optional adaptive frequency check. It then sorts and walks the
 * outbound queue with the same checks. Data messages that must be conflated are also recorded in
 * per-destination maps keyed by item identity or collection id. Those maps let a delete cancel a
 * held create, successive updates merge, and insert and delete collection ranges cancel shared
 * identities. Sending a held message removes its map entries, and while anything stays held flush
 * asks to run again after one second.
 */
package flex.messaging.client;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.UpdateCollectionRange;
import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.endpoints.GatewayFlexSession;
import flex.messaging.log.Log;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.GatewayDestination;
import flex.messaging.services.messaging.ThrottleManager;
import flex.messaging.services.messaging.ThrottleManager.ThrottleResult;
import flex.messaging.services.messaging.ThrottleManager.ThrottleResult.Result;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Processes the outbound queue for a FlexClient. An outbound queue processor
 * is responsible for deciding if a queued Message should be flushed, conflated
 * or discarded. It is also responsible for buffering messages. For example,
 * if a queued message exceeds FlexClient configured throttle policy
 * {@link ThrottleSettings}, the message will be conflated or buffered depending
 * on the configured policy of the FlexClient associated to this instance of
 * {@link FlexClientOutboundQueueProcessor} processor.
 */
public class AdvancedOutboundQueueProcessor extends FlexClientOutboundQueueProcessor
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    public static final String LOG_CATEGORY_FLEXCLIENT = "Client.FlexClient";
    /**
     * The buffer and conflate categories are built by appending a suffix to this one, giving
     * "Transport.Throttle.Buffer" and "Transport.Throttle.Conflate".
     */
    public static final String LOG_CATEGORY_THROTTLE = "Transport.Throttle";
    public static final String LOG_CATEGORY_THROTTLE_BUFFER = LOG_CATEGORY_THROTTLE + ".Buffer";
    public static final String LOG_CATEGORY_THROTTLE_CONFLATE = LOG_CATEGORY_THROTTLE + ".Conflate";
    public static final String LOG_CATEGORY_MESSAGE_CLIENT = "Client.MessageClient";

    /**
     * This property is an optional boolean value (default is false) that
     * enables the adaptive frequency manager, which holds back outgoing
     * messages that exceed the current adaptive frequency limit.
     */
    public static final String PROPERTY_ADAPTIVE_FREQUENCY = "adaptive-frequency";

    /**
     * This property is an optional integer value that sets the step size used
     * by the adaptive frequency manager. It only has any meaning when
     * adaptive-frequency is set to true.
     * <p>
     * NOTE: the adaptive-frequency-step-size cannot be a negative number.
     * </p>
     * @see #PROPERTY_ADAPTIVE_FREQUENCY
     */
    public static final String PROPERTY_ADAPTIVE_FREQUENCY_STEP_SIZE = "adaptive-frequency-step-size";

    /**
     * This property is an optional integer value that controls the maximum
     * number of entries that can be on the outbound and buffered queues at a
     * time. If the limit is exceeded the MessageClient is invalidated.
     * A value of 0 means no limit.
     * <p>
     * NOTE: the max-queue-size cannot be a negative number.
     * </p>
     */
    public static final String PROPERTY_MAX_QUEUE_SIZE = "max-queue-size";

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    /** Default value for the adaptive frequency feature. */
    private static final boolean DEFAULT_ADAPTIVE_FREQUENCY = false;

    /** Default value for the adaptive frequency step size. */
    private static final int DEFAULT_ADAPTIVE_FREQUENCY_STEP_SIZE = 1;

    /** Default value for the maximum number of entries on an outbound queue */
    private static final int DEFAULT_MAX_QUEUE_SIZE = 0;

    /** A String of 4 spaces. */
    private static final String FOUR_SPACES = "    ";

    /**
     * Message code for the error sent to a MessageClient invalidated by maxQueueSizeReached; it is
     * filled with the client id, the queue limit and the offending message id.
     */
    private static final int ERR_MSG_CLIENT_UNSUBSCRIBE = 13700;

    /**
     * Wait time set on the FlushResult while messages remain in the buffer, so flushing repeats
     * until the buffer empties.
     */
    private static final int ONE_SECOND_MILLIS = 1000;

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    protected AdvancedOutboundQueueAdaptiveManager adaptiveManager;

    /**
     * Messages held across flushes, whether plain buffered or conflated. They count toward
     * max-queue-size together with the outbound queue. addBufferedMessage and
     * removeBufferedMessage lock on this list itself.
     */
    protected final List<Message> bufferedAndConflatedMessages = new ArrayList<Message>();

    /**
     * Held create messages, per destination id and then per item identity. Created on the first
     * create conflation and used so that a later delete can cancel the create before it is sent.
     */
    protected Map<String, Map<ItemIdentity, DataMessage>> allBufferedCreateMessages;

    /**
     * Held update messages, per destination id and then per item identity. A second update for an
     * item already here is merged into the stored message instead of being held separately.
     */
    protected Map<String, Map<ItemIdentity, DataMessage>> allBufferedUpdateMessages;

    /**
     * Held collection-update messages with insert ranges, per destination id and then per
     * collection id string from getCollectionIdString. A later delete range for the same
     * collection is matched against these.
     */
    protected Map<String, Map<Object, List<UpdateCollectionMessage>>> allBufferedInsertIntoCollectionMessages;

    /**
     * Counterpart of the insert map for delete ranges; a later insert range for the same
     * collection is matched against these.
     */
    protected Map<String, Map<Object, List<UpdateCollectionMessage>>> allBufferedDeleteFromCollectionMessages;

    /**
     * Zero means unlimited. initialize replaces it from config and turns negative values back into
     * zero.
     */
    protected int maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;

    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a new AdvancedOutboundQueueProcessor instance.
     */
    public AdvancedOutboundQueueProcessor()
    {
        super();
    }

    //--------------------------------------------------------------------------
    //
    // Public Inherited Methods
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // FlexClientOutboundQueueProcessor
    //----------------------------------

    /**
     * @exclude
     * {@inheritDoc}
     * Adds the message to the outbound queue if the max-queue-size limit
     * allows it; otherwise the MessageClient is invalidated.
     */
    public void add(List<Message> outboundQueue, Message message)
    {
        // The +1 counts the message being added. With a limit of 5, 2 held and 3 queued, 2 + 4 = 6
        // exceeds 5, so the message is not queued and its MessageClient is invalidated instead.
        if (isUnderMaxQueueSizeLimit(outboundQueue.size() + 1, message))
            outboundQueue.add(message);
        else
            maxQueueSizeReached(outboundQueue, message);
    }

    /**
     * @exclude
     * {@inheritDoc}
     * This method decides which Messages should be flushed, buffered or
     * conflated based on the destination and FlexClient throttle policies
     * and, if enabled, the adaptive frequency limit.
     */
    public FlushResult flush(MessageClient messageClient, List<Message> outboundQueue)
    {
        // The result collects drained held messages first, then queue messages that pass every
        // check.
        FlushResult flushResult = new FlushResult();
        List<Message> messagesToFlush = new ArrayList<Message>();

        // Check to see if we have any buffered messages we can flush
        List<Message> drainedMessages = drainBufferedMessages(messageClient);

        // drainBufferedMessages returns null, not an empty list, when nothing is held or nothing
        // passed.
        if (drainedMessages != null)
            messagesToFlush.addAll(drainedMessages);

        // The caller's queue is sorted in place, so messages are judged in the order Message's
        // compareTo gives.
        Collections.sort(outboundQueue);
        Iterator<Message> iter = outboundQueue.iterator();
        while (iter.hasNext())
        {
            Message message = iter.next();

            // Skip messages that belong to a different client
            if (messageClient != null && !message.getClientId().equals(messageClient.getClientId()))
                continue;

            // When no client was passed in, the first message's client is looked up and kept for
            // the rest of the loop. Later messages for other clients are then skipped by the check
            // above and stay in outboundQueue.
            messageClient = messageClient == null ? getMessageClient(message) : messageClient;

            // Expired messages are removed and not sent, held or counted.
            if (isMessageExpired(message))
            {
                iter.remove();
                continue;
            }

            // Destination-level throttling runs first, and only an OK result goes on to the
            // client-level check. A result other than BUFFER, CONFLATE or OK, such as IGNORE,
            // matches no branch, so the message is only removed below and thereby dropped.
            ThrottleResult throttleResult = throttleOutgoingDestinationLevel(messageClient, message, false);
            Result result = throttleResult.getResult();

            if (Result.BUFFER == result)
                addBufferedMessage(outboundQueue, message);
            else if (Result.CONFLATE == result)
                addConflatedMessage(outboundQueue, message);
            else if (Result.OK == result)
            {
                // Second stage: the FlexClient's own outbound throttle, with the same BUFFER,
                // CONFLATE and OK handling.
                throttleResult = throttleOutgoingClientLevel(messageClient, message, false);
                result = throttleResult.getResult();

                if (Result.BUFFER == result)
                    addBufferedMessage(outboundQueue, message);
                else if (Result.CONFLATE == result)
                    addConflatedMessage(outboundQueue, message);
                else if (Result.OK == result)
                    handleAdaptiveFrequency(outboundQueue, messagesToFlush, message, messageClient);
            }

            // we have done something with this message, remove it from the queue
            iter.remove();
        }


        // Drained held messages and newly passed ones are sorted together, so the combined batch
        // goes out in order.
        Collections.sort(messagesToFlush);
        flushResult.setMessages(messagesToFlush);

        // This size includes messages held during this flush as well as those left over from the
        // drain.
        if (bufferedAndConflatedMessages.size() > 0)
        {
            // If there are messages buffered, we make the flush a repeating one,
            // rate based on the default of 1 second.
            logBufferSize();
            // A nonzero wait turns this into a repeating flush, giving held messages another
            // chance about once per second.
            flushResult.setNextFlushWaitTimeMillis(ONE_SECOND_MILLIS);
        }

        return flushResult;
    }

    /**
     * Lazily creates the inherited throttle manager field as the advanced variant, which receives
     * this processor; later calls return the same instance.
     */
    public OutboundQueueThrottleManager getOrCreateOutboundQueueThrottleManager()
    {
        if (outboundQueueThrottleManager == null)
            outboundQueueThrottleManager = new AdvancedOutboundQueueThrottleManager(this);
        return outboundQueueThrottleManager;
    }

    /**
     * @exclude
     */
    public void initialize(ConfigMap properties)
    {
        // A null or empty config keeps the defaults: no adaptive manager, so adaptive frequency is
        // off, and a queue limit of zero, so size is unlimited.
        if (properties == null || properties.size() == 0)
            return;

        // the adaptive manager is only created if adaptive frequency is enabled
        boolean adaptiveFrequency = properties.getPropertyAsBoolean(PROPERTY_ADAPTIVE_FREQUENCY, DEFAULT_ADAPTIVE_FREQUENCY);
        // Read with a default of 0 so that an unset value can be told apart. When adaptive
        // frequency is on, 0 becomes the default step of 1, and a negative value such as -3 logs a
        // warning and also becomes 1.
        int adaptiveFrequencyStepSize = properties.getPropertyAsInt(PROPERTY_ADAPTIVE_FREQUENCY_STEP_SIZE, 0);
        if (adaptiveFrequency)
        {
            if (adaptiveFrequencyStepSize == 0)
            {
                adaptiveFrequencyStepSize = DEFAULT_ADAPTIVE_FREQUENCY_STEP_SIZE;
            }
            else if (adaptiveFrequencyStepSize < 0)
            {
                warnNegative(PROPERTY_ADAPTIVE_FREQUENCY_STEP_SIZE,
                        adaptiveFrequencyStepSize,
                        DEFAULT_ADAPTIVE_FREQUENCY_STEP_SIZE);

                adaptiveFrequencyStepSize = DEFAULT_ADAPTIVE_FREQUENCY_STEP_SIZE;
            }

            // The manager exists only when enabled; every use elsewhere checks it for null first.
            adaptiveManager = new AdvancedOutboundQueueAdaptiveManager(this);
            adaptiveManager.setAdaptiveFrequencyStepSize(adaptiveFrequencyStepSize);
        }
        else if (adaptiveFrequencyStepSize != 0 && Log.isWarn())
        {
            // A step size given while adaptive frequency is off has no effect, so it is only
            // reported.
            Log.getLogger(LOG_CATEGORY_FLEXCLIENT).warn("Adaptive frequency is not enabled, therefore " +
                    "the '" + PROPERTY_ADAPTIVE_FREQUENCY_STEP_SIZE + "' value of " + adaptiveFrequencyStepSize + " " +
                    "will be ignored.");
        }

        // A negative limit, say -5, logs a warning and falls back to 0, meaning unlimited.
        maxQueueSize = properties.getPropertyAsInt(PROPERTY_MAX_QUEUE_SIZE, DEFAULT_MAX_QUEUE_SIZE);
        if (maxQueueSize < 0)
        {
            warnNegative(PROPERTY_MAX_QUEUE_SIZE, maxQueueSize, DEFAULT_MAX_QUEUE_SIZE);
            maxQueueSize = DEFAULT_MAX_QUEUE_SIZE;
        }
    }

    /**
     * @exclude
     * Invalidate client that has exceeded the {@link #PROPERTY_MAX_QUEUE_SIZE}
     * outbound queue limit.
     */
    public void maxQueueSizeReached(List<Message> outboundQueue, Message message)
    {
        // remove the problem client
        String clientId = (String)message.getClientId();
        // The MessageClient is found on the FlexClient by the message's client id. The message
        // itself is not added to any queue by this method.
        MessageClient messageClient = getFlexClient().getMessageClient(clientId);
        String messageId = message.getMessageId();
        if (Log.isError())
        {
            Log.getLogger(LOG_CATEGORY_MESSAGE_CLIENT).error("MessageClient '" + clientId + "' is being invalidated " +
            		"because the max-queue-size limit '" + maxQueueSize + "' has been reached due to the message '" + messageId + "'.");
        }
        // The error built from ERR_MSG_CLIENT_UNSUBSCRIBE and its three arguments is turned into
        // an ErrorMessage and passed to invalidate.
        MessageException messageEx = new MessageException();
        messageEx.setMessage(ERR_MSG_CLIENT_UNSUBSCRIBE, new Object[] { clientId, maxQueueSize, messageId });
        messageClient.invalidate(messageEx.createErrorMessage());
    }

    /**
     * @exclude
     * Passes the difference between the client's incoming and metered outgoing
     * rates to the adaptive manager, if it is enabled.
     */
    public void setClientRateDifference(int value)
    {
        //adaptive manager might be null if its not enabled in config
        if (adaptiveManager != null)
            adaptiveManager.setClientRateDifference(value);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a message to the buffered messages queue.
     * If the max-queue-size is configured and reached, the MessageClient is
     * invalidated instead, unless the message is a CommandMessage or ErrorMessage.
     */
    protected void addBufferedMessage(List<Message> outboundQueue, Message message)
    {
        // In flush the message is still in outboundQueue when this runs, so the queue size already
        // includes it; add, by contrast, passes size + 1 for a message not yet queued.
        if (isUnderMaxQueueSizeLimit(outboundQueue.size(), message))
        {
            synchronized(bufferedAndConflatedMessages)
            {
                // A message already held, by equals, is not added twice.
                if (!bufferedAndConflatedMessages.contains(message))
                    bufferedAndConflatedMessages.add(message);
            }
        }
        else
            maxQueueSizeReached(outboundQueue, message);
    }

    /**
     * Only DataMessages have conflation rules; any other message is simply held.
     */
    protected void addConflatedMessage(List<Message> outboundQueue, Message message)
    {
        if (message instanceof DataMessage)
            addConflatedDataMessage(outboundQueue, (DataMessage)message);
        else
            addBufferedMessage(outboundQueue, message);
    }

    /**
     * Returns a list of messages buffered for the passed in client.
     * If a null client is passed in, the client of the first buffered message
     * is used.  Buffered messages that are no longer valid are discarded and
     * messages that are valid, but are still failing throttle tests stay
     * buffered.  All valid messages that pass the throttle test are returned, if any.
     */
    protected List<Message> drainBufferedMessages(MessageClient client)
    {
        // Null, not an empty list, signals that nothing is held.
        if (bufferedAndConflatedMessages.size() == 0)
            return null;

        List<Message> bufferedMessagesToFlush = new ArrayList<Message>();
        StringBuffer messageIds = new StringBuffer();
        // Sorting in place makes held messages come out in compareTo order.
        Collections.sort(bufferedAndConflatedMessages);
        Iterator<Message> iterator = bufferedAndConflatedMessages.iterator();
        while (iterator.hasNext())
        {
            Message message = iterator.next();

            // Held messages for other clients are skipped and stay held for their own client's
            // flush.
            if (client != null && !message.getClientId().equals(client.getClientId()))
                continue;

            // With no client passed in, the first held message's client is used for the rest of
            // the loop, as in flush.
            client = client == null ? getMessageClient(message) : client;

            // A held message is discarded when it has expired or when no MessageClient can be
            // found for it.
            if (isMessageExpired(message) || client == null)
            {
                iterator.remove();
                continue;
            }

            // The same two throttle stages and adaptive check as flush. A message failing any of
            // them is neither dropped nor re-sorted; it just stays held for a later flush.
            ThrottleResult throttleResult = throttleOutgoingDestinationLevel(client, message, true);
            Result result = throttleResult.getResult();

            if (Result.OK == result)
            {
                throttleResult = throttleOutgoingClientLevel(client, message, true);
                result = throttleResult.getResult();

                if (Result.OK == result)
                {
                    if (adaptiveManager == null || adaptiveManager.isUnderFrequencyLimit(message))
                    {
                        bufferedMessagesToFlush.add(message);
                        // The outgoing rate is updated as each message is taken, as flush does for
                        // messages it sends directly.
                        updateMessageFrequencyOutgoing(client, message);
                        messageIds.append(FOUR_SPACES).append(message.getMessageId()).append(StringUtils.NEWLINE);
                        iterator.remove();
                        // Clears the conflation map entries of a message about to be sent, so
                        // later messages do not merge with it or cancel it.
                        removeConflatedMessageMappings(message);
                    }
                }
            }
        }

        // Logging happens only when at least one held message was drained.
        if (messageIds.length() > 0 && Log.isInfo())
        {
            Log.getLogger(LOG_CATEGORY_THROTTLE_BUFFER).info("Added the following messages from the buffered messages queue to " +
            		"the outbound queue of the client '" + getFlexClient().getId() + "' for endpoint '" + getEndpointId() + "':" + StringUtils.NEWLINE +
            		messageIds.toString());

            logBufferSize();
        }

        // Null when nothing passed, which flush checks before adding.
        return bufferedMessagesToFlush.size() > 0 ? bufferedMessagesToFlush : null;
    }

    /**
     * @exclude
     * If the adaptive manager instance is not null then a message might stay in the buffered/conflated
     * message queue until it is under the adaptive frequency limit for its targeted client.
     */
    protected void handleAdaptiveFrequency(List<Message> outboundQueue, List<Message> messagesToFlush, Message message, MessageClient messageClient)
    {
        //disable adaptive frequency logic for the Gateway destinations
        if (adaptiveManager != null && FlexContext.getFlexSession() instanceof GatewayFlexSession)
            adaptiveManager = null;

        // if adaptiveManager != null, we use it to check if we're over the frequency limit
        if (adaptiveManager == null || adaptiveManager.isUnderFrequencyLimit(message))
        {
            // If older messages are still held, a passing message is held too instead of sent, and
            // goes out through a later drain in sorted order with them.
            if (bufferedAndConflatedMessages.size() == 0)
            {
                // Only messages sent directly from here update the outgoing rate; held ones do so
                // when drained.
                updateMessageFrequencyOutgoing(messageClient, message);
                messagesToFlush.add(message);
            }
            else
            {
                addBufferedMessage(outboundQueue, message);
            }
        }
        else
        {
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY_THROTTLE).debug("Message '" + message.getMessageId() + "' throttled:" +
                        " Exceeded the adaptive frequency limit '" + adaptiveManager.getCurrentFrequency() + "' of FlexClient '"
                        + getFlexClient().getId() + "' over endpoint '" + getEndpointId() + "'.");
            }
            // The policy comes from the destination's throttle manager if there is one, otherwise
            // from a gateway destination. If neither applies, null is passed to
            // ThrottleManager.getResult.
            ThrottleManager throttleManager = this.getThrottleManager(messageClient);
            ThrottleSettings.Policy throttlePolicy = null;
            if (throttleManager != null)
            {
                throttlePolicy = throttleManager.getOutboundPolicy();
            }
            else //it's not a service destination, so it must be a gateway destination.
            {
                if ((messageClient.getDestination() instanceof GatewayDestination))
                {
                    GatewayDestination gatewayDestination = (GatewayDestination)messageClient.getDestination();
                    throttlePolicy = gatewayDestination.getOutboundPolicy();  
                }
            }

            // CONFLATE goes through the conflation rules; IGNORE leaves the message out of every
            // list, and flush then removes it from the queue; any other result holds it.
            Result result = ThrottleManager.getResult(throttlePolicy);
            if (result == Result.CONFLATE)
            {
                addConflatedMessage(outboundQueue, message);
            }
            else if (result == Result.IGNORE)
            {
                // no-op, drop this message
            }
            else
            {
                // otherwise treat as Result.BUFFER
                addBufferedMessage(outboundQueue, message);
            }
        }
    }

    /**
     * If the flushedQueueSize plus the number of buffered and conflated messages does not exceed the
     * {@link #PROPERTY_MAX_QUEUE_SIZE} limit, return true; otherwise, return false.
     * A value of 0 allows unlimited queue size.
     * <p>
     * Return true immediately (skipping the limit enforcement) if the message is a CommandMessage or
     * an ErrorMessage.
     * </p>
     * @see AdvancedOutboundQueueProcessor#maxQueueSizeReached(List, Message)
     */
    protected boolean isUnderMaxQueueSizeLimit(int flushedQueueSize, Message message)
    {
        // Command and error messages are never refused. With a limit of 10 and 7 held, a queue
        // size of 3 gives 10, which passes, while 4 gives 11, which fails.
        return (message instanceof CommandMessage)
            || (message instanceof ErrorMessage)
            || maxQueueSize == 0
            || bufferedAndConflatedMessages.size() + flushedQueueSize <= maxQueueSize;
    }

    /**
     * @exclude
     * Removes a message from the buffered messages queue.
     */
    protected void removeBufferedMessage(Message message)
    {
        // Locks on the same list that addBufferedMessage locks on.
        synchronized(bufferedAndConflatedMessages)
        {
            bufferedAndConflatedMessages.remove(message);
        }
    }

    /**
     * Only DataMessages are recorded in conflation maps, so nothing is done for other messages.
     */
    protected void removeConflatedMessageMappings(Message message)
    {
        if (message instanceof DataMessage)
            removeConflatedDataMessageMappings((DataMessage)message);
    }

    /**
     * @exclude
     * Update the outgoing message rate for the FlexClient's session
     * and, if the adaptive manager is enabled, its outgoing rate as well.
     */
    protected void updateMessageFrequencyOutgoing(MessageClient msgClient, Message message)
    {
        // The parent updates the session's outgoing rate, and the adaptive manager's rate is
        // updated only when the feature is enabled.
        super.updateMessageFrequencyOutgoing(msgClient,message);

        //adaptive manager might be null if its not enabled in config
        if (adaptiveManager != null)
            adaptiveManager.updateMessageFrequencyOutgoing();
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    private void addConflatedDataMessage(List<Message> outboundQueue, DataMessage dMessage)
    {
        // Collection updates are keyed by collection id rather than item identity, so their
        // identity stays null.
        int operation = dMessage.getOperation();
        String destinationId = dMessage.getDestination();
        DataDestination destination = DataDestination.getDataDestination(null, destinationId);

        ItemIdentity itemIdentity = (operation == DataMessage.UPDATE_COLLECTION_OPERATION ? null :
            ItemIdentity.toItemIdentity(dMessage.getIdentity(), destination));

        // Operations with no conflation rule are held unchanged.
        switch (operation)
        {
        case DataMessage.CREATE_OPERATION:
            handleCreateConflation(outboundQueue, dMessage, destinationId, itemIdentity);
            break;
        case DataMessage.DELETE_OPERATION:
            handleDeleteConflation(outboundQueue, dMessage, destinationId, itemIdentity);
            break;
        case DataMessage.UPDATE_OPERATION:
            handleUpdateConflation(outboundQueue, dMessage, destinationId, itemIdentity);
            break;
        case DataMessage.UPDATE_COLLECTION_OPERATION:
            handleUpdateCollectionConflation(outboundQueue, (UpdateCollectionMessage)dMessage, destinationId);
            break;
        default:
            addBufferedMessage(outboundQueue, dMessage);
        }
    }

    /**
     * Merges a held update with a newer one for the same item into a clone of the held message, so
     * the held message and the new one are left as they were. The result keeps the held message's
     * previous version and the newer message's new version, forming one update from the first
     * state to the last.
     */
    private DataMessage conflateUpdateMessages(DataMessage prevMessage, DataMessage newMessage)
    {
        try
        {
            DataMessage conflatedMessage = (DataMessage)prevMessage.clone();
            Object prevMessageBody = prevMessage.getBody();
            // The clone gets a fresh, empty body of the same kind and size as the held one, List
            // or array, which the three slots below then fill.
            Object conflatedMessageBody = prevMessageBody instanceof List ? new ArrayList(((List)prevMessageBody).size()) :
                new Object[((Object[])prevMessageBody).length];
            conflatedMessage.setBody(conflatedMessageBody);
            // update body indexes: 0 = change list, 1 = previous version, 2 = new version
            Object prevVersion = DataService.getUpdateBody(prevMessage, 1);
            DataService.setUpdateBody(conflatedMessage, 1, prevVersion);
            Object newVersion = DataService.getUpdateBody(newMessage, 2);
            DataService.setUpdateBody(conflatedMessage, 2, newVersion);

            // Combine the change set.
            List prevChanges = DataService.getUpdateChanges(prevMessage);
            List newChanges = DataService.getUpdateChanges(newMessage);
            List conflatedChanges = null;
            // The change lists are joined in order without duplicates: held [a, b] and new [b, c]
            // give [a, b, c]. If either list is null, the merged change list is null.
            if (prevChanges != null && newChanges != null)
            {
                conflatedChanges = new ArrayList();
                for (Object prevChange : prevChanges)
                    conflatedChanges.add(prevChange);

                for (Object change : newChanges)
                {
                    if (!conflatedChanges.contains(change))
                        conflatedChanges.add(change);
                }
            }
            DataService.setUpdateBody(conflatedMessage, 0, conflatedChanges == null ? null : conflatedChanges.toArray());
            // The include-spec header is rebuilt from the merged changes only when the message
            // already carries it and the destination pushes changes only.
            if (conflatedChanges != null && conflatedMessage.headerExists("DSincludeSpec"))
            {
                DataDestination destination = DataDestination.getDataDestination(null, conflatedMessage.getDestination());
                if (destination.getPushChangesOnly())
                {
                    PropertySpecifier ps = PropertySpecifier.getPropertySpecifier(destination, conflatedChanges, !destination.getPushChangesOnly());
                    conflatedMessage.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());
                }
            }
            return conflatedMessage;
        }
        catch (Throwable t)
        {
            // Any throwable from cloning or body access is rethrown unchanged. The method never
            // returns, and writing throw here only tells the compiler that this path ends.
            throw sneakyThrow(t);
        }
    }

    /**
     * Removes the passed in UpdateCollectionRange from the UpdateCollectionMessage's
     * range list.
     */
    private void deleteRange(UpdateCollectionMessage dMessage, UpdateCollectionRange range)
    {
        // Arrays.asList is copied into an ArrayList because a fixed-size list cannot remove
        // elements. Only the first range equal to the given one is removed, and the body is then
        // replaced with an array.
        List<Object> ranges = new ArrayList(Arrays.asList(getRanges(dMessage)));
        for (Iterator<Object> iterator = ranges.iterator(); iterator.hasNext();)
        {
            Object currentRange = iterator.next();
            if (currentRange.equals(range))
            {
                iterator.remove();
                break;
            }
        }
        dMessage.setBody(ranges.toArray());
    }

    /**
     * Joins the elements of an array id with ':' and writes null elements as "null", so {"a",
     * null, 5} becomes "a:null:5". Non-array ids and empty arrays give null, so all of them share
     * the null key in the collection maps.
     */
    private String getCollectionIdString(Object collectionId)
    {
        String collectionIdString = null;
        if (collectionId instanceof Object[])
        {
            Object[] collectionIds = (Object[])collectionId;
            for (Object fillParam : collectionIds)
                collectionIdString = (collectionIdString != null ? collectionIdString + ":" : "") + (fillParam == null ? "null" : fillParam.toString());
        }
        return collectionIdString;
    }

    /**
     * A body may be a List or an array, and either way an array is returned.
     */
    private Object[] getRanges(UpdateCollectionMessage dMessage)
    {
        Object rangesObj = dMessage.getBody();
        if (rangesObj instanceof List)
            rangesObj = ((List)rangesObj).toArray();
        return (Object[])rangesObj;
    }

    /**
     * The create is recorded by identity and then held. A later create for the same identity
     * replaces the mapping, but both messages stay in the buffer.
     */
    private void handleCreateConflation(List<Message> outboundQueue, DataMessage dMessage, String destinationId, ItemIdentity itemIdentity)
    {
        if (allBufferedCreateMessages == null)
            allBufferedCreateMessages = new HashMap<String, Map<ItemIdentity, DataMessage>>();
        Map<ItemIdentity, DataMessage> bufferedMessages = getBufferedMessages(allBufferedCreateMessages, destinationId, true);
        bufferedMessages.put(itemIdentity, dMessage);
        addBufferedMessage(outboundQueue, dMessage);
    }

    /**
     * When a create for the same item is still held, the delete cancels it together with any held
     * update for that item, and the delete itself is not held. Otherwise the delete is held
     * normally, after any held update, which is left in place.
     */
    private void handleDeleteConflation(List<Message> outboundQueue, DataMessage dMessage, String destinationId, ItemIdentity itemIdentity)
    {
        Map<ItemIdentity, DataMessage> bufferedMessages = getBufferedMessages(allBufferedCreateMessages, destinationId, false);
        DataMessage bufferedMessage = bufferedMessages == null ? null : bufferedMessages.get(itemIdentity);
        boolean handleBufferedAsNormalMessage = true;
        if (bufferedMessage != null)
        {
            handleBufferedAsNormalMessage = false;
            if (Log.isInfo())
            {
                Log.getLogger(LOG_CATEGORY_THROTTLE_CONFLATE).info("In the queue for FlexClient '" + getFlexClient().getId() +
                        "' over endpoint '" + getEndpointId() + "' DataMessage '" + dMessage.getMessageId() +
                        "' with delete operation canceled out the buffered DataMessage '" +
                        bufferedMessage.getMessageId() + "' with create operation.");
            }
            removeBufferedMessage(bufferedMessage);
            bufferedMessages.remove(itemIdentity);
            // The update map is only checked here, after a create was cancelled, so the item never
            // reaches the client at all.
            bufferedMessages = getBufferedMessages(allBufferedUpdateMessages, destinationId, false);
            bufferedMessage = bufferedMessages == null ? null : bufferedMessages.get(itemIdentity);
            if (bufferedMessage != null)
            {
                if (Log.isInfo())
                {
                    Log.getLogger(LOG_CATEGORY_THROTTLE_CONFLATE).info("In the queue for FlexClient '" + getFlexClient().getId() +
                            "' over endpoint '" + getEndpointId() + "' DataMessage '" + dMessage.getMessageId() +
                            "' with delete operation canceled out the buffered DataMessage '" +
                            bufferedMessage.getMessageId() + "' with update operation.");
                }
                removeBufferedMessage(bufferedMessage);
                bufferedMessages.remove(itemIdentity);
            }
        }
        if (handleBufferedAsNormalMessage)
            addBufferedMessage(outboundQueue, dMessage);
    }

    /**
     * A first update for an item is recorded and held. A later one is merged into the held
     * message, which takes the held message's place.
     */
    private void handleUpdateConflation(List<Message> outboundQueue, DataMessage dMessage, String destinationId, ItemIdentity itemIdentity)
    {
        if (allBufferedUpdateMessages == null)
            allBufferedUpdateMessages = new HashMap<String, Map<ItemIdentity, DataMessage>>();
        Map<ItemIdentity, DataMessage> bufferedMessages = getBufferedMessages(allBufferedUpdateMessages, destinationId, true);
        DataMessage bufferedMessage = bufferedMessages.get(itemIdentity);
        if (bufferedMessage == null)
        {
            bufferedMessages.put(itemIdentity, dMessage);
            addBufferedMessage(outboundQueue, dMessage);
        }
        else
        {
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY_THROTTLE_CONFLATE).debug("In the queue for FlexClient '" + getFlexClient().getId() +
                        "' over endpoint '" + getEndpointId() + "' DataMessage '" + dMessage.getMessageId() +
                        "' with update operation merged with the buffered DataMessage '" +
                        bufferedMessage.getMessageId() + "' with update operation.");
            }
            //remove and add bufferedAndConflatedMessages so that they're in the right place in the list
            int index = bufferedAndConflatedMessages.indexOf(bufferedMessage);
            // The merged clone replaces the held message at the same index, so it keeps the held
            // message's position instead of moving to the end.
            bufferedMessage = conflateUpdateMessages(bufferedMessage, dMessage);
            bufferedMessages.put(itemIdentity, bufferedMessage);
            bufferedAndConflatedMessages.remove(index);
            bufferedAndConflatedMessages.add(index, bufferedMessage);
        }
    }

    /**
     * Each insert or delete range is checked against held ranges of the opposite kind. A message
     * with neither kind of range is held as it is.
     */
    private void handleUpdateCollectionConflation(List<Message> outboundQueue, UpdateCollectionMessage dMessage, String destinationId)
    {
        Object[] ranges = getRanges(dMessage);
        boolean containedInsertOrDeleteRange = false;
        for (Object currentRange : ranges)
        {
            UpdateCollectionRange range = (UpdateCollectionRange)currentRange;
            if (range.updateType == UpdateCollectionChanges.INSERT_INTO_COLLECTION)
            {
                // Both maps are created together because each range reads the opposite map and
                // writes its own.
                if (allBufferedInsertIntoCollectionMessages == null)
                    allBufferedInsertIntoCollectionMessages = new HashMap<String, Map<Object, List<UpdateCollectionMessage>>>();
                if (allBufferedDeleteFromCollectionMessages == null)
                    allBufferedDeleteFromCollectionMessages = new HashMap<String, Map<Object, List<UpdateCollectionMessage>>>();
                handleUpdateCollectionRange(outboundQueue, dMessage, range, allBufferedInsertIntoCollectionMessages,
                        UpdateCollectionChanges.DELETE_FROM_COLLECTION, allBufferedDeleteFromCollectionMessages, destinationId);
                containedInsertOrDeleteRange = true;
            }
            else if (range.updateType == UpdateCollectionChanges.DELETE_FROM_COLLECTION)
            {
                if (allBufferedInsertIntoCollectionMessages == null)
                    allBufferedInsertIntoCollectionMessages = new HashMap<String, Map<Object, List<UpdateCollectionMessage>>>();
                if (allBufferedDeleteFromCollectionMessages == null)
                    allBufferedDeleteFromCollectionMessages = new HashMap<String, Map<Object, List<UpdateCollectionMessage>>>();
                handleUpdateCollectionRange(outboundQueue, dMessage, range, allBufferedDeleteFromCollectionMessages,
                        UpdateCollectionChanges.INSERT_INTO_COLLECTION, allBufferedInsertIntoCollectionMessages, destinationId);
                containedInsertOrDeleteRange = true;
            }
        }

        if (!containedInsertOrDeleteRange)
            addBufferedMessage(outboundQueue, dMessage);
    }

    /**
     * Cancels identities shared between the new range and opposite-kind ranges of held messages
     * for the same destination and collection. Example: held insert {x, y} and new delete {y, z}
     * leave held insert {x} and new delete {z}. Ranges emptied this way are removed from their
     * messages, and held messages left with no ranges leave the buffer.
     */
    private void handleUpdateCollectionRange(List<Message> outboundQueue, UpdateCollectionMessage updateMessage,
            UpdateCollectionRange range, Map<String, Map<Object, List<UpdateCollectionMessage>>> allBufferedCollectionMessages,
            int updateTypeToCheckAgainst, Map<String, Map<Object, List<UpdateCollectionMessage>>> allBufferedCollectionMessagesToCheckAgainst,
            String destinationId)
    {
        Map<Object, List<UpdateCollectionMessage>> bufferedMessagesForCollections = allBufferedCollectionMessagesToCheckAgainst.get(destinationId);
        String collectionId = getCollectionIdString(updateMessage.getCollectionId());
        if (bufferedMessagesForCollections != null)
        {
            List<UpdateCollectionMessage> bufferedMessagesForCollection = bufferedMessagesForCollections.get(collectionId);
            if (bufferedMessagesForCollection != null)
            {
                // Mutable copies are needed because matching identities are removed from both
                // sides during the scan.
                List<Object> updateIdentities = new ArrayList(Arrays.asList(range.identities));

                for (Iterator<UpdateCollectionMessage> messageIterator = bufferedMessagesForCollection.iterator(); messageIterator.hasNext();)
                {
                    UpdateCollectionMessage currentMessage = messageIterator.next();
                    List<Object> ranges = new ArrayList(Arrays.asList(getRanges(currentMessage)));
                    for (Iterator<Object> rangeIterator = ranges.iterator(); rangeIterator.hasNext();)
                    {
                        UpdateCollectionRange currentRange = (UpdateCollectionRange)rangeIterator.next();
                        if (currentRange.updateType == updateTypeToCheckAgainst)
                        {
                            List<Object> currentIdentities = new ArrayList(Arrays.asList(currentRange.identities));
                            for (Iterator<Object> currentIterator = currentIdentities.iterator(); currentIterator.hasNext();)
                            {
                                Object currentIdentitiy = currentIterator.next();
                                for (Iterator<Object> updateIterator = updateIdentities.iterator(); updateIterator.hasNext();)
                                {
                                    Object updateIdentitiy = updateIterator.next();
                                    if (currentIdentitiy.equals(updateIdentitiy))
                                    {
                                        updateIterator.remove();
                                        currentIterator.remove();
                                    }
                                }
                            }
                            // Both ranges get their reduced identity arrays written back, whether
                            // or not anything matched.
                            currentRange.identities = currentIdentities.toArray();
                            range.identities = updateIdentities.toArray();
                            // An emptied held range is dropped and the held message's body is
                            // rewritten without it.
                            if (currentIdentities.size() == 0)
                            {
                                rangeIterator.remove();
                                currentMessage.setBody(ranges.toArray());
                            }
                            // An emptied new range is removed from the new message's own body,
                            // which is what the length check after the loop sees.
                            if (updateIdentities.size() == 0)
                                deleteRange(updateMessage, range);
                        }
                    }
                    // A held message with no ranges left carries nothing, so it is removed from
                    // the buffer and from this collection's list.
                    if (ranges.size() == 0)
                    {
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY_THROTTLE_CONFLATE).info("In the queue for FlexClient '" + getFlexClient().getId() +
                                    "' over endpoint '" + getEndpointId() + "' DataMessage '" + currentMessage.getMessageId() +
                                    "' with update_collection operation is removed from the buffered queue.");
                        }
                        removeBufferedMessage(currentMessage);
                        messageIterator.remove();
                    }
                }
            }
        }
        // Only a message that still has ranges is recorded for later matching and held. If every
        // range was cancelled, the message is dropped.
        if (getRanges(updateMessage).length != 0)
        {
            bufferedMessagesForCollections = allBufferedCollectionMessages.get(destinationId);
            if (bufferedMessagesForCollections == null)
            {
                bufferedMessagesForCollections = new HashMap<Object, List<UpdateCollectionMessage>>();
                allBufferedCollectionMessages.put(destinationId, bufferedMessagesForCollections);
            }
            List<UpdateCollectionMessage> bufferedMessagesForCollection = bufferedMessagesForCollections.get(collectionId);
            if (bufferedMessagesForCollection == null)
            {
                bufferedMessagesForCollection = new ArrayList<UpdateCollectionMessage>();
                bufferedMessagesForCollections.put(collectionId, bufferedMessagesForCollection);
            }
            bufferedMessagesForCollection.add(updateMessage);
            addBufferedMessage(outboundQueue, updateMessage);
        }
    }

    /**
     * Returns null when the outer map does not exist, even with initialize true. The inner map is
     * created only when initialize is set, and handleCreateConflation and handleUpdateConflation
     * create the outer map first, so their calls always get a map.
     */
    private Map<ItemIdentity, DataMessage> getBufferedMessages(Map<String, Map<ItemIdentity, DataMessage>> allBufferedMessages, String destinationId, boolean initialize)
    {
        if (allBufferedMessages != null)
        {
            Map<ItemIdentity, DataMessage> bufferedMessages = allBufferedMessages.get(destinationId);
            if (bufferedMessages == null && initialize)
            {
                bufferedMessages = new HashMap<ItemIdentity, DataMessage>();
                allBufferedMessages.put(destinationId, bufferedMessages);
            }
            return bufferedMessages;
        }
        return null;
    }

    /**
     * Called when a held message is drained, so that later messages no longer merge with it or
     * cancel it.
     */
    private void removeConflatedDataMessageMappings(DataMessage dMessage)
    {
        int operation = dMessage.getOperation();
        String destinationId = dMessage.getDestination();
        DataDestination destination = DataDestination.getDataDestination(null, destinationId);

        ItemIdentity itemIdentity = (operation == DataMessage.UPDATE_COLLECTION_OPERATION ? null
                : ItemIdentity.toItemIdentity(dMessage.getIdentity(), destination));

        Map<ItemIdentity, DataMessage> bufferedMessages = null;

        switch (operation)
        {
        // Create and delete messages both clear the identity's entry in the create map, since
        // deletes are looked up there.
        case DataMessage.CREATE_OPERATION:
        case DataMessage.DELETE_OPERATION:
            bufferedMessages = getBufferedMessages(allBufferedCreateMessages, destinationId, false);
            break;
        case DataMessage.UPDATE_OPERATION:
            bufferedMessages = getBufferedMessages(allBufferedUpdateMessages, destinationId, false);
            break;
        case DataMessage.UPDATE_COLLECTION_OPERATION:
            // A collection update is removed from both the insert and the delete maps, because a
            // message with both kinds of range is listed in each.
            removeConflatedUpdateCollectionMessageMappings(dMessage, destinationId,
                    allBufferedInsertIntoCollectionMessages);
            removeConflatedUpdateCollectionMessageMappings(dMessage, destinationId,
                    allBufferedDeleteFromCollectionMessages);
            break;
        }
        // Nothing is removed for collection updates, whose identity is null and whose maps were
        // handled above.
        if (bufferedMessages != null && bufferedMessages.containsKey(itemIdentity))
            bufferedMessages.remove(itemIdentity);
    }

    /**
     * Removes the message from its collection's list in the given map; a null map or a missing
     * entry leaves nothing to do.
     */
    private void removeConflatedUpdateCollectionMessageMappings(DataMessage dMessage, String destinationId,
            Map<String, Map<Object, List<UpdateCollectionMessage>>> allBufferedCollectionMessages)
    {
        if (allBufferedCollectionMessages == null)
            return;
        UpdateCollectionMessage updateMessage = (UpdateCollectionMessage) dMessage;
        Map<Object, List<UpdateCollectionMessage>> bufferedMessagesForCollections = allBufferedCollectionMessages.get(destinationId);
        if (bufferedMessagesForCollections != null)
        {
            String collectionId = getCollectionIdString(updateMessage.getCollectionId());
            List<UpdateCollectionMessage> bufferedMessagesForCollection = bufferedMessagesForCollections.get(collectionId);
            if (bufferedMessagesForCollection != null && bufferedMessagesForCollection.contains(updateMessage))
                bufferedMessagesForCollection.remove(updateMessage);
        }
    }

    /**
     * Reports how many messages are held for this client and endpoint.
     */
    private void logBufferSize()
    {
        if (Log.isInfo())
        {
            Log.getLogger(LOG_CATEGORY_THROTTLE_BUFFER).info("Current buffer size for FlexClient '" + getFlexClient().getId() +
                    "' over endpoint '" + getEndpointId() + "' is " + bufferedAndConflatedMessages.size() + ".");
        }
    }

    /**
     * Log a warning for a negative propertyValue used in conjunction with the provided
     * property name and the default value that will be used.
     */
    private void warnNegative(String property, int propertyValue, int defaultValue)
    {
        // Only negative values are reported, which matches the callers' checks.
        if (propertyValue < 0 && Log.isWarn())
        {
            Log.getLogger(LOG_CATEGORY_FLEXCLIENT).warn("Invalid '" + property + "'" + " value of " + propertyValue + "; '" + property
                    + "' cannot be negative. The default value of " + defaultValue + " will be used instead.");
        }
    }

    /**
     * Rethrows the given throwable unchanged without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
