package flex.management.runtime.data;

import flex.data.DataService;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.MessageServiceControl;

/**
 * The management control of a <code>DataService</code>.
 */
public class DataServiceControl extends MessageServiceControl implements DataServiceControlMBean
{
    /**
     * The name getType reports for this control, in place of MessageServiceControl's.
     */
    private static final String TYPE = "DataService";

    /**
     * Constructs the control of a data service.
     *
     * @param service the data service
     * @param parent the parent control, that of the message broker
     */
    public DataServiceControl(DataService service, BaseControl parent)
    {
        // This class adds no attributes of its own. Only the type differs.
        super(service, parent);
    }

    /**
     * {@inheritDoc}
     */
    public String getType()
    {
        return TYPE;
    }
}
