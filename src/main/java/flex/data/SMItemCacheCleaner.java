/*
 * Runs one background daemon thread while at least one sequence manager is registered, and every
 * 30 seconds it asks each registered manager to check its item cache for unused items. The
 * registration set is shared by reference with the thread and guarded by its own monitor. The
 * first registration starts the thread and the last removal stops it.
 */
package flex.data;

import flex.messaging.log.Log;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The SMItemCacheCleaner takes a collection of registered sequence managers and periodically
 * instructs them to check their item caches for unused items.
 */
public class SMItemCacheCleaner
{
    private CleaningThread thread = null;
    private HashSet<SequenceManager> sequenceManagers = new HashSet<SequenceManager>();

    private void start()
    {
        // Called under the set lock. A thread already running is reused.
        if (thread == null)
        {
            if (Log.isDebug())            
                Log.getLogger("ServiceDetail.Data.General").debug("Starting Sequence Manager Item Cache Cleaner");
            
            thread = new CleaningThread(sequenceManagers);
            thread.setDaemon(true);
            thread.setName("SMItemCacheCleaner");
            thread.start();
        }        
    }

    public void stop()
    {
        if (thread != null)
        {
            if (Log.isDebug())            
                Log.getLogger("ServiceDetail.Data.General").debug("Stopping Sequence Manager Item Cache Cleaner");
            
            // Clearing the flag first and then interrupting cuts the 30-second sleep short, so the
            // loop sees the flag and ends. A check pass already running still finishes.
            thread.running = false;
            thread.interrupt();
            // Dropping the reference lets a later registration start a fresh thread instead of
            // reusing the stopping one.
            thread = null;
        }
    }
    
    public void unregisterSMForCleaning(SequenceManager sm)
    {
        boolean stopNeeded = false;
        
        synchronized (sequenceManagers)
        {
            sequenceManagers.remove(sm);
            // Removing the last manager stops the thread, and the first registration starts it.
            // Both happen under the set lock, so a registration can't fall between the removal
            // and the stop.
            if (sequenceManagers.size() == 0)
            {
                stopNeeded = true;
            }
        
            if (stopNeeded)
                stop();
        }
    }
    
    public void registerSMForCleaning(SequenceManager sm)
    {
        boolean startNeeded = false;
        
        synchronized (sequenceManagers)
        {
            sequenceManagers.add(sm);
            if (sequenceManagers.size() == 1)
            {
                startNeeded = true;
            }
        
            if (startNeeded)
                start();
        }
    }
    
    /**
     * Pairs an item identity with a time stamp, as a plain holder with public fields.
     */
    public static class CleanEntry
    {
        public CleanEntry(long entryTime, ItemIdentity id)
        {
            this.entryTime = entryTime;
            this.id = id;
        }

        public long entryTime;
        public ItemIdentity id;
    }
    
    private static class CleaningThread extends Thread
    {
        public CleaningThread(HashSet<SequenceManager> sequenceManagers)
        {
            this.sequenceManagers = sequenceManagers;
        }
        
        /**
         * Volatile so that the loop sees stop() clear this flag, because stop() is called from
         * another thread.
         */
        public volatile boolean running = true;

        private HashSet<SequenceManager> sequenceManagers;

        @Override
        public void run()
        {
            while (running)
            {
                Iterator<SequenceManager> smIterator;
                
                synchronized (sequenceManagers)
                {
                    // The copy is taken under the lock and walked outside it. This way,
                    // registrations made during a pass neither block on the cache checks nor
                    // disturb the iteration.
                    smIterator = ((HashSet<SequenceManager>) sequenceManagers.clone()).iterator();
                }
                
                while (smIterator.hasNext())
                {
                    SequenceManager smToClean = smIterator.next();
                    if (smToClean != null)
                        smToClean.checkForUnusedItemsInCache();
                }
                
                // Skips the sleep when stop came during the pass, so the thread exits at once.
                if (running)
                {
                    try
                    {
                        Thread.sleep(30000);
                    }
                    catch (InterruptedException e)
                    {
                        //Expected
                    }
                }
            }
        }
    }
}
