package flex.data.assemblers;

import flex.messaging.io.MapProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.collection.AbstractPersistentCollection;
import org.hibernate.engine.SessionImplementor;

/**
 * The property proxy for Hibernate's persistent maps. An initialized map, or one whose session is
 * still open, is read like any other map, its keys being the property names. A map that was never
 * loaded and whose session is gone is not loaded: it shows no properties.
 */
public class HibernateCollectionProxy extends MapProxy
{
    static final long serialVersionUID = 1L;

    /**
     * Constructs the proxy, as registered for PersistentMap.
     */
    public HibernateCollectionProxy()
    {
        super();
    }

    /**
     * Returns the map's keys, without the collection's own bean properties, or none for a map
     * that cannot be loaded.
     */
    @Override
    public List getPropertyNames(Object instance)
    {
        // Instances that are not maps get MapProxy's own handling.
        if (!(instance instanceof Map))
            return super.getPropertyNames(instance);
        List names = new ArrayList();
        if (isReadable(instance))
        {
            // Keys are named by String.valueOf, so a null key appears as "null". Reading the keys
            // of an unloaded map may load it through its session.
            for (Iterator iter = ((Map)instance).keySet().iterator(); iter.hasNext();)
                names.add(String.valueOf(iter.next()));
        }
        return names;
    }

    /**
     * Returns the value under the given key, or null for a map that cannot be loaded.
     */
    @Override
    public Object getValue(Object instance, String propertyName)
    {
        if (!isReadable(instance))
            return null;
        return super.getValue(instance, propertyName);
    }

    /**
     * A persistent collection may be read when it is loaded, or when its session can load it.
     */
    private static boolean isReadable(Object instance)
    {
        // Plain maps are always readable.
        if (!(instance instanceof AbstractPersistentCollection))
            return true;
        AbstractPersistentCollection collection = (AbstractPersistentCollection)instance;
        if (collection.wasInitialized())
            return true;
        SessionImplementor session = collection.getSession();
        // Loading needs a session that is both open and connected. Without one, the map is shown
        // as empty rather than failing.
        return session != null && session.isOpen() && session.isConnected();
    }
}
