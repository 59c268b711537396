package flex.data.assemblers;

import flex.data.adapters.AdapterException;
import flex.data.config.SQLParamSettings;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.BeanProxy;

import java.lang.reflect.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

/**
 * This class is responsible for translating all of the SQL
 * structures in the the destination's server configuration.
 */
public class SQLFactory implements SQLAssemblerConstants
{
	/**
	 * The text that opens an IN clause: IN in any case, then its parenthesis, with or without
	 * space between them.
	 */
	static final Pattern IN_CLAUSE = Pattern.compile("\\bIN\\s*\\(", Pattern.CASE_INSENSITIVE);

	/**
	 * This is used in every error message and passed to the parameter replacement utility, so it
	 * should be set before any generate or parse method is called.
	 */
	private String destinationId;

	public void setDestinationId(String destinationId)
	{
		this.destinationId = destinationId;
	}

	/**
	 * Returns a Map of named fill SQL statement generators.  Each potential
	 * type of SQL statemnt generator is exercised here.  For a given fill, it
	 * can either have a simple SQL statement or a procedure call.  When the 
	 * simple SQL or procedure call is generated, substitution parameters can
	 * be found and setup for later replacement with property values.
	 */
	public Map generateFillSqlStructures(ConfigMap serverSettings)
	{
		// This returns null, not an empty map, when no fill entries are configured.
		Map fillQueries = null;
		List fillSettings = serverSettings.getPropertyAsList("fill", null);
		if (fillSettings != null)
		{
			fillQueries = new HashMap();
			for (int i = 0; i < fillSettings.size(); i++)
			{
				ConfigMap sqlDetail = (ConfigMap)fillSettings.get(i);
				String namedQuery = sqlDetail.getPropertyAsString("name", null);
				if (namedQuery == null)
				{
					AdapterException ae = new AdapterException();
					ae.setMessage(11263, 
									 new Object[] { "fill", destinationId });
					throw ae;
				}

				// This defaults to false when page-query is not configured.
				boolean pageQuery = sqlDetail.getPropertyAsBoolean("page-query", false);
				// Will either be a preparedstatement or callablestatement handler
				SQL fillSqlStructure = generateSQLStructure(sqlDetail, "fill");
				// Only fill generators get this flag. All others keep the default of false.
				fillSqlStructure.pageQuery = pageQuery;
				
				// A later fill with the same name replaces an earlier one.
				fillQueries.put(namedQuery, fillSqlStructure);
			}
		}
			
		return fillQueries;
	}

	/**
	 * This method is used to generate a fill SQL statement generator from a
	 * simple SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateFillSqlStructure(String sql)
	{
		return parseSQL(sql, "fill");
	}

	/**
	 * This method is used to generate a fill SQL procedure generator from a
	 * simple SQL parameter list.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateFillSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "fill");
	}

	/**
	 * Returns a Map of named count SQL statement generators.  Each potential
	 * type of SQL statemnt generator is exercised here.  For a given count, it
	 * can either have a simple SQL statement or a procedure call.  When the 
	 * simple SQL or procedure call is generated, substitution parameters can
	 * be found and setup for later replacement with property values.
	 */
	public Map generateCountSqlStructures(ConfigMap serverSettings)
	{
		// This returns null, not an empty map, when no count entries are configured.
		Map countQueries = null;
		List countSettings = serverSettings.getPropertyAsList("count", null);
		if (countSettings != null)
		{
			countQueries = new HashMap();
			for (int i = 0; i < countSettings.size(); i++)
			{
				ConfigMap sqlDetail = (ConfigMap)countSettings.get(i);
				String namedQuery = sqlDetail.getPropertyAsString("name", null);
				if (namedQuery == null)
				{
					AdapterException ae = new AdapterException();
					ae.setMessage(11263, 
									 new Object[] { "count", destinationId });
					throw ae;
				}

				// Will either be a preparedstatement or callablestatement handler
				SQL countSqlStructure = generateSQLStructure(sqlDetail, "count");
				// A later count with the same name replaces an earlier one.
				countQueries.put(namedQuery, countSqlStructure);
			}
		}
			
		return countQueries;
	}

