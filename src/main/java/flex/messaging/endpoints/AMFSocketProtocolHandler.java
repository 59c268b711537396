package flex.messaging.endpoints;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.io.amfsocket.AMFSocketInput;
import flex.messaging.io.amfsocket.AMFSocketOutput;
import flex.messaging.messages.Message;
import flex.messaging.socketserver.Connection;
import flex.messaging.socketserver.ProtocolHandler;
import flex.messaging.socketserver.ProtocolHandlerListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class contains shared implementations for processing AMFSocket messages from clients.
 */
public abstract class AMFSocketProtocolHandler 
    extends ProtocolHandler<AMFSocketProtocolHandler, AMFSocketProtocolHandler.AMFSocketProtocolHandlerListener>
{
    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------
    
    /**
     * Constructs a protocol handler for an individual client.  
     */
    public AMFSocketProtocolHandler(Connection connection, SerializationContext serializationContext, TypeMarshaller typeMarshaller)
    {
        // Both contexts are kept for the life of the handler and are installed on the calling
        // thread for each serialize or deserialize call.
        super(connection);
        this.serializationContext = serializationContext;
        this.typeMarshaller = typeMarshaller;
    }
    
    //--------------------------------------------------------------------------
    //
    // Protected Methods
    //
    //--------------------------------------------------------------------------

    @Override
    protected AMFSocketProtocolHandler getThis()
    {
        // Supplies the concrete self type named in the ProtocolHandler generic parameters.
        return this;
    }

    //--------------------------------------------------------------------------
    //
    // Private/Protected Properties
    //
    //--------------------------------------------------------------------------
    
    /** Incoming stream of AMFSocket data from this client. */
    private final AMFSocketInput amfSocketInput = new AMFSocketInput();
    /** Outgoing stream of AMFSocket data to this client. */
    private final AMFSocketOutput amfSocketOutput = new AMFSocketOutput();
    
    /**
     * Set while the connection is closed; write requests are not issued while it is set.
     */
    private volatile boolean outputStalled;
    
    /** Once set, should not be changed. */
    private final SerializationContext serializationContext;
    /** Once set, should not be changed. */
    private final TypeMarshaller typeMarshaller;

    /**
     * {@inheritDoc flex.messaging.socketserver.ProtocolHandler#closed()}
     * <p>
     * Change the state of "outputStalled" flag. Do not change or clear the outgoing buffer.
     * </p>
     */
    @Override
    public void closed()
    {
        // The flag is set before the base notification, so a send running at the same time stops
        // requesting writes. Queued chunks stay in the output buffer so that connected() can flush
        // them later.
        outputStalled = true;
        super.closed();
    }

    /**
     * {@inheritDoc flex.messaging.socketserver.ProtocolHandler#connected()}
     * <p>
     * If there is outbound data queued, requests a write.
     * </p>
     */
    @Override
    public void connected()
    {
        // The flag is cleared before the buffer is checked. A send that queues a chunk after the
        // check below will see the cleared flag and request its own write, so no chunk is left
        // behind.
        super.connected();
        // Clear the "writing blocked" flag.
        outputStalled = false;
        
        // Check whether data was buffered while the connection was not available.
        boolean needsWrite = false;
        synchronized (amfSocketOutput)
        {
            // This read uses the same lock as send and doWrite. The lock is released before
            // requestWrite, so the connection is never called while this handler holds the buffer
            // monitor.
            needsWrite = amfSocketOutput.needsWrite();
        }
        
        if (needsWrite)
            getConnection().requestWrite();
        
    }

    //--------------------------------------------------------------------------
    //
    // Protected/Private Methods
    //
    //--------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void doRead(ByteBuffer input)
    {
        amfSocketInput.read(input, this);
    }

    /** {@inheritDoc} */
    @Override
    public void doWrite(ByteBuffer output)
    {
        synchronized (amfSocketOutput)
        {
            // Copies queued output into the connection's buffer under the same lock as addChunk,
            // so queueing and writing never interleave.
            amfSocketOutput.write(output);
        }
    }

    /**
     * Processes chunks of data as a message and handles any exceptions from invalid data.
     * @param chunk A message chunk.
     */
    public void processReceivedMessageChunk(byte[] chunk)
    {
        // A chunk that fails to decode with a class or I/O error never reaches
        // processReceivedMessage.
        try
        {
            // A null result, meaning data that was not a Message, is passed on to
            // processReceivedMessage as is. Implementations must accept null.
            final Message message = deserializeMessage(chunk);
            processReceivedMessage(message);
        }
        catch (ClassNotFoundException cnfe) {}
        catch (IOException ioe) {}
    }
    
    /**
     * Called to process a single fully deserialized message.
     * @param message A client message.
     */
    protected abstract void processReceivedMessage(Message message);
    
    /**
     * Serializes and sends a message to the client.
     * @param message The message to send.
     */
    public void send(Message message)
    {
        try
        {
            // Serialization runs before the lock is taken, so writeObject does not hold up
            // doWrite.
            final byte[] messageBytes = serializeMessage(message);
            // Output buffer is shared with the writing thread.
            synchronized (amfSocketOutput) 
            {
                amfSocketOutput.addChunk(messageBytes);
            }
            // Request a write only while the connection is not stalled.
            if (!outputStalled)
                getConnection().requestWrite();
        }
        catch (IOException ioe) 
        {
            // Serialization failures are ignored.
        }
    }

    /**
     * Serializes a message to AMF3 bytes.
     */
    protected byte[] serializeMessage(final Message message) throws IOException
    {
        // The marshaller lives in a thread-local context only for the duration of writeObject, and
        // it is cleared again before returning.
        TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
        final Amf3Output amfOut = new Amf3Output(serializationContext);
        final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        amfOut.setOutputStream(outStream);
        amfOut.writeObject(message);
        final byte[] messageBytes = outStream.toByteArray();
        TypeMarshallingContext.setTypeMarshaller(null);
        return messageBytes;
    }

    /**
     * Deserializes AMF3 bytes to a message; returns null if the data is not a message.
     */
    protected Message deserializeMessage(byte[] messageBytes) throws ClassNotFoundException, IOException
    {
        Message message = null;
        
        // The marshaller is set on this thread only for the duration of readObject.
        TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
        // Class creation is validated against the thread's context, so it is a copy of this handler's.
        SerializationContext.setSerializationContext((SerializationContext)serializationContext.clone());
        final Amf3Input amfIn = new Amf3Input(serializationContext);
        final ByteArrayInputStream inStream = new ByteArrayInputStream(messageBytes);
        amfIn.setInputStream(inStream);
        final Object obj = amfIn.readObject();
        TypeMarshallingContext.setTypeMarshaller(null);
        
        // readObject can return any AMF3 value. Anything that is not a Message becomes null.
        if (obj instanceof Message)
            message = (Message)obj;
        
        return message;
    }
    
    /**
     * On each completed write, checks for pending data in this protocol handler's buffer and
     * requests another write if there is any.
     */
    @Override
    public void writeComplete()
    {
        boolean needsWrite = false;
        synchronized (amfSocketOutput)
        {
            // Each completed write schedules the next one while chunks remain. With an empty
            // buffer the chain of writes stops until send queues more.
            needsWrite = amfSocketOutput.needsWrite();
        }
        if (needsWrite)
            getConnection().requestWrite();
    }

    //--------------------------------------------------------------------------
    //
    // Other Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Interface defining events that can occur for the AMFSocket protocol.
     */
    public static interface AMFSocketProtocolHandlerListener
        extends ProtocolHandlerListener<AMFSocketProtocolHandler, AMFSocketProtocolHandlerListener>
    {
        // No events.
    }

}
