package flex.management.runtime.data;

import flex.management.runtime.messaging.services.MessageServiceControlMBean;

/**
 * The management interface of a <code>DataService</code>.
 */
public interface DataServiceControlMBean extends MessageServiceControlMBean
{
}
