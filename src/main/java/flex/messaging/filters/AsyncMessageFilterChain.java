package flex.messaging.filters;

import flex.messaging.MessageContext;
import flex.messaging.MessageHandler;
import flex.messaging.client.FlexClient;
import flex.messaging.endpoints.Endpoint;
import flex.messaging.messages.AsyncMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered asynchronous message filters of a broker, linked as one step of the message
 * pipeline. A request entering the chain passes every filter and leaves at the chain's next step
 * (the broker); a reply entering the chain passes the filters in reverse order and leaves at the
 * chain's previous step (the endpoint side).
 */
public class AsyncMessageFilterChain implements MessageHandler
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty chain.
     */
    public AsyncMessageFilterChain()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    /**
     * Replaced, never changed, so readers use a consistent list without locking.
     */
    private volatile List<BaseAsyncMessageFilter> filters = new ArrayList<BaseAsyncMessageFilter>();

    /**
     * The chain's neighbours. link() copies them onto the outer filters, so they take effect only
     * through setNext and setPrev, which relink.
     */
    private volatile MessageHandler next;
    private volatile MessageHandler prev;

    /**
     * The step in() hands a request to: the first filter, or next when the chain is empty.
     */
    private volatile MessageHandler first;

    /**
     * The step out() hands a reply to: the last filter, or prev when the chain is empty.
     */
    private volatile MessageHandler last;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Adds a filter at the end of the chain. The configuration adds its filters through this
     * method.
     *
     * @param filter The filter to add.
     */
    public synchronized void add(BaseAsyncMessageFilter filter)
    {
        // Copy on write: the new list is built aside and published by one volatile write. start(),
        // stop() and filterPush, which iterate without locking, see either the old list or the new
        // one, never a half-changed one.
        List<BaseAsyncMessageFilter> list = new ArrayList<BaseAsyncMessageFilter>(filters);
        list.add(filter);
        filters = list;
        // Relinks every filter, because the new filter changes the neighbours of the former last
        // filter and the values of first and last.
        link();
    }

    /**
     * Adds a filter at the start of the chain.
     *
     * @param filter The filter to add.
     */
    public synchronized void addFirst(BaseAsyncMessageFilter filter)
    {
        // Same copy on write as add(); inserting at 0 shifts the former first filter, which link()
        // then points back at the new one.
        List<BaseAsyncMessageFilter> list = new ArrayList<BaseAsyncMessageFilter>(filters);
        list.add(0, filter);
        filters = list;
        link();
    }

    /**
     * Returns whether the chain holds no filter.
     *
     * @return <code>true</code> if the chain is empty.
     */
    public boolean isEmpty()
    {
        return filters.isEmpty();
    }

    /**
     * Starts every filter.
     */
    public void start()
    {
        for (BaseAsyncMessageFilter filter : filters)
            filter.start();
    }

    /**
     * Stops every filter.
     */
    public void stop()
    {
        for (BaseAsyncMessageFilter filter : filters)
            filter.stop();
    }

    /** @inheritDoc */
    public MessageHandler getNext()
    {
        return next;
    }

    /** @inheritDoc */
    public synchronized void setNext(MessageHandler value)
    {
        next = value;
        // The last filter, or first when the chain is empty, must now hand requests to the new
        // step, so the chain is relinked.
        link();
    }

    /** @inheritDoc */
    public MessageHandler getPrev()
    {
        return prev;
    }

    /** @inheritDoc */
    public synchronized void setPrev(MessageHandler value)
    {
        prev = value;
        link();
    }

    /**
     * Passes a request to the first filter, or to the next step when the chain is empty.
     *
     * @param context The context of the request.
     */
    public void in(MessageContext context)
    {
        // With no filters first is next, so a request goes straight on; first stays null until a
        // neighbour or filter has been linked.
        context.doIn(first);
    }

    /**
     * Passes a reply to the last filter, or to the previous step when the chain is empty.
     *
     * @param context The context of the request.
     */
    public void out(MessageContext context)
    {
        // With no filters last is prev, so a reply goes straight back.
        context.doOut(last);
    }

    /**
     * Passes a message pushed to a client through every filter in order.
     *
     * @param message The pushed message.
     * @param flexClient The client the message is pushed to.
     * @param endpoint The endpoint the message is pushed through.
     * @return The message to deliver, or <code>null</code> if a filter dropped it.
     */
    public AsyncMessage filterPush(AsyncMessage message, FlexClient flexClient, Endpoint endpoint)
    {
        for (BaseAsyncMessageFilter filter : filters)
        {
            // Each filter sees the message returned by the one before it; the first null stops the
            // loop, so later filters never see a dropped message.
            message = filter.filterPush(message, flexClient, endpoint);
            if (message == null)
                return null;
        }
        return message;
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Links the filters to each other and the outer ones to the chain's neighbours.
     */
    private void link()
    {
        // Reads the volatile field once so the whole pass links one list.
        List<BaseAsyncMessageFilter> list = filters;
        int n = list.size();
        for (int i = 0; i < n; i++)
        {
            BaseAsyncMessageFilter filter = list.get(i);
            // For filters A, B, C: A.prev is the chain's prev and A.next is B; B sits between A
            // and C; C.next is the chain's next.
            filter.setPrev(i == 0 ? prev : list.get(i - 1));
            filter.setNext(i == n - 1 ? next : list.get(i + 1));
        }
        // An empty chain links straight through, so in() and out() still reach the neighbours.
        first = n == 0 ? next : list.get(0);
        last = n == 0 ? prev : list.get(n - 1);
    }
}
