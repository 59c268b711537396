package flex.messaging.socketserver.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * IPv4 IP address pattern access rule.
 * <p>
 * The dotted decimal form of a remote IPv4 address is matched against a regular expression.
 */
public class IPv4PatternAccessRule implements AccessRule
{
    /**
     * Matched with matches(), so the pattern must cover the whole dotted string, not just part of
     * it.
     */
    private Pattern ipPattern;
    
    /**
     * Constructor
     * 
     * @param ipPatternToMatch regular expression for the rule to match
     * 
     * @throws PatternSyntaxException if the provided pattern isn't a valid regular expression.
     */
    public IPv4PatternAccessRule(String ipPatternToMatch) throws PatternSyntaxException
    {
        this.ipPattern = Pattern.compile(ipPatternToMatch);
    }
    
    public boolean execute(InetAddress addressToTest)
    {
        if (addressToTest instanceof Inet4Address)
        {
            byte[] address = addressToTest.getAddress();
            int n = address.length;
            int dotLimit = n - 1;
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < n; i++)
            {
                // Bytes are signed, so 256 is added to get the 0-255 octet value, e.g. byte -88
                // becomes 168.
                if (address[i] < 0)
                {
                    buf.append(((int) address[i]) + 256);
                }
                else
                {
                    buf.append((int) address[i]);
                }
                if (i < dotLimit)
                {
                    buf.append('.');
                }
            }
            return this.ipPattern.matcher(buf.toString()).matches();       
        }
        return false;
    }
    
    
    @Override
    public String toString()
    {
        return "[IPv4 pattern: '" + this.ipPattern.toString() + "']";
    }
}
