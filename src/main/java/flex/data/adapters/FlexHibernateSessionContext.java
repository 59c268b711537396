package flex.data.adapters;

import flex.data.DataServiceTransaction;
import flex.messaging.log.Log;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;

/**
 * The current session context of the synchronized session factory that HibernateManager builds
 * when a destination uses transactions. A session is opened for the data service transaction
 * bound to the current thread and stays bound to the thread until that transaction completes:
 * HibernateManager neither commits nor closes such a session, so this context flushes and commits
 * it just before the JTA transaction commits, and rolls back what is left and closes it once the
 * transaction has completed.
 */
public class FlexHibernateSessionContext implements CurrentSessionContext
{
    static final long serialVersionUID = 1L;

    /**
     * Log category.
     */
    public static final String LOG_CATEGORY = "Service.Data.Hibernate";

    /**
     * The factory whose sessions this context hands out.
     */
    private final SessionFactoryImplementor factory;

    /**
     * The session bound to each thread.
     */
    private final transient ThreadLocal<Session> boundSession = new ThreadLocal<Session>();

    /**
     * Constructs the context; Hibernate calls this when it builds the session factory.
     *
     * @param factory the session factory.
     */
    public FlexHibernateSessionContext(SessionFactoryImplementor factory)
    {
        this.factory = factory;
    }

    /**
     * Returns the open session bound to the current thread, or opens and binds one for the data
     * service transaction of the current thread.
     *
     * @return the session.
     * @throws UnsupportedOperationException when no data service transaction with a JTA
     *   UserTransaction is bound to the current thread, since nothing would then end the session.
     */
    public Session currentSession() throws HibernateException
    {
        Session session = boundSession.get();
        // A closed session that is still bound is replaced with a new one.
        if (session != null && session.isOpen())
            return session;

        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        UserTransaction userTransaction = dtx == null ? null : dtx.getUserTransaction();
        // Without a UserTransaction, no synchronization would ever commit or close the session.
        if (userTransaction == null)
            throw new UnsupportedOperationException("No JTA transaction of the data service is bound to this thread, "
                    + "so no transaction-bound Hibernate session can be given. Run the changes in a JTA transaction, "
                    + "or set use-transactions to false for this destination.");

        session = factory.openSession();
        // The session is bound before registration so that later calls on this thread in the same
        // transaction get this session.
        boundSession.set(session);
        // Each opened session gets its own synchronization, which ends exactly that session.
        dtx.registerSynchronization(new SessionSynchronization(session, userTransaction));
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Opened a Hibernate session bound to the current data service transaction.");
        return session;
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //
    //--------------------------------------------------------------------------

    /**
     * Ends one bound session with the data service transaction it was opened for.
     */
    class SessionSynchronization implements Synchronization
    {
        private final Session session;
        private final UserTransaction userTransaction;

        SessionSynchronization(Session session, UserTransaction userTransaction)
        {
            this.session = session;
            this.userTransaction = userTransaction;
        }

        /**
         * Flushes and commits the session's transaction when the JTA transaction is about to
         * commit. A transaction marked for rollback leaves it to afterCompletion.
         */
        public void beforeCompletion()
        {
            int status;
            try
            {
                // The status is read so that Hibernate work is not committed when the JTA
                // transaction is marked for rollback.
                status = userTransaction.getStatus();
            }
            catch (SystemException exc)
            {
                throw new HibernateException(exc);
            }
            // A session whose own transaction was never begun, or has already ended, is neither
            // flushed nor committed here.
            if (status == Status.STATUS_ACTIVE && session.isOpen() && session.getTransaction().isActive())
            {
                session.flush();
                session.getTransaction().commit();
            }
        }

        /**
         * Rolls back whatever was not committed, closes the session and unbinds it.
         */
        public void afterCompletion(int status)
        {
            try
            {
                // Whatever is still active was not committed in beforeCompletion, so it is rolled
                // back whatever the outcome status is.
                if (session.isOpen())
                {
                    Transaction tx = session.getTransaction();
                    if (tx.isActive())
                        tx.rollback();
                }
            }
            finally
            {
                // The session is closed and unbound even when the rollback throws.
                if (session.isOpen())
                    session.close();
                // The session is unbound only when this thread still holds it, so a newer session
                // bound to this thread is left alone.
                if (boundSession.get() == session)
                    boundSession.remove();
            }
        }
    }
}
