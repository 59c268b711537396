package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The stored procedure of the SQL destination "sql-product": H2 runs it as
 * products_up_to(maxPrice) (see db/schema.sql).
 */
public class ProductProcedures
{
    /**
     * Returns the products that cost at most maxPrice, cheapest first.
     *
     * @param connection The caller's connection, passed by H2.
     * @param maxPrice The highest price.
     * @return The rows, with the column labels the destination's items use.
     * @throws SQLException if the query fails.
     */
    public static ResultSet productsUpTo(Connection connection, Double maxPrice) throws SQLException
    {
        // Quoted aliases keep the labels lower case. H2 folds unquoted names to upper case.
        PreparedStatement ps = connection.prepareStatement("SELECT id AS \"id\", name AS \"name\", category AS \"category\", price AS \"price\""
            + " FROM product WHERE price <= ? ORDER BY price");
        // A null maxPrice makes "price <= NULL" unknown for every row, so no rows return.
        ps.setObject(1, maxPrice);
        // The statement is left open, because closing it would close the result set H2 still
        // reads.
        return ps.executeQuery();
    }
}
