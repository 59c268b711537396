/*
 * Runs create, update and delete against the sql-product destination through a DataClient on the
 * AMF channel. After each step it checks the result two ways: in a later fill, and by querying the
 * same H2 table directly over JDBC. Items are ASObject maps with name, category and price, and the
 * server assigns the id on create. Each test deletes the rows it created, so later tests see the
 * table's starting rows again.
 */
package flex.data.assemblers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import flex.data.DataClient;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.messaging.io.amf.ASObject;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SQL destination "sql-product" of the shipped services-config.xml, driven by a client
 * over the AMF channel, with each change checked in the next fill and in the H2 table.
 */
public class SQLDestinationTest
{
    /**
     * Each send, fill and commit goes to this destination.
     */
    private static final String DEST = "sql-product";
    /**
     * An H2 in-memory database named app; DB_CLOSE_DELAY=-1 keeps it alive between the short
     * connections that query() opens, and INIT runs the schema script when each connection opens.
     */
    private static final String DB_URL = "jdbc:h2:mem:app;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:db/schema.sql'";

    private DataClient client;

    @Before
    public void connect() throws Exception
    {
        // A new client for each test, so no fill or subscription carries over from one test to the
        // next.
        client = new DataClient("/messagebroker/amf");
    }

    @After
    public void close()
    {
        client.close();
    }

