package flex.messaging;

import flex.messaging.endpoints.BaseSocketServerEndpoint;
import flex.messaging.log.Log;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides context information for resolving a message request. Instances of
 * this class are managed as a pipeline as there can be a number of in and out
 * handlers in order to support stateful processing of a message request.
 * 
 * 
 */
public class MessageContext
{

    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final int ERRMSG_UNHANDLED = 10000;
    /**
     * Used when an inbound error handler is called without a prefix.
     */
    private static final String DEFAULT_LOG_MESSAGE_INBOUND_ERROR = "Error processing an inbound message: ";
    private static final String DEFAULT_LOG_MESSAGE_OUTBOUND_ERROR = "Error processing an outbound message: ";
    /**
     * Used when handling the outbound error fails as well.
     */
    private static final String DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR = "Fatal error processing an outbound message. Aborting further outbound processing: ";

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The attributes Map contains any additional non-core metadata via an
     * attribute name to value relationship.
     */
    private Map<String, Object> attributes;

    /**
     * The BaseSocketServerEndpoint that initially received this message
     * request.
     */
    private BaseSocketServerEndpoint endpoint;

    /**
     * The error handler to use when the message request processing reaches an
     * unhandled inbound exception state.
     */
    private MessageContextErrorHandler inErrorHandler = new DefaultInErrorHandler();

    /**
     * The MessageHandler for the current processing step for this
     * MessageContext.
     */
    private MessageHandler messageHandler;

    /**
     * The error handler to use when the message request processing reaches an
     * unhandled outbound exception state.
     */
    private MessageContextErrorHandler outErrorHandler = new DefaultOutErrorHandler();

    /** The current inbound message request. */
    private Message requestMessage;

    /**
     * The current outbound message reply, typically set by the MessageHandler
     * processing for this MessageContext.
     */
    private AsyncMessage replyMessage;

    //--------------------------------------------------------------------------
    //
    // Public APIs - Instance Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // endpoint
    //----------------------------------

    /**
     * Returns the endpoint that initially received the message request.
     * 
     * @return The current endpoint.
     */
    public BaseSocketServerEndpoint getEndpoint()
    {
        return endpoint;
    }

