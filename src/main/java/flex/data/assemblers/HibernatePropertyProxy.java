package flex.data.assemblers;

import flex.messaging.io.BeanProxy;
import flex.messaging.io.ClassAliasRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * The property proxy for Hibernate's lazy entity proxies. It reads and serializes the properties
 * of the entity behind the proxy, under the entity's own class name. A proxy that is not yet
 * initialized is loaded only while its session is open; outside a session it shows only its
 * identifier, and its other properties read as null.
 */
public class HibernatePropertyProxy extends BeanProxy
{
    static final long serialVersionUID = 1L;

    /**
     * The properties that the generated proxy class adds to its entity's class.
     */
    private static final List PROXY_PROPERTIES = Arrays.asList(new String[] {"hibernateLazyInitializer", "handler"});

    /**
     * Constructs a proxy without a default instance, as registered for HibernateProxy.
     */
    public HibernatePropertyProxy()
    {
        super();
    }

    /**
     * Constructs a proxy for the given instance.
     *
     * @param defaultInstance a Hibernate proxy or a plain bean.
     */
    public HibernatePropertyProxy(Object defaultInstance)
    {
        super(defaultInstance);
    }

    /**
     * Serializes the entity behind the proxy when it can be reached.
     */
    @Override
    public Object getInstanceToSerialize(Object instance)
    {
        // An unloaded proxy outside its session is serialized as itself, so its properties come
        // from the methods below.
        Object entity = getEntity(instance);
        return entity != null ? entity : instance;
    }

    /**
     * Returns the property names of the entity behind the proxy.
     */
    @Override
    public List getPropertyNames(Object instance)
    {
        Object entity = getEntity(instance);
        // For a plain bean getEntity returns the bean itself, and for null it returns null, so
        // both go straight to BeanProxy.
        if (entity != null || instance == null)
            return super.getPropertyNames(entity);

        // The proxy class's own names, minus the Hibernate additions, since the entity cannot be
        // loaded to list them.
        List names = new ArrayList(super.getPropertyNames(instance));
        names.removeAll(PROXY_PROPERTIES);
        return names;
    }

    /**
     * Reads a property of the entity behind the proxy. An uninitialized proxy outside its
     * session gives its identifier and null for the other properties.
     */
    @Override
    public Object getValue(Object instance, String propertyName)
    {
        Object entity = getEntity(instance);
        if (entity != null || instance == null)
            return super.getValue(entity, propertyName);

        // Only reached for an uninitialized proxy whose session cannot load it. The identifier is
        // held by the initializer and needs no loading.
        LazyInitializer initializer = ((HibernateProxy)instance).getHibernateLazyInitializer();
        // With no HibernateType registered under the entity name, even the identifier reads as
        // null.
        HibernateType type = (HibernateType)HibernateType.typesByEntityName.get(initializer.getEntityName());
        if (type != null && propertyName.equals(type.idPropertyName))
            return initializer.getIdentifier();
        return null;
    }

    /**
     * Sets a property of the entity behind the proxy.
     */
    @Override
    public void setValue(Object instance, String propertyName, Object value)
    {
        Object entity = getEntity(instance);
        super.setValue(entity != null ? entity : instance, propertyName, value);
    }

    /**
     * Names the entity's class rather than the generated proxy class.
     */
    @Override
    protected String getClassName(Object instance)
    {
        Object entity = getEntity(instance);
        if (entity != null || instance == null)
            return super.getClassName(entity);

        // The persistent class is known without loading, so a loaded and an unloaded proxy are
        // named alike, under the registered alias if one exists.
        String className = ((HibernateProxy)instance).getHibernateLazyInitializer().getPersistentClass().getName();
        String alias = ClassAliasRegistry.getRegistry().getClassName(className);
        return alias != null ? alias : className;
    }

    /**
     * Returns the entity behind a Hibernate proxy, loading it if its session is still open, or
     * null if it is not loaded and cannot be. Any other instance is returned as is.
     */
    private static Object getEntity(Object instance)
    {
        if (!(instance instanceof HibernateProxy))
            return instance;

        LazyInitializer initializer = ((HibernateProxy)instance).getHibernateLazyInitializer();
        // An initialized proxy returns its entity whatever the state of its session.
        if (initializer.isUninitialized())
        {
            SessionImplementor session = initializer.getSession();
            // getImplementation would load through the session, which fails without an open,
            // connected one.
            if (session == null || !session.isOpen() || !session.isConnected())
                return null;
        }
        return initializer.getImplementation();
    }
}
