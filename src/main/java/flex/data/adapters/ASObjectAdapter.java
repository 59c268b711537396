/*
 * An in-memory data adapter that keeps its items in one ASObjectManager and serves count, get,
 * fill, refresh-fill and sync operations from it, checking the matching authorization through
 * constraintManager before each one. Configuration comes in through initialize, which reads update
 * and delete conflict modes from the "server" settings; the same modes can also be set as
 * properties. When a clustered destination starts, it asks its peers once for adapter state.
 * getAdapterState and setAdapterState pass the manager's object map in and out. Sync is
 * synchronized, so one list of changes is applied at a time.
 */
package flex.data.adapters;

import flex.data.DataServiceException;
import flex.data.messages.DataMessage;
import flex.management.runtime.data.adapters.ASObjectAdapterControl;
import flex.messaging.Destination;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements an in memory assembler for AS object maps.
 */
public class ASObjectAdapter extends JavaAdapter
{
    /**
     * Message codes given to setMessage on the exceptions below: a refused delete conflict mode, a
     * shared backend on a destination that needs the cluster check, and a fill with more than one
     * argument.
     */
    private static final int DELETE_CONFLICT_MODE = 10524;
    private static final int BACKEND_SHARED = 10526;
    private static final int MULTIPLE_PARAMETERS = 10527;

    /**
     * Holds every item this adapter serves, and is also handed out as the assembler object.
     */
    private ASObjectManager objectManager;
    /**
     * Makes start send the peer state request at most once for each adapter instance.
     */
    private boolean stateInitialized;
	private ASObjectAdapterControl controller;

    public ASObjectAdapter()
    {
        // The default constructor leaves management disabled.
        this(false);
    }

    /**
     * Creates the adapter, optionally with management enabled.
     */
    public ASObjectAdapter(boolean enableManagement)
    {
        super(enableManagement);
        this.objectManager = new ASObjectManager();
        this.stateInitialized = false;
    }

