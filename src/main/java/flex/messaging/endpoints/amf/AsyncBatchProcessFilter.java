/*
 * Ends the forward pass without calling next. It hands each body of the request message to its own
 * AmfMessageContext and gathers their completions through a message count shared on the
 * AsyncActionContext. Each finished body decrements that count, whether it finished as an
 * immediate error reply or through the notification overload of out(). Whichever path brings the
 * count to zero runs out() back down the chain and then sends the HTTP response.
 */
package flex.messaging.endpoints.amf;

import flex.messaging.AmfMessageContext;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;

import java.io.IOException;

public class AsyncBatchProcessFilter extends AsyncAMFFilter
{
    protected BaseNIOHTTPEndpoint endpoint;
    
    public AsyncBatchProcessFilter(BaseNIOHTTPEndpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    public void in(ActionContext context) throws IOException
    {
        BaseNIOHTTPEndpoint.AsyncActionContext asyncContext = (BaseNIOHTTPEndpoint.AsyncActionContext)context;
        // Set to the full body count before any body is dispatched, so completions that arrive
        // while the loop is still running cannot reach zero before every body has been counted.
        asyncContext.setMessageCount(context.getRequestMessage().getBodyCount()); // this just inits the message count once;
        
        // Process bodies
        context.setMessageNumber(0);
        // The context's message number is the loop cursor, so getRequestMessageBody and
        // getResponseMessageBody both refer to the body at the current index.
        for (; context.getMessageNumber() < context.getRequestMessage().getBodyCount(); context.incrementMessageNumber())
        {
            // Add a message to the outgoing list that will be sent back to the client
            MessageBody responseBody = new MessageBody();
            responseBody.setTargetURI(context.getRequestMessageBody().getResponseURI());
            // The response body is appended before processing, so it sits at the same index as its
            // request body.
            context.getResponseMessage().addBody(responseBody);

            Object o = context.getRequestMessageBody().getData();
            // A body that failed deserialization recoverably is answered with an error on the spot
            // and counted as done. With 2 bodies that are both errors, the count goes 2, 1, 0, and
            // the response is sent from inside this loop.
            if ((o != null) && (o instanceof RecoverableSerializationException))
            {
                //Return the error in a MessageBody to the client
                RecoverableSerializationException rse = (RecoverableSerializationException) o;
                context.getResponseMessageBody().setData(rse.createErrorMessage());
                context.getResponseMessageBody().setReplyMethod("/onStatus");
                asyncContext.decrementMessageCount();
                if (asyncContext.getMessageCount() == 0)
                {
                    out(asyncContext);
                    endpoint.sendHttpResponse(asyncContext);
                }
            }
            else
            {
                // Any other body is given to its own message context together with its response
                // body to fill in. Completion is reported through out(AmfMessageContext).
                AmfMessageContext amfMessageContext = new AmfMessageContext(); 
                amfMessageContext.setActionContext(context);
                amfMessageContext.setEndpoint(endpoint);
                amfMessageContext.setResponseMessageBody(context.getResponseMessageBody());  
                
                amfMessageContext.doIn(endpoint);
            }
        }
    }
    
    /**
     * Notification from MessageContext that subprocess is completed.
     * @param amfMessageContext
     */
    public void out(AmfMessageContext amfMessageContext) throws IOException
    {   
        BaseNIOHTTPEndpoint.AsyncActionContext asyncContext = (BaseNIOHTTPEndpoint.AsyncActionContext)amfMessageContext.getActionContext();
        asyncContext.decrementMessageCount();
        if (asyncContext.getMessageCount() == 0)
        {       
            out(asyncContext);
            endpoint.sendHttpResponse(asyncContext);
        }   
    }
    
    public void out(ActionContext context)
    {
        
        // Returns control to the previous filter, starting the response pass.
        prev.out(context); // Move control back down the chain.
    }
}
