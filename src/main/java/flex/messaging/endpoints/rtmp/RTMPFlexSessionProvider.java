package flex.messaging.endpoints.rtmp;

import flex.messaging.AbstractFlexSessionProvider;
import flex.messaging.endpoints.RTMPConnection;
import flex.messaging.endpoints.RTMPEndpoint;

/**
 * RTMPFlexSessionProvider serves as a factory of sorts
 * for RTMPFlexSessions not only maintaining a common
 * representation but also providing common behavior
 * across direct and tunneled RTMP connections.
 */
public class RTMPFlexSessionProvider extends AbstractFlexSessionProvider
{
    //--------------------------------------------------------------------------
    // 
    // Methods
    // 
    //--------------------------------------------------------------------------

    public RTMPFlexSession createSession(RTMPConnection connection, RTMPEndpoint endpoint, String sessionId)
    {
        // A null sessionId gets a server-generated id. The session is registered with the endpoint
        // and the session manager before creation is announced, so listeners always see a
        // registered session.
        RTMPFlexSession session = new RTMPFlexSession(this, connection, endpoint, sessionId);

        endpoint.registerRTMPFlexSession(session);
        getFlexSessionManager().registerFlexSession(session);
        session.legacyNotifyCreated();

        return session;
    }
}
