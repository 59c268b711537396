package flex.data;

import flex.messaging.MessageException;

/**
 * Exception thrown when updating a collection property; it can carry the id
 * of the parent destination.
 */
public class UpdateCollectionException extends MessageException
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = 6725428541609956943L;

    /**
     * This is null unless setParentDestinationId has been called.
     */
    private String parentId;

     public UpdateCollectionException(RuntimeException rte)
     {
        super(rte);
     }
    /**
     * Optional; sets the id of the parent destination.
     */
    public void setParentDestinationId(String parentId)
    {
        this.parentId = parentId;
    }

    public String getParentDestinationId()
    {
        return parentId;
    }
}
