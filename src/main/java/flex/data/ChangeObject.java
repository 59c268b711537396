package flex.data;

import flex.data.messages.DataMessage;

/**
 * One create, update or delete of an item, as handed to an assembler's sync
 * method.
 */
public interface ChangeObject
{
    /**
     * Returns the message that carried this change.
     *
     * @return the data message of the change
     */
    DataMessage getMessage();
}
