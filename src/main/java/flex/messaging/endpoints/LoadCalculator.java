package flex.messaging.endpoints;

import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

/**
 * Reports the load of a server to the gateway services that balance their connections over a
 * clustered gateway endpoint. The implementing class is named in the endpoint's
 * <code>load-calculator</code> property and needs a public no-arg constructor.
 */
public interface LoadCalculator
{
    /**
     * Initializes the calculator.
     *
     * @param broker The broker of the gateway endpoint.
     * @param properties The <code>properties</code> of the <code>load-calculator</code>
     * configuration, empty if there are none.
     */
    void initialize(MessageBroker broker, ConfigMap properties);

    /**
     * Returns the current load of the server.
     *
     * @return The load, from 0 (idle) to 1 (fully loaded).
     */
    double getCurrentLoad();
}
