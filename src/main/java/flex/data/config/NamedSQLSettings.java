package flex.data.config;

/**
 * A SQL statement registered under a query name, such as a named fill or count.
 */
public class NamedSQLSettings
{
    private final String name;
    /**
     * The statement is held as given; any #name# tokens in it are not touched here. Null is not
     * checked.
     */
    private final String sql;

    /**
     * Creates the settings for the given query name and SQL statement.
     */
    public NamedSQLSettings(String name, String sql)
    {
        this.name = name;
        this.sql = sql;
    }

    /**
     * Returns the query name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the SQL statement, which may hold #name# parameter tokens.
     */
    public String getSQL()
    {
        return sql;
    }
}
