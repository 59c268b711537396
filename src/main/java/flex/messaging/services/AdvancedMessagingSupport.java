package flex.messaging.services;

import flex.messaging.AsyncMessageBroker;
import flex.messaging.Destination;
import flex.messaging.MessageBroker;
import flex.messaging.client.AdvancedOutboundQueueProcessor;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.FlexClientSettings;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.ReliabilityMessage;
import flex.messaging.services.messaging.AdvancedThrottleManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that installs the reliable messaging filters and two internal destinations, and keeps
 * the registry of reliable sequences by sequence id and by client id.
 */
public class AdvancedMessagingSupport extends AbstractService
{
    public final String ID = "AdvancedMessagingSupport";
    public final String ADVANCED_OUTBOUND_QUEUE_CLASS_NAME = AdvancedOutboundQueueProcessor.class.getName();
    public final Class<AdvancedThrottleManager> ADVANCED_THROTTLE_MANAGER_CLASS = AdvancedThrottleManager.class;
    
	/**
	 * Constructs an unmanaged <code>AdvancedMessagingSupport</code> instance that is a service of the <code>MessageBroker</code>.
	 */
	public AdvancedMessagingSupport() 
    {
		this(false);
	}
       
    /**
     * Constructs an <code>AdvancedMessagingSupport</code> instance that is a service of the <code>MessageBroker</code>.
     * 
     * @param enableManagement Boolean indicating whether the service will be managed or not.
     */
	public AdvancedMessagingSupport(boolean enableManagement)
    {
		super(false);
		// Calls the superclass directly, because this class's own setId ignores every id. This is
		// the only place the id gets set.
		super.setId(ID);
	}
    
	/**
	 * filterPush looks sequences up by the FlexClient id immediately followed by the message
	 * client id, with no separator, so entries must be added with keys built the same way.
	 */
	private final ConcurrentHashMap<String, ReliableSequence> reliableSequenceByClientId = new ConcurrentHashMap<String, ReliableSequence>();
	private final ConcurrentHashMap<String, ReliableSequence> reliableSequences = new ConcurrentHashMap<String, ReliableSequence>();
	    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public ReliableSequence getReliableSequence(String sequenceId)
    {
    	return reliableSequences.get(sequenceId);
    }
    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public void registerReliableSequence(String sequenceId, ReliableSequence reliableSequence)
    {
    	reliableSequences.put(sequenceId, reliableSequence);
    }    
    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public void unregisterReliableSequence(String sequenceId)
    {
    	reliableSequences.remove(sequenceId);
    }
    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public void associateClientIdWithReliableSequence(String clientId, ReliableSequence reliableSequence)
    {
    	reliableSequenceByClientId.put(clientId, reliableSequence);
    }
    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public void disassociateReliableSequenceForClientId(String clientId, ReliableSequence reliableSequence)
    {
    	// Only remove the association if the client id is still mapped to the given sequence.
    	
    	ReliableSequence sequence = reliableSequenceByClientId.get(clientId);
    	// The comparison keeps a stale disassociation from dropping a newer sequence that has
    	// since been associated with the same client id.
    	if (sequence != null && sequence.equals(reliableSequence))
        {
            reliableSequenceByClientId.remove(clientId);
        }
    }
    
    /**
     * This is an internal method provided to support features of Flex in a clustered environment.  Application code
     * should not call this method.
     */        
    public ReliableSequence getReliableSequenceForClientId(String clientId)
    {
    	return reliableSequenceByClientId.get(clientId);
    }
    
    /**
     * Set only in initialize, so it is null before initialization.
     */
    private AsyncMessageBroker broker;
    
