package flex.data.adapters;

import flex.data.DataDestination;
import flex.data.ItemIdentity;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The in-memory store of an ASObjectAdapter destination. Items are kept in creation order, keyed
 * by their identity as JavaAdapter reads it from a message: the bare value of a single identity
 * property, or the identity map when there are several.
 *
 * <p>A fill query is a list of terms joined by '&amp;'. A term <code>name=value</code> matches an
 * item whose property <code>name</code>, as a string, equals <code>value</code>; a term without
 * '=' matches an item that has any property whose value, as a string, equals the term. An item
 * matches the query when it matches every term; a null or blank query matches every item.</p>
 *
 * <p>Conflict modes are the ConflictMode numbers. An update under PROPERTY (1) conflicts when one
 * of its changed properties differs between the client's previous version and the stored item,
 * under OBJECT (2) when any property differs; a delete conflicts when any property differs under
 * any mode but NONE (0).</p>
 */
public class ASObjectManager
{
    /**
     * The stored items by identity.
     */
    private Map objects = new LinkedHashMap();

    /**
     * A ConflictMode number, 0 (NONE) until set. Any value other than 0 and 1 compares all
     * properties, as OBJECT does.
     */
    private int updateConflictMode;
    /**
     * A ConflictMode number, 0 (NONE) until set. Any value other than 0 compares all properties.
     */
    private int deleteConflictMode;

    //--------------------------------------------------------------------------
    //
    // Changes
    //
    //--------------------------------------------------------------------------

    /**
     * Stores a new item. A create whose identity is already stored conflicts with the stored
     * item, and one without an identity fails.
     *
     * @param co the create.
     */
    public synchronized void doCreate(ChangeObjectImpl co)
    {
        // An identity already set on the change is used as is. Only when it is absent is the
        // identity read from the new version.
        Object id = co.getObjectId();
        if (id == null)
            id = getIdentity(co);
        // This is also null when there is no new version, or when an identity property is null.
        if (id == null)
        {
            co.fail("The new item has no identity.");
            return;
        }
        // A multi-property identity is a Map key, so a create whose identity map is equal to a
        // stored one finds that item.
        Object stored = objects.get(id);
        if (stored != null)
        {
            co.conflict(stored);
            return;
        }
        // The new version is stored as the same object. Later changes to that object change the
        // stored item.
        objects.put(id, co.getNewVersion());
        co.success();
    }

    /**
     * Replaces a stored item with its new version, unless the item is gone or the update
     * conflicts with it under the update conflict mode.
     *
     * @param co the update.
     */
    public synchronized void doUpdate(ChangeObjectImpl co)
    {
        // A missing item is reported as a conflict with a null server version, not as a failure.
        Object stored = objects.get(co.getObjectId());
        if (stored == null)
        {
            co.conflict(null);
            return;
        }
        if (updateConflictMode != 0)
        {
            // Under PROPERTY, only the changed properties count; for example, changes {"name"}
            // compare only name. Null changes mean all properties may have changed, so all are
            // compared, as under OBJECT.
            List names = updateConflictMode == 1 && co.getChanges() != null
                    ? Arrays.asList(co.getChanges()) : getPropertyNames(stored, co.getPreviousVersion());
            // A missing previous version always conflicts.
            if (differs(stored, co.getPreviousVersion(), names))
            {
                co.conflict(stored);
                return;
            }
        }
        objects.put(co.getObjectId(), co.getNewVersion());
        co.success();
    }

    /**
     * Removes a stored item, unless it conflicts with the client's version under the delete
     * conflict mode. Deleting an item that is already gone succeeds.
     *
     * @param co the delete.
     */
    public synchronized void doDelete(ChangeObjectImpl co)
    {
        // When the item is already gone, no check is made, the remove changes nothing, and the
        // delete succeeds.
        Object stored = objects.get(co.getObjectId());
        if (stored != null && deleteConflictMode != 0
                && differs(stored, co.getPreviousVersion(), getPropertyNames(stored, co.getPreviousVersion())))
        {
            co.conflict(stored);
            return;
        }
        objects.remove(co.getObjectId());
        co.success();
    }

    //--------------------------------------------------------------------------
    //
    // Reads
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the item with the given identity, or null.
     *
     * @param id the bare identity value, or the identity map.
     * @return the item.
     */
    public synchronized Object doGet(Object id)
    {
        // A null identity never matches, even though the map allows a null key.
        return id == null ? null : objects.get(id);
    }

    /**
     * Returns the items that match the query, in creation order.
     *
     * @param query the query, or null for all items.
     * @return the matching items.
     */
    public synchronized List doRead(String query)
    {
        List result = new ArrayList();
        for (Iterator iter = objects.values().iterator(); iter.hasNext();)
        {
            Object item = iter.next();
            // matchesQuery takes no lock of its own; here it runs under this object's lock.
            if (matchesQuery(query, item))
                result.add(item);
        }
        return result;
    }

