/*
 * Each test builds a rule from a text form and calls execute on InetAddress values. The helper
 * ip() makes those values from literals, so no name lookup takes place. For every rule kind, the
 * tests check one matching address and several non-matching ones, including an address of the
 * other family. The malformed cases expect the rule constructors to throw UnknownHostException.
 */
package flex.messaging.socketserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.socketserver.config.AccessRule;
import flex.messaging.socketserver.config.IPv4AccessRule;
import flex.messaging.socketserver.config.IPv4PatternAccessRule;
import flex.messaging.socketserver.config.IPv6AccessRule;
import flex.messaging.socketserver.config.IPv6PatternAccessRule;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

/**
 * The IPv4 and IPv6 access rules match the addresses they describe and no others.
 */
public class AccessRuleTest
{
    @Test
    public void ipv4RuleMatchesOctetsAndWildcards() throws Exception
    {
        // The '*' stands for any value of the third octet, and the other three octets must match
        // exactly.
        AccessRule rule = new IPv4AccessRule("192.168.*.1");
        assertTrue(rule.execute(ip("192.168.200.1")));
        assertFalse(rule.execute(ip("192.168.200.2")));
        assertFalse(rule.execute(ip("10.168.200.1")));
        // An IPv6 address never matches an IPv4 rule.
        assertFalse(rule.execute(ip("::1")));
    }

    @Test
    public void ipv4RuleRejectsMalformedAddresses()
    {
        // One octet is above 255 and the other text has only three octets, and both must fail in
        // the constructor.
        for (String bad : new String[] {"256.1.1.1", "1.2.3"})
        {
            try
            {
                new IPv4AccessRule(bad);
                fail(bad);
            }
            catch (UnknownHostException expected)
            {
            }
        }
    }

    @Test
    public void ipv4PatternMustMatchWholeDottedAddress() throws Exception
    {
        AccessRule rule = new IPv4PatternAccessRule("200\\.0\\..*");
        assertTrue(rule.execute(ip("200.0.5.7")));
        assertFalse(rule.execute(ip("1.200.0.7")));
        assertFalse(rule.execute(ip("::1")));
    }

    @Test
    public void ipv6RuleExpandsDoubleColonAndWildcards() throws Exception
    {
        assertTrue(new IPv6AccessRule("::1").execute(ip("::1")));
        // Square brackets around the address are accepted, and "::" expands to the full eight
        // groups.
        assertTrue(new IPv6AccessRule("[::1]").execute(ip("0:0:0:0:0:0:0:1")));
        // Hex case and leading zeros in a group make no difference.
        assertTrue(new IPv6AccessRule("2001:0DB8::1").execute(ip("2001:db8::1")));
        AccessRule rule = new IPv6AccessRule("2001:db8::*");
        assertTrue(rule.execute(ip("2001:db8::5")));
        assertFalse(rule.execute(ip("2001:db9::5")));
        assertFalse(rule.execute(ip("127.0.0.1")));
        try
        {
            // Two "::" in one address are rejected.
            new IPv6AccessRule("2001:db8::1::2");
            fail();
        }
        catch (UnknownHostException expected)
        {
        }
    }

    @Test
    public void ipv6PatternMatchesTextualAddress() throws Exception
    {
        // This pattern is applied to the textual form of the address, so "fe80::1" matches and
        // "fe81::1" does not.
        AccessRule rule = new IPv6PatternAccessRule("fe80:.*");
        assertTrue(rule.execute(ip("fe80::1")));
        assertFalse(rule.execute(ip("fe81::1")));
        assertFalse(rule.execute(ip("127.0.0.1")));
    }

    private static InetAddress ip(String literal) throws UnknownHostException
    {
        return InetAddress.getByName(literal);
    }
}
