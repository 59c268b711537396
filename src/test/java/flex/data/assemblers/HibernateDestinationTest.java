/*
 * A client on the AMF channel, opened before and closed after each test, drives the Hibernate
 * destinations of the shipped configuration. The send helper builds each data message and batches
 * creates, updates and deletes with a message id, as a committing client does. It also turns a
 * fault into its error reply, so tests can check refusals, while created and items unwrap batch
 * and plain replies. The tests cover named and HQL fills, counts, updates, deletes, conflict
 * refusal, a lazy association and a destination that forbids HQL.
 */
package flex.data.assemblers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.Author;
import example.Book;
import example.Note;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.messaging.MessageBroker;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.messaging.validators.ClassDeserializationValidator;
import flex.testsupport.WebAppServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Hibernate destinations of the shipped config through a client on the AMF channel:
 * hib-author (HibernateAssembler, example/Author.hbm.xml) and hib-note
 * (HibernateAnnotationsAssembler, the annotated example.Note).
 */
public class HibernateDestinationTest
{
    private AMFConnection connection;
    private Object flexClientId;

    @Before
    public void connect() throws Exception
    {
        // Replies carry flex.data messages and example entities, so their classes are allowed on
        // the current serialization context before connecting.
        ClassDeserializationValidator validator =
            (ClassDeserializationValidator)SerializationContext.getSerializationContext().getDeserializationValidator();
        validator.addAllowClassPattern("flex\\.data\\..*");
        validator.addAllowClassPattern("example\\..*");
        connection = WebAppServer.connect("/messagebroker/amf");
        // The FlexClient id from the ping goes into every message that send builds.
        flexClientId = WebAppServer.ping(connection);
    }

    @After
    public void close()
    {
        connection.close();
    }

