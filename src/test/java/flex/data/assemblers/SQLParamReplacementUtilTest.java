/*
 * Tests SQLParamReplacementUtil by running configured SQL through replaceAllParamsInSQL and
 * replaceParam, then checking the rewritten SQL, the SQLParams collected in the shared params list
 * and the error numbers thrown. One test also passes the result through SQLFactory with a proxied
 * JDBC Connection to see an IN list expanded. JUnit creates a new instance for each test method,
 * so every test starts with an empty list.
 */
package flex.data.assemblers;

import flex.messaging.MessageException;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SQLParamReplacementUtilTest
{
    /**
     * Collects the SQLParams from all calls within one test, so param(i) counts across calls;
     * procedureParamTypes reads index 0 and index 1 from two separate replaceParam calls.
     */
    private final List params = new ArrayList();

    private String replace(String sql)
    {
        return SQLParamReplacementUtil.replaceAllParamsInSQL("dest", "fill", sql, params);
    }

    private SQLParam param(int i)
    {
        return (SQLParam) params.get(i);
    }

    /**
     * Passes only if replace throws a MessageException with this number; the AssertionError from
     * fail is not a MessageException, so it escapes the catch.
     */
    private void assertError(int number, String sql)
    {
        try
        {
            replace(sql);
            fail("expected error " + number + " for " + sql);
        }
        catch (MessageException e)
        {
            assertEquals(number, e.getNumber());
        }
    }

    @Test
    public void tokensBecomePlaceholdersInOrder()
    {
        assertEquals("SELECT * FROM emp WHERE dept = ? AND name = ?", replace("SELECT * FROM emp WHERE dept = #dept# AND name = #name#"));
        assertEquals(2, params.size());
        assertEquals("dept", param(0).getName());
        assertEquals("name", param(1).getName());
        assertTrue(param(1).isInputParam());
        assertFalse(param(1).inClause);
    }

    @Test
    public void inClauseIsMarkedOnlyForTheListParameter()
    {
        assertEquals("SELECT * FROM emp WHERE id IN (?) AND a = ?", replace("SELECT * FROM emp WHERE id IN (#ids#) AND a = #a#"));
        assertTrue(param(0).inClause);
        assertFalse(param(1).inClause);
    }

    @Test
    public void inClauseInAnyCaseOrWithoutSpaceIsExpanded() throws Exception
    {
        final String[] prepared = new String[1];
        // The proxy stores the first argument of each call as the prepared SQL text and returns
        // null, so only the SQL that getStatement builds is checked.
        Connection c = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
                (proxy, method, args) -> { prepared[0] = (String) args[0]; return null; });
        SQLFactory.SQL sql = new SQLFactory().generateFillSqlStructure("SELECT * FROM emp WHERE a = #a# AND id In(#ids#)");
        assertTrue(((SQLParam) sql.params.get(1)).inClause);
        ((SQLFactory.PreparedStatementHandler) sql).getStatement(c, "ids", new Object[] { 1, 2 });
        // Two values make "(?)" become "(?,?)", while the mixed-case "In" and the missing space
        // stay as written.
        assertEquals("SELECT * FROM emp WHERE a = ? AND id In(?,?)", prepared[0]);
    }

    @Test
    public void previousVersionTokenKeepsPrefixAndOneSeparator()
    {
        // #_PREV(name)# is the third token, so it is at index 2; both previous-version forms
        // become _PREV.name.
        replace("UPDATE emp SET name = #name# WHERE id = #id# AND name = #_PREV(name)# AND v = #_PREV.v#");
        assertEquals("_PREV.name", param(2).getName());
        // SQLAssembler drops the prefix and the one character after it.
        assertEquals("name", param(2).getName().substring("_PREV".length() + 1));
        assertEquals("_PREV.v", param(3).getName());
    }

    @Test
    public void literalQuestionMarkIsRejected()
    {
        assertError(11260, "SELECT * FROM emp WHERE id = ?");
    }

    @Test
    public void malformedTokensAreRejected()
    {
        // "#id" is never closed, "##" leaves an empty name, and "a b" keeps its inner space after
        // trim, so it fails the name pattern.
        assertError(11261, "SELECT * FROM emp WHERE id = #id");
        assertError(11261, "SELECT * FROM emp WHERE id = ##");
        assertError(11261, "SELECT * FROM emp WHERE a = #a b#");
    }

    @Test
    public void procedureParamTypes()
    {
        // "output" matches OUTPUT ignoring case; the null type on the next call means input only.
        SQLParamReplacementUtil.replaceParam(params, "total", "output", "p", "dest");
        SQLParamReplacementUtil.replaceParam(params, "#id#", null, "p", "dest");
        assertTrue(param(0).isOutputParam());
        assertFalse(param(0).isInputParam());
        assertEquals("id", param(1).getName());
        assertTrue(param(1).isInputParam());
        try
        {
            SQLParamReplacementUtil.replaceParam(params, "x", "sideways", "p", "dest");
            fail();
        }
        catch (MessageException e)
        {
            assertEquals(11265, e.getNumber());
        }
    }
}
