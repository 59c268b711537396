package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.config.DatabaseDriverSettings;
import flex.data.config.DatasourceSettings;
import flex.data.config.NamedSQLProcedureSettings;
import flex.data.config.NamedSQLSettings;
import flex.data.config.SQLProcedureSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.BeanProxy;
import flex.messaging.io.MapProxy;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class executes the configured SQL statements and stored procedures over
 * JDBC to support fill, count, get, create, update and delete operations.
 * Paging is available for fill statements whose SQL structure is marked as a
 * page query.
 */
public class SQLAssembler extends AbstractAssembler implements SQLAssemblerConstants {

    /**
     * The name of the logging category to which the logs will be diverted.
     */
    public static final String LOG_CATEGORY = "Service.Data.SQL";

    /**
     * The DataDestination to which these business objects belong.
     */
    protected DataDestination dataDestination;

    /**
     * connectionHelper is used to acquire JDBC connections for the execution
     * of all SQL statements in the Assembler.
     */
    protected AbstractConnectionHelper connectionHelper;
    /**
     * Parameters for the JDBC database connection when using non-managed driver
     * Settings.
     */
    protected DatabaseDriverSettings databaseDriverSettings;
    /**
     * Parameters for the JDBC database connection when using datasource
     * lookup/injection.
     */
    protected DatasourceSettings datasourceSettings;
    /**
     * SQLFactory object which exposes methods for creating SQL structures at
     * runtime based on the Java return type value and parameter specifications.
     */
    protected SQLFactory sqlFactory = new SQLFactory();

    /**
     * fillSqlStructure represents the static state data associated with the SQL
     * statement and the declared named parameters for fill operation.
     */
    protected Map fillSqlStructures;
    /**
     * countSqlStructure represents the static state data associated with the SQL
     * statement and the declared named parameters for counting.
     */
    protected Map countSqlStructures;
    /**
     * getSqlStructure represents the static state data associated with the SQL
     * statement and the declared named parameters for loading an
     * ID-based-object.
     */
    protected SQLFactory.SQL getSqlStructure;
    /**
     * deleteSqlStructure represents the static state data associated with the
     * SQL statement and the declared named parameters for deleting
     * ID-based-objects.
     */
    protected SQLFactory.SQL deleteSqlStructure;
    /**
     * createSqlStructure represents the static state data associated with the
     * SQL statement and the declared named parameters for creating
     * ID-based-objects.
     */
    protected List createSqlStructure;
    /**
     * updateSqlStructure represents the static state data associated with the
     * SQL statement and the declared named parameters for updating
     * ID-based-objects.
     */
    protected SQLFactory.SQL updateSqlStructure;
    /**
     * returnType represents the class of complex type objects that should be
     * hydrated by result sets returned from this Assembler when using manually
     * defined SQL statements and mapping to ResultSet structure and type.
     */
    protected String returnType;
    /**
     * actionscriptClass represents the Actionscript class of typed complex
     * types returned from this Assembler.
     */
    protected String actionscriptClass;
    /**
     * javaClass represents the Java class of typed complex types that should be
     * returned from this Assembler.
     */
    protected String javaClass;

    /**
     * Default constructor for an SQLAssembler.
     */
    public SQLAssembler() {
        super();
    }

