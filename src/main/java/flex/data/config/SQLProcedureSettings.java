package flex.data.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored procedure: its name and its parameters in call order.
 */
public class SQLProcedureSettings
{
    private final String name;
    private final List procedureParamsSettings;

    /**
     * Creates the settings for the named procedure with the given list of
     * SQLParamSettings; a null list means the procedure takes no parameters.
     */
    public SQLProcedureSettings(String name, List procedureParamsSettings)
    {
        this.name = name;
        // Swapping null for an empty list lets callers loop over the parameters without a null
        // check. A list passed in is kept as is, not copied, so later changes to it show here.
        this.procedureParamsSettings = procedureParamsSettings != null ? procedureParamsSettings : new ArrayList();
    }

    /**
     * Returns the procedure name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the SQLParamSettings of the procedure's parameters in call order.
     */
    public List getProcedureParamsSettings()
    {
        return procedureParamsSettings;
    }
}
