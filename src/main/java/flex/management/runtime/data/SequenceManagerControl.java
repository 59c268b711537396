package flex.management.runtime.data;

import flex.data.SequenceManager;
import flex.management.BaseControl;

/**
 * The management control of the <code>SequenceManager</code> of a data destination.
 */
public class SequenceManagerControl extends BaseControl implements SequenceManagerControlMBean
{
    private static final String TYPE = "SequenceManager";

    /**
     * Every attribute reads this manager live. The control holds no counts of its own.
     */
    private final SequenceManager sequenceManager;

    /**
     * Constructs the control of a sequence manager.
     *
     * @param sequenceManager the sequence manager
     * @param parent the parent control, that of the data destination
     */
    public SequenceManagerControl(SequenceManager sequenceManager, BaseControl parent)
    {
        super(parent);
        this.sequenceManager = sequenceManager;
    }

    /**
     * {@inheritDoc}
     */
    public String getId()
    {
        // The id is the manager's id, not one kept by the control.
        return sequenceManager.getId();
    }

    /**
     * {@inheritDoc}
     */
    public String getType()
    {
        return TYPE;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getSequenceCount()
    {
        // The counts are boxed because the MBean interface declares Integer attributes. Each read
        // is a fresh value.
        return Integer.valueOf(sequenceManager.getSequenceCount());
    }

    /**
     * {@inheritDoc}
     */
    public Integer getFillCount()
    {
        return Integer.valueOf(sequenceManager.getFillCount());
    }

    /**
     * {@inheritDoc}
     */
    public Integer getItemCount()
    {
        return Integer.valueOf(sequenceManager.getItemCount());
    }

    /**
     * {@inheritDoc}
     */
    public Integer getClientCount()
    {
        return Integer.valueOf(sequenceManager.getClientCount());
    }

    /**
     * {@inheritDoc}
     */
    public Integer getAssociationCount()
    {
        return Integer.valueOf(sequenceManager.getAssociationCount());
    }

    /**
     * {@inheritDoc}
     */
    public Integer getSMOSequenceCount()
    {
        return Integer.valueOf(sequenceManager.getSMOSequenceCount());
    }
}
