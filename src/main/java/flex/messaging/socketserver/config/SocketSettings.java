/*
 * Holds TCP option values for sockets, starting from the values a fresh unconnected Socket
 * reports. Each setter marks its option as assigned only when the value actually changes, and
 * configureSocket writes only assigned options. validate should run before configureSocket: it
 * tries each assigned option on a test socket connected to the server socket and marks options
 * that throw as ignored so configureSocket skips them. It also replaces every other value with
 * what the test socket reports. duplicate copies the log category and the assigned values, but not
 * the ignore flags.
 */
package flex.messaging.socketserver.config;

import flex.messaging.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SocketSettings
{
    /**
     * A flag is set by a setter whose value differs from the current one. Only assigned options
     * are written to sockets and copied by duplicate.
     */
    private boolean keepAliveAssigned;
    private boolean OOBInlineAssigned;
    private boolean receiveBufferSizeAssigned;
    private boolean sendBufferSizeAssigned;
    private boolean soLingerAssigned;
    private boolean tcpNoDelayAssigned;
    private boolean trafficClassAssigned;
    
    /**
     * A flag is set by validate when applying that option to the test socket threw, and
     * configureSocket then leaves that option alone.
     */
    private boolean ignoreKeepAlive;
    private boolean ignoreOOBInline;
    private boolean ignoreReceiveBufferSize;
    private boolean ignoreSendBufferSize;
    private boolean ignoreSoLinger;
    private boolean ignoreTcpNoDelay;
    private boolean ignoreTrafficClass;
    
    /**
     * Field initializers, including logCategory and tcpNoDelay = true, run before this body even
     * though they are declared below it.
     */
    public SocketSettings()
    {
        // Initialize default values to the ones from a fresh (never connected anywhere) Socket
        Socket socket = new Socket();
        try
        {
            // Each getter is guarded on its own, so one unsupported option leaves only that field
            // at its Java default (false or 0) while the rest still load.
            this.keepAlive = socket.getKeepAlive();
        }
        catch (SocketException ignore)
        {}
        try
        {
            this.OOBInline = socket.getOOBInline();
        }
        catch (SocketException ignore)
        {}
        try
        {
            this.receiveBufferSize = socket.getReceiveBufferSize();
        }
        catch (SocketException ignore)
        {}
        try
        {
            this.sendBufferSize = socket.getSendBufferSize();
        }
        catch (SocketException ignore)
        {}
        try
        {
            this.soLinger = socket.getSoLinger();
        }
        catch (SocketException ignore)
        {}
        try
        {
            this.trafficClass = socket.getTrafficClass();
        }
        catch (SocketException ignore)
        {}
        try
        {
            // This overwrites the initializer value true with what the fresh socket reports, so
            // the setter below sees a real change.
            this.tcpNoDelay = socket.getTcpNoDelay();
            
            // Enable tcpNoDelay by default when a fresh socket doesn't use it
            if (!this.tcpNoDelay)
            {
                // Because the value differs, the setter marks tcpNoDelay as assigned, so
                // configureSocket writes it to every socket even if no caller touches it.
                setTcpNoDelay(true);
            }
        }
        catch (SocketException ignore)
        {}       
    }
    
    private boolean keepAlive;

    public boolean getKeepAlive()
    {
        return this.keepAlive;
    }

    public void setKeepAlive(boolean keepAlive)
    {
        // Comparing first means that setting the value an option already holds leaves the option
        // unassigned and out of configureSocket; for example, setKeepAlive(false) on a fresh
        // instance whose socket reported false. The flag is never cleared, so setting an option
        // back to its default keeps it assigned.
        if (this.keepAlive != keepAlive)
        {
            this.keepAlive = keepAlive;
            this.keepAliveAssigned = true;
        }
    }
    
    /**
     * Logger category used by validate and logPropertyIgnore for warnings.
     */
    private String logCategory = "Configuration";

    public String getLogCategory()
    {
        return this.logCategory;
    }

    public void setLogCategory(String logCategory)
    {
        this.logCategory = logCategory;
    }
    
    private boolean OOBInline;

    public boolean getOOBInline()
    {
        return this.OOBInline;
    }

    public void setOOBInline(boolean OOBInline)
    {
        if (this.OOBInline != OOBInline)
        {
            this.OOBInline = OOBInline;
            this.OOBInlineAssigned = true;
        }
    }
    
    private int receiveBufferSize;

    public int getReceiveBufferSize()
    {
        return this.receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize)
    {
        if (this.receiveBufferSize != receiveBufferSize)
        {
            this.receiveBufferSize = receiveBufferSize;
            this.receiveBufferSizeAssigned = true;
        }
    }
    
    private int sendBufferSize;

    public int getSendBufferSize()
    {
        return this.sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize)
    {
        if (this.sendBufferSize != sendBufferSize)
        {
            this.sendBufferSize = sendBufferSize;
            this.sendBufferSizeAssigned = true;
        }
    }
    
    private int soLinger;

    public int getSoLinger()
    {
        return this.soLinger;
    }

    public void setSoLinger(int soLinger)
    {
        if (this.soLinger != soLinger)
        {
            this.soLinger = soLinger;
            this.soLingerAssigned = true;
        }
    }
    
    private boolean tcpNoDelay = true;

    public boolean getTcpNoDelay()
    {
        return this.tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay)
    {
        if (this.tcpNoDelay != tcpNoDelay)
        {
            this.tcpNoDelay = tcpNoDelay;
            this.tcpNoDelayAssigned = true;
        }
    }
    
    private int trafficClass;

    public int getTrafficClass()
    {
        return this.trafficClass;
    }

    public void setTrafficClass(int trafficClass)
    {
        if (this.trafficClass != trafficClass)
        {
            this.trafficClass = trafficClass;
            this.trafficClassAssigned = true;
        }
    }
    
    public SocketSettings duplicate()
    {
        // The new instance starts from its own fresh-socket defaults. Its setters mark a value
        // assigned only if it differs from those defaults, so a copied value equal to the default
        // stays unassigned in the copy.
        SocketSettings duplicate = new SocketSettings();
        
        duplicate.setLogCategory(this.getLogCategory());
        if (this.keepAliveAssigned)
        {
            duplicate.setKeepAlive(this.keepAlive);
        }
        if (this.OOBInlineAssigned)
        {
            duplicate.setOOBInline(this.OOBInline);
        }
        if (this.receiveBufferSizeAssigned)
        {
            duplicate.setReceiveBufferSize(this.receiveBufferSize);
        }
        if (this.sendBufferSizeAssigned)
        {
            duplicate.setSendBufferSize(this.sendBufferSize);
        }
        if (this.soLingerAssigned)
        {
            duplicate.setSoLinger(this.soLinger);
        }
        if (this.tcpNoDelayAssigned)
        {
            duplicate.setTcpNoDelay(this.tcpNoDelay);
        }
        if (this.trafficClassAssigned)
        {
            duplicate.setTrafficClass(this.trafficClass);
        }
        
        // Ignore flags are not carried over, so the copy tries every assigned option until
        // validate is run on it as well.
        return duplicate;
    }
    
    /**
     * @param socket
     * 
     * @throws SocketException
     */
    public void configureSocket(Socket socket) throws SocketException
    {
        // Options are applied in this fixed order. A SocketException from any setter stops the
        // method and leaves the later options unapplied on that socket.
        if (this.keepAliveAssigned && !this.ignoreKeepAlive)
        {
            socket.setKeepAlive(getKeepAlive());
        }
        if (this.OOBInlineAssigned && !this.ignoreOOBInline)
        {
            socket.setOOBInline(getOOBInline());
        }
        if (this.receiveBufferSizeAssigned && !this.ignoreReceiveBufferSize)
        {
            socket.setReceiveBufferSize(getReceiveBufferSize());
        }
        if (this.sendBufferSizeAssigned && !this.ignoreSendBufferSize)
        {
            socket.setSendBufferSize(getSendBufferSize());
        }
        if (this.soLingerAssigned && !this.ignoreSoLinger)
        {
            // Linger is always switched on with the stored timeout; there is no setting here that
            // requests linger off.
            socket.setSoLinger(true, getSoLinger());
        }
        if (this.tcpNoDelayAssigned && !this.ignoreTcpNoDelay)
        {
            socket.setTcpNoDelay(getTcpNoDelay());
        }
        if (this.trafficClassAssigned && !this.ignoreTrafficClass)
        {
            socket.setTrafficClass(getTrafficClass());
        }
    }
    
    /**
     * Tries each assigned property on a test socket connected to the given server socket and marks
     * the properties that can't be applied as ignored; unassigned properties take the test socket's values.
     * 
     * @param server
     * 
     * @throws IOException if connecting to the server socket or reading a socket option fails.
     */
    public void validate(ServerSocket server) throws IOException 
    {
        // Declared outside the try so the finally block can close it whatever happens below.
        Socket testSocket = null;
        try
        {
            testSocket = new Socket();
            try
            {
                // Waits at most 1000 ms. A refused connection is a SocketException and is only
                // logged. A timeout raises SocketTimeoutException, which is not a SocketException,
                // so it leaves validate as an IOException.
                testSocket.connect(new InetSocketAddress(server.getInetAddress(), server.getLocalPort()), 1000);
            }
            catch (SocketException e)
            {
                if (Log.isWarn())
                {
                    Log.getLogger(this.logCategory).warn("Validating server socket settings will be based on a default Socket rather than a connected Socket because connecting to the provided ServerSocket failed.", e);
                }
            }
            
            // After a failure the stored value is replaced by the test socket's own value, so
            // getters report what sockets really use while configureSocket skips the option. The
            // getter in the catch block can itself throw SocketException, which ends validate.
            if (this.keepAliveAssigned)
            {
                try
                {
                    testSocket.setKeepAlive(getKeepAlive());
                }
                catch (Exception e)
                {
                    this.ignoreKeepAlive = true;
                    logPropertyIgnore("keepAlive", getKeepAlive(), e);
                    this.keepAlive = testSocket.getKeepAlive();
                }
            }
            else
            {
                // Unassigned options are written to the field directly rather than through the
                // setter. They therefore stay unassigned, and configureSocket still leaves them
                // untouched.
                this.keepAlive = testSocket.getKeepAlive();
            }
            
            if (this.OOBInlineAssigned)
            {
                try
                {
                    testSocket.setOOBInline(getOOBInline());
                }
                catch (Exception e)
                {
                    this.ignoreOOBInline = true;
                    logPropertyIgnore("OOBInline", getOOBInline(), e);
                    this.OOBInline = testSocket.getOOBInline();
                }
            }
            else
            {
                this.OOBInline = testSocket.getOOBInline();
            }
            
            if (this.receiveBufferSizeAssigned)
            {
                try
                {
                    testSocket.setReceiveBufferSize(getReceiveBufferSize());
                }
                catch (Exception e)
                {
                    this.ignoreReceiveBufferSize = true;
                    logPropertyIgnore("receiveBufferSize", getReceiveBufferSize(), e);
                    this.receiveBufferSize = testSocket.getReceiveBufferSize();
                }
            }
            else
            {
                this.receiveBufferSize = testSocket.getReceiveBufferSize();
            }
            
            if (this.sendBufferSizeAssigned)
            {
                try
                {
                    testSocket.setSendBufferSize(getSendBufferSize());
                }
                catch (Exception e)
                {
                    this.ignoreSendBufferSize = true;
                    logPropertyIgnore("sendBufferSize", getSendBufferSize(), e);
                    this.sendBufferSize = testSocket.getSendBufferSize();
                }
            }
            else
            {
                this.sendBufferSize = testSocket.getSendBufferSize();
            }
            
            if (this.soLingerAssigned)
            {
                try
                {
                    // This uses the same linger call as configureSocket, so the probe matches what
                    // is applied later.
                    testSocket.setSoLinger(true, getSoLinger());
                }
                catch (Exception e)
                {
                    this.ignoreSoLinger = true;
                    logPropertyIgnore("soLinger", getSoLinger(), e);
                    this.soLinger = testSocket.getSoLinger();
                }
            }
            else
            {
                // A socket with linger off reports -1 here, and that becomes the stored soLinger.
                this.soLinger = testSocket.getSoLinger();
            }
            
            if (this.tcpNoDelayAssigned)
            {
                try
                {
                    testSocket.setTcpNoDelay(getTcpNoDelay());
                }
                catch (Exception e)
                {
                    this.ignoreTcpNoDelay = true;
                    logPropertyIgnore("tcpNoDelay", getTcpNoDelay(), e);
                    this.tcpNoDelay = testSocket.getTcpNoDelay();
                }
            }
            else
            {
                this.tcpNoDelay = testSocket.getTcpNoDelay();
            }
            
            if (this.trafficClassAssigned)
            {
                try
                {
                    testSocket.setTrafficClass(getTrafficClass());
                }
                catch (Exception e)
                {
                    this.ignoreTrafficClass = true;
                    logPropertyIgnore("trafficClass", getTrafficClass(), e);
                    this.trafficClass = testSocket.getTrafficClass();
                }
            }
            else
            {
                this.trafficClass = testSocket.getTrafficClass();
            }
        }
        finally
        {
            // Closing is best effort: an IOException from close is swallowed so that it cannot
            // hide an exception thrown in the try block.
            if (testSocket != null)
            {
                try
                {
                    testSocket.close();
                }
                catch (IOException ignore)
                {}
            }
        }
    }

    /**
     * Takes the value as Object so that autoboxed boolean and int options share one message
     * format.
     */
    private void logPropertyIgnore(String propertyName, Object value, Exception reason)
    {
        if (Log.isWarn())
        {
            Log.getLogger(this.logCategory).warn("The configured socket setting value '" + value + "' for '" + propertyName + "' will be ignored because applying it to sockets generates an Exception.", reason);
        }
    }
}