    @Test
    public void fillCountGetCreateUpdateDeleteAndProcedure() throws Exception
    {
        // With nothing changed yet, the all fill must return every id in the table, in ascending
        // id order.
        assertEquals(query("SELECT id FROM product ORDER BY id"), ids(fill(100, 0, "all", null)));

        ASObject bench = item("Bench", "Garden", 80.0);
        DataMessage created = (DataMessage)commit(DataMessage.CREATE_OPERATION, bench, null)[0];
        // The id is read from the body of the create reply, which carries the stored item.
        Object id = ((Map)created.getBody()).get("id");
        assertEquals(Collections.singletonList(id), ids(fill(100, 0, "byCategory", Collections.singletonMap("category", "Garden"))));
        // Operation 9 takes the fill name and its parameters and answers 1, because the Bench is
        // the only Garden item.
        assertEquals(1, send(9, new Object[] {"byCategory", Collections.singletonMap("category", "Garden")}, null).getBody());
        assertEquals(Collections.singletonList("Bench|Garden|80.0"), query("SELECT name || '|' || category || '|' || price FROM product WHERE id = " + id));
        // Operation 2 takes no body, only the identity, and returns an array whose first element
        // is the stored item.
        assertEquals("Bench", ((Map)((Object[])send(2, null, id).getBody())[0]).get("name"));

        // A page of the page-query fill, sized by the count of the same name.
        SequencedMessage page = fill(2, 1, "page", null);
        // Page index 1 with page size 2 starts at row 1 × 2 = 2, so it must equal LIMIT 2 OFFSET
        // 2.
        assertEquals(query("SELECT id FROM product ORDER BY id LIMIT 2 OFFSET 2"), ids(page));
        // The sequence size is the total row count, not the page length.
        assertEquals(((Number)query("SELECT COUNT(*) FROM product").get(0)).intValue(), page.getSequenceSize());

        // The update clears a property: a null value is bound as NULL.
        bench.put("id", id);
        ASObject cleared = item("Bench", null, 95.0);
        cleared.put("id", id);
        // The update body is the changed property names, then the previous version, then the new
        // one; the identity goes separately.
        commit(DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"category", "price"}, bench, cleared}, id);
        // COALESCE turns the NULL category into the text null, which proves the column was cleared
        // and not set to an empty value.
        assertEquals(Collections.singletonList("null|95.0"), query("SELECT COALESCE(category, 'null') || '|' || price FROM product WHERE id = " + id));
        assertEquals(95.0, find(fill(100, 0, "all", null), id).get("price"));

        // The stored procedure configured as a fill.
        assertEquals(query("SELECT id FROM product WHERE price <= 95 ORDER BY price"), ids(fill(100, 0, "upToPrice", Collections.singletonMap("maxPrice", 95.0))));

        // After the delete, the row must be gone from both the table and the all fill.
        commit(DataMessage.DELETE_OPERATION, cleared, id);
        assertEquals(Collections.EMPTY_LIST, query("SELECT id FROM product WHERE id = " + id));
        assertNull(find(fill(100, 0, "all", null), id));
    }

    @Test
    public void updateMatchesThePreviousVersionOrConflicts() throws Exception
    {
        ASObject lamp = item("Lamp", "Lighting", 10.0);
        // The create reply's first message is a DataMessage whose body map holds the new id.
        Object id = ((Map)((DataMessage)commit(DataMessage.CREATE_OPERATION, lamp, null)[0]).getBody()).get("id");
        lamp.put("id", id);
        ASObject renamed = item("Lamp 2", "Lighting", 10.0);
        renamed.put("id", id);
        // This first rename matches the stored name, so it is written.
        commit(DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"name"}, lamp, renamed}, id);

        // The same change again: #_PREV.name# no longer matches the row, so nothing is written
        // and the client gets a conflict carrying the server's version.
        ASObject other = item("Lamp 3", "Lighting", 10.0);
        other.put("id", id);
        // Sends lamp as the previous version again, but the row now holds Lamp 2.
        Object[] reply = commit(DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"name"}, lamp, other}, id);
        ErrorMessage conflict = (ErrorMessage)reply[0];
        // The conflict's extendedData carries the server's current item under serverObject, so the
        // client can see what won.
        assertEquals("Lamp 2", ((Map)conflict.extendedData.get("serverObject")).get("name"));
        // The table still holds Lamp 2, so the conflicting update changed nothing.
        assertEquals(Collections.singletonList("Lamp 2"), query("SELECT name FROM product WHERE id = " + id));
        commit(DataMessage.DELETE_OPERATION, renamed, id);
    }

    @Test
    public void updateThatReordersAnOpenFillSucceeds() throws Exception
    {
        Map maxPrice = Collections.singletonMap("maxPrice", 1000.0);
        ASObject cheap = item("Mat", "Garden", 1.0);
        Object id = ((Map)((DataMessage)commit(DataMessage.CREATE_OPERATION, cheap, null)[0]).getBody()).get("id");
        cheap.put("id", id);
        // Opens the upToPrice fill before the update, so the server has a sequence in place that
        // the price change reorders.
        fill(100, 0, "upToPrice", maxPrice);

        // The cheapest item becomes the dearest: the refreshed fill moves it within the sequence.
        ASObject dear = item("Mat", "Garden", 999.0);
        dear.put("id", id);
        Object reply = commit(DataMessage.UPDATE_OPERATION, new Object[] {new String[] {"price"}, cheap, dear}, id)[0];
        // The exact class must be DataMessage; a conflict or error reply would be another class.
        assertEquals(DataMessage.class, reply.getClass());
        // The refreshed fill must follow the new price order, with the Mat now at the end at 999.
        assertEquals(query("SELECT id FROM product WHERE price <= 1000 ORDER BY price"), ids(fill(100, 0, "upToPrice", maxPrice)));
        commit(DataMessage.DELETE_OPERATION, dear, id);
    }

    //--------------------------------------------------------------------------

    private static ASObject item(String name, String category, double price)
    {
        ASObject item = new ASObject();
        item.put("name", name);
        item.put("category", category);
        item.put("price", price);
        return item;
    }

    private AcknowledgeMessage send(int operation, Object body, Object id) throws Exception
    {
        return client.call(DEST, operation, body, id);
    }

    /** A fill on the paged destination: the client sends the page size it wants. */
    private SequencedMessage fill(int pageSize, int pageIndex, String name, Map params) throws Exception
    {
        // The fill body is the fill name, followed by its parameter map only when one is given.
        DataMessage message = client.message(DEST, DataMessage.FILL_OPERATION, params == null ? new Object[] {name} : new Object[] {name, params}, null);
        // The page size and page index travel as message headers, not in the body.
        message.setHeader("pageSize", pageSize);
        message.setHeader("pageIndex", pageIndex);
        return (SequencedMessage)client.send(message);
    }

    /** Commits one change as the client does (a batch) and returns the reply's messages. */
    private Object[] commit(int operation, Object body, Object id) throws Exception
    {
        return client.commit(DEST, operation, body, id);
    }

    private static List ids(Message fillReply)
    {
        List ids = new ArrayList();
        // A fill reply's body is an array of item maps.
        for (Object item : (Object[])fillReply.getBody())
            ids.add(((Map)item).get("id"));
        return ids;
    }

    private static Map find(Message fillReply, Object id)
    {
        for (Object item : (Object[])fillReply.getBody())
        {
            // The search compares with id.equals, so the id type from the reply must match the
            // stored one; null is returned when nothing matches.
            if (id.equals(((Map)item).get("id")))
                return (Map)item;
        }
        return null;
    }

    private static List query(String sql) throws Exception
    {
        List values = new ArrayList();
        // Each call opens and closes its own connection and collects only the first column of
        // every row.
        try (Connection c = DriverManager.getConnection(DB_URL, "sa", ""); ResultSet rs = c.createStatement().executeQuery(sql))
        {
            while (rs.next())
                values.add(rs.getObject(1));
        }
        return values;
    }
}
