package flex.messaging.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Wraps an <code>X509KeyManager</code> so that the server side of a handshake always uses the
 * key entry with the configured alias. Client side choices and key and certificate look-ups
 * are delegated unchanged.
 */
public class ServerAliasX509ExtendedKeyManager extends X509ExtendedKeyManager
{
    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Creates a key manager that picks <code>alias</code> for the server side of handshakes.
     *
     * @param alias The key store alias of the server key entry.
     * @param keyManager The key manager holding the key entries.
     */
    public ServerAliasX509ExtendedKeyManager(String alias, X509KeyManager keyManager)
    {
        this.alias = alias;
        this.keyManager = keyManager;
    }

    //--------------------------------------------------------------------------
    //
    // Private Variables
    //
    //--------------------------------------------------------------------------

    private final String alias;
    /**
     * All look-ups, and the list of candidates for the server alias, come from this manager.
     */
    private final X509KeyManager keyManager;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Returns the configured alias if the wrapped key manager offers it for the key type,
     * otherwise <code>null</code>.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        // Socket handshakes and engine handshakes use the same selection, so the configured alias
        // applies to both. null means no matching entry for this key type.
        return chooseAlias(keyType, issuers);
    }

    /**
     * Returns the configured alias if the wrapped key manager offers it for the key type,
     * otherwise <code>null</code>.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        return chooseAlias(keyType, issuers);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        // A plain X509KeyManager has no engine-aware method, so its socket variant is called with
        // a null socket.
        if (keyManager instanceof X509ExtendedKeyManager)
            return ((X509ExtendedKeyManager)keyManager).chooseEngineClientAlias(keyType, issuers, engine);

        return keyManager.chooseClientAlias(keyType, issuers, null);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager.getCertificateChain(alias);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getClientAliases(keyType, issuers);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager.getPrivateKey(alias);
    }

    /**
     * Delegates to the wrapped key manager.
     */
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager.getServerAliases(keyType, issuers);
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Key store aliases are case insensitive (JKS stores them in lower case), so the configured
     * alias is compared ignoring case and the key manager's own spelling is returned.
     */
    private String chooseAlias(String keyType, Principal[] issuers)
    {
        // Only aliases the wrapped manager offers for this key type and these issuers are
        // candidates, so an entry with a different key type is never returned. A null array yields
        // null.
        String[] aliases = keyManager.getServerAliases(keyType, issuers);
        if (aliases != null)
        {
            for (String candidate : aliases)
            {
                if (candidate.equalsIgnoreCase(alias))
                    return candidate;
            }
        }
        return null;
    }
}
