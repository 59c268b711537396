package flex.messaging.services;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.FlexSessionListener;
import flex.messaging.client.FlexClient;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

/**
 * ReliableSequence form basis of guaranteed messaging. They provide inbound and outbound message queuing, and sequencing on the messaging
 * stream.
 * 
 */
class ReliableSequence implements FlexSessionListener
{
    //----------------------------------------------------------------------
    //
    // Public Static Methods
    //
    //----------------------------------------------------------------------

    /**
     * Returns the selective ack for remote host. 
     * 
     * @param message Reliable ack message.
     * @return Selective ack for remote host.
     */
    public static Object[] getSelectiveAck(Message message)
    {
        // DSSeqAck may arrive as a List or an Object[]. Any other type, or no header, yields null,
        // which callers treat as "no ack".
        Object rawSeqAck = message.getHeader("DSSeqAck");
        if (rawSeqAck instanceof List)
        {
            List listSeqAck = (List)rawSeqAck;
            return listSeqAck.toArray(new Object[listSeqAck.size()]);
        }
        if (rawSeqAck instanceof Object[])
            return (Object[])rawSeqAck;
        else
            return null;
    }

    /**
     * Gets the active sequenceId associated with this client, and returns the
     * corresponding sequence if it exists.
     */
    public static ReliableSequence getForMessage(AdvancedMessagingSupport advancedMessagingSupport, Message message)
    {
        String activeSeqId = (String)message.getHeader("DSSeqId");
        if (activeSeqId != null)
        {
            ReliableSequence sequence = advancedMessagingSupport.getReliableSequence(activeSeqId);
            if (sequence != null)
            {
                FlexClient currentFlexClient = FlexContext.getFlexClient();
                // A sequence id is only honored for the FlexClient that created it. With no
                // current FlexClient, nothing is returned.
                if (currentFlexClient == null || !sequence.flexClient.getId().equals(currentFlexClient.getId()))
                    return null;
            }
            // This may still be null when no sequence is registered under the id.
            return sequence;
        }
        return null;
    }
    
	/**
	 * Creates a new sequence, registers it with the service and listens for
	 * destruction of the current session.
	 */
	public static ReliableSequence create(AdvancedMessagingSupport advancedMessagingSupport, Message message, int reliableAckRequestInterval)
	{
	    // Both a current FlexClient and a current FlexSession are required. The endpoint id may be
	    // null if the DSEndpoint header is absent.
	    FlexClient flexClient = FlexContext.getFlexClient();
	    FlexSession flexSession = FlexContext.getFlexSession();
	    String endpointId = (String) message.getHeader("DSEndpoint");
	    ReliableSequence sequence = new ReliableSequence(advancedMessagingSupport, flexClient, flexSession, endpointId, reliableAckRequestInterval);
	    // Registering under the id makes the sequence findable by getForMessage from the next
	    // request on.
	    advancedMessagingSupport.registerReliableSequence(sequence.getId(), sequence);
	    // Destroying the session closes the sequence.
	    flexSession.addSessionDestroyedListener(sequence);

        if (Log.isDebug())
        {
            Log.getLogger("Transport.Reliable").
                debug("Created reliable sequence '" + sequence.getId() + "' for FlexClient '" + flexClient.getId() + "', using endpoint '" +
                      sequence.getEndpointId() + "'.");
        }

	    return sequence;
	}
	
    /**
     * Creates a sequence for the given client, session and endpoint.
     */
    public ReliableSequence(AdvancedMessagingSupport advancedMessagingSupport, FlexClient flexClient, FlexSession flexSession, String endpointId, int requestAckInterval)
    {
    	this.advancedMessagingSupport = advancedMessagingSupport;
    	this.flexClient = flexClient;
    	this.flexSession = flexSession;
    	this.endpointId = endpointId;
    	this.requestAckInterval = requestAckInterval;
    }
    
    //----------------------------------------------------------------------
    //
    // Private Static Variables
    //
    //----------------------------------------------------------------------

    /**
     * The comparator for messages in a sequence, which orders them by their
     * DSSeqNum header.
     */
    private static final ReliableSequence.ReliableMessageComparator reliableMessageComparator = new ReliableSequence.ReliableMessageComparator();

    //----------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //----------------------------------------------------------------------
    
    /** Service that keeps track of reliable sequences. */
    private final AdvancedMessagingSupport advancedMessagingSupport;
    
