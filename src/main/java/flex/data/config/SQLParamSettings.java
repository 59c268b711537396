package flex.data.config;

/**
 * One stored procedure parameter: the item property that supplies or receives
 * its value, and its type (INPUT, OUTPUT or INOUT; INPUT when not set).
 */
public class SQLParamSettings
{
    private String propertyValue;
    /**
     * Null stands for INPUT, as the class comment says. The string is stored as given, with no
     * case folding and no check against INPUT, OUTPUT or INOUT.
     */
    private String type;

    /**
     * Returns the name of the property bound to the parameter.
     */
    public String getPropertyValue()
    {
        return propertyValue;
    }

    /**
     * Sets the name of the property bound to the parameter.
     */
    public void setPropertyValue(String propertyValue)
    {
        this.propertyValue = propertyValue;
    }

    /**
     * Returns the parameter type, or null if none is set.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the parameter type: INPUT, OUTPUT or INOUT.
     */
    public void setType(String type)
    {
        this.type = type;
    }
}
