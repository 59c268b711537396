/*
 * Turns the request body, already buffered in memory as a byte array, into an ActionMessage on the
 * way in. On the way out it writes the response message into a byte buffer, recording size and
 * timing statistics when they are enabled. in() installs an empty response message before reading,
 * so later filters can add headers and bodies. It calls next only when reading succeeded, and
 * hands failures to SerializationFilter's static handlers. Both directions set the thread's
 * TypeMarshaller for their work and clear it afterwards on success. out() also clears it on
 * failure.
 */
package flex.messaging.endpoints.amf;

import flex.messaging.FlexContext;
import flex.messaging.io.MessageDeserializer;
import flex.messaging.io.MessageSerializer;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfTrace;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.io.http.StandInHttpServletRequest;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.MessagePerformanceInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class provides a filter for deserialization/serialization for NIO channels.
 * Requires buffers to be handed off.  
 *
 */
public class AsyncSerializationFilter extends AsyncAMFFilter
{
    private Logger logger;
    private TypeMarshaller typeMarshaller;
    
    /**
     * A null category falls back to the general endpoint log category.
     */
    public AsyncSerializationFilter(String logCategory, TypeMarshaller marshaller)
    {
        if (logCategory == null)
        {
            logCategory = "Endpoint.General";
        }
        this.logger = Log.getLogger(logCategory);
        this.typeMarshaller = marshaller;
    }
    
    public void in(ActionContext context) throws IOException
    {
        AmfTrace debugTrace;
        // The trace is built only at debug level. Otherwise null is passed to the deserializer and
        // serializer.
        if (Log.isDebug())
        {
            debugTrace = new AmfTrace();
        }
        else
        {
            debugTrace = null;
        }
        // Create the outgoing response packet.
        context.setResponseMessage(new ActionMessage());

        SerializationContext sc = SerializationContext.getSerializationContext();
        boolean success = false;
        try
        {
            TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
            
            MessageDeserializer deserializer = sc.newMessageDeserializer();
            
            // The current request must be a StandInHttpServletRequest. A failed cast is caught
            // below like any other deserialization error.
            StandInHttpServletRequest servletRequest = (StandInHttpServletRequest)FlexContext.getHttpRequest();
            HttpRequest request = servletRequest.getRequest();
            ByteArrayInputStream input = new ByteArrayInputStream(request.getBody());
            deserializer.initialize(sc, input, debugTrace);
            
            // Perf stats
            int reqLen = servletRequest.getContentLength();
            // The byte count comes from the declared content length, not from the length of the
            // body array.
            context.setDeserializedBytes(reqLen);
            if (context.isMPIenabled())
            {
                // Initialize deserialization performance details
                MessagePerformanceInfo mpi = new MessagePerformanceInfo();
                mpi.recordMessageSizes = context.isRecordMessageSizes();
                mpi.recordMessageTimes = context.isRecordMessageTimes();
    
                if (context.isRecordMessageTimes())
                {
                    mpi.receiveTime = System.currentTimeMillis();
                }
    
                if (context.isRecordMessageSizes())
                {
                    mpi.messageSize = reqLen;
                }
    
                context.setMPII(mpi);
            }
            // Perf stats
    
            ActionMessage m = new ActionMessage();
            // The request message is attached to the context before reading starts, so it is in
            // place even when reading fails part way.
            context.setRequestMessage(m);
    
            // Read the incoming packet from the Request's inputstream.
            deserializer.readMessage(m, context);
            
            success = true;
        }
        catch (Throwable t)
        {
            SerializationFilter.handleDeserializationException(context, t, logger);
        }
        finally
        {
            // On failure the chain stops here, and the next filter is not called.
            if (!success)
            {
                return;
            }
            
            // Cleared before the next filter runs, so later filters do not inherit this
            // marshaller.
            TypeMarshallingContext.setTypeMarshaller(null);
            
            ActionMessage respMsg = context.getResponseMessage();
            // The response uses the AMF version read from the request during deserialization.
            respMsg.setVersion(context.getVersion());
    
            // Log serialization trace if it is enabled.
            if (Log.isDebug())
            {
                logger.debug(debugTrace.toString());
            }
            
            // This call is reached only after successful reading, so it runs inside the finally
            // block rather than after it.
            next.in(context);
        }
    }

