package flex.data.config;

/**
 * A stored procedure call registered under a query name, such as a named fill or count.
 */
public class NamedSQLProcedureSettings
{
    /**
     * Both fields are final and set only by the constructor, so the name and procedure pair cannot
     * change once built. Neither is checked for null.
     */
    private final String name;
    private final SQLProcedureSettings procedureSettings;

    /**
     * Creates the settings for the given query name and procedure.
     */
    public NamedSQLProcedureSettings(String name, SQLProcedureSettings procedureSettings)
    {
        this.name = name;
        this.procedureSettings = procedureSettings;
    }

    /**
     * Returns the query name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the procedure called for the query.
     */
    public SQLProcedureSettings getProcedureSettings()
    {
        return procedureSettings;
    }
}
