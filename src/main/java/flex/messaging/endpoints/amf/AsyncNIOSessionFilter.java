package flex.messaging.endpoints.amf;

import flex.messaging.FlexContext;
import flex.messaging.endpoints.BaseNIOHTTPEndpoint;
import flex.messaging.endpoints.NIOHTTPFlexSession;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageHeader;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.StandInHttpServletRequest;

import java.io.IOException;

/**
 * NIO async version of jsessionid vs FlexSession cookie handling
 * Inserts client instruction to subsequent connectivities to use
 * jsessionid for subsequent httprequests.
 *
 */
public class AsyncNIOSessionFilter extends AsyncAMFFilter
{
    
    private final String sessionToken;
    
    public AsyncNIOSessionFilter(BaseNIOHTTPEndpoint endpoint)
    {
        // With a session cookie named "jsessionid", the token is ";jsessionid".
        sessionToken = ";" + endpoint.getProtocolSettings().getSessionCookieName();
    }
    
    @Override
    public void in(ActionContext context) throws IOException
    {
        NIOHTTPFlexSession session = (NIOHTTPFlexSession)FlexContext.getFlexSession();
        // Only a new session gets the header. A URI that already contains the token shows the
        // client has already appended it.
        if (session.isNew())
        {
            StandInHttpServletRequest servletRequest = (StandInHttpServletRequest)FlexContext.getHttpRequest();
            HttpRequest request = servletRequest.getRequest();
            
            //check to see if we've previously set the url with jsessionid
            if (request.getRequestURI().indexOf(sessionToken) == -1)
            {
                //we're going to insert an instruction for the client to manually update
                //the gateway url with jsessionid for future http requests
                StringBuilder tokenBuilder = new StringBuilder();
                // The header value has the form ";jsessionid=<session id>".
                tokenBuilder.append(sessionToken).append('=').append(session.getId());
                context.getResponseMessage().addHeader(new MessageHeader("AppendToGatewayUrl", true, tokenBuilder.toString()));
            }             
        }
        // The chain always continues, whether or not a header was added.
        next.in(context);
    }

    @Override
    public void out(ActionContext context)
    {
        prev.out(context);
    }
}
