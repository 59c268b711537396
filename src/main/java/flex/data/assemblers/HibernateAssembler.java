package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.adapters.AdapterException;
import flex.data.adapters.JavaAdapterConstants;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.LockMode;
import org.hibernate.MappingNotFoundException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleStateException;
import org.hibernate.cfg.Configuration;
import org.hibernate.collection.PersistentCollection;
import org.hibernate.collection.PersistentMap;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;
import org.hibernate.type.TypeFactory;

/**
 * LCDS destination assembler for the Hibernate O/R persistence framework.
 *
 * <p> Configuration properties include:</p>
 *
 * <ul>
 * <li><code>id</code></li>
 * <li>
 *   <code>allow-hql-queries</code> - boolean value that specifies allow HQL queries if true.  Defaults to false.
 * </li>
 * <li><code>delete-conflict-mode</code></li>
 * <li><code>hibernate-entity</code></li>
 * <li><code>hibernate-config-file</code></li>
 * <li><code>update-conflict-mode</code></li>
 * <li>
 *   <code>page-queries-from-database</code> - specifies whether queries should be paged from the database.
 *   May be set to:
 *   <ul>
 *     <li><code>true</code></li>
 *     <li><code>false</code></li>
 *     <li>a list of entries, each with a <code>query</code> name and an <code>enabled</code> flag</li>
 *   </ul>
 * </li>
 * </ul>
 *
 * <p>Use <code>internal</code> to signify that an instance of HibernateAssembler is used internally via client-side
 * assemblers. In this case we will not perform as a destination assembler that handles data service messages
 * directly from clients but instead will only be utilized by other, client-forwarding assemblers.</p>
 *
 * @exclude
 */
public class HibernateAssembler extends AbstractAssembler implements JavaAdapterConstants
{
    /**
     * Log category for the general messages of this assembler; the detail category below is kept
     * separate.
     */
    public static final String LOG_CATEGORY = "Service.Data.Hibernate";
    public static final String DETAIL_LOG_CATEGORY = "ServiceDetail.Data.Hibernate";

    /**
     * Configuration keys read in initialize. Both item-class and hibernate-entity set the entity
     * name, and the server-level hibernate-entity value wins.
     */
    public static final String ITEM_CLASS = "item-class";
    public static final String HIBERNATE_ENTITY = "hibernate-entity";
    public static final String HIBERNATE_CONFIG_FILE = "hibernate-config-file";
    public static final String FILL_CONFIGURATION = "fill-configuration";
    public static final String USE_QUERY_CACHE = "use-query-cache";
    public static final String PAGE_QUERIES_FROM_DATABASE = "page-queries-from-database";
    public static final String PAGE_QUERIES_FROM_DATABASE_MAP_QUERY = "query";
    public static final String PAGE_QUERIES_FROM_DATABASE_MAP_QUERY_ENABLED = "enabled";
    public static final String INTERNAL_HIBERNATE_CONFIG = "internal-hibernate-config";
    public static final String INTERNAL_HIBERNATE_CONFIG_NAME = "internal-hibernate-config-name";
    public static final String ALLOW_HQL_QUERIES = "allow-hql-queries";
    /**
     * A first fill or count argument equal to this name marks an ad hoc HQL query rather than a
     * named query, and it is accepted only when allowHQLQueries is true.
     */
    public static final String HQL_QUERY_NAME = "flex:hql";
    /**
     * A count for a named query looks up the named query with this suffix appended. For example, a
     * fill query "allOrders" is counted by "allOrders.count".
     */
    private static final String COUNT_QUERY_SUFFIX =".count";

    // The mapping between the hibernate config file and the HibernateManager used for all requests
    // associated with this config file.
    protected static final Map<String, HibernateManager> hibernateManagers = Collections.synchronizedMap(new HashMap<String, HibernateManager>());

    protected boolean allowHQLQueries;
    protected boolean pageQueriesFromDatabase;
    /**
     * Per-query paging flags keyed by query name. It stays null unless page-queries-from-database
     * is given as a list of maps.
     */
    protected Map<String, Boolean> pageQueriesFromDatabaseQueryMap;
    protected String deleteConflictModeString;
    protected String hibernateEntity;
    protected String hibernateConfigFile;
    protected String updateConflictModeString;
    protected boolean useQueryCache;

    protected HibernateManager hibernateManager;
    protected HibernateType hibernateType;
    protected boolean useTransactions;
    protected ConfigMap internalHibernateConfig;
    protected String managerName;

    protected DataDestination dataDestination;

