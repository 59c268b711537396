package flex.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The key of an association sequence: the parent item (its destination and
 * identity) and the name of the association property. It also carries the
 * lazy and cache-referenced-items settings of the association.
 */
public class AssociatedItemIndex
{
    /**
     * Compared by reference in equals.
     */
    private final DataDestination relatedDestination;
    private final ItemIdentity relatedItemId;
    private final String relatedPropertyName;
    /**
     * lazy and cacheReferencedItems are not part of equals or hashCode. Two indexes that differ
     * only in these are the same key.
     */
    private final boolean lazy;
    private final boolean cacheReferencedItems;

    /**
     * Constructs the index of an association.
     *
     * @param destination the destination of the parent item
     * @param itemId the identity of the parent item
     * @param propName the association property of the parent item
     * @param relation the relation of the association (see AssociationSetting); not part of the key
     * @param lazy whether the association is lazy
     * @param cacheRefItems whether the referenced items are cached
     */
    public AssociatedItemIndex(DataDestination destination, ItemIdentity itemId, String propName, int relation,
                               boolean lazy, boolean cacheRefItems)
    {
        // The relation argument is not kept.
        this.relatedDestination = destination;
        this.relatedItemId = itemId;
        this.relatedPropertyName = propName;
        this.lazy = lazy;
        this.cacheReferencedItems = cacheRefItems;
    }

    /**
     * Returns the destination of the parent item.
     *
     * @return the parent destination
     */
    public DataDestination getRelatedDestination()
    {
        return relatedDestination;
    }

    /**
     * Returns the identity of the parent item.
     *
     * @return the parent identity
     */
    public ItemIdentity getRelatedItemId()
    {
        return relatedItemId;
    }

    /**
     * Returns the name of the association property.
     *
     * @return the property name
     */
    public String getRelatedPropertyName()
    {
        return relatedPropertyName;
    }

    /**
     * Returns whether the association is lazy.
     *
     * @return true for a lazy association
     */
    public boolean getLazy()
    {
        return lazy;
    }

    /**
     * Returns whether the items referenced through the association are cached.
     *
     * @return true if referenced items are cached
     */
    public boolean getCacheReferencedItems()
    {
        return cacheReferencedItems;
    }

    /**
     * Returns the collection id of the association as a client names it: a map
     * with the parent destination id under "parent", the parent identity under
     * "id" and the property name under "prop". Each call returns a new map.
     *
     * @return the collection id map
     */
    public Map getCollectionId()
    {
        // A capacity of 4 holds three entries without resizing (4 × 0.75 = 3).
        Map collectionId = new HashMap(4);
        // Holds the destination id, not the destination. A null destination throws
        // NullPointerException here.
        collectionId.put("parent", relatedDestination.getId());
        // The index's own identity object goes in, not a copy.
        collectionId.put("id", relatedItemId);
        collectionId.put("prop", relatedPropertyName);
        return collectionId;
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof AssociatedItemIndex))
            return false;

        AssociatedItemIndex o = (AssociatedItemIndex)other;
        // The destination is compared by identity, while the identity and property are compared
        // with equals. Nulls match only nulls.
        return o.relatedDestination == relatedDestination
            && (relatedItemId == null ? o.relatedItemId == null : relatedItemId.equals(o.relatedItemId))
            && (relatedPropertyName == null ? o.relatedPropertyName == null : relatedPropertyName.equals(o.relatedPropertyName));
    }

    @Override
    public int hashCode()
    {
        // The hash uses the same three parts as equals, and a null part counts as 0. This keeps
        // equal indexes at equal hashes.
        int hash = relatedDestination == null ? 0 : relatedDestination.hashCode();
        hash = hash * 31 + (relatedItemId == null ? 0 : relatedItemId.hashCode());
        return hash * 31 + (relatedPropertyName == null ? 0 : relatedPropertyName.hashCode());
    }

    @Override
    public String toString()
    {
        // No separator follows the destination id. Destination "contacts", identity {id=1} and
        // property "phones" give "contacts{id=1}.phones".
        return (relatedDestination == null ? "null" : relatedDestination.getId()) + relatedItemId + "." + relatedPropertyName;
    }
}
