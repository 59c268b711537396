package flex.data.assemblers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Supplies the JDBC connections on which SQLAssembler runs its statements.
 */
public abstract class AbstractConnectionHelper
{
    /**
     * Returns a new connection; the caller closes it.
     *
     * @throws SQLException if the database refuses the connection.
     */
    public abstract Connection getConnection() throws SQLException;

    /**
     * Closes the statement and then the connection, either of which may be null, ignoring
     * errors from close().
     */
    public static void closeConnection(PreparedStatement ps, Connection c)
    {
        // The statement is closed first, while its connection is still open.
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
        // This runs even when closing the statement failed, so the connection is still closed.
        if (c != null)
        {
            try
            {
                c.close();
            }
            catch (Throwable t)
            {
                // ignore underlying close() exceptions
            }
        }
    }
}
