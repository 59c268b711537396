package flex.messaging.socketserver.config;

/**
 * Base class for the settings of a protocol served by a <code>SocketServer</code>. A server keeps
 * one settings object per protocol name, and protocol handlers look theirs up by that name.
 */
public abstract class ProtocolSettings
{
    /**
     * Returns the name of the protocol these settings apply to, such as "http".
     *
     * @return The protocol name.
     */
    public abstract String getProtocolName();
}
