package flex.management.runtime.data;

import flex.data.DataDestination;
import flex.management.BaseControl;
import flex.management.runtime.messaging.MessageDestinationControl;

/**
 * The management control of a <code>DataDestination</code>.
 */
public class DataDestinationControl extends MessageDestinationControl implements DataDestinationControlMBean
{
    /**
     * The name getType reports. It replaces the type the MessageDestinationControl parent would
     * give.
     */
    private static final String TYPE = "DataDestination";

    /**
     * Constructs the control of a data destination.
     *
     * @param destination the data destination
     * @param parent the parent control, that of the data service
     */
    public DataDestinationControl(DataDestination destination, BaseControl parent)
    {
        // All attributes come from MessageDestinationControl. Only the type differs.
        super(destination, parent);
    }

    /**
     * {@inheritDoc}
     */
    public String getType()
    {
        return TYPE;
    }
}
