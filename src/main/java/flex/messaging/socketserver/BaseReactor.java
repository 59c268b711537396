package flex.messaging.socketserver;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Abstract base class for the reactors that service connections through a selector.
 * 
 */
public abstract class BaseReactor 
{
	//--------------------------------------------------------------------------
	//
	// Public Properties
	//
	//--------------------------------------------------------------------------

	protected volatile boolean canWakeup;
	
	/**
	 * Lifecycle states of a reactor. Transitions are guarded by the lock below and published
	 * through the volatile currentState.
	 */
	enum State
	{
		STOPPED,
		STARTING,
		STARTED,
		STOPPING
	}
	
	protected volatile State currentState = State.STOPPED;
	
	protected String id;
	
	protected final Object lock = new Object();

	/**
     * @exclude
     * Enqueues an entry at the end of the pending interest op updates. An entry consists of the
     * <code>SelectionKey</code> associated with the connection, and the interest op information.
     * This method is called by a connection to request that its interest ops be modified.
     * 
     * @param key The selection key of the connection.
     * @param op The interest op to be added or removed.
     * @param overwrite Flag indicating whether the interest op value should overwrite an existing
     *                  value for the selection key's op value. If false, the value specified by
     *                  the <code>op</code> argument is added or removed according to the value of
     *                  bitwiseOp. If true, the interest op is overwritten with the value in op, and the
     *                  value of bitwiseOp is ignored.
     * @param bitwiseOp Flag indicating whether to add or delete the interest op value specified
     *                              by the op argument.
     */
    public void registerConnectionInterest(SelectionKey key, int op, boolean overwrite, int bitwiseOp) 
    {
        final UpdatedInterestOps updatedOps = new UpdatedInterestOps(key, op, overwrite, bitwiseOp);
        // Connections may call this from any thread; the queue is concurrent so the reactor thread
        // can drain it without holding a lock.
        this.interestOpUpdates.add(updatedOps);
    }
	
	/**
     * @exclude
     * This method is called by a connection to request that the reactor's selector
     * be woken up, after its interest ops have been modified.
     */
    public void signalSelector()  
    {
        // The wakeup is skipped until the reactor allows it, so the selector must be usable
        // whenever canWakeup is true.
        if (canWakeup)
        	reactorSelector.wakeup();
    }
	
	/**
     * @exclude
     * Called when a connection serviced by this reactor has been closed.
     */
	abstract void connectionClosed(final Connection conn);
	
	//--------------------------------------------------------------------------
	//
	// Protected Properties
	//
	//--------------------------------------------------------------------------

	protected final ConcurrentLinkedQueue<UpdatedInterestOps> interestOpUpdates
			= new ConcurrentLinkedQueue<UpdatedInterestOps>();

	protected Selector reactorSelector;

	//--------------------------------------------------------------------------
	//
	// Inner Classes
	//
	//--------------------------------------------------------------------------

	static class UpdatedInterestOps
	{
		/**
		 * Values for bitwiseOp: AND removes the op bits from the key's interest set, and OR adds
		 * them; overwrite ignores both.
		 */
		public static final int AND = 0;
		public static final int OR = 1;
		public UpdatedInterestOps(SelectionKey key, int op, boolean overwrite, int bitwiseOp)
		{
			this.key = key;
			this.ops = op;
			this.overwrite = overwrite;
			this.bitwiseOp = bitwiseOp;
		}
		
		public final SelectionKey key;
		public final int ops;
		public final boolean overwrite;
		public final int bitwiseOp;
	}
}
