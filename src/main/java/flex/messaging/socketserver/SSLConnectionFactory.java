/*
 * Builds SSL-wrapped connections for accepted channels and pairs each one with a protocol handler
 * made by the supplied factory, so the connection and handler refer to each other.
 */
package flex.messaging.socketserver;

import flex.messaging.ssl.SSLContextBuilder;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

/**
 * Implementation of a ConnectionFactory that creates SSLConnections instead of plain connections.
 */
public class SSLConnectionFactory extends ConnectionFactory
{
    @Override
    public SSLConnection getInstance(SocketChannel clientSocketChannel, SelectionKey key, BaseReactor reactor, ByteBufferManager byteBufferManager,
              int readBufferSize, int writeBufferSize, String logCategory, SSLContext sslContext, SSLContextBuilder sslContextBuilder, ProtocolHandlerFactory<?, ?> protocolHandlerFactory)
    {
        SSLConnection conn = new SSLConnection(clientSocketChannel, key, reactor, byteBufferManager, readBufferSize, writeBufferSize, logCategory, sslContext, sslContextBuilder);
        // The handler factory receives the connection before any handler is attached to it.
        ProtocolHandler<?, ?> handler = protocolHandlerFactory.getProtocolHandler(conn);
        // Attaching the handler here completes the two-way link before the connection is returned.
        conn.setProtocolHandler(handler);
        return conn;
    }
}
