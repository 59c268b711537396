package flex.management.runtime.data;

import flex.management.runtime.messaging.MessageDestinationControlMBean;

/**
 * The management interface of a <code>DataDestination</code>.
 */
public interface DataDestinationControlMBean extends MessageDestinationControlMBean
{
}
