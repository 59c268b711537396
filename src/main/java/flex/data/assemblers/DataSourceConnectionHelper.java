package flex.data.assemblers;

import flex.data.adapters.AdapterException;
import flex.data.config.DatasourceSettings;

import java.sql.Connection;
import java.sql.SQLException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Takes connections from a DataSource looked up in JNDI by its configured name.
 * The lookup happens on the first connection and its result is kept.
 */
public class DataSourceConnectionHelper extends AbstractConnectionHelper
{
    private final DatasourceSettings settings;
    private DataSource dataSource;

    /**
     * Creates a helper for the DataSource named in the settings.
     */
    public DataSourceConnectionHelper(DatasourceSettings settings)
    {
        this.settings = settings;
    }

    /**
     * Returns a connection from the DataSource.
     *
     * @throws AdapterException 11251 if no DataSource is bound under the name.
     */
    public Connection getConnection() throws SQLException
    {
        return getDataSource().getConnection();
    }

    /**
     * Synchronized so that concurrent first calls do a single lookup and set the timeout once. The
     * field is only read under this lock.
     */
    private synchronized DataSource getDataSource() throws SQLException
    {
        if (dataSource == null)
        {
            String name = settings.getDatasource();
            Object found = null;
            // A failed lookup and a bound object that is not a DataSource raise the same error. In
            // the second case the root cause is null.
            NamingException cause = null;
            try
            {
                found = new InitialContext().lookup(name);
            }
            catch (NamingException ne)
            {
                cause = ne;
            }
            if (!(found instanceof DataSource))
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(SQLAssemblerConstants.DATASOURCE_NOT_FOUND, new Object[] { name });
                ae.setRootCause(cause);
                throw ae;
            }
            // Only a successful lookup is kept, so after a failure the next call looks the name up
            // again.
            dataSource = (DataSource) found;
            // A negative timeout leaves the DataSource's own setting alone. Zero is passed
            // through.
            if (settings.getLoginTimeout() >= 0)
                dataSource.setLoginTimeout(settings.getLoginTimeout());
        }
        return dataSource;
    }
}
