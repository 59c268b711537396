package flex.data;

import flex.data.messages.DataMessage;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.testsupport.WebAppServer;

import java.util.HashMap;
import java.util.Map;

/**
 * A client of the data service as a client's data store is: it pings for its FlexClient id, sends
 * every message with that id and its own client id, fills and gets as managed operations and
 * commits changes as a batch (operation 5).
 */
public class DataClient
{
    private final AMFConnection connection;
    private final Object flexClientId;
    /**
     * Each DataClient has its own client id, so two clients in one test keep their fills and
     * pushes apart.
     */
    private final String clientId = UUIDUtils.createUUID();

    /**
     * Connects to the channel at the given path of the shipped web app, or at the given URL, and
     * pings for a FlexClient id.
     */
    public DataClient(String path) throws Exception
    {
        // A value starting with "http:" is taken as a full URL, such as another backend's.
        // Anything else is resolved against the shipped web app.
        String url = path.startsWith("http:") ? path : WebAppServer.url(path);
        // The replies hold flex.data.messages and example classes, which the client must be allowed to create.
        SerializationContext context = new SerializationContext();
        ClassDeserializationValidator validator = (ClassDeserializationValidator)context.getDeserializationValidator();
        validator.addAllowClassPattern("flex\\.data\\..*");
        validator.addAllowClassPattern("example\\..*");
        // The context is also made the current one, so code that reads this thread's context sees
        // the same allowed classes.
        SerializationContext.setSerializationContext(context);
        connection = new AMFConnection();
        connection.connect(url, context);
        // Every message must carry this id. message() adds it, and poll() sets it itself.
        flexClientId = WebAppServer.ping(connection);
    }

    /**
     * A data message of this client.
     */
    public DataMessage message(String destination, int operation, Object body, Object id)
    {
        DataMessage m = new DataMessage();
        WebAppServer.message(m, destination, flexClientId);
        m.setClientId(clientId);
        m.setMessageId(UUIDUtils.createUUID());
        m.setOperation(operation);
        m.setBody(body);
        // A null id leaves the message without identity, as fills and batches need.
        if (id != null)
            m.setIdentity(identity(id));
        return m;
    }

    /**
     * The identity map of an item id.
     */
    private static Map identity(Object id)
    {
        Map identity = new HashMap();
        identity.put("id", id);
        return identity;
    }

    /**
     * Sends a message and returns the reply.
     */
    public Object send(Message m) throws Exception
    {
        return WebAppServer.send(connection, m);
    }

    /**
     * Sends a managed operation and returns the acknowledgement.
     */
    public AcknowledgeMessage call(String destination, int operation, Object body, Object id) throws Exception
    {
        return (AcknowledgeMessage)send(message(destination, operation, body, id));
    }

    /**
     * Fills with the given parameters and returns the acknowledgement.
     */
    public AcknowledgeMessage fill(String destination, Object... params) throws Exception
    {
        return call(destination, 1, params, null);
    }

    /**
     * Commits one change (operation 0, 3 or 4) as a batch and returns the batch's results.
     */
    public Object[] commit(String destination, int operation, Object body, Object id) throws Exception
    {
        // The change is the only element of a batch message (operation 5). The reply body holds
        // one result per change.
        DataMessage batch = message(destination, 5, new Object[] {message(destination, operation, body, id)}, null);
        return (Object[])((AcknowledgeMessage)send(batch)).getBody();
    }

    /**
     * Polls the polling channel for the messages pushed to this client.
     */
    public Object[] poll() throws Exception
    {
        CommandMessage poll = new CommandMessage(CommandMessage.POLL_OPERATION);
        // The poll is not built by message(), so the FlexClient id header is set here.
        poll.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        Object body = ((Message)send(poll)).getBody();
        // A poll reply body may be null, a List or an array. All of them become an array, which is
        // empty for null.
        return body == null ? new Object[0] : (Object[])(body instanceof java.util.List ? ((java.util.List)body).toArray() : body);
    }

    /**
     * Closes the connection.
     */
    public void close()
    {
        connection.close();
    }
}
