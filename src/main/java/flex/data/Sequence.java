package flex.data;

import EDU.oswego.cs.dl.util.concurrent.ReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.ReentrantWriterPreferenceReadWriteLock;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import EDU.oswego.cs.dl.util.concurrent.SyncList;

import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents all item identities in one or more one-to-many associations or
 * query results.
 * 
 */
public final class Sequence
{
    private BagList internalItemIds; // Must access only via acquireLock* methods
    private SyncList cachedSyncItemIds = null; // cache of sync list wrapper around single internal list
    private ReadWriteLock itemIdsLock; // protects internal list
    private int sequenceId;

    static final String SUBSCRIBED_TO_ALL = "subscribedToAll";
    static final String SUBSCRIBED_PAGED = "(no pages)";
    private ConcurrentHashMap subscriberEntries; // clientId to SUBSCRIBED_TO_ALL, SUBSCRIBED_PAGED, or SubscriptionEntry instance.
    private HashMap itemPositionIndex;
    
    private boolean autoRefreshKnown = false;
    private boolean autoRefresh = true;
    private boolean paged = false;

    private boolean pageFilled = false;
    private int pageFillPageSize;
    private boolean pagedFillLastPageRetrieved = false;
    private boolean pageFilledDynamicSize = false;

    private AssociatedItemIndex associatedItemIndex;
    private Object[] fillParams;

    /**
     * The current implementation has one of three types of containment
     * in a Sequence:
     * 1) The list containing the single item's id.
     * 2) The list containing the ids of an association.
     * 3) The list containing the ids for the fill parameters.
     */
    public static final int SEQ_SMO = 1;      // single mapped object case
    public static final int SEQ_ASSOC = 2;    // association case
    public static final int SEQ_FILL = 3;     // fill list case
    
        
    
    public Sequence()
    {
        subscriberEntries = new ConcurrentHashMap();
        
        // This list may be shared, so it must be accessed
        // within the protection of the lock.
        internalItemIds = new BagList(); 
        
        itemIdsLock = new ReentrantWriterPreferenceReadWriteLock();
    }

    public int sequenceType()
    {
        // Fill parameters take precedence over an association index, and having neither means the
        // single-item case.
        if (fillParams != null)
        {
            return SEQ_FILL;
        }
        else if (associatedItemIndex != null)
        {
            return SEQ_ASSOC;
        }
        else
        {
            return SEQ_SMO;
        }
    }
    
    public AssociatedItemIndex getAssociatedItemIndex()
    {
        return associatedItemIndex;
    }
    
    public void setAssociatedItemIndex(AssociatedItemIndex index)
    {
        this.associatedItemIndex = index;
    }
    
    public Object[] getFillParameters()
    {
        return fillParams;
    }
    
    public void setFillParameters(Object[] fillParams)
    {
        this.fillParams = fillParams;
    }
    
    public Object getCollectionId()
    {
        return (fillParams != null) ? fillParams : (associatedItemIndex == null) ? null : associatedItemIndex.getCollectionId();
    }

