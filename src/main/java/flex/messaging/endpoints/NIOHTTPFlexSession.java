package flex.messaging.endpoints;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;
import flex.messaging.io.http.HttpRequest;
import flex.messaging.log.Log;
import flex.messaging.util.TimeoutAbstractObject;
import flex.messaging.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Flex Session implementation for NIO-based HTTP sessions.
 *
 */
public class NIOHTTPFlexSession extends FlexSession implements HttpProtocolHandlerListener
{
    //--------------------------------------------------------------------------
    // 
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Create a new NIO HTTP session.
     */
    NIOHTTPFlexSession(NIOHTTPFlexSessionProvider sessionProvider)
    {
        super(sessionProvider);
        // Field initializers, including id, run after super() returns, so getId() here already
        // returns the generated UUID. A getId() call made inside the superclass constructor would
        // see null.
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession created with id '" + getId() + "' for a NIO HTTP client session.");
    }
    
    //--------------------------------------------------------------------------
    // 
    // Variables
    //
    //--------------------------------------------------------------------------

    private final List<RequestContext> activeRequests = new ArrayList<RequestContext>();
    /**
     * One UUID per instance, fixed for the session's lifetime; the provider uses it as the map
     * key.
     */
    private final String id = UUIDUtils.createUUID();
    /**
     * Guarded by lock. It stays false until the provider calls setNew(true), and any later
     * getSession lookup resets it to false.
     */
    private boolean isNewSession;
    
    //--------------------------------------------------------------------------
    // 
    // FlexSession Properties
    //
    //--------------------------------------------------------------------------
    
    /**
     * Returns the unique identifier of the session.
     * 
     * @return identifier of the session
     */   
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Returns true if this is a new session; otherwise false.
     * 
     * @return true if this is a new session; otherwise false
     */
    public boolean isNew()
    {
        synchronized (lock)
        {
            return isNewSession;
        }
    }
    
    /**
     * Sets whether or not this session is new.
     *
     */
    void setNew(boolean value)
    {
        synchronized (lock)
        {
            isNewSession = value;
        }
    }
    
    /**
     * Returns an indication of when this session was last used.
     *
     * @return indication of when this session was last used
     */
    @Override 
    public long getLastUse()
    {
        // While any request is registered, including a suspended one, every query refreshes the
        // last-use value. A session with work in flight therefore never reports itself as idle.
        synchronized (lock)
        {
            // Update the last use if we have any active requests.
            if (!activeRequests.isEmpty())
                updateLastUse();
        }

        // Read outside the lock; only the refresh above has to be atomic with the activeRequests
        // check.
        return super.getLastUse();
    }
    
    /**
     * Marks this session as invalid. If this is the current session of the
     * calling thread, a replacement session is created.
     */
    @Override
    public void invalidate()
    {
        // A replacement is created only when this is the calling thread's current session.
        // Invalidating some other session never creates one.
        boolean recreate = FlexContext.getFlexSession() == this;
        invalidate(recreate);
    }

    /**
     * Internal method used by the NIO container to invalidate the session.
     *
     * @param recreate If <code>false</code>, no new <code>FlexSession</code> will be created. If <code>true</code>, create a new <code>FlexSession</code>.
     */
    public void invalidate(boolean recreate)
    {
        // The timeout period is in milliseconds; the provider expects minutes.
        long timeoutMillis = getTimeoutPeriod();
        // The period is read before the session is invalidated and converted from milliseconds to
        // whole minutes. For example, 1,800,000 ms gives 30, and 30,000 ms gives 0, which Math.max
        // raises to 1. Zero or negative values pass through unchanged, so -1 still means no
        // timeout to createSession.
        int sessionTimeoutPeriod = timeoutMillis > 0 ? (int) Math.max(1, timeoutMillis / (60 * 1000)) : (int) timeoutMillis;
        super.invalidate();
        
        // Handles are collected under the lock and woken after it is released, so timeout
        // callbacks never run while this session's lock is held.
        List<TimeoutAbstractObject> suspendedRequests = null;
        synchronized (lock)
        {
            // Unsuspend any suspended requests as the session is going away.
            if (!activeRequests.isEmpty())
            {
                Iterator<RequestContext> iter = activeRequests.iterator();
                while (iter.hasNext())
                {
                    RequestContext reqContext = iter.next();
                    // Removing through the iterator avoids ConcurrentModificationException. Every
                    // context is dropped, not only the suspended ones.
                    iter.remove();
                    
                    if (reqContext.suspendHandle != null)
                    {
                        if (suspendedRequests == null)
                            suspendedRequests = new ArrayList<TimeoutAbstractObject>();
                        suspendedRequests.add(reqContext.suspendHandle);
                    }
                }
            }
        }
        
        // Wake up any suspended requests outside of the lock.
        if (suspendedRequests != null)
        {
            for (TimeoutAbstractObject suspended : suspendedRequests)
            {
                // The pending timeout is cancelled first, then the timeout handling runs now, so
                // the suspended request is released immediately instead of at its scheduled time.
                suspended.cancelTimeout();
                suspended.timeout();
            }
        }
        
        // Session is being intentionally invalidated so we must replace it immediately with a new one.
        if (recreate)
        {
            // The cast holds because the constructor only accepts an NIOHTTPFlexSessionProvider.
            // The new session gets the same timeout in minutes.
            NIOHTTPFlexSession newSession = ((NIOHTTPFlexSessionProvider)getFlexSessionProvider()).createSession(sessionTimeoutPeriod);
            
            // Maintain a thread local copy for access outside of a web context.
            FlexContext.setThreadLocalSession(newSession);
        }
    }

