package flex.data.adapters;

/**
 * The conflict modes of updates and deletes: NONE (0) detects no conflicts,
 * PROPERTY (1) compares the changed properties with the server's values and
 * OBJECT (2) compares all properties.
 */
public final class ConflictMode
{
    /**
     * A conflict mode name that is not known.
     */
    private static final int UNKNOWN_CONFLICT_MODE = 10525;

    /**
     * Each name's index is its mode number (NONE 0, PROPERTY 1, OBJECT 2), so the order must not
     * change.
     */
    private static final String[] NAMES = {"NONE", "PROPERTY", "OBJECT"};

    private ConflictMode()
    {
    }

    /**
     * Returns the number of a conflict mode name. The name is not case
     * sensitive; null means NONE.
     *
     * @param mode the name of the conflict mode
     * @return the conflict mode number
     * @throws AdapterException 10525 for an unknown name
     */
    public static int getConflictMode(String mode)
    {
        if (mode == null)
            return 0;

        // Surrounding blanks are ignored, so " object " gives 2. A blank name matches nothing and
        // throws.
        String name = mode.trim();
        for (int i = 0; i < NAMES.length; i++)
        {
            if (NAMES[i].equalsIgnoreCase(name))
                return i;
        }
        AdapterException aex = new AdapterException();
        // The message quotes the name as given, before trimming.
        aex.setMessage(UNKNOWN_CONFLICT_MODE, new Object[] {mode});
        throw aex;
    }

    /**
     * Returns the name of a conflict mode number.
     *
     * @param mode the conflict mode number
     * @return the name of the conflict mode
     * @throws AdapterException 10525 for an unknown number
     */
    public static String getConflictMode(int mode)
    {
        // Numbers outside 0 to 2 throw 10525 rather than an index error.
        if (mode >= 0 && mode < NAMES.length)
            return NAMES[mode];

        AdapterException aex = new AdapterException();
        aex.setMessage(UNKNOWN_CONFLICT_MODE, new Object[] {String.valueOf(mode)});
        throw aex;
    }
}
