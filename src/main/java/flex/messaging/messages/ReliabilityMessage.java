package flex.messaging.messages;

import flex.messaging.util.UUIDUtils;

/**
 * A message that manages a reliable messaging sequence between a client and the server: it
 * creates or reconnects to a sequence, carries a client acknowledgement, or tells the client
 * that messages are queued for it.
 */
public class ReliabilityMessage extends AsyncMessage
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final long serialVersionUID = 6425387127435471548L;

    /**
     * The array index is the operation code 0 to 3, so the order must match setOperation.
     */
    private static final String[] OPERATION_NAMES = {"create", "connect", "client ack", "queued messages"};

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs a message with operation 0, create sequence, a new message id and the current time.
     */
    public ReliabilityMessage()
    {
        // Each new instance gets its own id and creation time. operation keeps its default 0,
        // create.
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
     * Sets the operation of the message: 0 creates a sequence, 1 connects to an existing
     * sequence, 2 carries a client ack, 3 tells the client that messages are queued for it.
     *
     * @param value The operation.
     */
    public void setOperation(int value)
    {
        // The value is not checked. Any int is kept, and only operationToString marks it invalid.
        operation = value;
    }

    /**
     * Returns a readable name for an operation.
     *
     * @param operation The operation.
     * @return The name of the operation, or "invalid." followed by the number for an unknown
     * operation.
     */
    public static String operationToString(int operation)
    {
        // For example, 4 gives "invalid.4". The method is static, so callers can name an operation
        // without an instance.
        if (operation < 0 || operation >= OPERATION_NAMES.length)
            return "invalid." + operation;
        return OPERATION_NAMES[operation];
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
}
