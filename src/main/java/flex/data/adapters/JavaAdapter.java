package flex.data.adapters;

import flex.data.ChangeObject;
import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceException;
import flex.data.DataServiceTransaction;
import flex.data.DataSyncException;
import flex.data.ItemIdentity;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.UpdateCollectionException;
import flex.data.UpdateCollectionRange;
import flex.data.assemblers.AbstractAssembler;
import flex.data.assemblers.Assembler;
import flex.data.config.AssociationSetting;
import flex.data.config.DataNetworkSettings;
import flex.data.config.MetadataSettings;
import flex.data.messages.DataMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.management.runtime.data.adapters.JavaAdapterControl;
import flex.messaging.Destination;
import flex.messaging.FlexComponent;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.io.AbstractProxy;
import flex.messaging.io.TypeMarshaller;
import flex.messaging.io.TypeMarshallingContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.log.Log;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.security.MessagingSecurity;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.messaging.Subtopic;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Adapter which uses an existing Java object (the assembler) as the
 * destination for the data services.  The assembler is obtained from the
 * factory configured on the destination and the count, fill, get and sync
 * operations are invoked on it, either through the <code>Assembler</code>
 * interface or through methods named in the configuration.
 *
 * @exclude
 */
public class JavaAdapter extends ServiceAdapter implements JavaAdapterConstants, MessagingSecurity
{
    /**
     * @exclude
     *
     */
	public String LOG_CATEGORY = "Service.Data.General";
    /**
     * Error code for two configured methods with the same arguments.
     */
    private static final int MULTIPLE_METHOD_SAME_ARGS = 10514;
    /**
     * Return value to indicate the refresh fill should not be executed.
     */
    protected static final Integer DO_NOT_EXECUTE_FILL = 0;
    /**
     * Return value to indicate the refresh fill should be executed.
     */
    protected static final Integer EXECUTE_FILL = 1;
    /**
     * Return value to indicate the refresh fill should have an object appended to it.
     */
    protected static final Integer APPEND_TO_FILL = 2;
    /**
     * Return value to indicate the refresh fill should have an object removed.
     */
    protected static final Integer REMOVE_FROM_FILL = 3;

    private static final String NULL_PARAM_TYPE = "null";
    
    /**
     * @exclude exclude from asdoc
     */
    protected SecurityConstraintManager constraintManager;
    private List countMethods;
    private List fillMethods;
    private List pagedFillMethods;
    private GetMethod getMethod;
    private Method syncMethod;
    /**
     * @exclude exclude from asdoc
     */
    protected DataDestination dataDestination;
    /**
     * @exclude exclude from asdoc
     */
    protected ConfigMap serverProperties;
    private JavaAdapterMethodFactory methodFactory;
    private TypeMarshaller typeMarshaller;

    /**
     * @exclude exclude from asdoc
     */
    protected List countMethodProperties;
    /**
     * @exclude exclude from asdoc
     */
    protected List fillMethodProperties;
    /**
     * @exclude exclude from asdoc
     */
    protected ConfigMap getMethodProperty;
    /**
     * @exclude exclude from asdoc
     */
    protected ConfigMap syncMethodProperty;

    private boolean hasReturnedAnything = false;
    private boolean hasReturnedWeakTypes = false;
    /**
     * This flag is static, so a check made on any adapter instance disables the weak-type warning
     * for every destination.
     */
    private static boolean hasCheckedIncomingType = false;

    /**
     * @exclude exclude from asdoc
     */
    private JavaAdapterControl controller;         

    /**
     * Constructs an unmanaged <code>JavaAdapter</code> instance.
     */
    public JavaAdapter()
    {
        this(false);
    }

    /**
     * Constructs a <code>JavaAdapter</code> instance.
     *
     * @param enableManagement <code>true</code> if the <code>Adapter</code>
     * has a <code>JavaAdapterControl</code> and is manageable; otherwise
     * <code>false</code>.
     */
    public JavaAdapter(boolean enableManagement)
    {
        super(enableManagement);
        typeMarshaller = TypeMarshallingContext.getTypeMarshaller();
        countMethodProperties = new ArrayList();
        fillMethodProperties = new ArrayList();
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods - Lifecycle
    //
    //--------------------------------------------------------------------------

    /**
     * <p>This method performs startup tasks for the adapter that should be done
     * once all constructors and properties have been initialized properly.</p>
     * <p>Defines the following initialization parameters:</p>
     * <ul>
     * <li>server which defines server configuration for the adapter.</li>
     * </ul>
     *
     * @param id A <code>Adapter</code> id used to identify and locate
     * the adapter.
     * @param properties A <code>ConfigMap</code> which is used for setting up
     * a <code>Manager</code>.
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);
        
        if (properties != null && properties.size() != 0)
        {
            // The server settings may have been set before initialize. They are kept if the
            // configuration has no "server" entry.
            serverProperties = properties.getPropertyAsMap("server", serverProperties);
            //mark reconnect-fetch as a known property.
            ConfigMap network = properties.getPropertyAsMap("network", null);
            if (network != null)
            {
                ConfigMap reconnect = network.getPropertyAsMap("reconnect", null);
                if (reconnect != null)
                    reconnect.allowProperty("fetch");
            }
            
            // Errors in looking up the factory instance are deliberately ignored here. They
            // surface later, when the instance is used.
            initializeFactoryInstance();
        }
    }
    
    /**
     * @exclude 
     */
    protected void initializeFactoryInstance()
    {
        try 
        {
            dataDestination.getFactoryInstance();
        }
        catch (Exception exc)
        {
            //nothing to do here.  we'll see an error later on.
        }
    }

    /**
     * Perform validation tasks for the JavaAdapter. A runtime exception
     * will be thrown when there is an unrecoverable error in
     * the adapter initialization.
     */
    protected void validate()
    {
        // Validation runs once. Later calls return straight away.
        if (isValid())
            return;
        
        super.validate();

        // A constraint manager set through setSecurityConstraintManager is kept. Only when none is
        // set is one created from the server settings.
        if (constraintManager == null)
        {
            constraintManager = new SecurityConstraintManager(getDestination().getService().getMessageBroker());
            if (serverProperties != null)
                constraintManager.createConstraints(serverProperties);
        }

        validateInstanceSettings();
    }

    /**
     * <p>This method performs startup tasks for the adapter that require the
     * adapter to be in a valid state.</p>
     */
    public void start()
    {
        if (isStarted())
        {
            return;
        }
        super.start();

        //only instantiate the assembler (if it's a FlexComponent) if it is
        //application-scoped.
        if ("application".equals(dataDestination.getScope()))
        {
            // Get the ball rolling with the instance class...
            getAssemblerObject();
        }
    }
    
    /**
     * <p>This method performs shutdown tasks for the adapter.</p>
     */
    public void stop()
    {
        super.stop();

        //only instantiate the assembler (if it's a FlexComponent) if it is
        //application-scoped.
        if ("application".equals(dataDestination.getScope()))
        {
            try
            {
                Object assembler = getAssemblerObject();
                if (assembler != null && assembler instanceof FlexComponent)
                {
                    ((FlexComponent) assembler).stop();
                }
            }
            catch (Throwable t)
            {
                if (Log.isDebug())
                {
                    Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() +
                            " exception stopping destination : " + ExceptionUtil.toString(t));
                }
            }
        }    
    }


    //--------------------------------------------------------------------------
    //
    // Public Methods - Configuration Information
    //
    //--------------------------------------------------------------------------

    /**
     * Gets all the count methods that have been configured in the
     * current <code>ServiceAdapter</code>.
     *
     * @return A <code>java.util.List</code> containing the
     * count methods that have been configured in the
     * current <code>ServiceAdapter</code> instance.
     */
    public List getCountMethods()
    {
        return this.countMethods;
    }

    /**
     * Adds a count method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the count method.
     */
    public void addCountMethod(String name)
    {
        addCountMethod(name, null);
    }

