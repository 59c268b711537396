package flex.management.runtime.messaging.endpoints;

import java.io.IOException;
import java.util.Date;

/**
 * Defines the runtime monitoring and management interface for endpoints served by a socket
 * server, which push messages to their clients over the connections they hold.
 */
public interface ServerEndpointControlMBean extends EndpointControlMBean
{
    /**
     * Returns the number of messages pushed to clients since startup or the last reset.
     *
     * @return The push count.
     * @throws IOException Throws IOException.
     */
    Integer getPushCount() throws IOException;

    /**
     * Resets the push count to 0.
     *
     * @throws IOException Throws IOException.
     */
    void resetPushCount() throws IOException;

    /**
     * Returns the time of the last push, or null if there has been none.
     *
     * @return The last push time.
     * @throws IOException Throws IOException.
     */
    Date getLastPushTimestamp() throws IOException;
}
