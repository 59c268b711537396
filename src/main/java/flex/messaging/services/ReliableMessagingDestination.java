package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageClient;
import flex.messaging.MessageException;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;

/**
 * An extension of Destination that services reliable messaging sequence operations.
 * 
 */
public class ReliableMessagingDestination extends Destination
{
    private static final long serialVersionUID = -6510693744823821199L;

    /** Default value for the ack request interval. */
    private static final int DEFAULT_RELIABLE_ACK_REQUEST_WINDOW = 10;

    /** Config attribute name for the ack request interval. */
    private static final String PROPERTY_RELIABLE_ACK_REQUEST_WINDOW = "reliable-ack-request-window";

    // ----------------------------------------------------------------------
    //
    // Constants
    //
    // ----------------------------------------------------------------------

    /** Localized error message code. */
    private static final int ERR_MSG_RELIABILITY_OPERATION_NOT_SUPPORTED = 13750;

    //--------------------------------------------------------------------------
    //
    // Public Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Default constructor. Creates the destination with management disabled.
     */
    public ReliableMessagingDestination() 
    {
        this(false);
    }

    /**
     * Creates the destination.
     * 
     * @param enableManagement True if management is enabled for this destination; otherwise false.
     */
    public ReliableMessagingDestination(boolean enableManagement) 
    {
        super(enableManagement);
    }
	
    /** Default ack request window interval. */
    private int reliableAckRequestInterval = DEFAULT_RELIABLE_ACK_REQUEST_WINDOW;

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------
    
    /** Reliability messaging service. */
    private transient AdvancedMessagingSupport advancedMessagingSupport;

    //--------------------------------------------------------------------------
    //
    // Construction Related Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * @inheritDoc
     */
    public void initialize(String id, ConfigMap properties) 
    {
        super.initialize(id, properties);
        // The service must be an AdvancedMessagingSupport. Any other service type fails here with
        // a ClassCastException, because sequence creation and lookup go through it.
        advancedMessagingSupport = (AdvancedMessagingSupport) getService();
        
        // Assign a stub adapter when none is configured.
        ServiceAdapter stubAdapter = getAdapter();
        if (stubAdapter == null)
        {
        	// This adapter does no work and returns null. It only exists so the destination has an
        	// adapter when the configuration names none.
        	stubAdapter = new ServiceAdapter()
			{
				public Object invoke(Message message)
				{
					return null; // Stub adapter 
				}
			};
			stubAdapter.setId("");
            setAdapter(stubAdapter);
        }
        
        // Read the ack request window from the destination properties, if any.
        if (properties == null || properties.size() == 0)
            return;
        
        // When properties are null or empty, the early return leaves the default window of 10 in
        // place. A configured value replaces it for every sequence this destination creates
        // afterwards.
        reliableAckRequestInterval = properties.getPropertyAsInt(PROPERTY_RELIABLE_ACK_REQUEST_WINDOW, DEFAULT_RELIABLE_ACK_REQUEST_WINDOW);
    }
    
    /**
     * @inheritDoc
     */
    public String getLogCategory()
    {
    	return "Service.AdvancedMessaging";
    }
    
    /**
     * @inheritDoc
     */
    public ConfigMap describeDestination(boolean onlyReliable)
    {
        return null;
    }
    
