package flex.messaging.ssl;

import flex.messaging.FlexContext;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.util.PasswordDeobfuscator;
import flex.messaging.util.SettingsReplaceUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * Builds an <code>SSLContext</code> instance from the configured options.
 */
public class SSLContextBuilder
{

	// --------------------------------------------------------------------
	//
	// Class Constants.
	//
	// --------------------------------------------------------------------

	private static final String DEFAULT_KEY_STORE_TYPE = "JKS";
	/**
	 * Passed to SSLContext.getInstance unless setProtocol replaces it.
	 */
	private static final String DEFAULT_PROTOCOL = "TLS";

	/**
	 * These three strings are the only values setClientAuth accepts, and the comparison is
	 * case-sensitive.
	 */
	public static final String CLIENT_AUTH_NONE = "none";
	public static final String CLIENT_AUTH_WANT = "want";
	public static final String CLIENT_AUTH_NEED = "need";

	// --------------------------------------------------------------------
	//
	// Public Instance Properties.
	//
	// --------------------------------------------------------------------

	// ----------------------------------
	// algorithm
	// ----------------------------------
	private String algorithm = KeyManagerFactory.getDefaultAlgorithm();

	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * The name is not checked here. KeyManagerFactory.getInstance rejects an unknown name during
	 * buildSSLContext, which reports it as a ConfigurationException.
	 */
	public void setAlgorithm(String value)
	{
		algorithm = value;
	}

	// ----------------------------------
	// alias
	// ----------------------------------
	private String alias;

	public String getAlias()
	{
		return alias;
	}

	/**
	 * When non-null, buildSSLContext wraps every X509KeyManager with this alias. When null, the
	 * factory's key managers are used as produced.
	 */
	public void setAlias(String value)
	{
		alias = value;
	}

	// ----------------------------------
	// clientAuth
	// ----------------------------------
	private String clientAuth = CLIENT_AUTH_NONE;

	public String getClientAuth()
	{
		return clientAuth;
	}

	/**
	 * Because value.equals is called directly, a null argument throws NullPointerException. Any
	 * other string, such as "NONE", throws IllegalArgumentException and keeps the previous
	 * setting.
	 */
	public void setClientAuth(String value)
	{
		if(value.equals(CLIENT_AUTH_NONE) ||
		   value.equals(CLIENT_AUTH_WANT) ||
		   value.equals(CLIENT_AUTH_NEED))
		{
			clientAuth = value;
		}
		else
			throw new IllegalArgumentException();
	}

	// ----------------------------------
	// enabledCipherSuites
	// ----------------------------------
	private List<String> enabledCipherSuites = new ArrayList<String>();

	public List<String> getEnabledCipherSuites()
	{
		return enabledCipherSuites;
	}

	/**
	 * The list reference is stored as given, and the getter returns that same object, so later
	 * changes by the caller show through both.
	 */
	public void setEnabledCipherSuites(List<String> value)
	{
		enabledCipherSuites = value;
	}

	// ----------------------------------
	// keyStoreFile
	// ----------------------------------
	private String keyStoreFile;	

	public String getKeyStoreFile()
	{
		return keyStoreFile;
	}

	/**
	 * Required: buildSSLContext fails at once when this is null. A path containing the context
	 * token is resolved through the servlet context, and any other path is used unchanged.
	 */
	public void setKeyStoreFile(String value)
	{
		keyStoreFile = value;
	}

