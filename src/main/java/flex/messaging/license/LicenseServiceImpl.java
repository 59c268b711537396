package flex.messaging.license;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The licence service of the server. No licence key is installed, so the
 * server runs in developer mode: it serves a fixed number of distinct client
 * addresses, admitted first come, first served, and refuses any other.
 */
public final class LicenseServiceImpl
{
    /**
     * The number of distinct client addresses served in developer mode.
     */
    private static final int MAX_DEVELOPER_ADDRESSES = 5;

    /**
     * One instance, created when the class loads, so every caller shares a single set of admitted
     * addresses.
     */
    private static final LicenseServiceImpl INSTANCE = new LicenseServiceImpl();

    /**
     * The admitted addresses, in the order they were admitted. Guarded by this.
     */
    private final Set<String> allowedAddresses = new LinkedHashSet<String>();

    private LicenseServiceImpl()
    {
    }

    /**
     * Returns the licence service.
     *
     * @return the licence service, never null
     */
    public static LicenseServiceImpl getLicenseService()
    {
        return INSTANCE;
    }

    /**
     * Returns whether the server runs in developer mode. Without a licence key
     * it always does.
     *
     * @return true
     */
    public boolean isDeveloper()
    {
        return true;
    }

    /**
     * Returns whether a client address may be served. An address already
     * admitted is served; a new one is admitted while fewer than the developer
     * limit are admitted, and refused after that.
     *
     * @param address the client address
     * @return true if the address is admitted
     */
    public synchronized boolean isValidIP(String address)
    {
        // An admitted address is always served, even after the limit is reached. Addresses are
        // never removed, so the first five keep access for the life of the instance.
        if (allowedAddresses.contains(address))
            return true;
        // With five admitted, a sixth distinct address is refused and not recorded.
        if (allowedAddresses.size() >= MAX_DEVELOPER_ADDRESSES)
            return false;
        // Addresses are compared as exact strings, so two spellings of one host take two places. A
        // null address counts as one entry.
        allowedAddresses.add(address);
        return true;
    }

    /**
     * Returns the admitted addresses, for error and log messages.
     *
     * @return the admitted addresses, comma separated
     */
    public synchronized String getAllowedIp()
    {
        StringBuilder sb = new StringBuilder();
        for (String address : allowedAddresses)
        {
            // A separator goes only between entries. With none admitted, the result is an empty
            // string.
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(address);
        }
        return sb.toString();
    }
}
