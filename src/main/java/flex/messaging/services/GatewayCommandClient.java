package flex.messaging.services;

import flex.messaging.MessageException;
import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.Connector;
import flex.messaging.socketserver.ProtocolHandlerFactory;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Blocking client for a gateway command connection. It acts as its own protocol handler factory
 * and sends one command at a time, waiting for each reply.
 */
public class GatewayCommandClient implements ProtocolHandlerFactory {

	public static final String AdobePatentID_P932 = "ExamplePatentID=\"P932\"";

	/**
	 * @exclude
	 * 
	 * @param remoteAddress
	 * @param connector
	 * @param serializationContext
	 * @param typeMarshaller
	 * @throws ExecutionException
	 * @throws InterruptedException 
	 */
	public GatewayCommandClient(InetSocketAddress remoteAddress, Connector connector, SerializationContext serializationContext, TypeMarshaller typeMarshaller) throws ExecutionException, InterruptedException {
		// Must be assigned before connecting, because the connector calls getProtocolHandler,
		// which reads these fields.
		this.serializationContext = serializationContext;
		this.typeMarshaller = typeMarshaller;
        
		Connector.ConnectFuture connectFuture = connector.connect(remoteAddress, this);
		// Blocks until the connection attempt completes. A failed connect surfaces as
		// ExecutionException from get().
		protocolHandler = (GatewayCommandClientAMFSocketProtocolHandler)connectFuture.get();	
	}
	
    /**
     * @exclude
     * 
     * Protocol handler for client command/control connections to the gateway. Used to initiate a 
     * connection to the gateway.
     */
    class GatewayCommandClientAMFSocketProtocolHandler extends AMFSocketProtocolHandler
    {
    	/**
    	 * @exclude
    	 * 
    	 * Latch for threads waiting for the protocol handler to receive a connected event.
    	 */
        public final CountDownLatch connectLatch = new CountDownLatch(1);
        
        /**
         * @exclude
         * @param connection The connection associated with this protocol handler.
         * @param serializationContext SerializationContext used for processing AMF3-Externalizeable objects.
         * @param typeMarshaller TypeMarshaller used for processing AMF3-Externalizeable objects.
         */
        public GatewayCommandClientAMFSocketProtocolHandler(Connection connection, SerializationContext serializationContext, TypeMarshaller typeMarshaller)
        {
            super(connection, serializationContext, typeMarshaller);
        }

        @Override
        public void closed()
        {
            super.closed();
            // Closing fails any request in flight. The failure is set before the latch is
            // released, so send sees it.
            failure = new MessageException("Connection closed.");
            // There may be no request in flight.
            if (requestLatch != null)
                requestLatch.countDown();
        }
        
        public void connected()
        {
            super.connected();
            connectLatch.countDown();
        }
        
        public void connectionFailed(Exception e)
        {
            super.connectionFailed(e);
            connectLatch.countDown();
            // Set before the request latch is released, so a waiting send throws with this cause.
            failure = e;
            if (requestLatch != null)
                requestLatch.countDown();
        }

        protected void processReceivedMessage(Message message)
        {
            // Stored before the countdown, so send reads it after await returns.
            reply = message;
            requestLatch.countDown();
        }
    }

	/**
	 * @exclude
	 */
	public void close() {
		protocolHandler.getConnection().close();
	}
	
	/**
	 * @exclude 
	 * 
	 * Sends a command message to the gateway and waits for the reply
	 * 
	 * @param message Command message to send to the gateway
	 * @return Reply message from the gateway
	 * @throws ExecutionException Thrown if an exception occurs during communication with the
	 * gateway.
	 * @throws InterruptedException Thrown if the thread is interrupted while waiting for a
	 * response.
	 */
	public Message send(Message message) throws ExecutionException, InterruptedException {
		// Reset for each call. The reply, failure and latch are single shared fields, so calls to
		// send must not overlap.
		reply = null;
		failure = null;
		requestLatch = new CountDownLatch(1);
		
		protocolHandler.send(message);
		
		// Waits with no timeout until a reply arrives or the connection closes or fails.
		requestLatch.await();
		requestLatch = null;
		
		// A reply takes precedence even if a failure was also recorded.
		if (reply != null)
			return reply;
		else
			throw new ExecutionException(failure);
	}
	
	/**
	 * @exclude
	 * 
	 * Creates the protocol handler.
	 * 
	 * @param connection Connection associated with this protocol handler
	 * @return Protocol handler
	 */
	public GatewayCommandClientAMFSocketProtocolHandler getProtocolHandler(Connection connection) 
	{
		return new GatewayCommandClientAMFSocketProtocolHandler(connection, serializationContext, typeMarshaller);
	}
	
	private final SerializationContext serializationContext;
	private final TypeMarshaller typeMarshaller;
	private final GatewayCommandClientAMFSocketProtocolHandler protocolHandler;
	
	/**
	 * Written by the handler callbacks and read by the sending thread.
	 */
	private volatile Message reply;
	private volatile Throwable failure;
	private volatile CountDownLatch requestLatch;
}
