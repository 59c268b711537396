/*
 * Holds the Hibernate mapping details for one data destination and registers each instance in two
 * shared maps, one keyed by destination id and one by Hibernate entity name. The calls must come
 * in order: setEntityName, then initialize(), then start() with hibernateManager already set.
 * initialize() registers the instance and turns on auto-configuration when the destination
 * declares no identity properties and no extends names. start() reads the entity's class metadata
 * and fills in identity, version and cascade settings; under auto-configuration it also adds
 * associations, creating and starting a destination for any associated entity not yet registered.
 * getObjectFromServer converts ids sent by clients to the mapped identifier type before loading.
 */
package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ConflictMode;
import flex.data.adapters.JavaAdapter;
import flex.data.adapters.JavaAdapterConstants;
import flex.data.config.AssociationSetting;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.services.Service;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.MappingException;
import org.hibernate.Session;
import org.hibernate.engine.CascadeStyle;
import org.hibernate.engine.CascadingAction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.event.LoadEvent;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.collection.CollectionPersister;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.AssociationType;
import org.hibernate.type.ComponentType;
import org.hibernate.type.IdentifierType;
import org.hibernate.type.Type;

public class HibernateType implements JavaAdapterConstants
{
	public boolean useQueryCache;
	public boolean allowHQLQueries;
	
	/**
	 * Conflict modes are kept as integer codes from ConflictMode and start as the code for "NONE";
	 * the getters turn them back into names.
	 */
	public int updateConflictMode = ConflictMode.getConflictMode("NONE");
	public int deleteConflictMode = ConflictMode.getConflictMode("NONE");
	
	public String destinationId;
	public DataDestination destination;

	public String getDeleteConflictMode()
	{
		return ConflictMode.getConflictMode(deleteConflictMode);
	}
	
	/**
	 * Sets the delete conflict mode. The setting is ignored when Hibernate
	 * performs automatic version/timestamp conflict detection for the entity.
	 * <p>
	 * Throws an AdapterException when conflict mode 1 is requested, since the
	 * destination does not support it.
	 */ 
	public void setDeleteConflictMode(String deleteConflictModeString)
	{
		// autoVersioned is only set by start(), so before start() this always takes the else
		// branch; a null argument on a versioned entity is ignored without a warning.
		if (autoVersioned && deleteConflictModeString != null)
		{
			if (Log.isWarn())
			{
				Log.getLogger("Service.Data.Hibernate").warn("Hibernate destination '" + destination.getId() +
						"' has been configured to use a delete conflict mode but the underlying Hibernate entity class " +
						"is configured to use Hibernate's automatic version/timestamp concurrent conflict detection." +
						" This FDS setting has been disabled to allow Hibernate to perform automatic conflict detection.");
			}
		}
		else if (!autoVersioned)
		{
			// A null string means "NONE".
			deleteConflictMode = ConflictMode.getConflictMode(deleteConflictModeString != null ? deleteConflictModeString : "NONE");		
			if (deleteConflictMode == 1)
			{
				AdapterException aex = new AdapterException();
				aex.setMessage(10524, new Object[] { destinationId });
				throw aex;
			}

		}

	}
	
	public String getUpdateConflictMode()
	{
		return ConflictMode.getConflictMode(updateConflictMode);
	}

	/**
	 * Same rules as the delete setter, except that no mode is rejected here, including mode 1.
	 */
	public void setUpdateConflictMode(String updateConflictModeString)
	{
		if (autoVersioned && updateConflictModeString != null)
		{
			if (Log.isWarn())
			{
				Log.getLogger("Service.Data.Hibernate").warn("Hibernate destination '" + destination.getId() + 
						"' has been configured to use an update conflict mode but the underlying Hibernate entity class " +
						"is configured to use Hibernate's automatic version/timestamp concurrent conflict detection." +
						" This FDS setting has been disabled to allow Hibernate to perform automatic conflict detection.");				
			}
		}
		else if (!autoVersioned)
		{
			updateConflictMode = ConflictMode.getConflictMode(updateConflictModeString != null ? updateConflictModeString: "NONE");
		}
	}	
	

	String entityName; //this is the full entity name required by hibernate
	public Class entityClass;
	public Type idType;
	public String idPropertyName;
	public boolean autoVersioned;
	public String versionPropertyName;
	/**
	 * Set by start(); getIdentityFromItem and the identity, version and cascade settings all
	 * depend on it.
	 */
	ClassMetadata clazzMeta;
	
