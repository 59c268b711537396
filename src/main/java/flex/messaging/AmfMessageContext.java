package flex.messaging;

import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;

/**
 * A MessageContext specialization for AMF that contains objects specific for
 * servicing a supported request.
 * 
 * 
 */
public class AmfMessageContext extends MessageContext
{

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * The Amf deserialization context.
     */
    private ActionContext actionContext;

    /**
     * The Amf response MessageBody for a supported operation.
     */
    private MessageBody responseMessageBody;

    //--------------------------------------------------------------------------
    //
    // Public APIs - Instance Properties
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    // actionContext
    //----------------------------------

    /**
     * Returns the deserialization context used for the AMF request.
     * 
     * @return The action context.
     */
    public ActionContext getActionContext()
    {
        // Null until setActionContext is called; nothing in this class fills it in.
        return actionContext;
    }

    /**
     * Sets the deserialization context used for the AMF request.
     * 
     * @param actionContext
     *            The action context.
     */
    public void setActionContext(ActionContext actionContext)
    {
        this.actionContext = actionContext;
    }

    //----------------------------------
    // responseMessageBody
    //----------------------------------

    /**
     * Returns the actual AMF response message body for the current request.
     */
    public MessageBody getResponseMessageBody()
    {
        // Null until a handler sets it; the plain reply message in the base context is kept apart
        // from this AMF body.
        return responseMessageBody;
    }

    /**
     * Sets the actual AMF response message body for the current request.
     * 
     * @param response
     *            The response message body for an AMF supported operation.
     */
    public void setResponseMessageBody(MessageBody response)
    {
        // Stores the reference as given, so later changes to the body show through this getter.
        this.responseMessageBody = response;
    }

}
