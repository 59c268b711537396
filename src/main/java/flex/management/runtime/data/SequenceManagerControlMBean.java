package flex.management.runtime.data;

import flex.management.BaseControlMBean;

/**
 * The management interface of the <code>SequenceManager</code> of a data destination.
 */
public interface SequenceManagerControlMBean extends BaseControlMBean
{
}
