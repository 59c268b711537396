package flex.messaging.socketserver;

/**
 * The interface implemented by listeners that can be registered to receive
 * notifications about Connections and their associated ProtocolHandlers.
 * 
 * Because this is being used with a listener list, it must implement these methods as lightweight as possible.  Specifically it must be
 * careful about what it does in these handlers - e.g. it shouldn't wait for writes
 * 
 * @param <S> The ProtocolHandler type that dispatches notifications.
 * @param <O> The listener type.
 */
public interface ProtocolHandlerListener<S extends ProtocolHandler<S, O>, O extends ProtocolHandlerListener<S, O>> {
    
    /**
     * Notifies a listener that the ProtocolHandler has closed.
     *
     * @param protocolHandler The ProtocolHandler that notified the listener.
     */
    void protocolHandlerClosed(S protocolHandler);
    
    /**
     * Notifies a listener that the ProtocolHandler has connected.
     * 
     * @param protocolHandler The ProtocolHandler that notified the listener.
     */
    void protocolHandlerConnected(S protocolHandler);
    
    /**
     * Notifies a listener that the connection for the ProtocolHandler has been established.
     * 
     * @param protocolHandler The ProtocolHandler that notified the listener.
     */
    void protocolHandlerConnectionEstablished(S protocolHandler);
    
    /**
     * Notifies a listener that the connection for the ProtocolHandler failed.
     * 
     * @param protocolHandler The ProtocolHandler that notified the listener.
     * @param t The exception that occurred.
     */
    void protocolHandlerConnectionFailed(S protocolHandler, Exception t);
}
