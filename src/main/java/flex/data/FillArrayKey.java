package flex.data;

import java.util.Arrays;

/**
 *  The FillArrayKey is a FillKey whose collection id is an array.  It compares
 *  the contents of the collection id array together with the destination,
 *  rather than just the array's hashCode value.
 */
 class FillArrayKey extends FillKey
{
    FillArrayKey(String d, Object[] v)
    {
        super(d, v);
    }

    @Override
    public int hashCode()
    {
        // Adds the content hash of the id array to the destination hash, so equal keys always hash
        // equal. The destination must be non-null.
        return Arrays.deepHashCode((Object[])collectionId) + dest.hashCode();
    }
    
    @Override
    public boolean equals(Object other)
    {
        // Only another FillArrayKey can match, never a plain FillKey with the same values.
        if (!(other instanceof FillArrayKey))
            return false;
        
        FillArrayKey otherArr = (FillArrayKey)other;
        if (!otherArr.dest.equals(dest))
            return false;
        
        return ArrayKey.deepEqualsHelper((Object[])collectionId, (Object[])otherArr.collectionId);
    }

}
