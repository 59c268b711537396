/*
 * Routes each incoming DataMessage by its operation code, sends it through the inherited
 * MessageService to the destination's adapter, and passes adapter results to the destination's
 * SequenceManager to build the acknowledgement. Most branches run inside a DataServiceTransaction
 * that is committed in a finally block. Operations 5 and 7 carry a batch of messages that
 * serviceTransactedMessage handles in two passes. The first pass records incoming items by
 * identity. The second pass rewraps bodies, resolves lazy association references and splits the
 * batch into adapter calls. In a cluster, sendPeerSyncAndPush forwards applied messages to peer
 * servers, either as one broadcast or per subscribed server, and peers replay them through
 * peerSyncAndPush. Per-service state includes a lazily created server client id, a synchronized
 * message id counter and a lock-guarded flag recording whether computeNeedsReferenceIds has run.
 */
package flex.data;

import flex.data.adapters.JavaAdapter;
import flex.data.config.AssociationSetting;
import flex.data.messages.DataMessage;
import flex.data.messages.DataMessageExt;
import flex.data.messages.PagedMessageExt;
import flex.data.messages.SequencedMessageExt;
import flex.data.messages.UpdateCollectionMessage;
import flex.data.messages.UpdateCollectionMessageExt;
import flex.management.runtime.data.DataServiceControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.MessageBroker;
import flex.messaging.MessageException;
import flex.messaging.cluster.ClusterManager;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.io.ClassAliasRegistry;
import flex.messaging.io.PropertyProxy;
import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.license.LicenseServiceImpl;
import flex.messaging.log.Log;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.MessagePerformanceUtils;
import flex.messaging.services.MessageService;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.ServiceException;
import flex.messaging.services.messaging.RemoteSubscriptionManager;
import flex.messaging.util.ExceptionUtil;
import flex.messaging.util.StringUtils;
import flex.messaging.util.UUIDUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data service is a message service designed for data synchronization. 
 * It routes data messages from clients to the data destinations on the server and keeps the data 
 * on the server and client in sync.
 */

public class DataService extends MessageService
{
    /**
     * Every logger call in this class, and getLogCategory, uses LOG_CATEGORY.
     */
    public static final String LOG_CATEGORY = "Service.Data.General";
    public static final String DETAIL_LOG_CATEGORY = "ServiceDetail.Data.General";
    /**
     * registerClientIdMap reads this header and casts its value to a Map.
     */
    public static final String DEST_CLIENT_IDS_HEADER = "destClientIds";
    /**
     * initialize reads this configuration key and falls back to true when the key is absent.
     */
    public static final String USE_CLUSTER_BROADCAST = "use-cluster-broadcast";

    /**
     * Created and registered in setupServiceControl, then handed to the base class through
     * setControl.
     */
    private DataServiceControl controller;  

    /**
     * Package-visible and true by default; sendPeerSyncAndPush uses it to choose between one
     * cluster broadcast for the whole list and per-message routing.
     */
    boolean useClusterBroadcast = true;

    /**
     * Shut down in stop before the base service stops; other classes in the package reach it
     * through getSmItemCacheCleaner.
     */
    private SMItemCacheCleaner smItemCacheCleaner = new SMItemCacheCleaner();

    /**
     * Guards needsReferenceIdsComputed and the whole of computeNeedsReferenceIds. A reader that
     * goes through the synchronized getter therefore cannot see the flag while per-destination
     * flags are being reset and recomputed.
     */
    private final Object needsReferenceIdsLock = new Object();
    /**
     * Stays false until computeNeedsReferenceIds finishes; setNeedsReferenceIdsComputed can reset
     * it so the graph is computed again.
     */
    private boolean needsReferenceIdsComputed = false;

    /** 
     * Default constructor.  The DataService is not managed.
     */
    public DataService()
    {
        // Delegates with management disabled.
        this(false);
    }

    /** 
     * Constructs a new DataService with the specified management flag.  If the management flag is <c>true</c>
     * this service will register itself for management.  If the flag is <c>false</c>
     * the service will not register for management.  
     * @param enableManagement <c>true</c> to register the servie for management; otherwise <c>false</c>.
     *
     */
    public DataService(boolean enableManagement)
    {   
        // The base class decides whether the service registers for management.
        super(enableManagement);     
    }

    /**
     * Initializes the service with the properties from the server configuration.
     */
    public void initialize(String id, ConfigMap properties)
    {
        // The base class is initialized first, so its configuration is applied even when the early
        // return below is taken.
        super.initialize(id, properties);
        
        // With a null or empty map, useClusterBroadcast keeps its current value, which is true
        // unless a setter changed it.
        if (properties == null || properties.size() == 0)
        {
            //no properties configured - take no action
            return;
        }         
        
        // '<use-cluster-broadcast>' property
        setUseClusterBroadcast(properties.getPropertyAsBoolean(USE_CLUSTER_BROADCAST, true));     
    }
    
    /**
     * Maps four short alias strings to the Ext message class names in the shared registry, so
     * serialized messages that carry these aliases resolve to those classes. start calls this
     * method on every start.
     */
    public static void registerClassAliases()
    {
        ClassAliasRegistry registry = ClassAliasRegistry.getRegistry();
        registry.registerAlias("DSD", DataMessageExt.class.getName());
        registry.registerAlias("DSP", PagedMessageExt.class.getName());
        registry.registerAlias("DSQ", SequencedMessageExt.class.getName());
        registry.registerAlias("DSU", UpdateCollectionMessageExt.class.getName());        
    }
    
    public void start()
    {     
        LicenseServiceImpl.getLicenseService();
        
        // Aliases are registered before super.start, so they are in place before the base service
        // starts.
        registerClassAliases();
        
        super.start();
    
    }

    public void stop()
    {
        // The cache cleaner is stopped before the base stop runs.
        smItemCacheCleaner.stop();
        super.stop();
    }

