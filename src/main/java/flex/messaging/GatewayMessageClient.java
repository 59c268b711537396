package flex.messaging;

/**
 * Identifies a MessageClient in the control messages exchanged between a gateway endpoint and a
 * gateway service; serialized over AMF as a bean.
 */
public class GatewayMessageClient
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Constructs an empty instance, as AMF deserialization requires.
     */
    public GatewayMessageClient()
    {
    }

    //--------------------------------------------------------------------------
    //
    // Private Instance Variables
    //
    //--------------------------------------------------------------------------

    private String clientId;
    /**
     * Left null in removal messages, which set only the client id.
     */
    private String destinationId;
    /**
     * Null when the session had no remote endpoint id set at registration.
     */
    private String endpointId;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the id of the MessageClient.
     *
     * @return The client id.
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * Sets the id of the MessageClient.
     *
     * @param value The client id.
     */
    public void setClientId(String value)
    {
        // As a bean, the getter and setter names are the property names sent over AMF. Renaming
        // one changes the wire form.
        clientId = value;
    }

    /**
     * Returns the id of the MessageClient's destination.
     *
     * @return The destination id.
     */
    public String getDestinationId()
    {
        return destinationId;
    }

    /**
     * Sets the id of the MessageClient's destination.
     *
     * @param value The destination id.
     */
    public void setDestinationId(String value)
    {
        destinationId = value;
    }

    /**
     * Returns the id of the endpoint, on the gateway service's side, that the MessageClient's
     * messages are delivered through.
     *
     * @return The endpoint id.
     */
    public String getEndpointId()
    {
        return endpointId;
    }

    /**
     * Sets the id of the endpoint, on the gateway service's side, that the MessageClient's
     * messages are delivered through.
     *
     * @param value The endpoint id.
     */
    public void setEndpointId(String value)
    {
        endpointId = value;
    }
}
