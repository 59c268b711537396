package flex.data;

import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.log.Log;
import flex.messaging.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The body of an UpdateCollectionMessage is an array (or list) of UpdateCollectionRange
 * objects. Each range has an update type (insert or delete), a position in the collection
 * and an array of identities. An identity is either a map of the identity fields of the item
 * or, for a newly created item, the message id of its create message, from which the identity
 * is looked up.
 */
public class UpdateCollectionChanges
{
    /**
     * Any updateType other than INSERT_INTO_COLLECTION is handled as a delete by the apply
     * methods, since they only test for insert.
     */
    public static final int INSERT_INTO_COLLECTION = 0;
    public static final int DELETE_FROM_COLLECTION = 1;

    private UpdateCollectionMessage ucmsg;
    private DataServiceTransaction dtx;
    private DataDestination childDestination;
    private List currentBatch;

    private static final String LOG_CATEGORY = "Service.Data.General";

    /**
     * The batch may be null; when present, it is searched for create messages before the
     * transaction's processed batches.
     */
    public UpdateCollectionChanges(UpdateCollectionMessage message,
                                   DataServiceTransaction transaction,
                                   DataDestination destination,
                                   List batch)
    {
        super();
        ucmsg = message;
        dtx = transaction;
        childDestination = destination;
        currentBatch = batch;
    }

    /**
     * Applies the changes of the update collection message to the given collection.
     */
    public void applyChanges(Collection coll)
    {
        // Only lists use the range positions; any other collection adds and removes by item and
        // ignores the position.
        if (coll instanceof List)
            applyListChanges((List)coll);
        else
            applyCollectionChanges(coll);
    }

