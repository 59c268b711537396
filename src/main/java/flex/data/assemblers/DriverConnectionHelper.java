package flex.data.assemblers;

import flex.data.config.DatabaseDriverSettings;
import flex.messaging.config.ConfigurationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections through DriverManager with the configured driver class, url,
 * user, password and login timeout. The driver class is loaded when the helper is
 * created, so a missing driver is reported with the configuration.
 */
public class DriverConnectionHelper extends AbstractConnectionHelper
{
    private final DatabaseDriverSettings settings;

    /**
     * Creates a helper for the given settings and loads the driver class.
     *
     * @throws ConfigurationException 11250 if the driver class cannot be loaded.
     */
    public DriverConnectionHelper(DatabaseDriverSettings settings)
    {
        this.settings = settings;
        try
        {
            // Loading the class runs its static initializer, where JDBC drivers register
            // themselves with DriverManager.
            Class.forName(settings.getDriverClass());
        }
        catch (ClassNotFoundException cnfe)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(SQLAssemblerConstants.DRIVER_CLASS_NOT_FOUND, new Object[] { settings.getDriverClass() });
            ce.setRootCause(cnfe);
            throw ce;
        }
    }

    /**
     * Opens a new connection to the configured url.
     */
    public Connection getConnection() throws SQLException
    {
        // A new Properties per call; user and password are passed only when they are configured.
        Properties info = new Properties();
        if (settings.getUser() != null)
            info.setProperty("user", settings.getUser());
        if (settings.getPassword() != null)
            info.setProperty("password", settings.getPassword());
        // DriverManager holds a single timeout for all drivers.
        DriverManager.setLoginTimeout(settings.getLoginTimeout());
        // The login timeout set just above is global and may be changed by another helper before
        // this call uses it.
        return DriverManager.getConnection(settings.getUrl(), info);
    }
}