    /**
     * Attends to processing ReliabilityMessages.
     * 
     * @param message Client reliability message.
     * @return Server-generated messages pursuant to client message processing.
     */
    public Object serviceMessage(ReliabilityMessage message)
    {
    	// Operations 0, 1 and 2 are handled below. Any other value ends in a MessageException.
    	int operation = message.getOperation();
    	
		switch (operation)
		{
		case 0: // Create sequence.
		    // A client can only have one live sequence here. Closing the old one unregisters it
		    // and drops its session listener before the replacement is created.
		    ReliableSequence activeReliableSequence = ReliableSequence.getForMessage(advancedMessagingSupport, message);
		    if (activeReliableSequence != null)
            {
                if (Log.isInfo())
                    Log.getLogger(getLogCategory()).info("A FlexClient is requesting the creation of a reliable messaging sequence but an existing sequence was detected and will be closed in order to satisfy the create request.");
                // Close any existing sequence for this client.
		        activeReliableSequence.close();
            }
			ReliableSequence reliableSequenceCreate = ReliableSequence.create(advancedMessagingSupport, message, reliableAckRequestInterval);
			// For a create, the result is the new sequence id, not a message.
			return reliableSequenceCreate.getId();
		case 1: // Connect to sequence.
            StringBuilder debugMessageOutput = null;
            if (Log.isDebug())
            {
                String activeSeqId = (String)message.getHeader("DSSeqId");
                if (activeSeqId == null)
                    activeSeqId = "";
                
                debugMessageOutput = new StringBuilder();
                debugMessageOutput.append("A FlexClient is attempting to reconnect to reliable messaging sequence '");
                debugMessageOutput.append(activeSeqId);
                debugMessageOutput.append("'.");
            }
   
		    // Null means the DSSeqId header is absent, the id is unknown, or the sequence belongs
		    // to another FlexClient.
		    ReliableSequence reliableSequenceConnect = ReliableSequence.getForMessage(advancedMessagingSupport, message);
			if (reliableSequenceConnect != null)
			{
				AcknowledgeMessage ackMessage = new AcknowledgeMessage();
				// If there are other messages queued for the sequence,
				// then send them up.
				Message[] queuedMessages = reliableSequenceConnect.getAllQueuedOutboundMessages();
				// The body is set only when messages are waiting. DSSeqBatch tells the client that
				// the body is an array of messages.
				if (queuedMessages.length > 0)
				{
					ackMessage.setBody(queuedMessages);
					ackMessage.setHeader("DSSeqBatch", Boolean.TRUE);
				}

				// Push a reliability message to the first MessageClient that uses
				// the sequence's endpoint.
				String endpointId = reliableSequenceConnect.getEndpointId();			
				// A sequence was found, so getForMessage already saw a non-null current
				// FlexClient.
				FlexClient flexClient = FlexContext.getFlexClient();
				
				// Only the first MessageClient on the sequence's endpoint gets the push. If the
				// sequence has no endpoint id, equals never matches and nothing is pushed.
				for (MessageClient client : flexClient.getMessageClients())
				{
					if (client.getEndpointId().equals(endpointId))
					{
						ReliabilityMessage pushPreviouslyQueuedMessages = new ReliabilityMessage();
						pushPreviouslyQueuedMessages.setDestination(client.getDestinationId());
						pushPreviouslyQueuedMessages.setClientId(client.getClientId());
						// The operation value is 3. SyncReliableMessagingFilter passes any
						// ReliabilityMessage on as null.
						pushPreviouslyQueuedMessages.setOperation(3);
						flexClient.push(pushPreviouslyQueuedMessages, client);
						break;
					}
				}
				
		        if (Log.isDebug())
		        {
		            debugMessageOutput.append(" Attempt succeeded.");
		            Log.getLogger(getLogCategory()).debug(debugMessageOutput.toString());
		        }
				return ackMessage;
			}

            // The requested sequence is missing or foreign, so a fresh one is created. The caller
            // tells this outcome apart by getting a String id back instead of an
            // AcknowledgeMessage.
            ReliableSequence newReliableSequence = ReliableSequence.create(advancedMessagingSupport, message, reliableAckRequestInterval);
            if (Log.isDebug())
            {
                debugMessageOutput.append(" Requested sequence was not found so a new sequence '");
                debugMessageOutput.append(newReliableSequence.getId());
                debugMessageOutput.append("' was created and will be used for reliable messaging with the FlexClient.");
                Log.getLogger(getLogCategory()).debug(debugMessageOutput.toString());
            }

			return newReliableSequence.getId();

		case 2: // Client ack.
			// Here the header must already be an Object[]. A List is not converted as it is in
			// getSelectiveAck.
			Object[] seqAck = (Object[]) message.getHeader("DSSeqAck");
			if (seqAck != null)
			{
				// The sequence may already have been closed.
				ReliableSequence sequence =
					ReliableSequence.getForMessage(advancedMessagingSupport, message);
				if (sequence != null)
				{
					// Actual gap with remote host if more than one range specified.
					boolean actualGap = (seqAck.length > 1);
					// An absent DSSeqFillTail header counts as false. When present, it must be a
					// Boolean.
					boolean fillTail = (message.getHeader("DSSeqFillTail") != null) ?
										(Boolean)message.getHeader("DSSeqFillTail") :
										false;
					if (actualGap || fillTail)
					{
						// fillGaps returns null when no queued message falls in a gap.
						return sequence.fillGaps(seqAck, fillTail);
					}
					// else -- nothing to resend.
				}
			}
			// Acks that need no resend, or that name an unknown sequence, produce a null result.
			break;
		default:
			MessageException me = new MessageException();
			// Error 13750 carries the operation's name as its argument.
			me.setMessage(ERR_MSG_RELIABILITY_OPERATION_NOT_SUPPORTED, new Object[] { ReliabilityMessage.operationToString(message.getOperation())});
			throw me;
		}

		return null;
    }
}
