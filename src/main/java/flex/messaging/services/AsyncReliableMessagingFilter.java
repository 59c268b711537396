package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.MessageContext;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.endpoints.GatewayEndpoint;
import flex.messaging.filters.BaseAsyncMessageFilter;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inbound filter that orders requests for reliable destinations through their ReliableSequence and
 * sends acks or batched replies back through the same sequence.
 */
public class AsyncReliableMessagingFilter extends BaseAsyncMessageFilter
{
    public AsyncReliableMessagingFilter(AdvancedMessagingSupport advancedMessagingSupportService)
    {
        super();
        this.advancedMessagingSupportService = advancedMessagingSupportService;
    }

    /**
     * Intercepts the incoming message. Messages from a <code>GatewayEndpoint</code> and messages
     * for destinations without reliable networking are passed on to the next filter. Otherwise
     * it goes through the following steps:
     * <ol>
     * <li>Process any selective acks inside the incoming message.</li>
     * <li>Queue the message in its reliable sequence.</li>
     * <li>Pass every request the sequence releases to the next filter. Receiving a message can
     * release a set of pending requests that are no longer out of order.</li>
     * <li>If no request is released, flush an ack.</li>
     * </ol>
     */
    public void in(MessageContext messageContext)
    {
    	// Gateway traffic skips selective ack handling and sequencing entirely.
    	if (messageContext.getEndpoint() instanceof GatewayEndpoint)
    	{
    		messageContext.doIn(getNext());
    		return;
    	}
    	
    	// Clears state left under this filter's key, so out() does not treat an unsequenced
    	// message as reliable.
    	messageContext.removeAttribute(key);
        Message requestMessage = messageContext.getRequestMessage();

        // figure out if we have selective acks and process them...
        ReliableSequence reliableSequence = null;
        // Selective acks are applied whether or not the destination is reliable.
        Object[] selectiveAck = ReliableSequence.getSelectiveAck(requestMessage);
        if (selectiveAck != null)
        {
        	// Any sequence found here is reused below, which avoids a second lookup.
        	reliableSequence = ReliableSequence.getForMessage(advancedMessagingSupportService, requestMessage);
        	if (reliableSequence != null)
            {
        		reliableSequence.ack(selectiveAck);
            }
        	else
        	{
    			if (Log.isDebug())
        		    Log.getLogger("Transport.Reliable").debug("Ignoring reliable sequence ack; sequence not found.");
        	}
        	
        	// The selective ack header is kept on reliability messages only.
        	if (!(requestMessage instanceof ReliabilityMessage))
        	{
        		requestMessage.getHeaders().remove("DSSeqAck");
        	}
        }

        String destination = requestMessage.getDestination();

        // Only messages for reliable destinations go through the sequence.
        if (isDestinationReliable(destination))
        {	
        	// The header must hold an Integer, otherwise the cast throws. A missing value is
        	// rejected just below.
        	Integer sequenceNumber = (Integer)requestMessage.getHeader("DSSeqNum");

        	if (sequenceNumber == null)
        	{
        		MessageException e = new MessageException();
        		e.setMessage(ERR_MSG_UNRELIABLE_MSG);
        		throw e;
        	}

            if (reliableSequence == null)
            	reliableSequence = ReliableSequence.getForMessage(advancedMessagingSupportService, requestMessage);

            if (reliableSequence == null)
            {
                MessageException e = new MessageException();
                e.setMessage(ERR_MSG_MISSING_SEQUENCE);
                throw e;
            }

            // Put the received message in the appropriate sequence
            reliableSequence.enqueueRequest(requestMessage);
                        
            // Now ask what messages we can process -- this may be 0 or more.
            ArrayList<Message> messages = new ArrayList<Message>(1);
            // Ids of released requests still awaiting a reply. Replies for them are queued in
            // out().
            TreeSet<String> outstandingRequestIds = new TreeSet<String>();
            Message reliableMsg = null;
            while ((reliableMsg = reliableSequence.nextRequest()) != null)
            {
                messages.add(reliableMsg);
                
                // We add the message id to our set so we can check later for all prior inbound
                // messages having been processed before we can ack.
                outstandingRequestIds.add(reliableMsg.getMessageId());
			}
            
            // Shared state: [0] sequence, [1] whether this context has already flushed, [2]
            // outstanding request ids. Readers lock on the array itself.
            Object[] reliableState = new Object[] {reliableSequence, Boolean.FALSE, outstandingRequestIds};
            messageContext.setAttribute(key, reliableState);

            // Nothing can be processed yet; flush an ack for the request.
            if (messages.isEmpty())
            {
                flushMessageContext(messageContext);
                return;
            }
            else
            {
                for (Message message : messages)
                {
                    // The context's request is replaced in turn, so after the loop it holds the
                    // last released message.
                    messageContext.setRequestMessage(message);
                    messageContext.doIn(getNext());
                }
            }
        }
        else
        {
            messageContext.doIn(getNext());
        }
    }

