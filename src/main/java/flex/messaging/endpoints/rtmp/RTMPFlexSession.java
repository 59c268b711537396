package flex.messaging.endpoints.rtmp;

import flex.messaging.AbstractConnectionAwareSession;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.RTMPConnection;
import flex.messaging.endpoints.RTMPEndpoint;
import flex.messaging.endpoints.RTMPTProtocolHandler;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

/**
 * A session bound to at most one RTMP connection at a time. The connection field is volatile, so
 * reads made outside the lock see the latest value.
 */
public class RTMPFlexSession extends AbstractConnectionAwareSession
{
    //--------------------------------------------------------------------------
    // 
    // Private Members
    // 
    //--------------------------------------------------------------------------
    
    private volatile RTMPConnection connection;
    private final RTMPEndpoint endpoint;
    private String id;

    //--------------------------------------------------------------------------
    // 
    // Constructor
    // 
    //--------------------------------------------------------------------------

    /**
     * @param sessionProvider a session provider.
     * @param connection an RTMP connection.
     * @param endpoint the RTMP endpoint the session belongs to.
     * @param sessionId the id assigned to the session.
     */
    RTMPFlexSession(RTMPFlexSessionProvider sessionProvider, RTMPConnection connection, RTMPEndpoint endpoint, String sessionId)
    {
        super(sessionProvider);
        // The connection must be set before the debug message below, because isTunneled reads it.
        setConnection(connection);
        this.endpoint = endpoint;
        // An id supplied by the client is kept as given. A null id gets a new UUID.
        id = sessionId != null ? sessionId : UUIDUtils.createUUID();
        if (Log.isDebug())
        {
            Logger logger = Log.getLogger("Endpoint.FlexSession");
            logger.debug("FlexSession created with id '" + getId() + "' for a " + 
                         (isTunneled() ? "tunneled" : "direct") + " RTMP connection. Id value was " +
                         (sessionId != null ? "provided by client." : "server generated."));
        }
    }

    //--------------------------------------------------------------------------
    //
    // Getters and setters
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the id of this session.
     *
     * @return the session id.
     */
    @Override
    public String getId()
    {
        return id;
    }
    
    //--------------------------------------------------------------------------
    //
    // Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * The RTMP connection providing connectivity for this session can be tunneled or not.
     *
     * @return true for a tunneled connection; else false.
     */
    public boolean isTunneled()
    {
        // Returns false while no connection is set, for example after invalidate or
        // unsetConnection.
        return connection instanceof RTMPTProtocolHandler.RTMPTConnection;
    }

    /**
     * Invalidates the session but does not close the connection.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        // Drops the reference without closing the connection. invalidate(true) closes it first.
        connection = null;
        endpoint.unregisterRTMPFlexSession(this);
    }

    /**
     * Invalidates the session and closes the associated connection with the specified param.
     *
     * @param disconnectChannel true to initiate client disconnect by closing the connection
     *                          for the session; else false.
     */
    public void invalidate(boolean disconnectChannel)
    {
        if (disconnectChannel && connection != null)
        {
            // The close has to come before invalidate(), which sets the connection to null.
            connection.close(true);
        }
        invalidate();
    }

    /**
     * Answers whether servers can push messages to the client through this session.
     *
     * @return true.
     */
    public boolean isPushSupported()
    {
        return true;
    }

    /**
     * Pushes a message that the server wants to deliver to the client
     * over this session.
     *
     * @param message a message.
     */
    public void push(Message message)
    {
        // With no connection, the message is not sent and nothing signals that.
        if (connection != null)
        {
            connection.send(message);
        }
    }

    /**
     * Sets the connection that provides connectivity to the client for this session.
     *
     * @param newConnection the RTMPConnection for the session.
     */
    public void setConnection(RTMPConnection newConnection)
    {
        // Replaces any previous connection without closing it, and always marks the session
        // connected.
        connection = newConnection;
        setConnected(true);
    }

    /**
     * Unsets the specified connection for this sesion.
     *
     * @param closedConnection an RTMPConnection that has been closed.
     */
    public void unsetConnection(RTMPConnection closedConnection)
    {
        synchronized (lock)
        {
            // Only the current connection is unset. Closing an older connection that has already
            // been replaced leaves the session connected.
            if (connection != null && connection.equals(closedConnection))
            {
                connection = null;
                setConnected(false);
            }
        }
    }

    /**
     * Unregisters the FlexClient from the session and closes the session if it
     * is empty and the FlexClient has a non-zero timeout period.
     *
     * @param flexClient the FlexClient to unregister.
     */
    @Override
    public void unregisterFlexClient(FlexClient flexClient)
    {
        super.unregisterFlexClient(flexClient);

        if (getFlexClients().isEmpty())
        {
            // If the last FlexClient has been unregistered and
            // the client has a positive timeout period,
            // close the session.
            if (flexClient.getTimeoutPeriod() <= 0)
            {
                return;
            }

            synchronized (lock)
            {
                // This check skips sessions that are already invalid or in the middle of
                // invalidating. The invalidate(true) call below runs outside the lock.
                if (!valid || invalidating)
                {
                    return;
                }
            }
            invalidate(true);
        }
    }

    /**
     * Internal invalidation work when all synchronization locks have been acquired for invalidation.
     */
    protected void internalInvalidate()
    {
        if (Log.isDebug())
        {
            Logger logger = Log.getLogger("Endpoint.FlexSession");
            logger.debug("FlexSession with id '" + getId() + "' for a " +
                (isTunneled() ? "tunneled" : "direct") + " RTMP connection has been invalidated.");            
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private/Protected Methods
    //
    //--------------------------------------------------------------------------
    
    protected void legacyNotifyCreated()
    {
        // Lets the provider in this package fire the creation notification after registration.
        super.notifyCreated();
    }

}
