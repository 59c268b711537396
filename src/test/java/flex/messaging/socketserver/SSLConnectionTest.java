/*
 * makeKeyStore runs once before any test and writes a JKS store that the server configuration and
 * the client trust store both read. Each test starts an EchoHandler server through tlsProperties,
 * which sets the key store, password, alias and client-auth mode. The test then opens a socket
 * through connect() and checks either the handshake and the echo, or the refusal. The server is
 * stopped in finally, so a failed assertion does not leave a bound port behind.
 */
package flex.messaging.socketserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import flex.messaging.config.ConfigMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A SocketServer with a key store serves TLS: the handshake uses the configured alias, data is
 * unwrapped and wrapped both ways, and a client without a certificate is refused when client
 * authentication is required. The key store holds two keys, made with the JDK's keytool.
 */
public class SSLConnectionTest
{
    /**
     * Set by makeKeyStore and read by tlsProperties and connect.
     */
    private static File keyStore;

    @BeforeClass
    public static void makeKeyStore() throws Exception
    {
        File dir = Files.createTempDirectory("socket-ssl").toFile();
        keyStore = new File(dir, "keys.jks");
        keyStore.deleteOnExit();
        dir.deleteOnExit();
        // Both keys go into the same store file and use the same store and key passwords.
        for (String alias : new String[] {"alpha", "beta"})
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-storetype", "JKS", "-keystore", keyStore.getPath(), "-storepass", "secret", "-keypass", "secret")
                    .redirectErrorStream(true).start();
            InputStream out = keytool.getInputStream();
            // keytool's merged output is drained so the process cannot block on a full pipe before
            // waitFor.
            while (out.read() != -1)
            {
            }
            // A nonzero exit code fails the setup before any test runs.
            assertEquals(0, keytool.waitFor());
        }
    }

    @Test(timeout = 30000)
    public void handshakeUsesAliasAndDataRoundTrips() throws Exception
    {
        // "beta" is one of two keys in the store, so a peer certificate for CN=beta shows that the
        // alias property chose the key.
        SocketServer server = EchoHandler.start(tlsProperties("beta", "none"));
        try
        {
            SSLSocket socket = connect(server);
            socket.startHandshake();
            X509Certificate peer = (X509Certificate)socket.getSession().getPeerCertificates()[0];
            assertEquals("CN=beta", peer.getSubjectX500Principal().getName());

            // The handler greets a secure connection with 'S' once it is connected.
            assertEquals('S', socket.getInputStream().read());

            // Several TLS records each way.
            byte[] data = new byte[40000];
            // 40000 bytes is more than the 16 KB limit of a TLS record, so the data is split into
            // at least three records. The byte cast wraps i*31 into a repeating pattern.
            for (int i = 0; i < data.length; i++)
                data[i] = (byte)(i * 31);
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
            byte[] echoed = new byte[data.length];
            // readFully waits for all the bytes, because the echo may come back in several pieces.
            new DataInputStream(socket.getInputStream()).readFully(echoed);
            assertArrayEquals(data, echoed);
            socket.close();
        }
        finally
        {
            server.stop();
        }
    }

    @Test(timeout = 30000)
    public void clientWithoutCertificateIsRefusedWhenAuthIsNeeded() throws Exception
    {
        SocketServer server = EchoHandler.start(tlsProperties("beta", "need"));
        try
        {
            SSLSocket socket = connect(server);
            int first;
            try
            {
                socket.startHandshake();
                // The server may either fail the handshake or close the connection after it, so
                // both outcomes, with any IOException mapped to -1, must differ from the 'S'
                // greeting.
                first = socket.getInputStream().read();
            }
            catch (java.io.IOException e)
            {
                first = -1;
            }
            assertNotEquals('S', first);
            socket.close();
        }
        finally
        {
            server.stop();
        }
    }

    private static ConfigMap tlsProperties(String alias, String clientAuth)
    {
        ConfigMap properties = new ConfigMap();
        properties.addProperty(SocketServer.PROPERTY_KEYSTORE_FILE, keyStore.getPath());
        properties.addProperty(SocketServer.PROPERTY_KEYSTORE_PASSWORD, "secret");
        properties.addProperty(SocketServer.PROPERTY_ALIAS, alias);
        properties.addProperty(SocketServer.PROPERTY_SSL_CLIENT_AUTHENTICATION_MODE, clientAuth);
        return properties;
    }

    /**
     * Opens a TLS socket from 127.0.0.1 that trusts the keys of the test key store.
     */
    private static SSLSocket connect(SocketServer server) throws Exception
    {
        KeyStore trusted = KeyStore.getInstance("JKS");
        FileInputStream in = new FileInputStream(keyStore);
        trusted.load(in, "secret".toCharArray());
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // The key manager is null, so the client presents no certificate of its own. Trust comes
        // from the test store itself, which holds both self-signed certificates.
        context.init(null, tmf.getTrustManagers(), null);

        SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket();
        socket.setSoTimeout(5000);
        socket.bind(new InetSocketAddress("127.0.0.1", 0));
        // The port is taken from the server's first bind address, the only one that
        // EchoHandler.start adds.
        socket.connect(new InetSocketAddress("127.0.0.1", server.getBindSocketAddressIterator().next().getPort()), 5000);
        return socket;
    }
}
