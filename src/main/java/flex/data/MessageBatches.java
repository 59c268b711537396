package flex.data;

import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The batches processed within one data service transaction, in the order
 * they were processed.
 */
class MessageBatches
{
    /**
     * Processing order is kept. findMessageInBatch returns the first match in this order.
     */
    private final List batches = new ArrayList();

    /**
     * Adds a processed batch.
     *
     * @param batch the batch
     */
    void addProcessedBatch(MessageBatch batch)
    {
        batches.add(batch);
    }

    /**
     * Returns an iterator over the processed batches, in processing order.
     *
     * @return the iterator
     */
    Iterator batchesIterator()
    {
        return batches.iterator();
    }

    /**
     * Finds the pushed data message with the given message id in the processed
     * batches. A sequenced message counts by the data message it carries.
     *
     * @param messageId the message id
     * @return the data message, or null if none has that id
     */
    DataMessage findMessageInBatch(String messageId)
    {
        for (int i = 0; i < batches.size(); i++)
        {
            List msgs = ((MessageBatch)batches.get(i)).messagesToPush;
            // A batch with no messages to push is skipped.
            if (msgs == null)
                continue;

            for (int j = 0; j < msgs.size(); j++)
            {
                Object m = msgs.get(j);
                // A sequenced message is compared by its inner data message, and the inner one is
                // returned.
                if (m instanceof SequencedMessage)
                    m = ((SequencedMessage)m).getDataMessage();
                // Messages of other types are skipped. A null messageId throws
                // NullPointerException once a message is compared.
                if (m instanceof DataMessage && messageId.equals(((DataMessage)m).getMessageId()))
                    return (DataMessage)m;
            }
        }
        return null;
    }
}