	public Class idClass;
	/**
	 * These lifecycle flags make initialize() and start() run their work at most once;
	 * auto-configuration (autoConfig) is decided in initialize() and then drives start().
	 */
	boolean initialized = false;
	boolean started = false;
	boolean autoConfig = false;
	
	/**
	 * Static and shared by every instance, so a later registration under the same destination id
	 * or entity name replaces the earlier one.
	 */
	protected static final Map hibernateTypes = Collections.synchronizedMap(new HashMap());
	protected static final Map typesByEntityName = Collections.synchronizedMap(new HashMap());
	
	/**
	 * Must be set before start(), which pulls the session factory from it.
	 */
	HibernateManager hibernateManager;
	
	public HibernateType(DataDestination destination)
	{
		this.destination = destination;
	}
	
	/**
	 * The destination id comes from the destination, or from the entity name when there is none;
	 * if initialize() has already run, the instance is registered again under the new keys.
	 */
	public void setEntityName(String entityName)
	{
		this.entityName = entityName;
		if (destination != null)
			destinationId = destination.getId();
		else //without a destination the entity name serves as the id
			destinationId = entityName;
		if (initialized)
		{
			HibernateType type = (HibernateType)hibernateTypes.get(destinationId);
			hibernateTypes.put(destinationId, this);
			typesByEntityName.put(entityName, this);
		}
	}

	/**
	 * Needs setEntityName to have run first so that both map keys are set, and needs a destination
	 * because the auto-configuration check reads its metadata.
	 */
	synchronized void initialize()
	{
		if (initialized)
			return;
		HibernateType type = (HibernateType)hibernateTypes.get(destinationId);
		hibernateTypes.put(destinationId, this);
		typesByEntityName.put(entityName, this);
		// Auto-configuration applies only when neither identity property names nor extends names
		// were configured.
		if (destination.getMetadataSettings().getIdentityPropertyNames().size() == 0 && destination.getExtendsNames() == null)
		{
			autoConfig = true;
			destination.setBuildExtendsFromItemClass(true);
		}
		initialized = true;
	}