    /**
     * When true, fill rejects client requests with a SecurityException, so the assembler serves
     * only other assemblers.
     */
    protected boolean internal = false;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Initialializes this assembler with configuration properties.
     *
     * @param id The id of the destination.
     * @param properties Properties from the associated serviceConfig file for the destination.
     */
    public void initialize(String id, ConfigMap properties)
    {
        // Reset first so that an initialize without server settings cannot keep a config file from
        // earlier use.
        hibernateConfigFile = null;
        this.destinationId = id;
        // With no properties, nothing is set up here. start then looks up the destination and
        // builds the Hibernate type lazily.
        if (properties != null && properties.size() != 0)
        {
            dataDestination = DataDestination.getDataDestination(this.destinationId);
            Class itemClass = dataDestination.getItemClass();
            String defaultEntity;
            if (itemClass == null)
                defaultEntity = destinationId;
            else
                defaultEntity = itemClass.getName();
            // The entity name falls back to the destination's item class name, or to the
            // destination id when the destination has no item class.
            this.hibernateEntity = properties.getPropertyAsString(ITEM_CLASS, defaultEntity);

            ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
            if (serverSettings != null)
            {
                this.hibernateConfigFile = serverSettings.getPropertyAsString(HIBERNATE_CONFIG_FILE, null);
                internalHibernateConfig = serverSettings.getPropertyAsMap(INTERNAL_HIBERNATE_CONFIG, null);
                // The manager key is the internal config name when one is given, and otherwise the
                // config file path. Assemblers with the same key share one manager.
                if (internalHibernateConfig == null)
                    managerName = this.hibernateConfigFile;
                else
                {
                    managerName = internalHibernateConfig.getProperty(INTERNAL_HIBERNATE_CONFIG_NAME);
                    if (managerName == null)
                        managerName = this.hibernateConfigFile;
                }

                this.hibernateEntity = serverSettings.getPropertyAsString(HIBERNATE_ENTITY, this.hibernateEntity);

                ConfigMap fillConfig = serverSettings.getPropertyAsMap(FILL_CONFIGURATION, null);
                if (fillConfig != null)
                {
                    this.useQueryCache = fillConfig.getPropertyAsBoolean(USE_QUERY_CACHE, false);
                    this.allowHQLQueries = fillConfig.getPropertyAsBoolean(ALLOW_HQL_QUERIES, false);

                    List pageQueries = fillConfig.getPropertyAsList(PAGE_QUERIES_FROM_DATABASE, null);
                    // Paging from the database stays off unless the setting is present and true.
                    this.pageQueriesFromDatabase = false;
                    if(pageQueries != null)
                    {
                        // Either a single boolean value or a list of per-query settings
                        if(pageQueries.size() > 0 && pageQueries.get(0) instanceof String)
                        {
                            this.pageQueriesFromDatabase = fillConfig.getPropertyAsBoolean(PAGE_QUERIES_FROM_DATABASE, false);
                        }
                        else
                        {
                            // This is declared outside the loop, so an entry without a query name
                            // reuses the previous entry's enabled value and is stored under a null
                            // key.
                            boolean enabled = false;

                            for(Iterator iter = pageQueries.iterator(); iter.hasNext();)
                            {
                                ConfigMap cfg = (ConfigMap)iter.next();

                                String query = cfg.getPropertyAsString(PAGE_QUERIES_FROM_DATABASE_MAP_QUERY, null);

                                if(query != null)
                                {
                                    enabled = cfg.getPropertyAsBoolean(PAGE_QUERIES_FROM_DATABASE_MAP_QUERY_ENABLED, false);
                                }
                                if(this.pageQueriesFromDatabaseQueryMap == null)
                                {
                                    this.pageQueriesFromDatabaseQueryMap = new HashMap();
                                }

                                this.pageQueriesFromDatabaseQueryMap.put(query, enabled);
                            }
                        }
                    }
                }
                this.updateConflictModeString =  serverSettings.getPropertyAsString("update-conflict-mode",  null);
                this.deleteConflictModeString =  serverSettings.getPropertyAsString("delete-conflict-mode",  null);
            }
            // The setters below push the values into hibernateType when it already exists. On a
            // first initialize it is still null, so createHibernateType copies them instead.
            this.useTransactions = dataDestination.isUseTransactions();
            setAllowHQLQueries(this.allowHQLQueries);
            setDeleteConflictMode(deleteConflictModeString);
            setUpdateConflictMode(updateConflictModeString);
            setUseQueryCache(useQueryCache);
            setHibernateEntity(hibernateEntity);

            // This must run after the settings above, because it reads hibernateEntity,
            // managerName and the conflict modes.
            createHibernateType(dataDestination);
        }
    }

    /**
     * The order matters here. The manager must be attached to the type before initialize, which
     * may need the session factory, and the settings are copied afterwards.
     */
    protected void createHibernateType(DataDestination dataDestination)
    {
        hibernateType = new HibernateType(dataDestination);
        hibernateType.setEntityName(hibernateEntity);
        setHibernateManager();
        hibernateType.initialize();
        hibernateType.allowHQLQueries = allowHQLQueries;
        hibernateType.setDeleteConflictMode(deleteConflictModeString);
        hibernateType.setUpdateConflictMode(updateConflictModeString);
        hibernateType.useQueryCache = useQueryCache;
    }

    /**
     * Starts the assembler and its Hibernate type and adds a reference to the shared HibernateManager.
     *
     * @throws ConfigurationException if no destination id has been set.
     */
    public void start()
    {
        // This makes start idempotent, so the manager reference count is raised only once per
        // start.
        if (isStarted())
            return;

        if (destinationId == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11209);
            throw ce;
        }

        // This is the path for an assembler configured through setters instead of initialize.
        if (dataDestination == null)
        {
            dataDestination = DataDestination.getDataDestination(this.destinationId);
            this.useTransactions = dataDestination.isUseTransactions();
            if (hibernateType == null)
            {
                createHibernateType(dataDestination);
            }
        }

        if (dataDestination.getItemClass() == null)
            dataDestination.setItemClass(this.hibernateEntity);

