package flex.data.assemblers;

import flex.data.adapters.AdapterException;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Turns the named parameter tokens of configured SQL into JDBC placeholders.
 * A parameter is written as #name# and becomes "?"; the value of the property
 * "name" of the item (or of the parameter object of a fill or count) is bound
 * to it. #_PREV.name# (or #_PREV(name)#) takes the property from the previous
 * version of an updated item. A literal "?" is not allowed in configured SQL,
 * since the placeholders must match the parameter list one to one.
 */
public class SQLParamReplacementUtil
{
    //--------------------------------------------------------------------------
    //
    // Constants
    //
    //--------------------------------------------------------------------------

    /** The character that opens and closes a parameter token. */
    private static final char TOKEN_DELIMITER = '#';

    /** The prefix of parameters read from the previous version of an item. */
    private static final String PREVIOUS_PREFIX = "_PREV";

    private static final Pattern NAME = Pattern.compile("[A-Za-z_$][\\w$]*");
    private static final Pattern PREVIOUS_NAME = Pattern.compile("_PREV(\\.[A-Za-z_$][\\w$]*|\\([A-Za-z_$][\\w$]*\\))");

    /**
     * Matches the text before a placeholder that makes it the list of an IN clause, the same
     * text that SQLFactory.PreparedStatementHandler looks for when it expands the list.
     */
    private static final Pattern IN_CLAUSE = Pattern.compile(SQLFactory.IN_CLAUSE.pattern() + "\\s*$", SQLFactory.IN_CLAUSE.flags());

    private SQLParamReplacementUtil()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Public Static Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Replaces every #name# token of the SQL with "?" and adds one input SQLParam per token to
     * outParams, in the order of the tokens.
     *
     * @param destinationId The destination id, used in error messages.
     * @param operation The operation the SQL is for, used in error messages.
     * @param sql The configured SQL.
     * @param outParams The list that receives the SQLParams.
     * @return The SQL with JDBC placeholders.
     * @throws AdapterException 11260 if the SQL holds a "?", 11261 if a token is not closed or
     *         does not hold a property name.
     */
    public static String replaceAllParamsInSQL(String destinationId, String operation, String sql, List outParams)
    {
        StringBuffer result = new StringBuffer(sql.length());
        // Start of the text since the last placeholder, checked for an IN clause.
        int segmentStart = 0;
        int i = 0;
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (c == '?')
            {
                AdapterException ae = new AdapterException();
                ae.setMessage(SQLAssemblerConstants.QUESTION_IN_SQL_DEFINITION, new Object[] { operation, destinationId });
                throw ae;
            }
            if (c != TOKEN_DELIMITER)
            {
                result.append(c);
                i++;
                continue;
            }

            int end = sql.indexOf(TOKEN_DELIMITER, i + 1);
            if (end == -1)
                throwTokenMismatch(sql.substring(i), operation, destinationId);
            String token = sql.substring(i, end + 1);

            SQLParam param = new SQLParam(toParamName(token.substring(1, token.length() - 1).trim(), token, operation, destinationId), true, false);
            param.inClause = IN_CLAUSE.matcher(result.substring(segmentStart)).find();
            outParams.add(param);
            result.append('?');
            segmentStart = result.length();
            i = end + 1;
        }
        return result.toString();
    }

    /**
     * Adds the SQLParam for one stored procedure parameter to outParams.
     *
     * @param outParams The list that receives the SQLParam.
     * @param propertyValue The property bound to the parameter, written as name or #name#.
     * @param type INPUT, OUTPUT or INOUT, ignoring case; null means INPUT.
     * @param procedureName The procedure name, used in error messages.
     * @param destinationId The destination id, used in error messages.
     * @throws AdapterException 11261 if the property is not a property name, 11265 if the type is
     *         unknown.
     */
    public static void replaceParam(List outParams, String propertyValue, String type, String procedureName, String destinationId)
    {
        String name = propertyValue.trim();
        if (name.length() > 0 && name.charAt(0) == TOKEN_DELIMITER)
        {
            if (name.length() < 2 || name.charAt(name.length() - 1) != TOKEN_DELIMITER)
                throwTokenMismatch(propertyValue, procedureName, destinationId);
            name = name.substring(1, name.length() - 1).trim();
        }
        name = toParamName(name, propertyValue, procedureName, destinationId);

        boolean input;
        boolean output;
        if (type == null || type.equalsIgnoreCase("INPUT"))
        {
            input = true;
            output = false;
        }
        else if (type.equalsIgnoreCase("OUTPUT"))
        {
            input = false;
            output = true;
        }
        else if (type.equalsIgnoreCase("INOUT"))
        {
            input = true;
            output = true;
        }
        else
        {
            AdapterException ae = new AdapterException();
            ae.setMessage(SQLAssemblerConstants.INVALID_PROCEDURE_TYPE, new Object[] { type, procedureName, destinationId });
            throw ae;
        }
        outParams.add(new SQLParam(name, input, output));
    }

    //--------------------------------------------------------------------------
    //
    // Private Static Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Checks the name inside a token and returns it as SQLParam name; _PREV(name) becomes
     * _PREV.name, the form SQLAssembler strips back to the property name.
     */
    private static String toParamName(String name, String token, String context, String destinationId)
    {
        if (name.startsWith(PREVIOUS_PREFIX))
        {
            if (!PREVIOUS_NAME.matcher(name).matches())
                throwTokenMismatch(token, context, destinationId);
            String property = name.substring(PREVIOUS_PREFIX.length() + 1);
            if (property.endsWith(")"))
                property = property.substring(0, property.length() - 1);
            return PREVIOUS_PREFIX + "." + property;
        }
        if (!NAME.matcher(name).matches())
            throwTokenMismatch(token, context, destinationId);
        return name;
    }

    private static void throwTokenMismatch(String token, String context, String destinationId)
    {
        AdapterException ae = new AdapterException();
        ae.setMessage(SQLAssemblerConstants.TOKEN_MISMATCH_IN_SQL_DEFINITION, new Object[] { token, context, destinationId });
        throw ae;
    }
}
