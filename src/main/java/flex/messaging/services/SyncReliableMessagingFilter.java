package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.filters.BaseSyncMessageFilter;
import flex.messaging.filters.SyncMessageFilterContext;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Sync message filter that provides reliable messaging capabilities to endpoints.
 */
public class SyncReliableMessagingFilter extends BaseSyncMessageFilter
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------

    /** Localized error message code if correlated with a sequence. */
    private static final int ERR_MSG_MISSING_SEQUENCE = 13751;
 
    /** Localized error message code if not correlated with a sequence. */
    private static final int ERR_MSG_UNRELIABLE_MSG = 13752;

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------
    
    /** AdvancedMessagingSupport service instance. */
    private final AdvancedMessagingSupport advancedMessagingSupport;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a sync reliable messaging filter using the supplied service context.
     * 
     * @param advancedMessagingSupport Reliable messaging context.
     */
    public SyncReliableMessagingFilter(AdvancedMessagingSupport advancedMessagingSupport)
    {
        this.advancedMessagingSupport = advancedMessagingSupport;
    }

	/**
	 * Cache of the reliability setting by destination id.
	 */
    private final ConcurrentHashMap<String, Boolean> reliableDestinations = new ConcurrentHashMap<String, Boolean>();

    //--------------------------------------------------------------------------
    //
    // Public Methods - SyncMessageFilter Implementation
    //
    //--------------------------------------------------------------------------
    
    /**
     * Processes reliable inbound requests via invoking next filter in the chain.
     */
    public AsyncMessage filterRequest(Message message, Endpoint endpoint, SyncMessageFilterContext context)
    {
        // Process any selective ack first, before checking for a sequence number.
        Object[] seqAck = ReliableSequence.getSelectiveAck(message);
        ReliableSequence sequence = null;
		// Acks are applied for any inbound message that carries them, with or without a sequence
		// number.
		if (seqAck != null)
        {
            sequence = ReliableSequence.getForMessage(advancedMessagingSupport, message);
			if (sequence != null)
			{
				sequence.ack(seqAck);
			}
            else if (Log.isDebug())
            {
                // Ack for a sequence that is no longer managed on the server.
                Log.getLogger("Transport.Reliable").debug("Ignoring reliable sequence ack; sequence not found.");
            }
			
			// A ReliabilityMessage keeps DSSeqAck, because ReliableMessagingDestination reads it
			// for gap filling. Other messages lose it before further processing.
			if (!(message instanceof ReliabilityMessage))
			{
			    message.getHeaders().remove("DSSeqAck");
			}
        }
        
        boolean isReliable = isDestinationReliable(message.getDestination());
       	// A client send
        Integer seqNum = (Integer) message.getHeader("DSSeqNum");
        if (seqNum != null)
        {
        	// Reuses the sequence already found while processing the ack.
        	if (sequence == null)
        	{
                sequence = ReliableSequence.getForMessage(advancedMessagingSupport, message);
        	}
        	
            // A numbered message must belong to a sequence owned by the current FlexClient.
            // Otherwise error 13751 is thrown.
            if (sequence == null)
            {
                MessageException me = new MessageException();
                me.setMessage(ERR_MSG_MISSING_SEQUENCE);
                throw me;
            }

            // The message is queued first, then every request now in order is drained. An
            // out-of-order message may stay queued with no reply yet.
            sequence.enqueueRequest(message);
            boolean replyPending = true;
            // Used to detect whether this request itself was answered during this call.
            String requestId = message.getMessageId();

            // Now process as many messages as are queued.
            Message nextRequest = null;
            while ((nextRequest = sequence.nextRequest()) != null)
            {
                // Remove the reliable tracking headers before passing the request on.
            	nextRequest.getHeaders().remove("DSSeqNum");
            	nextRequest.getHeaders().remove("DSSeqId");
            	
                // Fetch and queue up the reply.
                AsyncMessage reply = context.filterRequest(nextRequest, endpoint);
                // Every reply in this pass carries the number of the message just received, even
                // replies to earlier requests drained along with it.
                reply.setHeader("DSSeqAck", seqNum);

                // The reply must have a correlation id, or this throws.
                if (reply.getCorrelationId().equals(requestId))
                {
                    replyPending = false;
                }

                // OK, now add the reply to the set of things to pipe out to the outbound stream.
                sequence.enqueueReply(reply);
            }

            // Now we have a sequence; collect the replies to send out, which
            // aren't necessarily the same messages that triggered the reply
            // (e.g. inbound messages M1,M2 might result in reply M4, M5).
            Message[] replies = sequence.getAllQueuedOutboundReplies();
            AcknowledgeMessage ack = null;
            // With nothing queued, the ack only correlates to the request.
            if (replies.length == 0)
            {
                ack = new AcknowledgeMessage();
                ack.setCorrelationId(requestId);
            }
            else if (replies.length == 1 && replies[0] instanceof AcknowledgeMessage)
            {
                // A single queued AcknowledgeMessage is returned as it is, already carrying its
                // sequence headers.
                ack = (AcknowledgeMessage)replies[0];
            }
            else
            {
                // Generate an ack which we can then stuff the replies in to
                // send back out.
                ack = new AcknowledgeMessage();
                ack.setCorrelationId(requestId);
                
                // Several replies, or a single non-ack reply, go back as a batch inside a new ack.
                ack.setBody(replies);
                ack.setHeader("DSSeqBatch", Boolean.TRUE);
            }
            
            if (replyPending)
            {
                // Tells the client that the reply to this request has not been sent yet, because
                // the request is still waiting in order.
                ack.setHeader("DSSeqReplyPending", requestId);
            }
            
            // Now return that ack, which includes our messages to send back up.
            return ack;
        }
        else if (isReliable && endpoint != null)
        {
            // Reliable destination but message does not participate in reliability
            // framing.
            MessageException me = new MessageException();
            // A reliable destination rejects unsequenced messages with error 13752, but only when
            // an endpoint is given.
            me.setMessage(ERR_MSG_UNRELIABLE_MSG);
            throw me;
        }

        // Unsequenced messages to non-reliable destinations pass through unchanged.
        return context.filterRequest(message, endpoint);
    }

    /**
     * Filter pushing outbound messages.
     */
    public void filterPush(AsyncMessage message, FlexClient recipient, Endpoint endpoint, SyncMessageFilterContext context)
    {
        // ReliabilityMessages never reach the next filter's push as themselves.
        if (message instanceof ReliabilityMessage)
        {
            // Reliability messages are passed on as null.
            context.filterPush(null, recipient, endpoint);
            return;
        }
        
        if (isDestinationReliable(message.getDestination())) 
        {
        	// The key must match the FlexClient id plus client id used in enqueueReply.
        	ReliableSequence sequence = advancedMessagingSupport.getReliableSequenceForClientId(recipient.getId() + message.getClientId());
            if (sequence != null)
            {
                sequence.enqueuePush(message);

                // Checked after queuing, so the count includes this message. The flag asks the
                // client to send an ack.
                if (sequence.needsAck())
                {
                    message.setHeader("DSReqSeqAck", Boolean.TRUE);
                }

                // Ask the next filter to deal with actually sending the message
                // as appropriate.
                context.filterPush(message, recipient, endpoint);
            }
            else if (Log.isInfo())
            {
                // No sequence found for the recipient; the message is discarded.
                Log.getLogger("Transport.Reliable").info("Discarding reliable pushed message for FlexClient '" + recipient.getId() + 
                        "' and target client Id '" + message.getClientId() + "' because no associated reliable messaging sequence can be found.");
                // The message is discarded by pushing null instead.
                context.filterPush(null, recipient, endpoint);
            }
        }
        else
        {
            context.filterPush(message, recipient, endpoint);
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * Lazy caching of reliability policy by destination.
     * 
     * @param destinationId The destination identifier.
     * @return True if reliable messaging enabled for this message; otherwise false.
     */
    private boolean isDestinationReliable(String destinationId)
    {
        // A null id counts as not reliable and is never cached.
        if (destinationId == null)
            return Boolean.FALSE;

        Boolean isReliable = this.reliableDestinations.get(destinationId);
        if (isReliable == null)
        {
            // The first answer for each id is cached for the filter's lifetime. This includes
            // false for destinations not yet registered.
            Destination destination = advancedMessagingSupport.getMessageBroker().getRegisteredDestination(destinationId);
            if (destination != null && destination.getNetworkSettings().isReliable())
            {
                isReliable = Boolean.TRUE;
                reliableDestinations.put(destinationId, Boolean.TRUE);
            }
            else
            {
                isReliable = Boolean.FALSE;
                reliableDestinations.put(destinationId, Boolean.FALSE);
            }
        }

        return isReliable;
    }

}
