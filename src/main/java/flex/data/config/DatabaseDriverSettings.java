package flex.data.config;

/**
 * Settings for JDBC connections opened directly through a driver: the driver
 * class, the database url, the login and the login timeout.
 */
public class DatabaseDriverSettings
{
    /**
     * The driver class and url start as null and get no default here. They must be set before a
     * connection can be opened from these settings.
     */
    private String driverClass;
    private String url;
    /**
     * The user and password may stay null; their getters report null as "none configured".
     */
    private String user;
    private String password;
    /**
     * Defaults to 0, not the -1 that DatasourceSettings uses to mean "leave the timeout as it is",
     * so the two classes do not share that convention.
     */
    private int loginTimeout;

    /**
     * Returns the class name of the JDBC driver.
     */
    public String getDriverClass()
    {
        return driverClass;
    }

    /**
     * Sets the class name of the JDBC driver.
     */
    public void setDriverClass(String driverClass)
    {
        this.driverClass = driverClass;
    }

    /**
     * Returns the JDBC url of the database.
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * Sets the JDBC url of the database.
     */
    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Returns the database user, or null if none is configured.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Sets the database user.
     */
    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Returns the password of the database user, or null if none is configured.
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the password of the database user.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Returns the login timeout in seconds.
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
