package flex.management.runtime.messaging.endpoints;

/**
 * Defines the runtime monitoring and management interface for managed streaming NIO AMF
 * endpoints.
 */
public interface StreamingNIOAMFEndpointControlMBean extends ServerEndpointControlMBean
{
}