	synchronized void start()
	{
		if (started)
			return;
			
		// Looked up by entity name; if Hibernate has no mapping for it, error 10523 is raised with
		// the entity name and destination id.
		clazzMeta = hibernateManager.getSessionFactory().getClassMetadata(entityName);
		if (clazzMeta == null)
		{
			AdapterException aex = new AdapterException();
			aex.setMessage(10523, new Object[] { entityName, destinationId });
			throw aex;		
		}

		entityClass = clazzMeta.getMappedClass(EntityMode.POJO);
		idType = clazzMeta.getIdentifierType();
		idPropertyName = clazzMeta.getIdentifierPropertyName();
		// A missing id property name is acceptable for a composite (component) id, or when
		// identity names come from the destination configuration; it is an error only under
		// auto-configuration.
		if (idPropertyName == null && (idType == null || !(idType instanceof ComponentType)))
		{
			if (autoConfig)
				throw new HibernateException("Destination: " + destinationId +
					" does not have an identity property name in hibernate or in the data-management-configuration.  You must configure identity property names for the destination in your data management configuration.");
		}
		autoVersioned = clazzMeta.isVersioned();
		if (autoVersioned)
		{
			String[] propNames = clazzMeta.getPropertyNames();
			// getVersionProperty returns an index into the property-name array, not a name.
			versionPropertyName = propNames[clazzMeta.getVersionProperty()];
		}

		if (autoConfig)
		{
			// A simple id registers its name together with the class name of its type; a composite
			// id registers each component property name without a type.
			if (idPropertyName != null)
				destination.getMetadataSettings().addIdentityPropertyNameAndType(idPropertyName, idType.getReturnedClass().getName());
			else if (idType instanceof ComponentType)
			{
				ComponentType ctype = (ComponentType) idType;
				String[] propertyNames = ctype.getPropertyNames();
				for (int i = 0; i < propertyNames.length; i++)
				{
					destination.getMetadataSettings().addIdentityPropertyName(propertyNames[i]);
				}
			}
		}
		// Entities that cascade merges do not cache items for updates
		if (clazzMeta instanceof AbstractEntityPersister)
		{
			AbstractEntityPersister aep = (AbstractEntityPersister) clazzMeta;
			EntityMetamodel emm = aep.getEntityMetamodel();
			CascadeStyle[] styles;
			if (emm != null && (styles = emm.getCascadeStyles()) != null)
			{
				for (int s = 0; s < styles.length; s++)
				{
					// The first cascade style that cascades MERGE turns off item caching for
					// updates, and the search stops there.
					if (styles[s] != null && styles[s].doCascade(CascadingAction.MERGE))
					{
						destination.setCacheItemsForUpdates(false);
						break;
					}
				}
			}
		}

		if (autoConfig)
		{
			String[] propertyNames = clazzMeta.getPropertyNames();
			for (int i = 0; i < propertyNames.length; i++)
			{
				String propName = propertyNames[i];
				Type type = clazzMeta.getPropertyType(propName);
				if (type.isAssociationType())
				{
					AssociationSetting setting = destination.getAssociation(propName);
					AssociationType assocType = (AssociationType) type;
					// Collection role in the form "entity.property", for example "Order.lines" for
					// property lines of entity Order; it is used only to look up collection
					// metadata.
					String roleName = entityName + "." + propName;
					HibernateType assocHibernateType;
					
					// Holding the lock across the lookup and the creation stops another thread
					// running this block from also creating a destination for the same associated
					// entity.
					synchronized(typesByEntityName)
					{
						String assocEntityName;
						try
						{
							 assocEntityName = assocType.getAssociatedEntityName((SessionFactoryImplementor) hibernateManager.getSessionFactory());
						}
						catch (MappingException exc)
						{
							// A property whose associated entity cannot be resolved is skipped and
							// gets no association.
							continue;
						}
						assocHibernateType = (HibernateType) typesByEntityName.get(assocEntityName);
						if (assocHibernateType == null)
						{
							if (Log.isDebug())
							{
								Log.getLogger("ServiceDetail.Data.Hibernate").debug("HibernateAssembler: creating destination for: " + assocEntityName + " from reference: " + destination.getId() + "." + propName);
							}
							//Create an FDS configuration for this entity.
							DataDestination assocDestination = (DataDestination) destination.getService().getDestination(assocEntityName);
							// A destination with that name that is not registered as a Hibernate
							// type cannot be reused, so startup fails.
							if (assocDestination != null)
								throw new HibernateException("Found non-hibernate destination named: " + assocEntityName + " This class is referenced by an association from a hibernate destination of the same name.");
	
							// The new destination copies this destination's assembler class,
							// transaction and auto-sync settings and Hibernate config file, uses
							// application scope, and takes the entity name as its id and item
							// class.
							assocDestination = (DataDestination) destination.getService().createDestination(assocEntityName);
						
							JavaAdapter adapter = (JavaAdapter) assocDestination.createAdapter( findJavaAdapterId(destination.getService()));
							HibernateAssembler assembler = (HibernateAssembler)destination.getFactoryInstance().lookup();
							assocDestination.setSource(assembler.getClass().getName());
							assocDestination.setScope("application");
							assocDestination.setItemClass(assocEntityName);
							assocDestination.setUseTransactions(destination.isUseTransactions());
							assocDestination.setAutoSyncEnabled(destination.isAutoSyncEnabled());
							ConfigMap destProperties = new ConfigMap();
							ConfigMap serverProperties = new ConfigMap();
							destProperties.put("server", serverProperties);
							destProperties.put("item-class", assocEntityName);
	
							serverProperties.put("hibernate-config-file", assembler.getHibernateConfigFile());
	
							assocDestination.initialize(assocEntityName, destProperties);
	                        
	                        HibernateAssembler assocAssembler = (HibernateAssembler)assocDestination.getFactoryInstance().lookup();
	                        // Marked internal after initialize and before start.
	                        assocAssembler.setInternal(true);
	                        
							assocDestination.start();
								
	                        // Read again after the start above, which is expected to have
	                        // registered the new type under this entity name; its destinationId
	                        // becomes the association target.
	                        assocHibernateType = (HibernateType) typesByEntityName.get(assocEntityName);
						}
					}
					String relationType;
					boolean isLazy;
					boolean isInverse;
					// Collections map to one-to-many, taking lazy and inverse from the collection
					// persister; every other association is one-to-one, lazy and not inverse.
					// Inverse is logged as read-only.
					if (type.isCollectionType())
					{
						CollectionPersister collType = (CollectionPersister) hibernateManager.getSessionFactory().getCollectionMetadata(roleName);
						relationType = "one-to-many";
						isLazy = collType.isLazy();
						isInverse = collType.isInverse();
					}
					else
					{
						relationType = "one-to-one";
						isLazy = true;
						isInverse = false;
  				    }
					if (Log.isDebug())
					{
						Log.getLogger("ServiceDetail.Data.Hibernate").debug("Creating association for destination: " + destination.getId() + "." + propName + " of type: " + relationType + " destination: " + assocHibernateType.destinationId + " lazy: " + isLazy + " read-only: " + isInverse);
					}

					// An association already configured for this property is kept as it is; only
					// missing ones are added.
					if (setting == null)
					{
						setting = new AssociationSetting(relationType, propName, assocHibernateType.destinationId, isLazy, true, isInverse);			
						destination.addAssociation(setting);
					}
				}
			}
		}
		// Set only after everything above succeeds, so a failed start() is repeated in full on the
		// next call.
		started = true;
	}

