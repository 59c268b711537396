package flex.management.runtime.data.adapters;

import flex.management.runtime.messaging.services.ServiceAdapterControlMBean;

/**
 * The management interface of a <code>JavaAdapter</code>.
 */
public interface JavaAdapterControlMBean extends ServiceAdapterControlMBean
{
}
