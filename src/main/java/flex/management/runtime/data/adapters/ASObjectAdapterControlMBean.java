package flex.management.runtime.data.adapters;

/**
 * The management interface of an <code>ASObjectAdapter</code>.
 */
public interface ASObjectAdapterControlMBean extends JavaAdapterControlMBean
{
}
