package flex.management.runtime.messaging.endpoints;

import java.io.IOException;

/**
 * Defines the runtime monitoring and management interface for managed RTMP endpoints.
 */
public interface RTMPEndpointControlMBean extends ServerEndpointControlMBean
{
    /**
     * Returns the number of messages pushed to the endpoint's RTMP clients.
     *
     * @return The push count.
     * @throws IOException Throws IOException.
     */
    Integer getPushCount() throws IOException;
}
