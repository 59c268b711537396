package flex.data.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
        assertTrue(manager.matchesQuery(null, bob));
        assertTrue(manager.matchesQuery("name=Bob & id=1", bob));
        assertTrue(manager.matchesQuery("Bob", bob));
        assertFalse(manager.matchesQuery("name=Bob&id=2", bob));
        assertFalse(manager.matchesQuery("Ann", bob));
        assertFalse(manager.matchesQuery("age=1", bob));
    }

    @Test
    public void staleUpdateIsRefusedUnderObjectMode()
    {
        ASObjectManager manager = new ASObjectManager();
        manager.setUpdateConflictMode(ConflictMode.getConflictMode("OBJECT"));
        ASObject stored = item(Integer.valueOf(1), "Bob");
        manager.doCreate(change(DataMessage.CREATE_OPERATION, Integer.valueOf(1), null, stored));

        ChangeObjectImpl stale = change(DataMessage.UPDATE_OPERATION, Integer.valueOf(1), item(Integer.valueOf(1), "Robert"), item(Integer.valueOf(1), "Bobby"));
        manager.doUpdate(stale);
        assertEquals(3, stale.getStatus());
        assertSame(stored, stale.getServerVersion());
        assertEquals("Bob", ((ASObject)manager.doGet(Integer.valueOf(1))).get("name"));

        ChangeObjectImpl fresh = change(DataMessage.UPDATE_OPERATION, Integer.valueOf(1), item(Integer.valueOf(1), "Bob"), item(Integer.valueOf(1), "Bobby"));
        manager.doUpdate(fresh);
        assertEquals(1, fresh.getStatus());
        assertEquals("Bobby", ((ASObject)manager.doGet(Integer.valueOf(1))).get("name"));
    }

    @Test
    public void configuredConflictModesApplyAndPropertyDeleteModeIsRejected()
    {
        ASObjectAdapter adapter = new ASObjectAdapter();
        DataDestination destination = new DataDestination();
        destination.setId("asobjects");
        adapter.setDestination(destination);
        ConfigMap server = new ConfigMap();
        server.addProperty("update-conflict-mode", "OBJECT");
        ConfigMap properties = new ConfigMap();
        properties.addProperty("server", server);
        adapter.initialize("asobject-adapter", properties);
        assertEquals("OBJECT", adapter.getUpdateConflictMode());

        server.addProperty("delete-conflict-mode", "PROPERTY");
        try
        {
            adapter.initialize("asobject-adapter", properties);
            fail("delete-conflict-mode PROPERTY was accepted");
        }
        catch (AdapterException expected)
        {
            assertEquals(10524, expected.getNumber());
        }
    }
}