    @Test
    public void authorDestinationServesTheMappedEntity() throws Exception
    {
        // A unique name keeps the fills and counts on this test's author alone.
        String name = "Ann-" + UUIDUtils.createUUID();
        Author author = (Author)created(send("hib-author", DataMessage.CREATE_OPERATION, author(null, name), null));
        // Identity map naming the generated id, used for the update, get and delete.
        Map<String, Object> id = Collections.<String, Object>singletonMap("id", author.getId());

        Map<String, String> byName = Collections.singletonMap("name", name);
        // A fill body of a query name and a parameter map runs that named query.
        assertEquals(name, ((Author)items(send("hib-author", 1, new Object[] {"authorsByName", byName}, null)).get(0)).getName());
        // flex:hql runs the HQL that follows it, here with a named parameter bound from the map.
        assertEquals(1, items(send("hib-author", 1, new Object[] {"flex:hql", "from Author a where a.name = :name", byName}, null)).size());
        // Operation 9 with the same named query returns the count, 1.
        assertEquals(1, ((Message)send("hib-author", 9, new Object[] {"authorsByName", byName}, null)).getBody());

        Author renamed = author(author.getId(), name + "!");
        // Only name is listed as changed; the previous version is the author as created.
        send("hib-author", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"name"}, author, renamed}, id);
        // A get (operation 2) by identity reads back the renamed author.
        assertEquals(name + "!", ((Author)items(send("hib-author", 2, null, id)).get(0)).getName());

        send("hib-author", DataMessage.DELETE_OPERATION, renamed, id);
        // As a like pattern, name followed by % covers the renamed value too, so a count of 0
        // shows the row is gone under either name.
        byName = Collections.singletonMap("name", name + "%");
        assertEquals(0, ((Message)send("hib-author", 9, new Object[] {"authorsByName", byName}, null)).getBody());
    }

    @Test
    public void noteDestinationServesTheAnnotatedEntity() throws Exception
    {
        String text = "note-" + UUIDUtils.createUUID();
        Note note = (Note)created(send("hib-note", DataMessage.CREATE_OPERATION, note(null, text), null));
        Map<String, Object> id = Collections.<String, Object>singletonMap("id", note.getId());

        Map<String, String> byText = Collections.singletonMap("text", text);
        assertEquals(text, ((Note)items(send("hib-note", 1, new Object[] {"notesByText", byText}, null)).get(0)).getText());
        // HQL with a positional ? bound from an Object[] rather than from a named map.
        assertEquals(1, items(send("hib-note", 1, new Object[] {"flex:hql", "from Note n where n.text = ?", new Object[] {text}}, null)).size());
        assertEquals(1, ((Message)send("hib-note", 9, new Object[] {"notesByText", byText}, null)).getBody());

        Note edited = note(note.getId(), text + "!");
        send("hib-note", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"text"}, note, edited}, id);
        assertEquals(text + "!", ((Note)items(send("hib-note", 2, null, id)).get(0)).getText());

        send("hib-note", DataMessage.DELETE_OPERATION, edited, id);
        byText = Collections.singletonMap("text", text + "%");
        assertEquals(0, ((Message)send("hib-note", 9, new Object[] {"notesByText", byText}, null)).getBody());
    }

    /**
     * An update whose previous version no longer matches the row is refused: hib-author
     * (PROPERTY) compares the changed properties, hib-note (OBJECT) all of them.
     */
    @Test
    public void updateAgainstAChangedRowIsRefused() throws Exception
    {
        Author author = (Author)created(send("hib-author", DataMessage.CREATE_OPERATION, author(null, "Bea"), null));
        Map<String, Object> authorId = Collections.<String, Object>singletonMap("id", author.getId());
        Object[] first = {new Object[] {"name"}, author, author(author.getId(), "Bea 1")};
        // The first update moves the row's name from Bea to Bea 1.
        send("hib-author", DataMessage.UPDATE_OPERATION, first, authorId);
        // stale still gives Bea as the previous name, which no longer matches the row.
        Object[] stale = {new Object[] {"name"}, author, author(author.getId(), "Bea 2")};
        ErrorMessage refused = (ErrorMessage)created(send("hib-author", DataMessage.UPDATE_OPERATION, stale, authorId));
        // The refusal names the conflicting properties, here only name, and returns the row as it
        // is now.
        assertEquals(Collections.singletonList("name"), refused.extendedData.get("propertyNames"));
        assertEquals("Bea 1", ((Author)refused.extendedData.get("serverObject")).getName());
        // The refused change left the row at Bea 1.
        assertEquals("Bea 1", ((Author)items(send("hib-author", 2, null, authorId)).get(0)).getName());

        Note note = (Note)created(send("hib-note", DataMessage.CREATE_OPERATION, note(null, "n"), null));
        Map<String, Object> noteId = Collections.<String, Object>singletonMap("id", note.getId());
        // Changes the text to n 1, so the original note is now stale.
        send("hib-note", DataMessage.UPDATE_OPERATION, new Object[] {new Object[] {"text"}, note, note(note.getId(), "n 1")}, noteId);
        // No changed property list is given, yet the previous text n differs from the row's n 1,
        // so the update is refused.
        assertTrue(created(send("hib-note", DataMessage.UPDATE_OPERATION, new Object[] {null, note, note}, noteId))
            instanceof ErrorMessage);
    }

    /**
     * Author.books, a lazy set in the mapping, becomes a lazy one-to-many association to a
     * destination made for Book: a filled author carries only the ids of its books, and the client
     * gets a book from that destination when it needs it.
     */
    @Test
    public void associationFromTheMappingLoadsItsItemsOnDemand() throws Exception
    {
        // The broker runs in the test's JVM, so the destination's association settings can be read
        // directly.
        DataService dataService = (DataService)MessageBroker.getMessageBroker(null).getService("data-service");
        AssociationSetting books = ((DataDestination)dataService.getDestination("hib-author")).getAssociation("books");
        assertEquals("one-to-many", books.getRelationString());
        assertEquals("example.Book", books.getDestination());
        assertTrue(books.getLazy());

        Book book = new Book();
        book.setTitle("Tales");
        // The book is created through its own destination first; the reply gives it its generated
        // id.
        book = (Book)created(send("example.Book", DataMessage.CREATE_OPERATION, book, null));
        String name = "Cid-" + UUIDUtils.createUUID();
        Author author = author(null, name);
        author.getBooks().add(book);
        created(send("hib-author", DataMessage.CREATE_OPERATION, author, null));

        Message fill = (Message)send("hib-author", 1, new Object[] {"authorsByName", Collections.singletonMap("name", name)}, null);
        // The fill's referencedIds header holds, for each filled author, a map from association
        // name to the identity maps of the referenced items.
        List referenced = (List)((Map)((List)fill.getHeader("referencedIds")).get(0)).get("books");
        Object bookId = ((Map)referenced.get(0)).get("id");
        // Ids are compared as doubles because the number type that comes back over AMF can differ
        // from the Long id.
        assertEquals(book.getId().doubleValue(), ((Number)bookId).doubleValue(), 0);
        Map<String, Object> identity = Collections.singletonMap("id", bookId);
        // A get by that identity on example.Book loads the book when the client needs it.
        assertEquals("Tales", ((Book)items(send("example.Book", 2, null, identity)).get(0)).getTitle());
    }

    @Test
    public void hqlFillIsRefusedWhenHqlQueriesAreNotAllowed() throws Exception
    {
        Object reply = send("hib-note-named", 1, new Object[] {"flex:hql", "from Note"}, null);
        // The refusal arrives as an ErrorMessage whose fault text says HQL queries are not
        // allowed.
        assertTrue(String.valueOf(reply), ((ErrorMessage)reply).faultString.contains("does not allow HQL queries"));
        // A named query fill on the same destination is still served.
        items(send("hib-note-named", 1, new Object[] {"notesByText", Collections.singletonMap("text", "%")}, null));
    }

    /**
     * Sends a data message from this client (create, update and delete in a batch, as a client
     * commits them) and returns the reply, or the error reply.
     */
    private Object send(String destination, int operation, Object body, Map<String, Object> identity) throws Exception
    {
        DataMessage message = new DataMessage();
        message.setOperation(operation);
        message.setBody(body);
        message.setDestination(destination);
        if (identity != null)
            message.setIdentity(identity);
        // Only changes are batched as operation 5, each with its own message id; fills, gets and
        // counts are sent as they are.
        if (operation == DataMessage.CREATE_OPERATION || operation == DataMessage.UPDATE_OPERATION
                || operation == DataMessage.DELETE_OPERATION)
        {
            message.setMessageId(UUIDUtils.createUUID());
            DataMessage batch = new DataMessage();
            batch.setOperation(5);
            batch.setBody(new Object[] {message});
            message = batch;
        }
        try
        {
            // WebAppServer.message is given the destination and the FlexClient id from the ping
            // before the message is sent.
            return WebAppServer.send(connection, WebAppServer.message(message, destination, flexClientId));
        }
        catch (ServerStatusException exc)
        {
            // A fault becomes its error data as the return value, so tests check refusals without
            // catching.
            return exc.getData();
        }
    }

    /** The item a batch reply returns for its one change, or the error message for it. */
    private static Object created(Object reply)
    {
        // A batch reply's body is a List with one result per change; the first is either an
        // ErrorMessage or a message carrying the item.
        Message result = (Message)((List)((Message)reply).getBody()).get(0);
        return result instanceof ErrorMessage ? result : result.getBody();
    }

    private static List items(Object reply)
    {
        // Fill and get replies carry their items as a List body.
        return (List)((Message)reply).getBody();
    }

    private static Author author(Long id, String name)
    {
        Author author = new Author();
        author.setId(id);
        author.setName(name);
        return author;
    }

    private static Note note(Long id, String text)
    {
        Note note = new Note();
        note.setId(id);
        note.setText(text);
        return note;
    }
}