    /** All of the registered Ids for this client so that we can shut them down properly. */
    private final TreeSet<String> clientIds = new TreeSet<String>();
    
    /**
     * For fast access to close().
     */
    private volatile boolean closed;
    
    /** The client this sequence is associated with. */
    private final FlexClient flexClient;
    
    /** The session this sequence is associated with. */
    private final FlexSession flexSession;
    
    /**
     * Holds the outSequenceNumber value at the last time needsAck returned true.
     */
    private int lastAckRequestOutboundSequenceNumber;
    
    /**
     * The minimum number of outbound messages between ack requests. ReliableMessagingDestination
     * supplies it, with a default of 10.
     */
    private final int requestAckInterval;
    
    /**
     * Priority queue of inbound reliable messages.
     * Priority is determined by the DSSeqNum header, and messages will be removed
     * in that order by nextRequest().
     */
    private final PriorityQueue<Message> inQueue = new PriorityQueue<Message>(1, reliableMessageComparator);
    
    /** Incoming reliable message sequence number. */
    private int inSequenceNumber;
    
    /** Used as the lock to make local changes to this instance thread-safe. */
    private final Object lock = new Object();
    
    /**
     * Priority queue of outbound reliable messages.
     * Priority is determined by the DSSeqNum header, and messages will be removed
     * in that order when acks come in.
     */
    private final PriorityQueue<AsyncMessage> outQueue = new PriorityQueue<AsyncMessage>(1, reliableMessageComparator);
    
    /** Outgoing reliable message sequence number. */
    private int outSequenceNumber;
    
    /**
     * Outbound reply messages for inbound requests on this sequence, ordered by
     * sequence number. Replies are removed when a selective ack covering them arrives.
     */
    private final TreeSet<AsyncMessage> replies = new TreeSet<AsyncMessage>(ReliableSequence.reliableMessageComparator);
	
    /** The endpoint this sequence is associated with. */
    private final String endpointId;
	
	/** The id of this Sequence. */
	private final String id = UUIDUtils.createUUID(false);
	
    //----------------------------------------------------------------------
    //
    // Public Methods
    //
    //----------------------------------------------------------------------

    /** Gets the endpoint ID associated with this sequence. */
    public String getEndpointId()
    {
    	return endpointId;
    }
    
    /** Gets the ID of this sequence. */
	public String getId()
	{
		return id;
	}
	
	/**
	 * Client is acking one or more messages.  Purge them from our queue.
	 */
    public void ack(Object[] selectiveSequenceAck) 
    {
        synchronized (lock)
        {
        	StringBuilder debugOutput = null;
        	if (Log.isDebug())
        	{
        		debugOutput = new StringBuilder();
        		debugOutput.append("Processing ack for reliable sequence '" + getId() + "' for FlexClient '" + flexClient.getId() + "'.");
        	}

            // Each entry of selectiveSequenceAck is a pair of ints (first,last) that indicate an inclusive range.
            // Release the queued messages at the head of the queue that fall in each range.
            int n = selectiveSequenceAck.length;
 
            // Each range releases only from the queue head, stopping at the first number outside
            // it. For a queue of 3,4,5,8, [[3,5],[8,8]] releases all four, while [[5,5]] releases
            // nothing because 3 is at the head.
            for (int i = 0; i < n; i++)
            {
            	// Pick up range pairs, which may arrive as a List or as an array.
            	Object[] range = toRange(selectiveSequenceAck[i]);

                ArrayList<Integer> acked = (Log.isDebug()) ? new ArrayList<Integer>() : null;
                Message outMsg = null;
                while ((outMsg = outQueue.peek()) != null) 
                {
                	// Every queued message carries an Integer DSSeqNum set by
                	// enqueueOutboundMessage.
                	int seqNum = (Integer)outMsg.getHeader("DSSeqNum");
                	if (((Integer)range[0]) > seqNum || seqNum > ((Integer)range[1]))
                	{
                		break;
                	}
                	outQueue.poll();
                	if (acked != null) acked.add(seqNum); 
                }
            	if (Log.isDebug())
            	{
            		debugOutput.append("\n  Selective ack range " + Arrays.deepToString(range) +
            						   ". Releasing queued outbound messages with sequence numbers: " + Arrays.deepToString(acked.toArray()));
            	}

                // Now, if we have received the ack, remove the reply for it from the sorted set.
                if (!this.replies.isEmpty()) 
                {
                    // The TreeSet iterates in sequence order, so replies are dropped from the
                    // lowest number up, the same way as outQueue.
                    Iterator<AsyncMessage> iter =  this.replies.iterator();
                    Integer seqNum;
                    while (iter.hasNext())
                    {
                    	AsyncMessage reply = iter.next();
                        seqNum = (Integer)reply.getHeader("DSSeqNum");
                        if (((Integer)range[0]) > seqNum || seqNum > ((Integer)range[1]))
                        {
                        	break;
                        }
                        iter.remove();
                    }
                }
            }
        	if (Log.isDebug())
        	{
                Log.getLogger("Transport.Reliable").debug(debugOutput.toString());
        	}
        }
    }
    
