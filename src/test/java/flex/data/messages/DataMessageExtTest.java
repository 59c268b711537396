/*
 * Serializes the data messages with AMF3 and reads them back, checking that their fields survive
 * the trip. The aliases registered once per class make the reader create the Ext subclasses.
 * roundTrip writes each message's small form, then reads it with the same serialization context,
 * which must allow the flex.data.messages classes. Both tests compare the decoded fields with
 * those set on the message before it was sent.
 */
package flex.data.messages;

import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.messages.SmallMessage;
import flex.messaging.validators.ClassDeserializationValidator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DataMessageExtTest
{
    @BeforeClass
    public static void registerAliases()
    {
        ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
        // These short aliases map to the Ext classes, so readObject returns DataMessageExt and the
        // other Ext types instead of the base messages.
        registry.registerAlias("DSD", DataMessageExt.class.getName());
        registry.registerAlias("DSP", PagedMessageExt.class.getName());
        registry.registerAlias("DSQ", SequencedMessageExt.class.getName());
        registry.registerAlias("DSU", UpdateCollectionMessageExt.class.getName());
    }

    // Writes the small form of the message with AMF3 and reads it back.
    private static Object roundTrip(SmallMessage message) throws Exception
    {
        // The library creates only the classes its validator allows, as a server configures it.
        SerializationContext context = SerializationContext.getSerializationContext();
        ((ClassDeserializationValidator)context.getDeserializationValidator())
            .addAllowClassPattern("flex\\.data\\.messages\\..*");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf3Output output = new Amf3Output(context);
        output.setOutputStream(bytes);
        // Writes getSmallMessage(), not the message itself, so this test covers the small form.
        output.writeObject(message.getSmallMessage());
        output.flush();

        Amf3Input input = new Amf3Input(context);
        input.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        Object result = input.readObject();
        // If any bytes were left unread, the writer and reader would disagree on the layout.
        assertEquals(0, input.available()); // read took all that was written
        return result;
    }

    private static DataMessage updateMessage()
    {
        Map identity = new HashMap();
        identity.put("id", 7);
        // The update body follows the layout changed names, previous, new, and the identity map
        // holds id 7.
        DataMessage message = InternalMessage.createMessage();
        message.setOperation(DataMessage.UPDATE_OPERATION);
        message.setIdentity(identity);
        message.setDestination("contacts");
        message.setBody(new Object[] {new Object[] {"name"}, "old", "new"});
        return message;
    }

    @Test
    public void dataMessageKeepsOperationIdentityAndBody() throws Exception
    {
        DataMessage sent = updateMessage();
        DataMessage read = (DataMessage)roundTrip(sent);

        assertTrue(read instanceof DataMessageExt);
        // 3 is the operation that updateMessage set.
        assertEquals(3, read.getOperation());
        assertEquals(7, read.getIdentity().get("id"));
        // The message id must survive the small form as well.
        assertEquals(sent.getMessageId(), read.getMessageId());
        assertEquals("contacts", read.getDestination());
        Object[] body = (Object[])read.getBody();
        assertArrayEquals(new Object[] {"name"}, (Object[])body[0]);
        assertEquals("new", body[2]);
    }

    @Test
    public void pagedMessageKeepsPageAndSequenceFields() throws Exception
    {
        PagedMessage sent = new PagedMessage();
        sent.setPageIndex(2);
        sent.setPageCount(5);
        // A sequence id of -1 checks that a negative value survives the trip.
        sent.setSequenceId(-1);
        sent.setSequenceSize(42);
        sent.setDynamicSizing(1);
        // Nests a full DataMessage inside, which must come back with its own operation.
        sent.setDataMessage(updateMessage());
        sent.setBody(new Object[] {"a", "b"});

        PagedMessage read = (PagedMessage)roundTrip(sent);

        assertTrue(read instanceof PagedMessageExt);
        assertEquals(2, read.getPageIndex());
        assertEquals(5, read.getPageCount());
        assertEquals(-1, read.getSequenceId());
        assertEquals(42, read.getSequenceSize());
        assertEquals(1, read.getDynamicSizing());
        assertEquals(3, read.getDataMessage().getOperation());
        assertArrayEquals(new Object[] {"a", "b"}, (Object[])read.getBody());
    }
}
