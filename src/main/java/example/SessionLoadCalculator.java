package example;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.LoadCalculator;

/**
 * The load a gateway endpoint reports to edge servers: the broker's open sessions as a share of
 * the max-sessions property (default 100), at most 1.
 */
public class SessionLoadCalculator implements LoadCalculator
{
    private MessageBroker broker;
    private int maxSessions;

    /** {@inheritDoc} */
    public void initialize(MessageBroker broker, ConfigMap properties)
    {
        this.broker = broker;
        // Missing setting defaults to 100.
        maxSessions = properties.getPropertyAsInt("max-sessions", 100);
    }

    /** {@inheritDoc} */
    public double getCurrentLoad()
    {
        // The double cast avoids integer division. 50 sessions of 100 gives 0.5, and 250 gives
        // 1.0.
        return Math.min(1.0, broker.getFlexSessionManager().getFlexSessionCount() / (double)maxSessions);
    }
}
