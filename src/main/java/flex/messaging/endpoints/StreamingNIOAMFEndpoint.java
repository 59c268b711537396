/*
 * Turns outgoing messages into AMF 3 bytes for a streaming NIO HTTP endpoint. It also supplies the
 * asynchronous filter chain, the content type, the serializer class names and the management
 * control. serializeMessage puts the endpoint's type marshaller on the current thread before
 * writing and resets it to null once the bytes are produced. getMessageSizeForPerformanceInfo runs
 * the same AMF write into a throwaway buffer only to count the bytes.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.StreamingNIOAMFEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncLegacyFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.Amf3Output;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Streaming NIO HTTP endpoint that serializes streamed messages as AMF.
 *
 * @exclude
 */
public class StreamingNIOAMFEndpoint extends BaseStreamingNIOHTTPEndpoint
{
    public static final String LOG_CATEGORY = "Endpoint.StreamingNIOAMF";

    public StreamingNIOAMFEndpoint()
    {
        this(false);
    }

    public StreamingNIOAMFEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    @Override
    protected AsyncAMFFilter createAsyncFilterChain()
    {
        // buildChain receives the filters in this order. Unlike the AMFX variant, this chain adds
        // an AsyncLegacyFilter, built with the broker's login manager, between the session filter
        // and the batch filter.
        return AsyncAMFFilter.buildChain(new AsyncAMFFilter[] {
            new AsyncSerializationFilter(getLogCategory(), getTypeMarshaller()),
            new AsyncNIOSessionFilter(this),
            new AsyncLegacyFilter(this.getMessageBroker().getLoginManager()),
            new AsyncBatchProcessFilter(this)
        });
    }

    @Override
    protected String getResponseContentType()
    {
        return "application/x-amf";
    }

    @Override
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    @Override
    protected long getMessageSizeForPerformanceInfo(Message message)
    {
        // A fresh Amf3Output is used for each size check, so nothing is shared with a write that
        // is already streaming.
        Amf3Output amfOut = new Amf3Output(serializationContext);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfOut.setOutputStream(dataOutStream);
        try
        {
            amfOut.writeObject(message);
        }
        catch (IOException e)
        {
            // A failed write is only logged at debug level and is not rethrown, so the size check
            // never breaks message delivery.
            if (Log.isDebug())
                log.debug("MPI exception while retrieving the size of the serialized message: " + e.toString());
        }

        // DataOutputStream.size() is the number of bytes written so far. After a failed
        // writeObject it is the partial count up to the failure.
        return dataOutStream.size();
    }

    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageDeserializer";
    }

    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amf.AmfMessageSerializer";
    }

    protected void setupEndpointControl(MessageBroker broker)
    {
        // The control is registered before setControl, so the endpoint only ever holds a control
        // that is already registered.
        controller = new StreamingNIOAMFEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }

    @Override
    protected byte[] serializeMessage(final Message message) throws IOException
    {
        TypeMarshallingContext.setTypeMarshaller(this.getTypeMarshaller());

        Amf3Output amfOut = new Amf3Output(serializationContext);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfOut.setOutputStream(dataOutStream);

        // addPerformanceInfo runs before writeObject, so anything it attaches to the message goes
        // into the serialized bytes.
        if (isRecordMessageSizes() || isRecordMessageTimes())
            addPerformanceInfo(message);

        if (Log.isDebug())
            log.debug("Endpoint with id '" + getId() + "' is streaming message: " + message);

        amfOut.writeObject(message);
        // The flush makes sure every written byte has reached outStream before toByteArray copies
        // it.
        dataOutStream.flush();

        byte[] messageBytes = outStream.toByteArray();

        // Increment msg push count after serializing a msg
        if (isManaged())
            ((StreamingNIOAMFEndpointControl)controller).incrementPushCount();

        // The thread-local marshaller is cleared so it does not carry over to the next task run on
        // this thread.
        TypeMarshallingContext.setTypeMarshaller(null);
        return messageBytes;
    }
}
