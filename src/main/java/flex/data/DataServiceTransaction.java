/*
 * Gathers server-side changes to managed items and to fill and association collections in one unit
 * of work bound to the calling thread. When the unit completes, it applies those changes to the
 * server's sequences and pushes them to subscribed clients and to cluster peers. The begin methods
 * find the data service, bind a new instance to a ThreadLocal and can start a JTA UserTransaction
 * found through JNDI. Item calls build DataMessages that either run through the adapter at once or
 * are queued as batches, while collection changes pile up in UpdateCollectionMessages keyed by
 * destination and collection id. complete or commit ends the JTA transaction, unbinds the thread,
 * applies the queued updates and then calls syncClients, which runs refresh fills and builds the
 * outgoing and peer messages. Instances read or changed here, and the identity lists sequences
 * held before their first change, are kept per destination so that reads within the transaction
 * agree with each other.
 */
package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.InternalMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceInfo;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Represents a data service transaction across multiple incoming and outgoing batches of messages.
 * 
 * Can optionally be backed by a JTA UserTransaction.
 * 
 */
public class DataServiceTransaction
{

    /**
     * Default JNDI name that doBegin looks up for the UserTransaction. The system property
     * "UserTxJndiName" overrides it when that property is set.
     */
    public static final String USER_TX_JNDI_NAME = "java:comp/UserTransaction";

    /**
     * Logger category used by every debug and error log call in this class.
     */
    public static final String LOG_CATEGORY = "Service.Data.Transaction";

    /**
     * Holds the transaction bound to the current thread. Beginning another
     * DS transaction while one is bound throws an exception.
     */
    static ThreadLocal currentTransaction = new ThreadLocal();

    /**
     * Owning service. It is used to look up destinations, create message ids, call adapters and
     * push to clients and peers.
     */
    DataService dataService;

    /**
     * Set only on transactions that refreshSequence and refreshPageFilledSequence begin for
     * themselves, around their adapter fill calls. isRefill exposes it to code that runs during
     * those calls.
     */
    boolean refill = false;

    /**
     * Copied into each batch built by addProcessedMessage and checked when server update
     * collections are sent to clustered peers. setPushFromPeer(true) forces it to false.
     */
    boolean sendMessagesToPeers = true;
    /**
     * When true, applySequenceUpdates does not build a per-client sequence for operation 11 and
     * passes a null client id when it rebuilds nested association sequences.
     */
    boolean pushFromPeer = false;

    /** Subtopics and default headers for pushed messages, keyed by destination name.
     */
    Map producerSubtopics = null; 
    /**
     * Lazily created TreeMap of destination name to default headers. setProducerHeaders copies an
     * entry into a message only when the message lacks that header.
     */
    Map producerDefaultHeaders = null;

    /**
     * Instances fetched or changed in this transaction, per destination and then per identity.
     * getItemInstance checks this map before any cache or adapter, and makePushedGraphsConsistent
     * passes it to updateNestedItems.
     */
    Map instancesByDestination = new HashMap(11); /* Map<DataDestination, Map<Object, InstanceMapValue>> */
    /**
     * Identity list each sequence held before its first change in this transaction, per
     * destination and then per sequence id. A present entry stops rebuildSequenceIfNecessary from
     * asking the adapter again, and hasItemInOriginalSequence reads these lists.
     */
    Map oldSequencesByDestination = new HashMap(11); /* Map<DataDestination, Map<Integer, List>> */

    /**
     * Null when JTA was not requested or when the JNDI lookup gave null. complete takes its JTA
     * path only when this is set.
     */
    UserTransaction userTransaction = null;
    /**
     * Lazily created by registerSynchronization. Its members are notified only on complete's JTA
     * path.
     */
    List synchronizations;
    /**
     * Refreshes queued by refreshFill. They run in syncClients, and only when committed is true.
     */
    List refreshFills;

    /**
     * Set by doCommit and by complete's non-JTA path. syncClients runs refresh fills, sequences
     * pushes and handles update collections only when it is true.
     */
    boolean committed = false;
    /**
     * Set by rollback and by complete. A second complete, or a doBegin on a completed instance,
     * throws.
     */
    boolean completed = false;
    /**
     * While true, syncClients skips reconciling and pushing the update collections sent by
     * clients.
     */
    boolean hasErrors = false;
    /**
     * Makes commit call rollback instead of doCommit.
     */
    boolean rollbackOnly = false;

    /**
     * Chooses the branch in addProcessedMessage: run server-made changes through the adapter, or
     * only queue them to be pushed at completion.
     */
    boolean sendChangesToAdapter = false;

    /**
     * Every batch processed so far, in order. makePushedGraphsConsistent, applySequenceUpdates and
     * syncClients each walk it.
     */
    MessageBatches processedBatches = new MessageBatches();
    /**
     * Client messages of the batch now being handled. getCurrentClientId and findMessageInBatch
     * search them in array order.
     */
    Object[] incomingMessages;

    /**
     * Update collections sent by clients, keyed by getFillKey. LinkedHashMap keeps arrival order,
     * which is the order syncClients pushes them in.
     */
    LinkedHashMap clientUpdateCollections;
    /**
     * Update collections made on the server for non-association collections, with the same keys as
     * the client map so that syncClients can match them.
     */
    LinkedHashMap serverUpdateCollections;

    /**
     * Correlation id given to each server update collection created by
     * getOrCreateServerUpdateCollection.
     */
    String batchId;

    /** Contains the currently executing message.
     */
    DataMessage currentMessage = null;

    /**
     * Free-form storage for the life of the transaction, handed out by getAttributeMap.
     */
    Map attributes; // lazily created

    /**
     * When true, pushUpdateCollectionToClients leaves the message's own client id out of the
     * recipients. refreshPageFilledSequence sets it to false when it refreshes because of a page
     * conflict.
     */
    boolean removeCommiter = true;

    /**
     * Performance info that propagateMpi copies onto each new server update collection when it is
     * set.
     */
    MessagePerformanceInfo mpii;

    /**
     * Returns null when no transaction is bound to the calling thread.
     */
    public static DataServiceTransaction getCurrentDataServiceTransaction()
    {
        return (DataServiceTransaction)currentTransaction.get();
    }

    /**
     * Returns the current UserTransaction, or null if one was not used.
     */
    public static UserTransaction getCurrentUserTransaction()
    {
        // Gives null both when no transaction is bound and when the bound one runs without JTA.
        DataServiceTransaction dtx = getCurrentDataServiceTransaction();
        if (dtx != null && dtx.userTransaction != null)
        {
            return dtx.userTransaction;
        }
        else
        {
            return null;
        }
    }

    /**
     * Used by begin to refuse nesting, and by the refresh methods to decide whether to begin a
     * transaction of their own.
     */
    private static boolean isInTransaction()
    {
        return currentTransaction.get() != null; 
    }

