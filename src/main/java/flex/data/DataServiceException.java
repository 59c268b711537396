package flex.data;

import flex.messaging.MessageException;

/**
 * Exception thrown by the data service for a request it cannot serve. The
 * text comes from the numbered data service error messages.
 */
public class DataServiceException extends MessageException
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = -2409236133413370941L;

    /**
     * Constructs an empty exception; the caller sets the message number.
     */
    public DataServiceException()
    {
        // No message number or text is set here. The exception has none until the caller sets it.
        super();
    }
}
