package flex.messaging.services.messaging;

import flex.messaging.config.ConfigurationException;
import flex.messaging.config.ThrottleSettings;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

/**
 * A <tt>ThrottleManager</tt> that additionally accepts the BUFFER and CONFLATE
 * outbound throttle policies and logs details for messages throttled by them.
 */
public class AdvancedThrottleManager extends ThrottleManager
{
    /**
     * Default constructor.
     */
    public AdvancedThrottleManager()
    {
        super();
    }

    /**
     * @exclude 
     * Handles throttling results for outgoing messages.
     * 
     * @param message The <tt>Message</tt> being throttled.
     * @param throttleResult The <tt>ThrottleResult</tt> for an outgoing message being sent to a client.
     * @param clientThrottled A Boolean indicating if client-level throttling was invoked for this message.
     */
    @Override
    public void handleOutgoingThrottleResult(Message message, ThrottleResult throttleResult, boolean clientThrottled)
    {
        // The superclass handles its own results first; this class only adds logging for BUFFER
        // and CONFLATE, which the base class is not shown handling.
        super.handleOutgoingThrottleResult(message, throttleResult, clientThrottled);
        ThrottleResult.Result result = throttleResult.getResult();
        if (result == ThrottleResult.Result.BUFFER)
        {
            // The detail is rewritten in place, so it must be enhanced before logging; a caller
            // reading the detail afterwards sees the prefixed text.
            enhanceThrottleResultDetail(message, throttleResult, clientThrottled);
            if (Log.isInfo())
            {
                Log.getLogger("Transport.Throttle").info(throttleResult.getDetail());
            }
        }
        else if (result == ThrottleResult.Result.CONFLATE)
        {
            enhanceThrottleResultDetail(message, throttleResult, clientThrottled);
            if (Log.isInfo())
            {
                Log.getLogger("Transport.Throttle").info(throttleResult.getDetail());
            }
        }
    }

    /**
     * @exclude
     * Sets the <tt>ThrottleSettings</tt> for this <tt>ThrottleManager</tt>.
     * This method validates the outbound throttle policy, which must be
     * NONE, IGNORE, BUFFER or CONFLATE.
     *
     * @param throttleSettings A <tt>ThrottleSettings</tt> specifying how to throttle messages.
     */
    public void setThrottleSettings(ThrottleSettings throttleSettings)
    {
        // This won't catch policies not valid for the particular scope, but it will catch invalid policies for throttle manager.
        ThrottleSettings.Policy outPolicy = throttleSettings.getOutboundPolicy();

        // Only the outbound policy is checked here; an inbound policy passes through unvalidated.
        if (outPolicy == ThrottleSettings.Policy.NONE || outPolicy == ThrottleSettings.Policy.IGNORE
                || outPolicy == ThrottleSettings.Policy.BUFFER || outPolicy == ThrottleSettings.Policy.CONFLATE)
        {
            // Valid values.
        }
        else
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage("Invalid outbound throttle policy '" + outPolicy + "' for destination '" +
                    throttleSettings.getDestinationName() + "'. Valid values are 'NONE', 'IGNORE', 'BUFFER', and 'CONFLATE'.");
            throw ex;
        }

        // The settings are stored only after validation, so a rejected configuration leaves the
        // previous settings in place.
        this.settings = throttleSettings;
    }

    /**
     * Prepends the message id, the action and the throttled target to the existing detail. Any
     * result other than BUFFER is labelled "conflated", so this is only meant to be called for
     * BUFFER or CONFLATE.
     */
    private void enhanceThrottleResultDetail(Message message, ThrottleResult throttleResult, boolean clientThrottled)
    {
        String action;
        ThrottleResult.Result result = throttleResult.getResult();
        if (result == ThrottleResult.Result.BUFFER)
        {
            action = "buffered";
        }
        else
        {
            action = "conflated";
        }

        // Client-level throttling names the client id; otherwise the destination is named, since
        // the destination-wide limit was hit.
        if (clientThrottled)
        {
            throttleResult.setDetail("Message '" + message.getMessageId() + "' " + action + ": Too many messages sent to client '" +
                    message.getClientId() + "' in too small of a time interval " + throttleResult.getDetail());
        }
        else
        {
            throttleResult.setDetail("Message '" + message.getMessageId() + "' " + action + ": Too many messages routed by destination '" +
                    message.getDestination() + "' in too small of a time interval " + throttleResult.getDetail());
        }
    }
}
