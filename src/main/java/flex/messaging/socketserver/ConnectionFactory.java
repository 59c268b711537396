package flex.messaging.socketserver;

import flex.messaging.ssl.SSLContextBuilder;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * This is a service class that simply returns a new connection instance 
 * based on the arguments passed to it.
 */
public class ConnectionFactory
{
    public Connection getInstance(SocketChannel clientSocketChannel, SelectionKey key, BaseReactor reactor, ByteBufferManager byteBufferManager,
            int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext, SSLContextBuilder sslContextBuilder, ProtocolHandlerFactory<?, ?> protocolHandlerFactory )
    {
        // The connection is built before its protocol handler because the factory needs the
        // connection to create the handler.
        Connection conn = new Connection(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory);
        ProtocolHandler<?,?> protocolHandler = protocolHandlerFactory.getProtocolHandler(conn);
        // Set before returning so callers never receive a connection without a handler.
        conn.setProtocolHandler(protocolHandler);
        return conn;
    }
}
