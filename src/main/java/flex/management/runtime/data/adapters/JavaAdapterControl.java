package flex.management.runtime.data.adapters;

import flex.data.adapters.JavaAdapter;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.ServiceAdapterControl;

/**
 * The management control of a <code>JavaAdapter</code>.
 */
public class JavaAdapterControl extends ServiceAdapterControl implements JavaAdapterControlMBean
{
    /**
     * The name getType reports, in place of ServiceAdapterControl's type.
     */
    private static final String TYPE = "JavaAdapter";

    /**
     * Constructs the control of a Java adapter.
     *
     * @param adapter the adapter
     * @param parent the parent control, that of the destination
     */
    public JavaAdapterControl(JavaAdapter adapter, BaseControl parent)
    {
        // This class adds no attributes. Everything is inherited from ServiceAdapterControl.
        super(adapter, parent);
    }

    /**
     * {@inheritDoc}
     */
    public String getType()
    {
        return TYPE;
    }
}
