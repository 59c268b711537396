/*
 * Picks gateway endpoint addresses for new connections, weighted by each endpoint's free capacity.
 * Adding, removing or reloading an endpoint rebuilds the selection state under the lock through
 * refreshLoadBalancer. If all endpoints share the same free capacity,
 * getNextGatewayEndpointAddress cycles through them in round robin. Otherwise it draws a random
 * number below the summed capacity and returns the endpoint whose inclusive range holds it. Load
 * values recorded per URL set each endpoint's free capacity as a percentage.
 */
package flex.messaging.services;

import flex.messaging.config.ChannelSettings;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class LoadBalancer
{
    /**
     * Host and port both come from the URL through ChannelSettings; each metrics entry resolves
     * its address this way once, when it is created.
     */
    public static InetSocketAddress getAddressForGatewayEndpoint(String gatewayUrl)
    {
        String host = ChannelSettings.parseHost(gatewayUrl);
        int port = ChannelSettings.parsePort(gatewayUrl);
        
        return new InetSocketAddress(host, port);
    }
    
    public void addGatewayEndpoint(final String gatewayUrl)
    {
        // Simplest thing - recalculate on every add, change etc.
        synchronized(lock)
        {
            // A duplicate URL is ignored, so an existing endpoint keeps its recorded load and
            // capacity and no rebuild happens.
            if (metrics.containsKey(gatewayUrl))
                return;
            
            GatewayEndpointLoadMetrics metric = new GatewayEndpointLoadMetrics(gatewayUrl);
            metrics.put(gatewayUrl, metric);
            
            refreshLoadBalancer();
        }
    }
    
    public void clear()
    {
        synchronized(lock)
        {
            metrics.clear();
            cumulativeCapacity = 0;
            roundRobinAddresses = null;
            // An index of -1 turns off round robin; with capacity also at 0,
            // getNextGatewayEndpointAddress throws until an endpoint is added.
            roundRobinIndex = -1;
        }
    }
    
    public Iterable<String> getGatewayEndpointUrls()
    {
        synchronized(lock)
        {
            // A read-only copy of the map's keys, taken under the lock.
            return Collections.unmodifiableList(new ArrayList<String>(metrics.keySet()));
        }
    }
    
    public void removeGatewayEndpoint(final String gatewayUrl)
    {
        synchronized(lock)
        {
            GatewayEndpointLoadMetrics metric = metrics.remove(gatewayUrl);
            if (metric != null)
            {
                refreshLoadBalancer();
            }
        }
    }

    public void recordGatewayEndpointLoad(final String gatewayUrl, double load)
    {
        synchronized(lock)
        {
            GatewayEndpointLoadMetrics metric = metrics.get(gatewayUrl);
            // An unknown URL or an unchanged load skips the rebuild.
            if (metric != null && metric.load != load)
            {
                metric.load = load;
                // Free capacity is the unused share in percent, e.g. load 0.25 gives round(0.75 *
                // 100) = 75.
                metric.freeCapacity = (int)Math.round((1 - load) * 100);
                refreshLoadBalancer();
            }
        }
    }
    
    /**
     * Consumes the next available gateway endpoint based on the load balancing algorithm.
     * 
     * @return Address of a new gateway endpoint.
     * @exception IllegalStateException is thrown if no gateway is available.
     */
    public InetSocketAddress getNextGatewayEndpointAddress() throws IllegalStateException
    {
        synchronized(lock)
        {
            // Any index other than -1 means round robin is active; the index wraps modulo the
            // array length, so with 3 addresses calls return slots 0, 1, 2, 0, and so on.
            if (roundRobinIndex != -1)
            {
                InetSocketAddress address = roundRobinAddresses[roundRobinIndex++];
                roundRobinIndex %= roundRobinAddresses.length;
                return address;
            }
            
            // Capacity is 0 after clear or once the map is empty, because refreshLoadBalancer then
            // sets up neither mode.
            if (cumulativeCapacity <= 0)
                throw new IllegalStateException("No gateway endpoints are available.");
            
            // Example: capacities 75 and 25 give ranges [0,74] and [75,99], so a draw of 80
            // returns the second endpoint and about a quarter of calls go there.
            int index = randomIndex.nextInt(cumulativeCapacity);
            for (GatewayEndpointLoadMetrics metric : metrics.values())
            {
                if ((metric.range[0] <= index) && (metric.range[1] >= index))
                {
                    return metric.address;
                }
            }
            
            throw new IllegalStateException("No gateway endpoints are available.");
        }
    }
    
    private void refreshLoadBalancer()
    {
        // Both modes are reset first, so an empty map leaves neither one active.
        roundRobinAddresses = null;
        roundRobinIndex = -1;
        cumulativeCapacity = 0;

        if (metrics.isEmpty())
            return;

        Collection<GatewayEndpointLoadMetrics> knownMetrics = metrics.values();
        boolean equivalentCapacities = true;
        // A single endpoint counts as equal capacity and is returned on every call through round
        // robin.
        if (knownMetrics.size() > 1)
        {
            int capacity = -1;
            for (GatewayEndpointLoadMetrics gem : knownMetrics)
            {
                if (capacity == -1)
                {
                    capacity = gem.freeCapacity;
                    continue;
                }
                
                if (capacity != gem.freeCapacity)
                {
                    equivalentCapacities = false;
                    break;
                }
            }
        }
        
        if (equivalentCapacities)
        {
            roundRobinAddresses = new InetSocketAddress[knownMetrics.size()];
            int index = 0;
            for (GatewayEndpointLoadMetrics gem : knownMetrics)
            {
                roundRobinAddresses[index++] = gem.address;
            }
            roundRobinIndex = 0;
        }
        else
        {
            for (GatewayEndpointLoadMetrics gem : knownMetrics)
            {
                cumulativeCapacity += gem.freeCapacity;
            }
            int relativeCapacityIndex = 0;
            for (GatewayEndpointLoadMetrics gem : knownMetrics)
            {
                // Ranges are inclusive and contiguous in map iteration order, each spanning
                // freeCapacity indices, so together they cover 0 to cumulativeCapacity - 1.
                gem.range[0] = relativeCapacityIndex;
                gem.range[1] = relativeCapacityIndex + gem.freeCapacity - 1;
                relativeCapacityIndex = gem.range[1] + 1;
            }
        }
    }
    
    static class GatewayEndpointLoadMetrics
    {
        public GatewayEndpointLoadMetrics(String gatewayUrl)
        {
            url = gatewayUrl;
            address = getAddressForGatewayEndpoint(gatewayUrl);
        }
        
        public String url;
        public InetSocketAddress address;
        public double load = 0.0;
        /**
         * A new endpoint starts at load 0, which is full capacity 100.
         */
        public int freeCapacity = 100;
        // Inclusive range of capacity indices that select this endpoint.
        public final int[] range = new int[] { 0, 0 };
    }
    
    private final Object lock = new Object();
    private final HashMap<String, GatewayEndpointLoadMetrics> metrics = 
        new HashMap<String, GatewayEndpointLoadMetrics>();
    private final Random randomIndex = new Random();
    
    // When all endpoints have the same free capacity, they are
    // equally loaded and are picked round robin.
    private InetSocketAddress[] roundRobinAddresses;
    private int roundRobinIndex = -1;
    private int cumulativeCapacity;
}
