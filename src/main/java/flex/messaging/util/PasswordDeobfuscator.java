package flex.messaging.util;

/**
 * Turns an obfuscated password from the configuration, such as a key store password, back into
 * its clear form. An implementation is named by class in the configuration and created with its
 * no-arg constructor.
 */
public interface PasswordDeobfuscator
{
    /**
     * Returns the clear password for an obfuscated one.
     *
     * @param obfuscatedPassword The password as it appears in the configuration.
     * @return The clear password.
     */
    char[] deobfuscate(String obfuscatedPassword);

    /**
     * Wipes a clear password returned by {@link #deobfuscate(String)} once it has been used.
     *
     * @param password The clear password to wipe.
     */
    void destroy(char[] password);
}
