package flex.management.runtime.data.adapters;

import flex.data.adapters.ASObjectAdapter;
import flex.management.BaseControl;

/**
 * The management control of an <code>ASObjectAdapter</code>.
 */
public class ASObjectAdapterControl extends JavaAdapterControl implements ASObjectAdapterControlMBean
{
    /**
     * The name getType reports, in place of JavaAdapterControl's "JavaAdapter".
     */
    private static final String TYPE = "ASObjectAdapter";

    /**
     * Constructs the control of an ActionScript object adapter.
     *
     * @param adapter the adapter
     * @param parent the parent control, that of the destination
     */
    public ASObjectAdapterControl(ASObjectAdapter adapter, BaseControl parent)
    {
        // This class adds no attributes. Everything is inherited from JavaAdapterControl.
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