    /** Close the sequence. */
    public void close()
    {
        // Once closed is set, later calls do nothing.
        if (!closed)
        {
            closed = true;
            // The listener is removed and the id unregistered first, so a session end or id lookup
            // no longer reaches a closing sequence.
            flexSession.removeSessionDestroyedListener(this);
            advancedMessagingSupport.unregisterReliableSequence(id);
            
            // Copy the client ids under the sync lock for use later when we disassociate the clients without a sync lock.
            TreeSet<String> clientIdsForCleanup = null;
            synchronized(lock)
            {
            	// The copy taken under the lock lets disassociation run without holding it.
            	clientIdsForCleanup = new TreeSet<String>(clientIds);
            	clientIds.clear();
            }
            
            String flexClientId = flexClient.getId();
            for (String clientId : clientIdsForCleanup)
            {
            	// The key is the FlexClient id concatenated with the client id. It must match the
            	// key used in enqueueReply and SyncReliableMessagingFilter.filterPush.
            	advancedMessagingSupport.disassociateReliableSequenceForClientId(flexClientId+clientId, this);
            }
            
            if (Log.isDebug())
            {
                Log.getLogger("Transport.Reliable").
                    debug("Closed reliable sequence '" + getId() + "' for FlexClient '" + flexClient.getId() + "', using endpoint '" +
                          getEndpointId() + "'.");
            }
        }
    }
    
    /** Add an inbound message. */
    public void enqueueRequest(Message message)
    {
    	synchronized(lock)
    	{
    		// Duplicates and out-of-order messages are accepted here. nextRequest decides what is
    		// delivered or discarded.
    		inQueue.add(message);
    		
    		if (Log.isDebug())
    		{
    			Log.getLogger("Transport.Reliable").
    				debug("Added request message with sequence number '" + message.getHeader("DSSeqNum") +
    						"' to reliable sequence '" + getId() + "' for FlexClient '" + flexClient.getId() + "'.");
    		}
    	}
    }
    
    
    /** Add an outbound reply for a reliable inbound request. */
    public void enqueueReply(AsyncMessage replyMessage)
    {
    	// A reply with no client id is still queued but creates no client association.
    	String clientId = (String) replyMessage.getClientId();
    	if (clientId != null)
    	{
    		boolean processed = false;
    		
        	synchronized (lock)
        	{
        		if (this.clientIds.contains(clientId))
        		{
            		processed = true;
        		}
        	}
        	
        	if (!processed)
        	{
        		this.clientIds.add(clientId);
        		// The association lets filterPush find this sequence for later pushes to the same
        		// FlexClient and client id pair.
        		advancedMessagingSupport.associateClientIdWithReliableSequence(this.flexClient.getId() + clientId, this);
        	}
    	}
    	
    	// enqueue outbound messages and replies 
    	enqueueOutboundMessage(replyMessage, true);
    }
    
    
    /** Add an outbound message. */
    public void enqueuePush(AsyncMessage message)
    {
    	// Pushes are queued for acking but, unlike replies, are never added to the reply set.
    	enqueueOutboundMessage(message, false);
    }
    