	/**
	 * This method is used to generate a count SQL statement generator from a
	 * simple SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateCountSqlStructure(String sql)
	{
		return parseSQL(sql, "count");
	}

	/**
	 * This method is used to generate a count SQL procedure generator from a
	 * simple SQL parameter list.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateCountSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "count");
	}

	/**
	 * Returns a SQL statement generator for the getItem CRUD operation.
	 * Each potential type of SQL statemnt generator is exercised here.  
	 * For a given getItem, it can either have a simple SQL statement or 
	 * a procedure call.  When the simple SQL or procedure call is 
	 * generated, substitution parameters can be found and setup for 
	 * later replacement with property values.
	 */
	public SQL generateGetSqlStructure(ConfigMap serverSettings)
	{
		SQL getSqlStructure = null;
		ConfigMap sqlDetail = serverSettings.getPropertyAsMap("get-item", null);
		if (sqlDetail != null)
		{
			getSqlStructure = generateSQLStructure(sqlDetail, "get-item");
		}
			
		return getSqlStructure;
	}

	/**
	 * This method is used to generate the getItem SQL for a simple 
	 * SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateGetSqlStructure(String sql)
	{
		return parseSQL(sql, "get-item");
	}

	/**
	 * This method is used to generate the getItem SQL for a simple 
	 * SQL parameter list.  In other words this really is not 
	 * requiring a configuration to generate this.
	 */
	public SQL generateGetSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "get-item");
	}

	/**
	 * Returns a SQL statement generator for the deleteItem CRUD operation.
	 * Each potential type of SQL statemnt generator is exercised here.  
	 * For a given deleteItem, it can either have a simple SQL statement 
	 * or a procedure call.  When the simple SQL or procedure call is
	 * generated, substitution parameters can be found and setup 
	 * for later replacement with property values.
	 */
	public SQL generateDeleteSqlStructure(ConfigMap serverSettings)
	{
		SQL deleteSqlStructure = null;
		ConfigMap sqlDetail = serverSettings.getPropertyAsMap("delete-item", null);
		if (sqlDetail != null)
		{
			deleteSqlStructure = generateSQLStructure(sqlDetail, "delete-item");
		}
			
		return deleteSqlStructure;
	}

	/**
	 * This method is used to generate the deleteItem SQL for a simple 
	 * SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateDeleteSqlStructure(String sql)
	{
		return parseSQL(sql, "delete-item");
	}

	/**
	 * This method is used to generate the deleteItem SQL for a simple 
	 * SQL parameter list.  In other words this really is not 
	 * requiring a configuration to generate this.
	 */
	public SQL generateDeleteSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "delete-item");
	}

	/**
	 * Returns the list of SQL statement generators for the createItem CRUD
	 * operation.  Each potential type of SQL statemnt generator is exercised
	 * here.  For a given createItem, it can either have a simple SQL statement 
	 * or a procedure call or idQuery.  When the simple SQL or procedure 
	 * call is generated, substitution parameters can be found and setup 
	 * for later replacement with property values.
	 */
	public List generateCreateSqlStructure(ConfigMap serverSettings)
	{
		// The list is empty, never null, when create-item is not configured.
		List sqlStatements = new ArrayList();
		List additionalSqlStatements = new ArrayList();
		
		SQL createStatement = null;
		ConfigMap sqlDetail = serverSettings.getPropertyAsMap("create-item", null);
		if (sqlDetail != null)
		{
			Iterator keys = sqlDetail.keySet().iterator();
			while (keys.hasNext())
			{
				String key = (String) keys.next();
				
				if(key.equals("procedure"))
				{
					createStatement = generateSQLStructure(sqlDetail, "create-item");
					sqlStatements.add(createStatement);
				}
				else if (key.equals("sql"))
				{
					List rawSqlList = sqlDetail.getPropertyAsList("sql", null);
					if (rawSqlList != null)
					{
						for (int i=0; i < rawSqlList.size(); i++)
						{
							createStatement = parseSQL((String)rawSqlList.get(i), "create-item");
							// Only the first sql entry is added in step with the other keys. Later
							// entries are held back so that they end up after the id-query. The
							// relative order of the first statement, the procedure and the
							// id-query follows the key iteration order of sqlDetail.
							if (i == 0)
								sqlStatements.add(createStatement);
							else
								additionalSqlStatements.add(createStatement);
						}				
					}
				}
				else if (key.equals("id-query"))
				{
					SQL idQueryStatement = null;
					idQueryStatement = this.parseSQLIdQuery(sqlDetail);
					
					// Indentify this SQL as an id-query.
					idQueryStatement.setIdQuery(true);
					
					sqlStatements.add(idQueryStatement);
				}
			} // end while

			// add any additional sql statements after the id query statement. 
			if (additionalSqlStatements.size() > 0)
			{
				for (int i=0; i < additionalSqlStatements.size(); i++)
				{
					sqlStatements.add(additionalSqlStatements.get(i));
				}
			}
		}
		
		return sqlStatements;
			
	}

	/**
	 * This method is used to generate the createItem SQL for a simple 
	 * SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateCreateSqlStructure(String sql)
	{
		return parseSQL(sql, "create-item");
	}

	/**
	 * This method is used to generate the createItem SQL for a simple 
	 * SQL parameter list.  In other words this really is not 
	 * requiring a configuration to generate this.
	 */
	public SQL generateCreateSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "create-item");
	}

	/**
	 * This method is used to generate the id-query SQL for a simple 
	 * SQL statement.  In other words this really is not 
	 * requiring a configuration to generate this.
	 */
	public SQL generateIdQuerySqlStructure (String sql)
	{
		SQL sqlStructure = parseSQL(sql, "id-query");
		// This flag marks the generator as the id-query.
		sqlStructure.setIdQuery(true);
		return sqlStructure;
	}

	/**
	 * Returns a SQL statement generator for the updateItem CRUD operation.
	 * Each potential type of SQL statemnt generator is exercised here.  
	 * For a given updateItem, it can either have a simple SQL statement 
	 * or a procedure call.  When the simple SQL or procedure call is
	 * generated, substitution parameters can be found and setup 
	 * for later replacement with property values.
	 */
	public SQL generateUpdateSqlStructure(ConfigMap serverSettings)
	{
		SQL updateStatement = null;
		ConfigMap sqlDetail = serverSettings.getPropertyAsMap("update-item", null);
		if (sqlDetail != null)
		{
			updateStatement = generateSQLStructure(sqlDetail, "update-item");
		}
			
		return updateStatement;
	}

	/**
	 * This method is used to generate the updateItem SQL for a simple 
	 * SQL statement.  In other words this really is not requiring
	 * a configuration to generate this.
	 */
	public SQL generateUpdateSqlStructure(String sql)
	{
		return parseSQL(sql, "update-item");
	}

	/**
	 * This method is used to generate the updateItem SQL for a simple 
	 * SQL parameter list.  In other words this really is not 
	 * requiring a configuration to generate this.
	 */
	public SQL generateUpdateSqlStructureForProcedure(String procedureName, List paramList)
	{
		return parseSQLProcedure(procedureName, paramList, "update-item");
	}

	/**
	 * This method is used to generate the SQL generator for a particular 
	 * SQL statement or procedure.  The configuration information is passed
	 * in along with the operation that is going to be performed using
	 * that SQL statement or procedure.
	 */
	protected SQL generateSQLStructure(ConfigMap sqlDetail, String operation)
	{
		SQL sqlStructure = null;
		
		// The first operation will attempt to look for a simple SQL 
		// statement in the configuration.  
		SQL simpleSqlStructure = parseSimpleSQL(sqlDetail, operation);
		
		// This second operation will attempt to look for a procedure 
		// call in the configuration.
		SQL procedureSqlStructure = parseSQLProcedure(sqlDetail, operation);
		
		// Ensure that only one of the two has been specified in the configuration.
		if (simpleSqlStructure != null && procedureSqlStructure != null)
		{
			// Throw an exception since a simple SQL statement and a 
			// procedure cannot be used at the same time.
			AdapterException ae = new AdapterException();
			ae.setMessage(11259, 
							 new Object[] { operation, destinationId });
			throw ae;
		}
		else
		{
			// This else block is used to generate the SQL generator
			// that will be used for that operation.
			if (simpleSqlStructure != null)
			{
				sqlStructure = simpleSqlStructure;
			}
			else
			{
				// When neither sql nor procedure is configured this is null, so the operation gets
				// no generator and callers receive null.
				sqlStructure = procedureSqlStructure;
			}
		}
		return sqlStructure;
	}

	/**
	 * Generates the SQL generator for the id-query of the given
	 * configuration, or returns null if no id-query is set.
	 */
	public SQL parseSQLIdQuery(ConfigMap sqlDetail)
	{
		SQL sqlStructure = null;
		String idQuery = sqlDetail.getPropertyAsString("id-query", null);
		if (idQuery != null)
		{
			sqlStructure = parseSQL(idQuery, "id-query");
		}
		return sqlStructure;
	}

	/**
	 * Generates the SQL generator for the simple SQL statement of the
	 * given configuration, or returns null if no SQL statement is set.
	 */
	protected SQL parseSimpleSQL(ConfigMap sqlDetail, String operation)
	{
		SQL sqlStructure = null;
		String sqlQuery = sqlDetail.getPropertyAsString("sql", null);
		if (sqlQuery != null)
		{
			sqlStructure = parseSQL(sqlQuery, operation);
		}
		return sqlStructure;
	}

	/**
	 * This method will parse a SQL statement and use a utility class 
	 * to find all of the parameter settings.  The SQL statement 
	 * generator that is returned will be a parsed PreparedStatement
	 * that is available for replacement.
	 */
	protected SQL parseSQL(String initialSql, String operation)
	{
		SQL sqlStructure = new PreparedStatementHandler();
		
		List paramList = new ArrayList();
		sqlStructure.sql = SQLParamReplacementUtil.replaceAllParamsInSQL(destinationId, operation, initialSql, paramList);
		// params stays null when the SQL has no substitution parameters, which is why readers of
		// params check for null. paramList is filled by the replacement call.
		if (paramList.size() > 0)
			sqlStructure.params = paramList;
		
		return sqlStructure;
	}

	/**
	 * This method will parse a SQL procedure call and use a utility 
	 * class to find all of the parameter settings.  The SQL statement 
	 * generator that is returned will be a parsed CallableStatement
	 * that is available for replacement.
	 */
	protected SQL parseSQLProcedure(ConfigMap sqlDetail, String operation)
	{
		SQL sqlStructure = null;
		ConfigMap sqlProcedure = sqlDetail.getPropertyAsMap("procedure", null);
		if (sqlProcedure != null)
		{
			List paramList = new ArrayList();
			String procedureName = sqlProcedure.getPropertyAsString("name", null);
			List paramListConfig = sqlProcedure.getPropertyAsList("procedure-param", null);
			if (paramListConfig != null)
			{
				for (int i=0; i < paramListConfig.size(); i++)
				{
					Object paramConfig = paramListConfig.get(i);
					if (paramConfig instanceof String)
					{
						// This will happen if they specify something like 
						// this <procedure-param>somestring</procedure-param>
						// rather than using something like the following
						//   <procedure-param><property-value>somestring</property-value></procedure-param>
						AdapterException ae = new AdapterException();
						ae.setMessage(11266, 
										 new Object[] { operation, procedureName });
						throw ae;
					}
					else
					{
						// A non-String entry is taken to be a ConfigMap here. Any other type fails
						// the cast.
						ConfigMap paramConfigMap = (ConfigMap)paramListConfig.get(i);
						String propertyValue = paramConfigMap.getPropertyAsString("property-value", null);
						if (propertyValue == null)
						{
							// This will happen if they don't specify a property-value
							AdapterException ae = new AdapterException();
							ae.setMessage(11266, 
											 new Object[] { operation, procedureName });
							throw ae;
						}
						// The type is optional and may be null when it is not configured.
						String procedureType = paramConfigMap.getPropertyAsString("type", null);
						SQLParamSettings paramSettings = new SQLParamSettings();
						paramSettings.setPropertyValue(propertyValue);
						paramSettings.setType(procedureType);
						paramList.add(paramSettings);
					}
				}
			}

			sqlStructure = parseSQLProcedure(procedureName, paramList, operation);
		}
		return sqlStructure;
	}

	/**
	 * This method will accept a SQL procedure call and use a list of 
	 * parameters to find all of the parameter settings.  The SQL 
	 * statement generator that is returned will be a parsed 
	 * CallableStatement that is available for replacement.
	 */
	protected SQL parseSQLProcedure(String procedureName, List paramList, String operation)
	{
		SQL sqlStructure = new CallableStatementHandler();
		
		// A missing name is only detected here, so parameter configuration errors from the
		// ConfigMap overload are reported before a missing procedure name.
		if (procedureName == null)
		{
			// Throw an exception since no procedure name has been specified.
			AdapterException ae = new AdapterException();
			ae.setMessage(11264, 
							 new Object[] { operation, destinationId });
			throw ae;
		}

		// This builds JDBC call escape syntax with one placeholder per parameter. Two parameters
		// for "getItems" give "{call getItems(?,?)}", and none gives "{call getItems()}".
		StringBuffer sql = new StringBuffer("{call ");
		sql.append(procedureName);
		sql.append('(');
		for (int i=0; i < paramList.size(); i++)
		{
			if (i != 0)
				sql.append(',');
			sql.append('?');
		}
		sql.append(")}");
		sqlStructure.sql = sql.toString();
		
		// As with simple SQL, params is left null when the procedure takes no parameters.
		if (paramList.size() > 0)
		{
			List processedParams = new ArrayList();
			for (int i=0; i < paramList.size(); i++)
			{
				SQLParamSettings settings = (SQLParamSettings)paramList.get(i);
				SQLParamReplacementUtil.replaceParam(processedParams, settings.getPropertyValue(), settings.getType(), procedureName, destinationId);
			}
			sqlStructure.params = processedParams;
		}
		
		return sqlStructure;
	}

	
	/**
	 * This class is a base class for the two possible SQL statement 
	 * generators.  It defines how the generation works including
	 * finding the parameters, and utility logic to aid processing
	 * those SQL generators.
	 */
	public abstract class SQL
	{
		protected String sql;
		protected List params;
		protected boolean idQuery;
		protected boolean pageQuery;
		
		/**
		 * Sub classes are reponsible for the statement that it is responsible
		 * for generating.  The return object comes from a connection as 
		 * a PreparedStatement or CallableStatement object.
		 */
		public abstract PreparedStatement getStatement(Connection c) throws SQLException;

		/**
		 * A sub class may override this method from the base if it 
		 * has output parameters to process.  This occurs when a 
		 * fill/get is defined with a stored procedure call and it 
		 * is using output parameters for the fill/get properties.
		 */
		public void processOutputParameters(Statement statement, BeanProxy proxy) throws SQLException
		{
		}

		/**
		 * Returns whether this SQL structure is an id query
		 */
		public boolean isIdQuery()
		{
			return idQuery;
		}

		/**
		 * Establishes whether this SQL structure is an id query
		 */
		public void setIdQuery(boolean isIdQuery)
		{
			this.idQuery = isIdQuery;
		}

		/**
		 * Returns whether this SQL structure contains an IN clause 
		 * query
		 */
		public boolean containsInClause()
		{
			// The base form has no IN clause support, so callable statements always report false.
			return false;
		}
	}

	/**
	 * This is an extension to the SQL parser utility class
	 * in order to handle the generation of prepared statements.
	 */
	public class PreparedStatementHandler extends SQL
	{
		public PreparedStatement getStatement(Connection c) throws SQLException
		{
			PreparedStatement ps = null;
			if (sql != null)
			{
				ps = c.prepareStatement(sql);
			}
			else
			{
				AdapterException ae = new AdapterException();
				ae.setMessage(11258, new Object[] { "fill", destinationId });
				throw ae;
			}
			
			return ps;
		}
		
		/**
		 * Returns a PreparedStatement in which the placeholder of the named
		 * IN clause parameter is expanded to one placeholder per element
		 * of the given array value.
		 */
		public PreparedStatement getStatement(Connection c, String inParamName, Object inParamValue) throws SQLException
		{
			PreparedStatement ps = null;
			StringBuffer newSql = null;
			boolean found = false;
			boolean updated = false;
			// The loop stops after the first IN parameter with the given name is expanded, so only
			// one IN clause is rewritten per call. This method requires params to be non-null.
			for (int i=0; i < params.size() && !updated; i++)
			{
				SQLParam currentParam = (SQLParam)params.get(i);
				if (currentParam.inClause == true && currentParam.getName().equals(inParamName))
				{
					newSql = new StringBuffer();
					int currentIndex = 0;
					// The tokenizer returns each "?" as its own token, so placeholders can be
					// counted. For example, "SELECT * FROM t WHERE a = ? AND b IN (?)" splits into
					// "SELECT * FROM t WHERE a = ", "?", " AND b IN (", "?", ")".
					StringTokenizer tokenizer = new StringTokenizer(sql, "?", true);
					
					while (tokenizer.hasMoreTokens())
					{
						String token = tokenizer.nextToken();
						// The text that opens an IN clause marks it. Once found is set it stays
						// true for every later token.
						if (IN_CLAUSE.matcher(token).find())
						{
							found = true;
							newSql.append(token);
						}
						else if (token.equals("?") && updated == false)
						{
							// This counts placeholders against the index of the matching entry in
							// params, which assumes params lists the placeholders in the order
							// they appear in the SQL. Placeholders before the target are copied
							// unchanged.
							if (currentIndex != i)
							{
								newSql.append(token);
								currentIndex++;
							}
							else if (currentIndex == i && found == true)
							{	
								// Array.getLength requires inParamValue to be an array. For a
								// value of length 3 the single "?" becomes "?,?,?", so "b IN (?)"
								// turns into "b IN (?,?,?)". An empty array leaves nothing between
								// the parentheses.
								int length = Array.getLength(inParamValue);
								for (int j=0; j < length; j++)
								{
									if (j!=0) newSql.append(",");
									newSql.append("?");
								}
								updated = true;
							} 
							else
							{
								// When the target placeholder is reached before any IN text, it is
								// not copied and no expansion takes place.
								updated = true;
							}	
						} 
						else
						{
							// After the expansion, updated is true, so every later "?" falls
							// through to here and is copied unchanged.
							newSql.append(token);
						}
					}
				}
			}
			
			// No IN parameter matched inParamName, so the SQL is prepared as is.
			if (newSql == null)
				newSql = new StringBuffer(sql);
					
			ps = c.prepareStatement(newSql.toString());
			return ps;
		}
		
		
		public boolean containsInClause()
		{
			// This is true as soon as any parameter is marked as an IN clause parameter.
			boolean inClause = false;
			if (params != null && !params.isEmpty())
			{
				Iterator iter = params.iterator();
				SQLParam param = null;
				while (!inClause && iter.hasNext())
				{
					param = (SQLParam)iter.next();
					if (param.inClause == true)
					{
						inClause = true;
					}
				}
			}
			return inClause;
		}
	}

	/**
	 * This class is an extension to the SQL parser utility class
	 * in order to handle the generation of callable statements.
	 */
	public class CallableStatementHandler extends SQL
	{
		public PreparedStatement getStatement(Connection c) throws SQLException
		{
			CallableStatement cs = null;
			if (sql != null)
			{
				cs = c.prepareCall(sql);
			}
			else
			{
				AdapterException ae = new AdapterException();
				ae.setMessage(11258, new Object[] { "fill", destinationId });
				throw ae;
			}
			
			return cs;
		}
		
		/**
		 * This method tells whether or not there are output 
		 * parameters on this procedure call.
		 */
		public boolean hasOutputParameters()
		{
			boolean hasOutputParameters = false;
			if (params != null)
			{
				// The loop stops at the first output parameter found.
				for (int i=0; i < params.size() && hasOutputParameters == false; i++)
				{
					SQLParam param = (SQLParam)params.get(i);
					if (param.isOutputParam() == true)
						hasOutputParameters = true;
				}
			}
			return hasOutputParameters;
		}

		/**
		 * This method is called if this call has output parameters after
		 * it has been executed.  This method will process those output
		 * parameters so that they can be used to populate the property fill.
		 */
		public void processOutputParameters(Statement statement, BeanProxy proxy) throws SQLException
		{
			CallableStatement cs = (CallableStatement)statement;
			for (int i=0; i < params.size(); i++)
			{
				SQLParam param = (SQLParam)params.get(i);
				if (param.isOutputParam() == true)
				{
					String name = param.getName();
					// JDBC parameter indexes start at 1, so entry i of params is read from index
					// i+1. This relies on params having one entry per "?" in the call, in the same
					// order.
					Object value = cs.getObject(i+1);
					proxy.setValue(name, value);
				}
			}
		}
	}
}
