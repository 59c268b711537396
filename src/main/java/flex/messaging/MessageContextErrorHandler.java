package flex.messaging;

/**
 * The error handler API supports the implementation of custom error handling
 * policies during the inbound/outbound phases of message pipeline processing.
 * 
 * 
 * @see MessageContext
 * @see MessageHandler
 */
public interface MessageContextErrorHandler
{

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Handles the in-progress message request error within the context of the
     * inbound or outbound processing and the specific MessageHandler in which
     * the error occurred.
     * 
     * @param error
     *            Error to handle within the inbound or outbound processing
     *            context.
     * @param current
     *            The <tt>MessageHandler</tt> in the pipeline processing
     *            order that experienced the error.
     * @param context
     *            The <tt>MessageContext</tt> for the inbound request and
     *            outbound reply message.
     */
    public void handleError(Throwable error, MessageHandler current, MessageContext context);

}