    /**
     * Begins a new transaction for the data service.
     * 
     * @param useJTA Indicates if the data service transaction should use JTA for a transaction. If set to false, the transaction will not atomically commit
     * data to backing adapters.
     * @return The transaction for the data service.
     */
    public static DataServiceTransaction begin(String serverId, boolean useJTA)
    {
        // Each failed lookup throws a DataServiceException carrying the server id. The thread is
        // bound only later, in the constructor called from begin(DataService, boolean), so a
        // failure here leaves nothing bound.
        MessageBroker broker = MessageBroker.getMessageBroker(serverId);
        if (broker == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10163, new Object[]{serverId});
            throw dse;
        }
        // The service is found by its type name, not by id.
        DataService ds = (DataService)broker.getServiceByType("flex.data.DataService");
        if (ds == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10164, new Object[]{serverId});
            throw dse;
        }
        return begin(ds, useJTA);
    }

    /**
     * Begins a new transaction for the data service.
     * 
     * @param useJTA Indicates if the data service transaction should use JTA for a transaction. If set to false, the transaction will not atomically commit
     * data to backing adapters.
     * @return The transaction for the data service.
     */
    public static DataServiceTransaction begin(boolean useJTA)
    {
        // Passes a null server id to the broker lookup, so it fails in the same ways as the
        // two-argument form.
        return begin((String)null, useJTA);
    }

	public UserTransaction getUserTransaction()
	{
		return this.userTransaction;
	}

	/**
	 * A synchronization added more than once is kept each time and notified each time. Callbacks
	 * run in the order they were added.
	 */
	public void registerSynchronization(Synchronization synchronization)
	{
		if (this.synchronizations == null)
		{
			this.synchronizations = new ArrayList();
		}
		this.synchronizations.add(synchronization);
	}

	/**
	 * The local flag is set before the JTA call, so commit still rolls back if that call fails.
	 * Failures of the JTA call are only logged at debug level.
	 */
	public void setRollbackOnly()
	{
		this.rollbackOnly = true;
		if (userTransaction != null)
		{
			try
			{
				this.userTransaction.setRollbackOnly();
			}
			catch (Exception txe)
			{
				if (Log.isDebug())
					Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("setRollbackOnly threw an error: " + txe);
			}
		}
	}

	/**
	 * Unlike complete, this runs no synchronization callbacks, and it discards the outgoing
	 * message list that doCommit returns.
	 */
	public void commit()
	{
		if (rollbackOnly)
			rollback();
		else
			doCommit();
	}

	/**
	 * The transaction is marked completed before the rollback is tried, so it counts as completed
	 * even when the rollback fails. The finally unbinds the thread in every case. Only
	 * SystemException is wrapped; the runtime exceptions UserTransaction.rollback may throw pass
	 * through unchanged.
	 */
	public void rollback()
	{
	    try
	    {
			this.completed = true;
			try
			{
				if (Log.isDebug())
					Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Rolling back transaction");
	
				if (this.userTransaction != null)
					this.userTransaction.rollback();
			}
			catch (SystemException exc)
			{
				if (Log.isError())
					Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Error while rolling back a transaction: " + exc + " stack=" + ExceptionUtil.toString(exc));
	
				DataServiceException dse = new DataServiceException();
				dse.setMessage(10162);
				dse.setRootCause(exc);
	
				throw dse;
			}
	    }
	    finally
	    {
	        this.clearCurrentTransaction();
	    }
	}

	/**
	 * fill sets this for the length of its adapter call and resets it in a finally block.
	 */
	public void setCurrentMessage(DataMessage msg)
	{
		this.currentMessage = msg;
	}

	public DataMessage getCurrentMessage()
	{
		return this.currentMessage;
	}

    public boolean getSendChangesToAdapter()
    {
        return this.sendChangesToAdapter;
    }

    public void setSendChangesToAdapter(boolean scta)
    {
        this.sendChangesToAdapter = scta;
    }

	/**
	 * Queues an update whose body is [changes, previousVersion, newVersion], the layout that
	 * DataService.getUpdateBody reads with indexes 0, 1 and 2. One PropertySpecifier, built from
	 * the changed names, wraps both versions; a null changes array gives a null list to
	 * getUpdatePropertySpecifier. The identity is taken from newVersion.
	 */
	public void updateItem(String destination, Object newVersion, Object previousVersion, String[] changes)
	{
		DataMessage dmsg = new DataMessage();
		DataDestination dataDest = getDataDestinationWithError(destination);

		Object[] updateBody = new Object[3];
		updateBody[0] = changes;

		PropertySpecifier ps = dataDest.getUpdatePropertySpecifier(changes == null ? null : Arrays.asList(changes));
		updateBody[2] = dataDest.wrapItem(newVersion, ps);
		updateBody[1] = dataDest.wrapItem(previousVersion, ps);

		dmsg.setOperation(DataMessage.UPDATE_OPERATION);
		dmsg.setBody(updateBody);
		dmsg.setDestination(destination);
		// Attributes the change to the incoming client whose destination matches. With no match it
		// uses the server's own client id.
		dmsg.setClientId(getCurrentClientId(destination));
		dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(newVersion));
		dmsg.setMessageId(this.getDataService().getNewMessageId());

		// Referenced-id headers are added only when the destination needs them, and the previous
		// ones only when a previous version was given.
		if (dataDest.getNeedsReferencedIds())
		{
			dmsg.setHeader("newReferencedIds", dataDest.getReferencedIds(newVersion, ps));
			if (previousVersion != null)
				dmsg.setHeader("prevReferencedIds", dataDest.getReferencedIds(previousVersion, ps));
		}

		// Depending on sendChangesToAdapter, this runs the message through the adapter now or
		// queues it to be pushed at completion.
		addProcessedMessage(dmsg);
	}

	/**
	 * Works like updateItem, but the body is the raw item and its referenced ids use the
	 * all-properties specifier.
	 */
	public void createItem(String destination, Object item)
	{
		DataMessage dmsg = new DataMessage();
		DataDestination dataDest = getDataDestinationWithError(destination);

		dmsg.setOperation(DataMessage.CREATE_OPERATION);
		dmsg.setBody(item);
		dmsg.setDestination(destination);
		dmsg.setClientId(getCurrentClientId(destination));
		dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(item));
		dmsg.setMessageId(this.getDataService().getNewMessageId());

		if (dataDest.getNeedsReferencedIds())
			dmsg.setHeader("referencedIds", dataDest.getReferencedIds(item, dataDest.getAllPropertySpecifier()));

		addProcessedMessage(dmsg);
	}

	/**
	 * Referenced ids for a delete use the destination's default property specifier, not the
	 * all-properties specifier used for creates.
	 */
	public void deleteItem(String destination, Object item)
	{
		DataMessage dmsg = new DataMessage();
		DataDestination dataDest = getDataDestinationWithError(destination);

		dmsg.setOperation(DataMessage.DELETE_OPERATION);
		dmsg.setBody(item);
		dmsg.setDestination(destination);
		dmsg.setClientId(getCurrentClientId(destination));
        dmsg.setIdentity(dataDest.getSequenceManager().getIdentityForInstance(item));
		dmsg.setMessageId(this.getDataService().getNewMessageId());

		if (dataDest.getNeedsReferencedIds())
			dmsg.setHeader("referencedIds", dataDest.getReferencedIds(item, dataDest.getDefaultPropertySpecifier()));

		addProcessedMessage(dmsg);
	}

	/**
	 * Sends no body and no referenced ids, only the identity map. The destination lookup is there
	 * so an unknown name throws early.
	 */
	public void deleteItemWithId(String destination, Map identity)
	{
		DataMessage dmsg = new DataMessage();
		getDataDestinationWithError(destination);

		dmsg.setOperation(DataMessage.DELETE_OPERATION);
		dmsg.setDestination(destination);
		dmsg.setClientId(getCurrentClientId(destination));
		dmsg.setIdentity(identity);
		dmsg.setMessageId(this.getDataService().getNewMessageId());

		addProcessedMessage(dmsg);
	}

	/**
	 * With a null specifier, the refresh rebuilds the matching sequences without comparing items,
	 * so no item update messages come out of it.
	 */
	public void refreshFill(String destination, List fillParameters)
	{
		refreshFill(destination, fillParameters, null);
	}

	/**
	 * Nothing is fetched here. The RefreshFill copies the parameter list, and the refresh runs
	 * from syncClients after commit. Calling this twice with the same arguments queues two
	 * refreshes.
	 */
	public void refreshFill(String destination, List fillParameters, PropertySpecifier propertySpecifier)
	{
		if (Log.isDebug())
			Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Queuing refresh fill till commit for " + destination + " with parameters: " + fillParameters);

		if (this.refreshFills == null)
			this.refreshFills = new ArrayList();

		this.refreshFills.add(new RefreshFill(destination, fillParameters, propertySpecifier));
	}

	/**
	 * Turns the item into an identity for this destination, then follows the identity-based path.
	 */
	public void addItemToFill(String destination, List fillParameters, int position, Object item)
	{
		DataDestination dest = getDataDestinationWithError(destination);

		this.addItemWithIdToFill(destination, fillParameters, position, ItemIdentity.getIdentityFor(item, dest));
	}

	public void removeItemFromFill(String destination, List fillParameters, int position, Object item)
	{
		DataDestination dest = getDataDestinationWithError(destination);

		this.removeItemWithIdFromFill(destination, fillParameters, position, ItemIdentity.getIdentityFor(item, dest));
	}

    /**
     * 
     * @param destination the parent destination name
     * @param parentItem the parent item that contains the collection property
     * @param property the name of the collection property
     * @param position the index into the collection property where the new item should be added
     * @param item the new item
     */
    public void addItemToCollectionProperty(String destination, Object parentItem, String property, int position, Object item)
    {
        DataDestination dest = getDataDestinationWithError(destination);

        // The association is checked before any identity is computed, so an unknown property fails
        // with the same error as the WithId variant. The child identity is built against the
        // association's own destination.
        AssociationSetting assoc;
        if ((assoc = dest.getAssociation(property)) == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {dest.getId(), property});
            throw dse;
        }

        this.addItemWithIdToCollectionProperty(destination, ItemIdentity.getIdentityFor(parentItem, dest), property, position,
                ItemIdentity.getIdentityFor(item, dest.getDestination(assoc.getDestination())));
    }

	/**
	 * Queues an insertion into a fill. A negative position means the front. A position past the
	 * end of the managed sequence becomes its size when the sequence allows truncation: with 5
	 * items, position 9 becomes 5, which appends. When no sequence is managed for these
	 * parameters, the position is used as given.
	 */
	public void addItemWithIdToFill(String destination, List fillParameters, int position, Map itemIdentity)
	{
		DataDestination dest = getDataDestinationWithError(destination);

        if (fillParameters == null)
            throw new RuntimeException("addItemToFill called with null value for fill parameters");

        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            Sequence seq = seqManager.getSequence(null, fillParameters.toArray());
            if (seq != null)
            {
                int seqSize = seq.getSequenceSize();
                if (position > seqSize && seq.allowPositionTruncate())
                {
                    position = seqSize;
                }
            }
        }

		// Calls for the same fill share one server update collection, so changes build up in call
		// order.
		UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, fillParameters == null ? null : fillParameters.toArray(), getCurrentClientId(destination));

		// Change type 0 marks an insertion here and in addItemIdentityToUpdateCollection; type 1
		// marks a removal.
		fmsg.addItemIdentityChange(0, position, itemIdentity);
	}

    /**
     * 
     * @param destination the parent destination name
     * @param parentId the id of the item containing the associated collection property
     * @param property the name of the associated collection property
     * @param position the index into the collection property where the new item should be added
     * @param itemIdentity a Map containing properties that identify the new item
     */
    public void addItemWithIdToCollectionProperty(String destination, Map parentId, String property, int position, Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);

        // The collection id is the TreeMap built by getAssociationCollectionId. Because it is a
        // Map, getOrCreateServerUpdateCollection sends it as a processed message rather than
        // storing it among serverUpdateCollections.
        Object collectionId = getAssociationCollectionId(dest, parentId, property);

        if (position < 0)
        {
            position = 0;
        }
        else
        {
            SequenceManager seqManager = dest.getSequenceManager();
            // The position is checked against the sequence held by the parent destination's
            // manager under the association key.
            Sequence seq = seqManager.getSequence(null, collectionId);
            if (seq != null)
            {
                int seqSize = seq.getSequenceSize();
                if (position > seqSize && seq.allowPositionTruncate())
                {
                    position = seqSize;
                }
            }
        }

        // The nested destination is resolved after the position has been adjusted. A property that
        // is not an association throws with the destination and property names.
        AssociationSetting assoc = dest.getAssociation(property);
        DataDestination nestedDest = assoc == null ? null : getDataDestinationWithError(assoc.getDestination());

        if (nestedDest == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {destination, property});
            throw dse;
        }

        // The message belongs to the nested destination, but its client id is resolved against the
        // parent destination's name.
        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(nestedDest, collectionId, getCurrentClientId(destination));

        fmsg.addItemIdentityChange(0, position, itemIdentity);
    }

	/**
	 * Queues a removal from a fill. A negative position means "find it": the item's index in the
	 * managed sequence is shifted by the pending server changes, and 0 is used when there is no
	 * sequence or no match. An explicit position on an empty sequence is ignored. A position past
	 * the end becomes the last index when truncation is allowed: with 4 items, 7 becomes 3.
	 */
	public void removeItemWithIdFromFill(String destination, List fillParameters, int position, Map itemIdentity)
	{
        DataDestination dest = getDataDestinationWithError(destination);
		SequenceManager seqManager = dest.getSequenceManager();

        if (fillParameters == null)
            throw new RuntimeException("removeItemFromFill called with null value for fill parameters");

		Sequence seq = seqManager.getSequence(null, fillParameters.toArray());

        if (position < 0)
        {
            position = 0;
            if (seq != null)
            {
                // The identity map is turned into an ItemIdentity for this destination before it
                // is searched for in the sequence.
                position = seq.indexOf(ItemIdentity.getIdentityFor(itemIdentity, dest));
                if (position < 0)
                {
                    position = 0;
                }
                else
                {
                    // The index found is in the sequence before this transaction's pending
                    // changes, so it is moved by the changes already queued for the same
                    // collection.
                    position = calculateUpdateCollectionIndex(dest, seq, position);
                }
            }
        }
        else if (seq != null)
        {
            int seqSize = seq.getSequenceSize();
            if (seqSize == 0)
            {
                if (Log.isDebug())
                {
                    Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("ignoring removeItemFromFill on empty sequence with destination: " + destination + " fillParams: " + fillParameters);
                }
                return;
            }
            // The clamp here is seqSize - 1 rather than seqSize, because a removal must point at
            // an existing slot.
            if (position > seqSize - 1 && seq.allowPositionTruncate())
            {
                position = seqSize - 1;
            }
        }

		UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, fillParameters == null ? null : fillParameters.toArray(), getCurrentClientId(destination));

		fmsg.addItemIdentityChange(1, position, itemIdentity);
	}

    /**
     * Mirrors removeItemWithIdFromFill, but the collection is keyed by parent id and property
     * instead of fill parameters, and the message is filed under the association's destination.
     */
    public void removeItemWithIdFromCollectionProperty(String destination, Map parentId, String property, int position,
            Map itemIdentity)
    {
        DataDestination dest = getDataDestinationWithError(destination);
        SequenceManager seqManager = dest.getSequenceManager();

        Object collectionId = getAssociationCollectionId(dest, parentId, property);
        Sequence seq = seqManager.getSequence(null, collectionId);

        if (position < 0)
        {
            position = 0;
            if (seq != null)
            {
                position = seq.indexOf(ItemIdentity.getIdentityFor(itemIdentity, dest));
                if (position < 0)
                {
                    position = 0;
                }
                else
                {
                    position = calculateUpdateCollectionIndex(dest, seq, position);
                }
            }
        }
        else if (seq != null)
        {
            int seqSize = seq.getSequenceSize();
            if (seqSize == 0)
            {
                if (Log.isDebug())
                {
                    Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug(
                            "ignoring removeItemFromCollectionProperty on empty sequence with destination: " + destination + " collectionId: " + collectionId);
                }
                return;
            }
            if (position > seqSize - 1 && seq.allowPositionTruncate())
            {
                position = seqSize - 1;
            }
        }

        AssociationSetting assoc = dest.getAssociation(property);
        DataDestination nestedDest = assoc == null ? null : getDataDestinationWithError(assoc.getDestination());

        if (nestedDest == null)
        {
            DataServiceException dse = new DataServiceException();
            dse.setMessage(10182, new Object[] {destination, property});
            throw dse;
        }

        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(nestedDest, collectionId, getCurrentClientId(destination));
        fmsg.addItemIdentityChange(1, position, itemIdentity);
    }

	/**
	 * Runs the fill at once through the adapter as the server client. It is not queued.
	 * fillParameters must not be null. The include specifier header is sent only when the include
	 * mode is not 0. The current message is reset even when the adapter throws.
	 */
	public Collection fill(String destination, List fillParameters, PropertySpecifier ps)
	{
		DataMessage dmsg = new DataMessage();
		dmsg.setOperation(DataMessage.FILL_OPERATION);
		dmsg.setDestination(destination);
		dmsg.setClientId(this.dataService.getServerClientId());
		dmsg.setBody(fillParameters.toArray());
		if (ps != null && ps.getIncludeMode() != 0)
			dmsg.setHeader("DSincludeSpec", ps.getIncludeSpecifierString());

		setCurrentMessage(dmsg);
		try
		{
			return (Collection)dataService.sendMessageToAdapter(dmsg);
		}
		finally
		{
			setCurrentMessage(null);
		}
	}

    /**
     * Moves a sequence index by the ranges already queued for the same collection. Each range at
     * or before the running position adds its identity count, or subtracts it for deletions.
     * Example: position 5, an insert of 2 at 2 gives 7, then a delete of 1 at 3 gives 6. With no
     * queued collection the position comes back unchanged.
     */
    private int calculateUpdateCollectionIndex(DataDestination dest, Sequence seq, int position)
    {
        if (serverUpdateCollections == null)
            return position;

        // The key is built with getFillKey so that list and array collection ids match the keys
        // addServerUpdateCollection stored.
        Object key = getFillKey(dest.getId(), seq.getCollectionId());
        UpdateCollectionMessage ucmsg = (UpdateCollectionMessage)serverUpdateCollections.get(key);
        if (ucmsg != null)
        {
            Object body = ucmsg.getBody();
            // The body can be a List or an array, and is turned into an array before the ranges
            // are read.
            if (body instanceof List)
                body = ((List)body).toArray();
            Object[] ranges = (Object[])body;
            UpdateCollectionRange range;
            int offset;
            for (int i = 0; i < ranges.length; i++)
            {
                range = (UpdateCollectionRange)ranges[i];
                if (position >= range.position)
                {
                    offset = range.identities.length;
                    if (range.updateType == UpdateCollectionChanges.DELETE_FROM_COLLECTION)
                        position -= offset;
                    else
                        position += offset;
                }
            }
        }
        return position;
    }

    /**
     * A new TreeMap on each call, so two keys for the same parent, id and property compare equal
     * by content. Being a Map is how getOrCreateServerUpdateCollection and
     * pushUpdateCollectionToClients tell association collections from fills.
     */
    Object getAssociationCollectionId(DataDestination dest, Map parentId, String property)
    {
        // Key identifying the association collection of the parent item
        Map m = new TreeMap();

        m.put("parent", dest.getId());
        m.put("id", parentId);
        m.put("prop", property);

        return m;
    }

    public void setSendMessagesToPeers(boolean stp)
    {
        this.sendMessagesToPeers = stp;
    }

    public boolean getSendMessagesToPeers()
    {
        return this.sendMessagesToPeers;
    }

    /**
     * Replaces any subtopics set before for the destination. applySequenceUpdates also calls this
     * from DSSubtopic headers, so later server messages inherit subtopics that clients used.
     */
    public void setProducerSubtopics(String destination, Object[] ps)
    {
        if (this.producerSubtopics == null)
            this.producerSubtopics = new TreeMap();

        this.producerSubtopics.put(destination, ps);
    }

    public Object[] getProducerSubtopics(String destination)
    {
        if (this.producerSubtopics == null)
            return null;

        return (Object[])this.producerSubtopics.get(destination);
    }

    /**
     * Replaces the header map kept for this destination. It is used only for messages built after
     * this call.
     */
    public void setProducerDefaultHeaders(String destination, Map headers)
    {
        if (this.producerDefaultHeaders == null)
            this.producerDefaultHeaders = new TreeMap();

        this.producerDefaultHeaders.put(destination, headers);
        if (Log.isDebug())
            Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("ProducerDefaultHeaders updated for destination: " + destination + ": " + this.producerDefaultHeaders);
    }

    public Map getProducerDefaultHeaders(String destination)
    {
        if (this.producerDefaultHeaders == null)
            return null;

        return (Map)this.producerDefaultHeaders.get(destination);
    }

	/**
	 * Lazily created. Entries live only as long as this transaction object.
	 */
	public Map getAttributeMap()
	{
		if (attributes == null)
		{
			attributes = new HashMap();
		}

		return attributes;
	}

	/**
	 * Never calls the adapter. It returns an instance only if this transaction or the sequence
	 * manager's cache holds every default property, and null otherwise.
	 */
	public Object getItemFromCache(String destination, Map identity)
	{
		DataDestination dataDest = getDataDestinationWithError(destination);
		return getItemInstance(dataDest, identity, dataDest.getDefaultPropertySpecifier(), false, true);
	}

	/**
	 * May call the adapter. An instance fetched that way is stored in this transaction, so later
	 * reads for the same id return the same object.
	 */
	public Object getItem(String destination, Map identity, PropertySpecifier ps)
	{
		DataDestination dataDest = getDataDestinationWithError(destination);
		if (ps == null)
			ps = dataDest.getDefaultPropertySpecifier();
		return getItemInstance(dataDest, identity, ps, true, true);
	}

	/**
	 * Finds cached parent items whose association property holds the given child. It walks the
	 * child's sequence references and keeps only association sequences that belong to this parent
	 * destination (compared by reference) and this property. It returns null rather than an empty
	 * list when none are found.
	 */
	public List getCachedReferencesToItem(String parentDestination, String parentProperty, Map identity)
	{
		DataDestination parentDest = getDataDestinationWithError(parentDestination);
		AssociationSetting setting = parentDest.getAssociation(parentProperty);

		if (setting == null)
		{
			throw new RuntimeException("getCachedReferencesToItem called with a parent property name: " + parentProperty +
					" which is not an association in the supplied destination: " + parentDestination);
		}

		DataDestination childDest = getDataDestinationWithError(setting.getDestination());
		ItemIdentity itemId = ItemIdentity.toItemIdentity(identity, childDest);
		List sequences = childDest.getSequenceManager().getSequenceReferences(itemId);
		Sequence seq;
		AssociatedItemIndex aii;
		Object inst;
		ArrayList list = null;
		for (int i = 0; sequences != null && i < sequences.size(); i++)
		{
			seq = (Sequence)sequences.get(i);
			aii = seq.getAssociatedItemIndex();

			if (aii != null && aii.getRelatedDestination() == parentDest && aii.getRelatedPropertyName().equals(parentProperty))
			{
				// Parents are read only from the parent destination's sequence manager with its
				// default specifier; items missing there are left out.
				inst = parentDest.getSequenceManager().getItemInstance(aii.getRelatedItemId(), true, false, parentDest.getDefaultPropertySpecifier());
				if (inst != null)
				{
					if (list == null)
						list = new ArrayList();
					list.add(inst);
				}
			}
		}
		return list;
	}

	/**
	 * Refuses to nest. The constructor binds the new instance to the thread before doBegin starts
	 * any JTA transaction.
	 */
	static DataServiceTransaction begin(DataService dataService, boolean useJTA)
	{
	    if (isInTransaction())
	    {
	        DataServiceException dse = new DataServiceException();
	        dse.setMessage(10165);
	        throw dse;
	    }

		DataServiceTransaction dtx = new DataServiceTransaction(dataService);
		dtx.doBegin(useJTA);
		return dtx;
	}

	/**
	 * Binding happens here, so code that calls this constructor directly skips the nesting check
	 * in begin.
	 */
	DataServiceTransaction(DataService ds)
	{
		this.dataService = ds;
		currentTransaction.set(this);
	}

	/**
	 * On the JTA path, the UserTransaction is looked up in JNDI and begun. If the lookup gives
	 * null, an error is logged and the transaction goes on without JTA. Any naming or begin
	 * exception is wrapped in a DataServiceException.
	 */
	void doBegin(boolean useJTA)
	{
		if (completed)
			throw new RuntimeException("Attempt to begin a transaction that was already completed");

		try
		{
			if (useJTA)
			{
                Context ctx = new InitialContext();
                String userTransactionJndi = USER_TX_JNDI_NAME;

                // A system property with this name replaces the default JNDI name.
                String userSpecified = System.getProperty("UserTxJndiName");
                if (userSpecified != null)
                    userTransactionJndi = userSpecified;

                userTransaction = (UserTransaction)ctx.lookup(userTransactionJndi);

                if (userTransaction != null)
                {
	                userTransaction.begin();
	                if (Log.isDebug())
						Log.getLogger("Service.Data.Transaction").debug("Started transaction using jndi name: " + userTransactionJndi);
                }
                else if (Log.isError())
                {
					Log.getLogger("Service.Data.Transaction").error("Unable to lookup transaction for jndi name: " + userTransactionJndi);
                }
			}
			else
			{
				if (Log.isDebug())
					Log.getLogger("Service.Data.Transaction").debug("Started non-jta data service transaction");
			}
		}
		catch (Exception ne)
		{
			DataServiceException dse = new DataServiceException();
			dse.setMessage(10150);
			dse.setRootCause(ne);
			throw dse;
		}
	}

	void setBatchId(String batchId)
	{
		this.batchId = batchId;
	}

	/**
	 * Changes that came from a peer are not sent back to peers. Passing false clears the flag but
	 * does not turn sendMessagesToPeers back on.
	 */
	void setPushFromPeer(boolean pfp)
	{
		if (pfp)
			setSendMessagesToPeers(false);
		this.pushFromPeer = pfp;
	}

	boolean isPushFromPeer()
	{
		return this.pushFromPeer;
	}

	void setRefill(boolean value)
	{
		this.refill = value;
	}

	public boolean isRefill()
	{
		return this.refill;
	}

	void addProcessedBatch(MessageBatch msgBatch)
	{
		processedBatches.addProcessedBatch(msgBatch);
	}

	MessageBatches getProcessedBatches()
	{
		return this.processedBatches;
	}

	public boolean isRemoveCommiter()
	{
	    return this.removeCommiter;
	}

	public void setRemoveCommiter(boolean removeCommiter)
	{
	    this.removeCommiter = removeCommiter;
	}

	/**
	 * Commits JTA first, then unbinds the thread, so the refreshes syncClients runs later find no
	 * bound transaction and begin and commit their own. Server collection updates are applied
	 * before item updates. The cleared flag makes sure the thread is unbound exactly once, since
	 * clearCurrentTransaction throws when called with nothing bound. syncClients runs outside the
	 * exception wrapping.
	 */
	List doCommit()
	{
		boolean cleared = false;
		try
		{
			if (this.userTransaction != null)
				userTransaction.commit();

	        // unbind from the thread before the sequence updates are applied
	        cleared = true;
	        clearCurrentTransaction();

			applyServerSequenceUpdates();
			applySequenceUpdates();

	        if (Log.isDebug())
	            Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Committed transaction");

			// Set only after every sequence update has succeeded, so a failure leaves syncClients
			// in its uncommitted mode.
			committed = true;
		}
		catch (Exception exc)
		{
			if (Log.isError())
				Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Error while committing transaction: " + exc + " stack=" + ExceptionUtil.toString(exc));

			DataServiceException dse = new DataServiceException();
			dse.setMessage(10162);
			dse.setRootCause(exc);

			throw dse;
		}
		finally
		{
			if (!cleared)
				clearCurrentTransaction();
		}
		return syncClients();
	}

	/**
	 * Makes pushed object graphs consistent first, then ends the transaction. On the JTA path it
	 * runs beforeCompletion callbacks, acts on the JTA status, and runs afterCompletion in the
	 * finally. Without JTA it applies the batches' sequence updates, unbinds and marks the
	 * transaction committed.
	 */
	List complete()
	{
		if (completed)
			throw new RuntimeException("Attempt to complete a transaction that was already completed.");

        makePushedGraphsConsistent();

		if (userTransaction != null)
		{
			try
			{
				try
				{
					// If a beforeCompletion callback fails, the transaction is rolled back, any
					// rollback failure is ignored, and the original error is thrown wrapped.
					notifyBeforeCompletion();
				}
				catch (Exception exc)
				{
					if (Log.isError())
						Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Error notifying transaction before completion handlers: " + ExceptionUtil.toString(exc));

					try
					{
						rollback();
					}
					catch (Exception exc2)
					{}

					DataServiceException dse = new DataServiceException();
					dse.setMessage(10162);
					dse.setRootCause(exc);
					throw dse;
				}

				// Commit, roll back or just release the transaction depending on its JTA status.
				switch (userTransaction.getStatus())
				{
					// After this rollback, control goes on to syncClients with committed false, so
					// only error messages are returned.
					case Status.STATUS_MARKED_ROLLBACK:
						rollback();
						if (Log.isDebug())
							Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Rolledback transaction");
						break;

					// These statuses commit through doCommit, whose outgoing list is returned at
					// once. The finally still runs afterCompletion with the status that follows
					// the commit.
					case Status.STATUS_ACTIVE:
					case Status.STATUS_PREPARED:
					case Status.STATUS_PREPARING:
						return doCommit();

					// Rolled back outside this class, so the thread is only unbound. Control falls
					// into the empty default.
					case Status.STATUS_ROLLEDBACK:
					case Status.STATUS_ROLLING_BACK:
						this.clearCurrentTransaction();
					default:
				}
			}
			catch (Exception txe)
			{
				if (Log.isError())
					Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Error while completing transaction: " + txe + " stacktrace=" + ExceptionUtil.toString(txe));

				DataServiceException dse = new DataServiceException();
				dse.setMessage(10162);
				dse.setRootCause(txe);

				throw dse;
			}
			finally
			{
				// A failing afterCompletion callback replaces any earlier result or exception with
				// a wrapped error.
				try
				{
					notifyAfterCompletion();
				}
				catch (Exception exc)
				{
					if (Log.isError())
						Log.getLogger(DataServiceTransaction.LOG_CATEGORY).error("Error notifying transaction after completion handlers: " + ExceptionUtil.toString(exc));

					DataServiceException dse = new DataServiceException();
					dse.setMessage(10162);
					dse.setRootCause(exc);
					throw dse;
				}
			}
		}
		else
		{
            // Item sequence updates are applied before unbinding, and the transaction is marked
            // committed so syncClients pushes the results.
            applySequenceUpdates();
			clearCurrentTransaction();
			committed = true;
		}

		completed = true;

		return syncClients();
	}

    /**
     * For each message queued to push, it takes the item body (the unwrapped body for create,
     * delete and operation 11, the new version for update) and lets the sequence manager bring
     * nested items in line, using this transaction's instance map so nested reads see instances
     * already tracked.
     */
    private void makePushedGraphsConsistent()
    {
        Object itemInst = null;
        MessageBatch msgBatch;
        DataMessage dataMessage;
        for (Iterator iter = processedBatches.batchesIterator(); iter.hasNext(); )
        {
            msgBatch = (MessageBatch)iter.next();
            if (msgBatch.messagesToPush != null && msgBatch.messagesToPush.size() > 0)
            {
                // The destination comes from the batch's incoming message and is used for every
                // message that batch pushes.
                DataDestination dest = (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);
                List messagesToPush = msgBatch.messagesToPush;

                Message m;
                for (int i = 0; i < messagesToPush.size(); i++)
                {
                    m = (Message)messagesToPush.get(i);
        		    // applySequenceUpdates may already have replaced entries with
        		    // SequencedMessages, so the DataMessage inside is taken out first.
        		    if (m instanceof SequencedMessage)
        		        m = ((SequencedMessage)m).getDataMessage();

                	if (m instanceof DataMessage)
                	{
                	    dataMessage = (DataMessage)m;
                		if (dataMessage.getOperation() == DataMessage.CREATE_OPERATION || dataMessage.getOperation() == DataMessage.DELETE_OPERATION
                		        || dataMessage.getOperation() == 11)
                		{
                		    itemInst = dataMessage.unwrapBody();
                		}
                		else if (dataMessage.getOperation() == DataMessage.UPDATE_OPERATION)
                		{
                		    itemInst = DataService.getUpdateBody(dataMessage, 2);
                		}
                		if (itemInst != null)
                            dest.getSequenceManager().updateNestedItems(itemInst, dest.getOperationPropertySpecifier(dataMessage), new IdentityHashMap(), this.instancesByDestination);
                	}
                }
            }
        }
    }

	/**
	 * Builds the messages returned to the caller. When committed, it runs the refresh fills, lets
	 * each batch's destination sequence its pushed messages, reconciles client update collections
	 * with server ones, pushes and returns the server ones, and finally sends one peer message
	 * list. Error messages are returned whether or not the transaction committed.
	 */
	List syncClients()
	{
		List outgoingMessages = new ArrayList();
		List peerMessages = null;
		Object collectionKey;
		UpdateCollectionMessage serverUC, clientUC;

		if (committed)
			processRefreshFills();

        MessageBatch msgBatch;

		for (Iterator iter = processedBatches.batchesIterator(); iter.hasNext(); )
		{
			msgBatch = (MessageBatch)iter.next();

			if (committed && msgBatch.messagesToPush != null && msgBatch.messagesToPush.size() > 0)
			{
				DataDestination dest = (DataDestination)dataService.getDestination(msgBatch.incomingBatchedMessage);

				// Only the array body of the returned acknowledgement is added to the outgoing
				// list.
				AcknowledgeMessage sequencedAck = dest.getSequenceManager().manageSequence(msgBatch.incomingBatchedMessage, msgBatch.messagesToPush, this);

				// Peers receive the plain DataMessages, unwrapped from any SequencedMessage, and
				// only from batches whose own peer flag is set.
				if (dest.isClustered() && msgBatch.sendMessagesToPeers)
				{
					if (peerMessages == null)
						peerMessages = new ArrayList(msgBatch.messagesToPush.size());

					Object m;
					for (int i = 0; i < msgBatch.messagesToPush.size(); i++)
					{
						m = msgBatch.messagesToPush.get(i);
						if (m instanceof SequencedMessage)
						    m = ((SequencedMessage)m).getDataMessage();
						peerMessages.add(m);
					}
				}

				if (sequencedAck.getBody() != null)
					outgoingMessages.addAll(Arrays.asList((Object[])sequencedAck.getBody()));
			}

			if (msgBatch.errorMessages != null && msgBatch.errorMessages.size() > 0)
			{
				outgoingMessages.addAll(msgBatch.errorMessages);
			}
		}

		if (committed)
		{
			// Client update collections are skipped whenever hasErrors is set.
			if (clientUpdateCollections != null && !hasErrors)
			{
				for (Iterator it = clientUpdateCollections.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry)it.next();
					collectionKey = entry.getKey();
					clientUC = (UpdateCollectionMessage)entry.getValue();
					// A client collection already in update mode 2, for example one set by
					// rebuildSequenceIfNecessary, is never pushed.
					boolean pushClient = (clientUC.getUpdateMode() != 2);
					{
						serverUC = serverUpdateCollections == null ? null : (UpdateCollectionMessage)serverUpdateCollections.get(collectionKey);
						// When the server made the same change, the server copy is dropped and the
						// client copy is pushed. Otherwise, if a managed sequence exists and
						// either a server change or auto-refresh applies, the client copy is
						// switched to mode 2 and held back from both clients and peers.
						if (serverUC != null && clientUC.isSameUpdate(serverUC))
						{
							serverUpdateCollections.remove(collectionKey);
						}
						else
						{
							DataDestination ucDest = (DataDestination)dataService.getDestination(clientUC);

							FillKey akey = (FillKey)collectionKey;
							SequenceManager seqMgr = ucDest.getSequenceManager();
							Sequence seq = seqMgr.getSequence(null, akey.collectionId);
							if (seq != null && (serverUC != null || seqMgr.getAutoRefresh(seq)))
							{
								pushClient = false;
								clientUC.setUpdateMode(2);
								if (peerMessages != null)
									peerMessages.remove(clientUC);
							}
                        }
					}
					if (pushClient)
					{
						pushUpdateCollectionToClients(clientUC);
					}
				}
			}

			// Server collections left after reconciliation are always pushed and returned. They go
			// to peers only when the destination is clustered and this transaction's own peer flag
			// is set.
			if (serverUpdateCollections != null)
			{
				for (Iterator it = serverUpdateCollections.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry entry = (Map.Entry)it.next();
					serverUC = (UpdateCollectionMessage)entry.getValue();
					pushUpdateCollectionToClients(serverUC);

					DataDestination dest = (DataDestination)dataService.getDestination(serverUC);
					if (dest.isClustered() && sendMessagesToPeers)
					{
						if (peerMessages == null)
							peerMessages = new ArrayList();
						peerMessages.add(serverUC);
					}

					outgoingMessages.add(serverUC);
				}
			}

			if (peerMessages != null)
			{
				// Every peer message from this transaction goes out in one call.
				this.dataService.sendPeerSyncAndPush(peerMessages);
			}
		}

		return outgoingMessages;
	}

	/**
	 * Association collections (Map ids) are not pushed here. Recipients are the managed sequence's
	 * subscribers, copied into a LinkedHashSet, joined with the manual subscribers. When there is
	 * no sequence and no manual subscriber, nothing is pushed.
	 */
	void pushUpdateCollectionToClients(UpdateCollectionMessage ucmsg)
	{
		Object collectionId = ucmsg.getCollectionId();
		if (collectionId instanceof Map) // Association collections are not pushed from here.
			return;

		// Push to the subscribers of the server sequence plus any manual subscribers
		DataDestination dest = (DataDestination)dataService.getDestination(ucmsg);
		SequenceManager seqMgr = dest.getSequenceManager();

        Set autoSubscribers = null;
        Sequence seq;

        seq = seqMgr.getSequence(null, collectionId);
    	Set manualSubscribers = this.dataService.getSubscriberIds(ucmsg, true);

        // RefreshFill can alter sequences on the server that have never
        // had a referenced to them on the client.  When that happens
        // we may not have subscribers to inform.  In that case we skip
        // notification and assume the client simply never saw those items.

        if (seq != null)
        {
            if (autoSubscribers == null)
                autoSubscribers = new LinkedHashSet(seq.getSubscriberIds());
        }
        else
            autoSubscribers = null;

        Set subs;
        // The manual subscriber set must not be null; when it has members and a sequence exists,
        // they are added to the copy of the sequence's subscribers.
        if (manualSubscribers.size() > 0)
        {
            if (autoSubscribers != null)
            {
                autoSubscribers.addAll(manualSubscribers);
                subs = autoSubscribers;
            }
            else
                subs = manualSubscribers;
        }
        else
            subs = autoSubscribers;

        if (subs != null)
        {
            // The originating client already holds the change and is removed unless removeCommiter
            // was set to false.
            if (isRemoveCommiter())
                subs.remove(ucmsg.getClientId());

            this.dataService.pushMessageToClients(dest, subs, ucmsg, false);
        }
	}

	/**
	 * Callbacks run in the order they were added; the first one that throws stops the rest.
	 */
	void notifyBeforeCompletion()
	{
		if (this.synchronizations == null)
			return;

		Synchronization s;
        for (Iterator iter = this.synchronizations.iterator(); iter.hasNext(); )
        {
        	s = (Synchronization)iter.next();
        	s.beforeCompletion();
        }
	}

	/**
	 * Runs only on the JTA path, so userTransaction is set. The status is read once and given to
	 * every callback.
	 */
	void notifyAfterCompletion() throws SystemException
	{
		if (this.synchronizations == null)
			return;

		int status = this.userTransaction.getStatus();

		Synchronization s;
        for (Iterator iter = this.synchronizations.iterator(); iter.hasNext(); )
        {
        	s = (Synchronization)iter.next();
        	s.afterCompletion(status);
        }
	}

	/**
	 * A new id gets a new entry. When an existing entry is passed, the extra properties of ps are
	 * copied onto its instance instead, so the tracked object collects properties across fetches.
	 */
	void addModifiedItem(DataDestination dest, Map id, Object inst, InstanceMapValue instMapVal, PropertySpecifier ps)
	{
        //Track the items modified in this transaction per destination; if an entry
		//already exists, the given properties are copied onto it.
		Map instMap = (Map)instancesByDestination.get(dest);
		if (instMap == null)
		{
			instMap = new HashMap(11); // <Object, InstanceMapValue> keyed by id.
			instancesByDestination.put(dest, instMap);
		}
		if (instMapVal == null)
			instMap.put(id, new InstanceMapValue(inst, ps));
		else
			updatePropertiesOnItem(instMapVal, inst, ps);
	}

	/**
	 * Records the modified item in the given leaf destination and in every
	 * destination it extends.
	 */
	void addLeafModifiedItem(DataDestination dest, Map id, Object inst, InstanceMapValue instMapVal, PropertySpecifier ps)
	{
		addModifiedItem(dest, id, inst, instMapVal, ps);

		DataDestination[] extDests;
		// Each extended destination receives the same id and instance, so a lookup through a
		// parent destination finds items fetched through the leaf.
		if ((extDests = dest.getExtendsDestinations()) != null)
		{
			for (int i = 0; i < extDests.length ; i++)
			{
				DataDestination ext = extDests[i];
				addModifiedItem(ext, id, inst, instMapVal, ps);
			}
		}
	}

	/**
	 * Copies the extra properties of the given specifier from srcInst onto
	 * the tracked instance and adds them to its specifier.
	 */
	void updatePropertiesOnItem(InstanceMapValue instMapVal, Object srcInst, PropertySpecifier ps)
	{
		// Nothing happens when the specifier has no extra properties. Otherwise each one is copied
		// across and added to the tracked specifier: tracked {a} with extra {b} ends as {a, b}
		// with b's value copied from srcInst.
		Object dstInst = instMapVal.instance;

		List changes = ps.getExtraProperties();
		if (changes == null)
			return;

		for (int i = 0; i < changes.size(); i++)
		{
			String propName = (String)changes.get(i);
			DataService.setPropertyOnClientObject(dstInst, propName, DataService.getPropertyOnClientObject(srcInst, propName));
			instMapVal.specifier = instMapVal.specifier.addProperty(propName);
		}
	}

	/**
	 * Uses every source in turn: this transaction, then the cache, then the adapter.
	 */
	Object getItemInstance(DataDestination dest, Map id, PropertySpecifier ps)
	{
		return getItemInstance(dest, id, ps, true, true);
	}

	/**
	 * A tracked instance is used only if it has every requested property. After that comes the
	 * sequence manager cache, then the adapter. When a tracked entry lacks some properties, only
	 * those are asked of the adapter and then merged into it. An adapter result is recorded under
	 * its leaf destination and that destination's ancestors.
	 */
	Object getItemInstance(DataDestination dest, Map id, PropertySpecifier ps, boolean getFromAdapter, boolean getFromCache)
	{
		Object inst = null;

        //For fills and individual gets, check the modified-instances list first.
		Map instMap = (Map) instancesByDestination.get (dest);
		PropertySpecifier missing = null;
		InstanceMapValue instMapVal = null;
		if (instMap != null)
		{
		    instMapVal = (InstanceMapValue)instMap.get(id);
			if (instMapVal != null)
			{
				//If the instance exists and the specifier is a superset of the requested specifier,
				//return the instance and move on.
				missing = instMapVal.specifier.getNeededSpecifier(ps);
				if (missing == null)
					inst = instMapVal.instance;
			}
		}

		//If we were unable to find, or show an item modified in this transaction,
		//check the application cache
        if (inst == null)
        {
    		if (getFromCache)
    		{
    			SequenceManager.Item item = dest.getSequenceManager().getItem(id);
    			if (item != null && item.hasAllProperties(ps))
    				inst = item.instance;
    		}
    
    		//If we were unable to find, or show an item modified in this transaction,
    		//make a call to the adapter.
    		if (inst == null && getFromAdapter)
    		{
    			// Ask for the missing properties if necessary
    			if (missing == null)
    				missing = ps;
                inst = dest.getItemFromAdapter(id, missing);
                if (inst != null)
                {
	                //Put the instance in memory so multiple calls from the same
	                //api call will have a consistent result. We'll do this into
					//ancestor destinations as well
	            	DataDestination leafDest = dest.getItemDestination(inst);
	                addLeafModifiedItem(leafDest, id, inst, instMapVal, missing);
                }
    		}
        }
		return inst;
	}

    /**
     * Applies each server update collection to the sequence its key names. Collections with no
     * managed sequence on the server are skipped.
     */
    private void applyServerSequenceUpdates()
    {
        if (this.serverUpdateCollections == null) return;

        Iterator it = this.serverUpdateCollections.entrySet().iterator();

        Map.Entry ent;
        FillKey key;
        UpdateCollectionMessage ucmsg;
        DataDestination dest;
        SequenceManager seqMgr;
        Sequence seq;

        while (it.hasNext())
        {
            ent = (Map.Entry)it.next();

            key = (FillKey)ent.getKey();
            ucmsg = (UpdateCollectionMessage)ent.getValue();

            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Applying server update collection: " + ucmsg);

            dest = (DataDestination)this.dataService.getDestination(key.dest);
            seqMgr = dest.getSequenceManager();

            seq = seqMgr.getSequence(null, key.collectionId);
            if (seq != null)
            	applyUpdateCollectionMessage(dest, seq, ucmsg);
        }
    }

    /**
     * Walks every queued push message; each one must be a DataMessage at this point. Creates and
     * operation 11 add the item to the cache and set up proxies or a per-client sequence. Updates
     * rebuild the loaded association sequences whose property changed.
     */
    void applySequenceUpdates()
    {
        Iterator dit = this.processedBatches.batchesIterator();
        while (dit.hasNext())
        {
            MessageBatch batch = (MessageBatch)dit.next();
 
            List msgs = batch.messagesToPush;
            if (msgs == null)
                continue;
 
            DataMessage msg;
 
            for (int i = 0; i < msgs.size(); i++)
            {
                msg = (DataMessage)msgs.get(i);
                
                DataDestination dest = (DataDestination)this.dataService.getDestination(msg);
                SequenceManager seqMgr = dest.getSequenceManager();

                Object st;
                // A subtopic header given as a String becomes a one-element array and a List
                // becomes an array. It is then recorded for the destination so later server
                // messages there carry it.
                if ((st = msg.getHeader("DSSubtopic")) != null)
                {
                    if (st instanceof String)
                        st = new Object[] { st };
                   else if (st instanceof List)
                       st = ((List)st).toArray();
				   setProducerSubtopics(msg.getDestination(), (Object[])st);
                }

                int operation = msg.getOperation();
                
                switch (operation)
                {
                    // A missing cache entry is created with all properties and stored in the leaf
                    // destination's sequence manager.
                    case DataMessage.CREATE_OPERATION:
                    case 11:
                    {
                        Object itemInstance = msg.unwrapBody();
                        ItemIdentity itemId = seqMgr.toItemIdentity(msg.getIdentity());
                        SequenceManager.Item item = seqMgr.getItem(itemId);
                        if (item == null)
                        {
                            item = new SequenceManager.Item(dest, itemInstance, seqMgr.includeAllSpecifier);
                            item.leafDestination.getSequenceManager().putItem(itemId, item, true);
                        }

                        Map clientIdMap = seqMgr.getClientIdMap(msg.getClientId());

                        Object endpoint = null;
                        // Outside peer pushes, operation 11 builds a one-item sequence for the
                        // sending client. The list entry is replaced in place by a
                        // SequencedMessage, so later passes over messagesToPush see the wrapper.
                        if (operation == 11 && !isPushFromPeer())
                        {
                        	// Create a separate sequence for the client so the
                        	// message is sent as a SequencedMessage.

                            List items = new ArrayList();
                            items.add(itemInstance);

    	                    Sequence sequence = seqMgr.createSequence(items, null, null, null, msg.getClientId(), clientIdMap,
    	                           msg.getHeader("DSEndpoint"), new TreeMap(), false, true, seqMgr.includeAllSpecifier, false, false, null);
    	                    SequencedMessage sm = seqMgr.getSequencedMessage(msg, sequence, items, seqMgr.includeAllSpecifier);
    	                    sm.setDataMessage(msg);
    	                    sm.setMessageId(msg.getMessageId());
    	                    msgs.set(i, sm); // replace the message with a SequencedMessage.
                        }
                        else
                        {
                            item.proxies = seqMgr.createProxiesForItem(null, itemId, itemInstance, clientIdMap,
                                  msg.getHeader("DSEndpoint"), new TreeMap(), seqMgr.includeAllSpecifier);
                        }
                        
                        // The proxy info header is added only when the cached item has proxies.
                        if (item.proxies != null)
                        {
                            Object proxyInfo = seqMgr.createProxyInfoMap(itemId, itemInstance, item.proxies, clientIdMap, endpoint, new HashMap(4), seqMgr.includeAllSpecifier);
                            msg.setHeader("sequenceProxy", proxyInfo);
                        }
                        
                        break;
                    }
                    // For each sequenced association that changed (a null change list means all
                    // changed) and that a client has already loaded, the association sequence is
                    // rebuilt from the new property value. Example: with changes ["a"], an
                    // association on property "b" is skipped.
                    case DataMessage.UPDATE_OPERATION:
                    {
                        Object itemInstance = DataService.getUpdateBody(msg, 2);
                        ItemIdentity itemId = seqMgr.toItemIdentity(msg.getIdentity());
                        List assocs = dest.getAssociations();
                        AssociationSetting assoc;
                        String nestedDestName;
                        DataDestination nestedDestination;
                        SequenceManager nestedSequenceManager;
                        List changes = DataService.getUpdateChanges(msg);
                        
                        for (int a = 0; a < assocs.size(); a++)
                        {
                            assoc = (AssociationSetting)assocs.get(a);
                            nestedDestName = assoc.getDestination();
                            nestedDestination = (DataDestination)dataService.getDestination(nestedDestName);
                            nestedSequenceManager = nestedDestination.getSequenceManager();
                            if (assoc.getSequenced() && (changes == null || changes.contains(assoc.getProperty())))
                            {
                                AssociatedItemIndex aii = new AssociatedItemIndex(dest, itemId, assoc.getProperty(), assoc.getRelation(), assoc.getLazy(), assoc.getCacheReferencedItems());

                                if (nestedSequenceManager.getAssociationSequence(aii) == null)
                                    continue; // Don't need to do anything more with an association that has not been loaded.

                                Object propVal = DataService.getPropertyOnClientObject(itemInstance, assoc.getProperty());

                                Collection col;
                                // A null property gives an empty collection and a single-valued
                                // association is wrapped in a one-item list, so createSequence
                                // always receives a Collection.
                                if (propVal == null)
                                {
                                    col = Collections.EMPTY_LIST;
                                }
                                else
                                {
                                    if (assoc.isMulti())
                                        col = (Collection)propVal;
                                    else
                                    {
                                        col = new ArrayList(1);
                                        col.add(propVal);
                                    }
                                }

                                Object nestedClientId = seqMgr.getClientIdForNestedDestination(msg.getClientId(), nestedDestName);
                                // Peer pushes pass a null client id so the rebuilt sequence is not
                                // tied to a client on this server.
                                nestedSequenceManager.createSequence(col, null, aii, null, isPushFromPeer() ? null : nestedClientId, null, msg.getHeader("DSEndpoint"),
                                                                     new TreeMap(), false, false, nestedSequenceManager.includeDefaultSpecifier, false, false, null);
                            }
                        }

                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

	/**
	 * Only the first save for a sequence in this transaction is kept, so the stored list is the
	 * identity list from before its first change. The frozen copy is taken even when an entry
	 * already exists.
	 */
	void saveSequenceItemIdentities(DataDestination dd, Sequence seq)
	{
		Integer seqId = seq.getSequenceId();

		Map sequences = (Map)oldSequencesByDestination.get(dd);
		List itemIdentities = seq.getItemIdentitiesFrozenCopy();

		if (sequences == null)
		{
			sequences = new HashMap(11); // keyed by sequence id
			oldSequencesByDestination.put(dd, sequences);
		}

		if (sequences.get(seqId) == null)
			sequences.put(seqId, itemIdentities);
	}

    /** Records the current identities of the sequence as its original ones
     * for this transaction.
     */
    void markSequenceItemIdentitiesAsUnchanged(DataDestination dd, Sequence seq)
    {
        // Unlike saveSequenceItemIdentities, this always overwrites, and it stores the sequence's
        // own identity list rather than a frozen copy.
        Integer seqId = seq.getSequenceId();

        Map sequences = (Map)oldSequencesByDestination.get(dd);

        if (sequences == null)
        {
            sequences = new HashMap(11); // keyed by sequence id
            oldSequencesByDestination.put(dd, sequences);
        }

        sequences.put(seqId, seq.getItemIdentities());
    }

	/**
	 * Only for a fill sequence not yet saved in this transaction and set to auto-refresh, it asks
	 * the adapter, through internal operation 16, how the changed item affects the fill. The five
	 * arguments are fill parameters, item, a create flag, the previous version and the changed
	 * property names. The Integer reply picks a full refresh (1), an add if missing (2), a remove
	 * if present (3); any other reply downgrades the client's update collection.
	 */
	Sequence rebuildSequenceIfNecessary(DataDestination dd, Sequence seq, Object item, DataMessage dmsg)
	{
        Map sequences = (Map)oldSequencesByDestination.get(dd);
        Integer seqId = seq.getSequenceId();
        Object clientId = dmsg.getClientId();
        // Only a sequence not yet saved in this transaction is checked against the adapter.
        if (sequences == null || sequences.get(seqId) == null)
        {
			// Sequences without fill parameters, such as association sequences, come back
			// unchanged.
			if (seq.getFillParameters() != null)
			{
				if (!dd.getSequenceManager().getAutoRefresh(seq))
					return seq;

				DataMessage updMessage = InternalMessage.createMessage();
				updMessage.setOperation(16);

				Object[] args = new Object[5];
				args[0] = seq.getFillParameters();
				args[1] = item;

				if (dmsg.getOperation() == DataMessage.CREATE_OPERATION)
				{
					args[2] = Boolean.TRUE;
					args[3] = null;
					args[4] = null;
				}
				else
				{
					args[2] = Boolean.FALSE;
					if (dmsg.getOperation() == DataMessage.UPDATE_OPERATION)
					{
						args[3] = DataService.getUpdateBody(dmsg, 1); // previousVersion
						args[4] = DataService.getUpdateBody(dmsg, 0); // changes
					}
					else // update collection
					{

						// For an update collection, the single changed name is the "prop" entry of
						// its association collection id.
						ArrayList ucchanges = new ArrayList(1);
						ucchanges.add(((Map)((UpdateCollectionMessage)dmsg).getCollectionId()).get("prop"));

						args[3] = null;
						args[4] = ucchanges;
					}
				}

				updMessage.setBody(args);

				Integer action = (Integer)dd.getAdapter().invoke(updMessage);
				// A page-filled sequence is refreshed page by page; other sequences are refilled
				// whole.
				if (action.intValue() == 1)
				{
					if (seq.isPageFilled())
					{
						seq = refreshPageFilledSequence(dd, seq, clientId, null, false);
					}
					else
					{
						seq = refreshSequence(dd, seq.getFillParameters(), clientId, null);
					}
				}
				else if (action.intValue() == 2)
				{
					// Add the item if the sequence does not contain it yet.
                    ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
                    if (!seq.containsItem(instId))
                    {
                        // A complete sequence gets the identity appended at -1. An incomplete page
                        // fill of dynamic size is left as is. A fixed-size incomplete page fill
                        // gets a change of type 2 with no identity.
                        if (!seq.isPageFilled() || seq.isPageFilledToCompletion())
                            dd.getSequenceManager().addItemIdentityToSequence(seq, -1, instId, this, dmsg.getClientId(), false);
                        else if (!seq.isPageFilledDynamicSize())
                        {
                            // A page fill that isn't refilled to completion shouldn't change size.
                            UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                            fmsg.addItemIdentityChange(2, 0, null);
                        }
                    }
				}
                else if (action.intValue() == 3)
                {
                    ItemIdentity instId = dd.getSequenceManager().getItemIdentityForInstance(item);
                    int pos = seq.indexOf(instId);
                    if (pos >= 0)
                        dd.getSequenceManager().removeItemIdentityFromSequence(seq, pos, instId, this, dmsg.getClientId(), true);
					else  // The item is not in the sequence.
					{
					    // When clients sent update collections, the one for this fill is switched
					    // to mode 2 so syncClients holds it back; the change of type 3 is recorded
					    // only when there are none.
					    if (this.clientUpdateCollections != null)
	                    {
	                        UpdateCollectionMessage clientUC;
	                        clientUC = (UpdateCollectionMessage)this.clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
	                        if (clientUC != null)
	                            clientUC.setUpdateMode(2);
	                    }
                        else if (seq.isNonDynamicIncompletePF()) // Send UC message for tracking.
                        {
                            UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                            fmsg.addItemIdentityChange(3, 0, null);
                        }
					}
                }
				else if (this.clientUpdateCollections != null)
                {
                    UpdateCollectionMessage clientUC;
                    clientUC = (UpdateCollectionMessage)this.clientUpdateCollections.get(getFillKey(dd.getId(), seq.getFillParameters()));
                    if (clientUC != null)
                        clientUC.setUpdateMode(2);
                }
			}
        }
		return seq;
	}

	/**
	 * Message by message, it returns the client id of the first incoming message for this
	 * destination, or the client id that message's destination keeps for this nested destination.
	 * With no incoming messages or no match, it returns the server client id.
	 */
	Object getCurrentClientId(String destination)
	{
		if (incomingMessages != null)
		{
		    Object cid;
			DataMessage dmsg;
			DataDestination dataDest;
			for (int i = 0; i < incomingMessages.length; i++)
			{
				dmsg = (DataMessage)incomingMessages[i];
				if (dmsg.getDestination().equals(destination))
					return dmsg.getClientId();

				// Otherwise use the client id the incoming message's
				// destination holds for the nested destination.
                dataDest = (DataDestination)this.dataService.getDestination(dmsg);
                
                SequenceManager seqmgr = dataDest.getSequenceManager();
                if ((cid = seqmgr.getClientIdForNestedDestination(dmsg.getClientId(), destination)) != null)
                    return cid;
			}
		}
		return getDataService().getServerClientId();
	}

	/**
	 * Refreshes an incomplete page fill one page at a time over a frozen identity copy. A page is
	 * fetched only if it holds a loaded (non-null) identity, or if it is empty. With 25 ids and
	 * page size 10, it walks [0,10), [10,20) and [20,25) as pages 0, 1 and 2. With exactly 20 ids,
	 * the third pass is empty and still fetches page 2. Page size 0 fetches nothing.
	 */
	Sequence refreshPageFilledSequence(DataDestination dd, Sequence seq, Object clientId, PropertySpecifier propertySpecifier, boolean dueToPageConflict)
	{
		if (seq.isPageFilledToCompletion())
			return refreshSequence(dd, seq.getFillParameters(), clientId, propertySpecifier);

	    // Refill each page that still holds loaded items from the adapter,
	    // or from the parent's adapter for an association sequence.

		DataServiceTransaction dtx = isInTransaction() ? null : DataServiceTransaction.begin(this.dataService, false);

		Collection itemInstances;
		int pageIndex;
		int pageSize;
		boolean lastPage;
		int currentIndex;
		int itemIdsSize;

    	pageSize = seq.getPageFillPageSize();
	    try
	    {
    		if (dtx != null)
    			dtx.setRefill(true);

    		// Clears removeCommiter on this transaction, not on the one begun above, so the
    		// committing client also receives the refreshed pages.
    		if (dueToPageConflict)
    		    setRemoveCommiter(false);
    			
	    	currentIndex = 0;
	    	pageIndex = 0;
	    	lastPage = false;

	    	if (pageSize == 0)
	    		lastPage = true;

        	List itemIds = seq.getItemIdentitiesFrozenCopy();
        	itemIdsSize = itemIds.size();

	    	while (!lastPage)
	    	{
	    		boolean needPage;
	    		int endIndex = currentIndex + pageSize;
	    		if (endIndex > itemIdsSize)
	    		{
	    			endIndex = itemIdsSize;
	    			lastPage = true;
	    		}
	    		if (currentIndex != endIndex)
	    		{
    		    	needPage = false;
	    			for (int j = currentIndex; j < endIndex; j++)
	    			{
	    				if (itemIds.get(j) != null)
	    				{
	    					needPage = true;
	    					break;
	    				}
	    			}
	    		}
	    		else // endIndex is currentIndex for first loop through if sequence is empty
	    		{
	    		    needPage = true;
	    		}
	    		if (needPage)
	    		{
        			// Sequence type 3 is refilled through an adapter fill with page headers; other
        			// sequences load the page from the parent's JavaAdapter using the offset
        			// pageIndex * pageSize.
        			if (seq.sequenceType() == 3)
        	    	{
                        DataMessage fillMessage = InternalMessage.createMessage();
                        fillMessage.setOperation(DataMessage.FILL_OPERATION);
            			fillMessage.setBody(seq.getFillParameters());
            			fillMessage.setClientId(clientId);
            			fillMessage.setHeader("pageIndex", pageIndex);
            			fillMessage.setHeader("pageSize", pageSize);
                        itemInstances = (Collection)dd.getAdapter().invoke(fillMessage);
        	    	}
        			else
        			{
        				AssociatedItemIndex aii = seq.getAssociatedItemIndex();
        				DataDestination parentDestination = aii.getRelatedDestination();
        				JavaAdapter adapter = (JavaAdapter)parentDestination.getAdapter();
        				itemInstances = adapter.getPagedCollectionProperty(aii.getRelatedItemId(), aii.getRelatedPropertyName(),
        						pageIndex * pageSize, pageSize, dd.getDefaultPropertySpecifier());
        			}
             	
        			// Only with a specifier, each fetched item is compared with its cached copy
        			// and an update is queued for the properties that differ.
        			if (propertySpecifier != null && itemInstances != null)
        			{
        				Iterator it = itemInstances.iterator();
        				while(it.hasNext())
        				{
        					Object newInst = it.next();
        	                ItemIdentity identity = dd.getSequenceManager().getItemIdentityForInstance(newInst);
        	                Object cachedInst = getItemInstance(dd, identity, dd.getDefaultPropertySpecifier(), false, true);
        	                if (cachedInst != null && newInst != null)
        	                {
        	                	DataDestination leafDest = dd.getItemDestination(cachedInst);
        	                	String[] changes = leafDest.getChangedProperties(cachedInst, newInst, propertySpecifier);
        	                	if (changes != null && changes.length > 0)
        	                	{
        	                		if (Log.isDebug())
        	                			Log.getLogger(LOG_CATEGORY).debug("Refreshing item in refresh paged-fill");
        	                		updateItem(dd.getId(), newInst, cachedInst, changes);
        	                	}
        	                }
        				}
        			}

        	    	// Merge the page into the sequence starting at currentIndex.

        	        PagedFillInfo pagedFillInfo = new PagedFillInfo();
        	        // The page is merged into the existing sequence starting at its offset,
        	        // without stopping on conflicts.
        	        pagedFillInfo.setStartIndex(currentIndex);
        	        pagedFillInfo.setExitOnConflict(false);

        	        dd.getSequenceManager().createSequence(itemInstances, seq.getFillParameters(), seq.getAssociatedItemIndex(), this, clientId, null, null,
        	                                            new TreeMap(), false, false, dd.getSequenceManager().includeDefaultSpecifier, false, false, pagedFillInfo);

        	        // A short page that ends before the sequence does means items left the result
        	        // set. The trailing identities are removed from the end under the write lock,
        	        // and the loop stops.
        	        if (itemInstances != null && itemInstances.size() < pageSize && currentIndex + itemInstances.size() < seq.getSequenceSize())
        	        {
        	            // Trim excess identities from the sequence when an edit
        	            // causes an item to be removed from the result set.
                        try
                        {
        	                seq.acquireWriteLockForItemIdentities();

        	                List sequenceItemIds = seq.getInternalItemIdentities();

        	                ItemIdentity postRemoveId;

        	                while (sequenceItemIds.size() > currentIndex + itemInstances.size())
        	                {
        	                    postRemoveId = (ItemIdentity)sequenceItemIds.get(sequenceItemIds.size() - 1);
        	                    dd.getSequenceManager().removeItemIdentityFromSequence(seq, sequenceItemIds.size() - 1, postRemoveId, this, clientId, false);
        	                }
        	            }
        	            finally
        	            {
        	                seq.releaseWriteLockForItemIdentities();
        	                break; // shouldn't be anything remaining to load.
        	            }
        	        }
	    		}
	    		currentIndex += pageSize;
	        	pageIndex++;
	    	}

	        // For a fixed-size incomplete page fill, the adapter's count is queued as a collection
	        // size update.
	        if (seq.isNonDynamicIncompletePF()) // Do a count.
	        {
	            int countResult = dd.getSequenceManager().getCountFromPagedSequence(seq);
                UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dd, seq.getCollectionId(), clientId);
                fmsg.addCollectionSizeUpdate(countResult);
	        }
	    	if (dtx != null)
	    		dtx.setRefill(false);
	    	return seq;
	    }
    	finally
    	{
    		if (dtx != null)
    		{
    			dtx.commit();
    		}
    	}
	}

	/**
	 * Fetches the whole fill through the adapter, inside a transaction begun here if none is
	 * bound, and commits it before rebuilding. With a specifier, changed cached items are queued
	 * as updates on this transaction. The returned sequence is the one createSequence gives for
	 * these parameters.
	 */
	Sequence refreshSequence(DataDestination dd, Object[] fillParameters, Object clientId, PropertySpecifier propertySpecifier)
	{
		DataServiceTransaction dtx = isInTransaction() ? null : DataServiceTransaction.begin(this.dataService, false);
		Collection itemInstances;
		try
		{
    		if (dtx != null)
    			dtx.setRefill(true);

    		DataMessage fillMessage = InternalMessage.createMessage();
    		fillMessage.setOperation(DataMessage.FILL_OPERATION);
    		fillMessage.setBody(fillParameters);
    		fillMessage.setClientId(clientId);

    		itemInstances = (Collection)dd.getAdapter().invoke(fillMessage);

    		if (dtx != null)
    			dtx.setRefill(false);

            if (Log.isDebug())
            {
                PropertySpecifier ps = dd.getIncomingPropertySpecifier(fillMessage);
                Log.getLogger("Service.Data.Transaction").debug("Refreshed fill: " + DataDestination.collectionToString(Arrays.asList(fillParameters), null, 0) + " returns: " + DataDestination.collectionToString(itemInstances, dd, 0, ps));
            }
		}
		finally
		{
			if (dtx != null)
			{
				dtx.commit();
			}
		}

		if (propertySpecifier != null && itemInstances != null)
		{
			Iterator it = itemInstances.iterator();
			while(it.hasNext())
			{
				Object newInst = it.next();
                ItemIdentity identity = dd.getSequenceManager().getItemIdentityForInstance(newInst);
                Object cachedInst = getItemInstance(dd, identity, dd.getDefaultPropertySpecifier(), false, true);
                if (cachedInst != null && newInst != null)
                {
                	DataDestination leafDest = dd.getItemDestination(cachedInst);
                	String[] changes = leafDest.getChangedProperties(cachedInst, newInst, propertySpecifier);
                	if (changes != null && changes.length > 0)
                	{
                		if (Log.isDebug())
                			Log.getLogger(LOG_CATEGORY).debug("Refreshing item in refresh fill");
                		updateItem(dd.getId(), newInst, cachedInst, changes);
                	}
                }
			}
		}

        Sequence newSeq = dd.getSequenceManager().createSequence(itemInstances, fillParameters, null, this, clientId, null, null,
               new TreeMap(), false, false, dd.getSequenceManager().includeDefaultSpecifier, false, false, null);
		return newSeq;
	}

    /**
     * Refreshes every managed sequence matching the stored parameters (null parameters are passed
     * as null), page by page for page-filled ones. When none match, it only logs.
     */
    private void doRefreshFill(RefreshFill fill)
    {
        DataDestination dataDest = getDataDestinationWithError(fill.destination);
        Object[] fparams;
        if (fill.fillParameters != null)
            fparams = fill.fillParameters.toArray();
        else
            fparams = null;

        List matches = dataDest.getSequenceManager().getMatchingSequences(fparams);
        if (matches == null)
        {
	        if (Log.isDebug())
				Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Refresh fill: " + fill + " matched no sequences currently managed on clients.");
			return;
        }

        Sequence seq;
        for (int i = 0; i < matches.size(); i++)
        {
            seq = (Sequence)matches.get(i);
            if (seq.isPageFilled())
            {
            	// Each refresh is attributed to getCurrentClientId for the destination.
            	this.refreshPageFilledSequence(dataDest, seq, getCurrentClientId(dataDest.getId()),
            			fill.propertySpecifier, false);
            }
            else
            {
            	this.refreshSequence(dataDest, seq.getFillParameters(), getCurrentClientId(dataDest.getId()), fill.propertySpecifier);
            }
        } 

		if (Log.isDebug())
			Log.getLogger(DataServiceTransaction.LOG_CATEGORY).debug("Refresh fill: " + fill + " refreshed: " + matches.size() + " fills");
    }

    /**
     * Queued refreshes run in the order refreshFill was called.
     */
    private void processRefreshFills()
    {
        if (this.refreshFills == null)
            return;

        for (int i = 0; i < this.refreshFills.size(); i++)
            doRefreshFill((RefreshFill)this.refreshFills.get(i));
    }

	/**
	 * False when no original list was saved for the sequence. Membership uses the list's contains
	 * on the given map.
	 */
	boolean hasItemInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
	{
		List itemIds = getItemsInOriginalSequence(dd, seq, itemId);
		return itemIds != null && itemIds.contains(itemId);
	}

	private List getItemsInOriginalSequence(DataDestination dd, Sequence seq, Map itemId)
	{
		Map sequences = (Map)oldSequencesByDestination.get(dd);
		if (sequences == null)
			return null;

		Integer seqId = seq.getSequenceId();
		return (List)sequences.get(seqId);
	}

	/**
	 * Throws unless this instance is the one bound to the calling thread, so it must run exactly
	 * once, on the thread that began the transaction.
	 */
	void clearCurrentTransaction()
	{
        if (currentTransaction.get() == this)
            currentTransaction.remove();
        else
            throw new RuntimeException("Internal error - current transaction changed out from underneath the DataServiceTransaction!");
	}

	DataService getDataService()
	{
		return this.dataService;
	}

	/**
	 * On the adapter path, the broker is put in FlexContext only when none is there and is removed
	 * again afterwards; the adapter's batch is recorded. Otherwise a one-message batch is built
	 * with the current peer flag and producer headers and recorded to be pushed at completion.
	 */
	void addProcessedMessage(DataMessage msg)
	{
		MessageBatch newBatch;
		if (sendChangesToAdapter)
		{
		    if (Log.isDebug())
		        Log.getLogger(LOG_CATEGORY).debug("Sending server message to adapter: " + msg);
		    
			ArrayList l = new ArrayList(1);
			l.add(msg);
            boolean setMessageBroker = FlexContext.getMessageBroker() == null;
            try
            {
                if (setMessageBroker)
                    FlexContext.setThreadLocalMessageBroker(this.dataService.getMessageBroker());
				newBatch = dataService.sendBatchToAdapter(l, msg.getHeaders(), this.dataService.getServerClientId(), true, this);
			}
			finally
			{
			    if (setMessageBroker)
			        FlexContext.setThreadLocalMessageBroker(null);
			}
		}
		else
		{
    		newBatch = new MessageBatch();
        	newBatch.incomingBatchedMessage = msg;
        	newBatch.messagesToPush = new ArrayList(1);
        	newBatch.messagesToPush.add(msg);
        	newBatch.sendMessagesToPeers = this.sendMessagesToPeers;
        	setProducerHeaders(msg);
			
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Pushing server message to clients: " + msg);
		}
		addProcessedBatch(newBatch);
	}

    /**
     * Default headers never overwrite headers the message already has. Configured subtopics always
     * replace its DSSubtopic header.
     */
    void setProducerHeaders(DataMessage msg)
    {
        Map myDefaultHeaders = getProducerDefaultHeaders(msg.getDestination());
        if (myDefaultHeaders != null)
        {
            Iterator iter = myDefaultHeaders.entrySet().iterator();
            Map.Entry entry;
            String propName;
            while (iter.hasNext())
            {
                entry = (Map.Entry)iter.next();
                propName = (String)entry.getKey();
                if (msg.getHeader(propName) == null)
                    msg.setHeader(propName, entry.getValue());
            }
        }
    	Object[]mysubtopics = getProducerSubtopics(msg.getDestination());
    	if (mysubtopics != null)
            msg.setHeader("DSSubtopic", mysubtopics);
    }

	void setIncomingMessages(Object[] messages)
	{
		this.incomingMessages = messages;
	}

	Object[] getIncomingMessages()
	{
		return this.incomingMessages;
	}

    /**
     * Processed batches are searched before the incoming messages, and the first match wins.
     */
    DataMessage findMessageInBatch(String messageId)
    {
        DataMessage msg = processedBatches.findMessageInBatch(messageId);
        if (msg == null && this.incomingMessages != null)
        {
            for (int i = 0; i < this.incomingMessages.length; i++)
            {
                if (((DataMessage)incomingMessages[i]).getMessageId().equals(messageId))
                    return (DataMessage)this.incomingMessages[i];
            }
        }
        return msg;
    }

	/**
	 * Every public operation that takes a destination name resolves it here, so an unknown name
	 * fails with a DataServiceException before anything is queued.
	 */
	DataDestination getDataDestinationWithError(String destination)
	{
		DataDestination dataDest = (DataDestination) dataService.getDestination (destination);
		if (dataDest == null)
		{
			DataServiceException dse = new DataServiceException();
			dse.setMessage(10189, new Object[]{destination});
			throw dse;
		}

		return dataDest;
	}

	/**
	 * A later client message for the same key replaces the earlier one, though it keeps the
	 * earlier place in insertion order.
	 */
	void addClientUpdateCollection(UpdateCollectionMessage message)
	{
		if (this.clientUpdateCollections == null)
		{
			this.clientUpdateCollections = new LinkedHashMap(3);
		}
		this.clientUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
	}

	void addServerUpdateCollection(UpdateCollectionMessage message)
	{
		if (this.serverUpdateCollections == null)
		{
			this.serverUpdateCollections = new LinkedHashMap(3);
		}
		this.serverUpdateCollections.put(getFillKey(message.getDestination(), message.getCollectionId()), message);
	}

    /**
     * A List id becomes an array, so list and array parameters give equal FillArrayKeys. Any other
     * id, including association maps, gets a FillKey.
     */
    Object getFillKey(String dest, Object collectionId)
    {
    	if (collectionId instanceof List)
    		collectionId = ((List)collectionId).toArray();
    	
        if (collectionId instanceof Object[])
            return new FillArrayKey(dest, (Object[])collectionId);
        else
            return new FillKey(dest, collectionId);
    }

    /**
     * Gives one shared message per destination and fill, created with update mode 1, the batch id
     * as correlation id and any performance info. Association ids go through addProcessedMessage
     * and are never stored in serverUpdateCollections, so each call for an association collection
     * creates a new message.
     */
    UpdateCollectionMessage getOrCreateServerUpdateCollection(DataDestination dest, Object collectionId, Object clientId)
    {
        UpdateCollectionMessage fmsg;

        if ((this.serverUpdateCollections == null) || ((fmsg = (UpdateCollectionMessage)this.serverUpdateCollections.get(getFillKey(dest.getId(), collectionId))) == null))
        {
            fmsg = new UpdateCollectionMessage();
            fmsg.setClientId(clientId);
            fmsg.setUpdateMode(1);

            fmsg.setCollectionId(collectionId);
            fmsg.setDestination(dest.getId());
            fmsg.setCorrelationId(batchId);
            fmsg.setMessageId(this.getDataService().getNewMessageId());
            propagateMpi(fmsg);

            if (collectionId instanceof Map)
            {
                addProcessedMessage(fmsg);
            }
            else
            {
                setProducerHeaders(fmsg);
                addServerUpdateCollection(fmsg);
            }
        }

        return fmsg;
    }

    void addItemIdentityToUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, sequence.getCollectionId(), clientId);
        fmsg.addItemIdentityChange(0, position, itemIdentity);
    }

    void removeItemIdentityFromUpdateCollection(DataDestination dest, Sequence sequence, int position, Map itemIdentity, Object clientId)
    {
        UpdateCollectionMessage fmsg = getOrCreateServerUpdateCollection(dest, sequence.getCollectionId(), clientId);
        fmsg.addItemIdentityChange(1, position, itemIdentity);
    }

    /**
     * Saves the original identities, then applies each range under the write lock. Inserts go to
     * consecutive slots from range.position, and ids already present are skipped without using a
     * slot. Removals all target range.position because later items shift down. Example: inserting
     * [A, B] at 3 with A present puts B at 3. Nested sequences of removed ids are cleaned up after
     * the lock is released.
     */
    void applyUpdateCollectionMessage(DataDestination dd, Sequence seq, UpdateCollectionMessage ucmsg)
    {
        seq.acquireWriteLockForItemIdentities();
        // Modify the sequence of ids to reflect the specified add/remove operation.
        List removedIds = null;
        try
        {
        	saveSequenceItemIdentities(dd, seq);
	        Object body = ucmsg.getBody();
	        if (body instanceof List)
	            body = ((List)body).toArray();
        	Object[] ranges = (Object[])body;
        	UpdateCollectionRange range;
        	int p;
        	ItemIdentity identity;

        	for (int i = 0; i < ranges.length; i++)
        	{
        		range = (UpdateCollectionRange)ranges[i];
        		p = 0;
        		for (int j = 0; j < range.identities.length; j++)
        		{
        		    identity = dd.getSequenceManager().toItemIdentity((Map)range.identities[j]);
        		    if (range.updateType == UpdateCollectionChanges.INSERT_INTO_COLLECTION)
        		    {
        				if (!seq.containsItem(identity)) // Don't add item to the sequence if it is already present.
        				    dd.getSequenceManager().addItemIdentityToSequence(seq, range.position + p++, identity, null, null, true);
        		    }
        		    else
        		    {
                        dd.getSequenceManager().removeItemIdentityFromSequence(seq, range.position, identity, null, null, false);
                        if (removedIds == null)
                            removedIds = new ArrayList();
                        removedIds.add(identity);
        		    }
        		}
        	}
        }
        finally
        {
            seq.releaseWriteLockForItemIdentities();
        }
        if (removedIds != null)
            dd.getSequenceManager().removeNestedSequencesIfNecessary(removedIds);
    }

    public void setMpii(MessagePerformanceInfo mpii)
    {
        this.mpii = mpii;
    }

	/**
	 * Does nothing until setMpii has been called.
	 */
	void propagateMpi(Message message)
    {
        if (this.mpii != null)
        {
            MessagePerformanceUtils.setMPII(message, this.mpii);
        }
	}

	/**
	 * A refresh request queued until commit. Its parameter list is copied when it is built.
	 */
	static class RefreshFill
	{
	    String destination;
	    List fillParameters;
	    PropertySpecifier propertySpecifier;

	    RefreshFill(String d, List f, PropertySpecifier ps)
	    {
	        destination = d;
	        if (f != null)
	            fillParameters = new ArrayList(f);
	        propertySpecifier = ps;
	    }

	    public String toString()
	    {
	        return " destination=" + destination + " fillParameters=" + fillParameters + " propertySpecifier=" + propertySpecifier;
	    }
	}

	/**
	 * An instance tracked by the transaction, with the properties known to be loaded on it.
	 * updatePropertiesOnItem grows the specifier as more properties are copied in.
	 */
	static class InstanceMapValue
	{
		Object instance;
		PropertySpecifier specifier;

		InstanceMapValue(Object inst, PropertySpecifier spec)
		{
			this.instance = inst;
			this.specifier = spec;
		}
	}
}