    /**
     * Gives access to the changes in the message, mostly used when publishing the message.
     */
    public UpdateCollectionChange[] getChanges()
    {
        List<UpdateCollectionRange> ranges = getRanges();
        if (ranges == null)
            return new UpdateCollectionChange[0];

        // There is one change per range, in the same order as the message body.
        UpdateCollectionChange[] changes = new UpdateCollectionChange[ranges.size()];

        for (int i=0; i < ranges.size(); i++)
        {
            UpdateCollectionRange range = ranges.get(i);

            // The identity can be a messageId for newly created items; translate it
            // to the identity of the created item.
            Object[] identities = new Object[range.identities.length];
            for (int j = 0; j < range.identities.length; j++)
            {
                Object identityObj = range.identities[j];
                if (identityObj instanceof String)
                {
                    identityObj = getCreatedItemIdentity((String)identityObj);
                    // An unresolved message id leaves this slot null whether or not error logging
                    // is on, because new array slots start as null.
                    if (identityObj == null)
                    {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + range.identities[j]);
                        else
                            continue;
                    }
                }
                identities[j] = identityObj;
            }
            // This writes the resolved identities back into the range object taken from the
            // message body, so later readers such as getItems see identities instead of message
            // ids.
            range.identities = identities;
            changes[i] = new UpdateCollectionChange(range);
        }
        return changes;
    }

    /**
     * Applies the update collection changes to a list.
     */
    void applyListChanges(List list)
    {
        List ranges = getRanges();
        if (ranges == null)
            return;
        for (int i=0; i < ranges.size(); i++)
        {
            UpdateCollectionRange range = (UpdateCollectionRange)ranges.get(i);
            // Identities that are message ids are resolved through their create message. An
            // unresolved one is skipped, and the identities after it keep their position + j.
            for (int j = 0; j < range.identities.length; j++)
            {
                Object identityObj = range.identities[j];
                // Can be either a messageid for newly created objects that didn't
                // receive a server id yet, or an item ref <id, value, id2, value2> for
                // the identity fields.
                if (identityObj instanceof String)
                {
                    identityObj = getCreatedItemIdentity((String)identityObj);
                    if (identityObj == null)
                    {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + range.identities[j]);
                        continue;
                    }
                }
                Map identity = (Map) identityObj;

                // If adding to the collection, get the item then insert it at the position.
                // If removing, no get is done; the item is looked up in the list.
                if (range.updateType == INSERT_INTO_COLLECTION)
                {
                    Object item = dtx.getItem(childDestination.getId(), identity, null);
                    // A missing item is only logged; the null is still inserted.
                    if (item == null && Log.isError())
                    {
                        Log.getLogger(LOG_CATEGORY).error("Can't find item for update collection: " +
                                childDestination + "." + identity + " pos: " + (range.position + j));
                    }
                    // Consecutive identities go to consecutive slots. With position 3 and three
                    // identities, they are inserted at 3, 4 and 5.
                    int pos = range.position + j;
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(ucmsg.getDestination() + "." +
                                "addItemToCollectionProperty (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(ucmsg.getCollectionId(), null, 1) +
                                "," + pos + "," + DataDestination.itemToString(item, childDestination, 0,
                                childDestination.getDefaultPropertySpecifier()) + ")");
                    }

                    // If pos is past the end of the list, List.add throws
                    // IndexOutOfBoundsException.
                    list.add(pos, item);
                }
                else
                {
                    // If the identity is found at the position indicated in the message, remove
                    // it right away, otherwise look up the item in the list.
                    Object oldItem = range.position < list.size() ? list.get(range.position) : null;
                    int position;
                    // Deletes always test range.position, not position + j. Each removal shifts
                    // the following items down, so with position 2 and two identities both are
                    // removed from index 2. Past the end oldItem is null, which matches no identity, so the
                    // list is searched.
                    if (!childDestination.getSequenceManager().compareIdsInItems(oldItem, identity))
                    {
                        // Search the whole list for the identity
                        position = findIdentityInList(list, identity);
                        // A miss is only logged; the identity is then skipped below.
                        if (position == -1 && Log.isError())
                        {
                            Log.getLogger(LOG_CATEGORY).error("Can't find identity: " + identity + " for destination: " + childDestination);
                        }
                    }
                    else // just try to remove it at the given position
                        position = range.position;

                    if (position == -1)
                        continue;

                    // An int argument selects remove(int index), so this removes by index, not by
                    // object.
                    Object item = list.remove(position);

                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(ucmsg.getDestination() + "." +
                            "removeItemFromCollectionProperty (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(ucmsg.getCollectionId(), null, 1) +
                            "," + range.position + (position != range.position ? " (id found at position: " + position + ")" : "") +
                             "," + DataDestination.itemToString(identity, null, 0) + ") removed -> " +
                            DataDestination.itemToString(item, childDestination, 0, childDestination.getDefaultPropertySpecifier()));
                    }
                }
            }
        }
    }

    /**
     * This is a linear scan that returns the first index whose item matches the identity fields
     * through the sequence manager, or -1 if none does. Item equals() is not used.
     */
    private int findIdentityInList(List list, Map identity)
    {
        for (int i=0; i < list.size(); i++)
        {
            if (childDestination.getSequenceManager().compareIdsInItems(list.get(i), identity))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the UpdateCollectionRanges of the message body as a list.
     */
    List getRanges()
    {
        // The body can be an Object[] or a List
        Object body = ucmsg.getBody();
        // A List body is copied to an array so both body shapes go through Arrays.asList. The
        // result is a fixed-size view whose elements are the body's own range objects.
        if (body instanceof List)
            body = ((List)body).toArray();

        return Arrays.asList((Object[])body);

    }

    void applyCollectionChanges(Collection coll)
    {
        List ranges = getRanges();
        if (ranges == null)
            return;

        for (int i = 0; i < ranges.size(); i++)
        {
            UpdateCollectionRange range = (UpdateCollectionRange) ranges.get(i);
            for (int j = 0; j < range.identities.length; j++)
            {
                Object identityObj = range.identities[j];
                // Can be either a messageid for newly created objects that didn't
                // receive a server id yet, or an item ref <id, value, id2, value2> for
                // the identity fields.
                if (identityObj instanceof String)
                {
                    identityObj = getCreatedItemIdentity((String)identityObj);
                    if (identityObj == null)
                    {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + range.identities[j]);
                        continue;
                    }
                }
                // The identity is fetched for both adds and removes, because a plain collection is
                // changed by item, not by position.
                Map identity = (Map) identityObj;

                // Look up the item for the identity; it is needed both for adds and removes.
                Object item = dtx.getItem(childDestination.getId(), identity, null);

                // If adding, add the item to the collection; if removing, remove it.
                // The position is not used for collections.
                if (range.updateType == INSERT_INTO_COLLECTION)
                {
                    // A missing item is only logged; the null is still added.
                    if (item == null && Log.isError())
                    {
                        Log.getLogger(LOG_CATEGORY).error("Can't find item for update collection: " +
                                childDestination + "." + identity + " pos: " + (range.position + j));
                    }
                    int pos = range.position + j; // Ignored for collections
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(ucmsg.getDestination() + "." +
                                "addItemToCollectionProperty (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(ucmsg.getCollectionId(), null, 1) +
                                "," + pos + " (ignored for collections)," + DataDestination.itemToString(item,
                                childDestination, 0, childDestination.getDefaultPropertySpecifier()) + ")");
                    }

                    coll.add(item);
                }
                else
                {
                    int pos = range.position; // Ignored for collections
                    // Removal relies on the collection's equality against the fetched item, unlike
                    // the list path, which compares identity fields. A miss is only logged at
                    // debug level.
                    if (coll.remove(item))
                    {
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug(ucmsg.getDestination() + "." +
                                    "removeItemFromCollectionProperty (" + StringUtils.NEWLINE +
                                    DataDestination.itemToString(ucmsg.getCollectionId(), null, 1) +
                                    "," + pos + " (ignored for collections)" +
                                    "," + DataDestination.itemToString(identity, null, 0) + ") removed -> " +
                                    DataDestination.itemToString(item, childDestination, 0, childDestination.getDefaultPropertySpecifier()));
                        }
                    }
                    else if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(ucmsg.getDestination() + "." +
                                "removeItemFromCollectionProperty (" + StringUtils.NEWLINE +
                                DataDestination.itemToString(ucmsg.getCollectionId(), null, 1) +
                                "," + pos + " (ignored for collections)" +
                                "," + DataDestination.itemToString(identity, null, 0) + ") removed -> item not found!");
                    }
                }
            }
        }
    }


    DataMessage getCreateMessage(String messageId)
    {
        // First check the current batch
        if (currentBatch != null)
        {
            // Entries that are not DataMessages are skipped. Only a create operation with an equal
            // message id matches.
            for (int i=0; i < currentBatch.size(); i++)
            {
                Object o = currentBatch.get(i);
                if (o instanceof DataMessage)
                {
                    DataMessage m = (DataMessage)o;
                    // Operations 0 and 11 are the create operations
                    if ((m.getOperation() == 0 ||
                            m.getOperation() == 11) &&
                            m.getMessageId().equals(messageId))
                        return m;
                }
            }
        }

        // This is the only lookup used when currentBatch is null.
        return dtx.getProcessedBatches().findMessageInBatch(messageId);
    }

    /**
     * Finds the create message for the newly created item in order to get its identity.
     */
    ItemIdentity getCreatedItemIdentity(String messageId)
    {
        // Null means no create message was found. Every caller logs the miss and skips that
        // identity.
        DataMessage dmsg = getCreateMessage(messageId);
        if (dmsg == null)
        {
            return null;
        }

        // The identity is taken from the created item's body, using the child destination's
        // identity fields.
        return ItemIdentity.getIdentityFor(dmsg.unwrapBody(), childDestination);
    }

    /**
     * This is an inner class so that getItems can resolve identities through the enclosing
     * transaction and child destination. Its private constructor means only getChanges creates
     * instances.
     */
    public class UpdateCollectionChange
    {
        UpdateCollectionRange range;

        private UpdateCollectionChange(UpdateCollectionRange changeRange)
        {
            range = changeRange;
        }

        public int getUpdateType()
        {
            return range.updateType;
        }

        public int getPosition()
        {
            return range.position;
        }

        public Object[] getIdentities()
        {
            // This returns the range's own array, not a copy.
            return range.identities;
        }

        /**
         * Returns the items for the identities of this range.
         */
        public Object[] getItems()
        {
            // Items line up with identities by index. An unresolved message id leaves a null
            // entry.
            Object[] items = new Object[range.identities.length];
            for (int i = 0; i < items.length; i++)
            {
                Object identityObj = range.identities[i];
                if (identityObj instanceof String) // message id of a newly created item
                {
                    identityObj = getCreatedItemIdentity((String)identityObj);
                    if (identityObj == null)
                    {
                        if (Log.isError())
                            Log.getLogger(LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + range.identities[i]);
                        continue;
                    }
                }
                Map identity = (Map) identityObj;
                items[i] = dtx.getItem(childDestination.getId(), identity, null);
            }
            return items;
        }
    }

}
