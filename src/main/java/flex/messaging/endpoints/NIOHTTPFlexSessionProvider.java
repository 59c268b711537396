package flex.messaging.endpoints;

import flex.messaging.AbstractFlexSessionProvider;
import flex.messaging.FlexSession;
import flex.messaging.util.TimeoutManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

/**
 * Flex Session Provider for NIO-based HTTP sessions.
 */
public class NIOHTTPFlexSessionProvider extends AbstractFlexSessionProvider
{
    //--------------------------------------------------------------------------
    // 
    // Variables
    //
    //--------------------------------------------------------------------------

    private final Map<String, NIOHTTPFlexSession> sessions = new ConcurrentHashMap<String, NIOHTTPFlexSession>();
    /**
     * Volatile because start() and stop() replace it while createSession reads it on other
     * threads.
     */
    private volatile TimeoutManager sessionTimeoutManager;
    
    //--------------------------------------------------------------------------
    // 
    // Public FlexSessionProvider Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a new <code>FlexSession</code> with the provided
     * timeout.
     * 
     * @param sessionTimeoutMinutes the session timeout in minutes, or -1 for none
     * @return the new Flex session
     */
    public NIOHTTPFlexSession createSession(int sessionTimeoutMinutes)
    {
        NIOHTTPFlexSession session = new NIOHTTPFlexSession(this);
        // The session stays new until its first lookup through getSession.
        session.setNew(true);
        
        // Register the new session with the timeout manager.
        if (sessionTimeoutMinutes != -1 && sessionTimeoutManager != null)
        {
            // Minutes are converted to milliseconds, e.g. 30 gives 1,800,000. The 1000L makes the
            // last multiplication long. If the provider is not started, the session gets no
            // timeout period or schedule.
            session.setTimeoutPeriod(sessionTimeoutMinutes * 60 * 1000L);
            sessionTimeoutManager.scheduleTimeout(session);
        }
        
        // The session is stored before registration and notification, so getSession can already
        // find it when created-listeners run.
        sessions.put(session.getId(), session);
        getFlexSessionManager().registerFlexSession(session);
        session.legacyNotifyCreated();
        return session;
    }
    
    /**
     * Retrieves the <code>FlexSession</code> with the provided identifier.
     * 
     * @param sessionId the identifier of the Flex session
     * @return the Flex session, or <code>null</code> if no session is found
     */
    public NIOHTTPFlexSession getSession(String sessionId)
    {
        // An unknown id returns null. A null id throws NullPointerException, since
        // ConcurrentHashMap rejects null keys.
        NIOHTTPFlexSession session = sessions.get(sessionId);
        if (session != null)
            session.setNew(false); // Set isNew to false if we're looking up the session.
        return session;
    }
    
    /**
     * @exclude
     * Remove a Flex session from this session provider.  Typically this done internally
     * by <code>FlexSessionManager</code>.
     * 
     * @param session the Flex session to remove
     */
    @Override
    public void removeFlexSession(FlexSession session)
    {
        // The local map entry goes first; the base class then finishes the removal.
        sessions.remove(session.getId());

        super.removeFlexSession(session);
    }

    /**
     * @exclude
     * Initialize the provider and start the provisioning of Flex sessions.
     * Typically this is called internally by <code>FlexSessionManager</code>.
     */
    @Override
    public void start()
    {
        super.start();
        
        // Calling start() again keeps the existing manager instead of creating a second one.
        if (sessionTimeoutManager == null)
        {
            sessionTimeoutManager = new TimeoutManager(new ThreadFactory() 
            {
                // Only touched inside the synchronized newThread, so thread names stay unique:
                // ...-1, ...-2, and so on.
                int counter = 1;
                
                public synchronized Thread newThread(Runnable runnable) 
                {
                    Thread t = new Thread(runnable);
                    t.setName("NIOHTTPFlexSessionTimeoutThread-" + counter++);
                    return t;
                }
            });
        }
    }

    /**
     * @exclude
     * Stop the provider from provisioning any Flex sessions.  Any existing sessions are
     * not removed or invalidated.  Typically this done internally by
     * <code>FlexSessionManager</code>.
     */
    @Override
    public void stop()
    {
        super.stop();

        if (sessionTimeoutManager != null)
        {
            // Nulled after shutdown so a later start() builds a fresh manager. Sessions created in
            // between get no timeout.
            sessionTimeoutManager.shutdown();
            sessionTimeoutManager = null;
        }
    }
}
