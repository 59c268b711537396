package flex.data.assemblers;

import flex.data.DataDestination;
import flex.data.DataService;
import flex.data.DataServiceTransaction;
import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;
import flex.data.adapters.AdapterException;
import flex.messaging.FlexComponent;
import flex.messaging.config.ConfigMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class can be extended to quickly provide a "pojo" assembler. Subclasses override the methods they
 * wish to implement. 
 */
public class AbstractAssembler implements Assembler, FlexComponent
{
    //--------------------------------------------------------------------------
    //
    // Protected Variables
    //
    //--------------------------------------------------------------------------
    
    protected String destinationId;
    /**
     * Resolved from destinationId in initialize; it stays null until initialize has run.
     */
    protected DataDestination destination;
    
    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------
    
    private volatile boolean started;     
    
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------
    
    /**
     * Construct a new AbstractAssembler.
     */
    public AbstractAssembler()
    {
        super();        
    }
            
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
    
    /**
     * @inheritDoc
     */
    public void initialize(String id, ConfigMap properties)
    {
        destinationId = id;
        // The lookup is by id, so the destination must already be registered under this id when
        // initialize is called.
        destination = DataDestination.getDataDestination(destinationId);
    }    
    
    /**
     * @inheritDoc
     */
    public void start()
    {
        // The flag is volatile so that a thread calling isStarted sees a start or stop made on
        // another thread without extra locking.
        started = true;
    }
    
    /**
     * @inheritDoc
     */    
    public void stop()
    {
        started = false;
    }
    
    /**
     * @inheritDoc
     */
    public boolean isStarted()
    {
        return started; 
    }
    
    /**
     * @inheritDoc
     */
    public Object getItem(Map identity)
    {      
        // Subclasses that serve single items must override this. getItem(Map, PropertySpecifier),
        // getItems and the default updateCollectionProperty path all end up here otherwise.
        throw new UnsupportedOperationException(getClass().getName() + " does not implement the getItem method");
    }
    
    /**
     * @inheritDoc
     */
    public Object getItem(Map identity, PropertySpecifier ps)
    {
        // By default this delegates to getItem(Map) but override this method if your pojo can utilize
        // PropertySpecifier instances.
        return getItem(identity);
    }
    
    /**
     * @inheritDoc
     */
    public List getItems(List identityList)
    {
        // Results keep the order of identityList, one getItem call per identity. An empty list
        // gives an empty result, and a null list throws NullPointerException.
        ArrayList result = new ArrayList(identityList.size());
        for (int i = 0; i < identityList.size(); i++)
        {
            // Each element must be a Map, or the cast throws ClassCastException. A null returned
            // by getItem is added as it is, so the result size always equals the input size.
            result.add(getItem((Map)identityList.get(i)));
        }
        return result;
    }
    
    /**
     * @inheritDoc
     */
    public void createItem(Object item)
    {      
        // Subclasses that accept new items must override this.
        throw new UnsupportedOperationException(getClass().getName() + " does not implement the createItem method");
    }
    
    /**
     * @inheritDoc
     */
    public void updateItem(Object newVersion, Object previousVersion, List changes)
    {
        // Subclasses must override this. updateCollectionProperty calls it with a null
        // previousVersion.
        throw new UnsupportedOperationException(getClass().getName() + " does not implement the updateItem method");
    }
    
    /**
     * @inheritDoc
     */
    public void deleteItem(Object previousVersion)
    {
        // Subclasses that allow deletes must override this.
        throw new UnsupportedOperationException(getClass().getName() + " does not implement the deleteItem method");        
    }
    
    /**
     * @inheritDoc
     */
    public Collection fill(List fillParameters)
    {
        // Passing -1 for both index and count marks an unpaged fill. The three-argument fill uses
        // startIndex == -1 to choose its error message.
        return fill(fillParameters, -1, -1);
    }
    