    /**
     * Returns true if the item matches the query; see the class description.
     *
     * @param query the query, or null.
     * @param item the item.
     * @return true if the item matches.
     */
    public boolean matchesQuery(String query, Object item)
    {
        // A blank query also matches everything, because every term is empty after trimming and is
        // skipped.
        if (query == null)
            return true;
        PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
        // Empty terms, as in "a=1&&b=2", are skipped below.
        String[] terms = query.split("&");
        for (int i = 0; i < terms.length; i++)
        {
            String term = terms[i].trim();
            if (term.length() == 0)
                continue;
            // Only the first '=' separates, so "a=b=c" compares property a with "b=c".
            int eq = term.indexOf('=');
            if (eq >= 0)
            {
                if (!valueEquals(proxy.getValue(item, term.substring(0, eq).trim()), term.substring(eq + 1).trim()))
                    return false;
            }
            else
            {
                boolean found = false;
                List names = proxy.getPropertyNames(item);
                // The search stops at the first property that matches.
                for (int n = 0; names != null && n < names.size() && !found; n++)
                    found = valueEquals(proxy.getValue(item, (String)names.get(n)), term);
                if (!found)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of stored items.
     *
     * @return the number of items.
     */
    public synchronized int size()
    {
        return objects.size();
    }

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    /**
     * Returns a copy of the stored items by identity, as the adapter's state.
     *
     * @return the items by identity.
     */
    public synchronized Map getObjects()
    {
        // Only the map is new. The items in it are the stored objects themselves.
        return new LinkedHashMap(objects);
    }

    /**
     * Replaces the stored items, for example with the state of a cluster peer.
     *
     * @param objects the items by identity.
     */
    public synchronized void setObjects(Map objects)
    {
        // The map is copied, so later changes to the given map do not reach the store.
        this.objects = new LinkedHashMap(objects);
    }

    /**
     * Returns the update conflict mode, a ConflictMode number.
     *
     * @return the conflict mode.
     */
    public int getUpdateConflictMode()
    {
        return updateConflictMode;
    }

    /**
     * Sets the update conflict mode, a ConflictMode number.
     *
     * @param updateConflictMode the conflict mode.
     */
    public void setUpdateConflictMode(int updateConflictMode)
    {
        this.updateConflictMode = updateConflictMode;
    }

    /**
     * Returns the delete conflict mode, a ConflictMode number.
     *
     * @return the conflict mode.
     */
    public int getDeleteConflictMode()
    {
        return deleteConflictMode;
    }

    /**
     * Sets the delete conflict mode, a ConflictMode number.
     *
     * @param deleteConflictMode the conflict mode.
     */
    public void setDeleteConflictMode(int deleteConflictMode)
    {
        this.deleteConflictMode = deleteConflictMode;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Reads the identity of a new item through its destination's identity properties, in the
     * same form as JavaAdapter's identity of a message.
     */
    private static Object getIdentity(ChangeObjectImpl co)
    {
        if (co.getNewVersion() == null)
            return null;
        Map identity = ItemIdentity.getIdentityFor(co.getNewVersion(),
                DataDestination.getDataDestination(co.getMessage().getDestination()));
        // An identity with a null value counts as no identity, so the create fails.
        if (identity.isEmpty() || identity.containsValue(null))
            return null;
        // For example, a single identity property id=5 gives the key 5, while two properties give
        // the map itself.
        return identity.size() == 1 ? identity.values().iterator().next() : identity;
    }

    /**
     * Returns the property names of both versions of an item.
     */
    private static List getPropertyNames(Object stored, Object previous)
    {
        // The set drops names that both versions share and keeps the stored item's names first.
        Set names = new LinkedHashSet(PropertyProxyRegistry.getProxyAndRegister(stored).getPropertyNames(stored));
        if (previous != null)
            names.addAll(PropertyProxyRegistry.getProxyAndRegister(previous).getPropertyNames(previous));
        return new ArrayList(names);
    }

    /**
     * Returns true if the client's previous version differs from the stored item in one of the
     * given properties. A missing previous version differs.
     */
    private static boolean differs(Object stored, Object previous, List names)
    {
        if (previous == null)
            return true;
        PropertyProxy storedProxy = PropertyProxyRegistry.getProxyAndRegister(stored);
        PropertyProxy previousProxy = PropertyProxyRegistry.getProxyAndRegister(previous);
        for (int i = 0; i < names.size(); i++)
        {
            String name = String.valueOf(names.get(i));
            // deepEquals compares array values by content, and two null values count as equal.
            if (!Objects.deepEquals(storedProxy.getValue(stored, name), previousProxy.getValue(previous, name)))
                return true;
        }
        return false;
    }

    /**
     * The comparison is by text: an Integer 5 matches "5" but not "05". A null value never
     * matches, not even "null".
     */
    private static boolean valueEquals(Object value, String text)
    {
        return value != null && String.valueOf(value).equals(text);
    }
}
