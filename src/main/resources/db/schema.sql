-- Tables of the SQL destination "sql-product" (flex.data.assemblers.SQLAssembler).
-- Run by the url's INIT on every connection, so each statement only creates what is missing;
-- the rows go in once, with the table.
CREATE TABLE IF NOT EXISTS product (
    id INT PRIMARY KEY,
    name VARCHAR(60) NOT NULL,
    category VARCHAR(30),
    price DOUBLE PRECISION
) AS SELECT * FROM (VALUES
    (1, 'Desk', 'Furniture', 120.0),
    (2, 'Chair', 'Furniture', 45.5),
    (3, 'Lamp', 'Lighting', 19.9)
);

-- New ids for created rows (the destination's id-query).
CREATE SEQUENCE IF NOT EXISTS product_seq AS INT START WITH 100;

-- The stored procedure: H2 runs a static Java method.
CREATE ALIAS IF NOT EXISTS products_up_to FOR "example.ProductProcedures.productsUpTo";
