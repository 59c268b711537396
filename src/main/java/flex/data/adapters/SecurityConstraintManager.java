package flex.data.adapters;

import flex.data.messages.DataMessage;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.config.SecurityConstraint;
import flex.messaging.security.SecurityException;

/**
 * Holds the security constraints of the operations of a data destination and
 * checks them. The server settings name a constraint of the security settings
 * for each kind of operation, by reference:
 * <code>count-security-constraint</code>, <code>read-security-constraint</code>
 * (fills, gets and collection updates), <code>create-security-constraint</code>,
 * <code>update-security-constraint</code> and <code>delete-security-constraint</code>,
 * each either <code>&lt;...-security-constraint ref="id"/&gt;</code> or the id as text.
 * An operation without a constraint is allowed.
 */
public class SecurityConstraintManager
{
    /**
     * A constraint reference that names no constraint of the security settings.
     */
    private static final int UNDEFINED_CONSTRAINT = 10062;

    private static final String REF = "ref";

    private final MessageBroker broker;
    /**
     * These stay null until createConstraints runs, and until then every operation is allowed.
     */
    private SecurityConstraint countConstraint;
    private SecurityConstraint readConstraint;
    private SecurityConstraint createConstraint;
    private SecurityConstraint updateConstraint;
    private SecurityConstraint deleteConstraint;

    /**
     * Constructs a manager without constraints.
     *
     * @param broker the message broker whose security settings and login manager are used
     */
    public SecurityConstraintManager(MessageBroker broker)
    {
        this.broker = broker;
    }

    /**
     * Reads the constraint references from the server settings of a destination.
     *
     * @param server the server settings
     * @throws ConfigurationException 10062 for a reference to an undefined constraint
     */
    public void createConstraints(ConfigMap server)
    {
        // Each call replaces all five constraints, so a key absent from these settings clears any
        // constraint read earlier.
        countConstraint = lookupConstraint(server, "count-security-constraint");
        readConstraint = lookupConstraint(server, "read-security-constraint");
        createConstraint = lookupConstraint(server, "create-security-constraint");
        updateConstraint = lookupConstraint(server, "update-security-constraint");
        deleteConstraint = lookupConstraint(server, "delete-security-constraint");
    }

    /**
     * Checks that the current user may count items.
     *
     * @param message the count message
     * @throws SecurityException if the user is not allowed
     */
    public void assertCountAuthorization(DataMessage message)
    {
        check(countConstraint, message);
    }

    /**
     * Checks that the current user may read items (fill, get, update a collection).
     *
     * @param message the message of the operation
     * @throws SecurityException if the user is not allowed
     */
    public void assertReadAuthorization(DataMessage message)
    {
        check(readConstraint, message);
    }

    /**
     * Checks that the current user may create items.
     *
     * @param message the create message
     * @throws SecurityException if the user is not allowed
     */
    public void assertCreateAuthorization(DataMessage message)
    {
        check(createConstraint, message);
    }

    /**
     * Checks that the current user may update items.
     *
     * @param message the update message
     * @throws SecurityException if the user is not allowed
     */
    public void assertUpdateAuthorization(DataMessage message)
    {
        check(updateConstraint, message);
    }

    /**
     * Checks that the current user may delete items.
     *
     * @param message the delete message
     * @throws SecurityException if the user is not allowed
     */
    public void assertDeleteAuthorization(DataMessage message)
    {
        check(deleteConstraint, message);
    }

    /**
     * A setting is either a nested map carrying a "ref" attribute or the id as plain text. A
     * missing key gives null, which means no constraint. The id is trimmed for the lookup, but the
     * error reports it as written.
     */
    private SecurityConstraint lookupConstraint(ConfigMap server, String key)
    {
        Object setting = server.get(key);
        String ref;
        if (setting instanceof ConfigMap)
            ref = ((ConfigMap)setting).getPropertyAsString(REF, null);
        else
            ref = server.getPropertyAsString(key, null);

        if (ref == null)
            return null;

        SecurityConstraint constraint = broker.getSecurityConstraint(ref.trim());
        // An unknown id fails while the destination is configured, not at its first request.
        if (constraint == null)
        {
            ConfigurationException cx = new ConfigurationException();
            cx.setMessage(UNDEFINED_CONSTRAINT, new Object[] {ref});
            throw cx;
        }
        return constraint;
    }

    private void check(SecurityConstraint constraint, DataMessage message)
    {
        // A null constraint means the operation is open to everyone.
        if (constraint == null)
            return;

        try
        {
            broker.getLoginManager().checkConstraint(constraint);
        }
        catch (SecurityException se)
        {
            // A failing message already set by the login manager is kept. Only a missing one is
            // filled in, so the error names the refused operation.
            if (se.getFailingMessage() == null)
                se.setFailingMessage(message);
            throw se;
        }
    }
}