    /**
     * Logs the invalidation of this session.
     */
    protected void internalInvalidate() 
    {
        if (Log.isDebug())
            Log.getLogger("Endpoint.FlexSession").debug("FlexSession with id '" + getId() + "' for a NIO HTTP client session has been invalidated.");
    }

    /**
     * Returns true if this session implementation is capable of pushing messages.
     * 
     * @return true if this session implementation is capable of pushing messages
     */
    public boolean isPushSupported()
    {
        return false;
    }
    
    //--------------------------------------------------------------------------
    // 
    // HttpProtocolHandlerListener Implementation
    //
    //--------------------------------------------------------------------------
    
    public void protocolHandlerClosed(HttpProtocolHandler handler)
    {
        // Same collect-then-wake pattern as invalidate(boolean), but only contexts whose handler
        // equals the closed one are removed.
        List<TimeoutAbstractObject> suspendedRequestsForHandler = null;
        synchronized (lock)
        {
            // Drop the requests bound to the closed handler.
            if (!activeRequests.isEmpty())
            {
                Iterator<RequestContext> iter = activeRequests.iterator();
                while (iter.hasNext())
                {
                    RequestContext reqContext = iter.next();
                    if (reqContext.handler.equals(handler))
                    {
                        iter.remove();

                        if (reqContext.suspendHandle != null)
                        {
                            if (suspendedRequestsForHandler == null)
                                suspendedRequestsForHandler = new ArrayList<TimeoutAbstractObject>();
                            suspendedRequestsForHandler.add(reqContext.suspendHandle);
                        }
                    }
                }
            }
        }
        
        // Wake up any suspended requests outside of the lock.
        if (suspendedRequestsForHandler != null)
        {
            for (TimeoutAbstractObject suspended : suspendedRequestsForHandler)
            {
                suspended.cancelTimeout();
                suspended.timeout();
            }
        }
    }

    /**
     * @exclude
     * @see HttpProtocolHandlerListener
     */
    public void protocolHandlerConnected(HttpProtocolHandler handler)
    {
        // Ignore.
    }
    
    /**
     * @exclude
     * @see HttpProtocolHandlerListener
     */
    public void protocolHandlerConnectionEstablished(HttpProtocolHandler handler)
    {
        // Ignore.
    }
    
    /**
     * @exclude
     * @see HttpProtocolHandlerListener
     */
    public void protocolHandlerConnectionFailed(HttpProtocolHandler handler, Exception reason)
    {
        // Ignore.
    }
    
    /**
     * @exclude
     * @see HttpProtocolHandlerListener
     */
    public void responseFailed(HttpProtocolHandler handler, HttpRequest request, Exception reason)
    {
        // Failure and success end a request the same way.
        handleRequestCompletion(handler, request);
    }

    /**
     * @exclude
     * @see HttpProtocolHandlerListener
     */
    public void responseSucceeded(HttpProtocolHandler handler, HttpRequest request)
    {
        handleRequestCompletion(handler, request);
    }
    
    protected void handleRequestCompletion(HttpProtocolHandler handler, HttpRequest request)
    {
        // The request is unregistered before the listener is removed, so a close event arriving in
        // between finds no stale context for this request.
        unregisterHttpRequest(request);
        handler.removeListener(this);
    }
    
    protected void legacyNotifyCreated()
    {
        // Notify FlexSession listeners that this session was created.
        super.notifyCreated();
    }
    
    /**
     * Only the first context with an equal request is updated. If none matches, the handle is
     * dropped and is never woken by this session.
     */
    protected void markRequestSuspended(HttpRequest request, TimeoutAbstractObject suspendHandle)
    {
        synchronized (lock)
        {
            // Find the request context and update the suspend handle.
            // If no match is found the request has already been unregistered.
            int n = activeRequests.size();
            for (int i = 0; i < n; i++)
            {
                RequestContext requestContext = activeRequests.get(i);
                if (requestContext.request.equals(request))
                {
                    requestContext.suspendHandle = suspendHandle;
                    break;
                }
            }
        }
    }

    /**
     * contains() compares RequestContexts by request only. Registering the same request again,
     * even with another handler, is ignored: no listener is added and last use is not refreshed.
     */
    protected void registerHttpRequest(HttpRequest request, HttpProtocolHandler handler)
    {
        synchronized (lock)
        {
            // Store the session request handler association.
            RequestContext assoc = new RequestContext(request, handler);
            if (!activeRequests.contains(assoc))
            {
                activeRequests.add(assoc);
                handler.addListener(this);
                updateLastUse();
            }
        }
    }
    
    protected void unregisterHttpRequest(HttpRequest request)
    {
        synchronized (lock)
        {
            // Caching the size is fine because the loop stops right after the single removal.
            int n = activeRequests.size();
            for (int i = 0; i < n; i++)
            {
                if (activeRequests.get(i).request.equals(request))
                {
                    activeRequests.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Binds a request to the handler carrying it plus an optional suspend handle. Equality and
     * hash use only the request, so the list holds at most one context per request.
     */
    private static class RequestContext
    {
        public final HttpRequest request;
        public final HttpProtocolHandler handler;
        /**
         * Mutable; it is read and written only under the owning session's lock.
         */
        public TimeoutAbstractObject suspendHandle;
        
        public RequestContext(HttpRequest request, HttpProtocolHandler handler)
        {
            this.request = request;
            this.handler = handler;
        }
        
        @Override
        public boolean equals(Object obj)
        {   
            // instanceof is also false for null, so equals(null) returns false.
            if (!(obj instanceof RequestContext))
                return false;

            RequestContext other = (RequestContext) obj;
            if (other.request.equals(this.request))
                return true;
            return false;
        }
        
        @Override
        public int hashCode()
        {
            return request.hashCode();
        }
    }
}
