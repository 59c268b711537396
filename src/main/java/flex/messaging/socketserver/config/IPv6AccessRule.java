package flex.messaging.socketserver.config;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv6 IP address access rule.
 * <p>
 * Every IP address of an access rule of this category must be a well-formed IPV6 address.
 * <br><b>NB:</b> This class doesn't try to resolve the host names of valid IPv6 addresses.
 */
public class IPv6AccessRule implements AccessRule
{
    /**
     * Always eight tokens once the constructor returns, each either "*" or a lowercase hex
     * string without leading zeros, such as "db8" or "0".
     */
    private String[] ipToMatch;
    private String ipStringToMatch;
    
    /**
     * Constructor
     *
     * @param ipStringToMatch An IPv6 address used to match a remote client
     * 
     * @throws UnknownHostException if the provided IP address isn't well-formed.
     */
    public IPv6AccessRule(String ipStringToMatch) throws UnknownHostException
    {
        // Check against valid IPv6 address
        if (ipStringToMatch.equals("") || ipStringToMatch.equals("::"))
        {
            throw new UnknownHostException();
        }

        // Square brackets, as in "[::1]", are removed so that only the address itself is parsed.
        if (ipStringToMatch.charAt(0) == '[')
        {
            ipStringToMatch = ipStringToMatch.substring(1);
        }
        if (ipStringToMatch.endsWith("]"))
        {
            ipStringToMatch = ipStringToMatch.substring(0, ipStringToMatch.length() - 1);
        }
        
        String[] hexTokens;
        
        // Expand a "::" into the missing zero groups
        int numberOfTokens = 0;
        // Only the first "::" is expanded; a second one leaves empty tokens that fail the hex
        // check below.
        int doubleColonIndex = ipStringToMatch.indexOf("::", 0);
        if (doubleColonIndex != -1)
        {
            hexTokens = ipStringToMatch.split("\\:");
            for (int i = 0; i < hexTokens.length; i++)
            {
                if (!hexTokens[i].equals(""))
                {
                    numberOfTokens++;
                }
            }
            
            // For example "fe80::1" has 2 non-empty tokens, so 6 zero groups are put in and it
            // becomes "fe80:0:0:0:0:0:0:1".
            int numberOfMissingZeros = 8 - numberOfTokens;
            if (numberOfMissingZeros > 0)
            {
                StringBuffer replacement = new StringBuffer();
                
                // If the address doesn't start with "::", we need to add a leading ":"
                if (!ipStringToMatch.startsWith("::"))
                {
                    replacement.append(':');
                }
                
                while (numberOfMissingZeros-- > 0)
                {
                    replacement.append("0:");
                }
                
                // For "::1", replacement is seven "0:" groups and the result is "0:0:0:0:0:0:0:1".
                // A trailing "::" leaves a trailing ':' that split drops, so it fails the length
                // check.
                ipStringToMatch = ipStringToMatch.replaceFirst("\\::", replacement.toString());
            }
        }
        

        hexTokens = ipStringToMatch.split("\\:");
        if (hexTokens.length != 8)
        {
            throw new UnknownHostException();
        }

        // Make sure there isn't any invalid token
        String hexToken;
        for (int i = 0; i < hexTokens.length; i++)
        {
            hexToken = hexTokens[i];
            // Tokens are compared as text in execute, so they are put in the lowercase form
            // without leading zeros that the address string uses, e.g. "0DB8" becomes "db8".
            if (!hexToken.equals("*") && !hexToken.matches("\\p{XDigit}+"))
            {
                throw new UnknownHostException();
            }
            if (!hexToken.equals("*"))
            {
                hexTokens[i] = hexToken.toLowerCase().replaceFirst("^0+(?=.)", "");
            }
        }
        this.ipToMatch = hexTokens;
        this.ipStringToMatch = ipStringToMatch;
    }
    
    public boolean execute(InetAddress addressToTest)
    {
        if (addressToTest instanceof Inet6Address)
        {
            // The string form may start with "hostname/" and may end with a "%scope" suffix, which
            // then stays inside the last token.
            String[] address = addressToTest.toString().split("\\:");
            int n = address.length;
            
            if (n != this.ipToMatch.length)
            {
                return false;
            }
            
            // The slash is removed only after the length check, since removing it does not change
            // the token count.
            if (address[0].charAt(0) == '/')
            {
                address[0] = address[0].substring(1);
            }
            
            for (int i = 0; i < n; i++)
            {
                if (!ipToMatch[i].equals("*") && !ipToMatch[i].equals(address[i]))
                {
                    return false;
                }
            }
            
            return true;
        }
        
        return false;
    }
    
    @Override
    public String toString()
    {
        return "[IPv6 address: '" + this.ipStringToMatch + "']";
    }
}
