package flex.data;

import flex.data.messages.PagedMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Provides an implementation for building paged messages after performing
 * fill or update operations, or retrieving results from the previous page
 * request.
 */

public final class PagingManager {
    /**
     * The SequenceManager for the msg to page.
     */
    private SequenceManager sequenceManager;

    /**
     * Default number of items on the page.
     */
    private int pageSize;

    /**
     * Header used to specify the page index.
     */
    public final static String PAGE_INDEX_HEADER = "pageIndex";

    /**
     * Header used to specify the page size.
     */
    public final static String PAGE_SIZE_HEADER = "pageSize";

    /**
     * Header used to specify that pages should be filled.
     */
    public final static String PAGE_FILL_HEADER = "pageFill";

    /**
     * Creates a new PageManager with default configuration.
     * 
     * @param sequenceManager
     *            The sequence manager for the paged messages.
     * @param pageSize
     *            The default page size.
     */
    public PagingManager(SequenceManager sequenceManager, int pageSize) {
        this.sequenceManager = sequenceManager;
        this.pageSize = pageSize;
    }

    /**
     * Creates a PagedMessage to return messages in the current page request.
     * 
     * @param inMessage
     *            The input message, which contains the clientId and paging
     *            headers.
     * @param itemIds
     *            Collection of ItemIdentity objects.
     */
    public PagedMessage getPagedMessage(Message inMessage, Collection itemIds,
            Sequence sequence) throws PagingException {
        PagedMessage pagedMessage = new PagedMessage();
        // A page size of -1 means one page holding every item. The header overrides the default,
        // and -1 there also means the whole collection. For example, 25 items with -1 gives a page
        // size of 25.
        int messagePageSize = pageSize != -1 ? pageSize : itemIds.size();
        if (inMessage.getHeader(PAGE_SIZE_HEADER) != null) {
            // The header value must be an Integer, or the cast throws ClassCastException.
            int msgPageSize = (Integer) inMessage.getHeader(PAGE_SIZE_HEADER);
            messagePageSize = (msgPageSize == -1) ? itemIds.size() : msgPageSize;
        }

        int pageIndex = 0;
        if (inMessage.getHeader(PAGE_INDEX_HEADER) != null) {
            pageIndex = (Integer) inMessage.getHeader(PAGE_INDEX_HEADER);
        }

        pagedMessage.setPageIndex(pageIndex);

        // Calculate number of pages based on item size and page size.
        int numPages = 0;
        // A page size of 0 leaves the page count at 0 and avoids dividing by zero.
        if (messagePageSize > 0) {
            numPages = itemIds.size() / messagePageSize;
            // Rounds up when the items don't divide evenly. For example, 25 items with size 10
            // gives 2 + 1 = 3 pages.
            if (Math.IEEEremainder(itemIds.size(), messagePageSize) != 0) {
                ++numPages;
            }
        }

        pagedMessage.setPageCount(numPages);

        // Determine start and end index to return.
        int itemFirstIndex = pageIndex * messagePageSize;
        int itemLastIndex;
        // Pages that run past the end are clipped. For example, with 25 items and size 10, page 2
        // gives 20 to 25. Page 5 starts at 50, is clipped to 25, and returns an empty list.
        if (itemFirstIndex + messagePageSize > itemIds.size()) {
            // The requested page runs past the known items: for a paged fill
            // whose last page has not been retrieved yet, the items from the
            // start index still have to be fetched.
            if ((sequence != null) && sequence.isPageFilled()
                    && sequence.isPagedFillLastPageRetrieved() == false) {
                // The start index tells the caller which range to fill before paging again.
                PagingException pe = new PagingException();
                pe.setStartIndex(itemFirstIndex);
                throw pe;
            }

            if (itemFirstIndex > itemIds.size()) {
                itemFirstIndex = itemIds.size();
            }

            itemLastIndex = itemIds.size();
        } else {
            itemLastIndex = itemFirstIndex + messagePageSize;
        }

        // Get the requested page of items.
        List pagedItemIds;
        if (itemIds instanceof List) {
            // A List yields a subList view backed by itemIds. Other collections are copied by
            // walking the iterator.
            pagedItemIds = ((List) itemIds).subList(itemFirstIndex, itemLastIndex);
        } else {
            pagedItemIds = new ArrayList(itemLastIndex - itemFirstIndex);
            Iterator it = itemIds.iterator();
            int i = 0;
            for (i = 0; i < itemFirstIndex && it.hasNext(); i++) {
                it.next();
            }
            for (; i < itemLastIndex && it.hasNext(); i++) {
                pagedItemIds.add(it.next());
            }
        }
        // In a paged fill, a null id marks an item that has not been loaded yet, so the range must
        // be fetched first.
        if ((sequence != null) && sequence.isPageFilled() && pagedItemIds.contains(null)) {
            PagingException pe = new PagingException();
            pe.setStartIndex(itemFirstIndex);
            throw pe;
        }

        pagedMessage.setBody(pagedItemIds);
        // This is the size of the whole sequence, not of the page.
        pagedMessage.setSequenceSize(itemIds.size());

        // Track that the range was retrieved by the client so we can perform
        // remove and add events.
        if (sequence != null) {
            // first we make sure we release the read lock for the readItemIdentitiesMethod.
            // this is because we are going to acquire the writeLock for client ranges
            // and we need to first release the readlock to avoid a possible deadlock.
            // re-acquire it when we are done.
            sequence.releaseReadLockForItemIdentities();
            // Range updates for every sequence of this manager are serialized on the sequence
            // manager.
            synchronized (sequenceManager) {
                sequence.addSubscribedRange(inMessage.getClientId(), itemFirstIndex,
                        itemLastIndex - itemFirstIndex);
            }
            sequence.acquireReadLockForItemIdentities();
        }

        return pagedMessage;
    }
}
