package flex.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list of item identities of a sequence. Duplicates and null place
 * holders (items of a paged fill that are not loaded yet) are allowed.
 */
public class BagList extends ArrayList
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 4406447151498545436L;

    /**
     * Constructs an empty list.
     */
    public BagList()
    {
        super();
    }

    /**
     * Returns a copy of the current contents that cannot be changed and does
     * not follow later changes of this list.
     *
     * @return an unmodifiable copy of this list
     */
    public List getUnmodifiableCopy()
    {
        // The contents are copied first, so the wrapper does not follow later changes of this
        // list.
        return Collections.unmodifiableList(new ArrayList(this));
    }

    /**
     * Returns a fixed-size view of a range of this list that reads this list by
     * index, so it follows ids moved within the list while it is in use.
     *
     * @param fromIndex the first index of the range
     * @param toIndex the index after the last of the range
     * @return the view of the range
     */
    public List subList(final int fromIndex, final int toIndex)
    {
        // Each read goes to this list at fromIndex + index, and nothing is copied. A removal in
        // this list shifts what the view returns, while its size stays fixed. The view is
        // read-only.
        return new AbstractList()
        {
            public Object get(int index)
            {
                return BagList.this.get(fromIndex + index);
            }

            public int size()
            {
                // subList(2, 5) has size 3, and get(0) reads element 2.
                return toIndex - fromIndex;
            }
        };
    }
}
