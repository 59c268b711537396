package example;

import flex.data.DataSyncException;
import flex.data.adapters.ChangeObjectImpl;
import flex.data.assemblers.AbstractAssembler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * An in-memory assembler of contacts, seeded with four. The destination "contacts" uses it
 * through the Assembler interface; "contacts-methods" names its plain methods (loadContacts,
 * getContact, countContacts, syncContacts) in the JavaAdapter's server settings. A fill takes no
 * argument (all contacts) or a name (the contacts of that name). An update or delete whose
 * previous version differs from the stored contact fails with a DataSyncException that carries
 * the stored one.
 */
public class ContactAssembler extends AbstractAssembler
{
    /**
     * Keyed by the Integer id, so fill returns contacts in id order. Only synchronized methods
     * touch it.
     */
    private final Map contacts = new TreeMap();
    /**
     * The highest id given out or stored; a new contact gets lastId + 1.
     */
    private int lastId;

    /**
     * Constructs the assembler with its seeded contacts.
     */
    public ContactAssembler()
    {
        String[] names = {"Ann", "Bob", "Cid", "Dee"};
        // The seeded contacts get ids 1 to 4; i = 0 gives the phone "555-0100".
        for (int i = 0; i < names.length; i++)
            store(new Contact(0, names[i], "555-010" + i));
    }

    //--------------------------------------------------------------------------
    //
    // Assembler methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns all contacts, or those whose name is the one parameter.
     */
    public synchronized Collection fill(List fillParameters)
    {
        // Only the first parameter counts. An empty list or a null first parameter returns all
        // contacts, and a non-String one throws ClassCastException.
        String name = fillParameters.isEmpty() ? null : (String)fillParameters.get(0);
        List result = new ArrayList();
        for (Iterator it = contacts.values().iterator(); it.hasNext();)
        {
            Contact c = (Contact)it.next();
            // A contact with a null name never matches a given name.
            if (name == null || name.equals(c.getName()))
                result.add(c.copy());
        }
        return result;
    }

    /**
     * Returns the number of contacts the fill with these parameters returns.
     */
    public int count(List countParameters)
    {
        // Runs a full fill and copies every match just to count them; the lock is taken inside
        // fill.
        return fill(countParameters).size();
    }

    /**
     * Returns the contact with the id of the identity, or null.
     */
    public synchronized Object getItem(Map identity)
    {
        // Any Number is accepted for "id" and cut to an int, so 2.0 finds contact 2. A missing
        // "id" throws NullPointerException.
        Contact c = (Contact)contacts.get(Integer.valueOf(((Number)identity.get("id")).intValue()));
        return c == null ? null : c.copy();
    }

    /**
     * Stores a new contact, giving it the next id if it has none.
     */
    public synchronized void createItem(Object item)
    {
        // A new contact with id 0 gets its id set on the passed object, so the caller sees it.
        store((Contact)item);
    }

    /**
     * Stores the new version of a contact whose previous version matches the stored one.
     */
    public synchronized void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        // The check runs before the store, so a conflicting update stores nothing. The changes
        // list goes into the exception as the conflicting property names.
        checkVersion((Contact)previousVersion, changes);
        store((Contact)newVersion);
    }

    /**
     * Removes a contact whose previous version matches the stored one.
     */
    public synchronized void deleteItem(Object previousVersion)
    {
        // Deleting a contact that is already gone fails with a null server object.
        checkVersion((Contact)previousVersion, null);
        contacts.remove(Integer.valueOf(((Contact)previousVersion).getId()));
    }

    //--------------------------------------------------------------------------
    //
    // Plain methods named in the server settings
    //
    //--------------------------------------------------------------------------

    /**
     * Fill method: all contacts.
     */
    public Collection loadContacts()
    {
        return fill(Collections.EMPTY_LIST);
    }

    /**
     * Fill method: the contacts of a name.
     */
    public Collection loadContacts(String name)
    {
        // A null name returns all contacts.
        return fill(Collections.singletonList(name));
    }

    /**
     * Get method: the contact of an identity.
     */
    public Contact getContact(Map identity)
    {
        return (Contact)getItem(identity);
    }

    /**
     * Count method: the number of contacts.
     */
    public int countContacts()
    {
        return count(Collections.EMPTY_LIST);
    }

    /**
     * Sync method: applies each change, marking it done or in conflict with the stored contact.
     */
    public synchronized void syncContacts(List changes)
    {
        // The lock is held for the whole batch. createItem, updateItem and deleteItem take the
        // same lock again, which Java allows.
        for (Iterator it = changes.iterator(); it.hasNext();)
        {
            ChangeObjectImpl co = (ChangeObjectImpl)it.next();
            try
            {
                // Any change that is neither a create nor an update is treated as a delete.
                if (co.isCreate())
                    createItem(co.getNewVersion());
                else if (co.isUpdate())
                    updateItem(co.getNewVersion(), co.getPreviousVersion(), null);
                else
                    deleteItem(co.getPreviousVersion());
                // Reached only when the change applied. Any exception other than DataSyncException
                // stops the loop. Changes already applied stay applied, and the rest are not
                // marked.
                co.success();
            }
            catch (DataSyncException e)
            {
                // The server object is a copy of the stored contact, or null if it is gone.
                co.conflict(e.getServerObject());
            }
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private methods
    //
    //--------------------------------------------------------------------------

    private void store(Contact c)
    {
        if (c.getId() == 0)
            c.setId(++lastId);
        // A stored id above lastId raises it, so later ids never clash. Storing id 10 makes the
        // next new contact 11.
        lastId = Math.max(lastId, c.getId());
        // A copy is stored, so the caller's object stays separate from the store. An existing
        // contact with the same id is replaced.
        contacts.put(Integer.valueOf(c.getId()), c.copy());
    }

    private void checkVersion(Contact previous, List changes)
    {
        Contact stored = (Contact)contacts.get(Integer.valueOf(previous.getId()));
        // All three fields must match. A missing stored contact always conflicts.
        if (!previous.sameAs(stored))
            throw new DataSyncException(stored == null ? null : stored.copy(), changes);
    }
}
