package flex.messaging.socketserver.config;

import java.net.InetAddress;

/**
 * A rule of a <code>SocketServer</code> white list or black list, tested against the remote
 * address of each connection the server accepts.
 */
public interface AccessRule
{
    /**
     * Tests an address against this rule.
     *
     * @param addressToTest The remote address of a connection.
     * @return <code>true</code> if the address matches this rule, <code>false</code> otherwise.
     */
    boolean execute(InetAddress addressToTest);
}
