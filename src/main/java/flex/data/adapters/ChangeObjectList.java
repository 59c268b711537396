package flex.data.adapters;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of changes handed to an assembler's sync method. While the write
 * lock is set (during the sync call) changes can be read and marked, but not
 * added, removed or replaced.
 */
public class ChangeObjectList extends AbstractList
{
    private final List changes = new ArrayList();
    /**
     * The list starts unlocked, so changes can be added while it is being built.
     */
    private boolean writeLock;

    /**
     * Sets or clears the write lock.
     *
     * @param writeLock true to refuse changes to the list
     */
    public void setWriteLock(boolean writeLock)
    {
        this.writeLock = writeLock;
    }

    /**
     * {@inheritDoc}
     */
    public Object get(int index)
    {
        return changes.get(index);
    }

    /**
     * {@inheritDoc}
     */
    public int size()
    {
        return changes.size();
    }

    /**
     * {@inheritDoc}
     */
    public Object set(int index, Object element)
    {
        // get and size are never checked, which lets the sync method read and mark changes under
        // the lock.
        checkWriteLock();
        return changes.set(index, element);
    }

    /**
     * {@inheritDoc}
     */
    public void add(int index, Object element)
    {
        // AbstractList's add(Object) calls this method, so appending is refused under the lock as
        // well.
        checkWriteLock();
        changes.add(index, element);
    }

    /**
     * {@inheritDoc}
     */
    public Object remove(int index)
    {
        // AbstractList's clear and iterator removal end up here, so they are refused too.
        checkWriteLock();
        return changes.remove(index);
    }

    private void checkWriteLock()
    {
        if (writeLock)
            throw new UnsupportedOperationException("The list of changes cannot be changed during the sync operation.");
    }
}
