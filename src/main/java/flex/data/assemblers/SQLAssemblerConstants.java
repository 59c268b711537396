/*
 * Shared string constants and error codes for the SQL assembler: keys for destination
 * configuration properties, names of association types, and the numeric codes used when raising
 * exceptions.
 */
package flex.data.assemblers;

/**
 * SQL Assembler Constants needed for implementing the SQLAssembler.
 */
public interface SQLAssemblerConstants
{
	// Destination Configuration File Properties
	public static final String DATABASE = "database";
	public static final String DATASOURCE = "datasource";
	public static final String DRIVER_CLASS = "driver-class";
	public static final String DRIVER_URL = "url";
	public static final String DRIVER_USER = "username";
	public static final String DRIVER_PASSWORD = "password";
	public static final String LOGIN_TIMEOUT = "login-timeout";
	public static final String SQL = "sql"; 
	public static final String SQL_PROCEDURE = "procedure";
	public static final String COUNT = "count";
	public static final String CREATE_ITEM = "create-item";
	public static final String DELETE_ITEM = "delete-item";
	public static final String GET_ITEM = "get-item";
	public static final String FILL = "fill";
	public static final String ID_QUERY = "id-query";
	public static final String UPDATE_ITEM = "update-item";
	/**
	 * QUERY_NAME and PROCEDURE_NAME have the same value, so "name" is read as either a query name
	 * or a procedure name depending on the element that holds it.
	 */
	public static final String QUERY_NAME = "name";
	public static final String PROCEDURE_NAME = "name";
	public static final String PROCEDURE_PARAM = "procedure-param";
	public static final String PROPERTY_VALUE = "property-value";
	public static final String PROCEDURE_TYPE = "type";
	public static final String PAGE_QUERY = "page-query";
	public static final String METADATA = "metadata";

	// Association Types
	public static final String ONE_TO_MANY = "one-to-many";
	/**
	 * ONE_TO_MANY and ONE_TO_ONE use the same strings that HibernateType passes when it builds
	 * association settings.
	 */
	public static final String MANY_TO_MANY = "many-to-many";
    public static final String ONE_TO_ONE = "one-to-one";
    public static final String MANY_TO_ONE = "many-to-one";
    
	// Exception Error Codes
	public static final int DRIVER_CLASS_NOT_FOUND = 11250;
	/**
	 * Error codes run in sequence from 11250 to 11268; DESTINATION_ID_MUST_BE_SET is the one code
	 * that falls outside this range.
	 */
	public static final int DATASOURCE_NOT_FOUND = 11251;
    public static final int DATABASE_CONNECTION_INFO_UNAVAILABLE = 11252;
    public static final int ERROR_DATASOURCE_AND_DRIVER = 11253;
    public static final int MISSING_DATASOURCE_OR_DRIVER = 11254;
    public static final int MISSING_URL = 11255;    
    public static final int SQL_QUERY_ERROR = 11256;    
    public static final int NAMED_QUERY_UNDEFINED = 11257;    
    public static final int MISSING_SQL_DEFINITION = 11258;
    public static final int ERROR_SQL_AND_PROCEDURE = 11259;    
    public static final int QUESTION_IN_SQL_DEFINITION = 11260;      
    public static final int TOKEN_MISMATCH_IN_SQL_DEFINITION = 11261;   
    public static final int ERROR_JAVA_OR_ACTIONSCRIPT_RETURN = 11262;   
    public static final int FILL_COUNT_NAME_UNDEFINED = 11263;   
    public static final int PROCEDURE_NAME_UNDEFINED = 11264; 
    public static final int INVALID_PROCEDURE_TYPE = 11265;
    public static final int PROPERTY_VALUE_UNDEFINED = 11266;
    public static final int NO_ZERO_ARGS_METHOD_UNDEFINED = 11267;
    public static final int ASSOCIATIONS_NOT_ALLOWED = 11268;
    public static final int DESTINATION_ID_MUST_BE_SET = 11209;
}
