package flex.messaging.endpoints;

import flex.messaging.MessageContext;
import flex.messaging.messages.MessagePerformanceInfo;

/**
 * RTMP-specific <code>MessageContext</code> extension.
 */
public class RTMPMessageContext extends MessageContext
{
    /**
     * Id of the FlexClient this message is associated with.
     */
    private String flexClientId;
    public String getFlexClientId()
    {
        return flexClientId;
    }
    public void setFlexClientId(String value)
    {
        flexClientId = value;
    }
    
    /**
     * Performance info for the message.
     */    
    private MessagePerformanceInfo mpi;
    /**
     * May be null when no performance info is attached.
     */
    public MessagePerformanceInfo getMPI()
    {
        return mpi;
    }
    public void setMPI(MessagePerformanceInfo value)
    {
        mpi = value;
    }
    
    /**
     * Whether the response needs configuration information.
     */
    private boolean needsConfig;
    public boolean getNeedsConfig()
    {
        return needsConfig;
    }
    public void setNeedsConfig(boolean value)
    {
        needsConfig = value;
    }
    
    /**
     * The connection indicating where this message came from.
     */
    private String rtmpConnectionId;
    /**
     * RTMPEndpoint.out looks up the target connection by this id. It must be set before out is
     * called, because a null id makes the map lookup throw.
     */
    public String getRtmpConnectionId()
    {
        return rtmpConnectionId;
    }
    public void setRtmpConnectionId(String value)
    {
        rtmpConnectionId = value;
    }

    /**
     * Transaction id of the message.
     */
    private Object trxID;
    /**
     * Typed as Object; it is stored and returned as given.
     */
    public Object getTrxID()
    {
        return trxID;
    }
    public void setTrxID(Object value)
    {
        trxID = value;
    }
}