    /** 
     * If the incoming message has an associated reliable sequence, the outbound reply is queued
     * in that sequence and the queued replies are flushed.
     */
    public void out(MessageContext messageContext)
    {
        Object[] reliableState = (Object[])messageContext.getAttribute(key);
        if (reliableState != null)
        {
            ReliableSequence reliableSequence = (ReliableSequence)reliableState[0];
            String requestId = messageContext.getRequestMessage().getMessageId();

            // Ok, we have a reliable message, we will do some processing
            AsyncMessage reply = messageContext.getReplyMessage();

            // Stamp the reply with the sequence number of the request.
            reply.setHeader("DSSeqAck", messageContext.getRequestMessage().getHeader("DSSeqNum"));
            
            // Queue the reply once for each outstanding request.
            synchronized (reliableState)
            {
                TreeSet<String> outstandingRequestIds = (TreeSet<String>)reliableState[2];
                // Only the first reply for each outstanding request is queued. Repeats are
                // ignored.
                if (outstandingRequestIds.contains(requestId))
                {
                    outstandingRequestIds.remove(requestId);
                    reliableSequence.enqueueReply(reply);
                }
            }

            // Called after every reply. The flushed flag lets only one call per context send.
            flushMessageContext(messageContext);
        }
        else
        {
            // it's not a reliable message, so pass it back to the previous filter
            messageContext.doOut(getPrev());
        }
    }

    /**
     * Queues outgoing pushed messages for reliable destinations. When the sequence needs an ack,
     * the pushed message is marked so that the client sends one. Pushed messages for reliable
     * destinations without an associated sequence are discarded.
     */
    public AsyncMessage filterPush(AsyncMessage pushMessage, FlexClient flexClient, Endpoint endpoint)
    {
        // Reliability messages are never pushed. Returning null drops them.
        if (pushMessage instanceof ReliabilityMessage)
        {
            return null;
        }

        // Do not alter GatewayEndpoint pushed messages.
        if (endpoint instanceof GatewayEndpoint)
            return pushMessage;

        boolean isDestinationReliable = isDestinationReliable(pushMessage.getDestination());
        if (isDestinationReliable)
        {
            // The key is the FlexClient id immediately followed by the message client id, matching
            // how client ids are associated with sequences.
            ReliableSequence reliableSequence = advancedMessagingSupportService.getReliableSequenceForClientId(flexClient.getId() + pushMessage.getClientId());
            if (reliableSequence != null)
            {
                reliableSequence.enqueuePush(pushMessage);

                if (reliableSequence.needsAck())
                {
                    // Asks the client to send a sequence ack.
                    pushMessage.setHeader("DSReqSeqAck", Boolean.TRUE);
                }

                return pushMessage;
            }
            if (Log.isInfo())
            {
                Log.getLogger("Transport.Reliable").info("Discarding reliable pushed message for FlexClient '" +
                                                          flexClient.getId() + "'" +
                                                          " and target client Id '" + pushMessage.getClientId() + "'" +
                                                          " because no associated reliable messaging sequence can be " +
                                                          "found.");
            }
            return null;
        }

        return pushMessage;
    }
    
