package flex.management.runtime.data;

import java.io.IOException;

import flex.management.BaseControlMBean;

/**
 * The management interface of the <code>SequenceManager</code> of a data destination.
 */
public interface SequenceManagerControlMBean extends BaseControlMBean
{
    /**
     * Returns the number of sequences: fills, associations and single-item sequences.
     *
     * @return the number of sequences: fills, associations and single-item sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getSequenceCount() throws IOException;

    /**
     * Returns the number of fill sequences.
     *
     * @return the number of fill sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getFillCount() throws IOException;

    /**
     * Returns the number of items held in sequences.
     *
     * @return the number of items held in sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getItemCount() throws IOException;

    /**
     * Returns the number of clients subscribed to sequences.
     *
     * @return the number of clients subscribed to sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getClientCount() throws IOException;

    /**
     * Returns the number of association sequences.
     *
     * @return the number of association sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getAssociationCount() throws IOException;

    /**
     * Returns the number of single-item sequences.
     *
     * @return the number of single-item sequences
     * @throws IOException if the attribute cannot be read
     */
    Integer getSMOSequenceCount() throws IOException;
}
