package flex.management.runtime.messaging.services;

/**
 * GatewayService MBean interface.
 * 
 */

public interface GatewayServiceControlMBean extends ServiceControlMBean
{

}