	// ----------------------------------
	// keyStorePassword
	// ----------------------------------
	private String keyStoreType = DEFAULT_KEY_STORE_TYPE;
	/**
	 * A non-null password string takes precedence, and the password file is then ignored. When
	 * both are null, the build throws before the key store is opened.
	 */
	private String keyStorePassword;
	private String keyStorePasswordFile;
	private boolean keyStorePasswordObfuscated;

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	/**
	 * Passed to KeyStore.getInstance, with JKS as the default. An unsupported type surfaces only
	 * when the context is built.
	 */
	public void setKeyStoreType(String value)
	{
		keyStoreType = value;
	}

	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}

	public void setKeyStorePassword(String value)
	{
		keyStorePassword = value;
	}

	public String getKeyStorePasswordFile()
	{
		return keyStorePasswordFile;
	}

	public void setKeyStorePasswordFile(String value)
	{
		keyStorePasswordFile = value;
	}

	public boolean isKeyStorePasswordObfuscated()
	{
		return keyStorePasswordObfuscated;
	}

	public void setKeyStorePasswordObfuscated(boolean value)
	{
		keyStorePasswordObfuscated = value;
	}

	// ----------------------------------
	// logCategory
	// ----------------------------------
	private String logCategory = "SSL";

	public String getLogCategory()
	{
		return logCategory;
	}

	public void setLogCategory(String value)
	{
		logCategory = value;
	}

	// ----------------------------------
	// passwordDeobfuscator
	// ----------------------------------
	private PasswordDeobfuscator deobfuscator;

	public PasswordDeobfuscator getPasswordDeobfuscator()
	{
		return deobfuscator;
	}

	public void setPasswordDeobfuscator(PasswordDeobfuscator value)
	{
		deobfuscator = value;
	}

	// ----------------------------------
	// protocol
	// ----------------------------------
	private String protocol = DEFAULT_PROTOCOL;

	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Any name known to SSLContext.getInstance is accepted, and an unknown one fails when the
	 * context is built.
	 */
	public void setProtocol(String value)
	{
		protocol = value;
	}

	// ----------------------------------
	// trustStoreAlgorithm
	// ----------------------------------
	private String trustStoreAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

	public String getTrustStoreAlgorithm()
	{
		return trustStoreAlgorithm;
	}

	public void setTrustStoreAlgorithm(String value)
	{
		trustStoreAlgorithm = value;
	}

	// ----------------------------------
	// trustStoreFile
	// ----------------------------------
	private String trustStoreFile;

	public String getTrustStoreFile()
	{
		return trustStoreFile;
	}

	/**
	 * When left null, the key store's own certificates become the trust material.
	 */
	public void setTrustStoreFile(String value)
	{
		trustStoreFile = value;
	}

	// ----------------------------------
	// trustStorePassword
	// ----------------------------------
	private String trustStorePassword;
	/**
	 * Consulted only when both a trust store file and a trust store password are configured.
	 */
	private boolean trustStorePasswordObfuscated;

	public String getTrustStorePassword()
	{
		return trustStorePassword;
	}

	public void setTrustStorePassword(String value)
	{
		trustStorePassword = value;
	}

	public boolean isTrustStorePasswordObfuscated()
	{
		return trustStorePasswordObfuscated;
	}

	public void setTrustStorePasswordObfuscated(boolean value)
	{
		trustStorePasswordObfuscated = value;
	}

	// ----------------------------------
	// trustStoreType
	// ----------------------------------
	private String trustStoreType = DEFAULT_KEY_STORE_TYPE;

	public String getTrustStoreType()
	{
		return trustStoreType;
	}

	/**
	 * Used for KeyStore.getInstance only when a trust store file is configured.
	 */
	public void setTrustStoreType(String value)
	{
		trustStoreType = value;
	}

	// --------------------------------------------------------------------
	//
	// Public Methods.
	//
	// --------------------------------------------------------------------

	public SSLContext buildSSLContext()
	{
		// Create the SSLContext for the configured protocol, key and trust managers.
		SSLContext sslContext = null;

		// Flag used to destroy the deobfuscated passwords either on success or failure.
		boolean destroyPasswordCharArrays = false;
		// Stays null if no password string was obtained. For example, an empty password file makes
		// readLine return null, and the key store is then loaded and its keys read with a null
		// password.
		char[] password = null;
		char[] tsPassword = null;

		// The try/finally makes the password cleanup run whether the build returns or throws.
		try
		{
			// Read the KeyStore into the KeyManagerFactory.
			String keyStoreFilePath = null;
			if (keyStoreFile != null)
			{
				// For a token path, the servlet context can yield null when it cannot map the
				// path, and the check below then reports the key store as unresolved.
				keyStoreFilePath = getRealPath(keyStoreFile);
				if (keyStoreFilePath != null && Log.isDebug())
					Log.getLogger(logCategory).debug("Resolved KeyStore file path to: " + keyStoreFilePath);
			}
			if (keyStoreFilePath == null)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13500);
				throw ce;
			}

			String keyStorePasswordAsString = null;

			// The configured string wins even when a password file is also set.
			if (this.keyStorePassword != null)
			{
				keyStorePasswordAsString = this.keyStorePassword;
				if (Log.isDebug())
					Log.getLogger(logCategory).debug("Using the configured KeyStore password; if a password file was defined it will be ignored.");
			}
			else
			{
				if (this.keyStorePasswordFile == null)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13503);
					throw ce;
				}

				// The password file path gets the same context-token resolution as the key store
				// path.
				String realPasswordFilePath = getRealPath(keyStorePasswordFile);

				try
				{
					BufferedReader reader = new BufferedReader(new FileReader(realPasswordFilePath));
					// Only the first line is read, without its line terminator, and any further
					// lines are ignored.
					keyStorePasswordAsString = reader.readLine();
				}
				catch (FileNotFoundException fnfe)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13501, new Object[]{keyStorePasswordFile});
					ce.setRootCause(fnfe);
					throw ce;
				}
				catch (IOException ioe)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13502, new Object[]{keyStorePasswordFile});
					ce.setRootCause(ioe);
					throw ce;
				}

				if (Log.isDebug())
					Log.getLogger(logCategory).debug("Using the KeyStore password file.");
			}

			// Process the password, deobfuscate if necessary.
			if (keyStorePasswordAsString != null)
			{
				if (keyStorePasswordObfuscated)
				{
					if (deobfuscator == null)
					{
						ConfigurationException ce = new ConfigurationException();
						ce.setMessage(13504);
						throw ce;
					}
					else
					{
						password = deobfuscator.deobfuscate(keyStorePasswordAsString);
						destroyPasswordCharArrays = true;
						if (Log.isDebug())
							Log.getLogger(logCategory).debug("Processed obfuscated KeyStore password.");
					}
				}
				else
				{
					password = keyStorePasswordAsString.toCharArray();
				}
			}

			// Load the KeyStore.
			KeyStore ks = null;
			try
			{
				ks = KeyStore.getInstance(keyStoreType);
			}
			catch (KeyStoreException kse)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13505, new Object[]{keyStoreType});
				ce.setRootCause(kse);
				throw ce;
			}
			try
			{
				// The same char array later unlocks the private keys in kmf.init, so key entries
				// must use the store's password.
				ks.load(new FileInputStream(keyStoreFilePath), password);
			}
			catch (IOException ioe)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13506);
				ce.setRootCause(ioe);
				throw ce;
			}
			catch (NoSuchAlgorithmException nsae)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13507);
				ce.setRootCause(nsae);
				throw ce;
			}
			catch (CertificateException ce)
			{
				ConfigurationException cex = new ConfigurationException();
				cex.setMessage(13508);
				cex.setRootCause(ce);
				throw cex;
			}

			// Initialize the KeyManagerFactory.
			KeyManagerFactory kmf = null;
			try
			{
				kmf = KeyManagerFactory.getInstance(algorithm);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13509, new Object[]{algorithm});
				ce.setRootCause(nsae);
				throw ce;
			}

			try
			{
				// Must follow the load, because the factory reads keys from the loaded store with
				// this password.
				kmf.init(ks, password);
			}
			catch (UnrecoverableKeyException uke)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13510);
				ce.setRootCause(uke);
				throw ce;
			}
			catch (NoSuchAlgorithmException nsae)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13509, new Object[] {algorithm});
				ce.setRootCause(nsae);
				throw ce;
			}
			catch (KeyStoreException kse)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13511);
				ce.setRootCause(kse);
				throw ce;
			}

			// Read the TrustStore into the TrustManagerFactory.
			String trustStoreFilePath = null;
			// A trust store is optional, but once named its path must resolve. A null result is
			// reported with a FileNotFoundException naming the configured value as root cause.
			if (trustStoreFile != null)
			{
				trustStoreFilePath = getRealPath(trustStoreFile);
				if (trustStoreFilePath == null)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13513);
					ce.setRootCause(new FileNotFoundException(trustStoreFile));
					throw ce;
				}
				if (Log.isDebug())
					Log.getLogger(logCategory).debug("Resolved TrustStore file path to: " + trustStoreFilePath);
			}

			// Initialize the TrustManagerFactory.
			TrustManagerFactory tmf = null;
			try
			{
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			}
			catch (NoSuchAlgorithmException nsae)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13509, new Object[]{algorithm});
				ce.setRootCause(nsae);
				throw ce;
			}

			if (trustStoreFilePath != null)
			{
				// Without a trust store password, tsPassword stays null and the trust store is
				// loaded with a null password.
				if (trustStorePassword != null)
				{
					Log.getLogger(logCategory).debug("Using the configured TrustStore password.");

					if (trustStorePasswordObfuscated)
					{
						if (deobfuscator == null)
						{
							ConfigurationException ce = new ConfigurationException();
							ce.setMessage(13504);
							throw ce;
						}
						else
						{
							tsPassword = deobfuscator.deobfuscate(trustStorePassword);
							destroyPasswordCharArrays = true;
							if (Log.isDebug())
								Log.getLogger(logCategory).debug("Processed obfuscated TrustStore password.");
						}
					}
					else
					{
						tsPassword = trustStorePassword.toCharArray();
					}

				}

				KeyStore trustStore;
				try
				{
					trustStore = KeyStore.getInstance(trustStoreType);
				}
				catch (KeyStoreException kse)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13512, new Object[]{trustStoreType});
					ce.setRootCause(kse);
					throw ce;
				}

				try
				{
					// The path here is already resolved, so a missing file shows up as an
					// IOException and is reported under the trust store load message.
					trustStore.load(new FileInputStream(trustStoreFilePath), tsPassword);
				}
				catch (IOException ioe)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13513);
					ce.setRootCause(ioe);
					throw ce;
				}
				catch (NoSuchAlgorithmException nsae)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13514);
					ce.setRootCause(nsae);
					throw ce;
				}
				catch (CertificateException ce)
				{
					ConfigurationException cex = new ConfigurationException();
					cex.setMessage(13515);
					cex.setRootCause(ce);
					throw cex;
				}

				try
				{
					tmf.init(trustStore);
				}
				catch (KeyStoreException kse)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13516);
					ce.setRootCause(kse);
					throw ce;
				}
			}
			else
			{
				try
				{
					// This is the fallback when no trust store file is set: the already loaded key
					// store ks serves as the trust material.
					tmf.init(ks);
					if (Log.isDebug())
						Log.getLogger(logCategory).debug("Using the configured KeyStore as the TrustStore as well.");
				}
				catch (KeyStoreException kse)
				{
					ConfigurationException ce = new ConfigurationException();
					ce.setMessage(13516);
					ce.setRootCause(kse);
					throw ce;
				}
			}

			try
			{
				sslContext = SSLContext.getInstance(protocol);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13517, new Object[]{protocol});
				ce.setRootCause(nsae);
				throw ce;
			}
			
	        // The array is edited in place below and then handed to sslContext.init, so the
	        // replacements are what the context uses.
	        KeyManager[] keyManagers = kmf.getKeyManagers();

			// If a certificate alias has been configured, wrap the X509KeyManagers in a
			// ServerAliasX509ExtendedKeyManager so that server side authentication is
			// restricted to the configured alias.
			if (alias != null)
			{
	        	// Only X509KeyManager entries are replaced. For example, with two managers of
	        	// which one is X509, only that one is wrapped and the other is passed through.
	        	int n = keyManagers.length;
	        	for(int i=0; i<n; i++)
	        	{
	        		if(keyManagers[i] instanceof X509KeyManager)
	        		{
	        			keyManagers[i] = new ServerAliasX509ExtendedKeyManager(alias, (X509KeyManager) keyManagers[i]);
		    			if (Log.isDebug())
		    				Log.getLogger(logCategory).debug("Converting X509KeyManager to ServerAliasX509ExtendedKeyManager to restrict server side authentication to the defined alias.");
	        		}
	        	}
			}

			// Initialize the SSLContext with the KeyManagers and TrustManagers and a default SecureRandom.
			try
			{
				sslContext.init(keyManagers,
				                tmf.getTrustManagers(),
				                null);
				if (Log.isDebug())
					Log.getLogger(logCategory).debug("Successfully built SSLContext.");
			}
			catch (KeyManagementException kme)
			{
				ConfigurationException ce = new ConfigurationException();
				ce.setMessage(13518);
				ce.setRootCause(kme);
				throw ce;
			}
		}
		finally
		{
			// Regardless of success or failure, destroy the processed passwords if they were deobfuscated.
			if (destroyPasswordCharArrays)
			{
				if (password != null)
					deobfuscator.destroy(password);

				if (tsPassword != null)
					deobfuscator.destroy(tsPassword);
			}
		}

		// On a normal return this is the initialized context. Every failure path throws before
		// reaching here.
		return sslContext;
	}

	// For paths containing a {context...} token, removes that token and passes the
	// path to the servlet context to resolve it into a real local path. Other paths
	// are returned unchanged.
	private String getRealPath(String path)
	{
		// Detection is a plain substring search for the opening of the token, so any path without
		// it skips the servlet lookup entirely.
		int tokenIndex = path.indexOf("{context");

		if (tokenIndex != -1)
		{
			path = SettingsReplaceUtil.replaceContextPath(path, "");
			// ServletContext.getRealPath returns null when it cannot translate the path, and
			// callers treat that null as an unresolved file. This branch also needs FlexContext to
			// have a servlet config available.
			path = FlexContext.getServletConfig().getServletContext().getRealPath(path);
		}

		// Paths without the token come back untouched, so a relative one is later opened relative
		// to the process working directory.
		return path;
	}
}