        // Every successful start adds one reference to the shared manager, and stop removes it.
        super.start();
        hibernateType.start();
        hibernateManager.incrementReferenceCount();
    }

    public void stop()
    {
        if (!isStarted())
            return;
        // The manager leaves the shared map when its last referencing assembler stops, so a later
        // start with the same name builds a new configuration.
        super.stop();
        hibernateManager.decrementReferenceCount();
        if (hibernateManager.getReferenceCount() <= 0)
            hibernateManagers.remove(managerName);
    }

    public void setDestinationId(String id)
    {
        this.destinationId = id;
    }

    public String getDestinationId()
    {
        return this.destinationId;
    }

    public boolean isAllowHQLQueries()
    {
        return allowHQLQueries;
    }

    public void setAllowHQLQueries(boolean allowHQLQueries)
    {
        if (hibernateType != null)
            hibernateType.allowHQLQueries = allowHQLQueries;
        this.allowHQLQueries = allowHQLQueries;
    }

    public boolean getPageQueriesFromDatabase()
    {
        return this.pageQueriesFromDatabase;
    }

    public void setPageQueriesFromDatabase(boolean pfdb)
    {
        this.pageQueriesFromDatabase = pfdb;
    }

    public String getDeleteConflictMode()
    {
        return deleteConflictModeString;
    }

    public void setDeleteConflictMode(String deleteConflictMode)
    {
        if (hibernateType != null)
            hibernateType.setDeleteConflictMode(deleteConflictMode);
        this.deleteConflictModeString = deleteConflictMode;
    }

    public String getHibernateEntity()
    {
        return hibernateEntity;
    }

    public void setHibernateEntity(String hibernateEntity)
    {
        // The entity name is fixed once started, because hibernateType and the destination's item
        // class were built from it.
        if (isStarted())
        {
            if (Log.isWarn())
                Log.getLogger(LOG_CATEGORY).warn("hibernate-entity property of Hibernate destination: " + destinationId + " cannot be changed after startup.");
            return;
        }

        this.hibernateEntity = hibernateEntity;
        if (hibernateType != null)
        {
            hibernateType.setEntityName(hibernateEntity);
            dataDestination.setItemClass(hibernateEntity);
        }
    }

    public String getHibernateConfigFile()
    {
        return hibernateConfigFile;
    }

    public void setHibernateConfigFile(String hibernateConfigFile)
    {
        if (isStarted())
        {
            if (Log.isWarn())
                Log.getLogger(LOG_CATEGORY).warn("hibernate-config-file property of Hibernate destination: " + destinationId + " cannot be changed after startup.");
            return;
        }

        // Only a different, non-null file switches the manager. A null or unchanged value keeps
        // the current one.
        if ((hibernateConfigFile != null) &&
            ((this.hibernateConfigFile == null) ||
             (!this.hibernateConfigFile.equals(hibernateConfigFile))))
        {
            this.hibernateConfigFile = hibernateConfigFile;
            managerName = hibernateConfigFile;
            setHibernateManager();
        }
    }

    public String getUpdateConflictMode()
    {
        return updateConflictModeString;
    }

    public void setUpdateConflictMode(String updateConflictMode)
    {
        if (hibernateType != null)
            hibernateType.setUpdateConflictMode(updateConflictMode);
        this.updateConflictModeString = updateConflictMode;
    }

    public boolean isUseQueryCache()
    {
        return useQueryCache;
    }

    public void setUseQueryCache(boolean useQueryCache)
    {
        if (hibernateType != null)
            hibernateType.useQueryCache = useQueryCache;
        this.useQueryCache = useQueryCache;
    }

    /**
     * Finds or creates the shared manager for managerName under the map lock, so two assemblers
     * starting together cannot build two managers for one key.
     */
    private void setHibernateManager()
    {
        synchronized (hibernateManagers)
        {
            HibernateManager mgr = hibernateManagers.get(managerName);
            if (mgr == null)
            {
                // We don't have a manager for the given config file, so
                // go and create a new one.
                Configuration configuration = createHibernateConfiguration(hibernateConfigFile);
                mgr = new HibernateManager(configuration, useTransactions);
                hibernateManagers.put(managerName, mgr);

                // Register the custom property proxy for Hibernate.
                PropertyProxyRegistry.getRegistry().register(HibernateProxy.class, new HibernatePropertyProxy());
                PropertyProxyRegistry.getRegistry().register(PersistentMap.class, new HibernateCollectionProxy());
            }
            hibernateManager = mgr;
            // This keeps the type's manager in step when the config file changes after the type
            // was built.
            if (hibernateType != null)
                hibernateType.hibernateManager = hibernateManager;
        }
    }

    public static HibernateManager getHibernateManager(String hibernateManagerName)
    {
        return hibernateManagers.get(hibernateManagerName);
    }

    /**
     * Creates a Hibernate configuration, loaded from the given config file or from the
     * internal Hibernate configuration.
     */
    protected Configuration createHibernateConfiguration(String hibernateConfigFile)
    {
        Configuration hibernateConfig = new Configuration();
        hibernateConfig = loadConfig(hibernateConfigFile, hibernateConfig);
        return hibernateConfig;
    }

    /**
     * Precedence: an explicit config file, then the internal property map, then Hibernate's
     * default configure() resource.
     */
    protected Configuration loadConfig(String hibernateConfigFile, Configuration hibernateConfig)
    {
        if (hibernateConfigFile != null)
            hibernateConfig = hibernateConfig.configure(hibernateConfigFile);
        else if (internalHibernateConfig != null)
        {
            // hibernate properties first
            Iterator iter = internalHibernateConfig.propertyNames().iterator();
            while (iter.hasNext())
            {
                String key = (String)iter.next();
                String value = internalHibernateConfig.getPropertyAsString(key, null);
                if (value != null)
                    hibernateConfig.setProperty(key, value);
            }

            // hibernate resources optional
            String name = internalHibernateConfig.getPropertyAsString(INTERNAL_HIBERNATE_CONFIG_NAME, null);
            if (name != null)
            {
                try
                {
                    // The resource name is the config name plus ".hibernate.cfg.xml". For example,
                    // "orders" loads "orders.hibernate.cfg.xml".
                    hibernateConfig.addResource(name + ".hibernate.cfg.xml");
                }
                catch (MappingNotFoundException mfe)
                {
                    // not an issue; we can still proceed
                }
            }
        }
        else
            hibernateConfig = hibernateConfig.configure();

        return hibernateConfig;
    }

    /**
     * Returns the number of items for the given count parameters.
     * Without parameters, counts all entities of the type.
     * Otherwise executes the named query with name + ".count", or the HQL query rewritten as a select count(*).
     * Returns -1 when no count query is available, so the collection is sized dynamically.
     */
    public int count(List countParams)
    {
        // Initialize runs before every operation so that entityClass and the other type state are
        // ready even if start has not completed.
        hibernateType.initialize();

        // If we have no count params, invoke the default count method
        if (countParams.size() == 0)
        {
            Session session = hibernateManager.getSession(false);
            try
            {
                // The entity's class name is placed directly into the HQL text.
                Number count = (Number)session.createQuery("select count(*) from " + hibernateType.entityClass.getName()).uniqueResult();
                hibernateManager.commitSession(session, false);
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Executing default hibernate count query for type: " + hibernateType.entityClass.getName() + ": count(" + countParams + ") -> " + count.intValue());
                return count.intValue();
            }
            catch (RuntimeException hex)
            {
                hibernateManager.rollbackSession(session, false);
                handleHibernateException(hex, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        else
        {
            // A per-query map, when present, takes precedence over the global flag, and the entry
            // is looked up by the query name, the first argument. A query without an entry is not
            // paged from the database.
            if(pageQueriesFromDatabaseQueryMap != null && countParams.get(0) != null)
            {
                // Check to see if the individual query in the map has page from database defined
                if(!Boolean.TRUE.equals(pageQueriesFromDatabaseQueryMap.get(countParams.get(0))))
                {
                    // A query that is not paged from the database is counted by the superclass.
                    return super.count(countParams);
                }
            }
            else if(!pageQueriesFromDatabase)
            {
                return super.count(countParams);
            }

            Object parameters;
            String expression = null;
            boolean isNamedQuery = true;
            boolean needsParams = true;

            // See if we are doing an hql query
            String queryName = (String)countParams.get(0);
            if (queryName != null && queryName.equals(HQL_QUERY_NAME))
            {
                if (!hibernateType.allowHQLQueries)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11201, new Object[] { destinationId });
                    throw aex;
                }

                if (countParams.size() == 1)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10531, new Object[] { destinationId });
                    throw aex;
                }

                if (!(countParams.get(1) instanceof String))
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10545, new Object[] { destinationId });
                    throw aex;
                }

                expression = (String)countParams.get(1);
                // Convert an HQL expression to it's count equivalent
                if(expression.startsWith("from"))
                {
                    // It is an hql statement of the form from x where so transfer it to a select count(*) from x where
                    expression = "select count(*) " + expression;
                }
                else if(!expression.startsWith("select count("))
                {
                    // If the query is of some other form just treat it as a non-paged query
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("Not able to convert hql query: " + expression + " into a count query in HibernateAssembler.count.  Reverting to a dynamic sized query.");

                    return -1;
                }
                // Any ':' or '?' in the text, including one inside a string literal, is read as
                // needing a third parameters argument.
                needsParams = expression.indexOf(':') != -1 || expression.indexOf('?') != -1;
                if (countParams.size() == 2)
                {
                    if (needsParams)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10522, new Object[] { destinationId });
                        throw aex;
                    }
                }
                else if (countParams.size() == 3)
                {
                    // Expression and parameters given; nothing to check.
                }
                else
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10532, new Object[] { destinationId });
                    throw aex;
                }
                isNamedQuery = false;
                if (needsParams)
                    parameters = countParams.get(2);
                else
                    parameters = null;
            }
            else
            {
                if (countParams.size() != 2)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10544, new Object[] { destinationId });
                    throw aex;
                }
                parameters = countParams.get(1);
            }

            if (needsParams)
            {
                if (!(parameters instanceof java.util.Map) &&
                        !(parameters instanceof java.util.List) &&
                        !(parameters instanceof Object[]))
                {
                    // we cannot support this type
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10545, new Object[] { destinationId });
                    throw aex;
                }
            }

            Session session = hibernateManager.getSession(false);
            try
            {
                Query query;
                if (isNamedQuery)
                {
                    // Try to get the count named query, if there is no corresponding count named query,
                    // just return -1 so it doesn't try to page and it dynamically sizes the collection
                    try
                    {
                        // A missing ".count" named query is not an error. It commits and returns
                        // -1, so the client sizes the collection dynamically.
                        query = session.getNamedQuery(queryName + COUNT_QUERY_SUFFIX);
                    }
                    catch(HibernateException exc)
                    {
                        hibernateManager.commitSession(session, false);
                        if (Log.isDebug())
                            Log.getLogger(LOG_CATEGORY).debug("Query: " + queryName + " does not have a corresponding count query: " + queryName + COUNT_QUERY_SUFFIX + " so this query will be dynamically sized");
                        return -1;
                    }
                }
                else
                {
                    query = session.createQuery(expression);
                }

                setQueryParameters(query, parameters);
                Number count = (Number)query.uniqueResult();
                hibernateManager.commitSession(session, false);
                if (Log.isDebug())
                {
                    if (isNamedQuery)
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate count query named: " + queryName + COUNT_QUERY_SUFFIX + " for type: " + hibernateType.entityClass.getName() + ": count(" + countParams + ") -> " + count.intValue());
                    else
                        Log.getLogger(LOG_CATEGORY).debug("Executing hibernate hql query: " + expression + " for type: " + hibernateType.entityClass.getName() + ": count(" + countParams + ") -> " + count.intValue());
                }
                return count.intValue();
            }
            catch (RuntimeException ite)
            {
                hibernateManager.rollbackSession(session, false);
                // This always throws, so the -1 return below is reached only when control falls
                // out of the branches.
                handleHibernateException(ite, "count");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        // Signals an unknown size to the caller.
        return -1;
    }

    /**
     * Returns the populated item corresponding to identity, using the
     * destination's default PropertySpecifier.
     *
     * @exclude
     */
    public Object getItem(Map identity)
    {
        return getItem(identity, dataDestination.getDefaultPropertySpecifier());
    }

    public Object getItem(Map identity, PropertySpecifier ps)
    {
        hibernateType.initialize();

        Object result = null;

        if (identity == null || identity.isEmpty())
            return result;

        // A single-field identity passes its bare value as the id, while a compound identity
        // passes the whole map.
        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId != null)
        {
            Session session = hibernateManager.getSession(false);
            try
            {
                result = hibernateType.getObjectFromServer(objectId, session);
                // Properties are fetched before commit and close, so lazy associations still have
                // an open session.
                dataDestination.fetchObjectProperties(result, ps);

                hibernateManager.commitSession(session, false);
            }
            catch (RuntimeException ite)
            {
                hibernateManager.rollbackSession(session, false);
                handleHibernateException(ite, "getItem");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        return result;
    }

    /**
     * Unpaged fill; delegates to the paged variant without paging parameters.
     */
    @Override
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        return fill(fillParameters, ps, -1, -1);
    }

    /**
     * This is called when there is a paged fill.
     * This fill assumes a named query with a params object.
     * The query arguments will get individually set as parameters in the query after retrieval from the query parameters object.
     * The returned result is obtained by calling List on the query's results.
     *
     * @exclude
     */
    @Override
    public Collection fill(List fillArgs, int startIndex, int numItems)
    {
        return fill(fillArgs, null, startIndex, numItems);
    }

    /**
     * This is called when the server supports page.
     * This fill assumes a named query with a params object.
     * The query arguments will get individually set as parameters in the query after retrieval from the query parameters object.
     * The returned result is obtained by calling List on the query's results.
     * <p>
     * Actually does the fill with the PropertySpecifier.
     * </p>
     *
     * @param fillArgs The arguments to the fill operation.
     * @param ps The PropertySpecifier indicating which properties need to be populated remotely.
     * @param startIndex The index from which we start retrieval.
     * @param numItems The number of items to retrieve.
     *
     * @exclude
     */
    public Collection fill(List fillArgs, PropertySpecifier ps, int startIndex, int numItems)
    {
        if (ps == null)
            ps = dataDestination.getDefaultPropertySpecifier();
        hibernateType.initialize();

        // This check comes before argument validation, so an internal assembler refuses every
        // client fill.
        if (internal)
        {
            flex.messaging.security.SecurityException exc = new flex.messaging.security.SecurityException();
            exc.setMessage(11206, new Object[] { destinationId });
            throw exc;
        }

        Collection result = null;
        String expression = null;
        Object parameters;
        boolean isNamedQuery = true;
        boolean needsParams = true;

        // The first argument is always a query name, either a named query or HQL_QUERY_NAME.
        if (fillArgs == null || fillArgs.size() == 0)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10521, new Object[] { destinationId });
            throw aex;
        }

        // See if we are doing an hql query
        String queryName = (String)fillArgs.get(0);
        if (queryName != null && queryName.equals(HQL_QUERY_NAME))
        {
            if (!hibernateType.allowHQLQueries)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(11201, new Object[] { destinationId });
                throw aex;
            }

            if (fillArgs.size() == 1)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10531, new Object[] { destinationId });
                throw aex;
            }

            if (!(fillArgs.get(1) instanceof String))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[] { destinationId });
                throw aex;
            }

            expression = (String)fillArgs.get(1);
            needsParams = expression.indexOf(':') != -1 || expression.indexOf('?') != -1;
            if (fillArgs.size() == 2)
            {
                if (needsParams)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10522, new Object[] { destinationId });
                    throw aex;
                }
            }
            else if (fillArgs.size() == 3)
            {
                // Expression and parameters given; nothing to check.
            }
            else
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10532, new Object[] { destinationId });
                throw aex;
            }
            isNamedQuery = false;
            if (needsParams)
                parameters = fillArgs.get(2);
            else
                parameters = null;
        }
        else
        {
            // A named query needs exactly a name and a parameters object, even when that object is
            // empty.
            if (fillArgs.size() != 2)
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10544, new Object[] { destinationId });
                throw aex;
            }

            parameters = fillArgs.get(1);
        }

        if (needsParams)
        {
            if (!(parameters instanceof java.util.Map) &&
                    !(parameters instanceof java.util.List) &&
                    !(parameters instanceof Object[]))
            {
                // we cannot support this type
                AdapterException aex = new AdapterException();
                aex.setMessage(10545, new Object[] { destinationId });
                throw aex;
            }
        }

        Session session = hibernateManager.getSession(false);
        try
        {
            Query query;
            if (isNamedQuery)
                query = session.getNamedQuery(queryName);
            else
            {
                query = session.createQuery(expression);
            }

            setQueryParameters(query, parameters);

            if (hibernateType.useQueryCache)
                query.setCacheable(true);

            // -1 marks an unpaged fill, which reads every row.
            if (startIndex != -1)
            {
                query.setFirstResult(startIndex);
                query.setMaxResults(numItems);
            }

            result = query.list();

            dataDestination.fetchCollectionProperties(result, ps);

            hibernateManager.commitSession(session, false);
        }
        catch (RuntimeException ite)
        {
            hibernateManager.rollbackSession(session, false);
            handleHibernateException(ite, "fill");
        }
        finally
        {
            hibernateManager.closeSession(session, false);
        }

        return result;
    }

    /**
     * Binds by name for a Map and by zero-based position for a List or array. A null parameters
     * object binds nothing.
     */
    private void setQueryParameters(Query query, Object parameters)
    {
        if (parameters == null)
            return;
        if (parameters instanceof java.util.Map)
        {
            Map paramMap = (Map)parameters;
            Iterator iterator = paramMap.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                String paramName = (String)entry.getKey();
                Object paramValue = entry.getValue();
                // Integer, Long and Date get explicit typed setters; other values are bound with
                // setParameter.
                if (paramValue instanceof Integer)
                    query.setInteger(paramName, ((Integer)paramValue).intValue());
                else if (paramValue instanceof Long)
                    query.setLong(paramName, ((Long)paramValue).longValue());
                else if (paramValue instanceof Object[])
                {
                    Object[] arrParam = (Object[])paramValue;
                    // Arrays and collections expand into IN lists, typed from their first element.
                    query.setParameterList(paramName, arrParam, getHibernateType(arrParam));
                }
                else if (paramValue instanceof Collection)
                {
                    Collection collParam = (Collection)paramValue;
                    query.setParameterList(paramName, collParam, getHibernateType(collParam));
                }
                else if(paramValue instanceof java.util.Date)
                {
                    // A Date is bound as a timestamp, so its time of day is kept.
                    query.setTimestamp(paramName, (java.util.Date) paramValue);    
                }
                else
                    query.setParameter(paramName, paramValue);
            }
        }
        else
        {
            if (parameters.getClass().isArray())
                parameters = Arrays.asList((Object[])parameters);
            List paramList = (List)parameters;
            for (int position = 0; position < paramList.size(); position++)
            {
                Object paramValue = paramList.get(position);
                if (paramValue instanceof Integer)
                    query.setInteger(position, ((Integer)paramValue).intValue());
                else if (paramValue instanceof Long)
                    query.setLong(position, ((Long)paramValue).longValue());
                else if(paramValue instanceof java.util.Date)
                {
                    query.setTimestamp(position, (java.util.Date) paramValue);    
                }
                else
                    query.setParameter(position, paramValue);
            }
        }
    }

    /**
     * The element type comes from the first element only. When the array is empty or its first
     * element is null, Hibernate.OBJECT is used.
     */
    protected Type getHibernateType(Object[] arr)
    {
        if (arr == null || arr.length == 0)
            return Hibernate.OBJECT;
        Object val = arr[0];
        if (val == null)
            return Hibernate.OBJECT;
        return TypeFactory.basic(val.getClass().getName());
    }

    /**
     * Same rule as the array form. Unlike that form, this one does not accept a null collection.
     */
    protected Type getHibernateType(Collection coll)
    {
        if (coll.size() == 0)
            return Hibernate.OBJECT;
        Object val = coll.iterator().next();
        if (val == null)
            return Hibernate.OBJECT;
        return TypeFactory.basic(val.getClass().getName());
    }

    /**
     * Method used to tell the server-side adapter whether fill should always be paged from the server for a given
     * client request even if the request is not paged explicitly. Normally, non-paged fill requests directly
     * retrieve the server collection as a dynamic collection and do not do any paging.
     * Hibernate adapter fills can optionally choose to page collections directly from the database in which case we
     * may want to always use fill page instead of fill in order to be efficient.
     *
     * @exclude
     */
    public boolean useFillPage(List fillParameters)
    {
        // The per-query map is not consulted here; only the global flag decides.
        return pageQueriesFromDatabase;
    }

    /**
     * This method returns true so that the client will automatically refresh the collection upon return of fill
     * if needed.  This will occur as a result of invoking refreshFill.
     */
    public boolean autoRefreshFill(List fillParameters)
    {
        return true;
    }

    /**
     * Reports how a changed item affects a filled collection; this implementation always returns 1.
     *
     * @exclude
     */
     public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes)
     {
        // This always asks for the item to be treated as belonging to the fill, whatever its
        // content.
        return 1;
     }

    /**
     * Fetches a subset of the collection determined by the start index and count from the database and populates
     * any properties of the collection elements based on the specified PropertySpecifier.
     *
     * @param identity Identifies the parent item in which the property value is held.
     * @param propName The name of the collection property.
     * @param start The index from which we start retrieval.
     * @param count The number of items to retrieve.
     * @param spec The PropertySpecifier indicating the properties of the collection elements that are to be populated remotely.
     *
     * @return A subset collection fetched from the database based on start and count.
     *
     * @exclude
     */
    public Collection getPagedCollectionProperty(Map identity, String propName, int start, int count, PropertySpecifier spec)
    {
        Collection subColl = null;

        if (identity == null || identity.isEmpty())
            return subColl;

        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId != null)
        {
            Session session = hibernateManager.getSession(false);
            try
            {
                Object item = hibernateType.getObjectFromServer(objectId, session);
                // The return inside try still passes through finally, so the session is closed but
                // never committed or rolled back.
                if (item == null)
                    return null;

                subColl = getPagedCollectionFromHibernate(session, item, propName, start, count);

                AssociationSetting assoc = dataDestination.getAssociation(propName);
                if (assoc != null)
                {
                    DataDestination propDestination = dataDestination.getDestination(assoc.getDestination());
                    propDestination.fetchCollectionProperties(subColl, spec);
                }

                hibernateManager.commitSession(session, false);
            }
            catch (RuntimeException ite)
            {
                hibernateManager.rollbackSession(session, false);
                handleHibernateException(ite, "getPagedCollectionCollectionProperty");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        return subColl;
    }

    protected Collection getPagedCollectionFromHibernate(Session session, Object item, String propName, int start, int count)
    {
        Collection coll  = (Collection)dataDestination.getProperty(item, propName);
        // An empty filter over the persistent collection pages it in the database instead of
        // loading all of it.
        return session.createFilter(coll, "").setFirstResult(start).setMaxResults(count).list();
    }

    /**
     * Returns the size of the collection property of the identified item.
     *
     * @param identity Identifies the parent item in which the property value is held.
     * @param propName The name of the collection property.
     *
     * @return The number of elements in the collection, or -1 if the item is not found.
     *
     * @exclude
     */
    public int getPagedCollectionSize(Map identity, String propName)
    {
        int collSize = -1;
        if (identity == null || identity.isEmpty())
            return collSize;

        Object objectId = identity.size() == 1 ? identity.values().iterator().next() : identity;
        if (objectId != null)
        {
            Session session = hibernateManager.getSession(false);
            try
            {
                 Object item = hibernateType.getObjectFromServer(objectId, session);
                 if (item == null)
                     return -1;

                 collSize = getPagedCollectionSizeFromHibernate(session, item, propName);
                 hibernateManager.commitSession(session, false);
            }
            catch (RuntimeException ite)
            {
                hibernateManager.rollbackSession(session, false);
                handleHibernateException(ite, "getPagedCollectionSize");
            }
            finally
            {
                hibernateManager.closeSession(session, false);
            }
        }
        return collSize;
    }

    protected int getPagedCollectionSizeFromHibernate(Session session, Object item, String propName)
    {
        Collection coll  = (Collection)dataDestination.getProperty(item, propName);
        // The count filter returns one row, whose first element is the size.
        return ((Number)session.createFilter(coll, "select count(*)").list().get(0)).intValue();
    }

    /**
     * Ignores updates of read-only associations; otherwise delegates to the superclass.
     *
     * @exclude
     */
    @Override
    public void updateCollectionProperty(Map identity, String propName, UpdateCollectionChanges changes)
    {
        AssociationSetting assoc = dataDestination.getAssociation(propName);
        // This throws NullPointerException when propName is not a configured association.
        if (assoc.getReadOnly())
            return;

        super.updateCollectionProperty(identity, propName, changes);
    }

    /**
     * Always throws. JDBC errors are rewrapped as a plain RuntimeException carrying the SQL error
     * text; other exceptions are rethrown unchanged.
     */
    protected void handleHibernateException(RuntimeException ite, String type)
    {
        if (ite instanceof JDBCException)
        {
            String sqlError = null;
            JDBCException hjdbcex = (JDBCException)ite;
            if (hjdbcex.getSQLException() != null)
            {
                sqlError = " from SQLException: " + hjdbcex.getSQLException().toString();
            }
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug("Hibernate jdbc exception on operation=" + type + " error=" + ExceptionUtil.toString(ite) + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            throw new RuntimeException("Hibernate jdbc exception on operation=" + type + " error=" + ite.getMessage() + " : sqlError = " + sqlError);
        }

        throw ite;
    }

    /**
     * Saves the new item through a Hibernate session.
     *
     * @exclude
     */
    public void createItem(Object item)
    {
        hibernateType.initialize();
        dataDestination.validateItemType(item);
        Session session = hibernateManager.getSession(true);
        try
        {
            session.save(item);
            // Flush before commit, so that constraint errors surface here and lead to a rollback.
            session.flush();
            hibernateManager.commitSession(session, true);
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "createItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * @exclude
     */
    public void updateItem(Object newItem, Object prevItem, List changes)
    {
        hibernateType.initialize();

        // The remote item that conflicted with the incoming update.
        Object serverVersion = null;
        // The id of the object being updated.
        Object objectId = null;
        // The bean proxy for the serverVersion object.
        BeanProxy serverVersionProxy = null;
        // The properties of the object being updated.
        List properties = null;
        // Whether or not the serverVersion and server properties have been initialized for the object.
        boolean propertiesInitialized = false;

        dataDestination.validateItemType(newItem);

        Session session = hibernateManager.getSession(true);
        try
        {
            // A manual conflict check runs only without Hibernate versioning, with a nonzero
            // update mode, and when the client sent the previous item.
            if (hibernateType.autoVersioned == false && hibernateType.updateConflictMode != 0 && prevItem != null)
            {
                objectId = hibernateType.getIdentityFromItem(newItem);

                // If the current server property value is different than the previous client value,
                // then we have an update conflict, to be resolved based on the checkMode below. Otherwise,
                // there isn't an update conflict.
                List<String> conflictingProperties = null;
                // UPGRADE locks the row, so no other writer can change it between this check and
                // the merge.
                serverVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                if (serverVersion == null)
                    throw new DataSyncException((Object)null, null);
                serverVersionProxy = getHibernateBeanProxy(serverVersion);
                properties = serverVersionProxy.getPropertyNames(serverVersion);

                // If this destination does not have change tracking enabled,
                // treat all properties as dirty.
                if (changes == null)
                    changes = properties;

                BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);

                // Mode 2 compares every property, while mode 1 compares only the properties the
                // client changed.
                if (hibernateType.updateConflictMode == 2)
                {
                    propertiesInitialized = true;
                    for (Object property :  properties)
                    {
                        String propName = (String)property;
                        Object serverCurrentValue = serverVersionProxy.getValue(propName);
                        Object clientPreviousValue = prevVersionProxy.getValue(propName);
                        if (propertiesConflict(serverVersion, propName, serverCurrentValue, clientPreviousValue))
                        {
                            if (conflictingProperties == null)
                                conflictingProperties = new ArrayList<String>();
                            conflictingProperties.add(propName);
                        }
                    }
                }
                else if (hibernateType.updateConflictMode == 1)
                {
                    propertiesInitialized = true;
                    for (Object change : changes)
                    {
                        String changedPropName = (String)change;
                        Object serverCurrentValue = serverVersionProxy.getValue(changedPropName);
                        Object clientPreviousValue = prevVersionProxy.getValue(changedPropName);
                        if (propertiesConflict(serverVersion, changedPropName, serverCurrentValue, clientPreviousValue))
                        {
                            if (conflictingProperties == null)
                                conflictingProperties = new ArrayList<String>();
                            conflictingProperties.add(changedPropName);
                        }
                    }
                }
                if (conflictingProperties != null)
                {
                    // TODO: Only refresh conflicting properties?
                    dataDestination.fetchObjectProperties(serverVersion, PropertySpecifier.getPropertySpecifier(dataDestination, changes, true));
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            Object newerItem;
            try
            {
                // Copy the server values of load-on-demand associations which weren't changed by the client.
                if (dataDestination.getNumLoadOnDemandAssociations() > 0 && changes != null)
                {
                    // Fetch the server version if the conflict check didn't.
                    if (serverVersion == null)
                    {
                        objectId = hibernateType.getIdentityFromItem(newItem);
                        serverVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                        if (serverVersion == null)
                            throw new DataSyncException((Object)null, null);
                        serverVersionProxy = getHibernateBeanProxy(serverVersion);
                    }

                    BeanProxy newVersionProxy = getHibernateBeanProxy(newItem);
                    List assocs = dataDestination.getAssociations();
                    for (Object assocObject : assocs)
                    {
                        AssociationSetting assoc = (AssociationSetting)assocObject;
                        if (assoc.isLoadOnDemand() && !changes.contains(assoc.getProperty()))
                        {
                            newVersionProxy.setValue(assoc.getProperty(), serverVersionProxy.getValue(assoc.getProperty()));
                        }
                        else if (propertiesInitialized == false)
                        {
                            // Go ahead and initialize any managed associations in the object before the session
                            // is closed.
                            Object pval = serverVersionProxy.getValue(assoc.getProperty());
                            if (pval instanceof PersistentCollection)
                            {
                                PersistentCollection col = (PersistentCollection)pval;
                                if (!col.wasInitialized())
                                {
                                    ((java.util.Collection)col).size();
                                }
                            }
                        }
                    }
                    // merge returns the persistent instance, which may differ from newItem.
                    newerItem = session.merge(newItem);
                }
                else
                {
                    // A null changes list means every association is treated as client dirty on
                    // this path.
                    if (propertiesInitialized == false)
                    {
                        List assocs = dataDestination.getAssociations();
                        objectId = hibernateType.getIdentityFromItem(newItem);
                        serverVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                        if (serverVersion == null)
                            throw new DataSyncException((Object)null, null);
                        serverVersionProxy = getHibernateBeanProxy(serverVersion);

                        for (Object assocObject : assocs)
                        {
                            AssociationSetting assoc = (AssociationSetting)assocObject;
                            // Go ahead and initialize any managed associations in the object before the session
                            // is closed, but only the ones that are client dirty
                            if (changes == null || changes.contains(assoc.getProperty()))
                            {
                                Object pval = serverVersionProxy.getValue(assoc.getProperty());
                                if (pval instanceof PersistentCollection)
                                {
                                    PersistentCollection col = (PersistentCollection)pval;
                                    if (!col.wasInitialized())
                                    {
                                        ((java.util.Collection)col).size();
                                    }
                                }
                            }
                        }

                    }
                    newerItem = session.merge(newItem);
                }
                // Flush inside the try, so that a version mismatch surfaces as a
                // StaleStateException and is caught below.
                session.flush();

                // Fetch the required properties of the merged item while the session is still open.
                 dataDestination.fetchObjectProperties(newerItem, PropertySpecifier.getPropertySpecifier(dataDestination, changes, true));
            }
            catch (StaleStateException sse)
            {
                ArrayList<String> conflictingProperties = null;
                if (objectId == null)
                    objectId = hibernateType.getIdentityFromItem(newItem);
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.READ);

                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);
                if (prevItem != null)
                {
                    // Hibernate gives no details of the conflict, so compare the client's
                    // prevItem to the server's latest version.
                    BeanProxy prevVersionProxy = getHibernateBeanProxy(prevItem);
                    if (properties == null)
                      properties = prevVersionProxy.getPropertyNames(prevItem);

                    if (conflictingProperties == null)
                        conflictingProperties = new ArrayList<String>();
                    for (Object property : properties)
                    {
                        String propName = (String)property;
                        Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                        Object prevValue = prevVersionProxy.getValue(propName);
                        // Because both values must be non-null, a property that became null or was
                        // newly set is never counted as a conflict.
                        if (serverCurrentValue != null && prevValue != null
                                && (serverCurrentValue == null || serverCurrentValue.equals(prevValue) == false))
                        {
                            conflictingProperties.add(propName);
                        }
                    }
                    // The version property is always listed, because a stale state implies that it
                    // changed.
                    if (conflictingProperties.contains(hibernateType.versionPropertyName) == false)
                        conflictingProperties.add(hibernateType.versionPropertyName);

                }
                dataDestination.fetchObjectProperties(serverCurrentVersion, PropertySpecifier.getPropertySpecifier(dataDestination, changes, true));
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }
            hibernateManager.commitSession(session, true);

            // Version copying happens after commit, once the new version value exists.
            if (hibernateType.autoVersioned)
            {
                // Hibernate updates the version on merge, so report the version property as changed.
                if (changes != null && changes.contains(hibernateType.versionPropertyName) == false)
                        changes.add(hibernateType.versionPropertyName);

                // Copy the updated version from the merged item back to newItem
                // so it gets sent back to the client.
                if (newerItem != newItem)
                {
                    BeanProxy newerItemProxy = getHibernateBeanProxy(newerItem);
                    BeanProxy newItemProxy = getHibernateBeanProxy(newItem);
                    newItemProxy.setValue(hibernateType.versionPropertyName, newerItemProxy.getValue(hibernateType.versionPropertyName));
                }
            }
            if (newerItem != newItem)
            {
                DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                DataMessage dmsg = dtx.getCurrentMessage();
                // When merge returned a different instance, the current update message body is
                // replaced with it for operation 3.
                if (dmsg != null && dmsg.getOperation() == 3)
                    dmsg.modifyUpdateMessageBody(2, newerItem);
            }
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "updateItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    /**
     * @return true if the properties conflict, false otherwise.
     * @exclude
     */
    protected boolean propertiesConflict(Object inst, String propName, Object value1, Object value2)
    {
        // Associations are looked up on the destination of the actual instance, so subclass
        // destinations apply.
        DataDestination dest = dataDestination.getItemDestination(inst);
        AssociationSetting assoc = dest.getAssociation(propName);
        if (assoc != null)
        {
            if (assoc.getReadOnly())
                return false;

            if (assoc.isLoadOnDemand())
                return false;

            DataDestination assocDest = DataDestination.getDataDestination(assoc.getDestination());
            // Single-valued associations conflict when the item identities differ.
            if (!assoc.isMulti())
                return !assocDest.equalItemIdentities(value1, value2);
            else
            {
                Collection c1 = (Collection)value1;
                Collection c2 = (Collection)value2;
                if (c1 == null && c2 == null)
                    return false;
                if (c1 == null || c2 == null)
                    return true;
                if (c1.size() != c2.size())
                    return true;
                if (assoc.isOrdered())
                {
                    Iterator it1 = c1.iterator();
                    Iterator it2 = c2.iterator();
                    while (it1.hasNext())
                    {
                        if (!it2.hasNext())
                            return true;
                        Object ent1 = it1.next();
                        Object ent2 = it2.next();
                        if (!assocDest.equalItemIdentities(ent1, ent2))
                            return true;
                    }
                    // Any leftover element in the second collection also counts as a conflict.
                    return it2.hasNext();
                }
                // Unordered: the collections conflict if any element is missing from the other one.
                for (Iterator it1 = c1.iterator(); it1.hasNext();)
                {
                    Object c1Item = it1.next();
                    // The unordered check uses contains, which relies on the element's equals, not
                    // on item identities.
                    if (!c2.contains(c1Item))
                        return true;
                }
                return false;
            }
        }
        if (value1 == null && value2 == null)
            return false;
        if (value1 != null && value2 != null)
            return !value1.equals(value2);
        return true;
    }

    // Returns true if the dates differ when compared to the second.
    public static boolean compareDates(java.util.Date value1, java.util.Date value2)
    {
        // Whole-second precision, for example 12:00:00.100 and 12:00:00.900 compare as equal, so
        // millisecond loss in storage is not seen as a change.
        return ! ((value1).getTime()/1000 == (value2).getTime()/1000);
    }

    /**
     * @exclude
     */
    public void deleteItem(Object clientVersion)
    {
        hibernateType.initialize();
        dataDestination.validateItemType(clientVersion);
        Session session = hibernateManager.getSession(true);
        try
        {
            List<String> conflictingProperties = null;
            if (hibernateType.autoVersioned == false && hibernateType.deleteConflictMode != 0)
            {
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.UPGRADE);
                // When the row is already gone, the method returns without deleting, committing or
                // rolling back.
                if (serverVersion == null)
                    return;

                BeanProxy serverVersionProxy = getHibernateBeanProxy(serverVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);
                List properties = serverVersionProxy.getPropertyNames(serverVersion);
                for (Object property : properties)
                {
                    String propName = (String)property;
                    Object serverCurrentValue = serverVersionProxy.getValue(propName);
                    Object clientPreviousValue = clientVersionProxy.getValue(propName);
                    if (propertiesConflict(clientVersion, propName, serverCurrentValue, clientPreviousValue))
                    {
                        if (conflictingProperties == null)
                            conflictingProperties = new ArrayList<String>();
                        conflictingProperties.add(propName);
                    }
                }
                if (conflictingProperties != null)
                {
                    dataDestination.fetchObjectProperties(serverVersion, dataDestination.getDefaultPropertySpecifier());
                    throw new DataSyncException(serverVersion, conflictingProperties);
                }
            }

            try
            {
                // Merge the client version into the session before deleting it.
                Object merged = session.merge(clientVersion);
                session.delete(merged);
                session.flush();
                hibernateManager.commitSession(session, true);
            }
            catch (StaleStateException sse)
            {
                // Hibernate gives no details of the conflict, so compare the client version
                // to the server's latest version.
                Object objectId = hibernateType.getIdentityFromItem(clientVersion);
                Object serverCurrentVersion = hibernateType.getObjectFromServer(objectId, session, LockMode.READ);
                BeanProxy serverCurrentVersionProxy = getHibernateBeanProxy(serverCurrentVersion);
                BeanProxy clientVersionProxy = getHibernateBeanProxy(clientVersion);

                if (conflictingProperties == null)
                    conflictingProperties = new ArrayList<String>();
                List properties = clientVersionProxy.getPropertyNames(clientVersion);
                for (Object property : properties)
                {
                    String propName = (String)property;
                    Object serverCurrentValue = serverCurrentVersionProxy.getValue(propName);
                    Object clientValue = clientVersionProxy.getValue(propName);
                    if (propertiesConflict(clientVersion, propName, serverCurrentValue, clientValue))
                        conflictingProperties.add(propName);
                }
                if (conflictingProperties.contains(hibernateType.versionPropertyName) == false)
                    conflictingProperties.add(hibernateType.versionPropertyName);
                // TODO: Only refresh conflicting properties?
                dataDestination.fetchObjectProperties(serverCurrentVersion, dataDestination.getDefaultPropertySpecifier());
                throw new DataSyncException(serverCurrentVersion, conflictingProperties);
            }
        }
        catch (RuntimeException exc)
        {
            hibernateManager.rollbackSession(session, true);
            handleHibernateException(exc, "deleteItem");
        }
        finally
        {
            hibernateManager.closeSession(session, true);
        }
    }

    public boolean getInternal()
    {
        return internal;
    }

    public void setInternal(boolean i)
    {
        internal = i;
    }

    /**
     * Lazy proxies need the Hibernate-aware proxy so that the real bean's properties are read.
     */
    protected BeanProxy getHibernateBeanProxy(Object inst)
    {
        if (inst instanceof HibernateProxy)
            return new HibernatePropertyProxy(inst);
        else
            return new BeanProxy(inst);
    }

}
