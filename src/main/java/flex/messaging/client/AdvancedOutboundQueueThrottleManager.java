package flex.messaging.client;

import flex.messaging.MessageClient;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.messages.Message;
import flex.messaging.services.messaging.MessageFrequency;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Outbound queue throttle manager that takes per-subscription max frequencies
 * into account when determining message delivery throttles.
 */
public class AdvancedOutboundQueueThrottleManager extends OutboundQueueThrottleManager
{
    public AdvancedOutboundQueueThrottleManager(AdvancedOutboundQueueProcessor processor) {
        super(processor);
    }
    
    /**
     * Does the initial creation and setting of any maximum rates.
     * @param destinationId The destination id.
     * @param outboundMaxClientFrequency The specified max frequency.
     * @param outboundPolicy The throttle policy for the connection.
     */	
	public void registerDestination(String destinationId, int outboundMaxClientFrequency, ThrottleSettings.Policy outboundPolicy)
	{
		DestinationFrequency destFrequency;
		// The first registration of a destination wins, and later calls with other settings are
		// ignored.
		destFrequency = this.destinationFrequencies.get(destinationId);
		if (destFrequency == null)
		{
			destFrequency = new AdvancedOutboundQueueThrottleManager.AdvancedDestinationFrequency(outboundMaxClientFrequency, outboundPolicy);
	    	this.destinationFrequencies.put(destinationId, destFrequency);
		}
	}

	/**
	 * Registers a subscription with its destination's frequency, once.
	 * @param destinationId The destination id.
	 * @param si The SubscriptionInfo to register.
	 */
	public void registerSubscription(String destinationId, MessageClient.SubscriptionInfo si)
	{
		DestinationFrequency destFrequency = this.destinationFrequencies.get(destinationId);
		if (destFrequency instanceof AdvancedDestinationFrequency && !((AdvancedDestinationFrequency)destFrequency).isSubscriptionRegistered(si))
			((AdvancedDestinationFrequency)destFrequency).registerSubscription(si);
	}
	
	class AdvancedDestinationFrequency extends OutboundQueueThrottleManager.DestinationFrequency
	{
		AdvancedDestinationFrequency(int outboundMaxClientFrequency, ThrottleSettings.Policy outboundPolicy)
		{
			super(outboundMaxClientFrequency, outboundPolicy);
		}

		/**
		 * The frequencies of the subscriptions registered with this destination.
		 */
		final CopyOnWriteArrayList<SubscriptionMessageFrequency> subscriptionMessageFrequencies = new CopyOnWriteArrayList<SubscriptionMessageFrequency>();

		/**
		 * Returns whether a subscription is registered with this destination.
		 * @param si The SubscriptionInfo to look for.
		 * @return True if it is registered.
		 */
		boolean isSubscriptionRegistered(MessageClient.SubscriptionInfo si)
		{
			for (SubscriptionMessageFrequency smf : subscriptionMessageFrequencies)
			{
				if (smf.si.equals(si))
					return true;
			}
			return false;
		}
		
		/**
         * Retrieves an appropriate maxFrequency based on subtopic and selector, if any.
         * The maximum send rate of known subtopics and selectors will be used, or fall back to the default value from the destination.
         * @param message The message to check send rate on.
         * @return The maximum send rate.
         */
		int getMaxFrequency(Message message) {	
			// Subtopic and selector may be absent. The lookup then uses null fields, and the
			// destination default is the fallback.
			final String subtopic = (String)message.getHeader("DSSubtopic");
        	final String selector = (String)message.getHeader("DSSelector");
        	MessageClient.SubscriptionInfo si = new MessageClient.SubscriptionInfo(selector, subtopic);
			if (isSubscriptionRegistered(si)) { //The client uses this subscription, so use these throttle settings
				for (SubscriptionMessageFrequency smf : subscriptionMessageFrequencies)
				{
					// Only advanced entries carry a max frequency, and the first matching one is
					// used.
					if (smf.si.equals(si) && smf instanceof AdvancedSubscriptionMessageFrequency) { //Matching subscription, so use its max frequency.
						return ((AdvancedSubscriptionMessageFrequency)smf).maxFrequency;
					}
				}
			}
			return outboundMaxClientFrequency;
		}

		/**
		 * Returns the message frequency of the message's subscription, so that each subscription's
		 * limit is checked against its own traffic, or the destination's one for other messages.
		 * @param message The message to count.
		 * @return The message frequency.
		 */
		MessageFrequency getMessageFrequency(Message message)
		{
			MessageClient.SubscriptionInfo si = new MessageClient.SubscriptionInfo((String)message.getHeader("DSSelector"), (String)message.getHeader("DSSubtopic"));
			for (SubscriptionMessageFrequency smf : subscriptionMessageFrequencies)
			{
				if (smf.si.equals(si))
					return smf.mf;
			}
			return super.getMessageFrequency(message);
		}
		
		/**
		 * Register a new subscription with the DestinationFrequency.
		 * @param si The SubscriptionInfo to register.
		 */
		void registerSubscription(MessageClient.SubscriptionInfo si){
			//The max frequency of a subscription should be the min non-zero max frequency of the configured destination and the subscription overrides.
			int maxFrequency = 0;
			// Zero means no limit. Destination 50 and subscription 20 give 20, and 0 with 0 stays
			// 0.
			if (this.outboundMaxClientFrequency == 0) {
				maxFrequency = si.maxFrequency;
			} else if (si.maxFrequency == 0) {
				maxFrequency = this.outboundMaxClientFrequency;
			} else { 
				maxFrequency = Math.min(this.outboundMaxClientFrequency, si.maxFrequency);
			}
			MessageFrequency frequency = new MessageFrequency(maxFrequency);
			SubscriptionMessageFrequency subFrequency = new AdvancedSubscriptionMessageFrequency(si, frequency, maxFrequency);
			subscriptionMessageFrequencies.add(subFrequency);
			logMaxFrequencyDuringRegistration(maxFrequency, si);
		}
	}	
    
	/**
	 * The message frequency of one subscription.
	 */
	static class SubscriptionMessageFrequency
	{
		final MessageClient.SubscriptionInfo si;
		final MessageFrequency mf;

		SubscriptionMessageFrequency(MessageClient.SubscriptionInfo si, MessageFrequency mf)
		{
			this.si = si;
			this.mf = mf;
		}
	}

	static class AdvancedSubscriptionMessageFrequency extends SubscriptionMessageFrequency
	{		
	    /**
         * The subscription's max frequency.
         */
		protected final int maxFrequency; 

        public AdvancedSubscriptionMessageFrequency(MessageClient.SubscriptionInfo si,
                MessageFrequency mf,
                int maxFrequency)
        {
            super(si, mf);
            this.maxFrequency = maxFrequency;
        }
	}
}
