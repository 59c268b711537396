/*
 * Two members are started with join() and get the same group name, and the test then watches the
 * first member's view of the second. An endpoint added on the second member is polled for on the
 * first member, and removing the second member must both call the listener registered on the first
 * and empty the endpoint list. Updates between members arrive asynchronously, so each check waits
 * in a bounded polling loop.
 */
package flex.messaging.services.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import flex.messaging.cluster.ClusterManager;
import flex.messaging.cluster.RemoveNodeListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/**
 * Two members of a GroupCluster (the shipped JGroups stack, a group of their own) in one JVM: a
 * member learns the other's clustered endpoint urls, and a member that leaves is reported to the
 * remove-node listeners and its urls are dropped.
 */
public class GroupClusterTest
{
    @Test(timeout = 30000)
    public void membersShareEndpointsAndALeaveIsReported() throws Exception
    {
        GroupCluster first = join();
        GroupCluster second = join();
        try
        {
            // The listener runs on a cluster thread, so the list that collects removals must be
            // safe to read from the test thread.
            final List<Object> removed = new CopyOnWriteArrayList<Object>();
            first.addRemoveNodeListener(new RemoveNodeListener()
            {
                public void removeClusterNode(Object address)
                {
                    removed.add(address);
                }
            });
            // Both members must already be in the view at this point.
            assertEquals(2, first.getMemberAddresses().size());
            second.addLocalEndpointForChannel("S", "d", "c", "amfsocket://127.0.0.1:1", 1);
            // The loop polls up to 50 times at 100 ms, about 5 seconds, for the endpoint to reach
            // the first member.
            for (int i = 0; i < 50 && first.getAllEndpoints("S", "d").isEmpty(); i++)
                Thread.sleep(100);
            assertEquals(Collections.singletonList(Collections.singletonMap("c", "amfsocket://127.0.0.1:1")), first.getAllEndpoints("S", "d"));

            // The address is read before destroy, which is expected to match what the listener
            // reports.
            Object gone = second.getLocalAddress();
            second.destroy();
            for (int i = 0; i < 50 && removed.isEmpty(); i++)
                Thread.sleep(100);
            assertEquals(Collections.singletonList(gone), removed);
            assertTrue(first.getAllEndpoints("S", "d").isEmpty());
        }
        finally
        {
            first.destroy();
            second.destroy();
        }
    }

    private static GroupCluster join() throws Exception
    {
        // The ClusterManager is built with null, and the stack configuration is parsed from the
        // shipped XML by a path relative to the working directory.
        GroupCluster cluster = new GroupCluster(new ClusterManager(null));
        cluster.setClusterPropertiesFile(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse("src/main/webapp/WEB-INF/flex/jgroups-gateway.xml").getDocumentElement());
        cluster.initialize("group-cluster-test", null);
        return cluster;
    }
}
