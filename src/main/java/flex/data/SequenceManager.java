package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.ManageableComponent;
import flex.management.runtime.data.SequenceManagerControl;
import flex.messaging.MessageClient;
import flex.messaging.MessageClientListener;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.messaging.SubscriptionManager;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the sequences of a data destination (fill sequences, association
 * sequences and single managed object sequences), the items they reference
 * and the clients subscribed to them, and pushes sequence changes to the
 * interested clients.
 */
public class SequenceManager extends ManageableComponent implements MessageClientListener
{
    /**
     * The destination this manager serves; its settings (cacheItems, paging, associations, sub
     * types and extended destinations) decide most of the branches below, and the constructor
     * reads its network settings and so needs them to be DataNetworkSettings.
     */
    private DataDestination destination;
    
    /**
     * Cache from ItemIdentity to Item. putItem and Item.updateItemsCache also store the same Item
     * in the managers of super destinations, so one Item can sit in several of these maps; it is a
     * concurrent map because many paths read it without holding the manager lock.
     */
    private Map items = new ConcurrentHashMap();
    
    /**
     * Cached items that no sequence has referenced yet, keyed by id, each with the time it was
     * added. Insertion order matters: checkForUnusedItemsInCache stops at the first entry younger
     * than CLEAN_CACHE_DELAY. Every access synchronizes on the map itself, and re-putting an id
     * moves nothing in the order but replaces its timestamp.
     */
    private LinkedHashMap<ItemIdentity,SMItemCacheCleaner.CleanEntry> itemsToClean = 
        new LinkedHashMap<ItemIdentity,SMItemCacheCleaner.CleanEntry>();
    
    /**
     * Cuts pages out of identity lists or result collections; it is created in the constructor
     * with this manager and the page size from the destination's network settings.
     */
    PagingManager pagingManager;

    /**
     * Sequences for this destination.
     */
    private List sequences = new ArrayList();
    
    /**
     * Index of item identities to sequences.
     */
    private Map itemIdToSequencesIndex = new HashMap(64); 
    
    /**
     * Index of fill parameters to sequences.  Used to lookup and cache fills.
     */
    private Map fillToSequenceIndex = new ConcurrentHashMap();

    /**
     * Index of association information to sequences.  Used to lookup association sequences.
     */
    private Map aiiToSequenceIndex = new HashMap();

    /**
     * Index of client id to a set of sequence references.  All of the sequence 
     * references will get cleared when the client disconnects.  Sequences will
     * also be removed when they have no more subscribers.
     */
    private Map subscriberToSequencesIndex = new HashMap();    
    
    /**
     * Index to get a child client id given a parent's client id and child destination.
     * This index is maintained through the subscription and unsubscription process.
     */
    private Map clientIdToClientIdMapIndex = new HashMap();    

    /**
     * Number of sequences that have neither fill parameters nor an associated item index.
     * createSequence increments it and unsafeRemoveReferencesToSequence decrements it, so together
     * with the two index sizes it gives getSequenceCount.
     */
    private int numSMOSequences = 0;
    
    /**
     * Management control built and registered by setupControl; controlIsSetup keeps setupControl
     * and unregisterControl from registering or unregistering it twice.
     */
    private SequenceManagerControl controller;
    private boolean controlIsSetup;

    /**
     * Header holding the id of an existing sequence; getPageFromSequence reads its absence as -1,
     * which means the sequence has to be built first.
     */
    public static final String SEQUENCE_POLL_HEADER = "sequenceId";
    public static final String SEQUENCE_PROXY_HEADER = "sequenceProxy";
    /**
     * A non-null value of this header makes fills, polls and pages skip sequence tracking and
     * answer through getNoSyncSequencedMessage, whose reply carries sequence id -1.
     */
    public static final String SYNC_HEADER = "sync";

    /**
     * Prefix of the component id.
     */
    public static final String TYPE = "SequenceManager";


    /**
     * Used to give each instance a unique id.
     */
    private static final Object classMutex = new Object();
    /**
     * Shared by all instances and only changed under classMutex, so ids run TYPE plus 1, 2, 3 and
     * so on; for example the second manager created gets the id "SequenceManager2".
     */
    private static int instanceCount = 0;

    private static final int UNDEFINED_PROXY_INDEX = -1;

    /**
     * 30 000 milliseconds: an item has to wait at least this long in itemsToClean before
     * checkForUnusedItemsInCache may drop it from the cache.
     */
    public static final long CLEAN_CACHE_DELAY = 1000*30;  
    
    /**
     * includeAllSpecifier gets include mode 1 in the constructor while includeDefaultSpecifier
     * keeps the default mode; the default one is used for polls and for pages that are loaded or
     * merged inside this class.
     */
    PropertySpecifier includeAllSpecifier;
    PropertySpecifier includeDefaultSpecifier;

    /**
     * Item represents an instance in the cache. 
     * If destinations are configured with cacheItems = false the instance will not be
     * cached but proxy information will.
     */
    static class Item
    {
        /**
         * Null when the destination does not cache items; the Item then only carries the proxies
         * and the leaf destination.
         */
        Object instance;
        /**
         * Ids of the nested sequences of the item's sequenced associations, indexed by each
         * association's proxy index; -1 marks a slot whose nested sequence has not been created
         * yet, and 0 is a valid sequence id.
         */
        int[] proxies;
        /**
         * Destination of the instance's actual type, which may be a sub type of the destination
         * that created the Item; cache entries are kept in this destination's manager and in those
         * of the destinations it extends.
         */
        DataDestination leafDestination;
        /**
         * Properties present on the cached instance; getItemInstance only uses the cached instance
         * when this covers the specifier being asked for.
         */
        PropertySpecifier propertySpecifier;
        
        /**
         * The leaf destination is resolved from the instance even when caching is off, so proxy
         * information for a sub type is still filed under the right manager.
         */
        Item(DataDestination destination, Object inst, PropertySpecifier propertySpecifier)
        {
            leafDestination = destination.getItemDestination(inst);                
            if( destination.getCacheItems() ) instance = inst;
            this.propertySpecifier = propertySpecifier;
        }

        /**
         * Builds a debug line such as "instance: ... dst: <id> proxies [3,-1]", or "(no proxies)"
         * when no array has been assigned.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("instance: " + instance + " dst: " + leafDestination.getId());
            if( proxies != null )
            {
                sb.append(" proxies [");
                for( int i=0; i < proxies.length; i++ )
                {
                    if( i != 0 ) sb.append(",");
                    sb.append(proxies[i]);
                } 
                sb.append("]");
            }
            else 
            {
                sb.append(" (no proxies)");
            }
            
            return sb.toString();
        }
        
        // Puts this item in the cache of updateDst and of its super destinations, stopping at stopDst.
        void updateItemsCache(ItemIdentity itemId, DataDestination updateDst, DataDestination stopDst)
        {
            // The recursion climbs the extends links from updateDst; skipping stopDst keeps it
            // from walking into the old leaf destination and its supers, whose caches already hold
            // this item.
            updateDst.getSequenceManager().items.put(itemId,this);
            DataDestination[] dsts;
            if( (dsts = updateDst.getExtendsDestinations()) != null )
            {
                for( int i=0; i < dsts.length; i++ )
                {
                    if( dsts[i] != stopDst )
                        updateItemsCache(itemId,dsts[i],stopDst);
                }
            }
        }
        
        /**
         * Used when an instance turns out to be of a different type than when it was cached: the
         * new leaf and its supers up to the old leaf receive the item, then the leaf is switched;
         * entries in the old leaf's cache are left in place.
         */
        void setLeafDestination(ItemIdentity itemId, DataDestination newLeaf)
        {
            if( newLeaf != leafDestination )
            {
                updateItemsCache(itemId,newLeaf,leafDestination);    
                leafDestination = newLeaf;
            }
        }

        /**
         * Delegates to the stored specifier; a false result makes getItemInstance ignore the
         * cached instance and fall back to the adapter.
         */
        boolean hasAllProperties(PropertySpecifier ps)
        {
            return propertySpecifier.hasAllProperties(ps);
        }
    }
    
    public SequenceManager(DataDestination destination)
    {
        this(false, destination);
    }

    /**
     * The id is set through super.setId because this class overrides setId to do nothing, and the
     * counter is incremented under classMutex so managers built on different threads never share
     * an id.
     */
    public SequenceManager(boolean enableManagement, DataDestination destination)
    {
        super(enableManagement);

        this.destination = destination;
        
        includeAllSpecifier = new PropertySpecifier(destination);
        includeAllSpecifier.setIncludeMode(1);
        
        includeDefaultSpecifier = new PropertySpecifier(destination);

        DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
        // The page size from the network settings becomes the paging manager's default, which it
        // uses when a request does not name its own page size.
        pagingManager = new PagingManager(this,dataNetworkSettings.getPageSize());
        
        synchronized(classMutex)
        {
            super.setId(TYPE + (++instanceCount));
        }
    }    

    
    /**
     * Converts the raw identity map for this destination first; a map that converts to null gives
     * a null result rather than a failed lookup.
     */
    public Item getItem(Map itemId)
    {
        ItemIdentity id = toItemIdentity(itemId);
        if( id == null ) return null; // For null return null (rather then throw NPE)
        return (Item)items.get(id);
    }

    /**
     * cacheOverlay maps destinations to maps from raw identity maps to InstanceMapValue entries
     * held by a transaction. An entry for this destination and id wins over the shared cache;
     * every miss at any level falls back to getItem.
     */
    private Item getItemWithCacheOverlay(Map itemId, Map cacheOverlay)
    {
        if( cacheOverlay == null )
            return getItem(itemId);
        Map destinationSpecificCache = (Map)cacheOverlay.get(destination);
        
        if( destinationSpecificCache == null )
            return getItem(itemId);
        DataServiceTransaction.InstanceMapValue itemValue = (DataServiceTransaction.InstanceMapValue)destinationSpecificCache.get(itemId);
        if( itemValue == null )
            return getItem(itemId);
        // The overlay entry is wrapped in a new Item that is handed back only and never stored in
        // the cache.
        Item item = new Item(destination,itemValue.instance,itemValue.specifier);
        return item;
    }
    
    /**
     * Runs as a periodic sweep: entries older than CLEAN_CACHE_DELAY are taken off the clean list
     * and, when isItemReferenced finds no fill, SMO or parent-referenced association sequence that
     * reaches the item, the item is removed from this cache and the super destinations' caches.
     * Example: entries added at 0 s and 20 s and a sweep at 35 s; the first is checked because 35
     * - 0 is at least 30, and the loop stops at the second because 35 - 20 is 15.
     */
    public void checkForUnusedItemsInCache()
    {
        Iterator<SMItemCacheCleaner.CleanEntry> itemsIterator;
        int startSize;

        synchronized(itemsToClean)
        {
            // The entries are iterated on a clone taken under the lock, so putItem and
            // addItemIdentityToSequence can keep changing the real list during the slower
            // reference checks; startSize only feeds the remaining count in the debug summary.
            itemsIterator = ((LinkedHashMap)itemsToClean.clone()).values().iterator();
            startSize = itemsToClean.size();
        }

        long currentTime = System.currentTimeMillis();
        int checked = 0;
        int removed = 0;

        while(itemsIterator.hasNext())
        {
            SMItemCacheCleaner.CleanEntry cleanEntry = itemsIterator.next();
            // Entries are in insertion order, so the first young one means every later one is
            // young too and the sweep can stop.
            if( (currentTime - cleanEntry.entryTime) < CLEAN_CACHE_DELAY )
            { 
                break; // can't be any more valid removes.
            }
            
            synchronized(itemsToClean)
            {
                // The entry leaves the list before the check whatever its outcome, so an item that
                // is still referenced is not checked again and simply stays cached.
                itemsToClean.remove(cleanEntry.id);
            }
            
            checked++;
            
            // A fresh visited map per item lets isItemReferenced stop on cycles of parent and
            // child items.
            if( !isItemReferenced(cleanEntry.id,new HashMap()) )
            {
                removed++;
                removeItem(cleanEntry.id);
                if (Log.isDebug())
                {
                    Log.getLogger("ServiceDetail.Data.General").debug("Removing item " + cleanEntry.id + " from Sequence Manager Cache " +
                    "of destination " + destination.getId());                    
                }
            }
            else 
            if (Log.isDebug())
            {
                Log.getLogger("ServiceDetail.Data.General").debug("Item " + cleanEntry.id + " has a valid reference " + 
                                                       destination.getId());
            }            
        }
        
        if( checked > 0 && Log.isDebug() )
        {
            Log.getLogger("ServiceDetail.Data.General").debug("Sequence Manager cache - checked: " + 
                                                            checked + " removed: " + removed + " remaining: " + (startSize - checked));                    
        }
    }
    
    /**
     * If cacheItems is true on the destination the item will be cached locally as well. If false,
     * only package private proxy information is cached. 
     */
    public void putItem(ItemIdentity itemId, Item item, boolean addToUnreferencedSet)
    {
        if( Log.isDebug() )
        {
            if( item.instance != null )
                Log.getLogger("Service.Data.General").debug("Caching" + " item: " 
                                                            + destination.getId() + ":" 
                                                            + destination.itemToIdString(item.instance));
            else 
                Log.getLogger("Service.Data.General").debug("Cache" + " disabled: " 
                                                            + destination.getId() + ":" + itemId);
        }
        
        // The item goes into this cache first; the super destinations receive it afterwards with
        // addToUnreferencedSet false, so only this manager's clean list gets an entry.
        items.put(itemId,item);

        // With addToUnreferencedSet the item becomes a candidate for the delayed sweep;
        // addItemIdentityToSequence and removeItemIfNecessary take it off the list again, and
        // putting the same id twice restarts its timer.
        if( addToUnreferencedSet )
        {
            SMItemCacheCleaner.CleanEntry cleanEntry = new SMItemCacheCleaner.CleanEntry(System.currentTimeMillis(),itemId);
            synchronized(itemsToClean) { itemsToClean.put(itemId,cleanEntry); }
        }
            
        DataDestination[] superDests = destination.getExtendsDestinations();
        // Also update the caches of the super destinations.
        if (superDests != null)
        {
            for (int i = 0; i < superDests.length; i++)
                superDests[i].getSequenceManager().putItem(itemId,item,false);
        }
    }
    
    /**
     * Gets the identity information for the specified instance of this
     * destination.
     */
    public Map getIdentityForInstance(Object o)
    {
        return ItemIdentity.getIdentityFor(o,destination);
    }
    
    /**
     * Gets the item identity for the specified instance of this
     * destination.
     */
    final ItemIdentity getItemIdentityForInstance(Object o)
    {
        return toItemIdentity(getIdentityForInstance(o));
    }

