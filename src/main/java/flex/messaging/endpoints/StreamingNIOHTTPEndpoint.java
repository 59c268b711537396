/*
 * Turns outgoing messages into AMFX (XML) bytes for a streaming NIO HTTP endpoint. It also
 * supplies the filter chain, the XML content type, the AMFX serializer class names and the
 * management control. serializeMessage sets the endpoint's type marshaller on the current thread,
 * writes the message through AmfxOutput into an in-memory buffer and counts the push when managed.
 * It then resets the marshaller to null and returns the bytes.
 */
package flex.messaging.endpoints;

import flex.management.runtime.messaging.endpoints.StreamingNIOHTTPEndpointControl;
import flex.messaging.MessageBroker;
import flex.messaging.endpoints.amf.AsyncAMFFilter;
import flex.messaging.endpoints.amf.AsyncBatchProcessFilter;
import flex.messaging.endpoints.amf.AsyncNIOSessionFilter;
import flex.messaging.endpoints.amf.AsyncSerializationFilter;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amfx.AmfxOutput;
import flex.messaging.log.Log;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Streaming NIO HTTP endpoint that serializes streamed messages as AMFX (XML).
 *
 * @exclude
 */
public class StreamingNIOHTTPEndpoint extends BaseStreamingNIOHTTPEndpoint
{
    public static final String LOG_CATEGORY = "Endpoint.StreamingNIOHTTP";

    public StreamingNIOHTTPEndpoint()
    {
        this(false);
    }

    public StreamingNIOHTTPEndpoint(boolean enableManagement)
    {
        super(enableManagement);
    }

    @Override
    protected AsyncAMFFilter createAsyncFilterChain()
    {
        // The filters run in this order: serialization, NIO session, then batch processing. Unlike
        // the AMF variant, this chain has no legacy login filter.
        return AsyncAMFFilter.buildChain(new AsyncAMFFilter[] {
            new AsyncSerializationFilter(getLogCategory(), getTypeMarshaller()),
            new AsyncNIOSessionFilter(this),
            new AsyncBatchProcessFilter(this)});
    }

    @Override
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    @Override
    protected String getResponseContentType()
    {
        return "application/xml";
    }

    protected String getDeserializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageDeserializer";
    }

    protected String getSerializerClassName()
    {
        return "flex.messaging.io.amfx.AmfxMessageSerializer";
    }

    protected void setupEndpointControl(MessageBroker broker)
    {
        // The control is registered before setControl, so the endpoint only ever holds a control
        // that is already registered.
        controller = new StreamingNIOHTTPEndpointControl(this, broker.getControl());
        controller.register();
        setControl(controller);
    }

    @Override
    protected byte[] serializeMessage(final Message message) throws IOException
    {
        TypeMarshallingContext.setTypeMarshaller(this.getTypeMarshaller());

        AmfxOutput amfxOut = new AmfxOutput(serializationContext);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        DataOutputStream dataOutStream = new DataOutputStream(outStream);

        amfxOut.setOutputStream(dataOutStream);

        // addPerformanceInfo runs before writeObject, so anything it attaches to the message goes
        // into the XML output.
        if (isRecordMessageSizes() || isRecordMessageTimes())
            addPerformanceInfo(message);

        if (Log.isDebug())
            log.debug("Endpoint with id '" + getId() + "' is streaming message: " + message);

        amfxOut.writeObject(message);
        // The flush makes sure all AMFX output has reached outStream before toByteArray copies it.
        dataOutStream.flush();

        byte[] messageBytes = outStream.toByteArray();

        // Increment msg push count after serializing a msg
        if (isManaged())
            ((StreamingNIOHTTPEndpointControl)controller).incrementPushCount();

        // The marshaller is cleared so the next task run on this thread does not inherit it.
        TypeMarshallingContext.setTypeMarshaller(null);
        return messageBytes;
    }
}
