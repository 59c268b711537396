package flex.data.adapters;

import flex.messaging.MessageException;

/**
 * Exception thrown by a data adapter for a request it cannot carry out. The
 * text comes from the numbered data service error messages.
 */
public class AdapterException extends MessageException
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 4735294271186306557L;

    /**
     * Constructs an empty exception; the caller sets the message number.
     */
    public AdapterException()
    {
        // The message number and its arguments are set afterwards with setMessage, as ConflictMode
        // does.
        super();
    }
}
