package flex.management.runtime.messaging.endpoints;

/**
 * Defines the runtime monitoring and management interface for managed streaming NIO HTTP
 * endpoints.
 */
public interface StreamingNIOHTTPEndpointControlMBean extends ServerEndpointControlMBean
{
}
