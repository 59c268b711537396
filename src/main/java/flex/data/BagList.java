package flex.data;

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
        return Collections.unmodifiableList(new ArrayList(this));
    }
}
