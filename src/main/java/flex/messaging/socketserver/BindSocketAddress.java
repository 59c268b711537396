package flex.messaging.socketserver;

/**
 * An address and port that a <code>SocketServer</code> binds to accept connections.
 * The address defaults to the wildcard address and the port to -1, which means not assigned.
 * Two instances are equal when their address and port are equal.
 */
public class BindSocketAddress
{
    //--------------------------------------------------------------------------
    //
    // Public Static Constants
    //
    //--------------------------------------------------------------------------

    /**
     * The address bound when none is assigned: every local interface.
     */
    public static final String DEFAULT_ADDRESS = "0.0.0.0";

    //--------------------------------------------------------------------------
    //
    // Properties
    //
    //--------------------------------------------------------------------------

    private String address = DEFAULT_ADDRESS;

    /**
     * Returns the address to bind, as a host name or literal IP address.
     *
     * @return The address to bind.
     */
    public String getAddress()
    {
        // May be null, since setAddress accepts any value; equals, hashCode and toString all allow
        // for that.
        return address;
    }

    /**
     * Sets the address to bind, as a host name or literal IP address.
     *
     * @param value The address to bind.
     */
    public void setAddress(String value)
    {
        address = value;
    }

    /**
     * -1 is outside the valid port range 0 to 65535, so it cannot be mistaken for an assigned
     * port.
     */
    private int port = -1;

    /**
     * Returns the port to bind, or -1 if none has been assigned.
     *
     * @return The port to bind.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Sets the port to bind.
     *
     * @param value The port to bind.
     */
    public void setPort(int value)
    {
        port = value;
    }

    //--------------------------------------------------------------------------
    //
    // Overridden Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns <code>true</code> if the other object is a <code>BindSocketAddress</code> with the
     * same address and port.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof BindSocketAddress))
            return false;

        BindSocketAddress other = (BindSocketAddress)o;
        // Address and port are both compared. Two null addresses are equal; a null and a non-null
        // address are not.
        return port == other.port && (address == null ? other.address == null : address.equals(other.address));
    }

    /**
     * Returns a hash code built from the address and port.
     */
    @Override
    public int hashCode()
    {
        // Uses the same fields as equals, so equal instances hash alike. A null address counts as
        // 0, so a null address with port 8080 hashes to 8080.
        return 31 * (address == null ? 0 : address.hashCode()) + port;
    }

    /**
     * Returns the address and port in the form <code>address:port</code>.
     */
    @Override
    public String toString()
    {
        return address + ":" + port;
    }
}
