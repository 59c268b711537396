package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.messages.DataMessage;
import flex.messaging.messages.ErrorMessage;

/**
 * One create, update or delete handed to an assembler's sync method. The sync
 * method applies the change and marks it: success, conflict or fail. A change
 * left unmarked counts as not processed.
 */
public class ChangeObjectImpl implements ChangeObject
{
    /**
     * Not processed by the sync method.
     */
    private static final int UNPROCESSED = 0;

    /**
     * Applied.
     */
    private static final int SUCCESS = 1;

    /**
     * Failed; the failure text says why.
     */
    private static final int FAILED = 2;

    /**
     * A create or an update that conflicts with the server's version.
     */
    private static final int UPDATE_CONFLICT = 3;

    /**
     * A delete that conflicts with the server's version.
     */
    private static final int DELETE_CONFLICT = 4;

    /**
     * The message also decides the operation, so a change cannot switch between create, update and
     * delete.
     */
    private final DataMessage message;
    private Object objectId;
    private Object newVersion;
    private Object previousVersion;
    private Object serverVersion;
    private Object[] changes;
    /**
     * Each mark overwrites this value, so the last of success, conflict or fail wins.
     */
    private int status = UNPROCESSED;
    private String failure;

    /**
     * Constructs the change carried by a message.
     *
     * @param message the create, update or delete message
     */
    public ChangeObjectImpl(DataMessage message)
    {
        this.message = message;
    }

    /**
     * {@inheritDoc}
     */
    public DataMessage getMessage()
    {
        return message;
    }

    /**
     * Returns the identity of the changed item: the single identity value, or
     * the identity map when the identity has several properties.
     *
     * @return the identity of the item
     */
    public Object getObjectId()
    {
        return objectId;
    }

    /**
     * Sets the identity of the changed item.
     *
     * @param objectId the identity of the item
     */
    public void setObjectId(Object objectId)
    {
        this.objectId = objectId;
    }

    /**
     * Returns the new version of the item: the created item, or the updated one.
     *
     * @return the new version, or null for a delete
     */
    public Object getNewVersion()
    {
        return newVersion;
    }

    /**
     * Sets the new version of the item; a sync method may replace it with the
     * version it stored.
     *
     * @param newVersion the new version
     */
    public void setNewVersion(Object newVersion)
    {
        this.newVersion = newVersion;
    }

    /**
     * Returns the version of the item the client had before the change.
     *
     * @return the previous version, or null for a create
     */
    public Object getPreviousVersion()
    {
        return previousVersion;
    }

    /**
     * Sets the version of the item the client had before the change.
     *
     * @param previousVersion the previous version
     */
    public void setPreviousVersion(Object previousVersion)
    {
        this.previousVersion = previousVersion;
    }

    /**
     * Returns the names of the changed properties of an update.
     *
     * @return the changed property names, or null if all properties may have changed
     */
    public Object[] getChanges()
    {
        return changes;
    }

    /**
     * Sets the names of the changed properties of an update.
     *
     * @param changes the changed property names
     */
    public void setChanges(Object[] changes)
    {
        this.changes = changes;
    }

    /**
     * Returns the server's version of the item given with a conflict.
     *
     * @return the server version, or null
     */
    public Object getServerVersion()
    {
        return serverVersion;
    }

    /**
     * Returns the status of the change: 0 not processed, 1 applied, 2 failed,
     * 3 conflict of a create or update, 4 conflict of a delete.
     *
     * @return the status
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * Returns true for a create (operation 0, or 11 create and sequence).
     *
     * @return true for a create
     */
    public boolean isCreate()
    {
        // A create covers two operation codes, so the message decides. Update and delete compare a
        // single code.
        return message.isCreate();
    }

    /**
     * Returns true for an update.
     *
     * @return true for an update
     */
    public boolean isUpdate()
    {
        return message.getOperation() == DataMessage.UPDATE_OPERATION;
    }

    /**
     * Returns true for a delete.
     *
     * @return true for a delete
     */
    public boolean isDelete()
    {
        return message.getOperation() == DataMessage.DELETE_OPERATION;
    }

    /**
     * Marks the change as applied.
     */
    public void success()
    {
        status = SUCCESS;
    }

    /**
     * Marks the change as conflicting with the server's version of the item.
     *
     * @param serverVersion the server's version, or null if the item no longer exists
     */
    public void conflict(Object serverVersion)
    {
        // A null server version tells the client that the item no longer exists.
        this.serverVersion = serverVersion;
        // A create conflict gets 3 like an update. Only a delete gets 4.
        status = isDelete() ? DELETE_CONFLICT : UPDATE_CONFLICT;
    }

    /**
     * Marks the change as failed.
     *
     * @param failure the reason, sent to the client as the fault string
     */
    public void fail(String failure)
    {
        this.failure = failure;
        status = FAILED;
    }

    /**
     * Creates the error message for a failed change, correlated with the
     * change's message.
     *
     * @return the error message
     */
    public ErrorMessage createErrorMessage()
    {
        ErrorMessage errMsg = new ErrorMessage();
        errMsg.faultCode = "Server.Processing";
        // This is null unless fail was called, so an error message made for any other status has
        // no fault string.
        errMsg.faultString = failure;
        // The correlation id lets the client match the fault to the change it sent.
        errMsg.setCorrelationId(message.getMessageId());
        errMsg.setDestination(message.getDestination());
        return errMsg;
    }
}