    private void flushMessageContext(MessageContext messageContext)
    {
        Object[] reliableState = (Object[])messageContext.getAttribute(key);
        ReliableSequence reliableSequence = (ReliableSequence)reliableState[0];

        Message requestMessage = messageContext.getRequestMessage();

        // The queued replies are read before locking, so the batch sent may lag replies queued by
        // another thread.
        AsyncMessage[] queuedOutboundReplies = reliableSequence.getAllQueuedOutboundReplies();

        // Check whether the reply for this request is still pending.
        boolean replyPending = true;
        String requestMessageId = requestMessage.getMessageId();

        for (AsyncMessage queuedOutboundReply : queuedOutboundReplies)
        {
            if (queuedOutboundReply.getCorrelationId().equals(requestMessageId))
            {
                replyPending = false;
                break;
            }
        }

        AcknowledgeMessage ackReply = null;
        boolean sendReply = false;

        synchronized (reliableState)
        {
            // If we haven't yet flushed this sequence message AND we can ack.
            // We can ack once all prior messages have been processed.
            // We should always ack if we have a pending reply for this invocation.
            TreeSet<String> outstandingRequestIds = (TreeSet<String>)reliableState[2];
            boolean flushed = ((Boolean)reliableState[1]).booleanValue();
            // Example: requests A and B are released. A's reply arrives, so outstanding is {B} and
            // A's reply is queued, and nothing is sent. When B's reply arrives, outstanding is
            // empty and the queued replies go out.
            if (!flushed && (replyPending || outstandingRequestIds.isEmpty()))
            {
                // No queued replies gives a plain ack. A single queued ack is sent as it is.
                // Anything else is sent as a batch in the body.
                if (queuedOutboundReplies.length == 0)
                {
                    ackReply = new AcknowledgeMessage();
                    // Stamp the ack with the sequence number of the request.
                    ackReply.setHeader("DSSeqAck", requestMessage.getHeader("DSSeqNum"));
                }
                else if ((queuedOutboundReplies.length == 1) && (queuedOutboundReplies[0] instanceof AcknowledgeMessage))
                {
                    ackReply = (AcknowledgeMessage)queuedOutboundReplies[0];
                }
                else
                {
                    ackReply = new AcknowledgeMessage();
                    ackReply.setBody(queuedOutboundReplies);
                    ackReply.setHeader("DSSeqBatch", Boolean.TRUE);
                }

                if (replyPending)
                {
                    // Tells the client which request's reply has not been sent yet.
                    ackReply.setHeader("DSSeqReplyPending", requestMessageId);
                }

                // Set under the lock, so concurrent flushes for this context send at most once.
                reliableState[1] = Boolean.TRUE;
                sendReply = true;
            }
        }

        if (sendReply)
        {
            messageContext.setReplyMessage(ackReply);

            messageContext.doOut(getPrev());
        }
    }

    private boolean isDestinationReliable(String destination)
    {
        // We cache whether reliable networking is enabled for each registered destination.
        if (destination == null)
            return Boolean.FALSE;
        
        Boolean isDestinationReliable = reliableDestinations.get(destination);
        if (isDestinationReliable == null)
        {
            // While there is a possible race condition that we could overwrite the value here,
            // the race should happen quite infrequently and be harmless.
            Destination d = advancedMessagingSupportService.getMessageBroker().getRegisteredDestination(destination);
            // Unknown destination names are cached as false. Cached values stay for the filter's
            // lifetime.
            if (d != null && d.getNetworkSettings().isReliable())
            {
                isDestinationReliable = Boolean.TRUE;
                reliableDestinations.put(destination, Boolean.TRUE);
            }
            else
            {
                isDestinationReliable = Boolean.FALSE;
                reliableDestinations.put(destination, Boolean.FALSE);
            }
        }
        return isDestinationReliable.booleanValue();
    }
    
    /**
     * Attribute key is derived from this instance's identity hash.
     */
    private final String key = String.valueOf(System.identityHashCode(this));
    private final AdvancedMessagingSupport advancedMessagingSupportService;
    private final ConcurrentHashMap<String, Boolean> reliableDestinations = new ConcurrentHashMap<String, Boolean>();

    private static final int ERR_MSG_MISSING_SEQUENCE = 13751;
    private static final int ERR_MSG_UNRELIABLE_MSG = 13752;
}
