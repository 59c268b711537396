/*
 * Each test builds a fresh balancer with three loopback backends through balancer(), records a
 * load fraction per backend where needed, and then reads the addresses returned by
 * getNextGatewayEndpointAddress. No state is carried from one test to the next. Free capacity here
 * is one minus the recorded load: a load of 0.2 leaves 80 percent free.
 */
package flex.messaging.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

/**
 * The gateway service's choice of a backend for a new session: round robin while the backends
 * report equal free capacity, a random choice weighted by free capacity otherwise.
 */
public class LoadBalancerTest
{
    /**
     * The three urls differ only in port, so the tests tell the backends apart by port: 9901 is A,
     * 9902 is B and 9903 is C.
     */
    private static final String A = "amfsocket://127.0.0.1:9901";
    private static final String B = "amfsocket://127.0.0.1:9902";
    private static final String C = "amfsocket://127.0.0.1:9903";

    @Test
    public void equalCapacitiesAreTakenInTurn()
    {
        LoadBalancer balancer = balancer();
        balancer.recordGatewayEndpointLoad(A, 0.5);
        balancer.recordGatewayEndpointLoad(B, 0.5);
        balancer.recordGatewayEndpointLoad(C, 0.5);
        InetSocketAddress first = balancer.getNextGatewayEndpointAddress();
        InetSocketAddress second = balancer.getNextGatewayEndpointAddress();
        InetSocketAddress third = balancer.getNextGatewayEndpointAddress();
        // Three picks give three distinct addresses only if each equally loaded backend is visited
        // once per cycle.
        assertEquals(3, new HashSet<InetSocketAddress>(Arrays.asList(first, second, third)).size());
        // The fourth pick wraps round to the first, which shows a fixed turn order rather than
        // three distinct draws made by chance.
        assertEquals(first, balancer.getNextGatewayEndpointAddress());
    }

    @Test
    public void unequalCapacitiesWeighTheChoice()
    {
        LoadBalancer balancer = balancer();
        balancer.recordGatewayEndpointLoad(A, 1.0);
        balancer.recordGatewayEndpointLoad(B, 0.2);
        balancer.recordGatewayEndpointLoad(C, 0.8);
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        // Over 1000 draws the expected counts are about 800 for B and 200 for C, so requiring B to
        // exceed twice C leaves wide room for random spread.
        for (int i = 0; i < 1000; i++)
        {
            Integer port = Integer.valueOf(balancer.getNextGatewayEndpointAddress().getPort());
            // The map starts empty, so the first time a port is seen its count is set to 1.
            counts.put(port, counts.containsKey(port) ? counts.get(port) + 1 : 1);
        }
        // Free capacities 0, 80 and 20: the full backend is never chosen, B about four times as often as C.
        assertNull(counts.get(9901));
        assertTrue(counts.toString(), counts.get(9902) > 2 * counts.get(9903));
    }

    @Test(expected = IllegalStateException.class)
    public void removedBackendsAreNotChosen()
    {
        LoadBalancer balancer = balancer();
        // Nothing is left to choose from, so the next pick is expected to throw
        // IllegalStateException.
        balancer.removeGatewayEndpoint(A);
        balancer.removeGatewayEndpoint(B);
        balancer.removeGatewayEndpoint(C);
        balancer.getNextGatewayEndpointAddress();
    }

    /**
     * Only registers the three urls and records no load, so each test sets whatever loads it
     * needs.
     */
    private static LoadBalancer balancer()
    {
        LoadBalancer balancer = new LoadBalancer();
        balancer.addGatewayEndpoint(A);
        balancer.addGatewayEndpoint(B);
        balancer.addGatewayEndpoint(C);
        return balancer;
    }
}
