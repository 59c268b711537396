/*
 * Checks the JMX controls that the shipped config's manageable setting registers in the platform
 * MBean server. Controls are looked up by ObjectName patterns in the web app's domain. One test
 * checks the RTMP endpoint's PushCount before and after a push. Another creates a data destination
 * at runtime and removes it, and the last compares a sequence manager's counts before and after
 * one fill.
 */
package flex.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import flex.data.DataDestination;
import flex.data.DataClient;
import flex.data.DataService;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;
import flex.messaging.endpoints.RTMPClient;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.WebAppServer;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * With system/manageable true in the shipped config, the broker registers a control for each of the
 * project's services, destinations, adapters and endpoints (the edge web app's GatewayService too)
 * in the platform MBean server; a JMX
 * client in the same JVM reads the RTMP endpoint's push count moving with a push, and a data
 * destination's controls go when it stops.
 */
public class ManagementTest
{
    /** The JMX domain of the shipped web app, named after its display name. */
    private static final String DOMAIN = "flex.runtime.Data services";

    /**
     * The same MBean server that the broker registers with in this JVM, so no remote connection is
     * needed.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Test(timeout = 30000)
    public void controlsAreRegisteredAndPushCountMovesWithAPush() throws Exception
    {
        WebAppServer.url("/");
        String[] types = {"DataService", "DataService.DataDestination", "DataService.DataDestination.SequenceManager",
            "DataService.DataDestination.JavaAdapter", "DataService.DataDestination.ASObjectAdapter", "RTMPEndpoint",
            "StreamingNIOAMFEndpoint", "StreamingNIOHTTPEndpoint", "GatewayEndpoint"};
        // Each listed type must have at least one registered control, and its name is used as the
        // failure message.
        for (String type : types)
            assertTrue(type, !names("type=MessageBroker." + type + ",*").isEmpty());

        WebAppServer.startEdge();
        // The edge web app registers under the same domain with " edge" appended.
        assertTrue(!server.queryNames(new ObjectName(DOMAIN + " edge:type=MessageBroker.GatewayService,*"), null).isEmpty());

        ObjectName rtmp = names("type=MessageBroker.RTMPEndpoint,id=my-rtmp,*").iterator().next();
        assertEquals("RTMPEndpoint", server.getAttribute(rtmp, "Type"));
        // Reads the count before the push, so the later check is relative to it.
        int before = ((Integer)server.getAttribute(rtmp, "PushCount")).intValue();

        RTMPClient client = new RTMPClient(false);
        try
        {
            client.connect(false);
            CommandMessage subscribe = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
            subscribe.setDestination("chat");
            subscribe.setClientId(UUIDUtils.createUUID());
            client.call(2, subscribe);

            WebAppServer.publish("chat", "counted");
            // Blocks until the server pushes the published message to this subscribed RTMP client.
            assertEquals("counted", ((Message)client.next("receive").getArg(0)).getBody());
        }
        finally
        {
            client.close();
        }
        // Compared with the earlier reading, not an absolute value.
        assertTrue(((Integer)server.getAttribute(rtmp, "PushCount")).intValue() > before);
        assertNotNull(server.getAttribute(rtmp, "LastPushTimestamp"));
    }

    @Test(timeout = 30000)
    public void dataDestinationControlsUnregisterWhenItStops() throws Exception
    {
        WebAppServer.url("/");
        DataService service = (DataService)MessageBroker.getMessageBroker(null).getService("data-service");
        // A random id, so this destination's names match no other control.
        String id = "jmx-" + UUIDUtils.createUUID();
        DataDestination destination = (DataDestination)service.createDestination(id);
        destination.createAdapter("java-dao");
        ConfigMap identity = new ConfigMap();
        identity.addProperty("property", "id");
        ConfigMap metadata = new ConfigMap();
        metadata.addProperty("identity", identity);
        ConfigMap properties = new ConfigMap();
        properties.addProperty("source", "example.ContactAssembler");
        properties.addProperty("metadata", metadata);
        // The assembler source and identity property are passed as config maps, as the config file
        // would give them.
        destination.initialize(id, properties);
        destination.start();

        // The destination, its adapter and its sequence manager.
        assertEquals(1, names("type=MessageBroker.DataService.DataDestination,id=" + id + ",*").size());
        // The adapter and the sequence manager both carry a DataDestination key with the
        // destination's id.
        assertEquals(2, names("DataDestination=" + id + ",*").size());

        service.removeDestination(id);
        // Removal must unregister the destination's own control and its children's controls.
        assertTrue(names("id=" + id + ",*").isEmpty());
        assertTrue(names("DataDestination=" + id + ",*").isEmpty());
    }

    @Test(timeout = 30000)
    public void sequenceManagerControlCountsANewClientsFill() throws Exception
    {
        DataClient client = new DataClient("/messagebroker/amf");
        // Takes the first control matching the contacts sequence manager.
        ObjectName manager = names("type=MessageBroker.DataService.DataDestination.SequenceManager,DataDestination=contacts,*").iterator().next();
        String[] counts = {"SequenceCount", "FillCount", "ClientCount"};
        int[] before = new int[counts.length];
        for (int i = 0; i < counts.length; i++)
            before[i] = ((Integer)server.getAttribute(manager, counts[i])).intValue();
        try
        {
            // A fresh parameter makes this a new fill, so each of the three counts should go up by
            // exactly one.
            client.fill("contacts", "jmx-" + UUIDUtils.createUUID());
        }
        finally
        {
            client.close();
        }
        for (int i = 0; i < counts.length; i++)
            assertEquals(counts[i], before[i] + 1, ((Integer)server.getAttribute(manager, counts[i])).intValue());
    }

    /**
     * The names of the web app's controls that match the given key properties.
     */
    private Set<ObjectName> names(String keys) throws Exception
    {
        // The trailing ,* in the keys makes a pattern that also matches names with extra key
        // properties; a null query filters nothing.
        return server.queryNames(new ObjectName(DOMAIN + ":" + keys), null);
    }
}
