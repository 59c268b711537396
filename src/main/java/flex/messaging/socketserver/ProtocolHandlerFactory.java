package flex.messaging.socketserver;

/**
 * The interface implemented by factories that the Connection can use
 * to create the ProtocolHandler it delegates to for data processing.
 *
 *
 * @param <S> The type used for the ProtocolHandler's generic argument.
 * @param <O> The type used for the listeners' generic argument.
 */
public interface ProtocolHandlerFactory<S extends ProtocolHandler<S, O>,
                                        O extends ProtocolHandlerListener<S, O>>
{
    /**
     * The server calls this method on the ProtocolHandlerFactory when it creates a new Connection to create a ProtocolHandler
     * that the Connection delegates processing to.
     * 
     * @param connection The new Connection created; an implementation should create a ProtocolHandler properly initialized for this Connection.
     * 
     * @return A ProtocolHandler properly initialized for the specified connection.
     */
    ProtocolHandler<S, O> getProtocolHandler(Connection connection);
}
