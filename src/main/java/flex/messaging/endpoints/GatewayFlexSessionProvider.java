package flex.messaging.endpoints;

import flex.messaging.AbstractFlexSessionProvider;

/**
 * Provides the sessions of gateway connections. A session has no timeout; it ends with its
 * connection.
 */
public class GatewayFlexSessionProvider extends AbstractFlexSessionProvider
{
    //--------------------------------------------------------------------------
    //
    // Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Creates and registers a new session.
     *
     * @return The new session.
     */
    public GatewayFlexSession createSession()
    {
        GatewayFlexSession session = new GatewayFlexSession(this);
        // The session is registered with the manager before listeners are told it was created, so
        // the notification never comes ahead of registration.
        getFlexSessionManager().registerFlexSession(session);
        session.legacyNotifyCreated();
        return session;
    }
}