    public int addItemIdentity(ItemIdentity itemId, boolean addToSubscribers, Object creatorClientId)    
    {
        acquireWriteLockForItemIdentities();
        try
        {
            // if changing order, need to update itemPositionIndex too
            int position = internalItemIds.size();
            internalItemIds.add(position, itemId);
            if (itemPositionIndex!=null)
            {
                itemPositionIndex.put(itemId, Integer.valueOf(position));
            }
            
            // in a page filled sequence, null placeholder ids are not
            // added to the subscribed ranges.
            if (paged &&
                    (!pageFilled || itemId!=null) )
            {
                addToSubscribedRanges(position, addToSubscribers, creatorClientId);
            }
            
            return position;
        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }

    /**
     * Adds <code>itemId</code> at the specified ordinal <code>position</code>
     * in this compound sequence's list of item identities.
     * 
     * @param position the ordinal position in the sequence view of the collection
     * @param itemId the item id this sequence is to hold
     * @param addToSubscribers indicates whether the item id should appear in the full
     * range of all subscribers; if false then only the creator has access to the item immediately.
     * @param creatorClientId the client id of the client which updated the collection and thus the
     * client that should immediately receive the updated collection.
     */
    public void addItemIdentity(int position, ItemIdentity itemId, boolean addToSubscribers, Object creatorClientId)    
    {
        acquireWriteLockForItemIdentities();
        try 
        {      
            // An insert here does not update the indexed positions of later ids, so
            // itemPositionIndex values after position may be stale.
            internalItemIds.add(position, itemId);
            if (itemPositionIndex!=null)
            {
                itemPositionIndex.put(itemId, Integer.valueOf(position));
            }
            if (paged)
            {
                addToSubscribedRanges(position, addToSubscribers, creatorClientId);
            }
        }
        finally
        {
            releaseWriteLockForItemIdentities();
        }
    }
    
    public void removeItemIdentity(ItemIdentity itemId)
    {
        acquireWriteLockForItemIdentities();
        try 
        {
            // With an index, the position comes straight from the map. An id that is not indexed
            // is not removed at all, even if it is in the list.
            if (itemPositionIndex!=null)
            {
                Integer intPos = (Integer)itemPositionIndex.remove(itemId);
                if (intPos != null)
                {
                    int pos = intPos.intValue();
                    internalItemIds.remove(pos);
                    if (paged)
                    {
                        removeFromSubscribedRanges(pos);
                    }
                }
            }
            else if (paged)
            {
                int pos = internalItemIds.indexOf(itemId);
                if (pos != -1)
                {
                    internalItemIds.remove(pos);
                    removeFromSubscribedRanges(pos);
                }
            }
            else
            {
                // If we are not paged and we are not using an item position
                // index, the only effect is to remove the item id from the
                // list.
                internalItemIds.remove(itemId);
            }
        }
        finally 
        {
            releaseWriteLockForItemIdentities();
        }
    }
    
    public void removeItemIdentityAt(int index)
    {
        acquireWriteLockForItemIdentities();
        try 
        {
            Object oldId = internalItemIds.remove(index);
            // A null id is a page-fill placeholder, so removing it leaves the subscribed ranges
            // untouched. Those ranges then keep positions as they were before the removal.
            if (oldId!=null)
            {
                if (paged)
                {
                    removeFromSubscribedRanges(index);
                }
                if (itemPositionIndex!=null)
                {
                    itemPositionIndex.remove(oldId);
                }
            }
        }
        finally 
        {
            releaseWriteLockForItemIdentities();
        }
    }
    
    /**
     * Returns a list wrapper around the internal item identities list that
     * synchronizes its access against the lock for internal item identities.
     * 
     * This wrapper should be used by clients of this class to safely manage
     * the item identities.
     *  
     * @return a synchronized, internal list of item identities.
     */
    public SyncList getItemIdentities()
    {
        // The wrapper is created lazily without a lock. If it races, two wrappers may be built,
        // but both share the same list and lock.
        SyncList result = cachedSyncItemIds;
        if (result == null)
        {
            result = new SyncList(internalItemIds, itemIdsLock);
            cachedSyncItemIds = result;
        }
        
        return result;
    }

    public int getSequenceSize()
    {
        acquireReadLockForItemIdentities();
        try 
        {
            return internalItemIds.size();
        }
        finally 
        {
            releaseReadLockForItemIdentities();
        }
    }

    public int getSequenceId()
    {
        return sequenceId;
    }
    
    public void setSequenceId(int sequenceId)
    {
        this.sequenceId = sequenceId;
    }
    
    /**
     * Adds <code>clientId</code> as a subscriber of this sequence.  A paged
     * subscription starts with no subscribed ranges and marks this sequence
     * as paged.
     * 
     * @param clientId the client to add
     * @param pagedSubscription true if the client subscribes to ranges of the sequence
     * @return true if the seqence did not already contain the specified client
     */
    public boolean addSubscriber(Object clientId, boolean pagedSubscription)
    {
        // A client that is already present keeps its existing entry, so switching between paged
        // and non-paged needs removeSubscriber first.
        if (subscriberEntries.containsKey(clientId))
            return false;

        if (pagedSubscription)
        {
            // Once any paged subscriber exists, the sequence stays paged. Removing subscribers
            // never clears this flag.
            paged = true;
            subscriberEntries.put(clientId, SUBSCRIBED_PAGED);
        }
        else 
        {
            subscriberEntries.put(clientId, SUBSCRIBED_TO_ALL);
        }
        
        return true;
    }
    
    /**
     * Returns true if the sequence has subscribers and the
     * <code>clientId</code> matches one of them.
     *  
     * @param clientId the client to match
     * @return true if the client id is in the list of subscribers.
     */
    public boolean isSubscriber(Object clientId)
    {
        return subscriberEntries.containsKey(clientId);
    }

    public int getNumSubscribers()
    {
        return subscriberEntries.size();
    }
    
    /**
     * Removes the entire subscription list for the particular client id specified.
     * 
     * @param clientId the client whose subscription ranges should be removed from the list of all subscription ranges.
     * @return true if removed, else false
     */
    public boolean removeSubscriber(Object clientId)
    {
        return (subscriberEntries.remove(clientId) != null);
    }
    
    /**
     * Removes the subscription entry of the client.
     * 
     * @param clientId - the client whose references should be removed
     */
    public void removeAllSubscriberReferences(Object clientId)
    {
        // remove future subscriptions for client.
        subscriberEntries.remove(clientId);
    }

    /**
     * Returns the set of subscriber ids for the master collection.
     * 
     * Note: all use of this method is assumed to be safe readers, with no need
     * to do (sequence-level) locking around it.
     * 
     * @return the set of subscribers.
     */
    public Set getSubscriberIds()
    {
        return subscriberEntries.keySet();
    }
        
    /**
     * Returns the subscriber entries - the internal map representing current
     * and future subscriptions for this sequence.
     * It maps client ids to ranges.
     * 
     * @return the map of client ids to ranges.
     */
    public Map getSubscriberEntries()
    {
        return subscriberEntries;
    }
            
    /**
     * Adds the specified range of item identities to the list of subscribed
     * ranges stored by this sequence for the specified <code>clientId</code>.
     * 
     * @param clientId the client whose subscription list should have addition occur
     * @param pos      the ordinal position of the start of the range
     * @param num      the number of items to be included in the range
     */
    public void addSubscribedRange(Object clientId, int pos, int num)
    {
        Object entry = subscriberEntries.get(clientId);
        // Identity comparison works because the entries are always the shared constant strings,
        // not equal copies.
        if (entry == SUBSCRIBED_PAGED)
        {
            // First range is fine for this sequence
            SubscriptionEntry subEntry = new SubscriptionEntry(pos, num, null, null); 
            subscriberEntries.put(clientId, subEntry);
            return;
        }
        if (entry == SUBSCRIBED_TO_ALL)
        {
            // Subscribed to everything, no ranges to track
            return;
        }
        if (entry == null)
        {
            // No ranges, nothing to do
            return;
        }
        
        // Ranges form a doubly linked list sorted by pos, and the map value always points at the
        // head. Each range covers [pos, pos+num), so pos 10 with num 5 covers positions 10 through
        // 14.
        SubscriptionEntry head = (SubscriptionEntry)entry;
        int headLast = head.pos + head.num;
        int last = pos + num;
        if (pos < head.pos)
        {
            if (last >= headLast)
            {
                // overlap start => extend to cover the new range
                head.pos = pos;
                expandRange(head, last);
            }
            else if (last < head.pos)
            {
                // disjoint, new start, head becomes new range
                // and the old head range is added as 
                // second in line, behind the new one.
                
                int tmpPos = head.pos;
                int tmpNum = head.num;
                head.pos = pos;
                head.num = num;
                SubscriptionEntry newEntry = new SubscriptionEntry(tmpPos, tmpNum, head, head.next);
                if (head.next != null)
                    head.next.prev = newEntry;
                head.next = newEntry;
            }
            else // if (last < headLast)
            {
                // overlaps start, extends less than original range
                head.pos = pos;
                head.num = headLast - pos;
            }
        }
        else // pos >= head.pos
        {
            if (last > headLast)
            {
                // The new range starts past the head, so walk forward to the first range that
                // could touch it. A range ending exactly at pos counts as adjacent and is merged
                // rather than linked as a new entry.
                if (pos > headLast)
                {
                    SubscriptionEntry ent = head;
                    while (ent.next != null && 
                            pos > ent.pos + ent.num)
                    {
                        ent = ent.next;
                    }
                    int entLast = ent.pos + ent.num;
                    if (pos > entLast)
                    {
                        // Appending after the last range is only correct when ent.next is null.
                        // The loop stops early only when pos is no greater than ent.pos + ent.num,
                        // so this branch is reached at the tail.
                        ent.next = new SubscriptionEntry(pos, num, ent, null);
                    }
                    else // if (pos <= ent.pos + ent.num)
                    {
                        if (pos >= ent.pos)
                        {
                            if (last > entLast)
                            {
                                expandRange(ent, last);
                            }
                            // else enclosed in existing range, do nothing
                        }
                        else // if (pos < ent.pos)
                        {
                            // A range lying wholly before ent is linked in here. A range that
                            // starts before ent and runs into it is merged into ent.
                            if (last < ent.pos)
                            {
                                // new range completely before existing
                                SubscriptionEntry toAdd = new SubscriptionEntry(pos, num, ent.prev, ent);
                                ent.prev.next = toAdd;
                                ent.prev = toAdd;
                            }
                            else
                            {
                                // overlaps or touches start of existing range
                                ent.pos = pos;
                                if (last > entLast)
                                    expandRange(ent, last);
                                else
                                    ent.num = entLast - pos;
                            }
                        }
                    }
                }
                else // if (pos <= headLast) when dealing with the head
                {
                    // normal overlap
                    if (last > headLast)                    
                        expandRange(head, last);
                    // else completely enclosed, do nothing
                }
            }
            // else subordinate in position, and enclosed - do nothing.
        }
    }
    
    /**
     * This sets ent to end at last, then absorbs every following range that starts at or before
     * the new end. For example, ent [10-15) expanded to 22 with next [20-30) becomes [10-30), and
     * that next is unlinked.
     */
    void expandRange(SubscriptionEntry ent, int last)
    {
        // Merge or expand one or more entries to match desired
        // range.
        ent.num = last - ent.pos;
        int entLast = ent.pos + ent.num;
        SubscriptionEntry next = ent.next;
        while (next != null)
        {
            if (next.pos > entLast)
                break;
            int toMerge = next.pos + next.num - ent.pos;
            if (toMerge > ent.num)
                ent.num = toMerge;                          
            next = next.next;
        }
        if (next == null)
        {
            ent.next = null;
        }
        else // if (next.pos > entLast)
        {
            // When next is still ent.next, nothing was absorbed, so the links are already right
            // and are left alone.
            if (next != ent.next)
            {
                ent.next = next;
                next.prev = ent;
            }
            // else next position is outside of range.
        }        
    }
    
    /**
     * Marks the specified range of item identities as unsubscribed for the
     * specified client.
     * 
     * @param clientId the client to obtain the subscription ranges from (via the collection)
     * @param pos      the ordinal position of the range that should be unsubscribed
     * @param num      the number of entries to remove from the range.
     */
    public void removeSubscribedRange(Object clientId, int pos, int num)
    {
        Object entry = subscriberEntries.get(clientId);
        if (entry == SUBSCRIBED_PAGED || entry == SUBSCRIBED_TO_ALL)
        {
            return;
        }
        if (entry == null)
        {
            // No ranges, nothing to do
            return;
        }
        // This walks the sorted ranges and trims, splits or unlinks each one that overlaps [pos,
        // last). It stops at the first range starting at or after last.
        SubscriptionEntry head = (SubscriptionEntry)entry;
        int last = pos + num;
        SubscriptionEntry ent = head;
        while (ent != null)
        {
            if (ent.pos >= last)
            {
                // done
                break;
            }
            int entLast = ent.pos + ent.num;
            if (entLast < pos)
            {
                // no match (yet)
            }
            else
            {
                if (pos <= ent.pos)
                {
                    // The cut runs from the range's start into its middle, so the tail is kept.
                    // For example, removing [8-12) from [10-15) leaves [12-15).
                    if (last < entLast)
                    {
                       // overlap on head
                       int cut = last - ent.pos;
                       ent.pos += cut;
                       ent.num -= cut;
                       break; 
                    }
                    else 
                    {
                        // A fully covered head has to be replaced in the map, because the map
                        // value is the list head. When the last range goes, the client reverts to
                        // SUBSCRIBED_PAGED, which means no ranges.
                        if (ent == head)
                        {
                            if (head.next == null)
                            {
                                // That's all of them
                                subscriberEntries.put(clientId, SUBSCRIBED_PAGED);
                            }
                            else
                            {
                                // Full head overlap
                                head.next.prev = null;
                                subscriberEntries.put(clientId, head.next);
                                head = head.next;
                            }
                        }
                        else 
                        {
                            if (ent.next != null)
                                ent.next.prev = ent.prev;
                            ent.prev.next = ent.next;
                        }
                    }
                }
                else if (last < entLast)
                {
                    // The cut falls strictly inside the range, so it is split in two. For example,
                    // removing [12-13) from [10-15) gives [10-12) followed by [13-15). When ent
                    // was the head, the new front piece becomes the map's head.
                    SubscriptionEntry newEnt = new SubscriptionEntry(ent.pos, pos - ent.pos, ent.prev, ent);
                    int cut = entLast - last;
                    ent.pos = last;
                    ent.num = cut;
                    if (ent != head)
                    {
                        ent.prev.next = newEnt;
                        ent.prev = newEnt;
                    }
                    else
                    {
                        subscriberEntries.put(clientId, newEnt);
                        ent.prev = newEnt;
                    }
                    break;
                }
                else
                {
                    // The cut covers the tail of this range, so it is shortened and the walk
                    // continues into later ranges.
                    int cut = entLast - pos;
                    ent.num -= cut;
                }
            }
            ent = ent.next;
        }
    }
    
    /**
     * An id inserted at pos shifts every later position up by one, so each paged subscriber's
     * ranges must move to stay on the same items. This is only done for paged sequences.
     */
    public void addToSubscribedRanges(int pos, boolean addToSubscribers, Object creatorClientId)
    {
        if (!paged)
            return;
        Iterator it = subscriberEntries.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry)it.next();
            Object clientId = mapEntry.getKey();
            Object entryObj = mapEntry.getValue();
            if (entryObj == SUBSCRIBED_TO_ALL ||
                    entryObj == SUBSCRIBED_PAGED ||
                    entryObj == null)
            {
                // Do nothing, no entries to affect.
            }
            else
            {
                SubscriptionEntry head = (SubscriptionEntry)entryObj;
                SubscriptionEntry ent = head;
                while (ent != null)
                {
                    // This finds the first range that ends at or after pos. An insert exactly at a
                    // range's end grows that range.
                    if (pos > ent.pos + ent.num)
                        ent = ent.next;
                    else
                        break;
                }
                if (ent == null)
                {
                    // we didn't find a match, we were at the end,
                    // so add a range only if the new entry is associated
                    // with the current subscriber
                    if (clientId.equals(creatorClientId))
                        addSubscribedRange(clientId, pos, 1);
                }
                else if (pos >= ent.pos)
                {
                    // add within range or at end
                    ent.num++;
                    adjustRangePositions(ent.next, 1);
                    // The range was grown to cover the new item. For subscribers other than the
                    // creator, the position is cut back out again unless it is meant to be added
                    // for all subscribers.
                    if (!addToSubscribers && !clientId.equals(creatorClientId))
                    {
                        // if we are not adding a permanent new item position then
                        // remove the item position from the subscriber list
                        // if the subscriber did not request the addition
                        removeSubscribedRange(clientId, pos, 1);
                    }
                }
                else
                {
                    // at start of existing 
                    adjustRangePositions(ent, 1);
                }
            }
        }
    }

    /**
     * This mirrors addToSubscribedRanges. Removing the id at pos shifts every later position down
     * by one in every paged subscriber's ranges.
     */
    public void removeFromSubscribedRanges(int pos)
    {
        if (!paged)
            return;
        Iterator it = subscriberEntries.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry mapEntry = (Map.Entry)it.next();
            Object clientId = mapEntry.getKey();
            Object entryObj = mapEntry.getValue();
            if (entryObj == SUBSCRIBED_TO_ALL ||
                    entryObj == SUBSCRIBED_PAGED)
            {
                // Do nothing, no entries to affect.
            }
            else
            {
                SubscriptionEntry head = (SubscriptionEntry)entryObj;
                SubscriptionEntry ent = head;
                while (ent != null)
                {
                    // The test uses >= here, unlike the > used when adding, because a range ending
                    // at pos does not contain pos and so cannot shrink.
                    if (pos >= ent.pos + ent.num)
                        ent = ent.next;
                    else
                        break;
                }
                if (ent == null)
                {
                    // nothing
                }
                else if (pos >= ent.pos)
                {
                    // remove from range
                    ent.num--;
                    adjustRangePositions(ent.next, -1);
                }
                else
                {
                    // at start of range
                    adjustRangePositions(ent, -1);                   
                    // Shifting a range down can close the gap to the previous range. Ranges that
                    // touch are merged so the list keeps no adjacent entries.
                    if (ent.prev != null)
                    {
                        if (ent.pos == ent.prev.pos + ent.prev.num)
                        {
                            // merge with prev
                            ent.prev.num += ent.num;
                            if (ent.next != null)
                                ent.next.prev = ent.prev;
                            ent.prev.next = ent.next;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adjust the position of all subscriber identities in this range by a
     * specified increment.  A positive increment indicates all positions 
     * are to be increased.  A negative increment indicates all positions
     * are to be decreased.
     * 
     * @param ent the subscriber entry
     * @param incr the increment to position
     */
    void adjustRangePositions(SubscriptionEntry ent, int incr)
    {
        while (ent != null)
        {
            ent.pos += incr;
            ent = ent.next;
        }
    }
    
    void invalidSequence(String message)
    {
        System.out.println(message + ": " +this);
    }
    
    public boolean getAutoRefreshKnown()
    {
        return autoRefreshKnown;
    }
    
    public boolean getAutoRefresh()
    {
        return autoRefresh;
    }
    
    public void setAutoRefresh(boolean ar)
    {
        autoRefresh = ar;
        autoRefreshKnown = true;
    }
    
    public boolean isPaged()
    {
        return paged;
    }
    
    public void setPaged(boolean p)
    {
        paged = p;
    }
    
    public boolean containsItem(ItemIdentity idMap)
    {
        acquireReadLockForItemIdentities();
        try
        {
            return internalItemIds.contains(idMap);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }
    
    public int indexOf(ItemIdentity idMap) 
    {
        acquireReadLockForItemIdentities(); 
        try
        {
            return internalItemIds.indexOf(idMap);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
        
    }

    /**
     * Returns a modifiable copy of the current set of internal item identities.
     * 
     * @return modifiable copy of the current item identities in this sequence.
     */
    List getItemIdentitiesCopy()
    {
        acquireReadLockForItemIdentities();
        try
        {
            return new ArrayList(internalItemIds);
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }
    
    /**
     * Returns an unmodifiable copy of the current set of internal item identities.
     * 
     * @return an unmodifiable copy of the current sequence item identities.
     */
    List getItemIdentitiesFrozenCopy()
    {
        acquireReadLockForItemIdentities();
        try
        {
            return internalItemIds.getUnmodifiableCopy();
        }
        finally
        {
            releaseReadLockForItemIdentities();
        }
    }
    
    /**
     * Returns the "real" item identities list.
     * 
     * @return the real internal item ids list.
     */
    BagList getInternalItemIdentities()
    {
        return internalItemIds;
    }
    
    void acquireReadLockForItemIdentities()
    {
        acquireLockFor(itemIdsLock.readLock());
    }
    
    void releaseReadLockForItemIdentities()
    {
        itemIdsLock.readLock().release();
    }

    void acquireWriteLockForItemIdentities()
    {
        acquireLockFor(itemIdsLock.writeLock());
    }

    void releaseWriteLockForItemIdentities()
    {
        itemIdsLock.writeLock().release();
    }

    /**
     * An interrupt while waiting for the lock is turned into a DataServiceException, so callers
     * never see InterruptedException. The thread's interrupt status is not restored.
     */
    private static void acquireLockFor(Sync sync)
    {
        try 
        {
            sync.acquire();
        } 
        catch (InterruptedException inEx)
        {
            DataServiceException de = new DataServiceException();
            de.setMessage(inEx.getMessage());
            throw de;
        }        
    }

    public String getDebugInfo()
    {
        StringBuffer sb = new StringBuffer();
        
        if (this.getFillParameters() != null)
            sb.append("fill: " + Arrays.asList(this.getFillParameters()));
        else if (this.getAssociatedItemIndex() != null)
            sb.append("association:" + this.getAssociatedItemIndex());
        else 
        {
            this.acquireReadLockForItemIdentities();
            try
            {
                if (internalItemIds == null)
                    sb.append("single item - no id");
                else
                    sb.append("single item: " + internalItemIds.toString());
            }
            finally 
            {
                this.releaseReadLockForItemIdentities();
            }
        }

        return sb.toString();
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[seqId=" + this.getSequenceId());
        if (this.getFillParameters() != null)
            sb.append(", fillParams=" + Arrays.asList(this.getFillParameters()));
        else if (this.getAssociatedItemIndex() != null)
            sb.append(", association=" + this.getAssociatedItemIndex());
        else 
            sb.append(", singleItem");
        this.acquireReadLockForItemIdentities();
        try
        {
            if (internalItemIds == null)
                sb.append(", null ids");
            else
                sb.append(", ids=" + internalItemIds.toString());
        }
        finally 
        {
            this.releaseReadLockForItemIdentities();
        }
        sb.append(", " + StringUtils.NEWLINE);
        sb.append("clients=");
        sb.append(this.getSubscriberEntries());        
        sb.append(']');
        
        return sb.toString();
    }
    
    /**
     * This is one subscribed range, [pos, pos+num), linked to its neighbours in position order.
     */
    static class SubscriptionEntry
    {
        SubscriptionEntry(int p, int n, SubscriptionEntry prevArg, SubscriptionEntry nextArg)
        {
            pos = p;
            num = n;
            prev = prevArg;
            next = nextArg;
        }
        
        int pos;
        int num;
        SubscriptionEntry next;
        SubscriptionEntry prev;
        
        public String toString()
        {
            return "[" + pos + "-" + (pos + num) + "]" + (next == null ? "" : next.toString());
        }
    }


    //TODO: Should we put a lock around this ??
    public int getItemPosition(Object item)
    {
        // A missing index or an unknown item both yield 0, which cannot be told apart from an item
        // at position 0.
        if (this.itemPositionIndex == null || this.itemPositionIndex.get(item) == null)
                return 0;
            
        return ((Integer)this.itemPositionIndex.get(item)).intValue();
    }
   
    public boolean isPageFilled()
    {
        return pageFilled;
    }
    
    public void setPageFilled(boolean pageFilled)
    {
        this.pageFilled = pageFilled;
    }
    
    public int getPageFillPageSize()
    {
        return pageFillPageSize;
    }
    
    public void setPageFillPageSize(int pageFillPageSize)
    {
        this.pageFillPageSize = pageFillPageSize;
    }
    
    public boolean isPageFilledDynamicSize()
   {
       return pageFilledDynamicSize;
   }
   
   public void setPageFilledDynamicSize(boolean pageFilledDynamicSize)
   {
       this.pageFilledDynamicSize = pageFilledDynamicSize;
   }
    
    public boolean isPagedFillLastPageRetrieved()
    {
        return pagedFillLastPageRetrieved;

    }
    
    public void setPagedFillLastPageRetrieved(boolean pagedFillLastPageRetrieved)
    {
        this.pagedFillLastPageRetrieved = pagedFillLastPageRetrieved;
    }
    
    public boolean allowPositionTruncate()
    {
        // Positions past the loaded data may only be dropped once a page fill has fetched its last
        // page.
        return !pageFilled || pagedFillLastPageRetrieved;
    }
    
    public boolean isPageFilledToCompletion()
    {
        // A page fill is complete only when no null placeholder ids remain. This check takes the
        // read lock.
        return pageFilled && pagedFillLastPageRetrieved && !containsItem(null);
    }
    
    public boolean isNonDynamicIncompletePF()
    {
        return pageFilled && !pageFilledDynamicSize && !isPageFilledToCompletion();
    }
}
