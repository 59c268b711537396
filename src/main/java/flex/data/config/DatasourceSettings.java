package flex.data.config;

/**
 * Settings for JDBC connections taken from a DataSource bound in JNDI.
 */
public class DatasourceSettings
{
    private String datasource;
    /**
     * The default of -1 keeps the DataSource's own timeout until a non-negative value is set. 0
     * counts as a real value here, not as unset.
     */
    private int loginTimeout = -1;

    /**
     * Returns the JNDI name of the DataSource.
     */
    public String getDatasource()
    {
        return datasource;
    }

    /**
     * Sets the JNDI name of the DataSource.
     */
    public void setDatasource(String datasource)
    {
        this.datasource = datasource;
    }

    /**
     * Returns the login timeout in seconds; a negative value leaves the
     * DataSource's own timeout in place.
     */
    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    /**
     * Sets the login timeout in seconds.
     */
    public void setLoginTimeout(int loginTimeout)
    {
        this.loginTimeout = loginTimeout;
    }
}
