/*
 * Matches remote IPv4 addresses against a fixed four-segment address in which any segment may be
 * the wildcard '*'. The constructor parses the rule text once into an int array. execute then
 * compares each byte of a candidate address with it and skips the wildcard segments.
 */
package flex.messaging.socketserver.config;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPv4 IP address access rule.
 * <p>
 * A valid rule begins with a valid IP address: IPV4_address. Wildcard charater '*' can be used
 * in place of any segment of the IP address.
 * <br>For example with wildcard: 192.168.*.*
 */
public class IPv4AccessRule implements AccessRule
{
    /**
     * Holds four values, one per segment, each 0 to 255, or -1 for a '*' segment that matches any
     * byte.
     */
    private int [] ipToMatch;
    private String ipStringToMatch;
    
    /**
     * Constructor
     * 
     * @param ipStringToMatch IPv4 for the rule to match
     */
    public IPv4AccessRule(String ipStringToMatch) throws UnknownHostException
    {
        // Check against valid IPv4 address
        String[] bytesAsStrings = ipStringToMatch.split("\\.");
        // split drops trailing empty strings, so "10.0.0." yields three parts and is rejected
        // here.
        if (bytesAsStrings.length == 4)
        {
            int index = 0;
            int[] candidateIP = new int[4];
            for (; index < 4; index++)
            {
                String byteAsString = bytesAsStrings[index];
                if (byteAsString.equals("*"))
                {
                    candidateIP[index] = -1;
                }
                else
                {
                    // A non-numeric segment makes parseInt throw NumberFormatException, which
                    // leaves the constructor in place of the UnknownHostException below.
                    int byteAsInt = Integer.parseInt(byteAsString);
                    if (byteAsInt < 0 || byteAsInt > 255)
                    {
                        // Stopping early leaves index below 4, and the check after the loop turns
                        // that into an UnknownHostException.
                        break;
                    }
                    candidateIP[index] = byteAsInt;
                }
            }
            if (index == 4)
            {
                this.ipToMatch = candidateIP;
                this.ipStringToMatch = ipStringToMatch;
                return;
            }
        }
        throw new UnknownHostException();
    }
    
    public boolean execute(InetAddress addressToTest)
    {
        if (addressToTest instanceof Inet4Address)
        {
            byte[] address = addressToTest.getAddress();
            int n = address.length;
            if (n == this.ipToMatch.length)
            {
                for (int i = 0; i < n; i++)
                {
                    // Java bytes are signed, so octets above 127 arrive negative and adding 256
                    // restores them. For example, 192 is stored as -64, and -64 + 256 = 192.
                    if (address[i] < 0)
                    {
                        if (this.ipToMatch[i] != -1 && ((int)address[i] + 256) != this.ipToMatch[i])
                        {
                            return false;
                        }
                    }
                    else
                    {
                        if (this.ipToMatch[i] != -1 && ((int)address[i]) != this.ipToMatch[i])
                        {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        
        // Addresses that are not Inet4Address instances, such as IPv6 addresses, never match.
        return false;
    }
    
    @Override
    public String toString()
    {
        return "[IPv4 address: '" + this.ipStringToMatch + "']";
    }
}
