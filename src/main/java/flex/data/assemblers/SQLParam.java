package flex.data.assemblers;

/**
 * One "?" placeholder of a SQL statement or procedure call: the name of the
 * property that supplies or receives its value, and how it is used.
 * A name starting with "_PREV" and one separator character, such as
 * "_PREV.version", is read from the previous version of an updated item.
 */
public class SQLParam
{
    /**
     * The name of the property bound to the placeholder.
     */
    public String name;

    /**
     * True when the placeholder is the list of an IN clause, as in "id IN (#ids#)",
     * so that an array value is expanded to one placeholder per element.
     */
    public boolean inClause;

    /**
     * Fixed at construction, unlike the public name and inClause.
     */
    private final boolean input;
    private final boolean output;

    /**
     * Creates a parameter for the named property.
     *
     * @param name The property name.
     * @param input Whether a value is bound to the placeholder.
     * @param output Whether the placeholder returns a value (procedure calls only).
     */
    public SQLParam(String name, boolean input, boolean output)
    {
        this.name = name;
        this.input = input;
        this.output = output;
    }

    /**
     * Returns the property name.
     */
    public String getName()
    {
        // For a previous-version parameter this is the full "_PREV.name" form, not the bare
        // property name.
        return name;
    }

    /**
     * Returns whether a value is bound to the placeholder.
     */
    public boolean isInputParam()
    {
        return input;
    }

    /**
     * Returns whether the placeholder returns a value.
     */
    public boolean isOutputParam()
    {
        return output;
    }
}
