package flex.management.runtime.messaging.endpoints;

/**
 * Defines the runtime monitoring and management interface for managed RTMP endpoints; the push
 * figures come from ServerEndpointControlMBean.
 */
public interface RTMPEndpointControlMBean extends ServerEndpointControlMBean
{
}
