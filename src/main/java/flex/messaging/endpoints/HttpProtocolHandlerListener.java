package flex.messaging.endpoints;

import flex.messaging.io.http.HttpRequest;
import flex.messaging.socketserver.ProtocolHandlerListener;

/**
 * Listener for the events of an <code>HttpProtocolHandler</code>: the connection events of every
 * protocol handler plus the outcome of each response.
 */
public interface HttpProtocolHandlerListener extends ProtocolHandlerListener<HttpProtocolHandler, HttpProtocolHandlerListener>
{
    /**
     * Notifies the listener that the response to a request could not be delivered, because the
     * connection closed or failed before it was written completely.
     *
     * @param protocolHandler The handler that notified the listener.
     * @param request The request whose response failed.
     * @param reason The cause of the failure.
     */
    void responseFailed(HttpProtocolHandler protocolHandler, HttpRequest request, Exception reason);

    /**
     * Notifies the listener that the response to a request has been written completely.
     *
     * @param protocolHandler The handler that notified the listener.
     * @param request The request whose response was written.
     */
    void responseSucceeded(HttpProtocolHandler protocolHandler, HttpRequest request);
}
