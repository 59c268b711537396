package flex.data.assemblers;

import flex.data.PropertySpecifier;
import flex.data.UpdateCollectionChanges;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The Assembler interface is used by a data destination to retrieve, fill, count, create, update
 * and delete data items.
 */
public interface Assembler
{
    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------
  
    // Read methods
    
    /**
     * This method is used by the associated DataService to request individual data items.
     *
     * @param identity a Map of key/value pairs that uniquely identifies this data item.
     * @return an object representing this item.  
     */
    Object getItem(Map identity);
    
    /**
     * This method is used by the associated DataService to request individual data items,
     * restricted to the properties described by the PropertySpecifier.
     *
     * @param identity a Map of key/value pairs that uniquely identifies this data item. 
     * @param ps a PropertySpecifier instance describing the properties required by the caller.      
     * @return an object representing this item.  
     */    
    Object getItem(Map identity, PropertySpecifier ps);
    
    /**
     * This method is used by the associated DataService to request one or more data items.
     *
     * @param identityList a List of Maps of key/value pairs that uniquely identifies each data item.
     * @return a List of Objects that represent the requested items.  
     */
    List getItems(List identityList);
    
    // New methods
    
    /**
     * This method is used by the associated DataService after it receives a new data item to be created.
     *
     * @param newValue a new data item.
     */
    void createItem (Object newValue);

    // Update methods
    
    /**
     * This method is used by the associated DataService after it receives an update to be applied to the
     * data item.
     *
     * @param newVersion an updated data item.
     * @param previousVersion the previous version of the data item.
     * @param propertyNames a List of String values indicating the properties that are different between the current 
     * and the previous version.
     */
    void updateItem(Object newVersion, Object previousVersion, List propertyNames);
    
    // Delete method
    
    /**
     * This method is used by the associated DataService after it receives a message that it should delete the
     * specified data item.
     *
     * @param previousVersion the previously known version of the data item.
     */
    void deleteItem(Object previousVersion);
    
    // Fill methods
    
    /**
     * This method is used by the associated DataService to fill data from a data source.
     *
     * @param fillParameters an ordered List of one or more positional values that should be used to fill data items.
     * @param ps a PropertySpecifier instance describing the properties required by the caller. 
     * @return a Collection of objects that represent the items being filled.
     */
    Collection fill(List fillParameters, PropertySpecifier ps);
    
    /**
     * Specifies whether the fill should be paged or not.
     *
     * @return true if this assembler supports paging for these fill parameters.
     */
    boolean useFillPage(List fillParameters);    
        
    /**
     * This method is used by the associated DataService to fill data from a data source utilizing a specified
     * starting point and a number of items to include.     
     *
     * @param fillParameters an ordered List of one or more positional values that should be used to fill data items.
     * @param ps a PropertySpecifier instance describing the properties required by the caller.              
     * @param startIndex the first item to return.
     * @param numItems the maximum number of items to return.
     * @return a Collection of objects that represent the items being filled.
     */
    Collection fill(List fillParameters, PropertySpecifier ps, int startIndex, int numItems);
    
    /**
     * This method is used by the associated DataService to find a single item from a data source.
     * 
     * @param parameters an ordered List of one or more positional values that should be used to find the data item.
     * @param ps a PropertySpecifier instance describing the properties required by the caller.       
     * @return the matching data item or null if no match was found.
     */
    Object findItem(List parameters, PropertySpecifier ps);
    
    // Count method
    
    /**
     * This method is used by the associated DataService to count the items matching the supplied criteria.
     *
     * @param countParameters an ordered List of one or more positional values that should be used to count for data items.
     * @return an integer value that represents the number of items matching the supplied criteria.
     */
    int count(List countParameters);
    
    // Index methods
    
    /**
     * Add the item identified by identity to the fill collection defined by fillParms
     * at the location given by index.
     *
     * @param fillParms identifies the fill collection to update.
     * @param index the position of the item (in the complete list) to add.
     * @param identity a Map of key/value pairs that uniquely identifies this data item.      
     */
    void addItemToFill(List fillParms, int index, Map identity);
    
    /**
     * Remove the item at the given index from the fill collection defined by fillParms.
     *
     * @param fillParms identifies the fill collection to update.
     * @param index the position of the item in the fill collection to remove.
     * @param identity a Map of key/value pairs that uniquely identifies this data item.      
     */
    void removeItemFromFill(List fillParms, int index, Map identity);   
    
    /**
     * Returns true if the fill identified by fillParameters should be refreshed automatically.
     * 
     * @param fillParameters the target fillParameters of a fill.
     */
    boolean autoRefreshFill(List fillParameters);
    
    /**
     * This method is used by the associated DataService to determine what to do about a fill when
     * an item is created or updated.
     * 
     * @param fillParameters the target fillParameters of a fill.
     * @param item the new version of the data item.
     * @param isCreate true if this refreshFill request is being made to process a create operation.
     * @param prevItem the previous version of the data item.
     * @param propNames a list of property names indicating what's different between the old and new version.
     * @return one of the status codes defined in this interface indicating what to do about this fill.
     */    
    int refreshFill(List fillParameters, Object item, boolean isCreate, Object prevItem, List propNames);
    
    /**
     * Status codes returned by refreshFill.
     */
    public static final int DO_NOT_EXECUTE_FILL = 0;
    /**
     * These values appear in refreshFillStatusToName, so any new code must be added there as well.
     */
    public static final int EXECUTE_FILL = 1;
    /**
     * This code tells the service to add the item to the end of the fill without re-running it.
     */
    public static final int APPEND_TO_FILL = 2;
    // Returned when the item should be removed from the fill.
    public static final int REMOVE_FROM_FILL = 3;
    
    /**
     * Applies incremental changes to a collection property of the identified item.
     * 
     * @param identity a key/value map of identity properties values that uniquely identify this item.        
     * @param propName the name of the collection property.
     * @param  changes the UpdateCollectionChanges instance that describe incremental changes that should be
     * applied to this property collection.
     */
    void updateCollectionProperty(Map identity, String propName, UpdateCollectionChanges changes);
    
    /**
     * Returns an ordered collection of items from the given property of the specified item.
     *
     * @param parentIdentity identifies the parent item.
     * @param propName the name of the collection property.
     * @param startIndex the first item to return.
     * @param num the maximum number of items to return.
     * @param spec a PropertySpecifier instance describing the properties required by the caller.
     * @return an ordered collection of items from the given property of the parent item. If an implementation
     * doesn't support paged collection properties, this method could return null.
     */
    Collection getPagedCollectionProperty(Map parentIdentity, String propName, int startIndex, int num, PropertySpecifier spec);
    
    /**
     * Returns the size of a paged collection property.
     * 
     * @param parentIdentity identifies the parent item.
     * @param propName the name of the collection property.
     * @return specifies the size of the paged collection property. It may return -1 if the object doesn't
     * support paged collection properties.
     */
    int getPagedCollectionSize(Map parentIdentity, String propName);
}