    /**
     * Adds a count method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the count method.
     * @param params The parameter list of the count method.
     */
    public void addCountMethod(String name, String params)
    {
        // Before start, the method is only recorded as configuration, and initMethods merges it
        // into the server settings. After start, it is resolved immediately and rejected if its
        // argument types duplicate an existing count method.
        if (isStarted())
        {
            QueryMethod countMethod = getMethodFactory().generateCountMethod(name, params);
            if (countMethods != null)
            {
                Iterator iter = countMethods.iterator();
                while (iter.hasNext())
                {
                    QueryMethod qm = (QueryMethod)iter.next();
                    if (qm.argTypes.equals(countMethod.argTypes))
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"count", getDestination().getId()} );
                        throw aex;
                    }
                }
            }
            else
            {
                countMethods = new ArrayList();
            }

        	countMethods.add(countMethod);
        }
        else
        {
            ConfigMap countMethodProperty = new ConfigMap();
            if (name != null)
                countMethodProperty.addProperty("name", name);
            if (params != null)
                countMethodProperty.addProperty("params", params);
            // A call with both the name and the params null records nothing.
            if (countMethodProperty.size() > 0)            
                countMethodProperties.add(countMethodProperty);           
        }
    }

	/**
     * Sets the destination associated with
     * the <code>ServiceAdapter</code>.
     *
     * @param destination The destination associated with
     * the <code>ServiceAdapter</code>.
     *
     * @throws ClassCastException if the <code>destination</code>
     * is not of the DataDestination type.
     */
    public void setDestination(Destination destination)
    {
        Destination dest = (DataDestination)destination;

        super.setDestination(dest);
        dataDestination = (DataDestination)destination;
    }

    /**
     * Gets all the fill methods that have been configured in the
     * current <code>ServiceAdapter</code>.
     *
     * @return A <code>java.util.List</code> containing the
     * fill methods that have been configured in the
     * current <code>ServiceAdapter</code> instance.
     */
    public List getFillMethods()
    {
        return this.fillMethods;
    }

    /**
     * Adds a fill method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the fill method.
     */
    public void addFillMethod(String name)
    {
        addFillMethod(name, null);
    }

    /**
     * Adds a fill method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the fill method.
     * @param params The parameter list of the fill method.
     */
    public void addFillMethod(String name, String params)
    {
        addFillMethod(name, params, true, true, null);
    }

    /**
     * Adds a fill method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the fill method.
     * @param params The parameter list of the fill method.
     * @param autoRefresh <code>true</code> if this fill is to auto feed the destination; <code>false</code> if not
     * @param ordered <code>true</code> if this fill is to be executed to refresh when necessary; <code>false</code> if it only appends changed objects to a cached fill
     * @param fillContainsName The name of the method to be invoked to see if a fill should or shouldn't be executed
     */
    public void addFillMethod(String name, String params, boolean autoRefresh, boolean ordered, String fillContainsName)
    {
        if (isStarted())
        {
            FillMethod fillMethod = getMethodFactory().generateFillMethod(name, params, autoRefresh, ordered, fillContainsName);
            if (fillMethods != null)
            {
                Iterator iter = fillMethods.iterator();
                while (iter.hasNext())
                {
                    FillMethod fm = (FillMethod)iter.next();
                    if (fm.getArgTypes().equals(fillMethod.getArgTypes()))
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(MULTIPLE_METHOD_SAME_ARGS, new Object[] {"fill", getDestination().getId()} );
                        throw aex;
                    }
                }
            }
            else
            {
                fillMethods = new ArrayList();
            }

            fillMethods.add(fillMethod);
        }
        else
        {
            ConfigMap fillMethodProperty = new ConfigMap();
            if (name != null)
                fillMethodProperty.addProperty("name", name);
            if (params != null)
                fillMethodProperty.addProperty("params", params);
            // Only values that differ from the defaults are written, so auto-refresh and ordered
            // appear only when they are false.
            if (autoRefresh == false)
                fillMethodProperty.addProperty("auto-refresh", "false");
            if (ordered == false)
                fillMethodProperty.addProperty("ordered", "false");
            if (fillContainsName != null)
            {
                ConfigMap fillContainsMethodProperties = new ConfigMap();
                fillContainsMethodProperties.addProperty("name", fillContainsName);
                fillMethodProperty.addProperty("fill-contains-method", fillContainsMethodProperties);
            }
            if (fillMethodProperty.size() > 0)            
                fillMethodProperties.add(fillMethodProperty);           
        } 
    }

    /**
     * Gets the getMethod that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @return The getMethod that has been registered at
     * the <code>ServiceAdapter</code> instance.
     */
    public GetMethod getGetMethod()
    {
        return getMethod;
    }

    /**
     * Sets the get method that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @param name The name of the get method.
     */
    public void setGetMethod(String name)
    {
        if (isStarted())
        {
            getMethod = getMethodFactory().generateGetMethod(name);
        }
        else
        {
            getMethodProperty = new ConfigMap();
            if (name != null)
                getMethodProperty.addProperty("name", name);
        }
    }

    /**
     * Gets security constraints on operations that have been configured in the
     * current <code>ServiceAdapter</code>.
     *
     * @return The reference to the security constraints.
     */
    public SecurityConstraintManager getSecurityConstraintManager()
    {
        return constraintManager;
    }

    /**
     * Sets the security constraint manager used by this adapter.
     *
     * @param constraintManager Constraint manager.
     */
    public void setSecurityConstraintManager(SecurityConstraintManager constraintManager)
    {
        this.constraintManager = constraintManager;
    }

     /**
     * Gets the syncMethod that has been registered at
     * the <code>ServiceAdapter</code>.
     *
     * @return The syncMethod that has been registered at
     * the <code>ServiceAdapter</code> instance.
     */
    public Method getSyncMethod()
    {
        return syncMethod;
    }

    /**
     * Sets the sync method by name. Before start, it is recorded as configuration, and after
     * start, it is resolved immediately.
     */
    public void setSyncMethod(String name)
    {
        if (isStarted())
        {
            syncMethod = getMethodFactory().generateSyncMethod(name);
        }
        else
        {
            syncMethodProperty = new ConfigMap();
            if (name != null)
                syncMethodProperty.put("name", name);
        }
    }

    /**
     * Invokes a paged fill request to the data service.  
     *
     * @param parentIdentity The identity of the parent item to which this
     *  multi-valued association is being requested.
     * @param propName The name of the multi-valued association.
     * @param start The first record from which to fill.
     * @param num The number of records to fill (-1 for all).
     * @param ps The properties to include on fill.
     *
     * @return A list of the deps/augs. 
     */
    public Collection getPagedCollectionProperty(Map parentIdentity, String propName, int start, int num, 
                                           PropertySpecifier ps)
    {
        Object assemblerObject = getAssemblerObject();
        if (assemblerObject instanceof Assembler)
        {
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + 
                    " getPagedCollectionProperty(parentIdentity: " + parentIdentity + ", property: " 
                    + propName + ", start: " + start + ", num: " + num + ", " + ps +")");
            }
            return ((Assembler)assemblerObject).getPagedCollectionProperty(parentIdentity, propName, start, num, ps);
        }
        else
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Paged-collection attribute enabled on destination which is not using the assembler interface: " 
                    + dataDestination.getId() + " property: " + propName);
            // A destination whose assembler does not implement Assembler gives null here, and -1
            // from getPagedCollectionSize.
            return null;
        }
    }

    /**
     * Gets the size of the paged collection.  
     *
     * @param parentIdentity The identity of the parent item to which this
     *  multi-valued association is being requested.
     * @param propName The name of the multi-valued association.
     *
     * @return The size of the list or the list of dep/augs. 
     */
    public int getPagedCollectionSize(Map parentIdentity, String propName)
    {
        Object assemblerObject = getAssemblerObject();
        if (assemblerObject instanceof Assembler)
        {
            int ct = ((Assembler)assemblerObject).getPagedCollectionSize(parentIdentity, propName);
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + 
                    " getPagedCollectionSize(parentIdentity: " + parentIdentity + ", property: " 
                    + propName + ") -> " + ct);    
            }
            return ct;
        }
        else
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Paged-collection attribute enabled on destination which is not using the assembler interface: " 
                    + dataDestination.getId() + " property: " + propName);
            return -1;
        }
    }
    
    //--------------------------------------------------------------------------
    //
    // Public Methods - Invoke
    //
    //--------------------------------------------------------------------------
    
    /**
     * Invoke the <code>request</code> on the service adapter and
     * process a result that should be sent to the client.
     *
     * @param message A <code>Message</code> requesting processing
     * by the manager.
     *
     * @return A <code>Object</code> to be sent to the client.
     */
    public Object invoke(Message message)
    {
        Object result = null;
        Object assemblerObject = getAssemblerObject();
        DataMessage dmsg = (DataMessage)message;
        List messageBatch = null;
        Map commonHeaders = null;

        // Operation codes are raw DataMessage operation numbers. Any code not handled here goes to
        // the batch path, and unknown codes there fail with 10504.
        if (dmsg.getOperation() == 9)
            result = invokeCountOperation(dmsg, assemblerObject);
        else if (dmsg.getOperation() == 1)
        {
            // The destination's paging setting decides whether a fill may be paged.
            // invokeFillPageOperation still falls back to a plain fill when there is no pageSize
            // header.
            boolean pagingEnabled = ((DataNetworkSettings)getDestination().getNetworkSettings()).isPagingEnabled();
            if (pagingEnabled)
                result = invokeFillPageOperation(dmsg, assemblerObject);
            else
                result = invokeFillOperation(dmsg, assemblerObject, false);
        }
        else if (dmsg.getOperation() == 21)
        {
            result = invokeFillOperation(dmsg, assemblerObject, true);
        }
        else if (dmsg.getOperation() == 16)
        {
            result = invokeRefreshFillOperation(dmsg, assemblerObject);
        }
        else if (dmsg.getOperation() == 15)
        {
            //equivalent to a regular "fill", but what comes back is a list of
            //the identities of the filled items
            result = invokeFillOperation(dmsg, assemblerObject, false);
            // The fill result is reduced to the identities of the items. A null result from the
            // fill stays null.
            if (result != null)
            {
                List resultList = (List)result;
                ArrayList ids = new ArrayList(resultList.size());
                for (int i=0; i < resultList.size(); i++)
                    ids.add(getIdentityFromItem(resultList.get(i)));
                result = ids;
            }
        } 
        else if (dmsg.getOperation() == 2)
        {
            result = invokeGetOperation(dmsg, assemblerObject);                
        }
        else // batched or single change operations
        {
            if (dmsg.getOperation() == 5)
            {
                messageBatch = (List)dmsg.getBody();
                commonHeaders = dmsg.getHeaders(); 
            }
            else
            {
                messageBatch = new ArrayList();
                messageBatch.add(dmsg);
            }
            result = invokeBatchOperation(messageBatch, assemblerObject, commonHeaders, dmsg.getTimestamp(), dmsg.getClientId());
        }

        return result;
    }

    /**
     * Checks whether the fill with the given arguments should be refreshed automatically.
     * @param args The fill arguments sent by the client.
     * @return <code>true</code> if the fill is to be executed; otherwise <code>false</code>
     */
    public boolean fillNeedsAutoRefresh(Object args)
    {
        //Map arguments are never auto refreshed
        if (args instanceof Map)
            return false;
        List params = getParamsFromClientArray(args);
        FillMethod fillMethod = findFillMethod(params);
        //no fill methods specified - use assembler
        if (fillMethod == null)
        {
            Object assemblerObject = getAssemblerObject();
            if (assemblerObject instanceof Assembler)
                return ((Assembler)assemblerObject).autoRefreshFill(params);
            else return false;
        }
        else return fillMethod.autoRefresh;
    }

    
    //--------------------------------------------------------------------------
    //
    // Public Methods - Security
    //
    //--------------------------------------------------------------------------
    
    private boolean securityWarned = false;
    
    /**
     * @exclude
     * {@inheritDoc}
     */
    public boolean allowSubscribe(Subtopic subtopic)
    {
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity)assembler).allowSubscribe(subtopic);
        else if (!securityWarned && Log.isWarn())
        {
            Log.getLogger(LOG_CATEGORY).warn("Warning: assembler class: " + assembler.getClass() + 
                " does not implement flex.messaging.security.MessagingSecurity but manualSync is being used on destination: " 
                + dataDestination.getId());
            securityWarned = true;                       
        }
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " subscribe for subtopic: " + subtopic + " allowed=" + allowed);        
        return allowed;
    }

    /** 
     * @exclude
     * {@inheritDoc}
     */
    public boolean allowSend(Subtopic subtopic)
    {
        Object assembler = getAssemblerObject();
        boolean allowed = true;
        // An assembler that does not implement MessagingSecurity allows every send.
        if (assembler instanceof MessagingSecurity)
            allowed = ((MessagingSecurity)assembler).allowSend(subtopic);
        if (Log.isDebug())
            Log.getLogger(LOG_CATEGORY).debug("Destination: " + dataDestination.getId() + " send to subtopic: " + subtopic + " allowed=" + allowed);
        return allowed;        
    }

    //--------------------------------------------------------------------------
    //
    // Protected/private methods - Initializaton/Validation
    //
    //--------------------------------------------------------------------------

    /**
     * @exclude
     */
    protected void initMethods()
    {
        // API-added methods are merged on every call. Calling initMethods again adds the count and
        // fill entries again.
        if (serverProperties == null)
            serverProperties = new ConfigMap();
        
        //Merge the methods added through the API into serverProperties
        Iterator countIter = countMethodProperties.iterator();
        while (countIter.hasNext())
        {
            ConfigMap countMethodProperty = (ConfigMap)countIter.next();
            serverProperties.addProperty("count-method", countMethodProperty);
        }
        
        Iterator fillIter = fillMethodProperties.iterator();
        while (fillIter.hasNext())
        {
            ConfigMap fillMethodProperty = (ConfigMap)fillIter.next();
            serverProperties.addProperty("fill-method", fillMethodProperty);
        }
        
        if (getMethodProperty != null)
            serverProperties.put("get-method", getMethodProperty);
        
        if (syncMethodProperty != null)
            serverProperties.put("sync-method", syncMethodProperty);

        // If there are no configurations, we have no work to do.  
        if (serverProperties.size() == 0)
            return;

        Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();
        
        // If we were able to get the assembler and do initMethodFactory here we will.    
        // Otherwise the factory is initialized on first usage.
        if (assemblerClass == null)
        {
            // Look up the instance and use its class.
            Object inst = dataDestination.getFactoryInstance().lookup();
            if (inst != null)
                assemblerClass = inst.getClass();
        }
        if (assemblerClass != null)
            initMethodFactory(assemblerClass);
        else
        {
            //at least validate the properties
            ConfigMap sub = serverProperties.getPropertyAsMap("count-method", null);
            if (sub != null)
                allowMethodProperties(sub);
            
            sub = serverProperties.getPropertyAsMap("fill-method", null);
            if (sub != null)
                allowMethodProperties(sub);

            sub = serverProperties.getPropertyAsMap("get-method", null);
            if (sub != null)
                allowMethodProperties(sub);

            sub = serverProperties.getPropertyAsMap("sync-method", null);
            if (sub != null)
                allowMethodProperties(sub);
        }
    }

    /**
     * @exclude
     * Checks that the assembler class and method configuration on a destination are
     * valid and initialized.
     */
    protected void validateInstanceSettings()
    {
        dataDestination.getFactoryInstance();
        initMethods();
    }

    // called either by initMethods, or by getMethodFactory below
    /**
     * @exclude
     */
    synchronized protected void initMethodFactory(Class assemblerClass)
    {
        // A new factory replaces any earlier one. With no server settings, the method lists keep
        // their previous values.
        methodFactory = new JavaAdapterMethodFactory(this);
        methodFactory.setAssemblerClass(assemblerClass);

        if (serverProperties == null || serverProperties.size() == 0)
            return;        

        countMethods = methodFactory.generateCountMethods(serverProperties);
        fillMethods = methodFactory.generateFillMethods(serverProperties);
        dataDestination.getNetworkSettings();
        DataNetworkSettings dns = (DataNetworkSettings)dataDestination.getNetworkSettings();
        if (dns.isPagingEnabled() && dns.isCustomPagedFills())
            pagedFillMethods = methodFactory.generatePagedFillMethods(serverProperties);
        getMethod = methodFactory.generateGetMethod(serverProperties);
        syncMethod = methodFactory.generateSyncMethod(serverProperties);
    }

    //--------------------------------------------------------------------------
    //
    // Protected Methods - invoke operations
    //
    //--------------------------------------------------------------------------

    /**
     *  Invoke a count operation on the Assembler object and returns the result.
     *
     *  @param message The message specifying the count operation.
     *  @param assemblerObj The destination's assembler object.
     *
     *  @throws MessageException 10509 if there is a problem executing the
     *  count operation.
     *
     *  @return The result of the count operation.
     */
    protected Integer invokeCountOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertCountAuthorization(message);
        Integer result = 0;
        try
        {
            List params = getParamsFromClientArray(message.getBody());
            QueryMethod countMethod = null;
            // A null argument throws here, because getClass is called on it, and the exception is
            // reported as 10509.
            List incomingArgTypes = new ArrayList();
            for (int i=0; i < params.size(); i++)
            {
                incomingArgTypes.add(params.get(i).getClass());
            }
            if (countMethods != null)
            {
                Iterator iter = countMethods.iterator();
                while(iter.hasNext())
                {
                    QueryMethod fm = (QueryMethod)iter.next();
                    if (argumentsMatch(fm.argTypes, incomingArgTypes))
                    {
                        countMethod = fm;
                        break;
                    }
                }
            }
            // With no matching configured count method, the Assembler count is tried. An
            // UnsupportedOperationException from it, or an assembler that is not an Assembler,
            // gives 10508.
            if (countMethod == null)
            {
                try
                {
                    if (assemblerObj instanceof Assembler)
                    {
                        return ((Assembler)assemblerObj).count(params);    
                    }
                }
                catch (UnsupportedOperationException exc)
                {
                }
                AdapterException aex = new AdapterException();
                aex.setMessage(10508, new Object[] { getDestination().getId(), incomingArgTypes } );
                throw aex;
            }
            result = (Integer) countMethod.method.invoke(assemblerObj, params.toArray());
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10509 /*Exception executing count operation.*/);
        }

        return result;
    }
    
    /**
     *  Invoke an internal refresh-fill operation on an Assembler object and returns the result.
     *
     *  @param message The message specifying the fill operation.
     *  @param assemblerObj The destination assembler object.
     *
     *  @throws MessageException 10536 if there is a problem executing the
     *  refresh-fill operation.
     *
     *  @return The result of the fill operation.
     */
    protected Integer invokeRefreshFillOperation(DataMessage message, Object assemblerObj)
    {
        try
        {
            Object[] args = (Object[])message.getBody();
            // The refresh body is an array: the fill parameters, the test item, a create flag, the
            // previous item and the changes, in that order. The changes entry may be null.
            List params = getParamsFromClientArray(args[0]);    
            Object theTestObj = dataDestination.getTypedItem(args[1], typeMarshaller);
            Boolean isCreate = (Boolean)args[2];
            Object prevItem = dataDestination.getTypedItem(args[3], typeMarshaller);
            List changes = args[4] == null ? null : getParamsFromClientArray(args[4]);
            FillMethod fillMethod = findFillMethod(params);
            if (fillMethod == null)
            {
                if (assemblerObj instanceof Assembler)
                {    
                    Integer rstat = ((Assembler)assemblerObj).refreshFill(params, theTestObj, isCreate, prevItem, changes);
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("refreshFill for destination: " + dataDestination.getId() + " params: " + DataDestination.itemToString(params, null, 0)
                            + " returns: " + AbstractAssembler.refreshFillStatusToName(rstat.intValue()));
                    return rstat;
                }            
                else
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] { getDestination().getId(), params } );
                    throw aex;
                }
            }
            else if (fillMethod.fillContains != null)
            {
                // The fill-contains method receives the fill parameters as one array followed by
                // the test item, not the parameters spread out as separate arguments.
                Object[] fillContainsArgs = new Object[]{params.toArray(), theTestObj};
                Object res = fillMethod.fillContains.invoke(assemblerObj, fillContainsArgs);
                // A fill-contains method must return a Boolean. Any other result, including null,
                // fails with 10535.
                if (! (res instanceof Boolean))
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10535, new Object[]{assemblerObj.getClass(), (res == null ? "null" : res.getClass().getName())});
                    throw aex;
                }
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("fillContains for destination: " + getDestination().getId() + " params: " + DataDestination.itemToString(params, null, 0)
                        + " returns: " + res);                    
                if (((Boolean) res).booleanValue())
                {
                    // An ordered fill must run again to keep its order. An unordered fill only
                    // appends the item.
                    if (fillMethod.ordered)
                        return EXECUTE_FILL;
                    else return APPEND_TO_FILL;
                }
                else return REMOVE_FROM_FILL;
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("autoRefresh fill for destination: " + getDestination().getId() + " params: " + DataDestination.itemToString(params, null, 0)
                        + " is: " + (fillMethod.autoRefresh ? "true" : "false"));
                if (fillMethod.autoRefresh)
                    return EXECUTE_FILL;
                else return DO_NOT_EXECUTE_FILL;
            }
        }
        catch (Exception e)
        {
            handleAdapterException(message, e,  10536 /*Exception executing refresh-fill operation.*/);
            // handleAdapterException always throws, so this return is never reached.
            return DO_NOT_EXECUTE_FILL;
        }
    }
    
     /**
     *  Invoke a fill operation on the Assembler object and returns the result.
     *
     *  @param message The message specifying the fill operation.
     *  @param assemblerObj The Destination assembler object.
     *  @param singleValue <code>true</code> if we're doing a findItem instead of a standard fill.
     *
     *  @throws MessageException 10511 if there is a problem executing the
     *  fill operation.
     *
     *  @return The result of the fill operation.
     */
    protected Object invokeFillOperation(DataMessage message, Object assemblerObj, boolean singleValue)
    {
        constraintManager.assertReadAuthorization(message);

        Object result = null;
        PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);
        try
        {
            List params = getParamsFromClientArray(message.getBody());
            FillMethod fillMethod = findFillMethod(params);

            if (fillMethod == null)
            {
                try
                {   
                    if (assemblerObj instanceof Assembler)
                    {
                        if (singleValue)
                            result = ((Assembler)assemblerObj).findItem(params, ps);
                        else
                            result = ((Assembler)assemblerObj).fill(params, ps);
                    }
                    else
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10510, new Object[] { getDestination().getId(), params });
                        throw aex;
                    }
                }
                catch (UnsupportedOperationException exc)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] { getDestination().getId(), params });
                    throw aex;
                }
            }
            else
            {
                result = fillMethod.getMethod().invoke(assemblerObj, params.toArray());
            }
           
            // findItem must return a single object and fill must return a Collection. Either
            // mismatch fails with 11208 or 11207.
            if ((singleValue) && (result instanceof Collection))
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Collection returned from findItem method - must return single object.  destination: " 
                                                        + getDestination().getId() + "(" + DataDestination.itemToString(params, null, 0) + ")");
                AdapterException aex = new AdapterException();
                aex.setMessage(11208, new Object[] {getDestination().getId(), 
                                                    DataDestination.itemToString(params, null, 0) } );
                throw aex;
            }
            else if ((!singleValue) && (result instanceof Collection == false))
            {
                if (Log.isError())
                    Log.getLogger(LOG_CATEGORY).error("Non-collection returned from fill method - must return java.util.Collection destination: " 
                                                        + getDestination().getId() + "(" + DataDestination.itemToString(params, null, 0) + ")");                
                AdapterException aex = new AdapterException();
                aex.setMessage(11207, new Object[] {getDestination().getId(), 
                               DataDestination.itemToString(params, null, 0) } );
                throw aex;
            }
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug(getDestination().getId() + "." + (singleValue ? "findItem (" : "fill (") + DataDestination.itemToString(params, null, 0) + ") -> " 
                    + (singleValue ? DataDestination.itemToString(result, dataDestination, 0, ps) : DataDestination.collectionToString((Collection)result, dataDestination, 0, ps)));
            }
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10511);
        }
        
        //Remember whether weak typed objects were returned; checkIncomingType
        //uses this to warn about weak typed items in sync operations.  Only
        //done once, when the first fill request returns a result.
        if (!hasReturnedAnything && result != null)
        {
            if (result instanceof Collection)
            {
                Collection resultColl = (Collection)result;
                if (resultColl.size() > 0)
                {
                    Object first = resultColl.iterator().next();
                    if (first instanceof Map)
                    {
                        hasReturnedWeakTypes = true;
                    }
                }
            }
            else if (result instanceof Map)
            {
                hasReturnedWeakTypes = true;
            }
            hasReturnedAnything = true;
        }
        return result;
    }

    /**
     *  Invoke a paged fill operation on the Assembler object and returns the result.
     *
     *  @param message The message specifying the fill operation.
     *  @param assemblerObj The Destination assembler object.
     *
     *  @throws MessageException 10511 if there is a problem executing the
     *  fill operation.
     *
     *  @return The result of the fill operation.
     */
    protected Collection invokeFillPageOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertReadAuthorization(message);
        Collection result = null;
        PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);
        try
        {
            List params = getParamsFromClientArray(message.getBody());
            // A second copy of the client parameters is built because the start and page-size
            // arguments are appended only to this list. The unpaged list is kept for the Assembler
            // fallback.
            List lookupParams = new ArrayList(params);
            Integer pageSize = (Integer)message.getHeader("pageSize");
            Integer pageIndex = (Integer)message.getHeader("pageIndex");
            if (pageIndex == null)
                pageIndex = 0;
            // If there is no pageSize header, paging is not requested, and the plain fill runs
            // instead.
            if (pageSize == null)
                return (Collection)invokeFillOperation(message, assemblerObj, false);
            // A page size of -1 means the page size configured in the destination's network
            // settings is used.
            if (pageSize == -1)
                pageSize = ((DataNetworkSettings)getDestination().getNetworkSettings()).getPageSize();
            // The starting record is taken from a zero-based page index. For example, page index 2
            // with a page size of 10 starts at record 20.
            Integer startingRecord = pageIndex * pageSize;
            //add 1 so the code to generate the next/more page can execute
            pageSize++;
            lookupParams.add(startingRecord);
            lookupParams.add(pageSize);
            // Only the custom paged fill methods are searched here. These are generated only when
            // both paging and custom paged fills are enabled, so otherwise the result is always
            // null.
            FillMethod fillMethod = findFillMethod(lookupParams, true);
            if (fillMethod == null)
            {
                try
                {   
                    if (assemblerObj instanceof Assembler)
                    {
                        Assembler assembler = (Assembler)assemblerObj;
                        if (assembler.useFillPage(params))
                        {
                            result = ((Assembler)assemblerObj).fill(params, ps, startingRecord, pageSize);
                            // The pageFill header records that the result already holds only one
                            // page.
                            message.setHeader("pageFill", "pagedFill");
                            if (Log.isDebug())
                            {
                                Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
                                                                    append("fill (").append(DataDestination.itemToString(params, null, 0)).append(",").
                                                                    append(startingRecord).append(",").append(pageSize).append(") -> ").
                                                                    append(DataDestination.collectionToString(result, dataDestination, 0, ps)).toString());
                            }
                        }
                        else
                        {
                            result = (Collection)invokeFillOperation(message, assemblerObj, false);
                        }
                    }
                    else
                    {
                        result = (Collection)invokeFillOperation(message, assemblerObj, false);
                    }
                }
                catch (UnsupportedOperationException exc)
                {
                    AdapterException aex = new AdapterException();
                    aex.setMessage(10510, new Object[] { getDestination().getId(), params });
                    throw aex;
                }
            }
            else if (fillMethod.getMethod() != null)
            {
                result = (Collection)fillMethod.getMethod().invoke(assemblerObj, lookupParams.toArray());
                message.setHeader("pageFill", "pagedFill");
            }
            else
            {
                if (Log.isDebug())
                    Log.getLogger("Service.Data.General").debug(new StringBuilder().append("Custom paged-fill method ").append(fillMethod.getName()).
                                                    append(" with parameters ").append(fillMethod.getArgTypes().toString()).
                                                    append(" is specified in configuration file but does not exist in Assembler.  Resorting to").
                                                    append(" using non-paged fill method.").toString());
                result = (Collection)invokeFillOperation(message, assemblerObj, false);
            }
        }
        catch (Exception e)
        {
            handleAdapterException(message, e, 10511);
        }
        //Remember whether weak typed objects were returned; checkIncomingType
        //uses this to warn about weak typed items in sync operations.  Only
        //done once, when the first fill request returns a result.
        if (!hasReturnedAnything && result != null && result.size() > 0)
        {
            Object first = result.iterator().next();
            if (first instanceof Map)
            {
                hasReturnedWeakTypes = true;
            }
            hasReturnedAnything = true;
        }
        return result;
    }

    /**
     *  Invoke a get operation on the Assembler object and returns the result.
     *
     *  @param message The message specifying the get operation.
     *  @param assemblerObj The Destination assembler object.
     *
     *  @throws MessageException 10513 if there is a problem executing the
     *  get operation.
     *
     *  @return The result of the get operation.
     */
    protected Object invokeGetOperation(DataMessage message, Object assemblerObj)
    {
        constraintManager.assertReadAuthorization(message);
        Object result = null;
        Map identity = convertAndValidateIdentity(message.getIdentity());
        if (getMethod == null)
        {
            if (assemblerObj instanceof Assembler)
            {
                PropertySpecifier ps = dataDestination.getIncomingPropertySpecifier(message);

                try
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("Before ").append(getDestination().getId()).append(".").
                        append("getItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(identity, null, 1)).
                        append(",").append(ps).append(")").toString());
                    }
                    result = ((Assembler)assemblerObj).getItem(identity, ps);
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("After ").append(getDestination().getId()).append(".").
                        append("getItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(identity, null, 1)).
                        append(",").append(ps).append(") -> ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(result, dataDestination,
                        1, ps)).toString());
                    }
                }
                catch (RuntimeException exc)
                {
                    handleAdapterException(message, exc, 10513);
                }
            }
            else
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10512, new Object[] { getDestination().getId() });
                throw aex;
            }
        }
        else
        {
            try
            {
                Object[] param = {identity};
                result = getMethod.getMethod().invoke(assemblerObj, param);
                if (Log.isDebug())
                {
                    Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
                    append("getItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(param, null, 1)).
                    append(") -> ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(result, dataDestination, 1)).toString());
                }
            }
            catch (Exception e)
            {
                handleAdapterException(message, e, 10513);
            }
        }
        
        //Remember whether weak typed objects were returned; checkIncomingType
        //uses this to warn about weak typed items in sync operations.
        if (result instanceof Map)
        {
            hasReturnedWeakTypes = true;
        }
        // Any get settles hasReturnedAnything, even one that returned null.
        hasReturnedAnything = true;
        return result;
    }

    private Map convertAndValidateIdentity(Map identity)
    { 
        if (identity == null)
            return null;

        List identityNames = dataDestination.getMetadataSettings().getIdentityPropertyNames();
        List identityTypes = dataDestination.getMetadataSettings().getIdentityPropertyTypes();
        Iterator iter = identityNames.iterator();
        Map newIdentityMap = null;
        String propName;
        boolean hasTypes = identityTypes.size() > 0;
        int i = 0;

        Object propValue;

        while (iter.hasNext())
        {
            propName = (String)iter.next();
            // Every configured identity property must be present in the incoming identity, even
            // when its value is null. Otherwise the request fails with 10546.
            if (!identity.containsKey(propName))
            {
                AdapterException aex = new AdapterException();
                aex.setMessage(10546, new Object[] {getDestination().getId(), propName});
                throw aex;
            }
            propValue = identity.get(propName);
            // A null identity value is passed through without conversion. Types are matched to
            // names by position, so the identity property types must be listed in the same order
            // as the names.
            if (hasTypes && propValue != null)
            {
                Class propClass = (Class)identityTypes.get(i);
                if (propClass != null && !propClass.isAssignableFrom(propValue.getClass()))
                {
                    try
                    {
                        propValue = typeMarshaller.convert(propValue, propClass);

                        // The caller's identity map is never modified. A TreeMap copy is made on
                        // the first conversion, and later conversions go into that same copy.
                        if (newIdentityMap == null)
                            newIdentityMap = new TreeMap(identity);
                        newIdentityMap.put(propName, propValue);
                    }                     
                    catch (Exception exc)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10547, new Object[] {getDestination().getId(), identity, identityTypes});
                        throw aex;
                    }
                }
            }
            i++;
        }

        if (newIdentityMap != null)
            return newIdentityMap;
        else
            return identity;
    }
    
    /**
     * Rethrow any exceptions encountered during invocation.
     *
     * @param message the incoming message that was being processed
     * @param e the exception caught in the invoke method of the adapter
     * @param code the adapter code
     */
    protected void handleAdapterException(DataMessage message, Exception e, int code)
    {
        // unwrap any nested invocation target exceptions...
        Throwable th = e;
        // Assembler methods called through reflection wrap what they throw. The cause is unwrapped
        // so that MessageException and SecurityException are rethrown unchanged and not
        // re-wrapped.
        if (th instanceof InvocationTargetException)
            th = ((InvocationTargetException)e).getCause();

        // Rethrow any of our messaging exceptions without logging them.
        if (th instanceof MessageException)
            throw (MessageException)th;
        else if (th instanceof flex.messaging.security.SecurityException)
            throw (flex.messaging.security.SecurityException)th;

        if (Log.isError())
        {
            Log.getLogger(LOG_CATEGORY).error("Exception executing assembler operation.  incomingMessage: " + message + StringUtils.NEWLINE
            + "    exception: " + ExceptionUtil.toString(th));
        }

        AdapterException aex = new AdapterException();
        String errorMsg = null; 
        // The error text prefers the unwrapped exception's own message. If that is null, the
        // direct cause of the original exception is used. If neither exists, errorMsg stays null.
        if (th.getMessage() != null)
            errorMsg = th.getClass() + ":" + th.getMessage();
        else if (e.getCause() != null)
        {
            if (e.getCause().getMessage() != null)
            {
                errorMsg = e.getCause() + ":" + e.getCause().getMessage();
            }
            else
                errorMsg = e.getCause().getClass().getName();
        }

        aex.setMessage(code, new Object[] {
            message != null ? message.getDestination() : null, errorMsg
        });
        aex.setRootCause(th);
        throw aex;
    }

    /**
     * Returns <code>true</code> if the arguments supplied match the arguments of the method signature.
     *
     * @param methodParams method argument types specified on the getter signature.
     * @param callParams list of argument types at runtime.
     * @return true if the arguments supplied match the arguments of the method signature otherwise false.
     */
    protected boolean argumentsMatch(List methodParams, List callParams)
    {
        boolean match = false;
        // An exact list match is tried first. Otherwise the lists must have the same length and
        // every position must match one by one.
        if (methodParams.equals(callParams))
            match = true;
        else if (methodParams.size() == callParams.size())
        {
            int matches = 0;
            for (int i=0; i < methodParams.size(); i++)
            {
                Object callParam = callParams.get(i);
                // A null argument is recorded as the NULL_PARAM_TYPE string, and the comparison is
                // by reference, so a null client argument matches any declared parameter type in
                // that position, including a primitive one.
                if (callParam == NULL_PARAM_TYPE || methodParams.get(i).equals(callParam))
                {
                    matches++;
                }
                else if (callParams.get(i) instanceof Class &&
                         (((methodParams.get(i) == int.class &&
                           Integer.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == double.class &&
                           Double.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == long.class &&
                           Long.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == boolean.class
                           && Boolean.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == char.class
                           && Character.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == float.class &&
                           Float.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == short.class &&
                           Short.class.isAssignableFrom((Class)callParams.get(i))) ||
                          (methodParams.get(i) == byte.class &&
                           Byte.class.isAssignableFrom((Class)callParams.get(i)))) ))
                {
                    matches++;
                }
            }
            // All positions have to match. For example, three parameters with two matches give no
            // match.
            if (matches == methodParams.size())
                match = true;
        }

        return match;
    }

    /**
     * Converts the parameters sent by the client into a list.
     *
     * @return the list of parameters.
     */
    protected List getParamsFromClientArray(Object msgParams)
    {
        List params = new ArrayList();
        // An ArrayList body is used as it is, not copied, so callers that append to the result
        // change the message body.
        if (msgParams instanceof ArrayList)
            params = (ArrayList)msgParams;
        else if (msgParams.getClass().isArray())
            params = new ArrayList(Arrays.asList((Object[])msgParams));
        else if (msgParams instanceof ASObject)
        {
            // An empty ASObject means there are no arguments at all, not a single empty argument.
            if (((ASObject)msgParams).size() > 0)
                params.add(msgParams);
        }
        else
            params.add(msgParams);
        return params;
    }

    /**
     * Finds the configured fill method that matches the arguments supplied by the client.
     *
     * @return The fill method, or null if none matches.
     */
    protected FillMethod findFillMethod(List params)
    {
        return findFillMethod(params, false);
    }

    protected FillMethod findFillMethod(List params, boolean pagedFill)
    {
        List incomingArgTypes = new ArrayList();
        FillMethod fillMethod = null;

        if (params != null)
        {
            for (int i=0; i < params.size(); i++)
            {
                Object param = params.get(i);
                // A null argument has no class, so the NULL_PARAM_TYPE marker stands in for it.
                // argumentsMatch then treats that marker as matching any parameter type.
                if (param == null)
                    incomingArgTypes.add(NULL_PARAM_TYPE);
                else
                    incomingArgTypes.add(param.getClass());
            }
        }
        List searchMethods;
        if (pagedFill)
            searchMethods = pagedFillMethods;
        else
            searchMethods = fillMethods;

        if (searchMethods != null)
        {
            Iterator iter = searchMethods.iterator();
            while(iter.hasNext())
            {
                FillMethod fm = (FillMethod)iter.next();
                if (argumentsMatch(fm.getArgTypes(), incomingArgTypes))
                {
                    // Two configured fill methods that both accept the same incoming types would
                    // make the choice ambiguous, so the request fails with 10549 instead of the
                    // first match being picked.
                    if (fillMethod != null)
                    {
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10549, new Object[] { incomingArgTypes, fm, fillMethod } );
                        throw aex;
                    }
                    fillMethod = fm;
                }
            }
        }
        return fillMethod;
    }
    
    //--------------------------------------------------------------------------
    //
    // Private Methods - Invoke operations
    //
    //--------------------------------------------------------------------------

   /**
     * Invokes the configured sync method with the list of changes.
     * @throws IllegalArgumentException if invoked with arguments that are not
     *      recognized.
     * @throws IllegalAccessException if the sync method is not accessible.
     * @throws InvocationTargetException if syncMethod invocation causes an exception.
     */
    protected synchronized void invokeSyncOperation(Object assemblerObj, List changeList)
    throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        // A sync path with no sync method fails with 10501. This includes an assembler that does
        // not implement Assembler and has no sync method configured.
        if (syncMethod == null)
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10501, new Object[] { getDestination().getId() });
            throw aex;
        }
        syncMethod.invoke(assemblerObj, new Object[] { changeList });
    }

    /**
     * Returns a Map that contains the identity information retrieved from the result of
     * the sync, update or create operation.
     *
     * @param item The item containing the identity information.
     *
     * @return A Map containing the identity information for the item supplied.
     */
    protected Map getIdentityFromItem(Object item)
    {
        return ItemIdentity.getIdentityFor(item, dataDestination);
    }


    /**
     * A utility method for building a sync failure error message based on a
     * DataSyncException.  The server object is wrapped and the referenced ids
     * are added if the destination needs them.
     *
     * @param syncError the DataSyncException thrown for an incorrect version.
     * @param co the ChangeObject from the ChangeObjectList for the
     * incorrect version
     */
    protected ErrorMessage buildSyncErrorMessage(DataSyncException syncError,
                                               ChangeObject co)
    {
        // Check if we need the Externalizable objects sent to the client.
        boolean needsSerializationDescriptor = dataDestination.getNeedsSerializationDescriptor();
        boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();

        Message msg = co.getMessage();
        Object serverObject = syncError.getServerObject();
        PropertySpecifier ps = dataDestination.getOperationPropertySpecifier((DataMessage)msg);
        if (needsSerializationDescriptor && serverObject != null)
            syncError.setServerObject(dataDestination.wrapItem(serverObject, ps));
        ErrorMessage errMsg = syncError.createErrorMessage();
        errMsg.setCorrelationId(msg.getMessageId());
        errMsg.setDestination(msg.getDestination());

        if (needsReferencedIds && serverObject != null)
            errMsg.setHeader("referencedIds",
                                    dataDestination.getReferencedIds(serverObject, ps));
        return errMsg;
    }

    /**
     * Returns the assembler object.  This is the object that contains the
     * methods that are to be invoked.
     *
     * @return The assembler object.
     */
    protected Object getAssemblerObject()
    {
    	Object assemblerObj = dataDestination.getFactoryInstance().lookup();
        // A FlexComponent assembler is started lazily, and only after the adapter itself has
        // started.
        if (assemblerObj != null && isStarted())
        {
            if (assemblerObj instanceof FlexComponent)
            {
               FlexComponent flexComponent = (FlexComponent)assemblerObj;
               if (!flexComponent.isStarted())
                    flexComponent.start();
            }
        }
        return assemblerObj;
    }

    /**
     * Returns the identity object (String or Map) containing the identity
     * from the message supplied.
     *
     * @param message The message containing the identity.
     *
     * @return The identity of the message.
     */
    protected Object getIdentityFromMessage(DataMessage message)
    {
        Object uid = null;
        try
        {
            Map identityMap = message.getIdentity();
            // A composite identity with more than one property is returned as the whole map. A
            // single-property identity is reduced to its bare value.
            if (identityMap.size() > 1)
                uid = identityMap;
            else
            {
                uid = identityMap.get(dataDestination.getMetadataSettings().getIdentityPropertyNames().get(0).toString());
            }
        }
        catch (Exception e)
        {
            // no usable identity; the uid stays null and is reported by the caller.
        }
        return uid;
    }

    /**
     * Returns the log category used by this adapter.
     *
     * @return the logging category.
     */
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }

    /**
     * Creates and registers the <code>JavaAdapterControl</code> for this adapter.
     *
     * @param destination the associated destination with this adapter and this instance.
     */
    protected void setupAdapterControl(Destination destination)
    {
        controller = new JavaAdapterControl(this, destination.getControl());
        controller.register();
        setControl(controller);
    }

    private void allowMethodProperties(ConfigMap sub)
    {
        sub.allowProperty("params");
        sub.allowProperty("get-method");
        sub.allowProperty("auto-refresh");
        sub.allowProperty("ordered");
        sub.allowProperty("fill-contains-method");
        sub.allowProperty("name"); 
    }

    private List invokeBatchOperation(List batchedMessages, Object assemblerObject, Map commonHeaders,
                                      long timestamp, Object clientId)
    {
        List syncMessages =  new ArrayList();
        List ucmsgs = new ArrayList();
        List result;

        // The per-item Assembler calls are used only when no sync method is configured. A
        // configured sync method takes precedence even if the assembler implements Assembler.
        if (syncMethod == null && assemblerObject instanceof Assembler)
        {
            // Assembler implementation - each operation is invoked on the assembler.
            result = invokeAssemblerSync(batchedMessages, (Assembler)assemblerObject, commonHeaders, timestamp, clientId, ucmsgs);
        }
        else
        {
            // Sync method implementation - changes are collected and passed to the sync method.
            result = new ArrayList();
    
            for (Iterator iter = batchedMessages.iterator(); iter.hasNext();)
            {
                Object o = iter.next();            
                // Null entries in a batch are skipped as no-ops. In the Assembler path a null
                // entry would fail on getDestination.
                if (o == null) //NOOP
                    continue;
    
                DataMessage m = (DataMessage)o;
                // Batch-wide headers replace each message's own headers. The batch timestamp and
                // client id are filled in only where the message lacks them.
                if (commonHeaders != null)
                    m.setHeaders(commonHeaders);
                if (m.getTimestamp() == 0)
                    m.setTimestamp(timestamp);
                if (m.getClientId() == null)
                    m.setClientId(clientId);
    
                switch (m.getOperation())
                {
                    case 0:
                    case 3:
                    case 4:
                    case 11:
                        syncMessages.add(m);
                        break;
                    case 5:
                        // A nested batch is processed recursively with its own headers. Its result
                        // list, or null, is added as a single element.
                        result.add(invokeBatchOperation((List)m.getBody(), assemblerObject, m.getHeaders(), timestamp, clientId));
                        break;
                    case 17:
                        ucmsgs.add(m);
                        break;
                    default:
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10504, new Object[] { Integer.valueOf(m.getOperation()) } );
                        throw aex;
                }
            }
            // Creates, updates and deletes are collected and passed to the sync method once, after
            // the whole batch has been scanned. Update-collection messages are held back in
            // ucmsgs.
            if (syncMessages.size() > 0)
                result.addAll(preprocessSyncOperation(syncMessages, assemblerObject));
        }

        // If there were no errors in the batch, add the updateCollection results
        if (ucmsgs.size() > 0)
        {
            boolean resultContainsError = false;
            if (result != null)
            {
                for (Iterator iter = result.iterator(); iter.hasNext();)
                {
                    if (iter.next() instanceof ErrorMessage)
                    {
                        resultContainsError = true;
                        break;
                    }
                }
            }
            if (resultContainsError == false)
            {
                if (result == null)
                    result = new ArrayList();
                result.addAll(ucmsgs);
            }
        }

        // An empty result becomes null. The recursive case 5 therefore adds a null element for a
        // nested batch that produced nothing.
        return (result.size() > 0 ? result : null);
    }

    // Messages are processed in batch order; processing stops at the first failing message.
    private List invokeAssemblerSync(List batchedMessages, Assembler assembler, Map commonHeaders,
                                     long timestamp, Object clientId, List ucmsgs)
    {
        ArrayList result = new ArrayList(batchedMessages.size());
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();

        for (Iterator iter = batchedMessages.iterator(); iter.hasNext();)
        {
            Throwable assemblerError = null;
            Object o = iter.next();
            DataMessage m = (DataMessage)o;
            // The error destination starts as the message's own destination. A failed
            // update-collection replaces it with the parent destination id, so the error is
            // reported against the parent.
            String errorDestination = m.getDestination(); // Update collection changes the error destination
            // The transaction's current message is set for each item and cleared after the loop.
            // It is not cleared when an exception leaves the loop.
            dtx.setCurrentMessage(m);

            if (commonHeaders != null)
                m.setHeaders(commonHeaders);
            if (m.getTimestamp() == 0)
                m.setTimestamp(timestamp);
            if (m.getClientId() == null)
                m.setClientId(clientId);
            
            try
            {
                switch (m.getOperation())
                {
                    case 0:
                    case 11:
                        result.add(doCreateItem(assembler, m));
                        break;
                    case 4:
                        result.add(doDeleteItem(assembler, m));
                        break;
                    case 3:
                        result.add(doUpdateItem(assembler, m));
                        break;
                    case 17:
                        try
                        {
                            ucmsgs.add(doUpdateCollection(assembler, (UpdateCollectionMessage)m, batchedMessages, dtx));
                        }
                        catch (UpdateCollectionException e)
                        {
                            errorDestination = e.getParentDestinationId();
                            // The cause of an UpdateCollectionException is always the
                            // RuntimeException wrapped in doUpdateCollection, so this cast holds.
                            throw (RuntimeException)e.getCause();
                        }
                        break;
                    default:
                        AdapterException aex = new AdapterException();
                        aex.setMessage(10504, new Object[] { Integer.valueOf(m.getOperation()) } );
                        throw aex;
                }
            }
            catch (DataSyncException e)
            {
                // Check if we need the Externalizable objects sent to the client.
                boolean needSerializationDescriptor = dataDestination.getNeedsSerializationDescriptor();
                boolean needsReferencedIds = dataDestination.getNeedsReferencedIds();
                if (e.getConflictCause() == null)
                    e.setConflictCause(m);

                PropertySpecifier ps = dataDestination.getOperationPropertySpecifier(m);
                Object serverObject = e.getServerObject();
                if (needSerializationDescriptor && serverObject  != null)
                    e.setServerObject(dataDestination.wrapItem(serverObject, ps));
                ErrorMessage errMsg = e.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                errMsg.setDestination(errorDestination);
                if (needsReferencedIds && serverObject != null)
                {
                    errMsg.setHeader("referencedIds",
                                            dataDestination.getReferencedIds(serverObject, ps));
                }

                result.add(errMsg);
                if (Log.isDebug())
                {
                    Log.getLogger(LOG_CATEGORY).debug("DataSyncException processing message: " + m + StringUtils.NEWLINE
                                    + "   exception: " + ExceptionUtil.toString(e));   // use toString not exc.getMessage
                }
                // A conflict is reported as an ErrorMessage and stops the batch. Items already
                // processed keep their results, and later items are not attempted.
                break;
            }
            catch (flex.messaging.security.SecurityException e)
            {
                if (e.getFailingMessage() == null)
                    e.setFailingMessage(m);
                ErrorMessage errMsg = e.createErrorMessage();
                errMsg.setCorrelationId(m.getMessageId());
                result.add(errMsg);
                break;
            }
            catch (MessageException e)
            {
                // Pass along all other message exceptions.
                throw e;
            }
            catch (RuntimeException e)
            {
                assemblerError = e;
                break;
            }
            finally
            {
                // If an assembler create/delete/update method threw an exception that is not a recognized
                // framework exception - i.e. not a SecurityException or DataSyncException, we
                // need to wrap it and return a new ErrorMessage.
                if (assemblerError != null)
                {
                    if (Log.isDebug())
                    {
                        Log.getLogger(LOG_CATEGORY).debug("Exception during processing of message: " + m + StringUtils.NEWLINE
                                   + ExceptionUtil.toString(assemblerError));
                    }

                    ErrorMessage msg = new ErrorMessage();
                    msg.faultString = assemblerError.toString();
                    msg.setCorrelationId(m.getMessageId());
                    msg.setDestination(errorDestination);
                    result.add(msg);
                }
            }
        }
        dtx.setCurrentMessage(null);

        return (result.size() > 0 ? result : null);
    }

    /**
     * Execution of a create operation.
     *
     * @param assembler The destination assembler object.
     * @param m The message containing the create operation.
     *
     * @return The message, with the identity of the created item set.
     */
    protected DataMessage doCreateItem(Assembler assembler, DataMessage m)
    {
        constraintManager.assertCreateAuthorization(m);
        Object itemToCreate = dataDestination.getTypedItem(m.getBody(), typeMarshaller);
        if (!hasCheckedIncomingType)
            checkIncomingType(itemToCreate);
        
        if (Log.isDebug())
        {
            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("Before ").append(getDestination().getId()).append(".").
            append("createItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(itemToCreate, dataDestination, 1)).
            append(")").toString());
        }
        assembler.createItem(itemToCreate);

        //the assembler may have assigned the identity, so read it back from the item
        Map identityMap = getIdentityFromItem(itemToCreate);
        m.setIdentity(identityMap);
        Object messageBody = m.getBody();
        //Update cache for ASObject (ie non-Object types)
        if (messageBody instanceof AbstractProxy)
        {
            Object passedInObject = ((AbstractProxy)messageBody).getDefaultInstance();
            // When the client sent an ASObject and the typed item is a different object, the new
            // identity is also registered on the ASObject so the sequence cache can find it.
            if ((passedInObject != itemToCreate) && passedInObject instanceof ASObject)
            {
                dataDestination.getSequenceManager().setIdentityForInstance(passedInObject, identityMap);
            }
        }

        if (Log.isDebug())
        {
            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("After ").append(getDestination().getId()).append(".").
            append("createItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(itemToCreate, dataDestination, 1)).
            append(")").toString());
        }
        return m;
    }

    /**
     * Execution of an update operation.
     *
     * @param assembler The destination assembler object.
     * @param m The message containing the update operation.
     *
     * @return The message.
     */
    protected DataMessage doUpdateItem(Assembler assembler, DataMessage m)
    {
        constraintManager.assertUpdateAuthorization(m);

        Object[] updateArtifacts = DataService.getUpdateBody(m);

        Object changesObj = updateArtifacts[0];
        List changes = changesObj == null ? null : this.getParamsFromClientArray(changesObj);
        // An update whose change list is empty is returned without calling the assembler. A null
        // change list means all properties and is still passed on.
        if (changes != null && changes.size() == 0)  // Ignore zero changes updates.
            return m;

        if (changes != null)
        {
            MetadataSettings mds = dataDestination.getMetadataSettings();
            for (Iterator iterator = changes.iterator(); iterator.hasNext();)
            {
                Object o = iterator.next();
                // Changes to an identity property are only logged as errors. The update still
                // proceeds.
                if ((o instanceof String) && (mds.isIdentityProperty((String) o)))
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY)
                            .error("Attempting to update a UID property '" + o +  "' which is not supported.");
                }
            }
        }

        Object prevItem = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
        Object newItem = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);
        if (!hasCheckedIncomingType)
            checkIncomingType(newItem);
        // The property specifier is computed only when debug logging is on, because it is used
        // only in the log lines.
        PropertySpecifier ps = null;
        if (Log.isDebug())
        {
            ps = dataDestination.getOperationPropertySpecifier(m);
            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("Before ").append(getDestination().getId()).append(".").
            append("updateItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(newItem, dataDestination, 1, ps)).
            append(", ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(prevItem, dataDestination, 1, ps)).
            append(", ").append(changes).append(")").toString());
        }
        assembler.updateItem(newItem, prevItem, changes);

        if (Log.isDebug())
        {
            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("After ").append(getDestination().getId()).append(".").
            append("updateItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(newItem, dataDestination, 1, ps)).
            append(", ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(prevItem, dataDestination, 1, ps)).
            append(", ").append(changes).append(")").toString());
        }

        // The changes are written back as an array, so a List sent by the client comes back as an
        // array.
        DataService.setUpdateBody(m, 0, changes == null ? null : changes.toArray());
        return m;
    }

    /**
     * Execution of a delete operation.
     *
     * @param assembler The destination assembler object.
     * @param m The message containing the delete operation.
     *
     * @return The message, with the identity of the deleted item set.
     */
    protected DataMessage doDeleteItem(Assembler assembler, DataMessage m)
    {
        constraintManager.assertDeleteAuthorization(m);
        Object item = dataDestination.getTypedItem(m.getBody(), typeMarshaller);
        if (Log.isDebug())
        {
            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
            append("deleteItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(item, dataDestination, 1)).
            append(")").toString());
        }
        assembler.deleteItem(item);
        Map identityMap = getIdentityFromItem(item);
        m.setIdentity(identityMap);
        return m;
    }
    
    /**
     * Execution of a updateCollection operation.
     *
     * @param assembler The destination assembler object.
     * @param m The message containing the updateCollection operation.
     * @param currentBatch The batch of messages being processed.
     * @param dtx The current data service transaction.
     *
     * @throws UpdateCollectionException if updating an associated collection failed.
     */
    protected DataMessage doUpdateCollection(Assembler assembler, UpdateCollectionMessage m, List currentBatch, DataServiceTransaction dtx)
    {
        constraintManager.assertReadAuthorization(m);
        Object collectionId = m.getCollectionId();
        if (collectionId instanceof Map)
        {
            // This identity will contain an element with 'prop' - the property in the parent destination
            // which references this nested collection - and 'parent' - the parent destination id
            Map assocCollectionId = (Map)collectionId;

            Object parentId = assocCollectionId.get("id");
            String parentDestinationName = (String)assocCollectionId.get("parent");
            DataDestination parentDestination = dataDestination.getDestination(parentDestinationName);
            Map parentIdentity;
            JavaAdapter parentAdapter = ((JavaAdapter)parentDestination.getAdapter());
            
            // A String parent id is the message id of a create earlier in the same batch. It is
            // replaced in the collection id with the identity that the create produced.
            if (parentId instanceof String) // Nested create operation - messageId
            {
                // Get the id from the create that the collection update references
                parentIdentity = parentAdapter.findNewObjectsId((String)parentId, currentBatch);
                // Replace the newObjectsId with the finally created object's id
                assocCollectionId.put("id", parentIdentity);
            }
            else
                parentIdentity = (Map)parentId;

            try
            {
                // Look up the parent item through the transaction.
                Object parentItem = dtx.getItem(parentDestination.getId(), parentIdentity, null);
                String propName = (String)assocCollectionId.get("prop");
                AssociationSetting assoc = parentDestination.getItemDestination(parentItem).getAssociation(propName); 
                if (assoc == null)
                {
                    DataServiceException dse = new DataServiceException();
                    dse.setMessage(10182, new Object[] { parentDestinationName, propName });
                    throw dse;
                }
                UpdateCollectionChanges ucc = new UpdateCollectionChanges(m, dtx, dataDestination, currentBatch);
                ((Assembler)parentAdapter.getAssemblerObject()).updateCollectionProperty(parentIdentity, propName, ucc);
            }
            catch (RuntimeException rte)
            {
                // Rethrow exceptions with the parent destination's id so
                // the error message is reported against the parent destination.
                UpdateCollectionException uce = new UpdateCollectionException(rte);
                uce.setParentDestinationId(parentDestinationName);
                throw uce;
            }
        }
        else if (collectionId instanceof Object[])
        {
            Object rangesObj = m.getBody();
            // The ranges body may arrive as a List or as an array, and it is normalized to an
            // array.
            if (rangesObj instanceof List) // convert a List body back to an array
                rangesObj = ((List)rangesObj).toArray();
            
            Object[] ranges = (Object[])rangesObj;        
            for (int i = 0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
                for (int j = 0; j < range.identities.length; j++)
                {
                    Object identityObj = range.identities[j];
                    Map identity;
                    if (identityObj instanceof String)
                        identity = findNewObjectsId((String)identityObj, currentBatch);
                    else
                        identity = (Map)identityObj;

                    List fillParams = Arrays.asList((Object[])collectionId);
                    if (range.updateType == UpdateCollectionChanges.INSERT_INTO_COLLECTION)
                    {
                        // Inserted identities go into consecutive positions from the range start.
                        // For example, a range at position 5 with three identities adds them at 5,
                        // 6 and 7.
                        int pos = range.position + j;
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
                            append("addItemToFill (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(fillParams, null, 1)).
                            append(",").append(pos).append(",").append(DataDestination.itemToString(identity, null, 0)).
                            append(")").toString());
                        }
                        assembler.addItemToFill(fillParams, pos, identity);
                    }
                    else // DELETE
                    {
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
                            append("removeItemFromFill (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(fillParams, null, 1)).
                            append(",").append(range.position).append(",").append(DataDestination.itemToString(identity, null, 0)).
                            append(")").toString());
                        }
                        // Every identity in a delete range is removed at the same range position,
                        // because each removal shifts the remaining items down.
                        assembler.removeItemFromFill(fillParams, range.position, identity);
                    }
                }
            }
        }
        return m;
    }

    // New object's id is obtained first from current batch - second
    // from the DataService.
    private Map findNewObjectsId(String messageId, List currentBatch)
    {
        DataMessage dmsg = findCreateDataMessage(messageId, currentBatch);
        if (dmsg != null)
            return getIdentityFromItem(dmsg.unwrapBody()); // Nested create operation
        else
        {
            if (Log.isError())
                Log.getLogger(this.LOG_CATEGORY).error("Can't find create message for newly created item with message id: " + messageId + " for destination: " + dataDestination.getId());
            return null;
        }
    }
    
    private DataMessage findCreateDataMessage(String messageId, List currentBatch)
    {
        for (int i = 0; i < currentBatch.size(); i++)
        {
            Object o = currentBatch.get(i);
            if (o instanceof DataMessage)
            {
                DataMessage m = (DataMessage)o;
                // Both operation 0 and operation 11 count as creates here, the same as in the
                // create branch of invokeAssemblerSync.
                if ((m.getOperation() == 0 ||
                     m.getOperation() == 11) && 
                    m.getMessageId().equals(messageId))
                {
                    return m;
                }
            }
        }
        // If the create is not in this batch, the lookup falls back to the creates currently
        // tracked by DataService.
        return DataService.findCurrentCreateDataMessage(messageId);
    }

    private JavaAdapterMethodFactory getMethodFactory()
    {
    	Class assemblerClass = dataDestination.getFactoryInstance().getInstanceClass();
    	// A factory whose instance class is not yet known leaves methodFactory unchanged, and that
    	// may be null. When the class changes, the factory is repointed but the generated methods
    	// are not rebuilt.
    	if (assemblerClass != null)
    	{
	        if (methodFactory == null)
	        {
	            initMethodFactory(assemblerClass);
	        }
	        else
	        {
	            if (methodFactory.getAssemblerClass() != assemblerClass)
	            {
	                methodFactory.setAssemblerClass(assemblerClass);
	            }
	        }
        }
        return methodFactory;
    }

    /**
     * Executes a synchronize operation on all of the ChangeObjects in the ChangeObjectList.
     *
     * @param incomingMessages The incoming sync messages
     * @param assemblerObj The Destination assembler object.
     *
     * @return The result of the sync operation.
     */
    private List preprocessSyncOperation(List incomingMessages, Object assemblerObj)
    {
        try
        {
            ChangeObjectList changeList = new ChangeObjectList();
            ChangeObjectImpl invalidChange = null;

            RuntimeException e = null;
            for (Iterator iter = incomingMessages.iterator(); iter.hasNext();)
            {
                // All change objects are validated before anything is sent to the sync method. The
                // first check that fails stops the scan.
                DataMessage message = (DataMessage) iter.next();
                ChangeObjectImpl co = new ChangeObjectImpl(message);
                co.setObjectId(getIdentityFromMessage(message));

                try
                {
                    if (co.isCreate())
                    {
                        constraintManager.assertCreateAuthorization(message);
                    }
                    else if (co.isUpdate())
                    {
                        constraintManager.assertUpdateAuthorization(message);
                        if (co.getObjectId() == null)
                        { 
                            e = new AdapterException();
                            ((MessageException) e).setMessage(10505);
                        }
                    }
                    else if (co.isDelete())
                    {
                        constraintManager.assertDeleteAuthorization(message);
                        if (co.getObjectId() == null)
                        { 
                            e = new AdapterException();
                            ((MessageException) e).setMessage(10503);
                        }
                    }
                    else
                    { 
                        e = new AdapterException();
                        ((MessageException) e).setMessage(10504, new Object[] { Integer.valueOf(message.getOperation()) } );
                    }
                }
                catch (flex.messaging.security.SecurityException se)
                {
                    e = se;
                }


                // only prepare the change if no check has failed so far.
                if (e == null)
                { 
                    if (co.isCreate())
                    {
                        co.setNewVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));
                        if (!hasCheckedIncomingType)
                            checkIncomingType(co.getNewVersion());
                        if (Log.isDebug())
                        {
                             Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("Before ").append(getDestination().getId()).append(".").
                             append("createItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getNewVersion(), dataDestination, 1)).
                             append(")").toString());
                        }
                    }
                    else if (co.isUpdate())
                    {
                        Object[] updateArtifacts = DataService.getUpdateBody(message);
                        prepareUpdateOperation(message, co, updateArtifacts);
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("Before ").append(getDestination().getId()).append(".").
                            append("updateItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getNewVersion(), dataDestination, 1)).
                            append(", ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1)).
                            append(", ").append(co.getChanges() == null ? "null" : Arrays.asList(co.getChanges()).toString()).append(")").toString());
                        }
                    }
                    else if (co.isDelete())
                    {
                        co.setPreviousVersion(dataDestination.getTypedItem(message.getBody(), typeMarshaller));
                        if (Log.isDebug())
                        {
                            Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append(getDestination().getId()).append(".").
                            append("deleteItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1)).
                            append(")").toString());
                        }
                    }
                    changeList.add(co);
                }
                else
                {
                    // If we're in a userTransaction we will throw the exception out -- it will be caught in the
                    // outer catch statement.
                    if (DataServiceTransaction.getCurrentUserTransaction() != null)
                        throw e;
                    else // Just make the failure a failed changeObject.
                    {
                        invalidChange = co;
                        break; // Quit processing the current list of ChangeObjects.
                    }
                }

            } // end for iterator

            Throwable assemblerError = null;
            try
            {
                try
                {
                    changeList.setWriteLock(true);
                    // The change list is write-locked while the sync method runs and is unlocked
                    // again even if the sync fails.
                    if (changeList.size() > 0) // Don't invoke the sync method for an empty change list.
                        invokeSyncOperation(assemblerObj, changeList);
                }
                catch (flex.messaging.security.SecurityException se)
                {
                    assemblerError = se;
                }
                catch (DataSyncException se)
                {
                    assemblerError = se;
                }
                catch (InvocationTargetException exc) // We want the inner exception
                {
                    assemblerError = exc.getCause();
                }
                catch (IllegalAccessException exc)
                {
                    // IllegalAccessException normally has no cause, so assemblerError may stay
                    // null and the failure then goes unreported.
                    assemblerError = exc.getCause();
                }
            }
            finally
            {
                changeList.setWriteLock(false);
            }
            Throwable syncError;
            if (assemblerError != null)
            {
                if (Log.isDebug())
                {
                    Log.getLogger(LOG_CATEGORY).debug("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE
                                + ExceptionUtil.toString(assemblerError));
                }

                syncError = assemblerError;
            } 
            else if (e != null) // Add the invalidChange back to the change list -- it will be routed thru postprocessing and result in an error.
            {
                // The invalid change is added last, after the sync. postprocessSyncOperation sees
                // it with status 0 and turns it into the error result.
                changeList.add(invalidChange);
                syncError = e;
            }
            else
            {
                syncError = null;
            }

            List outgoingMessages = postprocessSyncOperation(changeList, syncError, assemblerObj);
            return outgoingMessages;
        }
        catch (MessageException messageException)
        {
            throw messageException;
        }
        catch (Exception e)
        {
            AdapterException aex = new AdapterException();

            // Throw for the lead destination in the batch.
            String destination = null;
            if (incomingMessages.size() > 0)
            {
                Message msg = (Message)incomingMessages.get(0);
                destination = msg.getDestination();
            }
            if (e.getMessage() != null)
                aex.setMessage(10500, new Object[] { destination, e.getMessage()});
            else
                aex.setMessage(10500, new Object[] { destination, e.toString()});
            if (Log.isDebug())
            {
                Log.getLogger(LOG_CATEGORY).debug("Exception during sync of: " + assemblerObj.getClass() + StringUtils.NEWLINE
                            + ExceptionUtil.toString(e));
            }
            aex.setRootCause(e);
            throw aex;
        }
    }

    private void checkIncomingType(Object type)
    {
        // The warning is given at most once for the whole class, because the flag is static. It
        // also needs a fill or get to have returned something strongly typed first.
        if (!hasCheckedIncomingType && hasReturnedAnything && !hasReturnedWeakTypes && (type instanceof Map))
        {
            if (Log.isWarn())
                Log.getLogger(LOG_CATEGORY).warn("Your sync, create, or update method is being called " +
                        "with a weak typed object (flex.messaging.io.amf.ASObject - a subclass of java.util.Map)" + 
                        " even though you did not return a weak type from your get/fill method.  To use strong " + 
                        "types on both client and server make sure you 1) define actionscript classes for your " + 
                        "java classes, 2) mark your actionscript classes with RemoteClass metadata, and 3) make sure " + 
                        "your actionscript class is referenced by code linked into your application.  If you do want " + 
                        "to use only weak types on the client and you have no associations you might consider " + 
                        "setting an item-class in the destination to have the server convert the Map to your class " + 
                        "automatically.");
            
            hasCheckedIncomingType = true;
        }
        else if (hasReturnedAnything)
        {
            hasCheckedIncomingType = true;
        }
    }

    /**
     * Post-processes the results of a synchronize operation for a single
     * (batched) message.
     *
     * @param changeList the ChangeObjectList from the sync operation.
     * @param syncError the exception that triggered a failure, null, or
     * a MessageException of another type e.g., a SecurityException.
     * @param assemblerObj the assembler object, used for the warning message.
     *
     * @return the processed changeList
     */
    private List postprocessSyncOperation(List changeList, Throwable syncError, Object assemblerObj)
    {
        List resultList = new ArrayList();

        for (Iterator iter = changeList.iterator(); iter.hasNext(); )
        {
            ChangeObjectImpl co = (ChangeObjectImpl) iter.next();
            // Status 1 is treated as success, status 0 as unprocessed, and status 3 or 4 as a
            // conflict carrying the server version. Any other value is a failure with the change's
            // own error message.
            if (co.getStatus() == 1)
            {
                Message outputMessage = null;
                // A DataSyncException is turned into an error only for the change whose message id
                // matches its conflict cause. syncError is then cleared so the same conflict is
                // not reported twice.
                if (syncError != null && syncError instanceof DataSyncException)
                {
                    DataSyncException ds = (DataSyncException) syncError;
                    if (ds.getConflictCause().getMessageId().equals(co.getMessage().getMessageId()))
                    {
                        outputMessage = buildSyncErrorMessage((DataSyncException) syncError, co);
                        syncError = null; // this one was handled -- don't process below too.
                    }
                }

                if (outputMessage == null)
                {
                    outputMessage = co.getMessage();
                    if (co.getNewVersion() != null)
                    {
                        if (co.isCreate())
                        {
                            outputMessage.setBody(dataDestination.wrapItem(co.getNewVersion(),
                                                                    dataDestination.getSequenceManager().getIncludeAllSpecifier()));
                            Map identityMap = getIdentityFromItem(co.getNewVersion());
                            ((DataMessage)outputMessage).setIdentity(identityMap);

                            if (Log.isDebug())
                            {
                                Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("After ").append(getDestination().getId()).append(".").
                                append("createItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getNewVersion(), dataDestination, 1)).
                                append(")").toString());
                            }
                        }
                        else if (co.isUpdate())
                        {
                            // For updates, wrap only the changed properties, or all of them if no changes are listed.
                            PropertySpecifier ps;
                            // A null change list means all properties changed. For example, only
                            // the listed properties are wrapped when the client sent
                            // ["name","price"].
                            if (co.getChanges() == null)
                                ps = dataDestination.getSequenceManager().getIncludeAllSpecifier();
                            else
                                ps = PropertySpecifier.getPropertySpecifier(dataDestination, Arrays.asList(co.getChanges()), true);

                            DataService.setUpdateBody((DataMessage)outputMessage, 2, dataDestination.wrapItem(co.getNewVersion(), ps));
                            DataService.setUpdateBody((DataMessage)outputMessage, 1, dataDestination.wrapItem(co.getPreviousVersion(), ps));
                            if (Log.isDebug())
                            {
                                Log.getLogger(LOG_CATEGORY).debug(new StringBuilder().append("After ").append(getDestination().getId()).append(".").
                                append("updateItem (").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getNewVersion(), dataDestination, 1)).
                                append(", ").append(StringUtils.NEWLINE).append(DataDestination.itemToString(co.getPreviousVersion(), dataDestination, 1)).
                                append(", ").append(co.getChanges() == null ? "null" : Arrays.asList(co.getChanges()).toString()).append(")").toString());
                            }
                        }
                    }
                }
                resultList.add(outputMessage);
            }
            else if (co.getStatus() != 0) // processed but not successful
            {
                if (co.getStatus() == 3 || co.getStatus() == 4)
                {
                    DataSyncException syncExc = new DataSyncException(co, co.getServerVersion());
                    ErrorMessage errMsg = buildSyncErrorMessage(syncExc, co);
                    resultList.add(errMsg);
                }
                else
                {
                    resultList.add(co.createErrorMessage());
                }
            }
            else if (syncError == null) // The sync operation didn't process any ChangeObjects, output a warning.
            {
                if (Log.isWarn())
                {
                    if (assemblerObj != null && syncMethod != null)
                        Log.getLogger(LOG_CATEGORY).warn("Sync method " + assemblerObj.getClass().getName() + "." + syncMethod.getName() +
                                                                                        " Didn't process any changes. No messages will be processed.");
                    else
                        Log.getLogger(LOG_CATEGORY).warn("Adapter class: " + this.getClass() + " didn't process any changes");
                }
            }
            else // Some other sync failure -- a rethrow or a bad parameters failure.
            {
                if (syncError instanceof DataSyncException)
                {
                    ErrorMessage errMsg = buildSyncErrorMessage((DataSyncException) syncError, co);
                    resultList.add(errMsg);
                }
                else if (syncError instanceof flex.messaging.security.SecurityException)
                {
                    ErrorMessage errMsg = ((flex.messaging.security.SecurityException) syncError).createErrorMessage();
                    resultList.add(errMsg);
                }
                else
                {
                    co.fail(syncError.toString());
                    ErrorMessage errMsg = co.createErrorMessage();
                    resultList.add(errMsg);
                }
                syncError = null; // So we don't try to rethrow outside of the loop.
                // A general failure is reported on the first unprocessed change only, and the
                // remaining changes produce no output.
                break; // Only one error result is reported for such a failure.

            }
        }

        // An error that was not attached to any change is rethrown. Non-framework errors are
        // wrapped in a MessageException.
        if (syncError != null)
        {
            if (syncError instanceof MessageException)
                throw (MessageException)syncError;
            else // Non-recognized/fatal errors get thrown to the client.
            {
                throw new MessageException(syncError.getMessage(), syncError);
            }
        }

        return resultList;
    }

    private void prepareUpdateOperation(DataMessage message, ChangeObjectImpl co, Object[] updateArtifacts)
    {
        Object changesObj = updateArtifacts[0];
        // Changes may arrive as a List or as an array, and they are stored on the change object as
        // an array.
        if (changesObj instanceof List)
            changesObj = ((List)changesObj).toArray();

        Object[] changes = (Object[])changesObj;
        co.setChanges(changes);
        Object clientPreviousVersion = dataDestination.getTypedItem(updateArtifacts[1], typeMarshaller);
        Object clientCurrentVersion = dataDestination.getTypedItem(updateArtifacts[2], typeMarshaller);
        if (!hasCheckedIncomingType)
            checkIncomingType(clientCurrentVersion);
        co.setPreviousVersion(clientPreviousVersion);
        co.setNewVersion(clientCurrentVersion);
    }
          
    //--------------------------------------------------------------------------
    //
    // Inner classes for supporting configuration of adapters
    //
    //--------------------------------------------------------------------------

    /**
     * Inner class describing the names (and arguments references)
     * defined within the configuration file that are used for the
     * count, fill and get methods of the assembler.
     *
     */
    public class QueryMethod
    {
        private String name;
        private List argTypes = new ArrayList();
        private Method method;

        /**
         * Returns the name of the current QueryMethod.
         *
         * @return The name of the current QueryMethod.
         */
        public String getName()
        {
            return name;
        }

        /**
         * Set the current name of the current QueryMethod.
         *
         * @param name The name of the QueryMethod.
         */
        public void setName(String name)
        {
            this.name = name;
        }

        /**
         * Returns the list of arguments for the current QueryMethod.
         *
         * @return The list of arguments.
         */
        public List getArgTypes()
        {
            return argTypes;
        }

        /**
         * Sets the list of argments to the current QueryMethod.
         *
         * @param argTypes A list of argument types for the QueryMethod.
         */
        public void setArgTypes(List argTypes)
        {
            this.argTypes = argTypes;
        }

        /**
         * Gets the java Method wrapped by the current QueryMethod.
         *
         * @return The java Method wrapped by the current QueryMethod.
         */
        public Method getMethod()
        {
            return method;
        }

        /**
         * Sets the java Method wrapped by the current QueryMethod.
         *
         * @param method The java Method to wrap.
         */
        public void setMethod(Method method)
        {
            this.method = method;
        }

        public boolean equals(Object o)
        {
            if (o instanceof QueryMethod)
            {
                QueryMethod fm = (QueryMethod)o;
                // Equality uses argumentsMatch, so a null marker or a boxed type counts as equal
                // to any type or to its primitive. hashCode uses only the name, which stays
                // consistent with that.
                return fm.name.equals(name) && argumentsMatch(fm.argTypes, argTypes);
            }
            else
                return false;
        }

        public int hashCode()
        {
            if (name == null)
                return 0;
            else return name.hashCode();
        }
        
        public String toString()
        {
            return "Method definition: " + name + "(" + argTypes + ")" + " -> method: " + method;
        }
    }

    public class GetMethod extends QueryMethod
    {
    }

    public class FillMethod extends QueryMethod
    {
        private Method fillContains;
        private boolean autoRefresh;
        private boolean ordered;

        /**
         * Returns true if this fill should or should not auto feed the destination.
         * @return true if this fill should or should not auto feed the destination
         */
        public boolean isAutoRefresh()
        {
            return autoRefresh;
        }

        /**
         * Sets the autoRefresh property for this fill.
         * @param autoRefresh sets the autorefresh property
         */
        public void setAutoRefresh(boolean autoRefresh)
        {
            this.autoRefresh = autoRefresh;
        }

        /**
         * Returns the fillContains method for this fill or null.
         * @return the fillContains method, or null
         */
        public Method getFillContains()
        {
            return fillContains;
        }

        /**
         * Sets the fillContains method which determines if the fill should execute or not.
         * @param fillContains the fillContains Method.
         */
        public void setFillContains(Method fillContains)
        {
            this.fillContains = fillContains;
        }

        /**
         * Returns true if this fill should execute the fill query after an item has been added or removed.
         *
         * @return true if this fill should always execute the fill query after a changeObjectList
         */
        public boolean isOrdered()
        {
            return ordered;
        }

        /**
         * Sets whether this fill should execute the fill query after an item has been added or removed.
         *
         * @param ordered whether to execute the fill query
         */
        public void setOrdered(boolean ordered)
        {
            this.ordered = ordered;
        }
    }

}
