package flex.data.messages;

import flex.messaging.io.ClassAlias;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

/**
 * The small form of a PagedMessage, sent under the alias DSP. It writes the
 * message it wraps, or itself when it was read from the wire.
 */
public class PagedMessageExt extends PagedMessage implements Externalizable, ClassAlias
{
    private static final long serialVersionUID = 5327845719904416027L;

    /**
     * The alias this class is registered under.
     */
    public static final String CLASS_ALIAS = "DSP";

    /**
     * This is null when the message was read from the wire; the fields are then held by this
     * object itself.
     */
    private PagedMessage message;

    /**
     * Constructs an empty message, to be filled by readExternal.
     */
    public PagedMessageExt()
    {
        super();
    }

    /**
     * Constructs the small form of the given message.
     *
     * @param message the message to write
     */
    public PagedMessageExt(PagedMessage message)
    {
        super();
        // The message is kept by reference, so changes made to it before the write show in the
        // output.
        this.message = message;
    }

    /**
     * Returns the alias DSP.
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
        // Delegating writes the wrapped message's fields in the PagedMessage layout. On the way
        // back in, the inherited readExternal fills this object.
        if (message != null)
            message.writeExternal(output);
        else
            super.writeExternal(output);
    }
}