	/**
	 * Returns the key of the first registered adapter whose class is JavaAdapter; if several
	 * match, the map's iteration order decides which one.
	 */
	private String findJavaAdapterId(Service svc)
	{
		Map map = svc.getRegisteredAdapters();
		Iterator it = map.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry ent = (Map.Entry) it.next();
			if (((String) ent.getValue()).equals("flex.data.adapters.JavaAdapter"))
				return (String) ent.getKey();
		}

		throw new HibernateException("Unable to find flex.data.adapters.JavaAdapter in the list of adapters registered for this destination for the HibernateAssembler");
	}

	/**
	 * Keyed by destination id; returns null when no type is registered under that id.
	 */
	public static HibernateType getHibernateType(String destinationName)
	{
		return (HibernateType) hibernateTypes.get(destinationName);
	}

	public Object getIdentityFromItem(Object item)
	{
		// Needs start() to have run first.
		return clazzMeta.getIdentifier(item, EntityMode.POJO);
	}
	
	public Object getObjectFromServer(Object id, Session session) throws HibernateException
	{
		// Uses Hibernate's default lock mode for load events.
		return getObjectFromServer(id, session, LoadEvent.DEFAULT_LOCK_MODE);
	}

	public Object getObjectFromServer(Object id, Session session, LockMode lockMode) throws HibernateException
	{
		if (idType != null && id != null)
		{
			Class idClass = idType.getReturnedClass();
			// The classes are compared exactly, so an id whose class is a subclass of the mapped
			// type still goes through conversion.
			if (idClass != id.getClass())
			{
				// Simple ids make a round trip through their string form: for example, an Integer
				// 42 sent for a Long id becomes "42" and then Long 42.
				if (idType instanceof IdentifierType)
				{
					IdentifierType identifierType = (IdentifierType) idType;
					String idImage = id.toString();
					try
					{
						id = identifierType.stringToObject(idImage);
					}
					catch (HibernateException exception)
					{
					  throw exception;				  
					}
					catch (Exception exception)
					{
						throw new HibernateException(exception);
					}
				}
				else if (idType instanceof ComponentType)
				{
					try
					{
						// Composite ids need a no-argument constructor; each component property is
						// copied from a Map sent by the client. Any other input, or a failed
						// construction, is only logged, and the id goes on to the load unchanged.
						Object idInstance = idClass.newInstance();
						if (id instanceof Map)
						{
							ComponentType ctype = (ComponentType) idType;
							String[] propertyNames = ctype.getPropertyNames();
							for (int i = 0; i < propertyNames.length; i++)
							{
								Object value = DataService.getPropertyOnClientObject(id, propertyNames[i]);
								DataService.setPropertyOnClientObject(idInstance, propertyNames[i], value);
							}
							id = idInstance;
						}
						else
						{
							if (Log.isError())
								Log.getLogger("Service.Data.Hibernate").error("Mismatching id types for destination: " + destination + " entityClass: " + entityClass + " idType in hibernate is: " + idClass + " idType received from client is: " + id.getClass() + "(" + id + ")");
						}
					}
					catch (InstantiationException exc)
					{
						if (Log.isError())
							Log.getLogger("Service.Data.Hibernate").error("Can't create identity type: " + idClass + " for manual coercion of anonymous id values: " + id);
					}
					catch (IllegalAccessException exc)
					{
						if (Log.isError())
							Log.getLogger("Service.Data.Hibernate").error("Can't construct identity instance: " + idClass + " for manual coercion of anonymous id values: " + id);
					}
				}
			}
		}
		// The id must be Serializable, or the cast fails with a ClassCastException.
		return session.get(entityClass, (Serializable)id, lockMode);
	}
}
