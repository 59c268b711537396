package flex.data;

import flex.messaging.io.TypeMarshallingContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The identity of an item: a map from the names of the identity properties of
 * its destination to their values. It is used as a hash key in the caches and
 * indexes of the sequence manager, so it should not be changed once made.
 * Values of identity properties with a declared type are converted to that
 * type, so an identity sent by a client matches the one read from the item.
 */
public class ItemIdentity extends HashMap
{
    /**
     * Keep this value fixed so the serialized form stays compatible.
     */
    private static final long serialVersionUID = -5381694385587328066L;

    /**
     * Creates an empty identity; the serializer needs this to read one that came over the wire.
     */
    public ItemIdentity()
    {
        // Uses the smallest capacity, 4.
        this(0);
    }

    private ItemIdentity(int size)
    {
        // The capacity is at least twice the number of names, so filling never resizes. One or two
        // names give 4, and five names give 10.
        super(size < 3 ? 4 : size * 2);
    }

    /**
     * Returns the identity of an item of the given destination, read from its
     * identity properties. An identity map may be passed in place of the item.
     *
     * @param item the item, or an identity map
     * @param destination the destination of the item
     * @return the identity of the item, or null for a null item
     */
    public static ItemIdentity getIdentityFor(Object item, DataDestination destination)
    {
        // Unwrapped first, so a wrapped item is read like the item itself.
        item = DataDestination.unwrapItem(item);
        // An ItemIdentity is returned as the same object, without conversion.
        if (item == null || item instanceof ItemIdentity)
            return (ItemIdentity)item;

        List names = destination.getMetadataSettings().getIdentityPropertyNames();
        ItemIdentity identity = new ItemIdentity(names.size());
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String)names.get(i);
            // A map item with no such key gives a null value. It is still stored under that name.
            Object value = (item instanceof Map) ? ((Map)item).get(name) : DataService.getPropertyOnClientObject(item, name);
            identity.put(name, toIdentityType(destination, name, value));
        }
        return identity;
    }

    /**
     * Returns the given identity map as an item identity of the destination.
     *
     * @param identity the identity map
     * @param destination the destination the identity belongs to, or null
     * @return the item identity, or null for a null map
     */
    public static ItemIdentity toItemIdentity(Map identity, DataDestination destination)
    {
        if (identity == null || identity instanceof ItemIdentity)
            return (ItemIdentity)identity;

        // With a destination, only the identity property names are kept, with converted values.
        // Other keys are dropped.
        if (destination != null)
            return getIdentityFor(identity, destination);

        // Without a destination, every key is copied with its value unchanged.
        ItemIdentity result = new ItemIdentity(identity.size());
        result.putAll(identity);
        return result;
    }

    /**
     * Converts an identity value to the type declared for the identity property,
     * if there is one and the value is not of it already.
     */
    private static Object toIdentityType(DataDestination destination, String name, Object value)
    {
        if (value == null)
            return null;

        Class type = destination.getMetadataSettings().getIdentityPropertyType(name);
        if (type == null || type.isInstance(value))
            return value;

        try
        {
            Object converted = TypeMarshallingContext.getTypeMarshaller().convert(value, type);
            // A null conversion result keeps the original value.
            return converted != null ? converted : value;
        }
        catch (RuntimeException e)
        {
            // A value that cannot be converted stays as it is; it then only matches equal values.
            return value;
        }
    }
}