    /**
     * Sets the endpoint that received the message request.
     * 
     * @param endpoint
     *            The endpoint.
     */
    public void setEndpoint(BaseSocketServerEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    //----------------------------------
    // inErrorHandler
    //----------------------------------

    /**
     * Returns the currently defined error handler used to process unhandled
     * exceptions in the inbound processing state for the pipeline.
     * 
     * @return The current inbound error handler.
     */
    public MessageContextErrorHandler getInErrorHandler()
    {
        return inErrorHandler;
    }

    /**
     * Sets the error handler used for unhandled exceptions in the inbound
     * processing state for the pipeline.
     * 
     * @param inErrorHandler
     *            The new error handler.
     */
    public void setInErrorHandler(MessageContextErrorHandler inErrorHandler)
    {
        this.inErrorHandler = inErrorHandler;
    }

    //----------------------------------
    // messageHandler
    //----------------------------------

    /**
     * Returns the current MessageHandler processing step for this
     * MessageContext.
     */
    public MessageHandler getMessageHandler()
    {
        return this.messageHandler;
    }

    //----------------------------------
    // outErrorHandler
    //----------------------------------

    /**
     * Returns the currently defined error handler used to process unhandled
     * exceptions in the outbound processing state for the pipeline.
     * 
     * @return The current outbound error handler.
     */
    public MessageContextErrorHandler getOutErrorHandler()
    {
        return outErrorHandler;
    }

    /**
     * Sets the error handler used for unhandled exceptions in the outbound
     * processing state for the pipeline.
     * 
     * @param outErrorHandler
     *            The new error handler.
     */
    public void setOutErrorHandler(MessageContextErrorHandler outErrorHandler)
    {
        this.outErrorHandler = outErrorHandler;
    }

    //----------------------------------
    // requestMessage
    //----------------------------------

    /**
     * Returns the original inbound message request.
     * 
     * @return The original inbound message request.
     */
    public Message getRequestMessage()
    {
        return requestMessage;
    }

    /**
     * Sets the original inbound message request.
     * 
     * @param requestMessage
     *            The inbound message request.
     */
    public void setRequestMessage(Message requestMessage)
    {
        this.requestMessage = requestMessage;
    }

    //----------------------------------
    // replyMessage
    //----------------------------------

    /**
     * Returns the current outbound reply message for the message request.
     * 
     * @return The outbound reply message.
     */
    public AsyncMessage getReplyMessage()
    {
        return replyMessage;
    }

    /**
     * Sets the outbound reply message for the message request.
     * 
     * @param value
     *            The new outbound reply message.
     */
    public void setReplyMessage(AsyncMessage value)
    {
        replyMessage = value;
        if (replyMessage != null)
        {
            // requestMessage must already be set, or this throws NullPointerException; the reply
            // takes its correlation fields from the request.
            replyMessage.setClientId(requestMessage.getClientId());
            replyMessage.setCorrelationId(requestMessage.getMessageId());
            replyMessage.setDestination(requestMessage.getDestination());
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Requests inbound processing at the supplied MessageHandler.
     * 
     * @param next
     *            The next MessageHandler to execute.
     */
    public void doIn(MessageHandler next)
    {
        try
        {
            this.messageHandler = next;
            // Recorded before the call, so getMessageHandler shows the step that threw.
            next.in(this);
        }
        catch (Throwable t)
        {
            // The handler that failed is passed along; the default in-handler then calls its
            // out(), turning the error into an outbound reply.
            inErrorHandler.handleError(t, next, this);
        }
    }

    /**
     * Requests outbound processing at the supplied MessageHandler.
     * 
     * @param prev
     *            The previous MessageHandler to execute.
     */
    public void doOut(MessageHandler prev)
    {
        try
        {
            this.messageHandler = prev;
            prev.out(this);
        }
        catch (Throwable t)
        {
            // The default out-handler retries prev.out, and if that fails too it stops outbound
            // processing.
            outErrorHandler.handleError(t, prev, this);
        }
    }

    /**
     * Gets the value of the specified attribute for the message context.
     * 
     * @param name
     *            The attribute name.
     * @return The attribute value or null if it does not exist.
     */
    public Object getAttribute(String name)
    {
        return attributes == null ? null : attributes.get(name);
    }

    /**
     * Returns a list of all currently defined attribute names.
     * 
     * @return List of attribute names.
     */
    public List<String> getAttributeNames()
    {
        // Returns null, not an empty list, when no attribute was ever set; the list is a copy.
        return attributes == null ? null : new ArrayList<String>(attributes.keySet());
    }

    /**
     * Sets the value of the specified attribute.
     * 
     * @param name
     *            The attribute name.
     * @param value
     *            The attribute value.
     */
    public void setAttribute(String name, Object value)
    {
        // A null value removes the key, so the map never holds nulls and getAttribute's null means
        // absent.
        if (value == null)
        {
            removeAttribute(name);
            return; // Do nothing else
        }
        if (attributes == null)
            attributes = new HashMap<String, Object>();
        attributes.put(name, value);
    }

    /**
     * Removes an attribute from the MessageContext.
     * 
     * @param name
     *            The attribute name.
     */
    public void removeAttribute(String name)
    {
        if (attributes != null)
            attributes.remove(name);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    /**
     * If overriden, cleans up resources during a fatal error when processing
     * messages on the outbound portion of the pipeline.
     * 
     * @param t
     *            The fatal error.
     */
    protected void handleFatalError(Throwable t)
    {
        // Do nothing
    }

    //--------------------------------------------------------------------------
    //
    // Inner Class
    //
    //--------------------------------------------------------------------------

    /**
     * The default implementation for inbound message processing errors
     * encountered from a MessageHandler.
     */
    public class DefaultInErrorHandler implements MessageContextErrorHandler
    {
        /**
         * Handles the processing error by setting an error reply and
         * continuing on to the outbound processing for the next MessageHandler.
         * 
         * @param error
         *            The inbound error.
         * @param next
         *            The next MessageHandler in the outbound processing
         *            pipeline.
         */
        public void handleError(Throwable error, MessageHandler next, MessageContext context)
        {
            handleError(error, next, context, null);
        }

        public void handleError(Throwable error, MessageHandler next, MessageContext context, String prefix)
        {
            MessageException me = null;
            if (error instanceof MessageException)
            {
                me = (MessageException)error;
            }
            else
            {
                me = new MessageException();
                me.setMessage(ERRMSG_UNHANDLED, new Object[]{error.getMessage()});
                me.setRootCause(error);
            }

            // Logged before the reply is replaced, so the log shows the request as it failed.
            me.logAtHingePoint(getRequestMessage(), null, prefix != null ? prefix : DEFAULT_LOG_MESSAGE_INBOUND_ERROR);

            setReplyMessage(me.createErrorMessage());
            // Called directly rather than through doOut, so an error here goes past this context's
            // out handler.
            next.out(context);
        }
    }

    /**
     * The default implementation for outbound message processing errors
     * encountered from a MessageHandler.
     */
    public class DefaultOutErrorHandler implements MessageContextErrorHandler
    {
        /**
         * Handles the processing error by returning to the previous
         * MessageHandler in the outbound processing pipeline.
         * 
         * @param error
         *            The outbound error.
         * @param prev
         *            The previous MessageHandler in the outbound processing
         *            pipeline.
         */
        public void handleError(Throwable error, MessageHandler prev, MessageContext context)
        {
            handleError(error, prev, context, null);
        }

        public void handleError(Throwable error, MessageHandler prev, MessageContext context, String prefix)
        {
            try
            {
                MessageException me = null;
                if (error instanceof MessageException)
                {
                    me = (MessageException)error;
                }
                else
                {
                    me = new MessageException();
                    me.setMessage(ERRMSG_UNHANDLED, new Object[]{error.getMessage()});
                    me.setRootCause(error);
                }
 
                ErrorMessage err = me.createErrorMessage();
                AsyncMessage currentReply = getReplyMessage();
                // Keeps an earlier error reply as the root cause so that it is not lost when
                // replaced.
                if (currentReply instanceof ErrorMessage)
                    err.rootCause = currentReply;
                setReplyMessage(err);
                
                me.logAtHingePoint(getRequestMessage(), err, DEFAULT_LOG_MESSAGE_OUTBOUND_ERROR);

                // Calls prev.out directly; if it throws, the catch below aborts rather than
                // recurse.
                prev.out(context);
            }
            catch (Throwable fatal)
            {
                // Handling the error failed as well; log it and abort outbound processing.
                if (fatal instanceof MessageException)
                {
                    AsyncMessage reply = getReplyMessage();
                    ((MessageException)fatal).logAtHingePoint(getRequestMessage(), reply instanceof ErrorMessage ? (ErrorMessage)reply : null,  
                        prefix != null ? prefix : DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR);
                }
                else if (Log.isError())
                {
                    Log.getLogger("Message.General").error(prefix != null ? prefix : DEFAULT_LOG_MESSAGE_FATAL_OUTBOUND_ERROR, fatal);
                }

                // Subclasses override this to release resources; no reply is sent after this
                // point.
                handleFatalError(fatal);
            }
        }
    }

}
