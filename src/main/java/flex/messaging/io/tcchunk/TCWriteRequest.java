package flex.messaging.io.tcchunk;

/**
 * Carries a flow-control decision back to the connection: whether the output stream wants a write
 * scheduled, and how to schedule one.
 */
public interface TCWriteRequest
{
    /**
     * Returns whether a write should be scheduled.
     *
     * @return true when a write should be scheduled.
     */
    boolean isShouldScheduleWrite();

    /**
     * Sets whether a write should be scheduled.
     *
     * @param value true when a write should be scheduled.
     */
    void setShouldScheduleWrite(boolean value);

    /**
     * Schedules a write on the connection.
     */
    void scheduleWrite();
}
