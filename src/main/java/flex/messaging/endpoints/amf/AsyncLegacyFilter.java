package flex.messaging.endpoints.amf;

import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.MessageBody;
import flex.messaging.io.amf.MessageHeader;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.security.LoginManager;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronous form of <code>LegacyFilter</code>: turns the request bodies of old remoting clients,
 * which name a destination and operation in the target URI and carry plain arguments, into
 * <code>RemotingMessage</code>s on the way in, logs in the legacy credentials, and on the way out
 * replaces each reply message with its body, or an error with a plain fault object.
 * <p>
 * In the asynchronous chain this filter runs once per request, before the batch filter, so it
 * handles every body of the request in <code>in</code> and every reply body in <code>out</code>.
 * </p>
 */
public class AsyncLegacyFilter extends AsyncAMFFilter
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs the filter.
     *
     * @param loginManager The login manager that logs in legacy credentials.
     */
    public AsyncLegacyFilter(LoginManager loginManager)
    {
        this.loginManager = loginManager;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private final LoginManager loginManager;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Wraps the data of each request body into a list and, for legacy bodies, into a
     * <code>RemotingMessage</code>; then passes the request on. A body whose data is a single
     * <code>Message</code> marks the request as not legacy.
     *
     * @param context The action context of the request.
     * @throws IOException if a later filter fails.
     */
    @Override
    public void in(ActionContext context) throws IOException
    {
        // Every request starts out legacy. toList clears the flag if any body holds a single
        // Message, so the decision covers the whole request.
        context.setLegacy(true);

        int n = context.getRequestMessage().getBodyCount();
        List[] bodyData = new List[n];
        // All bodies are converted before any is wrapped. A Message in a later body therefore
        // keeps earlier bodies from being wrapped as well.
        for (int i = 0; i < n; i++)
            bodyData[i] = toList(context, context.getRequestMessage().getBody(i).getData());

        for (int i = 0; i < n; i++)
        {
            MessageBody body = context.getRequestMessage().getBody(i);
            List data = bodyData[i];
            // Once the request is not legacy, every body keeps its plain list data.
            if (context.isLegacy())
                data = legacyRequest(context, body, data);
            body.setData(data);
        }

        next.in(context);
    }

    /**
     * For a legacy request, replaces each reply message with its body, and each error message
     * with an object holding its message, code, details and root cause; then passes the reply
     * on.
     *
     * @param context The action context of the request.
     */
    @Override
    public void out(ActionContext context)
    {
        // Replies to requests that are not legacy, or that have no response message, pass through
        // unchanged.
        if (context.isLegacy() && context.getResponseMessage() != null)
        {
            int n = context.getResponseMessage().getBodyCount();
            for (int i = 0; i < n; i++)
            {
                MessageBody responseBody = context.getResponseMessage().getBody(i);
                Object data = responseBody.getData();
                if (data instanceof ErrorMessage)
                {
                    ErrorMessage error = (ErrorMessage)data;
                    ASObject fault = new ASObject();
                    fault.put("message", error.faultString);
                    fault.put("code", error.faultCode);
                    fault.put("details", error.faultDetail);
                    fault.put("rootCause", error.rootCause);
                    data = fault;
                }
                else if (data instanceof Message)
                {
                    // Body data that is not a message is left as it is.
                    data = ((Message)data).getBody();
                }
                responseBody.setData(data);
            }
        }

        prev.out(context);
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the body data as a list. A single Message, alone in an array or list, clears the
     * context's legacy flag.
     */
    private List toList(ActionContext context, Object data)
    {
        List list = null;
        if (data != null)
        {
            // Primitive arrays are boxed element by element through Array.get.
            if (data.getClass().isArray())
            {
                int length = Array.getLength(data);
                if (length == 1)
                {
                    Object first = Array.get(data, 0);
                    if (first instanceof Message)
                    {
                        context.setLegacy(false);
                        list = new ArrayList();
                        list.add(first);
                    }
                }
                if (list == null)
                {
                    list = new ArrayList();
                    for (int i = 0; i < length; i++)
                        list.add(Array.get(data, i));
                }
            }
            else if (data instanceof List)
            {
                List dataList = (List)data;
                if (dataList.size() == 1 && dataList.get(0) instanceof Message)
                {
                    context.setLegacy(false);
                    list = new ArrayList();
                    list.add(dataList.get(0));
                }
                // Any list other than a single Message is used as it is, not copied.
                if (list == null)
                    list = dataList;
            }
        }

        // Null data, or an object that is neither an array nor a list, becomes a one-element list;
        // null becomes [null].
        if (list == null)
        {
            list = new ArrayList();
            list.add(data);
        }
        return list;
    }

    /**
     * Builds the RemotingMessage for a legacy body, logging in any credentials sent in the packet
     * headers or in an envelope.
     */
    private List legacyRequest(ActionContext context, MessageBody body, List data)
    {
        Map headers = new HashMap();
        Object messageData = data;

        // This runs once for each legacy body, so packet credentials are logged in again for every
        // body of the request.
        packetCredentials(context.getRequestMessage().getHeaders());

        // A body is an envelope only if its sole element is an ASObject carrying the flag.
        if (data.size() == 1 && data.get(0) instanceof ASObject)
        {
            ASObject envelope = (ASObject)data.get(0);
            if (isEnvelope(envelope))
            {
                // The envelope's data replaces the whole list as the message body and may be of
                // any type.
                messageData = envelope.get("data");
                Object envelopeHeaders = envelope.get("headers");
                // If the headers are not a List, the message has no headers and no envelope login
                // happens.
                if (envelopeHeaders instanceof List)
                {
                    readEnvelopeHeaders((List)envelopeHeaders, headers);
                    envelopeCredentials(headers);
                }
            }
        }

        List result = new ArrayList(1);
        result.add(createMessage(body, messageData, headers));
        return result;
    }

    private boolean isEnvelope(ASObject data)
    {
        Object flag = data.get(LegacyFilter.LEGACY_ENVELOPE_FLAG_KEY);
        // The flag value is compared ignoring case.
        return flag instanceof String && ((String)flag).equalsIgnoreCase(LegacyFilter.LEGACY_ENVELOPE_FLAG_VALUE);
    }

    /**
     * Creates the RemotingMessage for a body whose target URI is "destination.operation".
     */
    private RemotingMessage createMessage(MessageBody body, Object data, Map headers)
    {
        RemotingMessage message = new RemotingMessage();
        message.setMessageId("");
        message.setBody(data);
        message.setHeaders(headers);

        String targetURI = body.getTargetURI();
        // "svc.Ops.echo" gives destination "svc.Ops" and operation "echo". "echo" with no dot
        // gives only the operation "echo". ".echo" gives operation "echo" and no destination.
        int dotIndex = targetURI.lastIndexOf('.');
        if (dotIndex > 0)
            message.setDestination(targetURI.substring(0, dotIndex));
        if (targetURI.length() > dotIndex)
            message.setOperation(targetURI.substring(dotIndex + 1));
        return message;
    }

    /**
     * Copies the envelope headers, each a list of name, must-understand flag and value, into the
     * map.
     */
    private void readEnvelopeHeaders(List envelopeHeaders, Map headers)
    {
        for (int i = 0, n = envelopeHeaders.size(); i < n; i++)
        {
            Object header = envelopeHeaders.get(i);
            // Entries that are not three-element lists, or whose name is not a String, are
            // skipped; the must-understand flag is ignored.
            if (header instanceof List && ((List)header).size() == 3)
            {
                List parts = (List)header;
                Object name = parts.get(0);
                if (name instanceof String)
                    headers.put(name, parts.get(2));
            }
        }
    }

    /**
     * Logs in the credentials header of an envelope and removes it from the message headers.
     */
    private void envelopeCredentials(Map headers)
    {
        Object credentials = headers.get(LegacyFilter.LEGACY_SECURITY_HEADER_NAME);
        if (credentials instanceof ASObject)
        {
            ASObject asCredentials = (ASObject)credentials;
            String principal = (String)asCredentials.get(LegacyFilter.LEGACY_SECURITY_PRINCIPAL);
            Object password = asCredentials.get(LegacyFilter.LEGACY_SECURITY_CREDENTIALS);
            loginManager.login(principal, password.toString());
        }
        // The header is removed even when it is not an ASObject, so it never reaches the
        // destination.
        headers.remove(LegacyFilter.LEGACY_SECURITY_HEADER_NAME);
    }

    /**
     * Logs in the first credentials header of the AMF packet.
     */
    private void packetCredentials(List<MessageHeader> packetHeaders)
    {
        // Only the first credentials header in the packet is logged in.
        for (MessageHeader header : packetHeaders)
        {
            if (header.getName().equals(LegacyFilter.LEGACY_SECURITY_HEADER_NAME))
            {
                Map credentials = (Map)header.getData();
                String principal = credentials.get(LegacyFilter.LEGACY_SECURITY_PRINCIPAL).toString();
                Object password = credentials.get(LegacyFilter.LEGACY_SECURITY_CREDENTIALS);
                loginManager.login(principal, password.toString());
                break;
            }
        }
    }
}
