/*
 * Runs the ASObject store and adapter directly, without a server, covering query matching,
 * PROPERTY update conflicts against a stored object, and the rejection of PROPERTY as a delete
 * conflict mode. The change helper wraps a DataMessage of the given operation in a
 * ChangeObjectImpl with id, previous and new version set.
 */
package flex.data.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.data.DataDestination;
import flex.data.messages.DataMessage;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.amf.ASObject;

import org.junit.Test;

/**
 * The rules of the ASObject adapter's in-memory store and of its conflict mode settings.
 */
public class ASObjectManagerTest
{
    private static ASObject item(Object id, String name)
    {
        ASObject item = new ASObject();
        item.put("id", id);
        item.put("name", name);
        return item;
    }

    private static ChangeObjectImpl change(int operation, Object id, Object previous, Object newVersion)
    {
        DataMessage message = new DataMessage();
        message.setOperation(operation);
        ChangeObjectImpl co = new ChangeObjectImpl(message);
        co.setObjectId(id);
        co.setPreviousVersion(previous);
        co.setNewVersion(newVersion);
        return co;
    }

    @Test
    public void queryTermsMustAllMatch()
    {
        ASObjectManager manager = new ASObjectManager();
        ASObject bob = item(Integer.valueOf(1), "Bob");
        // A null query matches any object.
        assertTrue(manager.matchesQuery(null, bob));
        // Terms are joined by & with spaces around it allowed, and each must match; id=1 matches
        // the Integer 1.
        assertTrue(manager.matchesQuery("name=Bob & id=1", bob));
        // A bare term with no = matches Bob by a property value; Ann, which matches no value,
        // fails.
        assertTrue(manager.matchesQuery("Bob", bob));
        assertFalse(manager.matchesQuery("Ann", bob));
        // A term naming a property that the object lacks fails the match.
        assertFalse(manager.matchesQuery("age=1", bob));
    }

    @Test
    public void propertyModeComparesOnlyTheChangedProperties()
    {
        ASObjectManager manager = new ASObjectManager();
        manager.setUpdateConflictMode(ConflictMode.getConflictMode("PROPERTY"));
        ASObject stored = item(Integer.valueOf(1), "Bob");
        stored.put("phone", "1");
        // The stored version has name Bob and phone 1.
        manager.doCreate(change(DataMessage.CREATE_OPERATION, Integer.valueOf(1), null, stored));

        // The client's previous version is stale in phone only: a change of phone is refused,
        // a change of name goes through.
        ASObject previous = item(Integer.valueOf(1), "Bob");
        // The previous version's phone 0 differs from the stored 1, while its name matches.
        previous.put("phone", "0");
        ChangeObjectImpl phone = change(DataMessage.UPDATE_OPERATION, Integer.valueOf(1), previous, item(Integer.valueOf(1), "Bob"));
        phone.setChanges(new Object[] {"phone"});
        manager.doUpdate(phone);
        // Status 3 marks the refused phone change.
        assertEquals(3, phone.getStatus());

        ChangeObjectImpl name = change(DataMessage.UPDATE_OPERATION, Integer.valueOf(1), previous, item(Integer.valueOf(1), "Bobby"));
        name.setChanges(new Object[] {"name"});
        manager.doUpdate(name);
        // Only name is compared, and the previous version has it right, so the change is accepted
        // with status 1.
        assertEquals(1, name.getStatus());
    }

    @Test
    public void propertyDeleteConflictModeIsRejected()
    {
        ASObjectAdapter adapter = new ASObjectAdapter();
        DataDestination destination = new DataDestination();
        destination.setId("asobjects");
        adapter.setDestination(destination);
        ConfigMap server = new ConfigMap();
        // The setting sits in the server section of the adapter properties.
        server.addProperty("delete-conflict-mode", "PROPERTY");
        ConfigMap properties = new ConfigMap();
        properties.addProperty("server", server);
        try
        {
            adapter.initialize("asobject-adapter", properties);
            fail("delete-conflict-mode PROPERTY was accepted");
        }
        catch (AdapterException expected)
        {
            // Initialization throws instead of accepting the mode, with error number 10524.
            assertEquals(10524, expected.getNumber());
        }
    }
}
