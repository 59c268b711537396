package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.client.AdvancedOutboundQueueProcessor;
import flex.messaging.client.FlexClient;
import flex.messaging.config.ConfigMap;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;

/**
 * Receives ACKs whose string body gives a change in how often a client is sent messages, and
 * passes that value to the client's outbound queue processor.
 */
public class AdaptiveFrequencyDestination extends Destination {

    /**
     * Creates an unmanaged <code>AdaptiveFrequencyDestination</code> instance.
     */
    public AdaptiveFrequencyDestination() {
        super(false);
    }

    /**
     * Creates an <code>AdaptiveFrequencyDestination</code> instance.
     *
     * @param enableManagement Boolean indicating whether the messaging agent
     * will be managed or not.
     */
    public AdaptiveFrequencyDestination(boolean enableManagement) {
        super(enableManagement);
    }

    /**
     * Plugs in a stub adapter when no adapter has been configured.
     */
    public void initialize(String id, ConfigMap properties) {
        super.initialize(id, properties);
        if (this.getAdapter() == null) {
            // Installed only when configuration supplies no adapter, so the destination always has
            // one; every message it is asked to invoke yields null.
            ServiceAdapter stubAdapter = new ServiceAdapter() {
                @Override
                public Object invoke(Message message) {
                    return null;
                }
            };
            stubAdapter.setId("");
            this.setAdapter(stubAdapter);
        }
    }

    /**
     * Returns a ConfigMap describing the configuration of the destination on
     * the server.
     *
     * @param onlyReliable by default, some proxy client implementations may choose to only communicate with a destination if it supports
     * reliability. Use this only if the destination supports reliability.
     * @return Always <code>null</code>.
     */
    public ConfigMap describeDestination(boolean onlyReliable) {
        return null;
    }

    /**
     * This destination is interested in ACK's with bodies that can be interpreted as changes to how often a client
     * should be sent messages. Evaluates the body of the ACK and passes the rate difference to the
     * AdvancedOutboundQueueProcessor of the current FlexClient for the endpoint.
     * @param ack The "ping" of interest.
     */
    public Object serviceMessage(AcknowledgeMessage ack) {
        Object body = ack.getBody();
        if (body != null && body instanceof String) {
            // A body that is not a decimal integer throws NumberFormatException to the caller.
            // Non-string bodies are ignored without error.
            int pollDifference = Integer.parseInt((String)body);
            // Must run on a thread that has a current FlexClient, because the result is
            // dereferenced below.
            FlexClient flexClient = FlexContext.getFlexClient();
            String endpointId = (String)ack.getHeader("DSEndpoint");
            AdvancedOutboundQueueProcessor advOutboundProcessor =
                    (AdvancedOutboundQueueProcessor)flexClient.getOutboundQueueProcessor(endpointId);
            // No processor may be registered for the endpoint.
            if (advOutboundProcessor != null)
                advOutboundProcessor.setClientRateDifference(pollDifference);
        }
        return null;
    }

    private static final long serialVersionUID = -2651666838229643022L;
    /**
     * AdvancedMessagingSupport registers this destination under this id and routes only ACKs
     * addressed to it here.
     */
    public static final String DEFAULT_ID = "_DSAF";
}