    /**
     * Sets the identity information for the specified instance of this
     * destination.
     */
    public void setIdentityForInstance(Object o, Map identity)
    {
        // Only the destination's identity property names are copied, in their configured order;
        // for a name missing from the map the value passed on is whatever identity.get returns.
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i); 
            DataService.setPropertyOnClientObject(o, idPropName, identity.get(idPropName));
        }            
    }
    

    /**
     * Sequence ids are indexes into sequences. Removed sequences leave null holes that are trimmed
     * only at the end of the list, so an id below the size can still give null, while an id at or
     * past the size gives null without touching the list.
     */
    public Sequence getSequence(int sequenceId)
    {
        synchronized(sequences)
        {
            if( sequenceId < sequences.size() ) return (Sequence)sequences.get(sequenceId);
            else return null;
        }    
    }
    
    /**
     * Resolves another destination of the same service by name; the result is cast to
     * DataDestination.
     */
    private DataDestination getDestination(String name)
    {
        Service service = destination.getService();
        return (DataDestination)service.getDestination(name);
    }

    /**
     * Id -1 is the "no sequence" id given in no-sync replies and is ignored silently; other ids
     * outside the list or pointing at a hole are logged as errors. The sequences lock is released
     * before subscribing, so this path never waits for the manager lock while holding the list
     * lock, the reverse of the order unsubscribeClient uses.
     */
    public void addSubscriberToSequence(int sequenceId, Object clientId, Object endpoint, boolean paged)
    {
        if (sequenceId == -1)
        {
            return;
        } 
        Sequence sequence;
        synchronized( sequences )
        {
            if (sequenceId >= sequences.size() || sequenceId < 0)
            {
                Log.getLogger("Service.Data.General").error("Attempt to subscribe " + 
                                            "to out of range sequence: " + sequenceId + " clientId: " + clientId);
                return;
            }
            sequence = (Sequence) sequences.get(sequenceId);    
        }        
        if( sequence != null )
            addSubscriberToSequence(sequence,clientId,endpoint,paged, 0);
        else 
            Log.getLogger("Service.Data.General").error("Attempt to subscribe " + 
                                        "to null sequence: " + sequenceId + " clientId: " + clientId);                
    }
    
    /**
     * The indexes change only when Sequence.addSubscriber reports a new subscription. The first
     * sequence of a client also registers the client with the endpoint, passing maxFrequency for
     * throttling; later sequences of the same client reuse that registration.
     */
    private void addSubscriberToSequence(Sequence s, Object clientId, Object endpoint, boolean paged, int maxFrequency)
    {        
        synchronized( this )
        {
            if( s.addSubscriber(clientId,paged) )
            {
                Set sequencesForSubscriber = (Set) subscriberToSequencesIndex.get(clientId);
                if( sequencesForSubscriber == null )
                { 
                    // First sequence of this client, subscribe it to the endpoint.
                    if( endpoint != null )
                        subscribeToEndpoint(clientId,endpoint,null,null,maxFrequency);
                    sequencesForSubscriber = new HashSet();
                    subscriberToSequencesIndex.put(clientId,sequencesForSubscriber);
                }
                sequencesForSubscriber.add(s);            
            }
        }
    }

    /**
     * Removes this client as a subscriber on the sequence specified by the id.
     * If the sequence does not exist a warning is logged and false is returned.
     * The return value indicates if the Sequence was removed because it has no
     * more subscribers.
     */
    public boolean removeSubscriberFromSequence(int sequenceId, Object clientId)
    {
        Sequence s = getSequence(sequenceId);
        if( s == null )
        {
            Log.getLogger("Service.Data.General").warn("Warning - attempt to remove client: "
                                                            + clientId + " from sequence: " + sequenceId + 
                                                            " which does not exist");                            
            return false;
        }
        return removeSubscriberFromSequence(s,clientId);
    }
    
    /**
     * Removes this client as a subscriber on the sequence.
     * If the client to be unsubscribed does not exist the removal quietly fails.
     * The return value indicates if the Sequence was removed because it has no
     * more subscribers.
     */
    private boolean removeSubscriberFromSequence(Sequence s, Object clientId)
    {
        // Work is done in two phases: under the manager lock the client's index entries are
        // dropped and, if the sequence lost its last subscriber, its references are removed and
        // its write lock taken; the identities are then removed with only the write lock held,
        // which keeps the manager lock out of that step even though it calls into other
        // destinations' managers.
        boolean sequenceRemoved = false;
        synchronized( this ) // Locking step #1
        {
            if( s.removeSubscriber(clientId) )
            {
                Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
                if( sequencesForSubscriber == null || !sequencesForSubscriber.remove(s) ) // Remove will return true on a real remove.
                {
                    if (Log.isDebug())
                        Log.getLogger("Service.Data.General").debug("attempt to unsubscribe client not found " + 
                                                                    "in subscribers index: " + clientId + 
                                                                    " from sequence: " + s.getSequenceId());
                }
                else 
                {
                    // When the client's last sequence goes, its client id map entry goes too, so
                    // later lookups for nested client ids of this client return null.
                    if( sequencesForSubscriber.size() == 0 ) 
                    {
                        subscriberToSequencesIndex.remove(clientId);
                        disassociateClientIdFromClientIdMap(clientId); 
                    }
                    
                    if( s.getNumSubscribers() == 0 )
                    {
                        // The write lock is acquired before leaving the manager lock, so no other
                        // thread can append identities between dropping the references and
                        // clearing the contents; the finally block releases it even if the
                        // clearing fails.
                        sequenceRemoved = unsafeRemoveReferencesToSequence(s,s.getSequenceId());
                        
                        if (sequenceRemoved)
                            s.acquireWriteLockForItemIdentities();    
                    }
                }    
            }
        }
        
        if (sequenceRemoved)
        {
            try
            {
                unsafeRemoveItemIdentitiesFromSequence(s);
            }
            finally
            {
                s.releaseWriteLockForItemIdentities();            
            }
        }
        
        return sequenceRemoved;
    }

    /**
     * Unsubscribes this client from all sequences that it is subscribed to.
     * Sequences that have no remaining subscribers will be removed.
     */
    public void unsubscribeClient(Object clientId)
    {
        Set sequencesForSubscriber;
        synchronized( this ) 
        {     
            // The index entry is removed before the sequences are visited, so a concurrent
            // subscribe for the same client starts a new set rather than joining the one being
            // torn down.
            sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
            if( sequencesForSubscriber == null ) 
            {
                return; 
            }
            subscriberToSequencesIndex.remove(clientId);
            synchronized( sequences ) 
            {
                Iterator itr = sequencesForSubscriber.iterator(); // It's a hashset.
                while( itr.hasNext() )
                {
                    Sequence s = (Sequence)itr.next();
                    // Drops every subscription the client holds on this sequence, including any
                    // paged ranges, rather than one subscription.
                    s.removeAllSubscriberReferences(clientId);
                    if( s.getNumSubscribers() == 0 )
                    {
                        if( getSequence(s.getSequenceId()) == s )// Guards against a removal race.
                        {    
                            removeSequence(s);
                        }
                    }
                }   
            } 
            disassociateClientIdFromClientIdMap(clientId);
        }
    }

    /**
     * The DSrange header has the form "start:count"; for example "20:10" removes the client's
     * subscription to positions 20 through 29 and keeps it subscribed to the rest of the sequence.
     * Without the header the whole subscription is dropped through removeSubscriberFromSequence,
     * which may remove the sequence itself; a missing sequence is logged as a warning only.
     */
    public void unsubscribeClientFromSequence(DataMessage dmsg, int sequenceId, Object collectionId, boolean releaseItem)
    {
        Sequence seq;
        seq = getSequence(sequenceId);
        if( seq == null )
        {
            Log.getLogger("Service.Data.General").warn("Warning - attempt to unsubscribe client "
                                                        + dmsg.getClientId() + " from collectionId: " + collectionId
                                                        + " for sequence: " + sequenceId + " where sequence is missing.");
        }
        else
        {
            String range;
            if((range = (String)dmsg.getHeader("DSrange")) != null )
            {
                try 
                {     
                    int colonIx = range.indexOf(":");
                    int start = Integer.parseInt(range.substring(0,colonIx));
                    int num = Integer.parseInt(range.substring(colonIx+1));
                    // Only the client's ranges change here, so the sequence is kept even if no
                    // ranges remain; non-numeric parts are logged as an invalid range and ignored.
                    synchronized(this) { seq.removeSubscribedRange(dmsg.getClientId(),start,num); }                    
                } 
                catch( NumberFormatException exc ) 
                {
                    Log.getLogger("Service.Data.General").error("Invalid range specification: " + range);
                }    
            }
            else // unsubscribe whole sequence
            {
                removeSubscriberFromSequence(seq,dmsg.getClientId());
            }
        }
    }

    /**
     * The constructor calls super.setId directly, so only that first id is ever stored; later
     * calls from the management framework change nothing.
     */
    public void setId(String id)
    {
        // The id is assigned in the constructor and can't be changed.
    }

    /**
     * Passes the sequence's own id, so the removal only checks that the slot still holds this same
     * object.
     */
    private void removeSequence(Sequence seq) {
        removeSequence(seq,seq.getSequenceId());
    }
    
    /**
     * Removes any internal dependencies this destination has on the sequence.
     * The sequence is only removed if it is still recorded under the given sequenceId.
     */
    private void removeSequence(Sequence seq, int sequenceId)
    {
        // Same two-phase locking as removeSubscriberFromSequence; when the slot no longer holds
        // seq nothing is changed and no write lock is taken.
        boolean sequenceRemoved;
        synchronized(this) {
            sequenceRemoved = unsafeRemoveReferencesToSequence(seq,sequenceId);
            if (sequenceRemoved)
                seq.acquireWriteLockForItemIdentities();
        }
        
        if( sequenceRemoved ) {
            try
            {
                unsafeRemoveItemIdentitiesFromSequence(seq);
            }    
            finally 
            {
                seq.releaseWriteLockForItemIdentities();
            }
        }
    }
    
    /**
     * Removes references held by this sequence manager to the sequence.
     * References from this sequence to item ids will be removed by
     * unsafeRemoveItemIdentitiesFromSequence.
     */
    private boolean unsafeRemoveReferencesToSequence(Sequence seq, int sequenceId)
    {
        // Remove this seq from the list of all sequences and remove from indexes.
        synchronized(sequences) 
        {
            // A null seq means "whatever is recorded under sequenceId". A mismatch covers both an
            // empty slot and a slot that a new sequence has reused, and returns false so callers
            // skip removing the contents.
            Sequence recordedSeq = getSequence(sequenceId);
            if( seq == null )
            {
               seq = recordedSeq;
            }
            if( recordedSeq == null || recordedSeq != seq ) 
            {
                Log.getLogger("Service.Data.General").error("Missing sequence in removeSequence call: " 
                                                                                + sequenceId);
                return false;
            }
            // The slot is nulled and trailing holes trimmed. Example: with [A, null, B], removing
            // B at id 2 leaves [A], so the next new sequence is appended as id 1; removing A
            // instead leaves [null, null, B] and the next one reuses id 0.
            sequences.set(sequenceId,null);
            // Shrink the size of the sequences list.
            for( int i=sequences.size()-1; i >= 0 && sequences.get(i) == null; i-- )
            {    
                sequences.remove(i);
            }
        }

        // Exactly one of these registrations matches how createSequence filed the sequence: by
        // fill key, by associated item index, or, with neither, by the SMO counter.
        if( seq.getFillParameters() != null ) 
        {
            ArrayKey fillKey = new ArrayKey(seq.getFillParameters());
            fillToSequenceIndex.remove(fillKey);
        }
        else if (seq.getAssociatedItemIndex() != null) 
        {
            if( aiiToSequenceIndex.remove(seq.getAssociatedItemIndex()) == null )
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Unable to find sequence in association index to remove: "
                                                            + seq.getAssociatedItemIndex() + " for destination: " + destination.getId());
                }
            }
        }
        else
        {
            numSMOSequences--;
        }    
        
        // Every remaining subscriber is detached from the sequence through its iterator; a client
        // whose index set is missing or empty also loses its client id map and its index entry.
        synchronized(this)
        {
            if( seq.getNumSubscribers() > 0 )
            {
                Iterator it = seq.getSubscriberIds().iterator();
                while( it.hasNext() )
                {
                    Object clientId = it.next();
                    Set sequencesForSubscriber = (Set)subscriberToSequencesIndex.get(clientId);
                    if( sequencesForSubscriber == null || sequencesForSubscriber.size() == 0 )
                    {
                        disassociateClientIdFromClientIdMap(clientId);
                        subscriberToSequencesIndex.remove(clientId);
                    }
                    it.remove();
                }
            }
        }
        
        return true;
    }
    
    /**
     * Removes all item identities from the sequence.  The caller must hold the
     * write lock on the sequence's item identities.
     */
    private void unsafeRemoveItemIdentitiesFromSequence(Sequence seq)
    {
        // Remove the item ids from the end of this sequence and removeItem if necessary.
        List itemIds = seq.getInternalItemIdentities();
        // Works from the end so each removal is at the last index and no positions shift. Null
        // entries are paging placeholders without an index entry and are dropped directly; real
        // ids go through removeItemIdentityFromSequence with removeNestedSequences true, which can
        // release the cached item and the sequences of its associations.
        while( itemIds.size() > 0 )
        {
            int idx = itemIds.size()-1;
            ItemIdentity itemIdentity = (ItemIdentity)itemIds.get(idx);

            if (itemIdentity != null)
            {
                removeItemIdentityFromSequence(seq, idx, itemIdentity, null, null, true);
            }
            else
            {
                seq.removeItemIdentityAt(idx);
            }
        }
    }

    /**
     * Form without a transaction; the fill path passes null on to createSequence, and the push
     * path hands the null transaction to processUpdateCollectionMessages.
     */
    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult) 
    {
        return manageSequence(incomingMessage, outgoingResult,null);
    }
    
    /**
     * Dispatches on the operation. Operation 1 builds or merges the fill sequence and replies with
     * it; 15 replies from the sequence found by the collection id in the body; any operation other
     * than 2 and 21 treats outgoingResult as a list of messages to push; 2 and 21 build the SMO
     * sequence for the result. The sync header sends every case except the push to
     * getNoSyncSequencedMessage.
     */
    public AcknowledgeMessage manageSequence(DataMessage incomingMessage, Collection outgoingResult, DataServiceTransaction dtx) 
    {
        AcknowledgeMessage ack = null;
        if (incomingMessage.getOperation() == 1)
        {
            // With the sync header no sequence is managed.
            if (incomingMessage.getHeader(SYNC_HEADER) != null)            
            {
                ack = getNoSyncSequencedMessage(incomingMessage,outgoingResult);
            }
            else
            {               
                PropertySpecifier ps = destination.getIncomingPropertySpecifier(incomingMessage);
                Object[] fillParams = getFillParameters(incomingMessage);
                ArrayKey fillKey = new ArrayKey(fillParams);
                Sequence sequence = (Sequence)fillToSequenceIndex.get(fillKey);
                PagedFillInfo pagedFillInfo = null;
                // An existing page-filled sequence is merged from index 0, so the fresh first page
                // is compared with the cached one and a mismatch is flagged in pagedFillInfo.
                if (sequence != null && sequence.isPageFilled())
                {
                    pagedFillInfo = new PagedFillInfo();
                    pagedFillInfo.setStartIndex(0);
                }                   
                // getFillParameters is called again for the sequence and the client is subscribed
                // paged when the destination enables paging; maxFrequency comes from the
                // DSMaxFrequency header.
                sequence = createSequence(outgoingResult,getFillParameters(incomingMessage),null,dtx,incomingMessage.getClientId(),
                                          (Map)incomingMessage.getHeader("destClientIds"),
                                          incomingMessage.getHeader("DSEndpoint"),
                                          new TreeMap(),false,true,ps,
                                          ((DataNetworkSettings)destination.getNetworkSettings()).isPagingEnabled(),false,
                                          pagedFillInfo,getMaxFrequency(incomingMessage));   

                // A page conflict was found, refresh the page filled sequence.
                if (pagedFillInfo != null && pagedFillInfo.isPageconflict())
                {
                    // The refresh uses the transaction bound to the current thread, replacing the
                    // dtx argument.
                    dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                    dtx.refreshPageFilledSequence(destination, sequence, 
                            incomingMessage.getClientId(), ps,true);
                }
                // The first fill that carries a pageFill header marks the sequence and records the
                // client's page size for later pages.
                if (incomingMessage.getHeader("pageFill") != null)
                {
                    sequence.setPageFilled(true);
                    sequence.setPageFillPageSize((Integer)incomingMessage.getHeader("pageSize"));
                }
                ack = getSequencedMessage(incomingMessage,sequence,outgoingResult,ps);
            }
        }
        else if (incomingMessage.getOperation() == 15)
        {
            if( incomingMessage.getHeader( SYNC_HEADER ) != null )
            {
                ack = getNoSyncSequencedMessage(incomingMessage,outgoingResult);
            }
            else 
            {
                // Poll operation.  The body is the collection id of the sequence to poll.
                Sequence sequence = getSequence(incomingMessage,incomingMessage.getBody());
                ack = getSequencedMessage(incomingMessage,sequence,null, includeDefaultSpecifier);                
            }
        }
        else if (incomingMessage.getOperation() != 2 && 
                 incomingMessage.getOperation() != 21)
        {
            // outgoingResult must be a List of messages here; ids inside update collection
            // messages are resolved first, so the pushes below carry the final ids.
            List messagesToPush = (List)outgoingResult;
            processUpdateCollectionMessages(dtx,messagesToPush);
            for (int i = 0; i < messagesToPush.size(); i++)
            {
                Message m = (Message)messagesToPush.get(i);
                if (m instanceof SequencedMessage) m = ((SequencedMessage)m).getDataMessage();
                
                if (m instanceof DataMessage)
                {
                    DataMessage dataMessage = (DataMessage)m;
                    
                    int origOp = dataMessage.getOperation();
                    // Operation 11 is pushed as operation 0 and restored in the finally block, so
                    // the caller sees its message unchanged even if the push throws; for example
                    // an 11 message is handled as 0 by syncAndPushSequenceChanges and reads 11
                    // again afterwards.
                    if (origOp == 11)
                    {
                        dataMessage.setOperation(0);
                    }

                    try 
                    {
                        syncAndPushSequenceChanges(dataMessage,dtx);
                    }
                    finally 
                    {
                        if (origOp != dataMessage.getOperation())
                            dataMessage.setOperation(origOp);
                    }
                    
                }
            }
            ack = new AcknowledgeMessage();
            // The acknowledgement carries the processed messages as an array.
            ack.setBody(outgoingResult.toArray());
        }
        else if( incomingMessage.getHeader( SYNC_HEADER ) != null )
        {
            ack = getNoSyncSequencedMessage(incomingMessage,outgoingResult);
        }
        else 
        {
            PropertySpecifier ps = destination.getIncomingPropertySpecifier(incomingMessage);
            // With no fill parameters and no association index, createSequence looks the sequence
            // up, or creates it, by the identity of the first item in the result.
            Sequence sequence = createSequence(outgoingResult,null,null,null,
                                               incomingMessage.getClientId(),
                                               (Map)incomingMessage.getHeader("destClientIds"),
                                               incomingMessage.getHeader("DSEndpoint"),
                                               new TreeMap(),false,true,ps,false,false,null,getMaxFrequency(incomingMessage));   
            ack = getSequencedMessage(incomingMessage,sequence,outgoingResult,ps);
        }
        return ack;
    }
    
    /**
     * Figures out the max frequency, if any, for the incoming message
     */
    private int getMaxFrequency(DataMessage incomingMessage)
    {
        Object maxFrequencyHeader = incomingMessage.getHeader("DSMaxFrequency");
        if (maxFrequencyHeader != null)
        {
            return ((Integer)maxFrequencyHeader).intValue();
        }
        return 0;
    }
    
    /**
     * Fixes ids inside UpdateCollectionMessages.  For a JavaAdapter fill that does not need
     * auto-refresh, the update collection is applied to the sequence.
     */
    void processUpdateCollectionMessages(DataServiceTransaction dtx, List messagesToPush)
    {
        // Every update collection message gets its ids resolved against the transaction's
        // processed batches. Only when the adapter is a JavaAdapter that says this fill does not
        // need auto refresh is the change applied straight to the cached sequence; with other
        // adapters, or fills needing auto refresh, the sequence is left untouched here.
        for (int i = 0; i < messagesToPush.size(); i++)
        {
            Message m = (Message)messagesToPush.get(i);
            if( m instanceof UpdateCollectionMessage )
            {
                UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)m;
                ((DataService)destination.getService()).fixIdsInUpdateCollection(ucmsg,dtx.getProcessedBatches());

                ServiceAdapter adapter = destination.getAdapter();
                if( adapter instanceof JavaAdapter 
                   && !((JavaAdapter)adapter).fillNeedsAutoRefresh(ucmsg.getCollectionId()) )
                {
                    Sequence seq = getSequence(null,ucmsg.getCollectionId());
                    if (seq != null)
                        dtx.applyUpdateCollectionMessage(destination,seq,ucmsg);
                }
            }
        }
    }
    
    /**
     * Retrieves a page of a sequence, creating the sequence the first time
     * it is requested.
     * @param inMessage - fetch message from a client that will supply paging information
     */
    public SequencedMessage getPageFromSequence(DataMessage inMessage)
    {
        // With no sequenceId header (-1) and no sync header the collection is loaded and its
        // sequence built or merged; with a header the sequence must exist or an InvalidSequenceId
        // error is thrown. A sync header without a sequence id skips both and falls through to the
        // replies at the end.
        int sequenceId = -1;
        Integer sequenceHeader = (Integer)inMessage.getHeader( SEQUENCE_POLL_HEADER );
        PropertySpecifier ps = destination.getIncomingPropertySpecifier(inMessage);
        if (sequenceHeader != null) sequenceId = sequenceHeader.intValue();
        boolean sync = (inMessage.getHeader( SYNC_HEADER ) == null);
        
        Sequence sequence = null;
        Collection outgoingResult = null;
        
        // Make sequence if the first time through with this collection
        if (sequenceId == -1 && sync)
        {            
            outgoingResult = getItemsFromCollectionId(inMessage,null);
            Object collectionId = inMessage.getBody();
            Object[] fillParameters;
            AssociatedItemIndex aii;
            // An array body is a fill; any other body is treated as an association collection id,
            // a map with "id", "parent" and "prop" entries.
            if (collectionId instanceof Object[])
            {
                fillParameters = getFillParameters(inMessage);
                aii = null;
            }
            else
            {
                fillParameters = null;
                aii = getAssociatedItemIndex(inMessage);
            }
            PagedFillInfo pagedFillInfo = null;
            // For a paged fill the merge starts at pageIndex times pageSize, for example page 3 of
            // size 20 starts at 60; if either header is missing the start stays at 0.
            if (inMessage.getHeader("pageFill") != null)
            {
                pagedFillInfo = new PagedFillInfo();
                Integer pageSize = (Integer)inMessage.getHeader("pageSize");
                Integer pageIndex = (Integer)inMessage.getHeader("pageIndex");
                if (pageIndex != null && pageSize != null) pagedFillInfo.setStartIndex(pageIndex.intValue()*pageSize.intValue());
            }
            // The client is subscribed as paged without a range, and no transaction records the
            // changes.
            sequence = createSequence(outgoingResult,fillParameters,aii,
                    null,inMessage.getClientId(),(Map)inMessage.getHeader("destClientIds"),
                    inMessage.getHeader("DSEndpoint"),
                    new TreeMap(),false,true,includeDefaultSpecifier, true, false,pagedFillInfo);
            // A sequence seen for the first time with a pageFill header is marked page-filled
            // here, taking the client's page size when one is sent.
            if (sequence != null && !sequence.isPageFilled() && inMessage.getHeader("pageFill") != null)
            {
                sequence.setPageFilled(true);
                Integer clientPageSize = (Integer)inMessage.getHeader("pageSize");
                if (clientPageSize != null) sequence.setPageFillPageSize(clientPageSize);
            }
        }
        
        else if (sequenceId != -1)
        {
            sequence = getSequence(sequenceId);
            if( sequence == null )
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10154,
                       new Object[] { inMessage.getHeader("sequenceId"), destination.getId() } );
                dse.setCode( "InvalidSequenceId" );
                throw dse;
            }
        }
        
        if( sequence != null )
        {            
            // A client that is not subscribed may still read a page of an association sequence
            // (type 2) when some fill or SMO sequence it does subscribe to reaches this sequence
            // through parent items; anything else is error 10172.
            if (!sequence.getSubscriberIds().contains(inMessage.getClientId()))
            {
                boolean doNotAllow = true;
                // The client could be fetching a nested collection of an item in a
                // sequence it is subscribed to.
                if (sequence.sequenceType() == 2)
                {
                    // allowNestedPage is started with a null item, so it first pops this sequence
                    // from the queue and climbs to the sequence's parent item.
                    ArrayList queue = new ArrayList();
                    queue.add(sequence);
                    doNotAllow = !allowNestedPage(null,queue,destination.getId(),new HashMap(),inMessage.getClientId());                                                                         
                }
                if( doNotAllow )
                {
                    if (Log.isError())
                        Log.getLogger("Service.Data.General").error("Could not process: " + inMessage + StringUtils.NEWLINE + 
                                                                            "because the client is not subscribed to sequence: " + 
                                                                            StringUtils.NEWLINE + sequence.toString());
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10172,
                           new Object[] { sequenceHeader, destination.getId() } );
                    throw dse;
                }
            }
            
            return getSequencedMessage(inMessage,sequence,outgoingResult,ps);
        }

        // Operation 20 without a sequence returns exactly the items named in the DSids header,
        // each taken from the adapter, with sequence id and size both -1.
        if (inMessage.getOperation() == 20)
        {
            SequencedMessage sm = new SequencedMessage();
            sm.setSequenceId(-1);
            sm.setSequenceSize(-1);
            boolean needsReferencedIds = destination.getNeedsReferencedIds(); 
            List pagedItemIds = getDSidsHeader(inMessage);
            ArrayList itemList = new ArrayList(pagedItemIds.size());
            Object[] referencedIds;
            if (needsReferencedIds)
                referencedIds = new Object[pagedItemIds.size()];
            else
                referencedIds = null;
            for (int i=0; i < pagedItemIds.size(); i++)
            {
                // Load the item from the adapter
                Object inst = getItemInstance((ItemIdentity)pagedItemIds.get(i),false,true,ps);
                if (needsReferencedIds)                    
                    referencedIds[i] = destination.getReferencedIds(inst,ps);
                itemList.add(destination.wrapItem(inst,ps));
            }          
            sm.setBody(itemList);
            if (referencedIds != null)
            {
                sm.setHeader("referencedIds",referencedIds);
            }
            return sm;
        }
        else
        {
            // Every other request without a usable sequence reloads the collection and replies
            // without tracking.
            return getNoSyncSequencedMessage(inMessage,getItemsFromCollectionId(inMessage,null));    
        }
    }
    
    /**
     * Gets the DSids header from a DataMessage
     * @param inMessage - original message
     * @return list of item identities
     */
    List getDSidsHeader(DataMessage inMessage)
    {
        // Accepts an array or a List of identity maps and converts each one; any other header
        // value, including null, throws IllegalArgumentException.
        Object dsIdsObj = inMessage.getHeader("DSids");

        if (dsIdsObj instanceof Object[])
            return toItemIdentities(Arrays.asList((Object[])dsIdsObj));
        else if (dsIdsObj instanceof List)
            return toItemIdentities(((List)dsIdsObj));
        else throw new IllegalArgumentException("DSids header must be an array or list: " + dsIdsObj);
    }
    
    /**
     * For an association collection id this method gets the parent item id, property, and destination,
     * loads the parent item and returns the associated child item(s).  For fill parameters
     * it runs the fill.
     */
    Collection getItemsFromCollectionId(DataMessage inMessage, AssociatedItemIndex aii)
    {
        // A body that is neither an array nor a List is an association collection id; the aii
        // argument, when given, overrides the ids in the body. Arrays and Lists are fill
        // parameters and run a fill through the service.
        Object collectionId = inMessage.getBody();
        if( !(collectionId instanceof Object[]) && !(collectionId instanceof List) )
        {
            Map parentIdentity;
            DataDestination parentDestination;
            String propName;
            if (aii != null)
            {   
                parentIdentity = aii.getRelatedItemId();
                parentDestination = aii.getRelatedDestination();
                propName = aii.getRelatedPropertyName();                
            }
            else 
            {
                Map nestedId = (Map)collectionId;
                parentIdentity = (Map)nestedId.get("id");
                String parentDestinationName = (String)nestedId.get("parent");
                propName = (String)nestedId.get("prop");
                parentDestination = getDestination(parentDestinationName);
            }
            
            // The association setting of the parent decides paging and whether one item or a
            // collection is returned.
            AssociationSetting assoc = parentDestination.getAssociation(propName);
            Integer pageSize = (Integer) inMessage.getHeader("pageSize");
            Integer pageIndex = (Integer) inMessage.getHeader("pageIndex");
            if (pageIndex == null) pageIndex = new Integer(0);
            // Paging is used only for a paged association when the client sent a pageSize; -1
            // means the association's configured page size.
            if (assoc.isPagedCollection() && pageSize != null)
            {
                if (pageSize.intValue() == -1)
                    pageSize = assoc.getPageSize();
                // Example: pageIndex 2 and pageSize 10 start at record 20 and ask for 11 items, so
                // an eleventh result shows that another page exists.
                int startingRecord = pageIndex.intValue()*pageSize.intValue();
                // Request one item more than the page size, this tells whether the client
                // fetched the last page or not.
                pageSize = pageSize.intValue()+1;
                ServiceAdapter adapter = parentDestination.getAdapter();
                if (adapter instanceof JavaAdapter)
                {
                    JavaAdapter ja = (JavaAdapter)adapter;
                    PropertySpecifier ps = destination.getIncomingPropertySpecifier(inMessage);
                    Collection c = ja.getPagedCollectionProperty(parentIdentity, propName,startingRecord,pageSize,ps);
                    if (c != null)
                    {
                        // Marks the incoming message as a paged fill, which later sizing and reply
                        // code read; when the adapter is not a JavaAdapter or returns null, the
                        // whole parent item is loaded instead.
                        inMessage.setHeader("pageFill","pagedFill");
                        return c;
                    }
                }
            } 
            // The parent is loaded with a specifier naming only this property; a missing parent is
            // error 10160.
            Object item = parentDestination.getItemFromAdapter(parentIdentity, new PropertySpecifier(parentDestination, Collections.singletonList(propName), false));
            if( item == null ) 
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10160,
                       new Object[] { parentDestination.getId(), parentIdentity } );
                throw dse;
            }
            Object pval = DataService.getPropertyOnClientObject(item,propName);
            // A multi-valued association returns the property's collection itself; a single-valued
            // one is wrapped in a one-element list whose element can be null.
            if( assoc.isMulti() )
            {
                return (Collection)pval;
            }
            else 
            {
                ArrayList l = new ArrayList(1);
                l.add(pval);
                return l;
            }
        }
        else 
        {
            // Run the fill for the fill parameters
            Object[] fillParams = getFillParameters(inMessage);
            // The fill message shares the incoming headers and they are copied back afterwards, so
            // header changes made by the adapter reach the caller.
            DataMessage dmsg = new DataMessage(); 
            dmsg.setDestination(destination.getId());
            dmsg.setBody(fillParams);
            dmsg.setOperation(1);
            dmsg.setHeaders(inMessage.getHeaders());
            Collection results = (Collection)((DataService)destination.getService()).sendMessageToAdapter(dmsg);
            inMessage.setHeaders(dmsg.getHeaders());
            return results; 
        }        
    }

    /**
     * Finds fill sequences whose parameters match a pattern. An exact key match wins; otherwise a
     * null entry matches any value and a Class entry matches any instance of that class. A null
     * pattern returns every fill sequence, and a pattern with no wildcard and no exact match
     * returns null, as does a pattern that matches nothing. Example: [String.class, null] matches
     * ["a", 5] but not [7, 5] or ["a"].
     */
    List getMatchingSequences(Object[] fillParams)
    {
        List matches = null;   
        if( fillParams != null ) 
        {
            Sequence seq = (Sequence)fillToSequenceIndex.get(new ArrayKey(fillParams));
            if( seq != null ) // If we have an exact match then no wildcards involved.
            {
                matches = new ArrayList(1);
                matches.add(seq);
                return matches;
            }
            
            int i;
            for( i=0; i < fillParams.length; i++ ) 
            {
                // Scans for the first wildcard; reaching the end means the pattern has none.
                if( fillParams[i] instanceof Class || fillParams[i] == null ) break;
            }
            if( i == fillParams.length ) return null; // No wild cards
        }
                
        if( fillParams == null ) 
            return Arrays.asList(fillToSequenceIndex.values().toArray());
        
        Iterator sequenceItr = fillToSequenceIndex.values().iterator();
        while( sequenceItr.hasNext() )
        {
            // Parameters are compared with equals, so a Double 10 does not match an Integer 10.
            Sequence seq = (Sequence)sequenceItr.next();
            Object[] seqFillParams = seq.getFillParameters();
            // Parameter counts must agree; equality uses equals, so a Double 10 does not match an
            // Integer 10.
            if( seqFillParams.length == fillParams.length ) 
            {
                int j; 
                for( j=0; j < fillParams.length; j++ )
                {
                    Object fillParam;
                    if( (fillParam = fillParams[j]) != null )
                    {
                        Object seqFillParam = seqFillParams[j];
                        if( fillParam instanceof Class )
                        {
                            if( !((Class)fillParam).isInstance(seqFillParam) ) break;
                        }
                        else 
                        {
                            if( !fillParam.equals(seqFillParam) ) break;
                        }
                    }
                }
                
                if( j == fillParams.length )
                {
                    if( matches == null ) matches = new ArrayList();
                    matches.add(seq);
                }
            } 
        }
        return matches;
    }
    
    /**
     * An array body is returned as is and a List is copied into a new array; any other body logs
     * an error and yields null.
     */
    Object[] getFillParameters(DataMessage message)
    {        
        Object fillParams = message.getBody();              
        if( fillParams instanceof Object[] ) return (Object[])fillParams;
        else if( fillParams instanceof List ) return ((List)fillParams).toArray();  
        else 
        {
            if (Log.isError())
                Log.getLogger("Service.Data.General").error("Incorrect value found in for fill parameters in message: " + message);
            return null;
        }    
    }
    
    AssociatedItemIndex getAssociatedItemIndex(DataMessage message)
    {
        Map collectionId = (Map)message.getBody();
        return getAssociatedItemIndex(collectionId);
    }
    
    /**
     * Builds the key used by aiiToSequenceIndex from the parent destination, the parent identity
     * and the property, plus the association's relation, lazy and caching settings; an unknown
     * property raises error 10182.
     */
    AssociatedItemIndex getAssociatedItemIndex(Map collectionId)
    {
        Map parentIdentity = (Map)collectionId.get("id");
        String parentDestinationName = (String)collectionId.get("parent");
        String propName = (String)collectionId.get("prop");
        
        DataDestination parentDestination = getDestination(parentDestinationName);
        AssociationSetting assoc = parentDestination.getAssociation(propName);
        if( assoc == null ) 
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182,
                   new Object[] { parentDestinationName,propName } );
            throw dse;
        }
        return new AssociatedItemIndex(parentDestination,ItemIdentity.toItemIdentity(parentIdentity,parentDestination),propName,assoc.getRelation(),assoc.getLazy(),assoc.getCacheReferencedItems());
    }

    /**
     * An array collection id looks up the fill index and a map the association index; anything
     * else, including null, looks up the SMO sequence of the message's own identity.
     */
    Sequence getSequence(DataMessage message, Object collectionId)
    {
        if( collectionId != null && collectionId.getClass().isArray() )
        {
            return (Sequence)fillToSequenceIndex.get(new ArrayKey((Object[])collectionId));
        }
        else if( collectionId != null && collectionId instanceof Map )
        {
            AssociatedItemIndex aii = getAssociatedItemIndex((Map)collectionId);
            return getAssociationSequence(aii);
        }
        else 
        {
            // SMO sequence of the message's item
            Map singleItemIdentity = message.getIdentity();
            return getSMOSequenceFromId(toItemIdentity(singleItemIdentity));
        }
    }
    
    Sequence getAssociationSequence(AssociatedItemIndex aii)
    {
        // Synchronized because aiiToSequenceIndex is a plain HashMap changed under the manager
        // lock.
        synchronized(this) {
            return (Sequence)aiiToSequenceIndex.get(aii);
        }
    }
    
    /**
     * Gets the SMO sequence, if there is one, for the specified itemIdentity.
     */
    private Sequence getSMOSequenceFromId(ItemIdentity singleItemIdentity)
    {
        // Returns the first sequence listing the item that has neither fill parameters nor an
        // associated item index; other sequences that list the item are skipped.
        synchronized(itemIdToSequencesIndex)
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(singleItemIdentity);
            if( sequenceList == null ) return null;
            for( int i=0; i < sequenceList.size(); i++ )
            { 
                Sequence seq = (Sequence)sequenceList.get(i);
                // If no fill parameters and no associated item index, then SMO seq.
                if( seq.getFillParameters() == null && seq.getAssociatedItemIndex() == null ) return seq;
            } 
        }
        return null;
    }
    
    
    /**
     * Determines the size of a paged fill result.  Depending on the message this is
     * a count from the adapter, -1 when more records are known to exist, or a dynamic
     * size computed from the page index and the result size.
     * 
     * @param incomingDMSG - message from the client
     * @param assemblerCollSize - result size from an assembler 
     * @param sequence - sequence that has been retrieved, or null
     */

    private int getPagedFillSizing(DataMessage incomingDMSG,int assemblerCollSize, Sequence sequence)
    {
        // For an association fetched with DSfetch the size comes from the JavaAdapter's paged
        // collection size, and -1 or any other adapter switches to dynamic sizing. Otherwise a
        // dynamicSizing header forces dynamic sizing, a result shorter than the page size runs the
        // count and returns the exact total, and a full page returns -1. Operation 1 on a fill
        // always runs the count, with -1 meaning dynamic sizing.
        Object collectionId;
        boolean bDynamicSize = false;
        int sizeToReturn = 0;
        Integer pageSize = (Integer) incomingDMSG.getHeader("pageSize");
        Integer countResult;
        Object fillParams = sequence == null ? incomingDMSG.getBody() : sequence.getFillParameters();
        collectionId = incomingDMSG.getBody();
        
        // Association collection
        if (!(collectionId instanceof Object[]) && !(collectionId instanceof List)) {
            
            Map parentIdentity;
            DataDestination parentDestination;
            String propName;
        
            if (incomingDMSG.getHeader("DSfetch") != null)
            {
                if (sequence != null)
                {
                    // The parent id and destination come from the sequence rather than the
                    // collection Id
                    AssociatedItemIndex aii = sequence.getAssociatedItemIndex();
                    parentIdentity = aii.getRelatedItemId();
                    parentDestination = aii.getRelatedDestination();
                    propName = aii.getRelatedPropertyName();
                }
                else 
                {
                    Map nestedId = (Map)collectionId;
                    parentIdentity = (Map)nestedId.get("id");
                    String parentDestinationName = (String)nestedId.get("parent");
                    propName = (String)nestedId.get("prop");
                    parentDestination = getDestination(parentDestinationName);
                }
                parentDestination.getAssociation(propName);
                
                //Run adapter call to get collection size
                ServiceAdapter adapter = parentDestination.getAdapter();
                if (adapter instanceof JavaAdapter)
                {
                    JavaAdapter ja = (JavaAdapter)adapter;
                    int sizeResult = ja.getPagedCollectionSize(parentIdentity,propName);
                    if (sizeResult == -1)
                    {
                        bDynamicSize = true;
                    }
                    else 
                    {
                        sizeToReturn = sizeResult;
                    }
                }
                else
                {
                    bDynamicSize = true;
                }
            }
            else 
            {
                Object pageFillHeader = incomingDMSG.getHeader("dynamicSizing");
                
                if (pageFillHeader != null)
                {
                    bDynamicSize = true;
                }
                // If this result size is < the desired page size then run the 
                // count query.  Otherwise we know that we have more records 
    
                else if ((pageSize != null) && (assemblerCollSize < pageSize.intValue()))
                {
                    sizeToReturn = executeCount(fillParams);
                }
                else
                {
                    sizeToReturn = -1;
                }
            }

        } else {
            countResult = new Integer(0);    

            if (incomingDMSG.getOperation() == 1) {
                
                countResult = executeCount(fillParams);
                
                if (countResult.intValue() == -1)
                    bDynamicSize = true;
                else
                    sizeToReturn = countResult.intValue();
    
            } else {
                Object pageFillHeader = incomingDMSG.getHeader("dynamicSizing");
                
                if (pageFillHeader != null)
                    bDynamicSize = true;
                // If this result size is < the desired page size then run the 
                // count query.  Otherwise we know that we have more records 
    
                else if ((pageSize != null) && (assemblerCollSize < pageSize.intValue()))
                    sizeToReturn = executeCount(fillParams);
                else
                    sizeToReturn = -1;
            }
            
        }
        
        if (bDynamicSize == true)
        {
            Integer pageIndex = (Integer)incomingDMSG.getHeader("pageIndex");
            if (pageIndex  == null) pageIndex = new Integer(0);
            // Dynamic size is pageSize times pageIndex plus the result size, for example 10 times
            // 2 plus 11 gives 31; the dynamicSizing header set here is read later to flag the
            // reply.
            sizeToReturn = (pageSize.intValue() * pageIndex.intValue()) + assemblerCollSize;
            // Mark the message so the size computed above is used as a dynamic size.
            incomingDMSG.setHeader("dynamicSizing","true");
        }
        
        return sizeToReturn;
    }
    
    /** 
     * Runs a count on the adapter for the fill parameters.
     * 
     * @param fillParams - fill parameters being used
     * @return size of uncapped result
     */
    private int executeCount(Object fillParams)
    {
        // Sends a count message, operation 9, with the fill parameters through the service; the
        // adapter's answer must be an Integer.
        Integer countResult;
        DataMessage dmsg = new DataMessage(); 
        int sizeToReturn;
        dmsg.setBody(fillParams);
        
        dmsg.setDestination(destination.getId());
        dmsg.setOperation(9);
        countResult = (Integer)((DataService)destination.getService()).sendMessageToAdapter(dmsg);
        sizeToReturn = countResult.intValue();          
        
        return sizeToReturn;        
    }
    
    /**
     * Fetches collection size from adapter. If size can't be determined, -1
     * is returned
     * @param seq Sequence info, which itself could imply it is a paged fill
     * @return size or -1
     */
    int getCountFromPagedSequence(Sequence seq)
    {
        // Fill sequences count through operation 9 on the adapter; association sequences ask the
        // parent's JavaAdapter for the collection size, and any other adapter gives -1.
        if (seq.getFillParameters() != null)
        {
            DataMessage dmsg = new DataMessage(); 
            dmsg.setBody(seq.getFillParameters());
            dmsg.setDestination(destination.getId());
            dmsg.setOperation(9);
            return ((Integer)((DataService)destination.getService()).sendMessageToAdapter(dmsg)).intValue();
        }
        else 
        {
            AssociatedItemIndex aii = seq.getAssociatedItemIndex();
            Map parentIdentity = aii.getRelatedItemId();
            DataDestination parentDestination = aii.getRelatedDestination();
            String propName = aii.getRelatedPropertyName();
            parentDestination.getAssociation(propName);
            ServiceAdapter adapter = parentDestination.getAdapter();
            if (adapter instanceof JavaAdapter)
            {
                JavaAdapter ja = (JavaAdapter)adapter;
                return ja.getPagedCollectionSize(parentIdentity,propName);
            }
            else 
            {
                return -1;    // We can't figure it out!
            }            
        }
    }
    
    /**
     * Builds a reply with sequence id -1 that carries the items themselves. Operation 8, or
     * operation 1 with paging enabled, cuts one page from outgoingResult; other operations send
     * the whole result. Each item is wrapped with the incoming specifier and, when the destination
     * needs them, referenced ids are attached in the same order.
     */
    SequencedMessage getNoSyncSequencedMessage(DataMessage dmsg, Collection outgoingResult)
    {
        SequencedMessage ack = null;
        int size = outgoingResult.size();
        PropertySpecifier ps = destination.getIncomingPropertySpecifier(dmsg);
        DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
        if (dmsg.getOperation() == 8 || 
                (dmsg.getOperation() == 1 && dataNetworkSettings.isPagingEnabled()))
        {              
            // The original pageIndex is saved and, for a paged fill whose result already holds
            // only the requested page, set to 0 so the paging manager takes the page from the
            // start; the saved value is put back afterwards. Example: page 3 requested, the
            // adapter returned records 60 to 79, and the paging manager reads them as page 0.
            boolean usedPagedFill = false;
            usedPagedFill = dmsg.getHeader("pageFill") != null;
            Integer pageIndex = (Integer)dmsg.getHeader("pageIndex");
            // A paged fill result already starts at the requested page
            if (usedPagedFill) dmsg.setHeader("pageIndex",new Integer(0));
            try
            {
                // A PagingException becomes error 10187; any other failure is logged with its
                // stack and becomes error 10188.
                ack = pagingManager.getPagedMessage(dmsg,outgoingResult,null);
            }
            catch (PagingException pe) 
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10187,
                       new Object[] { DataDestination.itemToString(dmsg.getBody(),null,0), destination.getId() } );
                throw dse;
            }
            catch (Throwable e)
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Error getting page for destination: " 
                                                                + destination.getId() 
                                                                + " with collection id: " 
                                                                + DataDestination.itemToString(dmsg.getBody(),null,0) 
                                                                + " exception: " + ExceptionUtil.toString(e));
                }

                DataServiceException dse = new DataServiceException();
                dse.setMessage(10188,                             
                       new Object[] { DataDestination.itemToString(dmsg.getBody(),null,0), destination.getId() } );
                throw dse;
            }
            outgoingResult = (Collection)ack.getBody();
            dmsg.setHeader("pageIndex",pageIndex);
            if (usedPagedFill)
            {
                // Sizing uses the count before the page was cut, so a short adapter result still
                // triggers the exact count.
                int resultSize = getPagedFillSizing(dmsg,size,null);
                ack.setSequenceSize(resultSize);
                if (dmsg.getHeader("dynamicSizing") != null)
                {
                    ack.setDynamicSizing(1);
                }            
            }
            else 
            {
                ack.setSequenceSize(size);                
            }            
        }
        else    // small collection returning no sync
        {
            ack = new SequencedMessage();
            ack.setSequenceSize(size);
        }
        
        // Always need the dest & seq id here, -1 seq id for no sequence 
        ack.setDestination(dmsg.getDestination());
        ack.setSequenceId(-1);

        List itemInstances = new ArrayList(outgoingResult.size());
        boolean needsReferencedIds = destination.getNeedsReferencedIds();
        Object[] referencedIds;
        if (needsReferencedIds)
            referencedIds = new Object[outgoingResult.size()];
        else
            referencedIds = null;
        int i = 0;
        for (Iterator it = outgoingResult.iterator();it.hasNext();)
        {
            Object item = it.next();
            // Adding at index i is an append, since i counts the items already added.
            itemInstances.add(i,destination.wrapItem(item,ps));
            if (needsReferencedIds)
                referencedIds[i] = destination.getReferencedIds(item,ps);
            i++;
        }

        ack.setBody(itemInstances.toArray());
        if (needsReferencedIds)
        {
            ack.setHeader("referencedIds",referencedIds);
        }
        return ack;
    }
    
    /**
     * Creates the sequenced message returned for a sequence.
     */
    SequencedMessage getSequencedMessage(DataMessage incomingMessage, Sequence sequence, Collection outgoingResult, PropertySpecifier ps)
    {
        // The identities are read under the sequence's read lock, which is released before items
        // are loaded, so adapter calls never hold it. Operation 20 returns the DSids items and
        // subscribes the client to each one's current position; operation 8, or operation 1 with
        // paging, takes one page through the paging manager; other operations return all
        // identities. Items come in order from outgoingResult when given, otherwise from the cache
        // or adapter, and operation 15 returns identities only.
        SequencedMessage ack = null;
        
        List allSequenceIds = null;
        int op = incomingMessage.getOperation();
        Map clientIdMap = null;
        Iterator instances = null;
        Collection pagedFillResults = null;
        Object endpoint = incomingMessage.getHeader("DSEndpoint");

        // Acquire the read lock on the contents of the sequence.
        sequence.acquireReadLockForItemIdentities();
        List pagedItemIds; 
        try
        {
            BagList itemIds = sequence.getInternalItemIdentities();
                    
            // The reported size for operation 20 is the full identity count even though only the
            // named items are returned.
            if (op == 20)
            {    
                pagedItemIds = getDSidsHeader(incomingMessage);
                ack = new SequencedMessage();
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                ack.setSequenceSize(itemIds.size());
                
                clientIdMap = (Map)incomingMessage.getHeader("destClientIds");
                // Add the specific items as ranges on the client - some of these
                // might not be in the sequence anymore.
                for( int i=0; i < pagedItemIds.size(); i++ )
                {
                    ItemIdentity id = (ItemIdentity)pagedItemIds.get(i);
                    // Ids no longer in the sequence return -1 and are skipped, so only positions
                    // that exist are subscribed.
                    int itemPosition = sequence.indexOf(id);
                    if( itemPosition != -1 ) 
                    {
                        sequence.addSubscribedRange(incomingMessage.getClientId(),itemPosition,1);            
                    }
                }
            }
            else
            {
                DataNetworkSettings dataNetworkSettings = (DataNetworkSettings)destination.getNetworkSettings();
                // An unmodifiable copy is taken so the paging manager and the item loop below see
                // a stable list after the read lock is released.
                allSequenceIds = itemIds.getUnmodifiableCopy(); 
                instances = outgoingResult != null ? outgoingResult.iterator() : null;    
                if( incomingMessage.getOperation() == 8 || 
                        (incomingMessage.getOperation() == 1 && dataNetworkSettings.isPagingEnabled()))
                {
                    try 
                    {
                        // The pageSize header is unboxed here, so a request without it ends in the
                        // generic error 10188 below.
                        int msgPageSize = (Integer) incomingMessage.getHeader("pageSize");
                        // A fill result shorter than the page size means the last page was
                        // retrieved; for example page size 20 with 12 results.
                        try
                        {
                            // A result smaller than the page size means the last page was retrieved
                            if (incomingMessage.getOperation() == 1 && outgoingResult != null && msgPageSize > outgoingResult.size())
                            {
                                sequence.setPagedFillLastPageRetrieved(true);
                            }
                            ack = pagingManager.getPagedMessage(incomingMessage,allSequenceIds,sequence);
                            // Without cached items, load the page from the adapter instead of item by item
                            if (incomingMessage.getOperation() == 8 && sequence.isPageFilled() && !destination.getCacheItems() && instances == null)
                            {
                                // On operation 8 for a page-filled sequence without cached items,
                                // the page is reloaded from the adapter in one call instead of
                                // loading items one by one; for a type 3 sequence the body is
                                // replaced by the fill parameters first, so
                                // getItemsFromCollectionId runs the fill.
                                if (sequence.sequenceType() == 3)
                                {
                                    incomingMessage.setBody(sequence.getFillParameters());
                                }
                                Collection pageToAvoidGetItem = getItemsFromCollectionId(incomingMessage,sequence.getAssociatedItemIndex());
                                if (pageToAvoidGetItem != null)
                                {
                                    if (pageToAvoidGetItem.size() > 0) instances = pageToAvoidGetItem.iterator();
                                }
                            }  
                        }
                        catch( PagingException pe )
                        {
                            // The requested page is not in the sequence yet: it is loaded from the
                            // adapter and merged at the exception's start index, then the page is
                            // cut again from the refreshed identities.
                            if (sequence.sequenceType() == 3)
                            {
                                incomingMessage.setBody(sequence.getFillParameters());
                            }
                            pagedFillResults = getItemsFromCollectionId(incomingMessage,sequence.getAssociatedItemIndex());
                            if (pagedFillResults != null)
                            {
                                if (pagedFillResults.size() > 0) instances = pagedFillResults.iterator();
                            }
                            PagedFillInfo pagedFillInfo = new PagedFillInfo();
                            // The read lock is dropped across the merge, since createSequence and
                            // the padding below change the identity list, and it is taken again
                            // once the merge is done.
                            sequence.releaseReadLockForItemIdentities();
                            // Padding example: with 40 identities and a page starting at 60, 20
                            // null placeholders are appended so the page lands at positions 60
                            // onward; an empty result skips this first merge.
                            if (pagedFillResults.size() != 0)
                            {
                                // Pad with 'empty' items up to the start index of the page
                                for (int a = pe.getStartIndex()-sequence.getSequenceSize(); a > 0; a--)
                                {
                                    sequence.addItemIdentity(null, false, null);
                                }
                                pagedFillInfo.setStartIndex(pe.getStartIndex());    
                                createSequence(pagedFillResults,sequence.getFillParameters(),sequence.getAssociatedItemIndex(),
                                        null,incomingMessage.getClientId(),null,null,new HashMap(),false,
                                        true,includeDefaultSpecifier, true, false,pagedFillInfo,getMaxFrequency(incomingMessage));        
                            }                           
                            // On a page conflict or an empty result, refresh the sequence and merge the page again
                            if (pagedFillInfo.isPageconflict() ||
                                pagedFillResults.size() == 0)
                            {
                                // A conflict or an empty page refreshes the sequence through a
                                // transaction, creating and committing one here when none is bound
                                // to the thread, and then pads and merges again from the same
                                // start.
                                boolean createdNewDST = false;
                                DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
                                if (dtx == null)
                                {   
                                    dtx = new DataServiceTransaction((DataService)(destination.getService()));
                                    createdNewDST = true;
                                }                                    

                                try 
                                {
                                    dtx.refreshPageFilledSequence(destination, sequence, 
                                        incomingMessage.getClientId(), includeDefaultSpecifier,true);
                                } 
                                finally 
                                {      
                                    if (createdNewDST) dtx.commit();                                    
                                }
                                pagedFillInfo = new PagedFillInfo();
                                pagedFillInfo.setStartIndex(pe.getStartIndex());    
                                // Pad with 'empty' items up to the start index of the page
                                for (int a = pe.getStartIndex()-sequence.getSequenceSize(); a > 0; a--)
                                {
                                    sequence.addItemIdentity(null, false, null);
                                }
                                createSequence(pagedFillResults,sequence.getFillParameters(),sequence.getAssociatedItemIndex(),
                                        null,incomingMessage.getClientId(),null,null,new HashMap(),false,
                                        true,includeDefaultSpecifier, true, false,pagedFillInfo, getMaxFrequency(incomingMessage));
                            }
                            // With fewer than pageSize plus one results no later page exists; for
                            // example page size 20 and 15 results.
                            sequence.acquireReadLockForItemIdentities();
                            // Fewer results than a page plus one means this is the last page
                            if (pagedFillResults.size() < msgPageSize+1)
                            {
                                sequence.setPagedFillLastPageRetrieved(true);
                            }
                            // A fresh copy is needed because the merge changed the identity list.
                            allSequenceIds = itemIds.getUnmodifiableCopy();
                            ack = pagingManager.getPagedMessage(incomingMessage,allSequenceIds,sequence);                                
                        }
                    }
                    catch( PagingException pe ) 
                    {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10166,
                               new Object[] { sequence.getDebugInfo(), destination.getId() } );
                        throw dse;
                    }
                    catch (Throwable e)
                    {
                        if (Log.isError())
                            Log.getLogger("Service.Data.General").error("Error getting page for destination: " 
                                                                        + destination.getId()
                                                                        + " with collection id: " 
                                                                        + DataDestination.itemToString(incomingMessage.getBody(),null,0)
                                                                        + " exception: " + ExceptionUtil.toString(e));
                        DataServiceException dse = new DataServiceException(); 
                        dse.setMessage(10188,
                                new Object[] { sequence.getDebugInfo(), destination.getId() } );
                        throw dse;
                    } 
                    
                    // The page body holds identity maps, which are converted to ItemIdentity
                    // objects for the loop below.
                    pagedItemIds = toItemIdentities((List)ack.getBody());
                    
                }
                else
                {
                    ack = new SequencedMessage();
                    // Without paging the reply covers every identity in the sequence.
                    pagedItemIds = allSequenceIds;
                }
                ack.setDestination(incomingMessage.getDestination());
                ack.setSequenceId(sequence.getSequenceId());
                ack.setSequenceSize(itemIds.size());
                
                // For page filled sequences the size comes from the paged fill sizing
                if (sequence.isPageFilled())
                {
                    // For page-filled sequences the reported size replaces the identity count and
                    // comes from getPagedFillSizing with whichever result is at hand. For a sync
                    // without new results, a short page gets an exact count, while a full page
                    // passes pageSize plus one when the sequence holds items past it. Example:
                    // page size 10, page index 1 and 35 identities; 35 exceeds 20, so sizing is
                    // given 11.
                    int msgPageSize = ((Integer)incomingMessage.getHeader("pageSize")).intValue();
                    int pagedFillSize;
                    if (pagedFillResults == null)
                    {
                        if (outgoingResult == null)  // If you're doing a sync off a filled sequence
                        {
                            // A page that is not full is the end, fetch a real count
                            if( pagedItemIds.size() < msgPageSize )
                            {
                                pagedFillSize = getPagedFillSizing(incomingMessage,pagedItemIds.size(),sequence);
                            }
                            else 
                            {
                                // If there are items beyond this page, report one more than the page size
                                int msgPageIndex = ((Integer)incomingMessage.getHeader("pageIndex")).intValue();
                                // The sequence holds items beyond this page when its size passes
                                // pageSize times (pageIndex + 1).
                                if (sequence.getSequenceSize() > (msgPageSize*(msgPageIndex+1)))
                                {
                                    pagedFillSize = getPagedFillSizing(incomingMessage,msgPageSize+1,sequence);
                                }
                                else
                                {
                                    pagedFillSize = getPagedFillSizing(incomingMessage,msgPageSize,sequence);
                                }                                                                   
                            }
                        }
                        else pagedFillSize = getPagedFillSizing(incomingMessage,outgoingResult.size(),sequence);
                    }
                    else pagedFillSize = getPagedFillSizing(incomingMessage,pagedFillResults.size(),sequence);
                    ack.setSequenceSize(pagedFillSize);
                    if (incomingMessage.getOperation() == 1 || 
                        incomingMessage.getHeader("DSfetch") != null)
                    {
                        ack.setHeader("pageFill",1);
                    }
                    if (incomingMessage.getHeader("dynamicSizing") != null)
                    {
                        sequence.setPageFilledDynamicSize(true);
                        ack.setDynamicSizing(1);
                    }
                }
                
            }                
        }
        finally 
        {
            sequence.releaseReadLockForItemIdentities();
        }        
        
        Object[] itemInstances = new Object[pagedItemIds.size()];
        // Poll replies (operation 15) carry identities only, so referenced ids and sequence
        // proxies are left out for them.
        boolean needsReferencedIds = op != 15 ? destination.getNeedsReferencedIds() : false;
        Object[] referencedIds;
        if (needsReferencedIds)            
            referencedIds = new Object[pagedItemIds.size()];
        else
            referencedIds = null;
        Object[] sequenceProxies;
        if( (op != 15) && destination.getHasSequencedAssociations() ) 
            sequenceProxies = new Object[pagedItemIds.size()];
        else
            sequenceProxies = null;

        for( int i=0; i < pagedItemIds.size(); i++ )
        {
            ItemIdentity id = (ItemIdentity)pagedItemIds.get(i);            
            if( op == 15 )
            {
                itemInstances[i] = id;
            }    
            else 
            {
                // Instances from the adapter are taken in step with the identities, so they must
                // be in sequence order; once they run out, null identities (paging placeholders)
                // are skipped, leaving a null slot in the reply, and others come from the cache or
                // the adapter.
                Object instance;
                // Use the instances returned by the adapter when available, otherwise load the item
                if (instances != null && instances.hasNext())
                {
                    instance = instances.next();
                }
                else
                {
                    if (id == null) continue;
                    instance = getItemInstance(id,true /* use cache */, true /* use adapter */, ps);
                }
                
                // The specifier is narrowed to the instance's sub type; with sequenced
                // associations, getItemProxies makes sure the nested sequences exist and
                // createProxyInfoMap describes them for this item.
                PropertySpecifier subtypePS = ps.getSubTypeSpecifier(instance);
                if( destination.getHasSequencedAssociations() )
                {
                    int[] proxies = getItemProxies(id,instance,clientIdMap,endpoint,subtypePS);
                    sequenceProxies[i] = createProxyInfoMap(id,instance,proxies,clientIdMap,endpoint,new HashMap(4),subtypePS);
                }
                itemInstances[i] = destination.wrapItem(instance,subtypePS);
                if (needsReferencedIds)
                {
                    referencedIds[i] = destination.getReferencedIds(instance,subtypePS);
                }
            }
        }
        ack.setBody(itemInstances);
        ack.setSequenceProxies(sequenceProxies);
        if (referencedIds != null)
        {
            ack.setHeader("referencedIds",referencedIds);
        }
        return ack;
    }
        
    /**
     * A cached instance is used only when useCache is set and its specifier covers ps, and its
     * non-lazy children are then refreshed from their managers' caches. Otherwise, with
     * useAdapter, the adapter is asked and a missing item raises error 10161; with useCache false
     * and useAdapter false the cached instance, or null, is returned unchanged.
     */
    Object getItemInstance(ItemIdentity id, boolean useCache, boolean useAdapter, PropertySpecifier ps)
    {
        Item item = (Item)items.get(id);
        Object instance = null;
        if( item != null ) {
            instance = item.instance;
            if (useCache && !item.hasAllProperties(ps))
                instance = null;
        }
        
        if( instance != null && useCache ) {    
            // update nested items if necessary as they may go stale as updates happen.
            updateNestedItems(instance,ps,new IdentityHashMap(),null);            
        } else { 
            if( useAdapter ) instance = destination.getItemFromAdapter(id,ps);
            if( instance == null && useAdapter )
            {
                DataServiceException dse = new DataServiceException();
                dse.setMessage(10161,
                       new Object[] { id.toString(), destination.getId() } );
                throw dse;
            }
        }
     
        return instance;
    }
    
    /*
     * Updates the non-lazy associated child items of the instance to the newer cached versions.
     * The visited map protects against loops.
     */
    void updateNestedItems(Object instance, PropertySpecifier ps, Map visited, Map cacheOverlay)
    {
        // visited is keyed by object identity when called from getItemInstance, so a cycle of
        // instances ends the walk; lazy associations and properties outside ps are skipped.
        if( visited.containsKey(instance) ) return;
        visited.put(instance,Boolean.TRUE);

        List assocs = destination.getAssociations(instance);
        if( assocs.size() > 0 ) 
        {
            for( int i=0; i < assocs.size(); i++ )
            { 
                AssociationSetting assoc = (AssociationSetting)assocs.get(i);
                if (assoc.getLazy() || !ps.includeProperty(assoc.getProperty()))
                    continue;
                DataDestination nestedDest = getDestination(assoc.getDestination());
                SequenceManager nestedSeqMgr = nestedDest.getSequenceManager();
                if( assoc.isMulti() )
                {
                    // Recur down into every item instance in the collection.
                    Collection values = (Collection)DataService.getPropertyOnClientObject(instance,assoc.getProperty());
                    if( values != null )
                    {
                        for( Iterator it = values.iterator(); it.hasNext(); )
                        {                
                            Object nestedInst = it.next();
                            // dont walk null elements here.
                            if( nestedInst == null ) 
                            {
                                if( Log.isError() ) 
                                    Log.getLogger("Service.Data.General").error("Null value found in collection property: " 
                                                                                + assoc.getProperty() + " on item of type: " + destination.getId() 
                                                                                + " for item id: " + getIdentityForInstance(instance));
                            }
                            else 
                            {
                                nestedSeqMgr.updatePropertiesOnItem(nestedInst,ps.getSubPropertySpecifier(instance,assoc.getProperty()),visited,cacheOverlay);
                            }
                        }
                    }
                }
                else
                {
                    Object nestedInst;
                    nestedInst = DataService.getPropertyOnClientObject(instance,assoc.getProperty());
                    // For a single-valued association with an overlay, the child reference itself
                    // is replaced by the overlay's newer instance; elements of collections are
                    // only updated in place.
                    if (nestedInst != null && cacheOverlay != null)
                    {
                        // nestedSeqMgr because items are cached by destination.
                        Map identity = nestedSeqMgr.getIdentityForInstance(nestedInst);
                        Item cachedItem = nestedSeqMgr.getItemWithCacheOverlay(identity,cacheOverlay);
                        if (cachedItem != null && cachedItem.instance != null)
                        {
                            nestedInst = cachedItem.instance;
                            DataService.setPropertyOnClientObject(instance,assoc.getProperty(),nestedInst);
                        }
                    }
                    if( nestedInst != null )
                       nestedSeqMgr.updatePropertiesOnItem(nestedInst,ps.getSubPropertySpecifier(instance,assoc.getProperty()),visited,cacheOverlay);
                }
            }    
        }    
    }

    /**
     * Copies each included property from the newer cached instance onto toItem; nothing happens
     * when there is no newer instance or it is the very same object. A property that cannot be set
     * is logged at debug level and skipped.
     */
    private void updatePropertiesOnItem(Object toItem, PropertySpecifier ps, Map visited, Map cacheOverlay)
    {
        Map identity = getIdentityForInstance(toItem);
        Item newerItem = getItemWithCacheOverlay(identity,cacheOverlay);
        Object fromItem = newerItem == null ? null : newerItem.instance;
        if( fromItem == null || toItem == fromItem ) return;
        // Children are brought up to date first, with the same visited map, before this item's own
        // properties are copied.
        updateNestedItems(toItem,ps,visited,cacheOverlay);
        
        Collection props = DataService.getPropertiesOnClientObject(toItem);
        Iterator it = props.iterator();
        while( it.hasNext() )
        {
            String propName = (String)it.next();
            if (!ps.includeProperty(propName)) continue;
            try 
            {
                if ((Log.isDebug())) 
                    Log.getLogger("Service.Data.General").debug("Updating child property to newer cached version: "
                                                    + destination.getId() + "(" + identity + ")" + "." + propName );
                DataService.setPropertyOnClientObject(toItem,propName,DataService.getPropertyOnClientObject(fromItem,propName));
            } 
            catch( Exception exc )
            {
                // Can't set the property on the item. Just log and go on.
                if ((Log.isDebug()))
                {
                    Log.getLogger("Service.Data.General").debug("Error occurred trying to update stale nested values.  toItem="
                                                                   + toItem + " fromItem=" + fromItem + " property=" + propName + " exc=" + exc);
                    Log.getLogger("Service.Data.General").debug(ExceptionUtil.toString(exc));                                                    
                }                          
            }
        }        
    }

    /**
     * Returns the proxies of the item: the ids of the nested sequences of its sequenced
     * associations, indexed by proxy index.  The proxies are stored on the cached item.
     */
    private int[] getItemProxies(ItemIdentity id, Object instance, Map clientIdMap, Object endpoint, PropertySpecifier ps)
    {
        // Existing proxies are passed in so only slots still at -1 are filled. A missing Item is
        // created, keeping the instance only when caching is on, and stored in its leaf
        // destination's manager without a clean list entry; an existing Item takes the new array
        // and possibly a new leaf destination.
        Item item = (Item)items.get(id);
        int[] proxies = createProxiesForItem(item == null ? null : item.proxies,id,instance,clientIdMap,endpoint,new TreeMap(),ps);
        if( item == null ) {
            item = new Item(destination,instance,ps); // if cache is disable this will return a proxies only Item
            item.proxies = proxies;
            item.leafDestination.getSequenceManager().putItem(id,item,false);            
        } else {
            item.proxies = proxies;
            item.setLeafDestination(id,destination.getItemDestination(instance));
        }
        return proxies;
    }

    /**
     * Returns, for each sequenced association included by ps, a map with "sequenceId" and
     * "sequenceSize", plus "subs" holding the children's maps when the association is not lazy and
     * the nested destination has sequenced associations of its own. pendingProxyInfos, keyed by
     * identity and destination, returns the same map for an item reached twice and so ends cycles;
     * the result is null when the instance has no associations.
     */
    Map createProxyInfoMap(ItemIdentity id, Object instance, int[] proxies, Map clientIdMap, Object endpoint, Map pendingProxyInfos, PropertySpecifier ps)
    {       
        List associationSettings = destination.getAssociations(instance);
        if( associationSettings.size() > 0 ) // Make this map null if there are no associations for this item.
        {
            ProxyInfoKey key = new ProxyInfoKey(id,destination);
            Map proxyInfoMap = (Map)pendingProxyInfos.get(key);
            // Check to see if the map has been created and returned already for this subtree.
            if( proxyInfoMap != null ) 
            {
                return proxyInfoMap;
            }

            proxyInfoMap = new TreeMap();
            pendingProxyInfos.put(key,proxyInfoMap);

            int size = associationSettings.size();
            int assocNum = -1;
            for( int i=0; i < size; i++ ) 
            {
                AssociationSetting assoc = (AssociationSetting)associationSettings.get(i);
                if (!(assoc.getSequenced() && ps.includeProperty(assoc.getProperty()))) continue;
                assocNum++;

                // A proxy index outside the array is logged and that association is left out of
                // the map.
                if( assoc.getProxyIndex() >= proxies.length )
                {
                    if( Log.isError() )
                        Log.getLogger("Service.Data.General").error("Found wrong sized proxies for: " + assoc.getProperty() 
                                                                    + " on item: " + instance + " index: " + assoc.getProxyIndex() 
                                                                    + " size: " + proxies.length);
                }
                else 
                {
                    int sequenceId = proxies[assoc.getProxyIndex()];
                    DataDestination nestedDestination = getDestination(assoc.getDestination());
                    SequenceManager nestedSeqMgr = nestedDestination.getSequenceManager();
                    Sequence nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                    Item item;
                    
                    // A nested sequence missing under the recorded id makes the proxies be rebuilt
                    // once; if the id is still missing afterwards the association is left out of
                    // the map.
                    if( nestedSequence == null )
                    {
                        if( Log.isDebug() )
                        Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is stale seqId: " 
                                                                        + sequenceId + " item id: " + id + " property: " + assoc.getProperty());

                        // The sequenceId needs to be updated on this item, so regenerate the proxies.
                        item = (Item)items.get(id);
                        PropertySpecifier itemPS = ps.getSubTypeSpecifier(instance);
                        proxies = getItemProxies(id,instance,clientIdMap,endpoint,itemPS);
                        if( item != null ) item.proxies = proxies;
                        sequenceId = proxies[assoc.getProxyIndex()];
                        nestedSequence = nestedSeqMgr.getSequence(sequenceId);
                        
                        if( nestedSequence == null )
                        {
                            if( Log.isDebug() )
                            {
                                Log.getLogger("Service.Data.General").debug("createProxyInfoMap - sequence proxy id is still stale after"
                                                                            + " refresh seqId: " + sequenceId + " item id: " + id 
                                                                            + " property: " + assoc.getProperty());  
                            }
                            continue;
                        }
                    }
                    
                    TreeMap assocInfoMap = new TreeMap();
                    assocInfoMap.put("sequenceId",sequenceId);
                    int sequenceSize;
                    // Only non-lazy associations whose nested destination has sequenced
                    // associations recurse, over a frozen copy of the nested identities; otherwise
                    // the size comes from the nested sequence alone.
                    if(  !assoc.getLazy() && nestedDestination.getNumSequencedAssociations() > 0 )
                    {
                        // Only recur if there are going to be sequence proxies in the nested items.
                        List itemIdentities = nestedSequence.getItemIdentitiesFrozenCopy();
                        sequenceSize = itemIdentities.size();                        
                        if( sequenceSize > 0 )
                        {
                            Object[] subProxyInfoMaps = new Object[sequenceSize]; 
                            for( int j=0; j < sequenceSize; j++ ) 
                            {
                                ItemIdentity nestedId = (ItemIdentity)itemIdentities.get(j);
                                PropertySpecifier nestedPS = ps.getSubPropertySpecifier(instance,assoc.getProperty());   
                                Object nestedInstance = nestedSeqMgr.getItemInstance(nestedId,true,true,nestedPS);
                                nestedPS = nestedPS.getSubTypeSpecifier(nestedInstance);
                                int[] nestedProxies = nestedSeqMgr.getItemProxies(nestedId,nestedInstance,clientIdMap,endpoint,nestedPS);
                                subProxyInfoMaps[j] = nestedSeqMgr.createProxyInfoMap(nestedId,nestedInstance,nestedProxies,clientIdMap,endpoint,pendingProxyInfos,nestedPS);
                            }
                            assocInfoMap.put("subs",subProxyInfoMaps);
                        }
                    }
                    else 
                    {
                        sequenceSize = nestedSequence.getSequenceSize();
                    }                    
                    assocInfoMap.put("sequenceSize",sequenceSize);
                    proxyInfoMap.put(assoc.getProperty(),assocInfoMap);
                } 
            }     
            return proxyInfoMap;
        }    
        else 
        {
            return null;
        }
    }
    
    /**
     * Same as the full form with a maxFrequency of 0.
     */
    Sequence createSequence(Collection itemInstancesCol, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx,
                            Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds,
                            boolean subscribeClient, PropertySpecifier ps,boolean paged, boolean subscribeToRange, PagedFillInfo pagedFillInfo)
    {
        return createSequence(itemInstancesCol,fillParams,associateIndex,dtx,clientId,clientIdMap,endpoint,pendingSequences,
                itemsAreJustIds,subscribeClient,ps,paged,subscribeToRange,pagedFillInfo,0);
    }
    
    /**
     * Creates the sequence for the items, or merges the items into the existing sequence.
     * 
     * @param itemInstancesCol - items of the sequence (or of one page of it for a paged fill)
     * @param fillParams - needed for collection fill sequences
     * @param associateIndex - needed for association sequences
     * @param dtx - transaction that records the changes to the sequence, may be null
     * @param clientId - id of the client that caused the sequence to be built
     * @param pendingSequences - sequences created or updated in this pass, keyed by destination and sequence id,
     * so the same sequence is not processed twice in one pass of an item graph
     * @param pagedFillInfo - start index and conflict information for a paged fill, null otherwise
     * @return the sequence
     */
    Sequence createSequence(Collection itemInstancesCol, Object[] fillParams, AssociatedItemIndex associateIndex, DataServiceTransaction dtx,
                            Object clientId, Map clientIdMap, Object endpoint, Map pendingSequences, boolean itemsAreJustIds,
                            boolean subscribeClient, PropertySpecifier ps,boolean paged, boolean subscribeToRange, PagedFillInfo pagedFillInfo, int maxFrequency)
    {
        // Identities are computed before any lock is taken; a null instance gets a null identity,
        // is logged and is skipped during the merge. With itemsAreJustIds the collection holds
        // identity maps rather than instances.
        List itemInstances = itemInstancesCol instanceof List ? (List)itemInstancesCol : Arrays.asList(itemInstancesCol.toArray());
        Sequence sequence;
        boolean newSequence = false;
        ArrayKey fillKey = null; 
        boolean sequenceChanged = false;
        List removedIds = null;
        boolean pagedFill = pagedFillInfo != null;
        
        ItemIdentity[] itemIdentities = new ItemIdentity[itemInstances.size()];
        for (int i = 0; i < itemIdentities.length; i++)
        {
            ItemIdentity identity;
            Object itemInstance = itemInstances.get(i);
            if (itemInstance == null)
            {
                identity = null;
                if (Log.isWarn())
                {
                    Log.getLogger("Service.Data.General").warn(
                        "Assembler returned a null item in a fill response for fill with the following parameters: " + StringUtils.NEWLINE +
                        String.valueOf(fillParams) + StringUtils.NEWLINE + " for destination, \"" + destination.getId() + "\".");
                }
            }
            else if (itemsAreJustIds)
            {
                identity = toItemIdentity((Map)itemInstance);
            }
            else
            {
                identity = getItemIdentityForInstance(itemInstance);
            }
            itemIdentities[i] = identity;
        }

        // Under the manager lock: client id map bookkeeping, the lookup by fill key, by
        // association index or by the first item's identity, creation in the first free slot, and
        // subscription. The write lock is taken before leaving the manager lock, so readers of a
        // new sequence wait until it is filled.
        synchronized (this)
        {
            // A passed client id map is stored for the client and its sub types; otherwise the map
            // stored earlier for this client is used.
            if (clientIdMap != null)
            {
                associateClientIdToClientIdMap(clientId,clientIdMap);
            }
            else if (clientId != null)
            {
                clientIdMap = (Map)clientIdToClientIdMapIndex.get(clientId);
            }
    
            if( fillParams != null )
            {
                fillKey = new ArrayKey(fillParams);
                sequence = (Sequence)fillToSequenceIndex.get(fillKey);
            }
            else if( associateIndex != null )
            {
                sequence = (Sequence)aiiToSequenceIndex.get(associateIndex);
            }
            else
            {
                // An SMO lookup needs at least one item; an empty collection has no first identity
                // and fails here.
                sequence = getSMOSequenceFromId(itemIdentities[0]); // smo sequences are indexed by the first item id.
            }
    
            if( sequence == null )
            {
                sequence = new Sequence();
                newSequence = true;
                synchronized( sequences )
                {   
                    // Search the sequence list for a null (hole), if no hole exists then append.
                    int firstNull = sequences.indexOf(null);
                    int seqId;
                    // Example: with [A, null, B] the new sequence takes id 1; with [A, B] it is
                    // appended as id 2.
                    if( firstNull != -1 ) 
                    {
                        seqId = firstNull;
                        sequences.set(seqId,sequence);
                    }
                    else 
                    {
                        seqId = sequences.size(); 
                        sequences.add(seqId,sequence);
                    }
                    sequence.setSequenceId(seqId);
                }
                if( fillParams != null )
                {
                    sequence.setFillParameters(fillParams);
                    fillToSequenceIndex.put(fillKey,sequence);
                }
                else if( associateIndex != null )
                {
                    sequence.setAssociatedItemIndex(associateIndex);
                    aiiToSequenceIndex.put(associateIndex,sequence);                
                }
                else 
                {
                    numSMOSequences++;    
                }
    
            }
    
            String seqKey = destination.getId() + ":" + sequence.getSequenceId();
            // A sequence already handled in this pass, reached again through a cycle of
            // associations, is returned at once, before subscription and merging.
            Sequence pendingSequence = (Sequence)pendingSequences.get(seqKey); // check for this sequence in the stack.
            if( pendingSequence != null )
            {
                return pendingSequence;
            }        
            else
            {
                pendingSequences.put(seqKey,sequence);
            }
            
            if( clientId != null && subscribeClient ) 
            {    
                MessageClient client = null;
                if( endpoint != null )
                {
                    SubscriptionManager mgr = destination.getSubscriptionManager();
                    client = mgr.getSubscriber(clientId);
                }
                
                // Association sequences get a subscriber only when paged; a non-paged association
                // client is only registered with the endpoint, and its interest is found later
                // through back references to the parent's sequences.
                if( associateIndex == null || paged ) 
                {
                    addSubscriberToSequence(sequence,clientId,endpoint,paged, maxFrequency);
                } 
                else 
                {
                    if( endpoint != null )
                    {
                        subscribeToEndpoint(clientId,endpoint,null,null,maxFrequency);
                    }
                }
                
                // An existing message client is pointed at the endpoint of this request.
                if( client != null )
                    client.resetEndpoint((String)endpoint);
            }
            
            // lock the sequence before the sequence append
            sequence.acquireWriteLockForItemIdentities();
        }

        // needsNonLazySubscribe decides whether removed ids are collected; they are only for an
        // existing, subscribed sequence whose destination has sequenced associations and that is
        // not a lazy association, so their nested sequences can be released after the merge.
        try 
        {
            // step one, put in the new items
            // step two, remove the items that are not in the new items
            // step three, move the items to their new positions
            // step four, remove any items past the end of the new items
            
            boolean needsNonLazySubscribe = !newSequence && (sequence.getNumSubscribers() > 0) &&
                                     destination.getNumSequencedAssociations() > 0 &&
                                     (associateIndex == null || !associateIndex.getLazy());
    
    
            
            int i = 0;
            int currentIndex = 0;
            int fromSize = itemInstances.size();
            HashMap newItemsMap = new HashMap(fromSize);
            // The start index is 0 except for paged fills.
            int startIndex = pagedFill ? pagedFillInfo.getStartIndex() : 0;
            // Overlap means the new items fall on positions the sequence already holds, which
            // switches from appending to the merge path.
            boolean overlap = false;
            // The new items overlap the existing sequence, so merge them.
            if (sequence.getSequenceSize() > startIndex) overlap = true;
            
            // Pad a new sequence up to the start index of the page.
            if (newSequence && startIndex > 0)
            {
                // A new sequence whose page starts past 0 is padded with null placeholders, for
                // example 60 of them for a page starting at 60.
                for (int a = startIndex; a > 0; a--)
                {
                    sequence.addItemIdentity(null, false, null);
                }
            }
            
            for (i = 0; i < fromSize; i++) // step #1
            {
                Object itemInstance = itemInstances.get(i);
                if (itemInstance == null) 
                {
                    if (associateIndex != null)
                    {
                        Log.getLogger("Service.Data.General").error("Null instance encountered in property on destination: " 
                                                                        + destination.getId()+ " for association: " + associateIndex);
                    }
                    else 
                    {
                        Log.getLogger("Service.Data.General").error("Null instance encountered in fill on destination: " 
                                                                        + destination.getId()+ " with fill params: " + Arrays.asList(fillParams));
                    }
                }
                else 
                {
                    ItemIdentity identityMap = itemIdentities[i];
                    // On the merge path the first pass only records each id's position in the new
                    // list; a duplicate id raises error 10190. Without overlap each id is appended
                    // and indexed.
                    if( !newSequence && overlap ) // merging into the existing sequence, record the new positions
                    {
                        
                        // HashMap.put returns the earlier position when the id was already
                        // recorded, which is how duplicates are found.
                        if (newItemsMap.put(identityMap,i) != null)
                        {
                            if (Log.isError())
                                Log.getLogger("Service.Data.General").error("Assembler returned multiple items with the same id, " +
                                        identityMap.toString() + ", in a fill response for fill with the following parameters: " + StringUtils.NEWLINE +
                                        String.valueOf(fillParams) + StringUtils.NEWLINE + " for destination, \"" + destination.getId() + "\".");    
                            DataServiceException dse = new DataServiceException();
                            dse.setMessage(10190,
                                    new Object[] { identityMap.toString(), String.valueOf(fillParams), destination.getId() } );
                            throw dse;                        
                        }
                    }
                    else
                    {
                        addItemIdentityToSequence(sequence,-1,identityMap,dtx, clientId,false);
                    }        
                    
                    // Each instance is cached in its leaf destination's manager when the
                    // destination caches items and the association, if any, caches referenced
                    // items.
                    if( !itemsAreJustIds && destination.getCacheItems() &&
                        (associateIndex == null || associateIndex.getCacheReferencedItems()) )
                    {
                        Item item = new Item(destination,itemInstance,ps);
                        item.leafDestination.getSequenceManager().putItem(identityMap,item,false);
                    }
                
                }
            }    
    
            // Merge example for a full fill with existing [A, B, C] and new [C, A, D]: the removal
            // pass drops B, giving [A, C]; the insert pass adds D at index 2, giving [A, C, D];
            // the reorder pass finds A displaced by one and moves it to index 1, giving [C, A, D].
            if (!newSequence && overlap) // re-sort the sequence and remove items that are no longer in the list
            {
                List sequenceItemIds = sequence.getInternalItemIdentities();
                int endIndex = startIndex + itemInstances.size();
                // The end index is clipped to the current size, so a page reaching past the end
                // compares only what exists.
                if (endIndex > sequenceItemIds.size()) endIndex = sequenceItemIds.size();
                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug("Sequence Merge Step 1\n" +
                        "Current Sequence: " + sequence.toString() + "\n" +
                        "Start Index: " + startIndex + "\n" +
                        "End Index:" + endIndex + "\n" +
                        "New View: " + Arrays.toString(itemIdentities));
                }
                
                List sequencePageView;
                // A paged fill compares only the page's slice; a full fill compares the whole
                // sequence.
                if (pagedFill)
                    sequencePageView = sequenceItemIds.subList(startIndex,endIndex);
                else
                    sequencePageView = sequenceItemIds;
                
                // The comparison runs over a snapshot, while removals change the live list, so
                // later positions are shifted back by removedInLoop; for example when slots 3 and
                // 5 both go, the second removal happens at index 4.
                Object[] existingItems = sequencePageView.toArray(); 
                // Positions are shifted by the number of items removed so far.
                int removedInLoop = 0;
                for (int b = 0; b < existingItems.length; b++)
                {
                    ItemIdentity identity = (ItemIdentity)existingItems[b];
                    if (identity == null) 
                    {
                        // Remove the placeholder
                        if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
                        
                        // Placeholders in the compared range are always removed and are not
                        // counted as changes.
                        sequence.removeItemIdentityAt(startIndex+b-removedInLoop);
                        removedInLoop++;
                    }
                    else if (newItemsMap.get(identity) == null)  // Not found in the page
                    {
                        // An id missing from a fresh page is a page conflict; with exitOnConflict
                        // the merge stops here and the finally block still releases the write
                        // lock.
                        if (pagedFill)
                        {
                            pagedFillInfo.setPageconflict(true);
                            if (pagedFillInfo.isExitOnConflict()) return sequence;
                        }

                        // Each change is preceded by saveSequenceItemIdentities until
                        // sequenceChanged is set, so the transaction receives the sequence before
                        // the first counted change only.
                        if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
                        
                        sequenceChanged = true;
                        if (needsNonLazySubscribe)
                        {               
                            if (removedIds == null) removedIds = new ArrayList();
                            removedIds.add(identity);
                        }
                       
                        removeItemIdentityFromSequence(sequence,startIndex+b-removedInLoop,identity,dtx,clientId,false);
                        removedInLoop++;
                    }
                }
                
                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug("Sequence Merge Step 2\n" +
                        "Current Sequence: " + sequence.toString());
                }
                
                // Add the new items that are not in the sequence yet and, for a paged fill,
                // move items found outside the page into it.
                if (!newSequence)
                {
                    // New ids are inserted at startIndex plus their position; on a paged fill an
                    // id found outside the page bounds is a conflict and is moved into the page.
                    for ( int c = 0; c < itemIdentities.length; c++)
                    {
                        ItemIdentity newItemIdentity = itemIdentities[c];
                        if (!sequence.containsItem(newItemIdentity))
                        {
                            if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
     
                            sequenceChanged = true;
                            addItemIdentityToSequence(sequence,startIndex+c,newItemIdentity,dtx, clientId, true);
                        }  
                        else  
                        {
                            if (pagedFill) 
                            {
                                // Example: page from 20 to 30 and the id sits at 35, so it is
                                // removed there and inserted at 20 plus its new position.
                                int newItemPosInCurrent = sequence.indexOf(newItemIdentity);
                                if (newItemPosInCurrent < startIndex || newItemPosInCurrent >= endIndex)
                                {
                                    pagedFillInfo.setPageconflict(true);
                                    if (pagedFillInfo.isExitOnConflict()) return sequence;
                                    if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
            
                                    sequenceChanged = true;
                                    int currentPosition = sequence.indexOf(newItemIdentity);
                                    removeItemIdentityFromSequence(sequence,currentPosition,newItemIdentity,dtx,clientId,false);
                                    addItemIdentityToSequence(sequence,startIndex+c,newItemIdentity,dtx,clientId,true);
                                }
                            }
                        }
                    }
                }
                
                if (Log.isDebug())
                {
                    Log.getLogger("InternalDataService").debug("Sequence Merge Step 3\n" +
                        "Current Sequence: " + sequence.toString());
                }
                
                // Move the most displaced item to its new position until the order matches
                if (!newSequence)
                {
                    boolean performSort = true;
                    // Association sequences are reordered only when their association is ordered;
                    // fills and SMO sequences are always reordered.
                    if (sequence.sequenceType() == 2)
                    {
                        AssociatedItemIndex assocIndex = sequence.getAssociatedItemIndex();
                        DataDestination assocDest = assocIndex.getRelatedDestination();
                        AssociationSetting assocSettings = assocDest.getAssociation(assocIndex.getRelatedPropertyName());
                        performSort = assocSettings.isOrdered();
                    }
                    if (performSort)
                    {
                        try
                        {
                            // The view is the page slice of the new length; every id in it must be
                            // in newItemsMap, and any exception while reordering is logged and
                            // leaves the order as it is.
                            sequencePageView = sequenceItemIds.subList(startIndex,startIndex+itemInstances.size());
                            int largestDiffPosition = findMostDisplacedItemIndex(sequencePageView,newItemsMap);
                            // On a paged fill any displacement counts as a page conflict.
                            if (largestDiffPosition != -1 && pagedFill) 
                            {
                                pagedFillInfo.setPageconflict(true);
                                if (pagedFillInfo.isExitOnConflict()) return sequence;
                            }
                            // Each round moves the most displaced item to its new position and
                            // rescans until nothing is displaced.
                            while (largestDiffPosition != -1) 
                            {                        
                                ItemIdentity itemToMove = (ItemIdentity)sequencePageView.get(largestDiffPosition);
                                int newPosition = ((Integer)(newItemsMap.get(itemToMove))).intValue();
                                if (Log.isDebug())
                                {
                                    Log.getLogger("InternalDataService").debug("Sequence Merge Step 3\n" +
                                        "Moving: " + itemToMove + " from " + largestDiffPosition + " to " + newPosition);
                                }
                                 
                                if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
                                
                                sequenceChanged = true;
                                if (needsNonLazySubscribe)
                                {                   
                                    if (removedIds == null) removedIds = new ArrayList();
                                    removedIds.add(itemToMove);
                                }
                                
                                removeItemIdentityFromSequence(sequence,largestDiffPosition,itemToMove,dtx,clientId,false);
                                addItemIdentityToSequence(sequence,newPosition,itemToMove,dtx,clientId,true);                    
                                largestDiffPosition = findMostDisplacedItemIndex(sequencePageView,newItemsMap);
                            }
                        } catch (Exception e)
                        {
                            if (Log.isError())
                               Log.getLogger("Service.Data.General").error("Error sorting sequence " + sequence.toString() + "\n" +
                                    "Start Index: " + startIndex + "\n" +
                                    "End Index: " + endIndex + "\n" +
                                    "Relevant piece of old sequence: " + sequencePageView.toString() + "\n" +
                                    "New View: " + Arrays.toString(itemIdentities) + "\n" +
                                    "exception: " + ExceptionUtil.toString(e));
                        }
                    }
                }
            }
            // Remove the items past the end of the new items
            if (!newSequence && !pagedFill)
            {
                // Only non-paged merges into an existing sequence trim the tail: entries past the
                // new item count are removed from the end; for example 5 existing and 3 new remove
                // positions 4 and 3.
                List sequenceItemIds = sequence.getInternalItemIdentities();
                while (sequenceItemIds.size() > i)
                {                
                    if (!sequenceChanged && dtx != null) dtx.saveSequenceItemIdentities(destination,sequence);
                    
                    sequenceChanged = true;
                    // Remove from the last index
                    ItemIdentity postRemoveId = (ItemIdentity)sequenceItemIds.get(sequenceItemIds.size()-1); 
                    if (needsNonLazySubscribe)
                    {                   
                        if (removedIds == null) removedIds = new ArrayList();
                        removedIds.add(postRemoveId);
                    }
                    removeItemIdentityFromSequence(sequence,sequenceItemIds.size()-1,postRemoveId,dtx,clientId,false);
                }
                // When the merge changed nothing, the transaction is told the identities are
                // unchanged.
                if (!sequenceChanged && dtx != null) dtx.markSequenceItemIdentitiesAsUnchanged(destination,sequence);
            }
        } finally 
        {
            sequence.releaseWriteLockForItemIdentities();    
        }
                                

        // The client's range covers positions 0 up to the number of items given, whatever the page
        // start.
        if (paged && clientId != null && subscribeClient && subscribeToRange)
        {
            sequence.addSubscribedRange(clientId,0,itemInstances.size());
        }
        // Cache the items and create the proxies for their sequenced associations.
        if( !itemsAreJustIds && (associateIndex == null || associateIndex.getCacheReferencedItems()) )
        {
            // This pass runs after the write lock is released. Each item without proxies gets
            // them, which creates nested sequences recursively with the same pendingSequences, and
            // new Items are cached; for lazy associations the client id map is withheld, so nested
            // sequences are built without subscribing the client.
            for( int i=0; i < itemInstances.size(); i++ )
            {
                Object itemInstance = itemInstances.get(i);
                if (itemInstance != null) {
                    ItemIdentity identityMap = itemIdentities[i];
                    Item item = (Item)items.get(identityMap);
                    if (associateIndex != null && !associateIndex.getCacheReferencedItems()) {
                        itemInstance = getItemInstance(identityMap,true/* use cache */,true/* use adapter */, ps);
                    }
                    boolean newItem;
                    if( item == null ) {
                        item = new Item(destination,itemInstance,ps);
                        newItem = true;
                    } else {
                        newItem = false;
                        item.setLeafDestination(identityMap,destination.getItemDestination(itemInstance));
                    }
                    // Items that already have proxies are left as they are, so nested sequences
                    // are created once per item.
                    if (item.proxies == null)
                    {
                        boolean doNestedSubscribe = associateIndex == null || !associateIndex.getLazy();
                        PropertySpecifier itemPS = ps.getSubTypeSpecifier(itemInstance);
                        item.proxies = createProxiesForItem(null,identityMap,itemInstance,(doNestedSubscribe ? clientIdMap : null),endpoint,pendingSequences,itemPS);
                        if (newItem) item.leafDestination.getSequenceManager().putItem(identityMap,item,false);
                    }
                }
            }    
        }    
        
        // Removed ids are released only after the new proxies exist, so nested sequences still in
        // use are not removed.
        if( removedIds != null )
        {
            removeNestedSequencesIfNecessary(removedIds);
        }
        
        return sequence;
    }   
    
    
    /** 
     * Compares the positions of the items in the old list with their positions in the new list
     * and finds the item with the largest displacement.
     * Returning -1 means that the list is already in order.
     * @return index in the old list of the most displaced item 
     */
    private int findMostDisplacedItemIndex(List existingSequence, HashMap newItems)
    {
        // Returns the old index of the first item with the largest displacement, or -1 when every
        // item is in place; it stops early at a displacement of size minus 1, the largest
        // possible. Example: old [A, C, D] with new positions A 1, C 0, D 2 gives index 0. Every
        // id must be in newItems.
        int largestDiff = 0;
        int largestDiffPosition = 0;
        Iterator existingItems = existingSequence.iterator();
        int positionInOld = 0;
        while (existingItems.hasNext())
        {
            ItemIdentity thisId = (ItemIdentity) existingItems.next();
            int positionInNew = ((Integer)newItems.get(thisId)).intValue();
            int diff = Math.abs(positionInNew - positionInOld);
            if ( diff > largestDiff) 
            {
                largestDiff = diff;
                largestDiffPosition = positionInOld;
                if (largestDiff == existingSequence.size()-1)
                {
                    // No greater displacement is possible
                    return largestDiffPosition;
                }
            }
            positionInOld++;
        }
        if (largestDiff == 0) return -1;
        return largestDiffPosition;
    }
    
    /**
     * Removes the removed items from the cache, with their nested sequences,
     * if they are no longer referenced.
     */
    void removeNestedSequencesIfNecessary(List removedIds)
    {
        // Each removed id is released only if no sequence still reaches it.
        for( int o=0; o < removedIds.size(); o++ )
        {
            ItemIdentity oldId = (ItemIdentity)removedIds.get(o);
            removeItemIfNecessary(oldId);                                
        } 
    }
    
    void associateClientIdToClientIdMap(Object parentClientId, Map clientIdMap)
    {
        // The same map object is also stored for each sub type destination, keyed by that
        // destination's client id read from this map.
        clientIdToClientIdMapIndex.put(parentClientId,clientIdMap);
        // Recur down the sub-types on the destination, if any
        List subTypes = destination.getSubTypes();
        if( subTypes != null )
        {
            for( int i=0; i < subTypes.size(); i++ )
            {
                DataDestination dest = (DataDestination)subTypes.get(i);
                Object subClientId = getClientIdForNestedDestination(parentClientId,dest.getId());
                if( subClientId != null )
                {
                    dest.getSequenceManager().associateClientIdToClientIdMap(subClientId,clientIdMap);
                }
            } 
        } 
    }
    
    void disassociateClientIdFromClientIdMap(Object parentClientId)
    {
        clientIdToClientIdMapIndex.remove(parentClientId);
    }
    
    Object getClientIdForNestedDestination(Object parentClientId, String nestedDest)
    {
        // The map links destination ids to the client id used for that destination; an unknown
        // client gives null.
        Map clientIdMap = (Map)clientIdToClientIdMapIndex.get(parentClientId);
        if( clientIdMap == null ) return null;
        return clientIdMap.get(nestedDest);
    }
    
    Map getClientIdMap(Object clientId)
    {
        return (Map)clientIdToClientIdMapIndex.get(clientId);
    }
    
    void subscribeToEndpoint(Object clientId, Object endpoint, 
                             SequenceManager origSeqMgr, Object origClientId, int maxFrequency)
    {
        // A message client is registered once per client id; on that first registration this
        // manager also listens for its destruction and the registration recurses into the
        // destinations of sequenced associations. Sub types are visited every time. origSeqMgr and
        // origClientId keep every nested lookup on the client id map of the client that started
        // the chain.
        SubscriptionManager mgr = destination.getSubscriptionManager();
        if( origSeqMgr == null )
        {
            origSeqMgr = this;
            origClientId = clientId;
        }
        
        // An existing subscriber stops the association recursion, which ends cycles between
        // destinations.
        if( mgr.getSubscriber(clientId) == null ) { // Subscribe the MessageClient if it already isn't.
            MessageClient client = mgr.registerMessageClient(clientId, (String)endpoint);    
            client.registerSubscriptionWithThrottleManager(new MessageClient.SubscriptionInfo(null, null, maxFrequency));
            client.addMessageClientDestroyedListener(this /* SequenceManager is listener */);

            List assocs = destination.getAssociations();
            for( int i=0; i < assocs.size(); i++ )
            {
                AssociationSetting assoc = (AssociationSetting)assocs.get(i);
                if( assoc.getSequenced() )
                {
                    String nestedDestName = assoc.getDestination();
                    DataDestination nestedDestination = getDestination(nestedDestName);
                    Object nestedClientId = origSeqMgr.getClientIdForNestedDestination(origClientId,nestedDestName);
                    if( nestedClientId != null )
                    {
                        nestedDestination.getSequenceManager().subscribeToEndpoint(nestedClientId,endpoint,origSeqMgr,origClientId,maxFrequency);
                    } 
                }
            }

        }
        
        List subTypes = destination.getSubTypes();
        if( subTypes != null )
        {
            for( int i=0; i < subTypes.size(); i++ )
            {
                DataDestination dest = (DataDestination)subTypes.get(i);
                Object subClientId = origSeqMgr.getClientIdForNestedDestination(origClientId,dest.getId());
                if( subClientId != null )
                {
                    dest.getSequenceManager().subscribeToEndpoint(subClientId,endpoint,origSeqMgr,origClientId,maxFrequency);
                }
            } 
        }
    }

    /**
     * Uses the associations of the instance's leaf destination, so a sub type's extra associations
     * get proxies too. For each sequenced association in ps whose slot is unset, the property
     * value becomes a collection and a nested association sequence is created or merged with this
     * item as parent; its id fills the slot. The result is null when the leaf destination has no
     * associations.
     */
    int[] createProxiesForItem(int[] proxiesForItem, ItemIdentity itemIdentity, Object itemInstance, Map clientIdMap, Object endpoint, Map pendingSequences, PropertySpecifier ps)
    {
        DataDestination leafDest = destination.getItemDestination(itemInstance);
        List associationSettings = leafDest.getAssociations();
        boolean newProxies = false;
        if( associationSettings.size() > 0 ) 
        {
            // Create a proxy array for the item and link up each sequenced association in the item to
            // its sequence, creating the sequence if needed.
            if( proxiesForItem == null )
            {
                proxiesForItem = new int[leafDest.getNumSequencedAssociations()];
                // -1 marks a proxy without a sequence; 0 is a valid sequence id.
                for (int i = 0; i < proxiesForItem.length; i++)
                {
                    proxiesForItem[i] = -1;    
                }
                newProxies = true;
            }
            Iterator nestedIter = associationSettings.iterator();
            while( nestedIter.hasNext() )
            {
                AssociationSetting associationSetting = (AssociationSetting)nestedIter.next();
                if( associationSetting.getSequenced() && ps.includeProperty(associationSetting.getProperty()) && 
                    (newProxies || proxiesForItem[associationSetting.getProxyIndex()] == -1) ) 
                {
                    String propName = associationSetting.getProperty();
                    String nestedDestName = associationSetting.getDestination();
                    DataDestination nestedDestination = getDestination(nestedDestName);
                    Object nestedValue = null;
                    try {
                        nestedValue = DataService.getPropertyOnClientObject(itemInstance,propName);
                    } catch( Exception e ) {
                        DataServiceException dse = new DataServiceException();
                        dse.setMessage(10155,
                               new Object[] { propName, itemInstance.getClass().getName() } );
                        throw dse; 
                    }

                    Collection nestedInstances;
                    if( nestedValue != null )
                    { 
                        // Relations 1 and 2 must hold a Collection, otherwise error 10156; other
                        // relations wrap the single value, and a null value gives an empty list.
                        if( associationSetting.getRelation() == 1 ||
                            associationSetting.getRelation() == 2 ) 
                        {
                            try {                     
                                nestedInstances = (Collection)nestedValue;
                            } catch( Exception e ) { 
                                DataServiceException dse = new DataServiceException();
                                dse.setMessage(10156,
                                       new Object[] { destination.getId() } );
                                throw dse;
                            }
                        }
                        else
                        {
                            nestedInstances = new ArrayList(1);
                            nestedInstances.add(nestedValue);
                        }
                    }
                    else 
                    { 
                        nestedInstances = new ArrayList(0);    
                    }
                    AssociatedItemIndex itemIndex = 
                        new AssociatedItemIndex(leafDest,itemIdentity,propName,associationSetting.getRelation(),associationSetting.getLazy(),associationSetting.getCacheReferencedItems());
                    Object nestedClientId = null;
                    if (clientIdMap != null)
                    {
                        nestedClientId = clientIdMap.get(nestedDestination.getId());
                    }
                    // The nested sequence is paged when the association has a non-zero page size,
                    // and the nested client id comes from the client id map.
                    Sequence nestedSequence = 
                        nestedDestination.getSequenceManager().createSequence(nestedInstances,null,itemIndex,null,
                                nestedClientId,clientIdMap,endpoint,
                                pendingSequences,false,true,ps.getSubPropertySpecifier(itemInstance,associationSetting.getProperty()),
                                associationSetting.getPageSize() != 0,true, null);
                    proxiesForItem[associationSetting.getProxyIndex()] = nestedSequence.getSequenceId();
                }
            }    
            return proxiesForItem;
        }    
        else 
        {
            return null;    
        }
    }
    
    void addItemIdentityToSequence(Sequence sequence, int position,
            ItemIdentity itemIdentity, DataServiceTransaction dtx, Object clientId, boolean addToSubscribers)
    {
        // Position -1 appends. A page-filled sequence drops an insert past its current size and
        // returns before the index and transaction are touched; otherwise a position past the size
        // appends and any other position inserts. Example: size 5 and position 7 appends at 5, or
        // does nothing on a page-filled sequence.
        if( position == -1 )
        {
            // append
            position = sequence.addItemIdentity(itemIdentity,addToSubscribers,clientId);
        }
        else
        {         
            int seqSize = sequence.getSequenceSize();            
            if (sequence.isPageFilled() && seqSize < position)
            {
                // The position is past the end of a page filled sequence
                return;
            }
            if (position > seqSize)
            {
                sequence.addItemIdentity(itemIdentity,addToSubscribers,clientId);    
            }
            else 
            {
                sequence.addItemIdentity(position,itemIdentity,addToSubscribers,clientId);
            }
        }

        // add this sequence to the list of all sequences for this item.
        synchronized ( itemIdToSequencesIndex ) 
        {
            // The lists use copy-on-write: while a reader has raised busy, a writer installs a
            // copy, so the reader's iteration is never disturbed.
            BusyStateList sequenceList = (BusyStateList)itemIdToSequencesIndex.get(itemIdentity);
            if( sequenceList == null ) 
            {
                sequenceList = new BusyStateList(6);
                itemIdToSequencesIndex.put(itemIdentity,sequenceList);
            }
            else if( sequenceList.busy != 0 ) // Are we iterating over the sequence list for the item?
            {
                sequenceList = new BusyStateList(sequenceList);
                itemIdToSequencesIndex.put(itemIdentity,sequenceList);
            }            
            sequenceList.add(sequence);
        }

        // The transaction records the requested position, or the index returned by the append.
        if (dtx != null) dtx.addItemIdentityToUpdateCollection(destination,sequence,position,itemIdentity,clientId);
        synchronized(itemsToClean) { itemsToClean.remove(itemIdentity); } // since this item is being referenced, kill the cleaner reference to it.        
    }
    
    void removeItemIdentityFromSequence(Sequence sequence, int position, ItemIdentity itemIdentity, DataServiceTransaction dtx, Object clientId, boolean removeNestedSequences) {
 
        // remove the sequence from the item's index entry.
        boolean removeIfNecessary = false;
        // The item's index entry is updated first, under the index lock, with the same
        // copy-on-write rule as in addItemIdentityToSequence.
        synchronized ( itemIdToSequencesIndex ) 
        {
            BusyStateList sequenceList = (BusyStateList)itemIdToSequencesIndex.get(itemIdentity);
            if( sequenceList == null ) 
            {
                if (Log.isDebug())
                Log.getLogger("Service.Data.General").debug("Unable to find id in itemIdToSequences index." + 
                                                            "  seqId: " + sequence.getSequenceId() + " item id: " + itemIdentity);                
            }
            else if( sequenceList.busy == 0 )
            {
                sequenceList.remove(sequence);
                if( removeNestedSequences ) removeIfNecessary = true;
            }
            else
            {
                sequenceList = new BusyStateList(sequenceList); // protect the list that some thread might be iterating over.
                sequenceList.remove(sequence);
                itemIdToSequencesIndex.put(itemIdentity,sequenceList);
                if( removeNestedSequences ) removeIfNecessary = true;
            }
        }
        // The index no longer lists this sequence, so the check ignores it even though the id is
        // still in the sequence's list.
        if( removeIfNecessary ) removeItemIfNecessary(itemIdentity);

        sequence.acquireWriteLockForItemIdentities();
        try 
        {
            List itemIdentities = sequence.getInternalItemIdentities();
            if( position < itemIdentities.size() )
            {
                // If the entry at the position differs, the id is removed wherever it is, on a
                // page-filled sequence only while the size reaches past the position. Out-of-range
                // positions are logged and nothing changes, and the transaction hears only of
                // in-range removals.
                if (itemIdentities.get(position) != null && itemIdentities.get(position).equals(itemIdentity))
                {
                    sequence.removeItemIdentityAt(position);                
                }
                else // The item is not at the position, remove it wherever it is
                {
                    int seqSize = sequence.getSequenceSize();
                    if (!sequence.isPageFilled() || seqSize >= position+1) 
                    {
                        sequence.removeItemIdentity(itemIdentity);                        
                    }
                }
                if (dtx != null) dtx.removeItemIdentityFromUpdateCollection(destination,sequence,position,itemIdentity,clientId);                
            }
            else 
            {
                if( Log.isDebug() )
                Log.getLogger("Service.Data.General").debug("Unable to remove item id: " + itemIdentity 
                                                            + " from sequence: " + sequence
                                                            + " position: " + position + " is out of range.");
            }            
        } 
        finally 
        {
            sequence.releaseWriteLockForItemIdentities();            
        }
    }
    
   
    /**
     * Determines the item changed by the message, collects the subscribers of the
     * sequences interested in the change and pushes the message to them.
     * @param message - message to push
     * @param dtx - current transaction
     */
    void syncAndPushSequenceChanges(DataMessage message, DataServiceTransaction dtx)
    {
        // Operation 17 with a map collection id uses the parent item taken from the transaction;
        // operations 0, 3 and 4 use the message's item, with the new version for 3. Other
        // operations, and update collections of fills, push nothing. The subscribers come from the
        // item's leaf destination, which also updates the cache, and with isRemoveCommiter the
        // sender is left out.
        Set interestedSubscribers = new HashSet();
        
        Object itemInst;
        ItemIdentity itemId;
        DataDestination leafDest;
        if (message.getOperation() == 17) 
        {
            UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)message;
            if (!(ucmsg.getCollectionId() instanceof Map))
                return;
            Map collectionId = (Map)ucmsg.getCollectionId();
            Map parentIdentity = (Map)collectionId.get("id");
            String parentDestinationName = (String)collectionId.get("parent");
            DataDestination parentDestination = destination.getDestination(parentDestinationName);
            String propName = (String)collectionId.get("prop");
            AssociationSetting assoc = parentDestination.getAssociation(propName);
            PropertySpecifier ps;
            // A paged association loads the parent with its default specifier, otherwise with a
            // specifier naming only the changed property.
            if (assoc.isPagedCollection())
            {
                ps = parentDestination.getDefaultPropertySpecifier();
            }
            else 
            {
                ps = PropertySpecifier.getPropertySpecifier(parentDestination,Collections.singletonList(propName),true);
            }
            // The parent item is taken from the transaction.
            itemInst = dtx.getItem(parentDestinationName,parentIdentity,ps);
            // The id is built by the parent destination's manager so it matches that destination's
            // index keys.
            itemId = parentDestination.getSequenceManager().toItemIdentity(parentIdentity);
            leafDest = parentDestination.getItemDestination(itemInst);
        } 
        else if (message.getOperation() == 0 ||
                message.getOperation() == 3 ||
                message.getOperation() == 4) {
            
            if (message.getOperation() == 3)
            {
                itemInst = DataService.getUpdateBody(message,2);
            }
            else
            {
                itemInst = message.unwrapBody();
            }
            itemId = toItemIdentity(message.getIdentity());
            leafDest = destination.getItemDestination(itemInst);
        }
        else {
            // Nothing needs to be pushed for other operations
            return;   
        }
        
        leafDest.getSequenceManager().getLeafInterestedSubscribers(itemId, itemInst, message, dtx, interestedSubscribers);

        if (dtx.isRemoveCommiter())
        {
            interestedSubscribers.remove(message.getClientId());
        }
        if(  interestedSubscribers.size() > 0 ) 
        {
            // The message is wrapped before the push and unwrapped afterwards only when
            // wrapOutgoingMessage reported it needs it; with no subscribers it is only passed with
            // false.
            boolean needsRewrap = destination.wrapOutgoingMessage(message,true);

            // Bulk push the message to everyone.
            DataService ds = (DataService)destination.getService();
            ds.pushMessageToClients(destination,interestedSubscribers,message,false);
            if( needsRewrap ) destination.wrapOutgoingMessage(message,false);
        }
        else
        {
            destination.wrapOutgoingMessage(message,false);
        }
    }
    
    
    /**
     * Subscribers of the leaf and of its super destinations are collected before
     * updateCacheForMessage, because for a delete it drops the index entries that the collection
     * reads. Subscribers the service has for the destination directly are added last.
     */
    void getLeafInterestedSubscribers(ItemIdentity itemId, Object itemInst, DataMessage message, 
            DataServiceTransaction dtx, Set interestedSubscribers)
    {
        // Collect the subscribers of this destination and of the destinations it extends.
        getInterestedSubscribers(itemId,itemInst,message,dtx,interestedSubscribers);
        DataDestination[] extDests;
        if ((extDests = destination.getExtendsDestinations()) != null) {
            for (int i = 0; i < extDests.length; i++)
            {
                DataDestination ext = extDests[i];
                ext.getSequenceManager().getInterestedSubscribers(itemId,itemInst,message,dtx,interestedSubscribers);
            }
        }
        
        updateCacheForMessage(itemId,message); 
        
        // Add the subscribers that subscribed to the destination directly.
        DataService ds = (DataService)destination.getService();
        Set manualSubscribers = ds.getSubscriberIds(message,true);
        if( manualSubscribers.size() > 0 ) {
            if( Log.isDebug() )
            {
                Log.getLogger("Service.Data.General").debug("Found manual subscribers: " + manualSubscribers + 
                                                            " to add to the set of autoSync subscribers: " + interestedSubscribers + 
                                                            " for message: " + message.getMessageId());
            }
            interestedSubscribers.addAll(manualSubscribers);
        } 
    }
    
    private void updateCacheForMessage(ItemIdentity itemId, DataMessage message)
    {
        // A delete drops the item from every sequence listing it, removing type 1 sequences
        // entirely, and releases the cache entry when nothing references it; an update replaces
        // the cached instance and specifier when caching is on.
        if( message.getOperation() == 4 )
        {
             removeReferencesToItem(itemId);
             removeItemIfNecessary(itemId);
        }
        else if( message.getOperation() == 3 )
        {
            // Update the cached instance with the new values.
            Item item = (Item)items.get(itemId);
            if( item != null && destination.getCacheItems() )
            {
                item.instance = DataService.getUpdateBody(message,2);
                item.propertySpecifier = destination.getOperationPropertySpecifier(message);
            }
        }
    }

    void getInterestedSubscribers(ItemIdentity itemId, Object itemInst, DataMessage message,
            DataServiceTransaction dtx, Set interestedSubscribers)
    {
        // For operations 0, 3 and 17 every subscribed fill sequence is given to the transaction to
        // rebuild if needed, and its subscribers are added when it contains the item, for paged
        // sequences only those whose ranges cover the item's position.
        boolean processedFills;
        
        if( message.getOperation() == 0 || 
            message.getOperation() == 3 ||
            message.getOperation() == 17 ) 
        {
            processedFills = true;
            Iterator sequenceItr = fillToSequenceIndex.values().iterator();
            while( sequenceItr.hasNext() )
            {
                Sequence seq = (Sequence)sequenceItr.next();
                if ( seq.getNumSubscribers() == 0 ) 
                {
                    continue;
                }
                Sequence rebuiltSequence =
                    dtx.rebuildSequenceIfNecessary(destination,seq,itemInst,message);
                if (rebuiltSequence.isPaged())
                {
                    // Client ids are converted to the message's destination if it differs from this one
                    convertAndAddPagedClientIds(interestedSubscribers,rebuiltSequence.indexOf(itemId),rebuiltSequence,message.getDestination());
                }
                else if (rebuiltSequence.containsItem(itemId))
                {
                    // Client ids are converted to the message's destination if it differs from this one
                    convertAndAddClientIds(interestedSubscribers,rebuiltSequence.getSubscriberIds(),message.getDestination());
                }
            }
        }
        else 
        {
            processedFills = false;
        }
        
        // Copy the sequence list so it can be iterated outside the lock.
        Object[] sequenceListArray;
        int i;
        // The item's sequence list is copied under the lock and walked outside it; fill sequences
        // already handled above are skipped.
        synchronized( itemIdToSequencesIndex ) 
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(itemId);
            if( sequenceList == null ) 
            {
                sequenceList = Collections.EMPTY_LIST;
            }
            sequenceListArray = sequenceList.toArray();
            i = 0;
        }
        for ( ; i < sequenceListArray.length; i++)
        {
            Sequence seq = (Sequence)sequenceListArray[i];
            // Fill sequences were already handled above.
            if( seq.getFillParameters() == null || !processedFills ) 
            {
                // Non-paged association sequences also add the subscribers of the sequences that
                // reach their parent items.
                if( seq.sequenceType() == 2 && !seq.isPaged() )
                {
                    // Collect the subscribers of the sequences referencing the parent items
                    HashMap hm = new HashMap();
                    hm.put(itemId,itemId);
                    collectBackReferences(seq,itemId,message.getDestination(),hm,interestedSubscribers,false);
                }
                
                int itemIndex;
                // Paged sequences and deletes need the real position; the other cases only test
                // membership.
                if (seq.isPaged() || message.getOperation() == 4) 
                {
                    itemIndex = seq.indexOf(itemId);
                }
                else 
                {
                    itemIndex = seq.containsItem(itemId) ? 1 : -1; // faster call for non-paged 
                }

                if( itemIndex != -1 )
                {
                    if( message.getOperation() == 4 )
                    {
                        // A delete removes the item here, handing the transaction over only for
                        // fill sequences.
                        removeItemIdentityFromSequence(seq,itemIndex,itemId, 
                                                       seq.getFillParameters() != null ? dtx : null,message.getClientId(),true);
                    } 
                    if (seq.isPaged())
                    {
                        convertAndAddPagedClientIds(interestedSubscribers,itemIndex,seq,message.getDestination());
                    }
                    else
                    {
                        convertAndAddClientIds(interestedSubscribers,seq.getSubscriberIds(),message.getDestination());    
                    }
                } 
                else if( message.getOperation() == 4 )
                {
                    // If the item has been deleted, check if it was in the original sequence.
                    // If it wasn't then don't notify interested clients.
                    if( dtx.hasItemInOriginalSequence(destination,seq,itemId) )
                    {
                        convertAndAddClientIds(interestedSubscribers,seq.getSubscriberIds(),message.getDestination());
                    }
                }   
            }
        }
    }
    
    // Adds the subscribers of a paged sequence whose subscribed ranges contain the item index,
    // converting the client ids to the target destination if it differs from this one.
    void convertAndAddPagedClientIds(Set dst, int itemIndex, Sequence seq, String targetDest)
    {
        // Subscriber entries are either the "subscribedToAll" marker, the "(no pages)" marker, or
        // the head of a list of ranges; a range covers positions pos to pos plus num minus 1. The
        // walk stops at the first range starting after the item. Example: ranges (0, 10) and (20,
        // 10) include index 25 through the second range, while index 15 ends the walk at the
        // second range without a match.
        Map subscriberEntries = seq.getSubscriberEntries();
        boolean convertId = !targetDest.equals(destination.getId());
        for( Iterator it = subscriberEntries.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry ent = (Map.Entry)it.next();
            Object clientId = ent.getKey();
            Object subEntryObj = ent.getValue();
            if (subEntryObj == "subscribedToAll")
            {
                convertAndAddClientId(dst,convertId,clientId,targetDest);
            }
            else if (subEntryObj == "(no pages)") 
            {
                // This client has no subscribed pages
            }
            else 
            {
                Sequence.SubscriptionEntry entry = (Sequence.SubscriptionEntry)subEntryObj;
                while( entry != null )
                {
                    int diff = itemIndex - entry.pos;
                    if( diff < 0) break;
                    if( diff < entry.num )
                    {
                        convertAndAddClientId(dst,convertId,clientId,targetDest);
                        break;
                    }
                    entry = entry.next;
                }                    
            }
        }
    }
    
    // Adds the clientId, converted to the client id of the target destination if requested.
    void convertAndAddClientId(Set dst, boolean convert, Object clientId, String targetDest)
    {
        // The client id is swapped for its client id in targetDest through the client id map; a
        // missing map or entry is logged and that client is skipped.
        if (convert)
        {
            Map clientIdMap = (Map)clientIdToClientIdMapIndex.get(clientId);
            if (clientIdMap == null)
            {
                if (Log.isError())
                {
                    Log.getLogger("Service.Data.General").error("Can't find clientIdMap for client: " + clientId + 
                                                                   " dest: " + targetDest);
                }
            }
            else 
            {
                clientId = clientIdMap.get(targetDest);
                if (clientId == null)
                {
                    if (Log.isError())
                    {
                       Log.getLogger("Service.Data.General").error("Can't find clientId in map for destination: " + targetDest + 
                                                                    " map: " + clientIdMap);
                    }
                }
                else
                {
                    dst.add(clientId);
                }
            }
        }
        else 
        {
            dst.add(clientId);
        }
    }

    void convertAndAddClientIds(Set dst, Set src, String targetDest)
    {        
        // When the target is this destination the ids are added unchanged; otherwise each one is
        // converted and clients without a mapping are dropped.
        if (targetDest.equals(destination.getId()))
        {
            dst.addAll(src);// no translation required
        }
        else 
        {
            for( Iterator it = src.iterator(); it.hasNext(); )
            {
                Object clientId = it.next();
                convertAndAddClientId(dst,true,clientId,targetDest);
            }
            
        }    
    }

    /**
     * Determines if the item is referenced by a sequence, directly or through its parent items.
     */
    boolean isItemReferenced(ItemIdentity itemId, Map visited) {

        // visited is keyed by destination id and item id, so the same id in two destinations is
        // tracked separately and a repeat visit returns false. This manager is checked first, then
        // each super destination's manager.
        ArrayKey itemKey = getItemIdDestinationKey(itemId);
        if( visited.get(itemKey) != null ) return false;
        visited.put(itemKey,Boolean.TRUE);
        
        if( isItemReferencedInternal(itemId,visited) ) return true;
        
        DataDestination[] superDests = destination.getExtendsDestinations();
        if (superDests != null)
        {
            for (int i = 0; i < superDests.length; i++)
            {
                if( superDests[i].getSequenceManager().isItemReferencedInternal(itemId,visited) ) return true;
            }
        }
        
        return false;
    }
        
    boolean isItemReferencedInternal(ItemIdentity itemId, Map visited) {
        
        // An item is referenced when any sequence listing it is a fill or SMO sequence, or an
        // association sequence whose parent item is referenced, checked recursively. busy is
        // raised while the list is read outside the lock, so writers install copies instead of
        // changing it.
        BusyStateList l; 
        int i;
        synchronized ( itemIdToSequencesIndex ) {
            l = (BusyStateList)itemIdToSequencesIndex.get(itemId);
            if( l == null ) return false;
            l.busy++;
            i = 0;
        }
        try {
            for( ; i < l.size(); i++ ) 
            {
                Sequence rs = (Sequence)l.get(i);

                // Fill and SMO sequences reference the item directly.
                if( rs.getAssociatedItemIndex() == null ) return true;

                // Recur up to the parent to determine if the parent is referenced.
                ItemIdentity parentId = rs.getAssociatedItemIndex().getRelatedItemId(); 
                // Example: an item held only by the association sequence of parent P counts as
                // referenced when P sits in a fill sequence.
                if( rs.getAssociatedItemIndex().getRelatedDestination().getSequenceManager().isItemReferenced(parentId,visited) ) return true;
            }
        } finally {
            synchronized ( itemIdToSequencesIndex ) { 
                l.busy--;
            }
        }
        return false;
    }

    /**
     * Removes an item from the item map of this destination and of its super destinations.
     */
    void removeItem(ItemIdentity itemId) {
        // Removes the entry from this cache and the super destinations' caches; the clean list is
        // left unchanged.
        Item item = (Item)items.remove(itemId);
        DataDestination[] superDests = destination.getExtendsDestinations();
        if (superDests != null)
        {
            for (int i = 0; i < superDests.length; i++)
            {
                superDests[i].getSequenceManager().removeItem(itemId);
            }
        }
    }

    void removeReferencesToItem(ItemIdentity itemId) {
        
        BusyStateList l; 
        int i;
        synchronized ( itemIdToSequencesIndex ) {
            // The whole index entry is removed and the item dropped from every sequence it listed;
            // type 1 sequences are removed entirely.
            l = (BusyStateList)itemIdToSequencesIndex.remove(itemId);
            if( l == null ) return;
            l.busy++;
            i = 0;
        }
        try {
            for( ; i < l.size(); i++ ) 
            {
               Sequence seq = (Sequence)l.get(i);
               seq.removeItemIdentity(itemId); // Remove this item from any sequence containing it.                    
               
               if( seq.sequenceType() == 1 ) removeSequence(seq);
            }    
        } finally {
            synchronized ( itemIdToSequencesIndex ) { 
                l.busy--;
            }
        }
    }

    /**
     * Checks if the item referenced by the itemId is used by any sequence. If the item is
     * not referenced then the item is removed from the item map along with the sequences
     * of its sequenced associations.
     */
    void removeItemIfNecessary(ItemIdentity itemId) {
        if( itemId == null ) return;
        
        // Any pending cleanup is cancelled first, whether or not the item turns out to be
        // released.
        synchronized(itemsToClean) {
            itemsToClean.remove(itemId);    
        }
        
        Item item = (Item)items.get(itemId);
        // The reference check runs in the item's leaf destination manager, which also checks its
        // super destinations.
        if( item != null && 
            !item.leafDestination.getSequenceManager().isItemReferenced(itemId,new HashMap()) ) 
        {
            item.leafDestination.getSequenceManager().removeItem(itemId);
            if( item.proxies != null )
            {
                // Remove the sequences the proxies refer to.
                List associationSettings = item.leafDestination.getMetadataSettings().getAssociationSettings();
                // For each sequenced association with a set slot, the child sequence is removed
                // entirely, which can release its own items in turn.
                for( int i=0; i < associationSettings.size(); i++ ) 
                {
                    AssociationSetting assoc = (AssociationSetting)associationSettings.get(i);
                    if( assoc.getSequenced() )                     
                    {
                        DataDestination childDestination = getDestination(assoc.getDestination());

                        // The child destination may no longer exist
                        if (childDestination == null) {
                            Object[] debugArgs = new Object[2];
                            debugArgs[0] = destination.getId();
                            debugArgs[1] = assoc.getDestination();
                            Log.getLogger("Service.Data.General").debug("During removal of items from sequence of destination \"{0}\", skipping removal of associated sequence for destination \"{1}\" because that destination no longer exists", debugArgs);
                        } else {
                            SequenceManager childSequenceManager = childDestination.getSequenceManager();
                            // A slot of -1 never had a child sequence, and a null lookup means it
                            // was already removed.
                            int childSeqIx = item.proxies[assoc.getProxyIndex()];
                            if (childSeqIx != -1) {
                                Sequence childSeq = childSequenceManager.getSequence(childSeqIx);
                                
                                // The sequence may already have been removed.
                                if (childSeq != null) {
                                   childSequenceManager.removeSequence(childSeq, childSeqIx);
                                }
                            }
                        }
                    } 
                }
            }
        }
    }
    
    /**
     * Gets a list of sequences that the item exists in.
     */
    List getSequenceReferences(ItemIdentity identity)
    {
        // The copy lets the caller iterate while the index keeps changing; an unknown identity
        // gives an empty list.
        synchronized ( itemIdToSequencesIndex ) 
        {
            List sequenceList = (List)itemIdToSequencesIndex.get(identity);
            if( sequenceList == null ) 
            {
                sequenceList = Collections.EMPTY_LIST;
            }
            // Return a copy so the index can be modified while the caller iterates.
            return Arrays.asList(sequenceList.toArray());
        }               
    }
    
    /**
     * Compares the id of two instances of this destination.  This is used
     * for identity management.
     */
    boolean compareIds(Map id1, Map id2)
    {
        // Only identity properties are compared. Values match when equal by equals, or when both
        // are Numbers of different classes with the same double value: Integer 5 matches Long 5
        // and Double 5.0, while two Integers must be equal.
        if (id1 == id2)
            return true;
        else if (id1 == null || id2 == null)
            return false;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            Object idPropName = idPropNames.get(i);
            Object idval1 = id1.get(idPropName);
            Object idval2 = id2.get(idPropName);
            if (idval1 == idval2)
            {
                continue;
            }
            else if (idval1 == null || idval2 == null)
            {
                return false;
            }
            else if (idval1.equals(idval2))
            {
                continue;
            }
            else if (idval1.getClass() == idval2.getClass() || !(idval1 instanceof Number) || !(idval2 instanceof Number))
            {
                // Same-class values that failed equals, and any non-number pair, are different.
                return false;
            }
            else if (((Number)idval1).doubleValue() != ((Number)idval2).doubleValue())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the id of two instances of this destination.  This is used
     * for identity management.
     */
    boolean compareIdsInItems(Object id1, Object id2)
    {
        // Same rule as compareIds, but reading the identity properties off two instances.
        if (id1 == id2)
            return true;
        else if (id1 == null || id2 == null)
            return false;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object idval1 = DataService.getPropertyOnClientObject(id1,idPropName);
            Object idval2 = DataService.getPropertyOnClientObject(id2,idPropName);
            if (idval1 == idval2)
            {
                continue;
            }
            else if (idval1 == null)
            {
                return false;
            }
            else if (idval2 == null)
            {
                return false;
            }
            else if (idval1.equals(idval2))
            {
                continue;
            }
            else if (!(idval1 instanceof Number) || !(idval2 instanceof Number))
            {
                return false;
            }
            else if (((Number)idval1).doubleValue() != ((Number)idval2).doubleValue())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Copies each identity property value from src onto dst.
     */
    void copyIdInItem(Object src, Object dst)
    {
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object srcIdVal = DataService.getPropertyOnClientObject(src,idPropName);
            DataService.setPropertyOnClientObject(dst,idPropName,srcIdVal);
        }        
    }
    
    /**
     * Sums the hash codes of the non-null identity values, wrapping on overflow; a null item
     * hashes to 0.
     */
    int idHashCode(Object item)
    {
        if (item == null) return 0;
        List idPropNames = destination.getMetadataSettings().getIdentityPropertyNames();
        int hc = 0;
        for (int i = 0; i < idPropNames.size(); i++)
        {
            String idPropName = (String)idPropNames.get(i);
            Object idVal = DataService.getPropertyOnClientObject(item,idPropName);
            if (idVal != null)
                hc += idVal.hashCode();
        }
        return hc;
    }
    
    void logSequenceInfo(String info)
    {  
        int numClients, numItems, numFills, numAssociations, numSeq;
        int numNestedClients;
        
        // The counts are read under the manager lock, and the index lock for items, so they come
        // from one moment.
        synchronized( this ) 
        {
            numClients = subscriberToSequencesIndex.size();
            synchronized( itemIdToSequencesIndex ) 
            {
                numItems = itemIdToSequencesIndex.size();
            }
            numFills = fillToSequenceIndex.size();
            numAssociations = aiiToSequenceIndex.size();
            numSeq = numFills + numAssociations + numSMOSequences;
            numNestedClients = clientIdToClientIdMapIndex.size();
        }    

        if( Log.isDebug() ) Log.getLogger("Service.Data.General").debug(
            info + " sequence info for: " + destination.getId() 
            + " numSequences=" + numSeq 
            + " numClients=" + numClients 
            + " numItems=" + numItems
            + " numFills=" + numFills 
            + " numAssociations=" + numAssociations
            + " numSMOSequences=" + numSMOSequences 
            + " numNestedClients=" + numNestedClients 
        );
        Log.getLogger("Service.Data.General").debug(getSequenceInfo());
    }
        
    /**
     * Sum of fill and association index sizes plus the SMO counter, which matches the number of
     * sequences currently registered.
     */
    public int getSequenceCount()
    {
        synchronized( this )
        {
            return fillToSequenceIndex.size() + aiiToSequenceIndex.size() + numSMOSequences;
        }
    }
    
    public int getAssociationCount()
    {
        synchronized( this )
        {
            return aiiToSequenceIndex.size();
        }
    }
    
    public int getFillCount()
    {
        synchronized( this )
        {
            return fillToSequenceIndex.size();
        }
    }

    public int getClientCount()
    {
        synchronized( this )
        {
            return subscriberToSequencesIndex.size();
        }
    }

    public int getSMOSequenceCount()
    {
        synchronized( this )
        {
            return numSMOSequences;
        }
    }

    /**
     * Counts item ids that appear in some sequence, not items in the cache.
     */
    public int getItemCount()
    {
        synchronized( itemIdToSequencesIndex )
        {
            return itemIdToSequencesIndex.size();
        }
    }
        
    /**
     * Key for pendingProxyInfos in createProxyInfoMap: identity by equals, destination by
     * reference, with a hash code built from both.
     */
    static class ProxyInfoKey
    {
        ItemIdentity identity;
        DataDestination dest;
        ProxyInfoKey(ItemIdentity id, DataDestination dest)
        {
            this.identity = id;
            this.dest = dest;
        }
        
        public boolean equals(Object other)
        {
            if( !(other instanceof ProxyInfoKey) ) return false;
            ProxyInfoKey otherKey = (ProxyInfoKey)other;
            return areEqual(otherKey.identity,identity) && otherKey.dest == dest;
        }
        
        public int hashCode()
        {
            return identity.hashCode()*13 + dest.hashCode();
        }
    }

    ItemIdentity toItemIdentity(Map identity)
    {
        return ItemIdentity.toItemIdentity(identity, destination);
    }

    /**
     * Each map is converted for this destination; the result is a fixed-size list backed by the
     * converted array, and null input gives null.
     */
    private List toItemIdentities(List identities)
    {
        if (identities == null)
            return null;

        Object[] itemIdentities = identities.toArray();
        for (int i = 0; i < itemIdentities.length; i++)
        {
            itemIdentities[i] = toItemIdentity((Map)itemIdentities[i]);
        }

        return Arrays.asList(itemIdentities);
    }

    private static boolean areEqual(Object o1, Object o2)
    {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Registered as the listener in subscribeToEndpoint; a destroyed client loses all its
     * subscriptions, and sequences left with no subscribers are removed.
     */
    public void messageClientDestroyed(MessageClient client) {
        unsubscribeClient(client.getClientId());        
    }

    public void messageClientCreated(MessageClient client) {}

    /**
     * Computed once and stored on the sequence: true only for fill sequences whose adapter is not
     * a JavaAdapter, or whose JavaAdapter reports that these fill parameters need auto refresh.
     */
    public boolean getAutoRefresh(Sequence seq)
    {
        if (!seq.getAutoRefreshKnown())
        {
            ServiceAdapter adapter = destination.getAdapter();
            seq.setAutoRefresh( 
                // A fill with passed fill params
                seq.getFillParameters() != null &&
                // And either not a java adapter OR a java adapter which allows autoRefresh with those fill params 
                (!(adapter instanceof JavaAdapter) || 
                        ((JavaAdapter)adapter).fillNeedsAutoRefresh(seq.getFillParameters()))
            );
        }
        return seq.getAutoRefresh();
    } 
    
    /**
     * Lists the items waiting for cleanup, then every sequence still in the list, one per line.
     */
    public String getSequenceInfo()
    {
        StringBuffer sb = new StringBuffer();
        synchronized(itemsToClean)
        {
            if( itemsToClean.size() > 0)
            {
                sb.append(": Items waiting to be released: ");
                sb.append(itemsToClean.keySet().toString());
                sb.append(StringUtils.NEWLINE);
            }     
        }
        for ( int i = 0; i < sequences.size(); i++ )
        {
            Sequence seq = (Sequence)sequences.get(i);
            if (seq != null)
            {
                sb.append("    ");
                sb.append(seq.toString());
                sb.append(StringUtils.NEWLINE);
            }
        }
        return sb.toString();
    } 
    
    /**
     * A two-element key of destination id and item id, so the same id in different destinations is
     * distinct in visited maps.
     */
    private ArrayKey getItemIdDestinationKey(ItemIdentity itemId)
    {
        Object uniqueArray[] = new Object[2];
        uniqueArray[0] = destination.getId();
        uniqueArray[1] = itemId;
        ArrayKey arrayKey = new ArrayKey(uniqueArray);
        return arrayKey;
    }
    
    /**
     * Collects the subscribers interested in a change to an item by walking up
     * from the item through the sequences that reference it.
     */
    void collectBackReferences(Object currentObject, ItemIdentity fromId, String originalDestination,
            HashMap visitedItems, Set interestedSubscribers, boolean isLeaf) 
    {   
        // From an item identity every sequence listing it is visited. From a sequence, fill and
        // SMO sequences add their subscribers mapped to the original destination's client ids,
        // non-paged association sequences climb to the parent item, and paged ones add subscribers
        // directly, limited to ranges covering fromId when one is given.
        if( currentObject instanceof ItemIdentity )
        {
            ItemIdentity itemId = (ItemIdentity)currentObject;
            // Only leaf items, the parents reached by climbing, are marked visited, which ends
            // cycles of parent links.
            if( isLeaf )
            {
                ArrayKey arrayKey = getItemIdDestinationKey(itemId);
                if (visitedItems.get(arrayKey) != null) return; 
                visitedItems.put(arrayKey,itemId);
            }
            
            // Mark the list busy so it is copied rather than modified while we iterate it.
            BusyStateList allSequences;
            synchronized( itemIdToSequencesIndex )
            {
                allSequences = (BusyStateList)itemIdToSequencesIndex.get(itemId);
                if( allSequences != null )
                {
                    allSequences.busy++;
                } 
            }
            try 
            {
                if( allSequences != null )
                {
                    Iterator allSeqIter = allSequences.iterator();
                    while( allSeqIter.hasNext() )
                    {
                        Sequence seq = (Sequence)allSeqIter.next();
                        collectBackReferences(seq,itemId,originalDestination,visitedItems,interestedSubscribers,false);
                    }
                }            
            } 
            finally 
            {
                synchronized( itemIdToSequencesIndex ) 
                {
                    if( allSequences != null ) {
                        allSequences.busy--;                            
                    }
                }
            }
            if( isLeaf )
            {
                // collect extended destinations
                DataDestination[] extDsts = destination.getExtendsDestinations();
                if (extDsts != null) {
                    for( int i=0; i < extDsts.length; i++ )
                    {                
                        // The super destination walks its own sequences for the same item without
                        // a visited check or another super walk.
                        extDsts[i].getSequenceManager().collectBackReferences(currentObject,null,originalDestination,visitedItems,interestedSubscribers,false);
                    }
                }
            }
        }
        else 
        {
            Sequence seq = (Sequence)currentObject;

            // Subscriber ids are mapped to the original destination's client id, and subscribers
            // without one are skipped.
            if (seq.sequenceType() == 3 || seq.sequenceType() == 1)
            {
                Iterator subsIter = seq.getSubscriberIds().iterator();
                while( subsIter.hasNext() ) 
                {
                    Object sub = subsIter.next();
                    // Convert the client id to the original destination's client id.
                    Object destSub = getClientIdForNestedDestination(sub,originalDestination);
                    if (destSub != null)
                    {
                        interestedSubscribers.add(destSub);
                    }
                }
            }
            else if( seq.sequenceType() == 2 )
            {
                // The climb uses the parent's leaf destination manager when the parent is cached,
                // since its sequences are indexed there.
                if( !seq.isPaged() )
                {
                    // Walk up to the parent item, using its leaf destination if it is cached.
                    SequenceManager assocSeqMan = seq.getAssociatedItemIndex().getRelatedDestination().getSequenceManager();
                    ItemIdentity parentItemId = seq.getAssociatedItemIndex().getRelatedItemId();
                    
                    Item parentItem = assocSeqMan.getItem(parentItemId);
                    if (parentItem != null)
                    {
                        assocSeqMan = parentItem.leafDestination.getSequenceManager();
                    }
                    assocSeqMan.collectBackReferences(parentItemId,null,originalDestination,visitedItems,interestedSubscribers,true);
                }
                else
                {
                    // Without a starting item every subscriber of the paged sequence is added;
                    // otherwise only those whose ranges cover the item's position.
                    if (fromId == null)
                    {
                        convertAndAddClientIds(interestedSubscribers,seq.getSubscriberIds(),originalDestination);
                    }
                    else 
                    {
                        int itemIndex = seq.indexOf(fromId);
                        if (itemIndex != -1)
                        {
                            convertAndAddPagedClientIds(interestedSubscribers,itemIndex,seq,originalDestination);
                        }
                    }
                }
            }
            else 
            {
                Log.getLogger("Service.Data.General").error("Attempt to collect back references for a sequence of unkwon type: "
                                                                + seq.sequenceType() + " sequence: " + seq.toString());                        
            }
        }        
    }

    /**
     * Determines if a client requesting a page of a nested sequence is subscribed
     * to a fill or SMO sequence that references the sequence through its parent items.
     */
    private boolean allowNestedPage(ItemIdentity currentObject, ArrayList queue, String originalDestination, HashMap visitedItems, Object clientId)
    {
        // A breadth-first climb: the queue holds association sequences still to climb. A null item
        // pops the next sequence and moves to its parent, in the parent's leaf manager if cached.
        // An item returns true when a fill or SMO sequence listing it has a subscriber whose
        // client id for the original destination equals clientId, and otherwise queues its
        // association sequences.
        if( currentObject != null )
        {
            ItemIdentity itemId = currentObject;
            ArrayKey arrayKey = getItemIdDestinationKey(itemId);
            if (visitedItems.get(arrayKey) != null) return allowNestedPage(null,queue,originalDestination,visitedItems,clientId); 
            visitedItems.put(arrayKey,currentObject);
            
            if( allowNestedPageForItem(currentObject,queue,originalDestination,clientId) ) return true;
            return allowNestedPage(null,queue,originalDestination,visitedItems,clientId); // Move up the object item tree
        }
        else 
        {
            try 
            {
                // An empty queue means every path was climbed without finding the client.
                if( queue.isEmpty() ) return false;
                Sequence assocSeq = (Sequence)queue.remove(0);
                SequenceManager assocSeqMan = assocSeq.getAssociatedItemIndex().getRelatedDestination().getSequenceManager();
                ItemIdentity parentObjectId = assocSeq.getAssociatedItemIndex().getRelatedItemId();
                // Use the leaf destination of the parent item if it is cached
                Item assocItem = (Item)assocSeqMan.items.get(parentObjectId);
                // The parent's leaf manager is used when the parent is cached, since its sequences
                // are indexed there.
                SequenceManager leafSeqMan; 
                if( assocItem == null ) leafSeqMan = assocSeqMan;
                else leafSeqMan = assocItem.leafDestination.getSequenceManager();
                return leafSeqMan.allowNestedPage(parentObjectId,queue,originalDestination,visitedItems,clientId);
            } 
            catch( ClassCastException e )
            {
                Log.getLogger("Service.Data.General").error("AllowNestedPage had non sequence in its queue: " + 
                                                                 ExceptionUtil.toString(e));
                return false;
            }
        }        
    }

    // Helper for allowNestedPage
    private boolean allowNestedPageForItem(ItemIdentity currentObject, ArrayList queue, String originalDestination, Object clientId)
    {
        // Mark the list busy so it is copied rather than modified while we iterate it.
        BusyStateList allSequences;
        
        synchronized(itemIdToSequencesIndex)
        {
            allSequences = (BusyStateList)itemIdToSequencesIndex.get(currentObject);
            if (allSequences != null)
            {
                allSequences.busy++;
            } 
        }
        try 
        {
            if (allSequences != null) 
            {
                Iterator allSeqIter = allSequences.iterator();
                while( allSeqIter.hasNext() )
                {
                    Sequence seq = (Sequence)allSeqIter.next();
                    // Fill and SMO sequences decide at once; association sequences are queued so
                    // their parents are checked later.
                    if( seq.sequenceType() == 3 || seq.sequenceType() == 1 )
                    {
                        Iterator subsIter = seq.getSubscriberIds().iterator();
                        while( subsIter.hasNext() )
                        {
                            Object sub = subsIter.next();
                            Object destSub = getClientIdForNestedDestination(sub,originalDestination);
                            if (destSub != null && destSub.equals(clientId)) return true;
                        }
                    }
                    else 
                    {
                        // Association sequence, check its parent item later
                        queue.add(seq);
                    }
                }
            }            
        } 
        finally 
        {
            synchronized( itemIdToSequencesIndex ) 
            {
                if( allSequences != null ) {
                    allSequences.busy--;                            
                }
            }
        }

        // The sequences of super destinations are checked too, sharing the same queue.
        DataDestination[] extDsts = destination.getExtendsDestinations();
        if (extDsts != null) {
            for( int i=0; i < extDsts.length; i++ ) 
            {
                if( extDsts[i].getSequenceManager().allowNestedPageForItem(currentObject,queue,originalDestination,clientId) ) return true;
            }
        }
        return false;
    }

    /**
     * Diagnostic dump of every cached id and Item.
     */
    public String getItemInfo() 
    {
        StringBuffer sb = new StringBuffer();
        sb.append("items.size: " + items.size() + "\n");
        Iterator it = items.entrySet().iterator();
        while( it.hasNext() ) 
        {
            Map.Entry ent = (Map.Entry)it.next();
            ItemIdentity id = (ItemIdentity)ent.getKey();
            Item item = (Item)ent.getValue();
            sb.append("    id: " + id + " : " + item + "\n");
        }
        return sb.toString();
    }
    
    
    /* (non-Javadoc)
     * @see flex.management.ManageableComponent#getLogCategory()
     */
    protected String getLogCategory() {
        return "Service.Data.General";
    }
    
    /**
     * Registers the control under the destination's control once; later calls do nothing until
     * unregisterControl clears the flag.
     */
    public void setupControl()
    {
        if (!controlIsSetup)
        {
            controller = new SequenceManagerControl(this, destination.getControl());
            controller.register();
            setControl(controller);
            controlIsSetup = true;
        }    
    }

    /**
     * Unregisters the control that setupControl registered; the destination calls this when it
     * stops.
     */
    public void unregisterControl()
    {
        if (controlIsSetup)
        {
            controller.unregister();
            setControl(null);
            controlIsSetup = false;
        }
    }
    
    
    public PropertySpecifier getIncludeAllSpecifier()
    {
        return includeAllSpecifier;
    }
    
    public PropertySpecifier getIncludeDefaultSpecifier()
    {
        return includeDefaultSpecifier;
    }    
    
}
