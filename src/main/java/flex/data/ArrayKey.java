package flex.data;

import java.util.Arrays;

/**
 *  The ArrayKey is used as the map key when looking up the sequence manager
 *  for a dest/collectionId pair.  It wraps the collection id array so that we use
 *  the array as part of the key, rather than just the array's hashCode value.
 */
 class ArrayKey 
{
    ArrayKey(Object[] v)
    {
        value = v;
    }

    @Override
    public int hashCode()
    {
        // Hash from the array contents rather than the array identity, so two ArrayKeys over equal
        // contents land in the same map bucket, matching deepEqualsHelper.
        int hashToReturn = Arrays.deepHashCode(value);
        return hashToReturn;
    }
    
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof ArrayKey))
            return false;
        
        ArrayKey otherArr = (ArrayKey)other;
        return deepEqualsHelper(value, otherArr.value);
    }

    /**
     * Compares element by element and recurses into nested arrays. Both arguments must be
     * non-null, and a nested array is cast to Object[].
     */
    static boolean deepEqualsHelper(Object[] a1, Object[] a2)
    {
        if (a1.length != a2.length)
            return false;
        
        for (int i = 0; i < a1.length; ++i)
        {
            Object thisValue = a1[i];
            Object otherValue = a2[i];
            // The same reference counts as a match, and that includes both elements being null.
            if (thisValue == otherValue)
            {
                // Match, check next value.
            }
            else if (thisValue == null || otherValue == null)
                return false;
            else if  (thisValue.getClass().isArray() && otherValue.getClass().isArray())
            {
                // Recurse for nested arrays.
                if (!deepEqualsHelper((Object[])thisValue, (Object[])otherValue))
                    return false;
            }
            else if (!thisValue.equals(otherValue))
            {
                return false;
            }
        }
        return true;
    }
    
    Object[] value;

}
