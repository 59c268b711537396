package flex.data.config;

import flex.messaging.config.ConfigurationException;
import flex.messaging.config.NetworkSettings;

/**
 * DataNetworkSettings extends NetworkSettings for paging properties.
 */
public class DataNetworkSettings extends NetworkSettings
{
    /**
     * Paging is enabled for the destination.  This flag toggles paging
     * on and off.
     */
    private boolean pagingEnabled = false;


    /**
     * If set, then the destination uses custom paged fill calls.
     */
    private boolean customPagedFills = false;

    
    /**
     * The number of items per page if paging is enabled.
     */
    private int pageSize = 10;
    
    /**
     * The type of reconnect fill strategy to use - "identity", "instance".
     */
    private String reconnectFetch = "identity";
    
    /**
     * Extra attribute for paging-related configuration settings.
     */
    public static final String PAGING = "paging";

    /**
     * Extra attribute to determine if a destination is paged.
     */
    public static final String ENABLED = "enabled";
    
    /**
     * Extra attribute to determine the paged destination's page size.
     */
    public static final String PAGE_SIZE = "page-size";
    
    /**
     * Extra attribute to determine the paged destination's page size,
     * in the camel case form.
     */
    public static final String LEGACY_PAGE_SIZE = "pageSize";
    
    /**
     * Extra attribute for reconnect-specific configuration settings.
     */
    public static final String RECONNECT = "reconnect";

    /**
     * Extra attribute for fetch strategy.
     */
    public static final String FETCH= "fetch";

    /**
     * Reconnect fetch values; only identity and instance are accepted by setReconnectFetch.
     */
    public static final String IDENTITY= "identity";
    public static final String INSTANCE= "instance";
    public static final String CUSTOM= "custom";
    
    protected static final int INVALID_RECONNECT_FETCH = 10170;
    
    /**
     * @return Allow messages to be paged into the client.
     */
    public boolean isPagingEnabled()
    {
        return pagingEnabled;
    }

    /**
     * @param enablePaging Toggle paging on or off.
     */
    public void setPagingEnabled(boolean enablePaging)
    {
        this.pagingEnabled = enablePaging;
    }

    /**
     * @return The number of items per page.
     */
    public int getPageSize()
    {
        return pageSize;
    }

    /**
     * @param pageSize Sets the number of items per page.
     */
    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public boolean isCustomPagedFills() 
    {
        return customPagedFills;
    }

    public void setCustomPagedFills(boolean b) 
    {
        this.customPagedFills = b;
    }

    public String getReconnectFetch()
    {
        return reconnectFetch;
    }

    public void setReconnectFetch(String r)
    {
        // Accepts either value in any case and stores it lower-cased, so getReconnectFetch returns
        // only "identity" or "instance". A null argument fails this check and throws the
        // configuration error.
        if (!IDENTITY.equalsIgnoreCase(r) && !INSTANCE.equalsIgnoreCase(r))        
        {
            ConfigurationException ex
                = new ConfigurationException();
            ex.setMessage(INVALID_RECONNECT_FETCH,
                          new Object[]{"'"+IDENTITY+"' "+"or"
                                        +" '"+INSTANCE+"'"});
            throw ex;
        }    
                
        this.reconnectFetch = r.toLowerCase();
    }

    /**
     * For debugging.
     */
    public String toString()
    {
        // Shows only the paging fields; reconnect fetch and custom paged fills are left out.
        return "[NetworkSettings:pagingEnabled=" + pagingEnabled + ",pageSize=" + pageSize + "]";
    }
}