    /**
	 * Initializes the <code>AdvancedMessagingSupport</code> service, setting up required
	 * destinations and registering their necessary filters.
	 * 
	 * @param id Id for the service.
	 * @param properties Properties for setting up the service.
	 */
    public void initialize(String id, ConfigMap properties)
    {	
        super.initialize(id, properties);
                
        // The cast assumes the broker is an AsyncMessageBroker and throws ClassCastException
        // otherwise.
        broker = (AsyncMessageBroker)getMessageBroker();
        
        // If the application doesn't have an outbound queue processor set, use the advanced one.
        	FlexClientSettings settings = broker.getFlexClientSettings();
	        // The broker may have no client settings yet. Creating them here gives the default
	        // processor class name a place to be recorded.
	        if (settings == null) {
	        	settings = new FlexClientSettings();
	        	broker.setFlexClientSettings(settings);
	        }
	        String foqpName = settings.getFlexClientOutboundQueueProcessorClassName();
	        if (foqpName == null) {
	        	settings.setFlexClientOutboundQueueProcessorClassName(ADVANCED_OUTBOUND_QUEUE_CLASS_NAME);
	        }
	        
    	// Always use the advanced throttle manager.
        broker.setThrottleManagerClass(ADVANCED_THROTTLE_MANAGER_CLASS);
        
        reliableDestination = new ReliableMessagingDestination();
        // The destination is configured with the service's own properties.
        setupDestination(reliableDestination, "_DSRM", properties); 
        
        AsyncReliableMessagingFilter asyncReliabilityFilter = new AsyncReliableMessagingFilter(this);
        // addFirst puts this filter ahead of every filter already in the chain, so sequencing and
        // selective acks are handled before the others see the message. A filter added first later
        // will run before it.
        broker.getAsyncMessageFilterChain().addFirst(asyncReliabilityFilter);
        
        SyncReliableMessagingFilter syncReliabilityFilter = new SyncReliableMessagingFilter(this);
        // The sync chain is given a reliability filter in the same leading position.
        broker.getSyncMessageFilterChain().addFirst(syncReliabilityFilter);
        
        adaptiveFrequencyDestination = new AdaptiveFrequencyDestination();
        setupDestination(adaptiveFrequencyDestination, AdaptiveFrequencyDestination.DEFAULT_ID, properties);        
	}

    /**
     * AMS is not intended to have an id changed, do not allow
     * <code>setId</code> to be called on it.
     */
    public void setId(String id)
    {
    }
    
    /**
     * AMS does not define configuration.
     *
     * @param channel The endpoint the configuration would be used with.
     * @return Always <code>null</code>.
     */
    public ConfigMap describeService(Endpoint channel)
    {
		return null; 
    }
    
    /**
     * Dispatches reliability messages and adaptive frequency ACKs to the appropriate destination.
     *
     * @param message The message to service.
     * @return The result from the destination, or <code>null</code>.
     */
    public Object serviceMessage(Message message)
    {
        Object result = null;
        if (message instanceof ReliabilityMessage)
        {
            // initialize must have run first, because the destination fields are created there.
            result = reliableDestination.serviceMessage((ReliabilityMessage)message);
        }
        else if (message instanceof AcknowledgeMessage)
        {
            AcknowledgeMessage ackMsg = (AcknowledgeMessage)message;
            // Only ACKs addressed to the adaptive frequency destination are handled.
            if (AdaptiveFrequencyDestination.DEFAULT_ID.equals(ackMsg.getDestination()))
                result = adaptiveFrequencyDestination.serviceMessage(ackMsg);
        }
        // Null for any message that is neither a reliability message nor an ACK addressed to the
        // adaptive frequency destination.
        return result;
    }
       
    /**
     * The <code>AdvancedMessagingSupport</code> is a local service, it does not support remoted control.
     */
    protected void setupServiceControl(MessageBroker broker)
    {
    }

	/**
	 * Sets up a destination
	 * 
	 * @param destination The destination that we are setting up.
	 * @param id The id for the destination
	 * @param properties Properties used to configure the destination
	 */    	
    protected void setupDestination(Destination destination, String id, ConfigMap properties)
    {
		// Configure the destination.
		destination.setId(id);
		// The destination's management setting follows the service's.
		destination.setManaged(isManaged());
		destination.setService(this);
		destination.initialize(id, properties);

        Set<String> idSet = broker.getEndpoints().keySet();
        // A snapshot of the endpoints registered at this moment. Endpoints added to the broker
        // afterwards are not in the destination's channel list.
        destination.setChannels(new ArrayList<String>(idSet));
    }

    /**
     * Disposes of any cached information from the <code>AdvancedMessagingSupport</code> service.
     */
    public void stop()
    {        
        super.stop();
        
        // Runs after the superclass stop. Every registered sequence and client association is
        // dropped, so sequences must be registered again after a restart.
        reliableSequences.clear();
        reliableSequenceByClientId.clear();
    }
        
    private ReliableMessagingDestination reliableDestination;    
    private AdaptiveFrequencyDestination adaptiveFrequencyDestination;
}