    /**
     * The client has reported that there are missing ranges in their selective ack. Get them back into the pipe!
     * @return The messages to send out.
     */
    public AsyncMessage[] fillGaps(Object[] selectiveSequenceAck, boolean fillTail)
    {
        // Return the ranges of messages we need to send out to fill this in.
        // selectiveSequenceAck is a collection of inclusive int ranges. For example
        // [[0,1],[5,5],[9,9],[11,12]]. Is that other side
        // telling us that we have what's kind of an inverse range here (i.e. they have 2-4,6-8,10). Since our list is sorted, we'll just
        // scan it, and make an inverse range (i.e. inclusive range of gaps between each valid sequence).
        // In the above case that would be [[2,4],[6,8],[10,10],[13,MAXINT]]. Then every message we have that has a sequence num that matches one of
        // these gap ranges will be sent.
    	int n = selectiveSequenceAck.length;
    	int tailFloor = Integer.MAX_VALUE;
    	// At least one range is required, because an empty array fails here. The tail starts after
    	// the end of the last range, for example 12 in [[0,1],[5,5],[9,9],[11,12]].
    	Object[] lastRange = toRange(selectiveSequenceAck[n-1]);
    	tailFloor = (Integer)lastRange[1];
    	
    	// n ranges give n-1 gaps. Each gap stores the end of one range and the start of the next,
    	// both exclusive. [0,1] and [5,5] give the bounds 1 and 5, which means 2 to 4 are resent.
    	int[][] gaps = new int[n-1][2];
    	for (int i = 0, j = 1; j < n; i++, j++)
    	{
    		Object[] range1 = toRange(selectiveSequenceAck[i]);
    		Object[] range2 = toRange(selectiveSequenceAck[j]);
    		int gapStart = (Integer)range1[1];
    		int gapStop = (Integer)range2[0];
    		gaps[i][0] = gapStart;
    		gaps[i][1] = gapStop;
    	}
    	
    	ArrayList<AsyncMessage> result = new ArrayList<AsyncMessage>();
        synchronized (lock)
        {
        	// The PriorityQueue iterator does not follow sequence order, so the result is not
        	// sorted.
        	for (AsyncMessage message : outQueue)
        	{
            	int seqNum = (Integer)message.getHeader("DSSeqNum");
            	// With fillTail, everything above the last acked number is resent even if it also
            	// lies in a gap.
            	if (fillTail && tailFloor < seqNum)
            	{
            		result.add(message);
            		continue;
            	}
            	
            	for (int[] gap : gaps)
            	{
            		if (gap[0] < seqNum && seqNum < gap[1])
            		{
            			result.add(message);
            			break;
            		}
            	}
        	}
        }
    	
        if (!result.isEmpty())
        {
            if (Log.isDebug())
            {
                Log.getLogger("Transport.Reliable").debug("Returning batch of " + result.size() +
                        " queued messages to fill gaps in selective ack from remote host: " + Arrays.deepToString(selectiveSequenceAck));
            }
        	return result.toArray(new AsyncMessage[result.size()]);
        }
        
        // Null rather than an empty array when nothing needs resending.
        return null;
    }
    
    /** Returns all messages queued for the sequence for transmission to FlexClient. */
    public AsyncMessage[] getAllQueuedOutboundMessages()
    {
    	AsyncMessage[] result;
    	synchronized(lock)
    	{
    		result = outQueue.toArray(new AsyncMessage[outQueue.size()]);
    		// Sorting is needed because PriorityQueue.toArray keeps heap order, not sequence
    		// order.
    		Arrays.sort(result, reliableMessageComparator);
            if (Log.isDebug())
            {
                int n = result.length;
                Integer[] seqNums = new Integer[n];
                
            	for (int i = 0; i < n; i++)
            	{
            		seqNums[i] = (Integer)result[i].getHeader("DSSeqNum");
            	}
                Log.getLogger("Transport.Reliable").
                    debug("Returning batch of queued messages for reliable sequence '" + getId() + "' for FlexClient '" + flexClient.getId() +
                            "'. Sequence numbers: " + Arrays.deepToString(seqNums));
            }
    	}
    	return result;
    }
    
    /** Returns all reply messages queued on the sequence for transmission to the FlexClient.
     * The default implementation just opens up the full set.
     */
    public AsyncMessage[] getAllQueuedOutboundReplies()
    {
    	AsyncMessage[] result;
    	synchronized (lock)
    	{
    		// The TreeSet yields replies in ascending sequence order.
    		result = this.replies.toArray(new AsyncMessage[this.replies.size()]);
    	}
    	return result;
	}
    
    /** True if the sequence should be acked. */
    public boolean needsAck()
    {
        synchronized (lock)//NOPMD
	    {
	    	// Both conditions must hold: at least the interval's count of messages are unacked,
	    	// and that many have been numbered since the last request. With an interval of 10,
	    	// requests come at most once per 10 outbound messages.
	    	if (outQueue.size() >= requestAckInterval && (outSequenceNumber - lastAckRequestOutboundSequenceNumber >= requestAckInterval)) 
	    	{
		    	// Returning true also records this point, so the caller must act on it.
		    	lastAckRequestOutboundSequenceNumber = outSequenceNumber;
		    	return true;
			}
			return false;
	    }
    }
    
