package flex.data;

import flex.data.messages.DataMessage;
import flex.messaging.messages.ErrorMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown by an assembler when a change conflicts with the server's version of
 * the item. The error message sent back carries the server's version of the
 * item under "serverObject" and the names of the conflicting properties under
 * "propertyNames" in its extended data.
 */
public class DataSyncException extends flex.messaging.MessageException
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 2226104993512591571L;

    /**
     * The item was changed or removed on the server.
     */
    private static final int CONFLICT = 10502;

    /**
     * serverObject and conflictCause are transient, so they are null after deserialization.
     * propertyNames survives.
     */
    private transient Object serverObject;
    private List propertyNames;
    private transient DataMessage conflictCause;

    /**
     * Constructs a conflict with the server's version of the item.
     *
     * @param serverObject the server's version of the item, or null if it no longer exists
     * @param conflictingProps the names of the conflicting properties, or null
     */
    public DataSyncException(Object serverObject, List conflictingProps)
    {
        super();
        // Every instance carries the conflict number 10502, whichever constructor made it.
        setMessage(CONFLICT);
        this.serverObject = serverObject;
        // The list is kept as given, not copied.
        this.propertyNames = conflictingProps;
    }

    /**
     * Constructs a conflict for a change handed to a sync method.
     *
     * @param change the conflicting change
     * @param serverVersion the server's version of the item, or null if it no longer exists
     */
    public DataSyncException(ChangeObject change, Object serverVersion)
    {
        this(serverVersion, null);
        // A null change throws NullPointerException.
        this.conflictCause = change.getMessage();
    }

    /**
     * Returns the message whose change caused the conflict.
     *
     * @return the conflicting message, or null if not known yet
     */
    public DataMessage getConflictCause()
    {
        return conflictCause;
    }

    /**
     * Sets the message whose change caused the conflict.
     *
     * @param cause the conflicting message
     */
    public void setConflictCause(DataMessage cause)
    {
        this.conflictCause = cause;
    }

    /**
     * Returns the server's version of the item.
     *
     * @return the server object, or null if the item no longer exists
     */
    public Object getServerObject()
    {
        return serverObject;
    }

    /**
     * Sets the server's version of the item, for example wrapped for sending.
     *
     * @param serverObject the server object
     */
    public void setServerObject(Object serverObject)
    {
        this.serverObject = serverObject;
    }

    /**
     * Creates the error message for the client, with the server object and the
     * conflicting property names in its extended data.
     *
     * @return the error message
     */
    public ErrorMessage createErrorMessage()
    {
        // The existing extended data is copied, so the map already set is not changed in place.
        // Its "serverObject" and "propertyNames" entries are overwritten.
        Map data = getExtendedData() == null ? new HashMap() : new HashMap(getExtendedData());
        data.put("serverObject", serverObject);
        // Sent to the client as an array. Both keys are always present, with null when there is
        // nothing to send.
        data.put("propertyNames", propertyNames == null ? null : propertyNames.toArray());
        // The new map replaces the exception's own extended data. A second call rebuilds the same
        // entries.
        setExtendedData(data);
        return super.createErrorMessage();
    }
}
