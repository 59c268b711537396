package flex.messaging.messages;

import flex.messaging.util.UUIDUtils;

/**
 * A control message exchanged between a gateway service and a gateway endpoint over their
 * socket connection.
 */
public class GatewayMessage extends AsyncMessage
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final long serialVersionUID = -2583306415325786413L;

    /**
     * The array index is the operation code, so the order must match setOperation's codes 0 to 5.
     * A new operation needs its name appended here.
     */
    private static final String[] OPERATION_NAMES = {"describe", "flex client destroyed", "message client created",
        "message client destroyed", "load", "authentication sync"};

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a message with operation 0, describe, a new message id and the current time.
     */
    public GatewayMessage()
    {
        // Each new instance gets its own id and creation time. operation keeps its default 0,
        // describe.
        messageId = UUIDUtils.createUUID();
        timestamp = System.currentTimeMillis();
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private int operation;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the operation of the message.
     *
     * @return The operation.
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Sets the operation of the message: 0 describe the gateway endpoint, 1 FlexClient
     * destroyed, 2 MessageClient created, 3 MessageClient destroyed (2 and 3 carry a
     * GatewayMessageClient body), 4 report the endpoint's load, 5 authentication sync (body of
     * username and credentials, or none for a logout).
     *
     * @param value The operation.
     */
    public void setOperation(int value)
    {
        // The value is not checked. Any int is kept, and only the string form marks it invalid.
        operation = value;
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /** @inheritDoc */
    protected String toStringFields(int indentLevel)
    {
        // The operation is printed before the inherited fields.
        return getFieldSeparator(indentLevel) + "operation = " + operationToString(operation) + super.toStringFields(indentLevel);
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns a readable name for an operation, or "invalid." followed by the number.
     */
    private static String operationToString(int operation)
    {
        // Out-of-range codes print instead of throwing: 6 gives "invalid.6" and -1 gives
        // "invalid.-1".
        if (operation < 0 || operation >= OPERATION_NAMES.length)
            return "invalid." + operation;
        return OPERATION_NAMES[operation];
    }
}
