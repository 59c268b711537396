package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

/**
 * The small form of an UpdateCollectionMessage, sent under the alias DSU. It writes the
 * message it wraps, or itself when it was read from the wire.
 */
public class UpdateCollectionMessageExt extends UpdateCollectionMessage implements Externalizable, ClassAlias
{
    /**
     * The bytes come from the wrapped message's writeExternal, not from this class's own fields.
     */
    private static final long serialVersionUID = 2276803624380573516L;

    /**
     * The alias this class is registered under.
     */
    public static final String CLASS_ALIAS = "DSU";

    /**
     * Null after deserialization. writeExternal then writes this instance's own fields.
     */
    private UpdateCollectionMessage message;

    /**
     * Constructs an empty message, to be filled by readExternal.
     */
    public UpdateCollectionMessageExt()
    {
        super();
    }

    /**
     * Constructs the small form of the given message.
     *
     * @param message the message to write
     */
    public UpdateCollectionMessageExt(UpdateCollectionMessage message)
    {
        super();
        // Kept by reference. Later changes to the message show up in what is written.
        this.message = message;
    }

    /**
     * Returns the alias DSU.
     */
    public String getAlias()
    {
        return CLASS_ALIAS;
    }

    /**
     * Writes the wrapped message, or this one when there is none.
     */
    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Delegating keeps the wire layout identical to UpdateCollectionMessage's.
        if (message != null)
            message.writeExternal(output);
        else
            super.writeExternal(output);
    }
}