    /** Returns a request that has been received in the proper sequence, or null if no sequential request is available. */
    public Message nextRequest()
    {
      	synchronized(lock)
    	{
      		Message inMsg = inQueue.peek();
            if (inMsg != null)
	        {
	        	int seqNum = (Integer)inMsg.getHeader("DSSeqNum");
	        	// Only the exact next number is delivered. A higher number stays queued until the
	        	// missing ones arrive.
	        	if (seqNum == inSequenceNumber)
	        	{
	        		inSequenceNumber++;
	        		// Inbound numbers run from 0 to Integer.MAX_VALUE - 1 and then restart at 0,
	        		// the same as outbound numbering.
	        		if (inSequenceNumber == Integer.MAX_VALUE)
	        		{
	        			inSequenceNumber = 0;
	        		}
	        		inMsg = inQueue.poll();
	        		return inMsg;
				}
	        	else if (seqNum < inSequenceNumber)
	        	{
                    // A lower number was already delivered. One duplicate is dropped per call, and
                    // the call returns null.
                    if (Log.isDebug())
                    {
                        Log.getLogger("Transport.Reliable").
                                debug("Discarding duplicate message with sequence number '" + seqNum + "' for reliable sequence '" + getId()
                                        + "' for FlexClient '" + flexClient.getId() + "'.");
                    }
	        		// Duplicate.
	        		inQueue.poll();
				}
	        }
        }
    	return null;
	}
    
    public void sessionCreated(FlexSession session)
    {
        // Do nothing.
    }
    
    public void sessionDestroyed(FlexSession session)
    {
        // Destroying the session ends the sequence.
        close();
    }

    
    //----------------------------------------------------------------------
    //
    // Private Methods
    //
    //----------------------------------------------------------------------

    /**
     * Returns a range pair as an array; range pairs may arrive as a List or as an array.
     */
    private static Object[] toRange(Object range)
    {
        if (range instanceof List)
        {
            List rangeAsList = (List)range;
            return rangeAsList.toArray(new Object[rangeAsList.size()]);
        }
        // Anything that is not a List must be an Object[], or the cast throws.
        return (Object[])range;
    }

    /**
     * Stick the message in the queue, generating sequence number and sequence
     * id headers for it.
     */
    private void enqueueOutboundMessage(AsyncMessage message, boolean reply)
    {
    	synchronized (lock)
    	{
    		message.setHeader("DSSeqId", this.id);
    		// Numbers are assigned under the lock, so queue contents and numbering stay consistent
    		// across concurrent pushes and replies.
    		message.setHeader("DSSeqNum", outSequenceNumber);
    		
    		outSequenceNumber++;
    		// Wraps before reaching Integer.MAX_VALUE, so stored numbers stay between 0 and
    		// Integer.MAX_VALUE - 1.
    		if (outSequenceNumber == Integer.MAX_VALUE)
    		{
    			outSequenceNumber = 0;
    		}
    		outQueue.add(message);
    		if (Log.isDebug())
    		{
    			Log.getLogger("Transport.Reliable").
    				debug("Added outbound message with sequence number '" + message.getHeader("DSSeqNum") +
    						"' to reliable sequence '" + getId() + "' for FlexClient '" + flexClient.getId() + "'.");
    		}
    		
    		if (reply)
    		{
    			// A reply is held in both outQueue and replies, and ack removes it from both.
    			replies.add(message);
    		}
    	}
    }

    //----------------------------------------------------------------------
    //
    // Inner Classes
    //
    //----------------------------------------------------------------------

    /**
     * Default comparator used to order the messages in the sequences (both in and out).
     *
     */
    static class ReliableMessageComparator implements Comparator<Message>
    {
        /**
         * Compares two messages in a sequence based on the sequence header.
         */
        public int compare(Message m1, Message m2)
        {
            // Both messages must carry an Integer DSSeqNum header. A missing header throws a
            // NullPointerException.
            return ((Integer) m1.getHeader("DSSeqNum")).compareTo((Integer) m2.getHeader("DSSeqNum"));
        }
    }
}
