package flex.data;

import java.util.ArrayList;

/**
 * A list of the sequences that reference an item. The busy count tells
 * how many iterations over the list are in progress; while it is not zero,
 * writers replace the list with a copy instead of changing it.
 */
public class BusyStateList extends ArrayList
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = -1838395562315102633L;

    /**
     * The number of readers iterating over this list. Guarded by the lock of
     * the index that holds the list.
     */
    public int busy;

    /**
     * Constructs an empty list.
     *
     * @param initialCapacity the initial capacity
     */
    public BusyStateList(int initialCapacity)
    {
        // A new list starts with busy 0.
        super(initialCapacity);
    }

    /**
     * Constructs a copy of another list. The copy is not busy.
     *
     * @param other the list to copy
     */
    public BusyStateList(BusyStateList other)
    {
        // busy is not copied. A replacement made while readers iterate the original starts at 0.
        super(other);
    }
}
