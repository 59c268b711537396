/*
 * Holds the configuration of one association: its relation kind, the property and destination it
 * links, and flags for lazy loading, sequencing, read-only access, caching, paging, ordering and
 * events. The shorter constructors pass defaults on to the seven-argument one. That constructor
 * parses the relation string and throws a ConfigurationException if the property or destination is
 * null. Equality and hash code use only the property name.
 */
package flex.data.config;

import flex.messaging.config.ConfigurationException;

public class AssociationSetting 
{        

	// Constants for relation type:
    public static final int ONE_TO_MANY = 1;    
    public static final int MANY_TO_MANY = 2;
    public static final int ONE_TO_ONE = 3;    
    public static final int MANY_TO_ONE = 4;
    /**
     * Message code set on the ConfigurationException, with the property and destination as its
     * arguments.
     */
    private static final int PROPERTY_OR_DESTINATION_MISSING = 10518;

    private int relation;
    private String destination;
    private String property;
    private boolean lazy;
    private boolean sequenced;
    private boolean readOnly;
    private boolean cacheReferencedItems;
    /**
     * No constructor sets these fields, so they keep these defaults until their setters are
     * called.
     */
    private boolean loadOnDemand = false; 
    private boolean hierarchicalEvents = false;    
    private int pageSize = 0;
    private boolean pagedUpdates = false;
    private boolean pagedCollection = false;
    private boolean ordered = true;
    
    /**
     * Stays -1 until setProxyIndex is called.
     */
    private int proxyIndex = -1;

    public AssociationSetting(String relationString, String property, String destination)
    {
        // The defaults are not lazy, sequenced, not read-only, and caching referenced items.
        this(relationString, property, destination, false, true, false, true);
    }

    /** Referenced items are cached unless the association is lazy. */
    public AssociationSetting(String relationString, String property, String destination, boolean lazy, boolean sequenced, boolean readOnly)
    {             
        this(relationString, property, destination, lazy, sequenced, readOnly, !lazy);
    }

    public AssociationSetting(String relationString, String property, String destination, boolean lazy, boolean sequenced, boolean readOnly, boolean cacheRefItems)
    {
        // The relation is parsed before the null check, so a null relation string throws
        // NullPointerException from equalsIgnoreCase and an unknown one throws
        // ConfigurationException, both before the property and destination are checked.
        relation = parseRelationType(relationString);
    
        // The relation has no setter and the property has none either, so after construction the
        // property is never null and the relation is always one of the four constants.
        if (property != null && destination != null)
        {
            this.property = property;
            this.destination = destination;
            this.lazy = lazy;
            this.sequenced = sequenced; 
            this.readOnly = readOnly;
            this.cacheReferencedItems = cacheRefItems;
        }        
        else
        {
            ConfigurationException ex = new ConfigurationException();
            ex.setMessage(PROPERTY_OR_DESTINATION_MISSING, new Object[]{property, destination});
            throw ex;               
        }    
    }

    private int parseRelationType(String relationString)
    {
        // Matching ignores case, so "One-To-Many" yields ONE_TO_MANY (1). Any other text throws a
        // ConfigurationException with no message set.
        if (relationString.equalsIgnoreCase("one-to-many"))
            return ONE_TO_MANY;
        else if (relationString.equalsIgnoreCase("many-to-many"))
            return MANY_TO_MANY;
        else if (relationString.equalsIgnoreCase("one-to-one"))
            return ONE_TO_ONE;
        else if (relationString.equalsIgnoreCase("many-to-one"))
            return MANY_TO_ONE;                        
        else
            throw new ConfigurationException();
    }
    
    public boolean isMulti()
    {
        // True for the two relations whose target side is a collection: one-to-many and
        // many-to-many.
        return (relation == ONE_TO_MANY || relation == MANY_TO_MANY);
    }

    public int getRelation()
    {
        return relation;
    }
    
    public String getRelationString()
    {
        // Gives the lower-case form for each of the four constants, so a setting built from
        // "MANY-TO-ONE" reports "many-to-one". It would stay null only for a relation value
        // outside 1 to 4.
        String relationString = null;
        
        if (relation == ONE_TO_MANY)
            relationString = "one-to-many";        
        else if (relation == MANY_TO_MANY)
            relationString = "many-to-many";
        else if (relation == ONE_TO_ONE)
            relationString = "one-to-one";        
        else if (relation == MANY_TO_ONE)
            relationString = "many-to-one";
            
        return relationString;
    }

    public String getDestination()
    {
        return destination;
    }

    public String getProperty()
    {
        return property;
    }

    public boolean getLazy()
    {
        return lazy;
    }
    
    public void setLazy(boolean lazy)
    {
        this.lazy = lazy;
    }

    public boolean getSequenced()
    {
        return sequenced;
    }
    
    public void setSequenced(boolean sequenced) 
    { 
        this.sequenced = sequenced; 
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }
    
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
    
    public boolean getCacheReferencedItems()
    {
        return cacheReferencedItems;
    }
    
    public void setCacheReferencedItems(boolean cacheReferencedItems)
    {
        this.cacheReferencedItems = cacheReferencedItems;
    }        

    public boolean isLoadOnDemand() 
    {
        return loadOnDemand;
    }

    public void setLoadOnDemand(boolean loadOnDemand) 
    {
        this.loadOnDemand = loadOnDemand;
    }   
    
    public boolean getHierarchicalEvents() 
    {
        return hierarchicalEvents;        
    }

    public void setHierarchicalEvents(boolean hierarchialEvents)
    {
        this.hierarchicalEvents = hierarchialEvents;
    }     

    public int getProxyIndex() 
    {
        return proxyIndex;        
    }

    public void setProxyIndex(int index) 
    {
        this.proxyIndex = index;
    }      

    public boolean isPagedUpdates() 
    {
        return pagedUpdates;
    }

    public void setPagedUpdates(boolean pagedUpdates) 
    {
        this.pagedUpdates = pagedUpdates;
    }

    public boolean isPagedCollection() 
    {
        return pagedCollection;
    }

    public void setPagedCollection(boolean pagedCollection) 
    {
        this.pagedCollection = pagedCollection;
    }

    public int getPageSize() 
    {
        return pageSize;
    }

    public void setPageSize(int pageSize) 
    {
        this.pageSize = pageSize;
    }    

    public boolean equals(Object o) 
    {
        if (this == o) return true;
        if (o == null) return false;
        // The class must match exactly, so a subclass instance never equals an AssociationSetting.
        if (getClass() != o.getClass()) return false;
        boolean b = false;
        try
        {
            AssociationSetting as = (AssociationSetting) o; 
            // The constructor rejects a null property, so getProperty() is non-null here. Two
            // settings with the same property but different destinations or relations compare
            // equal.
            if (as.getProperty().equals(this.property))
                b = true;              
        }
        catch (ClassCastException cce) 
        {
            ;
        }
        return b;   
    }
    
    public int hashCode() 
    {
        // Uses only the property, so it agrees with equals. For the property "a" (hashCode 97) the
        // result is 31 * 97 + 7 = 3014.
        int hash = 7;
        if (property != null)
        {               
            hash = 31 * property.hashCode() + hash;
        }
        return hash;
    }

    public boolean isOrdered()
    {
        return ordered;
    }

    public void setOrdered(boolean ordered)
    {
        this.ordered = ordered;
    }         
}