    /**
     * Creates and returns a data destination object for this service.
     *
     * @param id The id of the destination to create.
     * @return A new DataDestination object.
     */
    public Destination createDestination(String id)
    {
        // A null id is rejected with a ConfigurationException carrying message number 11111.
        if (id == null)
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage(11111, new Object[] {"Destination", "Service"});
            throw ex;
        }   
        // This call checks the global destination namespace and validates the destination id.
        getMessageBroker().isDestinationRegistered(id, getId(), true);       
        // The new destination takes this service's managed flag and a back reference to this
        // service. The broker check above has already validated the id.
        DataDestination destination = new DataDestination();
        destination.setId(id);
        destination.setManaged(isManaged());
        destination.setService(this);
        return destination;
    }

    /**
     * @exclude
     * @FlexComponent
     * @FlexAttribute Adds a destination to the DataService. The destination must be a DataDestination object.
     */
    public void addDestination(Destination destination)
    {
        // The cast throws ClassCastException for any Destination that is not a DataDestination.
        DataDestination dataDestination = (DataDestination)destination;
        super.addDestination(dataDestination);       
    }

    public void setUseClusterBroadcast(boolean ucb)
    {
        useClusterBroadcast = ucb;
    }
    public boolean getUseClusterBroadcast()
    {
        return useClusterBroadcast;
    }
    
    /**
     * @exclude
     * @FlexComponent (method)
     * @FlexGroup General
     * @FlexAttribute (parameters) Broadcast messages from the clients and after they are applied to the backend to peer servers in 
     * a Flex cluster.
     * 
     * @param messages   
     */
    public void sendPeerSyncAndPush(List messages)
    {
        // The cluster manager is fetched once and used by both routing modes below.
        ClusterManager clm = getMessageBroker().getClusterManager();
        // In broadcast mode, one cluster call carries the whole list, and the destination name
        // comes from the first message. The list must therefore be non-empty: get(0) on an empty
        // list throws IndexOutOfBoundsException.
        if(getUseClusterBroadcast())
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Broadcasting messages by batch to peer servers: " + messages);

            DataMessage message = (DataMessage)messages.get(0);
            clm.invokeServiceOperation(getClass().getName(),message.getDestination(),"peerSyncAndPush",
                                       new Object[] {messages});
        }
        else
        {
            // Without cluster broadcast, each message is routed on its own according to its
            // destination's server settings.
            for(int i = 0; i < messages.size(); i++)
            {
                DataMessage message = (DataMessage)messages.get(i);
                DataDestination dest = (DataDestination)getDestination(message);
                // Each message is wrapped in a one-element list because peerSyncAndPush on the
                // receiving side takes a List.
                ArrayList ml = new ArrayList(1);
                ml.add(message);
                
                if(dest.getServerSettings().isBroadcastRoutingMode())
                {
                   if (Log.isDebug())
                     Log.getLogger(LOG_CATEGORY).debug("Broadcasting individual message to peer servers: " + message);

                    clm.invokeServiceOperation(getClass().getName(),message.getDestination(),"peerSyncAndPush",
                                               new Object[] {ml});
                }
                else
                {
                    // In non-broadcast routing mode, only the servers the remote subscription
                    // manager returns for this message receive it, through
                    // peerSyncAndPushOneToPeer. An empty set means no peer call is made.
                    RemoteSubscriptionManager rmgr = dest.getRemoteSubscriptionManager();
                    Set serverAddresses =  rmgr.getSubscriberIds(message,true);
                    
                    if (Log.isDebug())
                        Log.getLogger(LOG_CATEGORY).debug("Sending individual message to subscribed peer servers: " + serverAddresses + " message: " + message);
                    
                    for(Iterator it = serverAddresses.iterator(); it.hasNext(); /**/)
                    {
                       Object remoteAddress = it.next();
                       clm.invokePeerToPeerOperation(getClass().getName(),message.getDestination(),"peerSyncAndPushOneToPeer",
                                new Object[] {message},remoteAddress);
                    }

                }
            }
        }
    }

    /**
     * Called by peer servers to send single messages to this server when cluster broadcast is not used.
     * @exclude
     */
    public void peerSyncAndPushOneToPeer(Message message, Object remoteAddress)
    {
     
        // A peer message that arrives before this service has started is dropped after a debug log
        // line.
        if(!isStarted())
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server before service is started (server-to-server mode).  message: " + message);

            return;
        }
        // The single message is wrapped in a one-element list and handled by the same path as
        // batched peer messages.
        ArrayList l = new ArrayList(1);
        l.add(message);
        peerSyncAndPush(l);            
    }
    
    /**
     * @exclude
     * 
     */
    public void peerSyncAndPush(List messages)
    {
        // Messages that arrive before start are dropped, not queued.
        if(!isStarted())
        {
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server before service is started.  messages: " + messages);

            return;
        }
        
        // The thread's FlexContext is marked as handling a peer message until the finally block
        // resets it, after the transaction commits.
        FlexContext.setMessageFromPeer(true);
        DataServiceTransaction dtx = new DataServiceTransaction(this);
        // The transaction is flagged as a push from a peer, so that commit can tell it apart from
        // client-originated work.
        dtx.setPushFromPeer(true);
        try
        {
            for(int i = 0; i < messages.size(); i++)
            {
                DataMessage message = (DataMessage)messages.get(i);
                DataDestination destination = (DataDestination)getDestination(message);
                
                if (Log.isDebug())
                    Log.getLogger(LOG_CATEGORY).debug("Received message from clustered peer server.  shared-backend=" + destination.isBackendShared() + " message=" + message);

                                
                // If the backend is not shared, this server must apply the change itself. Each
                // message goes to the local adapter as its own batch with transactional=false, so
                // adapter errors are collected in the batch and do not throw. If the backend is
                // shared, the change is already applied: operation 17 messages are recorded as
                // client update collections and all others as processed messages on the
                // transaction.
                if(!destination.isBackendShared())
                {
                    List messagesForAdapter = new ArrayList();
                    messagesForAdapter.add(message);
                    // The peer message's own headers and client id are used for the adapter call.
                    MessageBatch batch = sendBatchToAdapter(messagesForAdapter, message.getHeaders(), message.getClientId(), false, dtx);
                    dtx.addProcessedBatch(batch);
                }
                else
                {
                    if (message.getOperation() == 17)
                    {
                        dtx.addClientUpdateCollection((UpdateCollectionMessage)message);
                    }
                    else
                    {
                        dtx.addProcessedMessage(message);
                    }
                }
            }        	
        }
        finally
        {
            // Commit runs in finally, so messages handled before a failure in the loop are still
            // committed. The peer flag is cleared only after commit.
            dtx.commit();
            FlexContext.setMessageFromPeer(false);
        }
    }
    
    /**
     * Called by peers to request adapter state.
     * @exclude
     * @param destinationId
     * @param requestingAddress
     */
    public void requestAdapterState(String destinationId, Object requestingAddress)
    {
         // Reads the local adapter's state and sends it back to the requesting server through a
         // peer-to-peer call to receiveAdapterState.
         Destination destination = getDestination(destinationId);
         ServiceAdapter adapter = destination.getAdapter();
         Object adapterState = adapter.getAdapterState();
         ClusterManager clm = getMessageBroker().getClusterManager();
         clm.invokePeerToPeerOperation(getClass().getName(),destinationId,"receiveAdapterState",
                                    new Object[] {destinationId, adapterState},requestingAddress);
         
    }
    
    /**
     * Called by peers to send adapter state.
     * @exclude
     * @param destinationId
     * @param adapterState
     * @param senderAddress
     */
    public void receiveAdapterState(String destinationId, Object adapterState, Object senderAddress)
    {
         Destination destination = getDestination(destinationId);
         ServiceAdapter adapter = destination.getAdapter();
         // Replaces the local adapter's state with the state received from the peer.
         adapter.setAdapterState(adapterState);
    }

    /* (non-Javadoc)
     * @see flex.messaging.MessageBroker#routeMessageToService(flex.messaging.messages.Message, flex.messaging.Endpoint)
     */
    public Object serviceMessage(Message message)
    {
        // Any message that is not a DataMessage is rejected with a ServiceException carrying
        // message number 10454.
        if (!(message instanceof DataMessage))
        {    
            ServiceException e = new ServiceException();
            e.setMessage(10454, new Object[] {"Data", "DataMessage"});
            throw e;
        }
        AsyncMessage response = null;
        DataMessage dmsg = (DataMessage)message;
        
        // Operations 8 and 20 are served from the sequence manager without calling the adapter.
        // Read authorization is asserted only when the destination's adapter is a JavaAdapter.
        if ((dmsg.getOperation() == 8) ||
            (dmsg.getOperation() == 20))
        {
            incrementMessageCount(false, message);
            DataDestination dest = (DataDestination)this.getDestination(dmsg);
            ServiceAdapter adapter = dest.getAdapter();
            if (adapter instanceof JavaAdapter)
            {
                JavaAdapter ja = (JavaAdapter)adapter;
                ja.getSecurityConstraintManager().assertReadAuthorization(dmsg);
            }
                            
            response = dest.getSequenceManager().getPageFromSequence(dmsg);
        
        }
        else if ((dmsg.getOperation() == 5) || (dmsg.getOperation() == 7))
        {
            incrementMessageCount(false, message);
            response = serviceTransactedMessage(dmsg);
        }
        else if (dmsg.getOperation() == 2)
        {                              
            // Operation 2: the adapter result is wrapped in a one-element list and passed to
            // manageSequence. A null result yields a plain AcknowledgeMessage and no sequence.
            DataServiceTransaction dtx = new DataServiceTransaction(this);
            try
            {
                registerClientIdMap(dmsg);
                List resultList = new ArrayList(1);
                Object getResult = super.serviceMessage(dmsg);
    
                if (getResult != null)
                {
                    resultList.add(getResult);                   
                    DataDestination dest = (DataDestination) getDestination(dmsg);
                    response = dest.getSequenceManager().manageSequence(dmsg, resultList);
                }
                else
                {
                    response = new AcknowledgeMessage();
                }
            }
            finally
            {
                dtx.commit();
            }
        }
        else 
        {
            // Operation 10 first tries the adapter with operation 2. If that returns null, it
            // switches to operation 0 and sends the message to the adapter. The message's
            // operation is set back to 10 only after the transaction commits normally.
            if (dmsg.getOperation() == 10)
            {
                DataServiceTransaction dtx = new DataServiceTransaction(this); 
                try
                {
                    registerClientIdMap(dmsg); 
                    boolean createFailed = false;
                    List itemList = null;
                    DataDestination dest = (DataDestination)getDestination(dmsg);
                    // The operation field is changed in place, so the adapter sees this message as
                    // operation 2.
                    dmsg.setOperation(2);
                    Object adapterResult = super.serviceMessage(dmsg);
                    if (adapterResult != null)
                    {
                        itemList = new ArrayList();
                        itemList.add(adapterResult);
                    }
                    else
                    {
                        // the item does not exist yet - create it
                        dmsg.setOperation(0);
                        dtx.setRemoveCommiter(false);                  
                        // With firstPass false, fixIncomingDataMessage rewraps the body with the
                        // include-all specifier and resolves its lazy references before the
                        // adapter sees it.
                        fixIncomingDataMessage(dtx, dmsg, false, null);
                        List syncMessageList = (List) super.serviceMessage(dmsg, false);
    
                        // The loop stops at the first ErrorMessage in the adapter's result, and
                        // that error becomes the response.
                        for (int i=0; i < syncMessageList.size() && !createFailed; i++)
                        {
                            Object syncMessage = syncMessageList.get(i);
                            if (syncMessage instanceof ErrorMessage)
                            {
                                createFailed = true;
                                response = (ErrorMessage)syncMessage;
                            }
                        }
                       if (!createFailed)
                        {   
                            // A clustered destination forwards the message to peers after the
                            // sequence is managed. This response is then replaced by the
                            // manageSequence call further down.
                            response = dest.getSequenceManager().manageSequence(dmsg, syncMessageList, dtx);
                            if (dest.isClustered())
                            {
                               ArrayList peerMessages = new ArrayList();
                               peerMessages.add(dmsg);
                               sendPeerSyncAndPush(peerMessages);
                            }

                            dmsg.setOperation(2);
                            itemList = new ArrayList();
                            // The body was wrapped by fixIncomingDataMessage, so it is unwrapped
                            // before being listed as the item for the operation 2 sequence.
                            itemList.add(dmsg.unwrapBody());
                        }
                    }
                    // Whether the item was found or just created, the response is the sequence
                    // built for the single-item list. For example, a null lookup followed by a
                    // successful create gives itemList = [unwrapped body].
                    if (!createFailed)
                           response = dest.getSequenceManager().manageSequence(dmsg, itemList); 
                }
                finally
                {
                    dtx.commit();
                }
                dmsg.setOperation(10);                                                                                               
            }
            else
            {    
                // Operation 1: the message is set as the transaction's current message while the
                // adapter runs, and cleared in finally before commit.
                if (dmsg.getOperation() == 1)
                {
                    DataServiceTransaction dtx = new DataServiceTransaction(this); 
                    try
                    {
                        registerClientIdMap(dmsg);               
                        dtx.setCurrentMessage(dmsg);
                        Collection resultCollection = (Collection) super.serviceMessage(dmsg);
                        // A null collection from the adapter is an error: DataServiceException
                        // 10520 names the item and the destination.
                        if (resultCollection == null)
                        {
                            DataServiceException dse = new DataServiceException();
                            dse.setMessage(10520,
                                    new Object[]{DataDestination.itemToString(dmsg.unwrapBody(), null, 0), dmsg.getDestination()});
                            throw dse;
                        }
                                    
                        DataDestination dest = (DataDestination)getDestination(dmsg);
                        response = dest.getSequenceManager().manageSequence(dmsg, resultCollection);
                    }
                    finally
                    {
                        dtx.setCurrentMessage(null);
                        dtx.commit();
                    }
                }
                else if (dmsg.getOperation() == 21)
                {
                    DataServiceTransaction dtx = new DataServiceTransaction(this); 
                    try
                    {
                        registerClientIdMap(dmsg);  
                        // A single non-null result is wrapped with Collections.singletonList
                        // before manageSequence.
                        Object result = super.serviceMessage(dmsg);
                        
                        Collection resultCollection;	
                        if (result == null)
                        {
                        	//No results is a valid case,  DS should return an empty list rather than a null                       	
                        	resultCollection = Collections.EMPTY_LIST;
                        }
                        else
                        {
                          resultCollection = Collections.singletonList(result);
                        }
                        
                        DataDestination dest = (DataDestination)getDestination(dmsg);                 
                        response = dest.getSequenceManager().manageSequence(dmsg,resultCollection);
                    }
                    finally
                    {
                        dtx.commit();
                    }
                }
                else if (dmsg.getOperation() == 12)
                {
                    // Operation 12: a non-null body that is not a Map must be a Collection or an
                    // array, because getArrayValue throws IllegalArgumentException otherwise. Such
                    // a body is served as operation 1. Any other body, including null, is served
                    // as an operation 2 lookup.
                    DataServiceTransaction dtx = new DataServiceTransaction(this); 
                    try
                    {
                        registerClientIdMap(dmsg);
                        DataDestination dest = (DataDestination)getDestination(dmsg);
                        Object body = dmsg.getBody();
                        if (body != null && !(body instanceof Map))
                        {
                            DataMessage fillMessage = dmsg;                      
                         
                            // Validates that the body is a collection or an array.
                            getArrayValue(body);
                            // fillMessage is the same object as dmsg, so this change is what the
                            // adapter sees; the code sets it back to 12 afterwards.
                            dmsg.setOperation(1);
                            Collection resultCollection = (Collection) super.serviceMessage(fillMessage);
                            response = dest.getSequenceManager().manageSequence(fillMessage,resultCollection);
                                                     
                            dmsg.setOperation(12);
                        }
                        else
                        {
                            // This lookup must find the item. A null result restores operation 12
                            // and then throws a MessageException.
                            dmsg.setOperation(2);
                            List resultList = new ArrayList(1);
                            Object getResult = super.serviceMessage(dmsg);
                            
                            if (getResult == null)
                            {
                            	// The item is expected to exist when resubscribing
                            	dmsg.setOperation(12);
                            	MessageException exc = new MessageException("Unable to get item with id: " + dmsg.getIdentity() + " for destination: " + dest.getId() + " as part of resubscribe");
                            	throw exc;
                            }
                            
                            resultList.add(getResult);
                            response = dest.getSequenceManager().manageSequence(dmsg, resultList);
                            dmsg.setOperation(12);
                        }
                        (((AcknowledgeMessage)response)).setBody(null);
                    }
                    finally
                    {                                           
                        dtx.commit();
                    }
                }
                else if (dmsg.getOperation() == 11)                                                
                {   
                    // Operation 11 runs as operation 0 without a transaction of its own and
                    // without fixIncomingDataMessage. The first ErrorMessage in the adapter result
                    // becomes the response.
                    boolean createFailed = false;
                    dmsg.setOperation(0);
                    List syncMessageList = (List) super.serviceMessage(dmsg);
                    for (int i=0; i < syncMessageList.size() && !createFailed; i++)
                    {
                        Object syncMessage = syncMessageList.get(i);
                        if (syncMessage instanceof ErrorMessage)
                        {
                            createFailed = true;
                            response = (ErrorMessage)syncMessage;
                        }
                    }                
                    if (!createFailed)
                    {
                    	DataDestination dest = (DataDestination)getDestination(dmsg);
                        // The return value of this manageSequence call is not used. The response
                        // comes from the later operation 2 call on the item list.
                        dest.getSequenceManager().manageSequence(dmsg, syncMessageList);
                        if(dest.isClustered())
                        {
                            ArrayList peerMessages = new ArrayList();
                            peerMessages.add(dmsg);
                            sendPeerSyncAndPush(peerMessages);
                        }

                        dmsg.setOperation(2);                          
                        List itemList = new ArrayList();
                        // getBody is used here, not unwrapBody, unlike the operation 10 path.
                        itemList.add(dmsg.getBody());
                        response = dest.getSequenceManager().manageSequence(dmsg, itemList);                       
                        
                        dmsg.setOperation(11);
                    }
                }
                else if (dmsg.getOperation() == 4)
                {
                	// Operation 4: the adapter's sync message list goes to manageSequence, and a
                	// clustered destination then forwards the message to peers.
                	List syncMessageList = (List) super.serviceMessage(dmsg);
                	DataDestination dest = (DataDestination)getDestination(dmsg);
                	response = dest.getSequenceManager().manageSequence(dmsg,syncMessageList);
                	if(dest.isClustered())
                		{
                		   ArrayList peerMessages = new ArrayList();
                		   peerMessages.add(dmsg);
                		   sendPeerSyncAndPush(peerMessages);
                		 }
                	
                }
                else if (dmsg.getOperation() == 9)
                {
                    // Operation 9: the adapter result becomes the acknowledgement body directly
                    // and no sequence is managed.
                    DataServiceTransaction dtx = new DataServiceTransaction(this);
                    try
                    {
                        dtx.setCurrentMessage(dmsg);                
                        response = new AcknowledgeMessage();
                        ((AcknowledgeMessage)response).setBody(super.serviceMessage(dmsg));
                    }
                    finally
                    {
                        dtx.setCurrentMessage(null);
                        dtx.commit();
                    }
                                 }
                else if (dmsg.getOperation() == 18)
                {
                    // Operation 18: the client is unsubscribed only when a sequenceId header is
                    // present. The unwrapped body is passed with the flag false. The reply is a
                    // plain acknowledgement either way.
                    DataDestination dest = (DataDestination)getDestination(dmsg);
                    Integer sequenceId = (Integer)dmsg.getHeader("sequenceId");
                    if (sequenceId != null)
                    {
                        dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId,dmsg.unwrapBody(),false);
                    }
                    response = new  AcknowledgeMessage();
                }
                else if (dmsg.getOperation() == 19)
                {
                    // Operation 19 does the same but casts the body to a Map and passes the flag
                    // true.
                    DataDestination dest = (DataDestination)getDestination(dmsg);
                    Integer sequenceId = (Integer)dmsg.getHeader("sequenceId");
                    if (sequenceId != null)
                    {
                        dest.getSequenceManager().unsubscribeClientFromSequence(dmsg, sequenceId, (Map)dmsg.getBody(), true);
                    }
                    response = new  AcknowledgeMessage();
                }
                else
                {
                     // Any other operation code raises DataServiceException 10504 with that code.
                     DataServiceException dse = new DataServiceException();
                     dse.setMessage(10504, new Object[] {dmsg.getOperation()});
                     throw dse;          
                }
            }
        }

        // Unwrap response body as needed
        if (((AcknowledgeMessage)response).getBody() != null
           && ((AcknowledgeMessage)response).getBody() instanceof List)
        {
            ((AcknowledgeMessage)response).setBody(((List)((AcknowledgeMessage)response).getBody()).toArray()); 
        }

        // Just before this return, a List body on the response was converted to an array, so a
        // body of [a, b] reaches the caller as Object[]{a, b}.
        return response;
    }
    
    /**
     * Registers the client id mapping for the client id of the message. A client id map is sent in DataMessage headers to
     * associate the data services clientId with the destination clientId.
     * 
     * @param dmsg
     */
    private void registerClientIdMap(DataMessage dmsg)
    {    
        // The map is associated only when the header is present and the message has a client id;
        // otherwise the method does nothing. Callers include the transacted branches and
        // fixIncomingDataMessage for operations 0, 4 and 11.
        Map clientIdMap = (Map)dmsg.getHeader(DEST_CLIENT_IDS_HEADER);
        if (clientIdMap != null)
        {
            DataDestination dest = (DataDestination)getDestination(dmsg);
            Object clientId = dmsg.getClientId();
            if (clientId != null)
            {
                dest.getSequenceManager().associateClientIdToClientIdMap(clientId, clientIdMap);
            }            
        }
    }

    /**
     * Sends the message directly to the adapter.
     * 
     * @exclude
     */
    Object sendMessageToAdapter(Message message)
    {
        // Uses the same two-argument base call with false that sendBatchToAdapter uses.
        return super.serviceMessage(message, false);
    }


    private AcknowledgeMessage serviceTransactedMessage(DataMessage dmsg)
    {
        AcknowledgeMessage ack = null;

        // List<DataMessage>
        List currentMessagesForBatch = new ArrayList();
        // Operation 7 begins the transaction with the flag set to true, operation 5 with false.
        // The batch id is the carrier message's id.
        DataServiceTransaction dtx = DataServiceTransaction.begin(this, dmsg.getOperation() == 7);
        dtx.setBatchId(dmsg.getMessageId());
        dtx.setMpii(MessagePerformanceUtils.getMPII(dmsg));

        try 
        {
            Map commonHeaders = dmsg.getHeaders();
            Object body = dmsg.getBody();

            // The batch body may be a List or an array; any other type fails the cast with
            // ClassCastException.
            Object [] batchedMessages;
            if (body instanceof List)
                batchedMessages = ((List)body).toArray();
            else 
                batchedMessages = (Object [])body;
            dtx.setIncomingMessages(batchedMessages);
            // Keyed by ProxyInfoKey(identity, destination). setLazyProperties looks references up
            // here first, so an item created or updated in the same batch is found without an
            // adapter call.
            HashMap identityMap = new HashMap();    

            // first pass through the messages - record the incoming items by identity
            for (int i=0; i < batchedMessages.length; i++)
            {
                // First pass: only records items by identity in identityMap. Bodies are not
                // rewrapped yet.
                DataMessage incomingMessage = (DataMessage)batchedMessages[i];
                fixIncomingDataMessage(dtx, incomingMessage, true, identityMap);
            }

            // second pass, send messages, destination by destination, to the adapter for 
            // processing.                      
            String lastDestName = null;
            // Set once an operation 0 or 11 message is in the current batch, and reset whenever a
            // batch is flushed.
            boolean pendingCreate = false;
            // Runs one index past the end so the last batch is flushed. For example, with messages
            // for A, A, B: [A, A] is flushed when B is reached at index 2, and [B] is flushed at
            // index 3.
            for (int batchIndex = 0; batchIndex <= batchedMessages.length; batchIndex++)
            {
                if (batchIndex == batchedMessages.length)
                {                           
                    if (currentMessagesForBatch.size() > 0 )
                    {
                        MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(),
                                DataServiceTransaction.getCurrentUserTransaction() != null, dtx);
                        dtx.addProcessedBatch(msgBatch);
                        pendingCreate = false;
                    }
                    break;
                }

                DataMessage incomingMessage = (DataMessage)batchedMessages[batchIndex];
                int op = incomingMessage.getOperation();
                String msgDestName = incomingMessage.getDestination();

                DataDestination dest = (DataDestination)getDestination(msgDestName);  

                // The current batch is flushed before adding this message when either the
                // destination changes, or a create is pending and this message (operation 3, 4, 0
                // or 11) targets a destination with self associations. In that case the create
                // reaches the adapter in an earlier batch than the message that follows it.
                if (currentMessagesForBatch.size() > 0)
                {
                    if (((lastDestName != null)&&(!msgDestName.equals(lastDestName)))
                           || ( pendingCreate &&
                             ((op == 3) || (op == 4) || (op == 0) || (op == 11))
                                                                            && (dest.hasSelfAssociations())))
                    {
                        // The batch counts as transactional only when a user transaction is
                        // active. In that case adapter errors throw a MessageException carrying
                        // the batch.
                        MessageBatch msgBatch = sendBatchToAdapter(currentMessagesForBatch, commonHeaders, dmsg.getClientId(), 
                            DataServiceTransaction.getCurrentUserTransaction() != null, dtx);
                        dtx.addProcessedBatch(msgBatch);
                        currentMessagesForBatch = new ArrayList();
                        pendingCreate = false;
                    }
                }

                // The second-pass fix runs after all earlier batches have been added to the
                // transaction. Identifier lookups through the transaction's processed batches can
                // therefore see messages from those earlier batches.
                fixIncomingDataMessage(dtx, incomingMessage, false, null);
                // An UpdateCollectionMessage is recorded on the transaction and also batched; it
                // never sets pendingCreate.
                if(incomingMessage instanceof UpdateCollectionMessage)
                {
                    dtx.addClientUpdateCollection((UpdateCollectionMessage)incomingMessage);
                }
                else
                {
                    if ((op == 0)||(op == 11))
                    {               
                        pendingCreate = true;
                    }
                }
                currentMessagesForBatch.add(incomingMessage);
                lastDestName = incomingMessage.getDestination();
            }
        }
        catch (MessageException mex)
        {
            // Logging differs only by whether the exception carries a rollback batch.
            if (Log.isDebug())
            {
                if ((mex.getExtendedData() != null) && (mex.getExtendedData().get("rollbackBatch") != null))
                {
                    Log.getLogger(LOG_CATEGORY).debug("Errors reported in handling transaction - rolling back transaction.");
                }
                else
                {
                    Log.getLogger(LOG_CATEGORY).debug("Exception occurred processing transaction - rolling back transaction. " + ExceptionUtil.toString(mex.getRootCause() != null ? mex.getRootCause() : mex));
                }
            }
            // Either way the transaction is marked rollback-only.
            dtx.setRollbackOnly();

            // A rollbackBatch from sendBatchToAdapter is recorded as processed and the exception
            // is not rethrown, so the errors travel back in the acknowledgement. Any other
            // MessageException propagates.
            if ((mex.getExtendedData() != null) && (mex.getExtendedData().containsKey("rollbackBatch")))
            {
                dtx.addProcessedBatch((MessageBatch)mex.getExtendedData().get("rollbackBatch"));
            }
            else
            {
                throw mex;
            }
        }
        catch (RuntimeException rtexc)
        {
            // Runtime exceptions are logged and rethrown; the finally block still completes the
            // transaction.
            if (Log.isDebug())
                Log.getLogger(LOG_CATEGORY).debug("Runtime exception occurred processing transaction: " + ExceptionUtil.toString(rtexc));
            throw rtexc;
        }
        finally
        {       
            // complete runs on every exit path and its outgoing messages become the
            // acknowledgement body. The acknowledgement is returned only when no exception
            // propagates.
            List outgoingMessages =  dtx.complete();      
            ack = new AcknowledgeMessage();
            ack.setBody(outgoingMessages.toArray());
        }

        return ack;

    }

    private void fixIncomingDataMessage(DataServiceTransaction dtx, DataMessage dmsg, boolean firstPass, Map identityMap)
    {
        // Only operations 0, 4, 11 and 3 are changed here; any other operation passes through
        // unchanged.
        PropertySpecifier ps;
        switch (dmsg.getOperation())
        {
            case 0:
            case 4:
            case 11:
            {
                DataDestination dest = (DataDestination)getDestination(dmsg);               
                Object unwrappedBody = dmsg.unwrapBody();
                // Operation 4 is wrapped and resolved with the default specifier; operations 0 and
                // 11 use the include-all specifier.
                if (dmsg.getOperation() == 4)
                {
                    ps = dest.getSequenceManager().includeDefaultSpecifier;
                }
                else
                {
                    ps = dest.getSequenceManager().includeAllSpecifier;
                }

                if (!firstPass)
                {
                    // On the second pass the body is rewrapped with the chosen specifier. On the
                    // first pass a non-null item is only recorded in identityMap.
                    dmsg.setBody(dest.wrapItem(unwrappedBody, ps));
                }
                else
                {
                    if (unwrappedBody != null) 
                    {
                        identityMap.put(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(unwrappedBody, dest), dest), unwrappedBody);
                    }
                }

                // Lazy references come from the referencedIds header on both passes; identityMap
                // is null when the caller passes null.
                setLazyProperties(dtx, dest, unwrappedBody, (Map)DataDestination.unwrapItem(dmsg.getHeader("referencedIds")), ps, firstPass, identityMap);
                registerClientIdMap(dmsg);
                break;
            }
            case 3:
            {
                DataDestination dest = (DataDestination)getDestination(dmsg);               

                // An update body is an array in which index 0 holds the change list and indexes 1
                // and 2 hold items; index 2 is paired with newReferencedIds and index 1 with
                // prevReferencedIds.
                Object[] messageBody = getUpdateBody(dmsg);
                Object newItem = DataDestination.unwrapItem(messageBody[2]);
                List changes = getUpdateChanges(dmsg);
                // A null change list means every property is included; otherwise only the listed
                // properties are.
                if (changes == null)
                {
                    ps = dest.getSequenceManager().includeAllSpecifier;
                }
                else
                {
                    ps = new PropertySpecifier(dest, changes, true); 
                }
                if (!firstPass)
                {
                    // The second pass wraps both items and resolves the index-1 item's references
                    // without identityMap.
                    messageBody[1] = dest.wrapItem(messageBody[1], ps);
                    messageBody[2] = dest.wrapItem(newItem, ps);
                    setLazyProperties(dtx, dest, DataDestination.unwrapItem(messageBody[1]), 
                            (Map)DataDestination.unwrapItem(dmsg.getHeader("prevReferencedIds")), ps, firstPass, null);
                }
                else
                {
                    // The first pass records only the index-2 item by its identity.
                    identityMap.put(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(newItem, dest), dest), newItem);
                }
                setLazyProperties(dtx, dest, newItem, (Map)DataDestination.unwrapItem(dmsg.getHeader("newReferencedIds")), ps, firstPass, identityMap);
                if (!firstPass)
                {
                    // On the second pass, a DSprevMessageId header makes this update take the
                    // identity of an earlier message in the processed batches.
                    String messageId = (String)dmsg.getHeader("DSprevMessageId");
                    if (messageId != null)
                    {
                        replaceIdentity(dmsg, messageId, dtx.getProcessedBatches());
                    }
                }
                break;
            }
            default:
                break;
        }
    }


    void replaceIdentity(DataMessage updateMessage, String prevMessageId, MessageBatches processedBatches)
    {
        // A missing earlier message is logged as an error and the update keeps its current
        // identity.
        DataMessage prevMessage = processedBatches.findMessageInBatch(prevMessageId);
        if (prevMessage == null)
        {
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Unable to find message for DSprevMessageId header in batch: " + prevMessageId);
            return;
        }
        Object inst;
        // For an earlier create the item is its unwrapped body; for other operations it is index 2
        // of the update body.
        if (prevMessage.isCreate())
        {
            inst = prevMessage.unwrapBody();
        }
        else
        {
            // unwrapBody doesn't work for UpdateMessages
            inst = DataService.getUpdateBody(prevMessage, 2);
        }

        DataDestination dest = (DataDestination)getDestination(updateMessage);
        SequenceManager seqMgr = dest.getSequenceManager();
        // The identity is derived from the earlier message's item and is then applied to the
        // update message and to both of its items, at indexes 2 and 1.
        ItemIdentity newId = seqMgr.getItemIdentityForInstance(inst);
        updateMessage.setIdentity(newId);

        inst = DataService.getUpdateBody(updateMessage, 2);
        seqMgr.setIdentityForInstance(inst, newId);
        inst = DataService.getUpdateBody(updateMessage, 1);
        seqMgr.setIdentityForInstance(inst, newId);
    }

    /**
     * Replaces String entries in each range's identities with the identity of the item created by
     * the processed message with that id. A String that matches no message is logged as an error
     * and left unchanged. Non-String entries are not touched.
     */
    void fixIdsInUpdateCollection(UpdateCollectionMessage ucmsg, MessageBatches processedBatches)
    {
        Object body  = ucmsg.getBody();
        if (body instanceof List)
            body = ((List)body).toArray();
        Object [] ranges = (Object[])body;
        if (ranges != null)
        {
            DataDestination dest = (DataDestination)getDestination(ucmsg);
            for (int i=0; i < ranges.length; i++)
            {
                UpdateCollectionRange range = (UpdateCollectionRange)ranges[i];
                Object [] ids = range.identities;
                for (int j=0; j < ids.length; j++)
                {
                    if (ids[j] instanceof String)
                    {
                        DataMessage msg = processedBatches.findMessageInBatch((String)ids[j]);
                        if (msg != null)
                        {
                            ids[j] = dest.getSequenceManager().getIdentityForInstance(msg.unwrapBody());
                        }
                        else
                        {
                            if (Log.isError())
                                Log.getLogger(LOG_CATEGORY).error("Update collection message refers to items which were created in a previous batch: " + ucmsg);
                        }
                    } 
                }
            }
        }
    }

    private void setLazyProperties(DataServiceTransaction dtx, DataDestination parentDest, Object item, Map referencedIds, PropertySpecifier ps, boolean firstPass, Map identityMap)
    {
        // The item's own destination, from getItemDestination, replaces the given one, and its
        // associations drive the loop. With no associations or no referencedIds the method returns
        // without doing anything.
        parentDest = parentDest.getItemDestination(item);
        List lazyAssocs = parentDest.getAssociations();

        if (lazyAssocs == null)
            return;
        if (referencedIds == null)
            return;

        for (int i=0; i < lazyAssocs.size(); i++)
        {
            AssociationSetting assoc = (AssociationSetting)lazyAssocs.get(i);           
            // The referenced ids for each association are looked up by its property name; only
            // properties the specifier includes are processed.
            Object idval = referencedIds.get(assoc.getProperty());           

            String prop = assoc.getProperty();
            if (ps.includeProperty(prop))
            {
                DataDestination childDest = (DataDestination)getDestination(assoc.getDestination());
                if (idval == null)
                {
                    // A multi association with no ids gets an empty collection, but only if the
                    // property is currently null.
                    if (assoc.isMulti())// Set empty collection on collection property
                    {
                        initCollectionProperty(parentDest, item, prop); 
                    }
                }
                else if (assoc.isMulti())
                {
                    // A multi association's ids may arrive as a List and are handled as an array
                    // from here on.
                    if (idval instanceof List)
                        idval = ((List)idval).toArray();
                    Object [] ids = (Object[])idval;
                    boolean setProperty = false;
                    Collection c = (Collection)getPropertyOnClientObject(item, prop);                    
                    // An existing collection is cleared and refilled in place. A missing one is
                    // created: an ArrayList for Map items; otherwise from the property type, where
                    // List or an unknown type gives ArrayList, Set or Collection gives
                    // LinkedHashSet, and any other type is instantiated as declared. If
                    // instantiation fails, the failure is logged and this association is skipped.
                    if (c == null)
                    {
                        setProperty = true;
                        if (item instanceof Map)
                        {
                            c = new ArrayList();
                        }
                        else
                        {
                            PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
                            Class cl = proxy.getType(item, prop);
                            if (cl == List.class || cl == null)
                                cl = ArrayList.class;
                            else if (cl == Set.class || cl == Collection.class)
                                cl = LinkedHashSet.class;

                            try
                            {
                                c = (Collection)cl.newInstance();
                            }
                            catch(Exception exc)
                            {
                                if (Log.isError())
                                    Log.getLogger(LOG_CATEGORY).error("Failed to create collection property: " + parentDest.getId() + ":" + prop + " class: " + cl +
                                            StringUtils.NEWLINE + "stack=" + ExceptionUtil.toString(exc));
                                continue;
                            }
                        }
                    }
                    else
                    {
                        c.clear();
                    }
                    for (int j=0; j < ids.length; j++)
                    {
                        // A String id names a message in the current batch, and that message's
                        // body is the referenced item.
                        if (ids[j] instanceof String)
                        {
                            DataMessage msg = dtx.findMessageInBatch((String)ids[j]);
                            // If we can't find a matching create message, we don't have a reference.
                            if (msg == null)
                            {
                                // An unmatched message id is removed from the array and written
                                // back to referencedIds, and j steps back so the shifted entry is
                                // not skipped. For example, ["m1", x, "m9"] with no match for "m9"
                                // becomes ["m1", x].
                                ArrayList newList = new ArrayList(Arrays.asList(ids));
                                newList.remove(j);
                                ids = newList.toArray();
                                j--;
                                referencedIds.put(assoc.getProperty(), ids);
                            }
                            else
                            {
                                Object refObj = msg.unwrapBody();
                                if (!firstPass)
                                {                                   
                                    // On the second pass the message id in the array is replaced
                                    // by the created item's identity.
                                    ids[j] = childDest.getSequenceManager().getIdentityForInstance(refObj);
                                }
                                c.add(refObj);
                            }
                        }
                        else if (ids[j] == null)
                        {
                           // A null id is only logged and adds nothing to the collection.
                           if (Log.isDebug())
                           Log.getLogger(LOG_CATEGORY).debug("Found null id in referenced ids map for parent item: " + parentDest.getSequenceManager().getIdentityForInstance(item) 
                                                             + " at index: " + j + " for referencedIds: " + referencedIds);
                        }
                        else
                        {
                            // Any other id is treated as an identity map. It is resolved from
                            // identityMap first, then through the transaction with the default
                            // specifier. Caching is used only when both destinations cache items
                            // for updates.
                            Object childInst = null;
                            if (identityMap != null)
                            {
                                childInst = identityMap.get(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(ids[j], childDest), childDest));
                            }
                            if (childInst == null)
                            {
                                childInst = dtx.getItemInstance(childDest, (Map)ids[j], childDest.getSequenceManager().includeDefaultSpecifier, true, 
                                        parentDest.getCacheItemsForUpdates() && childDest.getCacheItemsForUpdates());
                            }
                            if (childInst == null)
                            {
                                    // An id that resolves to no item is logged at debug level and
                                    // left out of the collection.
                                    if (Log.isDebug())
                                       Log.getLogger(LOG_CATEGORY).debug("getItem method returns null for id: " + ids[j] + " on destination: " + childDest.getId() 
                                                                           + " to populate lazy reference on property: " + parentDest.getId() + "." + prop
                                                                           + ".  This item exists on the client and is expected to exist on the server.");                                    
                            }
                            if (childInst != null)
                            {                               
                                c.add(childInst);
                            }
                        }
                    }
                    // Only a newly created collection has to be set on the item; an existing one
                    // was filled in place.
                    if (setProperty)
                        setPropertyOnClientObject(item, prop, c);
                }
                else
                {
                    Object refObj;
                    if (idval instanceof String)
                    {
                        // A single-valued String id is a message id. A miss gives a null
                        // reference; a hit gives the created item and its identity.
                        DataMessage msg = dtx.findMessageInBatch((String)idval);
                        if (msg == null)
                        {                       
                            idval = null;
                            refObj = null;
                        }
                        else
                        {
                            refObj = msg.unwrapBody();
                            idval = childDest.getSequenceManager().getIdentityForInstance(refObj);
                        }                       
                        // The resolved identity is written back to referencedIds only on the
                        // second pass.
                        if (!firstPass)
                        {
                            referencedIds.put(assoc.getProperty(), idval);
                        }
                        // An unresolved message id leaves the property untouched.
                        if (idval == null)
                            continue;
                    }
                    else
                    {
                        // A null id on a single-valued association sets the property to null.
                        if (idval == null)
                        {
                            refObj = null;
                        }
                        else
                        {
                            refObj = null;
                            // Resolved the same way as collection members: from identityMap first,
                            // then through the transaction.
                            if (identityMap != null)
                            {
                                refObj = identityMap.get(new SequenceManager.ProxyInfoKey(ItemIdentity.getIdentityFor(idval, childDest), childDest));
                            }
                            if (refObj == null)
                            {
                                refObj = dtx.getItemInstance(childDest, (Map)idval, childDest.getSequenceManager().includeDefaultSpecifier, true,
                                        parentDest.getCacheItemsForUpdates() && childDest.getCacheItemsForUpdates());
                            }
                            if (refObj == null)
                            {                               
                                    if (Log.isDebug())
                                       Log.getLogger(LOG_CATEGORY).debug("getItem method returns null for id: " + idval + " on destination: " + childDest.getId() 
                                                                           + " to populate lazy reference on property: " + parentDest.getId() + "." + prop
                                                                           + ".  This item exists on the client and is expected to exist on the server.");                                 
                            }
                        }
                    }
                    // The property is set even when resolution fails, so an id that finds no item
                    // also leaves the property null.
                    setPropertyOnClientObject(item, prop, refObj);             
                }                
            }
        }
    }

    private void initCollectionProperty(DataDestination parentDest, Object item, String prop)
    {        
        // Only a property that is currently null is initialized; an existing collection is left as
        // it is.
        Collection c = (Collection) getPropertyOnClientObject(item, prop);

        if (c == null)
        {
            if (item instanceof Map)
            {
                c = new ArrayList();
            }
            else
            {
                PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(item);
                // The collection type is chosen by the same rules as in setLazyProperties. If
                // instantiation fails, the failure is logged and the property stays null.
                Class cl = proxy.getType(item, prop);
                if (cl == List.class || cl == null)
                    cl = ArrayList.class;
                else if (cl == Set.class || cl == Collection.class)
                    cl = LinkedHashSet.class;
                try
                {
                    c = (Collection)cl.newInstance();
                }
                catch(Exception exc)
                {
                    if (Log.isError())
                        Log.getLogger(LOG_CATEGORY).error("Failed to init collection property: " + parentDest.getId() + ":" + prop + " class: " + cl +
                                StringUtils.NEWLINE + "stack=" + ExceptionUtil.toString(exc));
                }
            }
            if (c != null)
               setPropertyOnClientObject(item, prop, c);
        }
    }

    /**
     * @exclude
     */
    public static Object getUpdateBody(DataMessage toUpdate, int which)
    {
        // Unwraps one element of the update body, for example index 2 for the item at that
        // position.
        return DataDestination.unwrapItem(getUpdateBody(toUpdate)[which]);
    }
    
    /**
     * @exclude
     */
    public static Object[] getUpdateBody(DataMessage toUpdate)
    {
        Object[] messageBody;
        Object body = toUpdate.getBody();
        // The body may be a List or an array; for a List a new array is returned, so writes to it
        // do not reach the message.
        if (body instanceof List)
            messageBody = ((List)body).toArray();
        else
            messageBody = (Object[])body;
        return messageBody;
    }

    /**
     * @exclude
     */
    public static List getUpdateChanges(DataMessage update)
    {
        // Index 0 of the update body is the change list. Null stays null, a List is returned as it
        // is, and an array is wrapped with Arrays.asList.
        Object changes = getUpdateBody(update)[0];
        if (changes == null)
        {
            return null;
        }
        if (changes instanceof List)
        {
            return ((List)changes);
        }
        return Arrays.asList((Object [])changes);
    }
    
    /**
     * Null gives null, a Collection is copied to an array, and an array is returned as it is; any
     * other value throws IllegalArgumentException.
     */
    Object[] getArrayValue(Object value)
    {
        if (value == null)
            return null;
        if (value instanceof Collection)
            return ((Collection)value).toArray();
        if (value instanceof Object[])
            return (Object[])value;

        throw new java.lang.IllegalArgumentException("encountered unexpected value in message - looking for a collection or array and found: " + value);
    }

    /**
     * @exclude
     */
    public static void setUpdateBody(DataMessage msg, int which, Object item)
    {
        // Writes into the message body in place, whether the body is a List or an array.
        if (msg.getBody() instanceof List)
        {
            ((List)msg.getBody()).set(which, item);
        }
        else
        {
            ((Object [])msg.getBody())[which] = item;
        }
    }

    /**
     * @exclude
     */
    public static DataMessage findCurrentCreateDataMessage(String messageId)
    {
        // Returns null when the thread has no current data service transaction; otherwise it
        // searches that transaction's processed batches by message id.
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();
        if (dtx == null)
            return null;
        return dtx.getProcessedBatches().findMessageInBatch(messageId);
    }

    /**
     * @exclude
     */
    public static Object getPropertyOnClientObject(Object clientObj, String propertyName)
    {
        Object ret = null;
        try
        {
           PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
           ret = proxy.getValue(clientObj, propertyName);
        }
        catch (Throwable e)
        {
            // An InvocationTargetException is unwrapped to its cause before logging. Only a
            // RuntimeException is rethrown; any other failure is logged and null is returned.
            Throwable th = e;
            if (th instanceof InvocationTargetException)
                th = ((InvocationTargetException)th).getCause();
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Can't get property on client object: " + clientObj + StringUtils.NEWLINE
                        + " property=" + propertyName + StringUtils.NEWLINE + " exception=" + ExceptionUtil.toString(th));
            if (th instanceof RuntimeException)
               throw (RuntimeException)th;
        }
        return ret;
    }

    /**
     * @exclude
     */
    public static void setPropertyOnClientObject(Object clientObj, String propertyName, Object value)
    {
        try
        {
           PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
           proxy.setValue(clientObj, propertyName, value);           
        }
        catch (Throwable e)
        {
            // Failures are logged and never rethrown, so callers cannot tell whether the value was
            // set.
            Throwable th = e;
            if (th instanceof InvocationTargetException)
                th = ((InvocationTargetException)th).getCause();
            if (Log.isError())
                Log.getLogger(LOG_CATEGORY).error("Can't set property on client object: " + clientObj + StringUtils.NEWLINE
                        + " property=" + propertyName + StringUtils.NEWLINE + " exception=" + ExceptionUtil.toString(th));        
        }
    }

    /**
     * @exclude
     */
    public static Collection getPropertiesOnClientObject(Object clientObj)
    {
        // Property names come from the proxy registered for the object's class.
        PropertyProxy proxy = PropertyProxyRegistry.getProxyAndRegister(clientObj);
        List props =  proxy.getPropertyNames(clientObj);       
        return props;
    }

    MessageBatch sendBatchToAdapter(List messages, Map headers, Object clientId, boolean transactional, DataServiceTransaction dtx)
    {
        DataMessage batchForAdapter = null;
        DataMessage firstMessage = (DataMessage)messages.get(0);
        // A lone operation 5 message is sent as it is; otherwise a new operation 5 message wraps
        // the list and takes the first message's destination, so the list must be non-empty. The
        // given headers and client id replace those on the batch message in both cases.
        if ((messages.size() == 1) && (firstMessage.getOperation() == 5))
        {
            batchForAdapter = firstMessage;
        }
        else
        {
            batchForAdapter = new DataMessage();
            batchForAdapter.setDestination(firstMessage.getDestination());
            batchForAdapter.setOperation(5);
            batchForAdapter.setBody(messages);
        }
        batchForAdapter.setHeaders(headers);
        batchForAdapter.setClientId(clientId);
        List adapterResult = (List)super.serviceMessage(batchForAdapter, false);

        List nonErrorMessages = new ArrayList();
        List errorMessages = new ArrayList();
        // Adapter results are split into errors and everything else; a null result leaves both
        // lists empty.
        if (adapterResult != null)
        {
            for (Iterator outIter = adapterResult.iterator(); outIter.hasNext(); /**/ )
            {
                Message outMessage = (Message)outIter.next();

                if (outMessage instanceof ErrorMessage)
                    errorMessages.add(outMessage);
                else
                    nonErrorMessages.add(outMessage);
            }
        }

        // The batch records the message sent to the adapter, the results to push, the errors and
        // the transaction's current send-to-peers setting.
        MessageBatch messageBatch = new MessageBatch();
        messageBatch.incomingBatchedMessage = batchForAdapter;
        messageBatch.messagesToPush = nonErrorMessages;
        messageBatch.errorMessages = errorMessages;
        messageBatch.sendMessagesToPeers = dtx.getSendMessagesToPeers();
        // Any error marks the transaction as having errors. In a transactional batch it also
        // throws a MessageException whose extended data holds this batch under rollbackBatch,
        // which serviceTransactedMessage catches.
        if (errorMessages.size() > 0)
        {
            dtx.hasErrors = true;
            if (transactional)
            {
                MessageException mex = new MessageException("");
                Map errorMap = new HashMap();
                errorMap.put("rollbackBatch", messageBatch);
                mex.setExtendedData(errorMap);

                throw mex;
            }
        }

        for (int i=0; i < nonErrorMessages.size(); i++)
        {
            Message msg = (Message)nonErrorMessages.get(i);
            if (msg instanceof DataMessage)
            {
                DataMessage dmsg = (DataMessage)msg;
                DataDestination dest = (DataDestination)getDestination(dmsg);
                if (dtx != null)
                {
                    // Successful operation 0 and 11 results are recorded as modified items with
                    // all properties. Operation 3 results use the item at index 2 and a specifier
                    // built from the change list.
                    if ((dmsg.getOperation() == 0)|| (dmsg.getOperation() == 11) )
                    {
                        dtx.addModifiedItem(dest, dmsg.getIdentity(), dmsg.unwrapBody(), null, dest.getAllPropertySpecifier());
                    }
                    else if (dmsg.getOperation() == 3)
                    {
                        dtx.addModifiedItem(dest, dmsg.getIdentity(), getUpdateBody(dmsg, 2), null,
                                PropertySpecifier.getPropertySpecifier(dest, getUpdateChanges(dmsg), true));
                    }
                }
            }
        }
        return messageBatch;
    }
    /**
     * @exclude
     */
    protected String getLogCategory()
    {
        return LOG_CATEGORY;
    }
 
    /**
     * @exclude
     */
    protected void setupServiceControl(MessageBroker broker)
    { 
         // The control is parented to the broker's control and registered before the base class
         // receives it.
         controller = new DataServiceControl(this, broker.getControl());
         controller.register(); 
         setControl(controller);
    }

    String serverClientId = null;
    String getServerClientId()
    {
        // Created on first use as "srv:" plus a new UUID and reused after that.
        if (serverClientId == null)
            serverClientId = "srv:" + UUIDUtils.createUUID();
        return serverClientId;
    }
    
    int messageIdCounter = 0;
    Object messageIdSync = new Object();
    int getMessageIdCounter()
    {
        // Post-increment under messageIdSync, so the first value returned is 0 and each later call
        // returns the next integer.
        synchronized (messageIdSync)
        {
           int i = messageIdCounter++;
           return i;
        }
    }
    
    String getNewMessageId()
    {
        // Produces ids such as the server client id followed by ":0", then ":1", with the same
        // server client id each time.
        return getServerClientId() + ":" + getMessageIdCounter();
    }

    public String getSequenceInfo()
    {
        // Builds one block per destination: its name, its sequence manager's report, then a blank
        // line.
        Map dests = getDestinations();
        StringBuffer sb = new StringBuffer();
        for (Iterator it = dests.entrySet().iterator(); it.hasNext(); /**/)
        {
            Map.Entry ent = (Map.Entry)it.next();
            String destName = (String)ent.getKey();
            DataDestination dest = (DataDestination)ent.getValue();
            SequenceManager seq = dest.getSequenceManager();
            sb.append("Destination: " + destName + ":\n");
            sb.append(seq.getSequenceInfo());
            sb.append("\n\n");
        }
        return sb.toString();
    }
    
    SMItemCacheCleaner getSmItemCacheCleaner(){ return smItemCacheCleaner; }
    
    void computeNeedsReferenceIds()
    {
        // The whole recomputation runs under the lock, so concurrent calls and flag reads are
        // serialized with it.
        synchronized (needsReferenceIdsLock)
        {            
            //1) find roots i.e end-nodes of associations     
            Set<DataDestination> rootDestinationsNeedingRefIds = new LinkedHashSet<DataDestination>();
            
            //2) build graph with reverse associations for root destinations
            Map<String, LinkedHashSet<DataDestination>> reverseAssociationsGraph = new HashMap<String, LinkedHashSet<DataDestination>>(); 
            
            // The flag on every destination is reset first, so flags from an earlier computation
            // do not survive it.
            for (Destination destination : getDestinations().values())
            {
                DataDestination dataDestination = (DataDestination)destination;
                //reset before recomputing
                dataDestination.needsReferencedIds = false;
                
                // mark root destination with lazy-associations (end-nodes of an association) as needing reference ids
                if (dataDestination.getLazyAssociations() != null)
                {
                    rootDestinationsNeedingRefIds.add(dataDestination);                             
                }
                
                // for each destination, compute their reverse associations - useful when traversing the graph in next step
                for (AssociationSetting associationSetting : dataDestination.getAssociations())
                {                    
                    // Each destination is added to the reverse set of every destination it
                    // associates to, keyed by the target's id. For example, if A associates to B,
                    // the graph holds "B" -> {A}.
                    LinkedHashSet<DataDestination> associatedDestsReverseAssocs =  reverseAssociationsGraph.get(associationSetting.getDestination());
                    if (associatedDestsReverseAssocs==null)
                    {
                        associatedDestsReverseAssocs = new LinkedHashSet<DataDestination>();
                        reverseAssociationsGraph.put(associationSetting.getDestination(), associatedDestsReverseAssocs);
                    }
                    associatedDestsReverseAssocs.add(dataDestination);
                }
            }
            
            // 3) Traverse root destinations and mark all reverse associations as needing reference ids
            for (DataDestination rootDestination : rootDestinationsNeedingRefIds)
            {                                               
                // Starting from each destination that has lazy associations, the flag is spread
                // along the reverse graph; for the example above, spreading from B can reach A.
                rootDestination.spreadNeedsReferenceIdsFlag(reverseAssociationsGraph);
            }
            
            //flag computed
            needsReferenceIdsComputed = true;
        }
    }
    /**
     * @exclude
     */
    boolean getNeedsReferenceIdsComputed()
    {
        // Reads under the same lock that computeNeedsReferenceIds holds while it runs.
        synchronized (needsReferenceIdsLock)
        {
           return needsReferenceIdsComputed;
        }
    }
    
    void setNeedsReferenceIdsComputed(boolean value)
    {
        // Writing false here makes getNeedsReferenceIdsComputed report false until
        // computeNeedsReferenceIds runs again.
        synchronized (needsReferenceIdsLock)
        {
          needsReferenceIdsComputed = value;
        }
    }
}
