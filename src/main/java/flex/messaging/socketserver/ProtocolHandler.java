package flex.messaging.socketserver;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Connection delegates data processing to a ProtocolHandler which is responsible for 
 * translating the raw bytes flowing in from the client into application-level messages.
 *
 * @param <S> The concrete ProtocolHandler type.
 * @param <O> The type of the listeners registered with this handler.
 * 
 * @see Connection
 */
public abstract class ProtocolHandler<S extends ProtocolHandler<S, O>,
                                      O extends ProtocolHandlerListener<S, O>>
{
    /**
     * The connection managed by this handler.
     */
    protected Connection connection;

    /**
     * Creates a ProtocolHandler to handle incoming data for the specified Connection.
     * 
     * @param connection The Connection associated with this ProtocolHandler.
     */
    public ProtocolHandler(Connection connection)
    {
        // Stored as given. SSLConnectionFactory builds the handler before calling
        // setProtocolHandler, so at this point the connection does not yet refer to this handler.
        this.connection = connection;
    }

    /**
     * Returns the managed connection for this ProtocolHandler.
     * 
     * @return The managed connection for this ProtocolHandler.
     */
    public Connection getConnection()
    {
        return connection;
    }
    
    /**
     * This list is managed as a copy-on-write list to gracefully handle concurrent Connection lifecycle events.
     */
    protected final CopyOnWriteArrayList<O> listeners = new CopyOnWriteArrayList<O>();
    
    /**
     * Add a listener for this ProtocolHandler.
     * 
     * @param listener The listener to add.
     */
    public void addListener(O listener)
    {
        // addIfAbsent keeps a listener from being notified twice for one event.
        listeners.addIfAbsent(listener);
    }

    /**
     * Remove a listener from this ProtocolHandler.
     * 
     * @param listener The listener to remove.
     */
    public void removeListener(O listener)
    {
        listeners.remove(listener);
    }
    
    /**
     * Indicates that data is available to be read within the specified byte buffer.
     * 
     * @param input The byte buffer to read data from.
     */
    public void doRead(ByteBuffer input)
    {
    }

    /**
     * Indicates that data can be written for this connection to the specified byte buffer.
     * 
     * @param output The byte buffer to write data to.
     */
    public void doWrite(ByteBuffer output)
    {
    }

    /**
     * Indicates that this connection has timed out.
     */
    public void timedOut()
    {
    }

    /**
     * Indicates that a write has completed.
     */
    public void writeComplete()
    {
    }

    /**
     * Indicates that this connection has been closed.
     */
    public void closed()
    {
        if (!listeners.isEmpty())
        {
            // Iterates a snapshot, so listeners added or removed during dispatch do not affect
            // this pass and cause no ConcurrentModificationException.
            for (O listener : listeners) {
                listener.protocolHandlerClosed(getThis());
            }
        }
    }

    /**
     * Indicates that this connection has been connected.
     */
    public void connected()
    {
        if (!listeners.isEmpty())
        {
            for (O listener : listeners) {
                listener.protocolHandlerConnected(getThis());
            }
        }
    }
    
    /**
     * Indicates that this connection has been established.
     */
    public void connectionEstablished()
    {
        for (O listener : listeners) {
            listener.protocolHandlerConnectionEstablished(getThis());
        }
    }
    
    /**
     * Indicates that this connection failed.
     * 
     * @param t The cause of the connection failure.
     */
    public void connectionFailed(Exception t)
    {
        for (O listener : listeners) {
            // Here and in the other dispatch methods, a listener that throws stops dispatch to the
            // listeners after it, and the exception propagates to the caller.
            listener.protocolHandlerConnectionFailed(getThis(), t);
        }
    }
    


    /**
     * Returns this ProtocolHandler cast to the appropriate generic type to facilitate creating application listener generics.
     * This works to create a typed reference to a "this" object that can be leveraged when dispatching events to 
     * listeners with parameterized methods. Otherwise the listener methods would need to accept Object instead of S which
     * removes the benefit of parameterizing the listener.
     * 
     * @return This ProtocolHandler cast to the appropriate generic type to facilitate creating application listener generics.
     */
    protected abstract S getThis();
}
