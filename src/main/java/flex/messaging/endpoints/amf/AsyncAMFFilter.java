/*
 * Defines the links and the two-way contract of an asynchronous AMF filter chain. In the filters
 * shown, a request moves forward through in() calls on next, and the response comes back through
 * out() calls on prev.
 */
package flex.messaging.endpoints.amf;

import flex.messaging.io.amf.ActionContext;

import java.io.IOException;

public abstract class AsyncAMFFilter
{
    protected AsyncAMFFilter next;
    protected AsyncAMFFilter prev;
    
    /**
     * Links each element to its neighbours in array order and returns the head. The first
     * element's prev and the last element's next are never set. A null or empty array is rejected
     * with IllegalArgumentException.
     */
    public static AsyncAMFFilter buildChain(AsyncAMFFilter[] members) 
    {
        if (members == null || members.length == 0)
            throw new IllegalArgumentException();
        
        int n = members.length;
        for (int i = 0; i < n; i++)
        {
            if (i > 0)
                members[i].setPrev(members[i-1]);
            if (i < n-1)
                members[i].setNext(members[i+1]);
        }
        return members[0];
    }
    
    public AsyncAMFFilter getNext()
    {
        return next;
    }
    
    public void setNext(AsyncAMFFilter next)
    {
        this.next = next;
    }
    
    public AsyncAMFFilter getPrev()
    {
        return prev;
    }
    
    public void setPrev(AsyncAMFFilter prev)
    {
        this.prev = prev;
    }
    
    public abstract void in(ActionContext context) throws IOException; 
    
    public abstract void out(ActionContext context); 
}
