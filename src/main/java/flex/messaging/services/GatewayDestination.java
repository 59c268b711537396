package flex.messaging.services;

import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ThrottleSettings;

/**
 * Represents a destination that handles dispatching messages to the gateway.
 * 
 * @exclude
 */
public class GatewayDestination extends Destination {
	
	public static final String AdobePatentID_P932 = "ExamplePatentID=\"P932\"";

	/**
	 * Constructs an unmanaged <code>GatewayDestination</code> instance.
	 */
	public GatewayDestination() {
		this(false);
	}
       
	/**
	 * Constructs a <code>GatewayDestination</code> with the specified <code>enableManagement</code> value.
	 * @param enableManagement Boolean indicating whether the destination will be managed or not.
	 */
	public GatewayDestination(boolean enableManagement) {
		super(enableManagement);
	}

	/**
	 * @return Configuration information for this destination
	 */
	public ConfigMap getConfiguration() {
		// Null until setConfiguration is called.
		return configuration;
	}
	
	/**
	 * Sets the configuration information for this destination.
	 * 
	 * @param value Configuration information for this destination
	 */
	public void setConfiguration(ConfigMap value) {
		configuration = value;
	}

	/**
	 * @return The policy for sending outbound messages.
	 */
	public ThrottleSettings.Policy getOutboundPolicy() {
		return outboundPolicy;
	}

	/**
	 * Sets the policy for sending outbound messages.
	 * 
	 * @param value The policy for sending outbound messages.
	 */
	public void setOutboundPolicy(ThrottleSettings.Policy value) {
		outboundPolicy = value;
	}
	
	/**
     * Returns a <code>ConfigMap</code> describing the configuration of the destination on
     * the server.
     * 
     * @param onlyReliable by default, some proxy client implementations may choose to only
     * communicate with a destination if it supports reliability. Use this only if the destination
     * supports reliability.
     * @return A <code>ConfigMap</code> containing the configuration for this destination.
     */
	public ConfigMap describeDestination(boolean onlyReliable) {
		// onlyReliable is ignored. The stored configuration is returned as it is, or null if it
		// was never set.
		return configuration;
	}

	/**
	 * Marks the destination as started.
	 */
	public void start() {
		// Only flips the started flag. The superclass start is not called.
		setStarted(true);
	}
	
	/**
	 * Marks the destination as stopped.
	 */
	public void stop() {
		// Only flips the started flag. The superclass stop is not called.
		setStarted(false);
	}

    private static final long serialVersionUID = -4597970814764238080L;
	
	private ConfigMap configuration;
	/**
	 * Null until setOutboundPolicy is called.
	 */
	private ThrottleSettings.Policy outboundPolicy;
	
}