    /**
     * @inheritDoc
     */
    public Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems)
    {
        // By default this delegates to fill(List, int, int) but override this method if your pojo can utilize
        // PropertySpecifier instances.
        return fill(fillParameters, startIndex, numItems);
    }    
    
    /**
     * @inheritDoc
     */
    public Collection fill(List fillParameters, PropertySpecifier ps)
    {
        // Default behavior is to delegate to fill(List), but the option is open for overriding this method
        // if the underlying assembler supports property specifiers.
        return fill(fillParameters);
    }
    
    /**
     * @inheritDoc
     */
    public Object findItem(List parameters, PropertySpecifier ps)
    {
        // Default behavior is to delegate to fill(List, ps, 0, 1) and return the first item in
        // the collection.
        Collection result = fill(parameters, ps, 0, 1);
        // An empty result gives null rather than an exception. A null collection from fill would
        // throw NullPointerException here. Only the first item is returned, even if fill ignores
        // the limit of 1.
        if (result.size() > 0)
            return result.iterator().next();
        else
            return null;
    }
    
    /**
     * @inheritDoc
     */
    public Collection fill(List fillParameters, int startIndex, int numberOfRows)
    {        
        // This is the fallback for every fill overload, so a subclass that supports fills must
        // override at least this method.
        AdapterException aex = new AdapterException();
        // Message 11202 is used for an unpaged call (startIndex -1) and 11203 for a paged one. The
        // fill parameters are formatted into the message.
        aex.setMessage(startIndex == -1 ?  11202 :
                                          11203,
                       new Object[] {destinationId, DataDestination.collectionToString(fillParameters, null, 0)});
        throw aex;
    }

    /**
     * @inheritDoc
     */    
    public boolean useFillPage(List fillParameters)
    {
        // Paging is off by default, so fills are requested whole unless a subclass returns true.
        return false;
    }
    
    /**
     * @inheritDoc
     */
    public int count(List countParameters)
    {
        // Counting is unsupported by default, so every call throws message 10508 with the
        // destination id and the parameters.
        AdapterException aex = new AdapterException();
        aex.setMessage(10508,
                       new Object[] {destinationId, countParameters});
        throw aex;
    }
    
    /**
     * No default implementation of addItemToFill.
     *
     * @inheritDoc
     */
    public void addItemToFill(List fillParameters, int position, Map identity)
    {
        // Default behavior does nothing.
    }
    
    /**
     * No default implementation of removeItemFromFill.
     * 
     * @inheritDoc
     */
    public void removeItemFromFill(List fillParameters, int position, Map identity)
    {
        // Default behavior does nothing.
    }

    /**
     * By default, fills are refreshed automatically.
     * 
     * @inheritDoc
     */
    public boolean autoRefreshFill(List fillParameters)
    {
        // Returning true lets the service call refreshFill for this fill. Override it to return
        // false to opt a fill out.
        return true;
    }
    
    /**
     * Delegates to the simpler refreshFill method that ignores the previous version and the changes.
     * 
     * @inheritDoc
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List changes)
    {
        // prevItem and changes are dropped here. Override this overload to use them.
        return refreshFill(fillParameters, item, isCreate);
    }

    /**
     * By default, we always reexecute all relevant fills.
     * 
     * @inheritDoc
     */
    public int refreshFill(List fillParameters, Object item, boolean isCreate)
    {
        // EXECUTE_FILL means every fill is re-run on each create or update. This is correct but
        // may cost a full re-query per change.
        return EXECUTE_FILL;
    }    
    
    /**
     * @inheritDoc
     */
    public void updateCollectionProperty(Map identity, String propName, UpdateCollectionChanges changes)
    {
        // The changes apply to a Collection property on the item identified by identity.
        DataServiceTransaction dtx = DataServiceTransaction.getCurrentDataServiceTransaction();     
        // The parent is loaded through the current transaction, and only the collection property
        // is asked for. This needs an active DataServiceTransaction, or dtx is null and the call
        // throws NullPointerException.
        Object parentItem = dtx.getItem(destinationId, identity, PropertySpecifier.getPropertySpecifier(destination, Collections.singletonList(propName), false));
        // Pick up the collection from the parent item.
        Object propValue = DataService.getPropertyOnClientObject(parentItem, propName); 
        // A null or non-Collection value goes to the else branch and throws message 10183.
        if (propValue instanceof Collection)
        {
            // updateItem takes a list of changed property names. Here the list holds exactly the
            // one collection property.
            List propsChanged = new ArrayList(1);
            propsChanged.add(propName);
            // The changes are applied in place to the parent's own collection, so the call to
            // updateItem below sees the modified contents.
            changes.applyChanges((Collection)propValue);
            // Invoke updateItem() on the parent item.
            updateItem(parentItem, null, propsChanged);
        }
        else
        {
            AdapterException aex = new AdapterException();
            aex.setMessage(10183,
                           new Object[] {destinationId, propName, propValue});
            throw aex;        
        }       
    }
    
    /**
     * Returns null by default, signalling that paged collection properties are not
     * handled by this assembler. Subclasses can override and return an ordered collection
     * of items from the given property of the specified item.
     */
    public Collection getPagedCollectionProperty(Map parentIdentity, String propName, int startIndex, int num, PropertySpecifier spec)
    {
        // Callers must treat null as "not supported", not as an empty collection.
        return null;
    }
    
    /**
     * Returns -1 by default, signalling that paged collection properties are not handled by
     * this assembler (thus no size determination can be made). Subclasses can override and
     * return the total size of this item's collection property.
     */
    public int getPagedCollectionSize(Map parentIdentity, String propName)
    {
        // -1 is a sentinel and must not be read as a size.
        return -1;
    }
    
    /**
     * Map the status code returned by refreshFill to a name.
     */
    public static String refreshFillStatusToName(int status)
    {
        // Unknown codes return a descriptive string instead of throwing, so this method is safe to
        // use when logging any value.
        if (status == DO_NOT_EXECUTE_FILL)
            return "DO_NOT_EXECUTE_FILL";
        else if (status == EXECUTE_FILL)
            return "EXECUTE_FILL";
        else if (status == REMOVE_FROM_FILL)
            return "REMOVE_FROM_FILL";
        else if (status == APPEND_TO_FILL)
            return "APPEND_TO_FILL";
        else
            return "Unrecognized refreshFill status code: " + status;        
    }    
}
