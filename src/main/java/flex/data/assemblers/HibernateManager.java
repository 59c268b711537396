package flex.data.assemblers;

import flex.data.DataServiceTransaction;
import flex.messaging.log.Log;
import flex.messaging.util.ExceptionUtil;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TransactionException;
import org.hibernate.cfg.Configuration;

/**
 * Creates and manages the Hibernate session factory and configuration, which
 * provide ORM capabilities to the HibernateAssembler implementation.
 */
public class HibernateManager
{
    //--------------------------------------------------------------------------
    //
    // Public Constants
    //
    //--------------------------------------------------------------------------

    /**
     * Log category.
     */
    public static final String LOG_CATEGORY = "Service.Data.Hibernate";    
    
    //--------------------------------------------------------------------------
    //
    // Private Members
    //
    //--------------------------------------------------------------------------
    
    /**
     * The Hibernate session factory.
     */
    private SessionFactory sessionFactory;
    /**
     * This factory is built only when useTransactions is true and stays null otherwise. The
     * session methods check it for null to fall back to plain sessions.
     */
    private SessionFactory syncSessionFactory;
    
    /**
     * A Hibernate configuration or a subclass, e.g. AnnotationConfiguration.
     */
    private Configuration hibernateConfig;
    
    /**
     * Number of references to this HibernateManager.
     */
    private int refCount = 0; 
        
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------    
    
    /**
     * Constructs the HibernateManager for this assembler.
     *
     * @param hibernateConfig the hibernate configuration for this assembler.
     * @param useTransactions whether a second session factory, bound to the
     *   current session context, should also be built.
     */
    public HibernateManager(Configuration hibernateConfig, boolean useTransactions)
    {
        // The same instance is mutated by createSessionFactory when useTransactions is true, so
        // getConfiguration returns those changed properties.
        this.hibernateConfig = hibernateConfig;
        // Building happens in the constructor, so a bad configuration fails construction here.
        createSessionFactory(hibernateConfig, useTransactions);
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
    
    public Configuration getConfiguration()
    {
        return hibernateConfig;
    }
    
    /**
     * Creates the session factories that this assembler will use.
     * 
     * @param hibernateConfig hibernate configuration.
     * @param useTransactions whether the synchronized session factory should be built as well.
     */
    public void createSessionFactory(Configuration hibernateConfig, boolean useTransactions)
    {
        try
        {
            // The plain factory is built first, from the unmodified configuration, so schema
            // generation settings still apply to it.
            sessionFactory = hibernateConfig.buildSessionFactory();
            
            if (useTransactions)
            {
                // The second factory binds sessions to the current context and skips schema generation.
                hibernateConfig.setProperty("hibernate.current_session_context_class", "flex.data.adapters.FlexHibernateSessionContext");
                // An empty value turns off schema generation for the second build, so the schema
                // is not processed twice.
                hibernateConfig.setProperty("hibernate.hbm2ddl.auto", "");
                // The second build sees the properties set just above. The order of these three
                // lines matters.
                syncSessionFactory = hibernateConfig.buildSessionFactory();
            }
        }
        catch (RuntimeException ex)
        {
            // The exception is logged and then rethrown unchanged, so the caller still sees the
            // failure.
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Exception trying to build hibernate's session factory: " + ExceptionUtil.toString(ex));

            throw ex;
        }
    }    
    
    /**
     * Retrieve the Hibernate sessionFactory.
     */
    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }
    
    /**
     * Returns a session with an active transaction.
     *
     * @param sync whether the session bound to the current context should be used.
     * @return the session.
     * @throws HibernateException
     */
    public Session getSession(boolean sync) throws HibernateException
    {
        try 
        {
            // Either path returns a session whose transaction has been started.
            Session session = null;
            // If a user transaction is active for this invocation
            // the session bound to the current context is used.
            if (!sync && DataServiceTransaction.getCurrentUserTransaction() != null)
                sync = true;
            // A sync request falls back to a new plain session when no sync factory exists.
            if (sync && syncSessionFactory != null)
                session = syncSessionFactory.getCurrentSession();
            else
                session = sessionFactory.openSession();
                  
            // A context-bound session may already hold an active transaction from an earlier call,
            // so a new one is begun only if needed.
            if (!session.getTransaction().isActive()) 
                session.beginTransaction();
            
            return session;
        }
        catch (UnsupportedOperationException e)
        {
            // UnsupportedOperationException, for example from getCurrentSession, is wrapped so
            // that callers handle only HibernateException.
            throw new HibernateException(e);
        }
        
    }
    
    /**
     * Closes the session unless it is bound to the current context.
     * @param session
     */
    public void closeSession(Session session, boolean sync) throws HibernateException
    {
        // If a user transaction is active for this invocation
        // the session bound to the current context is used.
        if (!sync && DataServiceTransaction.getCurrentUserTransaction() != null)
            sync = true;        
        // Context-bound sessions are left open. The same sync rules as getSession must be used
        // here, or a session could be closed that its context still owns.
        if (!sync || syncSessionFactory == null)
            session.close();
    }
    
    public void commitSession(Session session, boolean sync) throws HibernateException
    {
        // If a user transaction is active for this invocation
        // the session bound to the current context is used.
        if (!sync && DataServiceTransaction.getCurrentUserTransaction() != null)
            sync = true;
        // A commit happens only for sessions this class opened itself. Context-bound transactions
        // are left to their owner.
        if (!sync || syncSessionFactory == null)
            session.getTransaction().commit();
    }
    
    public void rollbackSession(Session session, boolean sync) throws HibernateException
    {
        // If a user transaction is active for this invocation
        // the session bound to the current context is used.
        if (!sync && DataServiceTransaction.getCurrentUserTransaction() != null)
            sync = true;
        if (!sync || syncSessionFactory == null)
        {
            // A TransactionException from rollback, such as for a transaction that is not active,
            // is swallowed so cleanup can go on.
            try
            {
                session.getTransaction().rollback();
            }
            catch (TransactionException txe)
            {                
                // Ignored.
            }
        }
    }
    
    /**
     * Increments the number of references to this HibernateManager.
     */
    public void incrementReferenceCount()
    {
        // The count is not synchronized, so callers must serialize increments and decrements.
        ++refCount;
    }
    
    /**
     * Decrements the number of references to this HibernateManager.
     */
    public void decrementReferenceCount()
    {
        // Nothing here stops the count from going below zero, and nothing is released when it
        // reaches zero.
        --refCount;
    }
    
    /**
     * Returns the number of references to the HibernateManager.
     */
    public int getReferenceCount()
    {
        return refCount;
    }
}