    /**
     * Configures this Assembler with a destination id so that it can validate
     * the metadata configuration that might be specified in the destination
     * corresponding to this destination id.
     * 
     * @param id The id.
     * @param properties The properties for this destination.
     */
    public void initialize(String id, ConfigMap properties) {
        // The id is passed to the SQL factory before anything else so that errors raised while
        // building structures can name the destination.
        destinationId = id;
        sqlFactory.setDestinationId(destinationId);

        if (properties == null || properties.size() == 0)
            return; // nothing configured

        ConfigMap serverSettings = properties.getPropertyAsMap("server", null);

        if (serverSettings != null) {
            generateConnectionHelper(serverSettings);
            initSQLQueryFactory(serverSettings);

            String javaReturnClass = serverSettings.getPropertyAsString("java-class", null);
            String actionscriptReturnClass = serverSettings.getPropertyAsString("actionscript-class", null);

            // java-class and actionscript-class are mutually exclusive. Declaring both fails here
            // instead of one silently overriding the other.
            if (javaReturnClass != null && actionscriptReturnClass != null) {
                AdapterException ae = new AdapterException();
                ae.setMessage(11262, new Object[] { destinationId });
                throw ae;
            }
            else {
                if (javaReturnClass != null)
                    javaClass = javaReturnClass;
                else if (actionscriptReturnClass != null)
                    actionscriptClass = actionscriptReturnClass;
            }
        }

        ConfigMap metadata = properties.getPropertyAsMap("metadata", null); 
        // Association metadata of any kind is rejected. The message lists every association type
        // found, for example "one-to-many many-to-one ".
        if (metadata != null) {
            StringBuffer associations = new StringBuffer();            
            if (metadata.getPropertyAsList("one-to-many", null) != null)
                associations.append("one-to-many ");
            if (metadata.getPropertyAsList("many-to-many", null) != null)
                associations.append("many-to-many ");
            if (metadata.getPropertyAsList("one-to-one", null) != null)
                associations.append("one-to-one ");
            if (metadata.getPropertyAsList("many-to-one", null) != null)
                associations.append("many-to-one ");
            if (associations.length() != 0) {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11268, new Object[] { destinationId, associations.toString() });
                throw ce;
            }
        }
    }

    /**
     * Starts this Assembler.
     */
    public void start() {
        // Class settings are applied again after the destination is looked up. This lets the
        // setters check the destination's item-class and warn when both strong and anonymous types
        // are mixed.
        if (!isStarted()) {
            super.start();

            // A destination id is required before start, because the destination and its metadata
            // are looked up by it.
            if (destinationId == null) {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11209);
                throw ce;
            }

            dataDestination = DataDestination.getDataDestination(destinationId);

            if (javaClass != null)
                setJavaClass(javaClass);

            if (actionscriptClass != null)
                setActionscriptClass(actionscriptClass);
        }
    }

    /**
     * Stops this Assembler.
     */
    public void stop() {
        if (isStarted())
            super.stop();
    }

    /**
     * Sets the destination id.
     * 
     * @param id The destination id.
     */
    public void setDestinationId(String id) {
        destinationId = id;

        if (sqlFactory != null)
            sqlFactory.setDestinationId(destinationId);
    }

    /**
     * Gets the destination id.
     * 
     * @return The destination id.
     */
    public String getDestinationId() {
        return destinationId;
    }

    /** 
     * Returns the datasource for this Assembler.
     */
    public DatasourceSettings getDatasourceSettings() {
        return datasourceSettings;
    }
    
    /** 
     * Sets the datasource for this Assembler.
     * @param ds A DatasourceSettings object representing the datasource from the configuration.
     */
    public void setDatasourceSettings(DatasourceSettings ds) {
        // Datasource and driver settings are exclusive. Setting one clears the other and replaces
        // the connection helper.
        this.databaseDriverSettings = null;
        this.datasourceSettings = ds;
        connectionHelper = new DataSourceConnectionHelper(ds);
    }

    /** 
     * Returns the database driver settings for this Assembler.
     */
    public DatabaseDriverSettings getDatabaseDriverSettings() {
        return databaseDriverSettings;
    }
    
    /** 
     * Sets the database driver settings for this Assembler.
     * @param ds A DatabaseDriverSettings representing the non-managed driver connection settings from the configuration.
     */
    public void setDatabaseDriverSettings(DatabaseDriverSettings ds) {
        // Setting driver settings clears any datasource settings and replaces the connection
        // helper.
        this.datasourceSettings = null;
        this.databaseDriverSettings = ds;
        connectionHelper = new DriverConnectionHelper(ds);
    }

    /**
     * The returnType String is used to marshall the results of get-item and
     * fill SQL queries on Dataservice destinations. In this case, the data is
     * mapped to this Actionscript return type for projection to the client.
     * 
     * @return Returns the actionscriptClass.
     */
    public String getActionscriptClass() {
        return actionscriptClass;
    }

    /**
     * Sets the Actionscript class for mapping result set data returned from SQL
     * statements.
     * 
     * @param actionscriptClass The actionscriptClass name to set.
     */
    public void setActionscriptClass(String actionscriptClass) {
        // only one of java-class and actionscript-class is kept.
        if (javaClass != null)
            javaClass = null;

        // complex destinations should not configure item-class when using actionscript-class
        if (this.isStarted() && Log.isWarn() && dataDestination.getItemClass() != null)
            Log.getLogger(LOG_CATEGORY).warn(
                destinationId
                    + " specifies both "
                    + "item-class"
                    + " and "
                    + "actionscript-class"
                    + " which means you're mixing strong and anonymous types."
                    + " Please restrict anonymous types to server using "
                    + "item-class"
                    + " or client using "
                    + "actionscript-class"
                    + ". If strong types are used on both client and server, you must use RemoteClass[alias=('server.Object')]"
                    + " on the ActionScript class and remove " + "item-class" + " from the destination.");
        
        this.actionscriptClass = actionscriptClass;
        // The ">" prefix separates an ActionScript type name from a Java class name in returnType.
        // Objects built from rows are typed with the full string.
        this.returnType = ">" + actionscriptClass;
    }

    /**
     * The returnType String is used to marshall the results of get-item and
     * fill SQL queries on Dataservice destinations. In this case, the data is
     * mapped to the java class via JDBC at the server.
     * 
     * @return Returns the javaClass.
     */
    public String getJavaClass() {
        return javaClass;
    }

    /**
     * A return type Java class.
     * 
     * @param javaClass The javaClass to set.
     */
    public void setJavaClass(String javaClass) {
        // only one of java-class and actionscript-class is kept.
        if (actionscriptClass != null)
            actionscriptClass = null;
        
        // complex destinations should not configure item-class when using java-class.
        if (isStarted() && Log.isWarn() && dataDestination.getItemClass() != null)
            Log.getLogger(LOG_CATEGORY).warn(
                destinationId
                + " specifies both "
                + "item-class"
                + " and "
                + "java-class"
                + " which means you're mixing strong and anonymous types."
                + " Please restrict anonymous types to server using "
                + "item-class"
                + " or client using "
                + "java-class"
                + ". If strong types are used on both client and server, you must use RemoteClass[alias=('server.Object')]"
                + " on the ActionScript class and remove " + "item-class" + " from the destination.");
        
        this.javaClass = javaClass;
        // returnType holds the Java class name exactly as given.
        this.returnType = javaClass;
    }

    /**
     * Gets the fill SQL structure.
     * 
     * @return A Map holding the fill SQL structure(s).
     */
    public Map getFillSQLStructure() {
        return fillSqlStructures;
    }
    
    /**
     * Adds a fill SQL under its configured name to the map of existing fill SQLs.
     * 
     * @param sqlSettings The named fill SQL settings.
     */
    public void addFillSQL(NamedSQLSettings sqlSettings) {
        if (fillSqlStructures == null)
            fillSqlStructures = new HashMap();
        if (sqlSettings != null)
            fillSqlStructures.put(sqlSettings.getName(), sqlFactory.generateFillSqlStructure(sqlSettings.getSQL()));
    }
    public void addFillProcedure(NamedSQLProcedureSettings sqlSettings) {
        if (fillSqlStructures == null)
            fillSqlStructures = new HashMap();
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();
        fillSqlStructures.put(sqlSettings.getName(), sqlFactory.generateFillSqlStructureForProcedure(procedureSettings.getName(), procedureSettings.getProcedureParamsSettings()));        
    }
    public void removeFillSQL(String name) {
        if (fillSqlStructures.containsKey(name))
            fillSqlStructures.remove(name);
    }
    /**
     * Adds a count SQL under its configured name to the map of existing count SQLs.
     * 
     * @param sqlSettings The named count SQL settings.
     */
    public void addCountSQL(NamedSQLSettings sqlSettings) {
        if (countSqlStructures == null)
            countSqlStructures = new HashMap();
        if (sqlSettings != null)
            countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructure(sqlSettings.getSQL()));
    }
    public Map getCountSQLStructure() {
        return countSqlStructures;
    }
    public void addCountProcedure(NamedSQLProcedureSettings sqlSettings) {
        if (countSqlStructures == null)
            countSqlStructures = new HashMap();
        SQLProcedureSettings procedureSettings = sqlSettings.getProcedureSettings();
        countSqlStructures.put(sqlSettings.getName(), sqlFactory.generateCountSqlStructureForProcedure(procedureSettings.getName(), procedureSettings.getProcedureParamsSettings()));        
    }
    public void removeCountSQL(String name) {
        if (countSqlStructures.containsKey(name))
            countSqlStructures.remove(name);
    }

    /**
     * Gets the get-item SQL structure.
     * 
     * @return A SQLStructure holding the get-item SQL structure.
     */
    public SQLFactory.SQL getGetItemSQLStructure() {
        return getSqlStructure;
    }
    
    /**
     * Sets the Get-Item SQL narrative as a String.
     * 
     * @param sql A String representing the get-item SQL.
     */
    public void setGetItemSQL(String sql) {
        if (sql != null) 
            getSqlStructure = sqlFactory.generateGetSqlStructure(sql);
    }

    /**
     * Gets the create-item SQL structure.
     * 
     * @return A List holding the create-item SQL structure.
     */
    public List getCreateItemSQL() {
        return createSqlStructure;
    }
    
    public void setGetItemProcedure(SQLProcedureSettings sqlSettings) {
        getSqlStructure = sqlFactory.generateGetSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    /**
     * Sets the Create-Item SQL statement as a statement String.
     * 
     * @param sql The SQL statement String.
     * @param idQuery The identity query String.
     * @param processIdQueryFirst Indicates whether to process the id-query resultset first for cases where the identity ordering matters.
     */
    public void setCreateItemSQL(String sql, String idQuery, boolean processIdQueryFirst) {
        // The id-query is placed before or after the create statement according to
        // processIdQueryFirst. createItem runs the list in this order. A null sql leaves a list
        // that createItem rejects.
        createSqlStructure = new ArrayList();
        if (processIdQueryFirst && idQuery != null)
            createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuery));            
        if (sql != null)
            createSqlStructure.add(sqlFactory.generateCreateSqlStructure(sql));        
        if (!processIdQueryFirst && idQuery != null)
            createSqlStructure.add(sqlFactory.generateIdQuerySqlStructure(idQuery));
    }
    
    public void setCreateItemProcedure(SQLProcedureSettings sqlSettings) {
        createSqlStructure = new ArrayList();
        createSqlStructure.add(sqlFactory.generateCreateSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings()));            
    }

    /**
     * Gets the delete-item SQL structure.
     * 
     * @return A SQLStructure holding the delete-item SQL structure.
     */
    public SQLFactory.SQL getDeleteItemSQLStructure() {
        return deleteSqlStructure;
    }
    
    /**
     * Sets the Delete-Item SQL statement as a statement String.
     * 
     * @param sql The SQL statement String.
     */
    public void setDeleteItemSQL(String sql) {
        if (sql != null)
            deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(sql);
    }
    public void setDeleteItemProcedure(SQLProcedureSettings sqlSettings) {
        deleteSqlStructure = sqlFactory.generateDeleteSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    /**
     * Sets the Update-Item SQL statement as a statement String.
     * 
     * @param sql The SQL statement String.
     */
    public void setUpdateItemSQL(String sql) {
        if (sql != null)
            updateSqlStructure = sqlFactory.generateUpdateSqlStructure(sql);
    }
    public void setUpdateItemProcedure(SQLProcedureSettings sqlSettings) {
        updateSqlStructure = sqlFactory.generateUpdateSqlStructureForProcedure(sqlSettings.getName(), sqlSettings.getProcedureParamsSettings());
    }

    /**
     * Generates the connection helper from the server settings.
     */
    private void generateConnectionHelper(ConfigMap serverSettings) {
        ConfigMap database = serverSettings.getPropertyAsMap("database", null);

        if (database == null)  // validate for database element.
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11252, new Object[] { destinationId });
            throw ce;
        }
        
        // Exactly one of datasource and driver-class must be set. Each wrong combination raises
        // its own error.
        String datasource = database.getPropertyAsString("datasource", null);
        String driverClass = database.getPropertyAsString("driver-class", null);
        
        // validate for using either datasource-lookup or managed driver settings.
        if (datasource != null && driverClass != null) {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11253, new Object[] { destinationId });
            throw ce;
        }
        
        if (datasource == null && driverClass == null) {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(11254, new Object[] { destinationId });
            throw ce;
        }

        if (datasource != null) // use datasource lookup
        {
            DatasourceSettings ds = new DatasourceSettings();
            ds.setDatasource(datasource);
            // For a datasource, -1 is the default login timeout when none is configured. For
            // driver connections the default is 20, and a url is required.
            int loginTimeout = database.getPropertyAsInt("login-timeout", -1);
            ds.setLoginTimeout(loginTimeout);
            setDatasourceSettings(ds);
        }
        else   // use JDBC driver connections
        {
        
            String url = database.getPropertyAsString("url", null);
            
            if (url == null) {
                ConfigurationException ce = new ConfigurationException();
                ce.setMessage(11255, new Object[] { destinationId });
                throw ce;
            }
            
            final String user = database.getPropertyAsString("username", null);
            final String password = database.getPropertyAsString("password", null);
            int loginTimeout = database.getPropertyAsInt("login-timeout", 20);
    
            DatabaseDriverSettings ds = new DatabaseDriverSettings();
            ds.setUrl(url);
            ds.setDriverClass(driverClass);
            ds.setUser(user);
            ds.setPassword(password);
            ds.setLoginTimeout(loginTimeout);
            setDatabaseDriverSettings(ds);
        }
    }

    /**
     * Initializes all of the SQL engine's dynamic SQL elements so that they can produce SQL
     * at runtime.
     * 
     * @param serverSettings The server settings from the destination configuration.
     */
    protected void initSQLQueryFactory(ConfigMap serverSettings) {
        if (serverSettings != null) {
            // Setup the Fill SQL
            fillSqlStructures = sqlFactory.generateFillSqlStructures(serverSettings);            
            // Setup the Count SQL
                    countSqlStructures = sqlFactory.generateCountSqlStructures(serverSettings);            
            // Setup the Get SQL
                    getSqlStructure = sqlFactory.generateGetSqlStructure(serverSettings);
            // Setup the Delete SQL
                    deleteSqlStructure = sqlFactory.generateDeleteSqlStructure(serverSettings);
            // Setup the Create SQL
                    createSqlStructure = sqlFactory.generateCreateSqlStructure(serverSettings);
            // Setup the Update SQL
                    updateSqlStructure = sqlFactory.generateUpdateSqlStructure(serverSettings);
        }
    }

    /**
     * Implements method which allows clients to determine if paging is supported
     * using the given fill parameters which ID a fill method that may or may not
     * support paging.
     */
    public boolean useFillPage(List params) {
        // The first fill parameter names the query. Paging is offered only when that query exists
        // and its structure is marked as a page query. An empty or null list means no paging.
        if (params != null && params.size() != 0)
        {
        	// fillSqlStructures is not checked for null here, so this relies on fill queries
        	// having been configured.
        	SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL)fillSqlStructures.get(params.get(0));
        	
            if (Log.isDebug()) {
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler " + "useFillPage" + "(" + params.get(0) + ") -> "
                            + ((fillSqlStructure != null && fillSqlStructure.pageQuery) ? "true" : "false"));
            }
            return fillSqlStructure != null && fillSqlStructure.pageQuery;
        } else
            return false;
    }

    /**
     * Executes the Count operation and returns the int value that it represents.
     * 
     * @return An int representing the size of the result set for the given query
     *         parameters.
     */
    public int count(List countParameters) {
        // countParameters follows the same layout as fill: the query name first, then an optional
        // parameter holder.
        int count = 0;
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        if (countParameters == null || countParameters.size() == 0) {
            AdapterException aex = new AdapterException();
            aex.setMessage(11267, new Object[] { "count", destinationId });
            throw aex;
        }

        try {
            c = connectionHelper.getConnection();

            // get the store query name
            String queryName = (String) countParameters.get(0);

            SQLFactory.SQL countSqlStructure;

            if (countSqlStructures != null) {
            	countSqlStructure = (SQLFactory.SQL)countSqlStructures.get(queryName);
                     
                if (countSqlStructure != null) {
                    warnOnOutputParameters(countSqlStructure, "count", queryName);

                    ps = countSqlStructure.getStatement(c);
                    
                    // If the store query is parameterized then set them
                    if (countParameters.size() > 1)
                        ps = setSQLParameters(countSqlStructure, countParameters.get(1), null, ps, "count");                    
                    rs = ps.executeQuery();
                    // The count query must yield exactly one row whose first column is the count.
                    // No row, or more than one row, fails with 11256.
                    boolean hasResult = rs.next();
                    if (hasResult) {
                        count = rs.getInt(1);
                        if (rs.next()) {
                            if (Log.isDebug()) {
                                Log.getLogger(LOG_CATEGORY)
                                        .debug(
                                            "count must return a single integer representing the count in the ResultSet");
                            }
                            AdapterException ae = new AdapterException();
                            ae.setMessage(11256);
                            throw ae;
                        }
                    } else {
                        if (Log.isDebug()) {
                            Log.getLogger(LOG_CATEGORY).debug(
                                "count must return a single integer representing the count in the ResultSet");
                        }
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11256);
                        throw ae;
                    }
                } else {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11257, new Object[] { queryName, "count", destinationId });
                    throw ae;
                }
            } 
            else { // the count sql is found in the fill
                if (fillSqlStructures == null) {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11257, new Object[] { queryName, "count", destinationId });
                    throw ae;

                } else {
                    // get the store query name
                    SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL)fillSqlStructures.get(queryName);

                    if (fillSqlStructure != null) {
                        return -1; // Not implemented
                    } else {
                        AdapterException ae = new AdapterException();
                        ae.setMessage(11257, new Object[] { queryName, "count", destinationId });
                        throw ae;
                    }
                }
            }
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "count" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        } finally 
	    {
	        if (rs != null)
	            try { rs.close(); } catch (Exception ex) { }        
	
	        AbstractConnectionHelper.closeConnection(ps, c);
	    }

        return count;
    }

    /**
     * Creates a new data object and persists it using the create-item SQL.
     * 
     * @param createItem A new data item that has not yet been persisted.
     */
    public void createItem(Object createItem) {
        Connection c = null;
        PreparedStatement ps = null;
        // All statements share this one proxy, so identity values set by an id-query or by output
        // parameters are seen by the statements that follow.
        BeanProxy proxy = new MapProxy(createItem);

        try {
            c = connectionHelper.getConnection();

            if (createSqlStructure == null || createSqlStructure.size() <= 0)
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[] { "create-item", destinationId });
                throw ae;
            }
            
            // must have at least one non-id-query sql
            if (createSqlStructure.size() == 1)
            {
                SQLFactory.SQL sqlStructure = (SQLFactory.SQL) createSqlStructure.get(0);
                if (sqlStructure.isIdQuery())
                {
                    AdapterException ae = new AdapterException();
                    ae.setMessage(11258, new Object[] { "create-item", destinationId });
                    throw ae;
                }
            }
                                        
            // Statements run in list order, so an id-query configured to run first sets the
            // identity on the proxy before the create statement binds it. Id-queries backed by
            // CallableStatementHandler are skipped here. Null entries are skipped as well.
            for (int i=0; i < createSqlStructure.size(); i++)
            {
                SQLFactory.SQL sqlStructure = (SQLFactory.SQL) createSqlStructure.get(i);

                if (sqlStructure == null || sqlStructure.isIdQuery()) // incorrectly configured
                {
                    // process id query when necessary
                    if (sqlStructure != null && sqlStructure.isIdQuery() && !(sqlStructure instanceof SQLFactory.CallableStatementHandler))
                        processIdQuery(c, sqlStructure, proxy);
                    
                    continue;
                }
                                
                warnOnOutputParameterForCreate(sqlStructure);
                
                try
                {
                    ps = sqlStructure.getStatement(c);
                    ps = setSQLParameters(sqlStructure, proxy, null, ps, "create-item");
                    int count = ps.executeUpdate();

                    // validate that the update succeeded for PreparedStatement
                    if (count == 0 && sqlStructure instanceof SQLFactory.PreparedStatementHandler) {
                        if (Log.isDebug()) {
                            Log.getLogger(LOG_CATEGORY).debug("SQL Assembler createItem failed to update any item.");
                        }

                        AdapterException ae = new AdapterException();
                        ae.setMessage(11256);
                        throw ae;
                    }
                    
                    // process CallableStatement output parameters
                    if (sqlStructure instanceof SQLFactory.CallableStatementHandler)
                        sqlStructure.processOutputParameters(ps, proxy);
                }
                finally
                {
                    if (ps != null)
                    {
                        try
                        {
                            ps.close();
                        }
                        catch (Throwable t)
                        {
                            // ignore underlying close() exceptions
                        }
                    }
                }
            }
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "create-item" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            
             AdapterException ae = new AdapterException();
             ae.setMessage(11256);
             throw ae;
        } finally 
		{
            AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    protected void processIdQuery(Connection c, SQLFactory.SQL idQueryStatement, BeanProxy proxy) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            ps = c.prepareStatement(idQueryStatement.sql);
            ps = setSQLParameters(idQueryStatement, proxy, null, ps, "id-query");
            rs = ps.executeQuery();
            if (!rs.next())
            {
                if (Log.isDebug()) {
                    Log.getLogger(LOG_CATEGORY).debug("id-query must return a single result.");
                }
                AdapterException ae = new AdapterException();
                ae.setMessage(11256);
                throw ae;
            }
        
            setIdentityPropertiesFromResult(proxy, rs);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Throwable t)
                {
                    // ignore underlying close() exceptions
                }
            }
            
            if (ps != null)
            {
                try
                {
                    ps.close();
                }
                catch (Throwable t)
                {
                    // ignore underlying close() exceptions
                }
            }
        }
    }
    
    /**
     * Deletes a data object using the delete-item SQL.
     * 
     * @param deleteItem A data item that exists in the data store.
     * 
     * @throws DataSyncException when no row was deleted; it carries the current server version if one can be loaded.
     */
    public void deleteItem(Object deleteItem) {
        Connection c = null;
        PreparedStatement ps = null;
        try {
            c = connectionHelper.getConnection();

            if (deleteSqlStructure == null) {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[] { "delete-item", destinationId });
                throw ae;
            }

            warnOnOutputParameters(deleteSqlStructure, "delete-item", null);

            ps = deleteSqlStructure.getStatement(c);
            ps = setSQLParameters(deleteSqlStructure, deleteItem, null, ps, "delete-item");
            BeanProxy deleteProxy = new MapProxy(deleteItem);
            
            int count = ps.executeUpdate();
            // When no row was deleted, the current server copy is looked up by identity and sent
            // back in the DataSyncException. Any failure during that lookup leaves the server
            // version null, so the conflict is still reported.
            if (count == 0)
            {
                Object serverVersion = null;
                try
                {
                    Map newId = getIdentityPropertiesFromObject(deleteProxy);
                    serverVersion = getItem(newId);
                }
                catch (Throwable t)
                {
                    // nothing found, or any other exception on the server
                }
                
                throw new DataSyncException(serverVersion, null);
            }
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "delete-item" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            AdapterException ae = new AdapterException();
           ae.setMessage(11256);
           throw ae;
        }
        finally 
		{
            AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    /**
     * Returns the objects selected by the named fill query.
     * 
     * @param fillParameters The first item is the name of the fill query; the
     *            optional second item holds the query parameters.
     * @param startIndex The index into the result set at which the returned
     *            collection begins.
     * @param numRows The number of rows in the return collection.
     * 
     * @return A filled collection of objects.
     */
    public Collection fill(List fillParameters, int startIndex, int numRows) {
        ArrayList results = new ArrayList();
        // The first fill parameter must be the name of a configured fill query. The optional
        // second parameter supplies values for its named parameters.
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;

        if (fillParameters == null || fillParameters.size() == 0) {
            AdapterException aex = new AdapterException();
            aex.setMessage(11267, new Object[] { "fill", destinationId });
            throw aex;
        }

        try {
            c = connectionHelper.getConnection();

            // get the store query name
            String queryName = (String) fillParameters.get(0);

            if (fillSqlStructures == null) {
                AdapterException aex = new AdapterException();
                aex.setMessage(11257, new Object[] { queryName, "fill", destinationId });
                throw aex;
            }
            
            SQLFactory.SQL fillSqlStructure = (SQLFactory.SQL)fillSqlStructures.get(queryName);

            if (fillSqlStructure == null) {
                AdapterException aex = new AdapterException();
                aex.setMessage(11257, new Object[] { queryName, "fill", destinationId });
                throw aex;
            }

            warnOnOutputParameters(fillSqlStructure, "fill", queryName);

            ps = fillSqlStructure.getStatement(c);

            // If the store query is parameterized then set them
            if (fillParameters.size() > 1)
                ps = setSQLParameters(fillSqlStructure, fillParameters.get(1), null, ps, "fill");

            // execute() is used instead of executeQuery() so that procedures returning update
            // counts or several result sets are handled. If the first result is not a result set,
            // an empty collection is returned.
            boolean query = ps.execute();
            if (query) { // retrieve results
                int count = 0;
                int numResults = 0;
                rs = ps.getResultSet();

                while (rs != null) {
                    while (rs.next()) {
                        // A startIndex of -1 means no paging, so every row of every result set is
                        // returned. Otherwise rows are counted across all result sets, and
                        // collection starts at row startIndex. For example, startIndex 20 and
                        // numRows 10 return rows 20 through 29.
                        if (startIndex == -1 || (count >= startIndex && numRows > 0)) {
                            Object item = convertResultSetToObject(rs, returnType);
                            results.add(item);
                            numResults++;
                        }
                        count++;

                        // Once numRows items are gathered, the current result set is closed and
                        // later rows are not read. If numRows is 0 with paging on, this check
                        // already holds after the first row is read.
                        if (startIndex != -1 && numResults >= numRows) // done collecting.
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException exc)
                            {
                            }
                            rs = null;
                            break;
                        }
                    }

                    // A statement may return several result sets. The loop keeps consuming them
                    // until getMoreResults reports none or numRows items are gathered, closing the
                    // last one itself.
                    if ((startIndex == -1 || numResults < numRows) && ps.getMoreResults())
                        rs = ps.getResultSet();
                    else if (rs != null) // no more results, close the current one
                    {
                        try
                        {
                            rs.close();
                        }
                        catch (SQLException exc)
                        {
                        }
                        rs = null;
                    }
                }
            }
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "fill" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        } finally 
		{
            if (rs != null)
                try { rs.close(); } catch (Exception ex) { }        

            AbstractConnectionHelper.closeConnection(ps, c);
        }

        return results;
    }

    /**
     * Returns data item corresponding to the given identity values from the
     * store.
     * 
     * @param identity A structure to identify a data item in the store.
     * 
     * @return The data object loaded by the get-item SQL for the given
     *         identity, or null if none was found.
     */
    public Object getItem(Map identity) {
        Connection c = null;
        ResultSet rs = null;
        PreparedStatement ps = null;
        Object item = null;

        try {
            c = connectionHelper.getConnection();

            if (getSqlStructure == null) {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[] { "get-item", destinationId });
                throw ae;
            }

            warnOnOutputParameters(getSqlStructure, "get-item", null);

            ps = getSqlStructure.getStatement(c);
            // The identity map itself supplies the named parameter values, so its keys must match
            // the declared parameter names.
            ps = setSQLParameters(getSqlStructure, identity, null, ps, "get-item");

            boolean query = ps.execute();
            if (query) { // retrieve results
                rs = ps.getResultSet();
                // Returns null when there is no row. A second row, or a further result from the
                // statement, fails with 11256 instead of choosing one.
                if (rs != null && rs.next()) {
                    item = convertResultSetToObject(rs, returnType);
                    if (rs.next() || ps.getMoreResults()) {
                        if (Log.isDebug()) {
                            Log.getLogger(LOG_CATEGORY).debug("get-item should only return a single result.");
                        }

                        AdapterException ae = new AdapterException();
                        ae.setMessage(11256);
                        throw ae;
                    }
                }
            }
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "get-item" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        }
        finally  
		{
            if (rs != null)
                try { rs.close(); } catch (Exception ex) { }

            AbstractConnectionHelper.closeConnection(ps, c);
        }

        return item;
    }

    /**
     * Updates a data item using the update-item SQL. If no row is updated, a
     * DataSyncException carrying the current server version is thrown.
     * 
     * @param newVersion The new version of the item.
     * @param prevVersion The previous version of the item.
     * @param changes The list of changed properties.
     */
    public void updateItem(Object newVersion, Object prevVersion, List changes) {
        Connection c = null;
        PreparedStatement ps = null;

        try {
            c = connectionHelper.getConnection();

            if (updateSqlStructure == null) {
                AdapterException ae = new AdapterException();
                ae.setMessage(11258, new Object[] { "update-item", destinationId });
                throw ae;
            }

            warnOnOutputParameters(updateSqlStructure, "update-item", null);

            ps = updateSqlStructure.getStatement(c);
            BeanProxy newProxy = new MapProxy(newVersion);
            ps = setSQLParameters(updateSqlStructure, newProxy, prevVersion, ps, "update-item");

            int count = ps.executeUpdate();
            // When no row was updated, the item is reloaded by the identity of the new version for
            // the DataSyncException. That version is null when the row no longer exists.
            if (count == 0)
                throw new DataSyncException(getItem( getIdentityPropertiesFromObject(newProxy)), null);
        } 
        catch (SQLException sqe) {
            if (Log.isDebug()) {
                String sqlError = " from SQLException: " + sqe.getMessage();
                Log.getLogger(LOG_CATEGORY).debug(
                    "SQL Assembler jdbc exception on operation=" + "update-item" + " error=" + ExceptionUtil.toString(sqe)
                            + StringUtils.NEWLINE + " sqlError= " + sqlError);
            }
            AdapterException ae = new AdapterException();
            ae.setMessage(11256);
            throw ae;
        } finally  
		{
            AbstractConnectionHelper.closeConnection(ps, c);
        }
    }

    /**
     * Returns whether the AutoRefresh flag is supported.
     * 
     * @return true if the AutoRefresh flag is supported, false otherwise.
     */
    public boolean autoRefreshFill(List fillParams) {
        // Fills are always reported as supporting auto-refresh, whatever the parameters.
        return true;
    }

    /**
     * Return database connection Helper configured for this Assembler.
     * 
     * @return The ConnectionHelper used for JDBC database connections.
     */
    public AbstractConnectionHelper getConnectionHelper() {
        return connectionHelper;
    }
    
    /**
     * Use the declared named parameters to locate the actual object values that should be
     * set into the PreparedStatement.
     * 
     * @param sqlStructure The SQL structure holding declared named parameters.
     * @param current The current object which may contain the matching value for the param name.
     * @param previous The previous version of the current object which may contain the matching 'PREV(name)' param name.
     * @param ps The prepared statement so that the ordered parameter values can be set.
     * @param methodName The name of the method which is using this infrastructure (used when logging).
     * 
     * @return A PreparedStatment that is appropriate for executing the SQL as configured now set with all of the required parameters.
     * 
     * @throws SQLException if the statement cannot be prepared or a parameter cannot be set.
     */
    protected PreparedStatement setSQLParameters(SQLFactory.SQL sqlStructure, Object current, Object previous, PreparedStatement ps, String methodName) throws SQLException
    {
        List requiredParams = sqlStructure.params;
        if (requiredParams != null)
        {
            BeanProxy currentProxy;
            if (current instanceof BeanProxy)
                currentProxy = (BeanProxy) current;
            else    
                currentProxy = new MapProxy(current);
            
            BeanProxy previousProxy;
            if (previous instanceof BeanProxy)
                previousProxy = (BeanProxy) previous;
            else
                previousProxy = new MapProxy(previous);

            // check to see whether or not any in clauses need special processing.
            if (sqlStructure.containsInClause())
            {
                for (int i=0; i < requiredParams.size(); i++)
                {
                    SQLParam sqlParam = (SQLParam) requiredParams.get(i);
                    if (sqlParam.inClause)
                    {
                        String paramName = sqlParam.getName();
                        Object value = null;
                        // Names starting with "_PREV" are read from the previous version. The
                        // prefix and the one character after it are removed to get the property
                        // name.
                        if (paramName.startsWith("_PREV"))
                        {
                            paramName = paramName.substring("_PREV".length()+1);
                            value = previousProxy.getValue(paramName);
                        }
                        else
                        {
                            value = currentProxy.getValue(paramName);
                        }

                        // Only the first IN-clause parameter whose value is an array is handled
                        // here. Its statement is closed and prepared again on the same connection
                        // with one placeholder per element. This must happen before any value is
                        // bound, because the statement is replaced.
                        if (value != null && value.getClass().isArray()) // requires special IN column processing.
                        {
                            Connection c = ps.getConnection();

                            try 
                            {
                                ps.close();
                            } 
                            catch (Exception e) 
                            {
                                // ignore underlying close() exceptions
                            }
                            ps = ((SQLFactory.PreparedStatementHandler)sqlStructure).getStatement(c, paramName, value);
                            break;
                        }
                    }
                }
            }
        
            // sqlIndex is the JDBC placeholder position and can run ahead of originalIndex. An
            // array bound to an IN clause takes one placeholder per element, and non-input
            // parameters still take a slot. For example, params [a, IN b = {1,2,3}, c] bind a at
            // 1, b at 2..4 and c at 5.
            int sqlIndex = 0;
            for (int originalIndex=0; originalIndex < requiredParams.size(); originalIndex++)
            {
                SQLParam sqlParam = (SQLParam) requiredParams.get(originalIndex);
                
                if (sqlParam.isInputParam())
                {
                    String paramName = sqlParam.getName();
                    Object value = null;
                    // A "_PREV" parameter is bound only when a previous proxy exists. The property
                    // must be present on the previous version, even if its value is null.
                    // Otherwise the operation fails with 11256.
                    if (paramName.startsWith("_PREV"))
                    {
                        paramName = paramName.substring("_PREV".length()+1);
                        if (previousProxy != null)
                        {
                            value = previousProxy.getValue(paramName);
                            if (!previousProxy.getPropertyNames().contains(paramName))
                            {
                                if (Log.isDebug())
                                {
                                    Log.getLogger(LOG_CATEGORY).debug("The " + methodName + " operation cannot be executed on the '" + destinationId +
                                        "' destination because the required SQL parameter, " + paramName + ", was not available" +
                                        " on the previous version of the client object.");
                                }
                                AdapterException aex = new AdapterException();
                                aex.setMessage(11256);
                                throw aex;
                            }
                            
                            ps.setObject(sqlIndex+1, value);
                            sqlIndex++;
    
                        } 
                    }
                    else
                    {
                        value = currentProxy.getValue(paramName);
                        // A null value is accepted only when the property exists on the client
                        // object. The placeholder position is still consumed, so later parameters
                        // keep their positions.
                        if (value == null)
                        {
                            // a null value is only accepted when the property exists on the client object;
                            // it is bound as SQL NULL.
                            if (!currentProxy.getPropertyNames().contains(paramName))
                            {
                                if (Log.isDebug())
                                {
                                    Log.getLogger(LOG_CATEGORY).debug("The " + methodName + " operation cannot be executed on the '" + destinationId +
                                        "' destination because the required SQL parameter, " + paramName + ", was not available" +
                                        " on the client object.");
                                }
                                AdapterException aex = new AdapterException();
                                aex.setMessage(11256);
                                throw aex;
                            }
                            
                            ps.setObject(sqlIndex+1, null);
                            sqlIndex++;

                        } 
                        else if (sqlParam.inClause && value.getClass().isArray()) 
                        {
                            int length = Array.getLength(value);
                            for (int index=0; index < length; index++) 
                            {
                                ps.setObject(sqlIndex+1, Array.get(value, index));
                                sqlIndex++;
                            }
                        }
                        else
                        {
                            ps.setObject(sqlIndex+1, value);
                            sqlIndex++;
                        }
                    }
                }
                else
                    sqlIndex++;
            }
        }
        
        return ps; 
    }   
 
    /**
     * Gets a new map containing the identity property or properties from the
     * object.
     * 
     * @param proxy The proxy of the object from which the identity values are to be
     *            extracted.
     * @return Map of identity property name and value.
     */
    protected Map getIdentityPropertiesFromObject(BeanProxy proxy) {
        Map m = new HashMap();
        
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
            
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                String name = (String) names.get(i);
                m.put(name, proxy.getValue(name));
            }
        }
        
        return m;
    }

    /**
     * Sets the identity property or properties on the proxy from the current row of the ResultSet, usually from id-query statements.
     * 
     * @param proxy Proxy object on which the identity values are to be set.
     * @param rs Resultset from which the identity values are to be extracted.
     * 
     */
    protected void setIdentityPropertiesFromResult(BeanProxy proxy, ResultSet rs) {
        List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();
            
        if (names != null) {
            for (int i=0; i < names.size();) {
                String name = (String) names.get(i);
                try
                {
                    proxy.setValue(name, rs.getObject(i+1));
                    i++;
                }
                catch (SQLException sqe)
                {
                    if (Log.isDebug()) {
                        Log.getLogger(LOG_CATEGORY).debug("The " + "create" + " operation cannot be executed on the '" + destinationId +
                            "' destination because the required SQL parameter, " + name + ", was not available" +
                            " on the object.");
                    }
                    AdapterException aex = new AdapterException();
                    aex.setMessage(11256);
                    throw aex;
                }
            }
        }
   }
    
    /**
     * Converts the current result set column data to the return type of this assember.
     * 
     * @param rs The ResultSet from which we are converting to a complex type.
     * @param returnType The class name that defines the complex type.
     * 
     * @return The converted object.
     */
    protected static ASObject convertResultSetToObject(ResultSet rs, String returnType)
        throws SQLException
    {
        ASObject object = new ASObject();
        if (returnType != null)
            object.setType(returnType);

        ResultSetMetaData metadata = rs.getMetaData();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            //getColumnName() Gets the designated column's name.
            //getColumnLabel() Gets the designated column's suggested title for use in printouts and display
            String columnName = metadata.getColumnLabel(i);
            Object columnObject = rs.getObject(i);

            object.put(columnName, columnObject);
        }
        return object;
    }
    
    protected void warnOnOutputParameterForCreate(SQLFactory.SQL sqlStructure)
    {
        assert sqlStructure != null : "coding error: please test for null before calling this method";
        
        if (sqlStructure instanceof SQLFactory.CallableStatementHandler)
        {
            // Warns when a create procedure takes an identity property as INPUT and also declares
            // OUTPUT parameters, because those outputs are then ignored. It checks only the first
            // matching parameter and then returns.
            List names = dataDestination.getMetadataSettings().getIdentityPropertyNames();

            if (sqlStructure.params == null || names == null)
                return;
        
            for (int i=0; i < sqlStructure.params.size(); i++)
            {
                SQLParam sqlParam = (SQLParam) sqlStructure.params.get(i);
        
                if (names.contains(sqlParam.name) && sqlParam.isInputParam())
                {
                    if (((SQLFactory.CallableStatementHandler)sqlStructure).hasOutputParameters())
                    {
                        if (Log.isWarn()) 
                        {
                            StringBuffer warning = new StringBuffer();
                            warning.append("Ignoring ").append("OUTPUT").append(" parameters when executing '");
                            warning.append("create-item").append("' on destination, ");
                            warning.append(destinationId).append(". The identity is already provided as an ").append("INPUT").append(" parameter.");
                            Log.getLogger(LOG_CATEGORY).warn(warning.toString());
                        }
                    }
    
                    return;
                }
            }
        }
    }
    
    /**
     * Logs a warning when the SQL structure is a callable statement with output parameters,
     * since those are ignored for this operation.
     * 
     * @param sqlStructure The query information contained by the sql.
     * @param operation The operation that is about to be executed (used in messages)
     * @param queryName The requested named query (used in messages when it is available)
     */
    protected void warnOnOutputParameters(SQLFactory.SQL sqlStructure, String operation, String queryName)
    {
        assert sqlStructure != null : "coding error: please test for null before calling this method";
          
        // Only callable statements that declare OUTPUT parameters cause a warning, because this
        // operation never reads them.
        if (sqlStructure instanceof SQLFactory.CallableStatementHandler && ((SQLFactory.CallableStatementHandler)sqlStructure).hasOutputParameters())
        {
            if (Log.isWarn())
            {
                StringBuffer warning = new StringBuffer("Ignoring ").append("OUTPUT").append(" parameters when executing '");
                warning.append(operation).append("' on destination, ").append(destinationId);
                
                if (queryName != null)
                    warning.append(", for query, ").append(queryName);
                
                warning.append('.');
                Log.getLogger(LOG_CATEGORY).warn(warning.toString());
            }
        }
    }        
}