    @Override
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        // With null properties the server settings are skipped, and both conflict modes keep the
        // manager's own defaults.
        if (properties != null)
            server(properties);
        // Shared backend is set to false only when the configuration did not set it, so an
        // explicit value is kept.
        if (!getDestination().getNetworkSettings().isSharedBackendSet())
            getDestination().getNetworkSettings().setSharedBackend(false); // Default go for shared = false
    }

    @Override
    public void start()
    {
        if (isStarted())
            return;

        super.start();

        // isDestinationClustered throws when the backend is shared. Because of the short-circuit,
        // that check runs only until the first successful state request.
        if (!stateInitialized && isDestinationClustered(getDestination()))
        {
            // Request the adapter state from the peers in the cluster
            ClusterManager clm = getDestination().getService().getMessageBroker().getClusterManager();

            // Calls "requestAdapterState" on the peers, keyed by the service class name and the
            // destination id, and passes the destination id as the only argument.
            clm.invokePeerToPeerOperation(getDestination().getService().getClass().getName(),
                    getDestination().getId(), "requestAdapterState", new Object[]{getDestination().getId()}, null);
            stateInitialized = true;
        }
    }

    //------------------------------------------------------------------------------
    //
    // Properties start
    //
    //------------------------------------------------------------------------------
    public String getDeleteConflictMode()
    {
       return ConflictMode.getConflictMode(objectManager.getDeleteConflictMode());
    }

    public void setDeleteConflictMode(String deleteConflictModeString)
    {
      int deleteConflictMode = ConflictMode.getConflictMode(deleteConflictModeString);
      // A delete mode that ConflictMode maps to 1 is refused. The error names the destination id,
      // or null when no destination is attached yet.
      if (deleteConflictMode == 1)
      {
         String destId = getDestination() == null? null : getDestination().getId();
         AdapterException aex = new AdapterException();
         aex.setMessage(DELETE_CONFLICT_MODE, new Object[] { destId });
         throw aex;
      }
      objectManager.setDeleteConflictMode(deleteConflictMode);
   }

    public String getUpdateConflictMode()
    {
       return ConflictMode.getConflictMode(objectManager.getUpdateConflictMode());
    }

    public void setUpdateConflictMode(String updateConflictModeString)
    {
      int updateConflictMode = ConflictMode.getConflictMode(updateConflictModeString);
      objectManager.setUpdateConflictMode(updateConflictMode);
    }

    //------------------------------------------------------------------------------
    //
    // Properties end
    //
    //------------------------------------------------------------------------------

   @Override
   public Object getAdapterState()
   {
       // Peers receive this map of objects as the adapter state.
       return objectManager.getObjects();
   }

   @Override
   public void setAdapterState(Object adapterState)
   {
       // A null state leaves the current objects untouched.
       if (adapterState != null)
        objectManager.setObjects((Map)adapterState);
   }

   @Override
   public boolean fillNeedsAutoRefresh(Object args)
   {
       // Every fill is reported as needing auto refresh, whatever its arguments.
       return true;
   }

   /**
    * There are no assembler methods to resolve, because each operation goes straight to
    * objectManager.
    */
   @Override
   protected void initMethods()
   {
   }

   protected void server(ConfigMap properties)
   {
      // With no "server" section both modes stay unchanged. A missing mode property is read as
      // "NONE".
      ConfigMap serverSettings = properties.getPropertyAsMap("server", null);
      if (serverSettings != null)
      {
         String updateConflictModeString = serverSettings.getPropertyAsString("update-conflict-mode", "NONE");
         objectManager.setUpdateConflictMode(ConflictMode.getConflictMode(updateConflictModeString));

         String deleteConflictModeString = serverSettings.getPropertyAsString("delete-conflict-mode", "NONE");
         int deleteConflictMode =  ConflictMode.getConflictMode(deleteConflictModeString);
         // This applies the same rule as setDeleteConflictMode, here at configuration time.
         if (deleteConflictMode == 1)
         {
            AdapterException aex = new AdapterException();
            aex.setMessage(DELETE_CONFLICT_MODE, new Object[] { getDestination().getId() });
            throw aex;
         }
         objectManager.setDeleteConflictMode(deleteConflictMode);
      }
   }

    @Override
    protected Integer invokeCountOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertCountAuthorization(message);
        return objectManager.size();
    }

    @Override
    protected Object invokeGetOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertReadAuthorization(message);
        Object uid = getIdentityFromMessage(message);
        return objectManager.doGet(uid);
    }

    @Override
    protected Object invokeFillOperation(DataMessage message, Object assemblerObj, boolean singleValue)
    {
        constraintManager.assertReadAuthorization(message);

        // The fill takes at most one argument, the query string.
        String query = null;
        // Body ["abc"] gives query "abc". Body [null], an empty array, a null body or a body that
        // is not an array all give query null. A body of two or more elements throws
        // MULTIPLE_PARAMETERS.
        if ((message.getBody() != null) && (message.getBody().getClass().isArray()))
        {
            Object[] bodyArgs = (Object[])message.getBody();
            if (bodyArgs.length == 1)
            {
                // Handle null argument
                if (bodyArgs[0] == null)
                {
                    query = null;
                }
                else
                {
                    query = bodyArgs[0].toString();
                }
            }
            else if (bodyArgs.length > 1)
            {
                AdapterException dse = new AdapterException();
                dse.setMessage(MULTIPLE_PARAMETERS);
                throw dse;
            }
        }

        List l = objectManager.doRead(query);
        // For a single-value fill, the first matching item is returned, or null when nothing
        // matches.
        if (singleValue)
        {
            // Return first object in the list, or null in case of an empty list.
            if (l.size() > 0)
                return l.get(0);
            else
                return null;
        }
        return l;
    }

    @Override
    protected Integer invokeRefreshFillOperation(DataMessage message, Object assemblerObj)
    {
        // The body is expected to be [client fill parameters, item to test]; the parameters are
        // converted with getParamsFromClientArray.
        Object[] args = (Object[])message.getBody();
        // Simple in memory impl, matches queries received on the assembler.
        List params = getParamsFromClientArray(args[0]);
        // With no parameters the item is appended. With one parameter, matchesQuery decides
        // between append and remove, for example a query string the item matches gives
        // APPEND_TO_FILL. With two or more parameters the fill is run again.
        Object theTestObj = args[1];

        // With no parameters every item belongs to the fill
        if (params.size() == 0)
            return APPEND_TO_FILL;
        else if (params.size() == 1)
        {
            // Check whether the item matches the query.
            return (objectManager.matchesQuery((String)params.get(0), theTestObj))? APPEND_TO_FILL : REMOVE_FROM_FILL;
        }
        else // Re-execute the fill if it has more than 1 param
            return EXECUTE_FILL;
    }

    // Synchronized so that sets of changes are applied one at a time
    @Override
    protected synchronized void invokeSyncOperation(Object assemblerObj, List changes)
    {
        // Changes are applied in list order, and each one's authorization is checked just before
        // it is applied. A change that is none of create, update or delete is skipped.
        ChangeObjectImpl co;
        Iterator iter = changes.iterator();
        while (iter.hasNext())
        {
            co = (ChangeObjectImpl) iter.next();
            if (co.isCreate())
            {
                constraintManager.assertCreateAuthorization(co.getMessage());
                objectManager.doCreate(co);
            }
            else if (co.isUpdate())
            {
                constraintManager.assertUpdateAuthorization(co.getMessage());
                objectManager.doUpdate(co);
            }
            else if (co.isDelete())
            {
                constraintManager.assertDeleteAuthorization(co.getMessage());
                objectManager.doDelete(co);
            }
        }
    }

   @Override
   protected Object getAssemblerObject()
   {
       // This manager is the assemblerObj passed to the invoke methods, though they use the
       // objectManager field directly.
       return objectManager;
   }

   //------------------------------------------------------------------------------
   //
   // System private methods
   //
   //------------------------------------------------------------------------------

   @Override
   protected void setupAdapterControl(Destination destination)
   {
       // Add MBean to manage the adapter.
       controller = new ASObjectAdapterControl(this, destination.getControl());
       // The control is registered first and then attached to this adapter.
       controller.register();
       setControl(controller);
   }

   private boolean isDestinationClustered(Destination destination)
    {
        // A shared backend is refused here with BACKEND_SHARED. Otherwise the result is simply
        // whether the destination is clustered.
        if (destination.isBackendShared())
        {
           DataServiceException dse = new DataServiceException();
           dse.setMessage(BACKEND_SHARED);
              throw dse;
        }
        return destination.isClustered();
    }
}
