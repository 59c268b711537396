/*
 * A client creates two tagged objects in one batch, fills them by query, counts them and updates
 * one. A second update made from the same old version is refused, and both objects are then
 * deleted, with the count checked back at its start. The helpers fix the destination, share the
 * client field that the test sets, and accept a reply body as either a List or an array.
 */
package flex.data.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.data.DataClient;
import flex.data.messages.DataMessage;
import flex.messaging.io.amf.ASObject;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * A client creates, fills, counts, updates and deletes untyped objects of the shipped "asobjects"
 * destination (ASObjectAdapter, identity "id", update-conflict-mode OBJECT); a stale update is refused.
 */
public class ASObjectDestinationTest
{
    private static final String DEST = "asobjects";

    private DataClient client;

    @Test
    public void clientManagesUntypedObjects() throws Exception
    {
        client = new DataClient("/messagebroker/amf");
        try
        {
            // A fresh tag per run keeps these ids and queries apart from objects left by other
            // runs or tests.
            String tag = UUIDUtils.createUUID();
            // The count before the run, since the store may already hold objects.
            int before = ((Number)call(9, new Object[0], null).getBody()).intValue();
            // Two creates sent as one batch.
            commit(message(0, item(tag + "a", "Ann", tag), null), message(0, item(tag + "b", "Bob", tag), null));

            assertEquals(before + 2, list(call(1, new Object[0], null).getBody()).size());
            // A query is property=value terms joined with &; the tag term alone matches both new
            // objects.
            assertEquals(2, list(call(1, new Object[] {"tag=" + tag}, null).getBody()).size());
            List bobs = list(call(1, new Object[] {"tag=" + tag + "&name=Bob"}, null).getBody());
            assertEquals(tag + "b", ((Map)bobs.get(0)).get("id"));
            assertEquals(1, bobs.size());
            assertEquals(before + 2, ((Number)call(9, new Object[0], null).getBody()).intValue());

            ASObject bob = item(tag + "b", "Bob", tag);
            ASObject bobby = item(tag + "b", "Bobby", tag);
            Object[] names = new String[] {"name"};
            // A successful update comes back among the batch results as a DataMessage.
            assertTrue(commit(message(3, new Object[] {names, bob, bobby}, tag + "b"))[0] instanceof DataMessage);
            // Bob was changed to Bobby above: an update made from the old version is refused.
            Object stale = commit(message(3, new Object[] {names, bob, item(tag + "b", "Robert", tag)}, tag + "b"))[0];
            assertTrue(String.valueOf(stale), stale instanceof ErrorMessage);
            // serverObject shows Bobby, the version that the first update stored.
            assertEquals("Bobby", ((Map)((ErrorMessage)stale).extendedData.get("serverObject")).get("name"));

            // Ann is deleted with her version from the create and Bob with bobby, his stored
            // version.
            commit(message(4, item(tag + "a", "Ann", tag), tag + "a"), message(4, bobby, tag + "b"));
            // Deleting both brings the count back to where it started.
            assertEquals(before, ((Number)call(9, new Object[0], null).getBody()).intValue());
        }
        finally
        {
            client.close();
        }
    }

    private static ASObject item(String id, String name, String tag)
    {
        ASObject item = new ASObject();
        item.put("id", id);
        item.put("name", name);
        item.put("tag", tag);
        return item;
    }

    private DataMessage message(int operation, Object body, String id)
    {
        return client.message(DEST, operation, body, id);
    }

    private Message call(int operation, Object body, String id) throws Exception
    {
        return client.call(DEST, operation, body, id);
    }

    // Sends the changes as one batch (operation 5) and returns the batch's results.
    private Object[] commit(DataMessage... changes) throws Exception
    {
        return list(call(5, changes, null).getBody()).toArray();
    }

    private static List list(Object body)
    {
        // Replies may carry either a List or an Object[] body; both are turned into a List.
        return body instanceof List ? (List)body : Arrays.asList((Object[])body);
    }
}