    /**
     * Stores the serialized bytes on the context and does not call prev.out, so the response pass
     * ends here.
     */
    public void out(ActionContext context)
    {
        // Skip serialization if interrupted.
        if (context.getStatus() == 2)
            return;
        
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        ActionMessage respMesg = context.getResponseMessage();
        
        SerializationContext sc = SerializationContext.getSerializationContext();

        AmfTrace debugTrace;
        if (Log.isDebug())
        {
            debugTrace = new AmfTrace();
        }
        else
        {
            debugTrace = null;
        }

        try
        {
            TypeMarshallingContext.setTypeMarshaller(typeMarshaller);
            
            long serializationOverhead = 0;

            // Perf stats
            if (context.isRecordMessageTimes())
            {
                // sendTime is stamped before the first pass. serializationOverhead holds a start
                // timestamp only when both times and sizes are recorded.
                context.getMPIO().sendTime = System.currentTimeMillis();
                if (context.isRecordMessageSizes())
                {
                    serializationOverhead = System.currentTimeMillis();
                }
            }
            // Perf stats

            MessageSerializer serializer = sc.newMessageSerializer();
            serializer.initialize(sc, outBuffer, debugTrace);
            serializer.writeMessage(respMesg);
            // Records the size of the first pass, which is also the final size when sizes are not
            // recorded.
            context.setSerializedBytes(outBuffer.size());
            
            // Perf stats
            // If we need to record size, we need to reserialize the packet with
            // the
            // new number of bytes out
            if (context.isRecordMessageSizes())
            {
                try
                {
                    // The first-pass size goes into the outgoing performance info. The message is
                    // then serialized again so the output carries that size, for example 500 bytes
                    // measured and then written into the second pass.
                    context.getMPIO().messageSize = outBuffer.size();
    
                    // Compute and store how long it took to serialize the
                    // message
                    if (context.isRecordMessageTimes())
                    {
                        // Overhead is the duration of the first pass. For example, a start at 1000
                        // ms and a current time of 1004 ms adds 4 ms, and then sendTime is
                        // restamped.
                        serializationOverhead = System.currentTimeMillis() - serializationOverhead;
                        context.getMPIO().addToOverhead(serializationOverhead);
                        context.getMPIO().sendTime = System.currentTimeMillis();
                    }
    
                    // Clear out the outgoing packet
                    outBuffer = new ByteArrayOutputStream();
                    respMesg = context.getResponseMessage();
                    // Serialize again
                    serializer.initialize(sc, outBuffer, debugTrace);
                    // This second output replaces the first. The message is fetched again from the
                    // context, so the same response object is written with its updated performance
                    // info.
                    serializer.writeMessage(respMesg);
                }
                catch (Exception e)
                {
                    // Handle bad conversion of number if user-specified headers
                    // are not parsable.
                    if (Log.isDebug())
                    {
                        // Only a failure during this size-recording step is caught here. It is
                        // logged at debug level, and the method still stores outBuffer.
                        logger.debug(("MPI set up error: " + e.toString())); //$NON-NLS-1$
                    }
                }
            }
            // End perf stats
            
            context.setResponseOutput(outBuffer);
        }
        catch (Throwable t)
        {
            // Any other failure, including one in the first pass, goes to the shared serialization
            // error handler, and no response output is set here.
            SerializationFilter.handleSerializationException(sc, context, t, logger);
        }
        finally
        {
            // The marshaller is cleared whether serialization succeeded or failed.
            TypeMarshallingContext.setTypeMarshaller(null);
        
            if (Log.isDebug())
            {
                // Log serialization trace if it is enabled.
                if (Log.isDebug())
                {
                    // The trace is written only at debug level, which is the only case in which it
                    // was created.
                    logger.debug(debugTrace.toString());
                }
            }
        }
    }
}
