package flex.messaging.socketserver.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * IPv6 IP address pattern access rule.
 * <p>
 * The textual form of a remote IPv6 address is matched against a regular expression.
 */
public class IPv6PatternAccessRule implements AccessRule
{
    private Pattern ipPattern;
    
    /**
     * Constructor
     *
     * @param ipPatternToMatch An IPv6 pattern used to match a remote client
     * 
     * @throws PatternSyntaxException if the provided pattern isn't a valid regular expression.
     */
    public IPv6PatternAccessRule(String ipPatternToMatch) throws PatternSyntaxException
    {
        this.ipPattern = Pattern.compile(ipPatternToMatch);
    }
    
    public boolean execute(InetAddress addressToTest)
    {
        if (addressToTest instanceof Inet6Address)
        {
            // The string form may start with "/" or "hostname/"; only a leading "/" is removed
            // here.
            String address = addressToTest.toString();
            if (address.charAt(0) == '/')
            {
                address = address.substring(1);
            }
            return this.ipPattern.matcher(address).matches();
        }
        return false;
    }
    
    @Override
    public String toString()
    {
        return "[IPv6 pattern: '" + this.ipPattern.toString() + "']";
    }
}
