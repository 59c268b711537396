package flex.data;

/**
 * The key of an update collection within a transaction: the destination id
 * and the collection id (an association map, or null).
 */
class FillKey
{
    /**
     * The fields can be changed from the package. Changing them after the key is in a hash map
     * loses the entry.
     */
    String dest;
    Object collectionId;

    FillKey(String d, Object v)
    {
        dest = d;
        collectionId = v;
    }

    @Override
    public int hashCode()
    {
        // A null part counts as 0, matching equals, which treats two nulls as equal.
        return (dest == null ? 0 : dest.hashCode()) * 31 + (collectionId == null ? 0 : collectionId.hashCode());
    }

    @Override
    public boolean equals(Object other)
    {
        // Array keys have their own class and never equal a plain key.
        if (other == null || other.getClass() != getClass())
            return false;

        FillKey otherKey = (FillKey)other;
        return (dest == null ? otherKey.dest == null : dest.equals(otherKey.dest))
            && (collectionId == null ? otherKey.collectionId == null : collectionId.equals(otherKey.collectionId));
    }

    @Override
    public String toString()
    {
        // A key with no collection id prints as "contacts:null".
        return dest + ":" + collectionId;
    }
}
