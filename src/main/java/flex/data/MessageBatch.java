package flex.data;

import flex.data.messages.DataMessage;

import java.util.List;

/**
 * The outcome of one batch of changes sent to an adapter: the batch message,
 * the messages to push to the clients and the error messages.
 */
class MessageBatch
{
    /**
     * The batch message the adapter processed.
     */
    DataMessage incomingBatchedMessage;

    /**
     * The messages of the successful changes, pushed to the clients on commit.
     */
    List messagesToPush;

    /**
     * The error messages of the failed changes.
     */
    List errorMessages;

    /**
     * Whether the pushed messages are also sent to the peers of a cluster.
     */
    boolean sendMessagesToPeers;
}
