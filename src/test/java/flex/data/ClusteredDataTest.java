package flex.data;

import static org.junit.Assert.assertEquals;

import example.Contact;
import flex.data.messages.DataMessage;
import flex.messaging.io.amf.ASObject;
import flex.messaging.util.UUIDUtils;
import flex.testsupport.WebAppServer;

import org.junit.Test;

/**
 * The clustered data destinations (cluster gateway-cluster, shared-backend false) of the shipped web
 * app and the second backend (src/backend2/webapp): an ASObject created before the second backend
 * starts is in its fill, and a contact created through the first backend is pushed to a polling
 * client's fill on the second and kept in the second's store.
 */
public class ClusteredDataTest
{
    @Test(timeout = 60000)
    public void changesAndObjectsReachTheOtherBackend() throws Exception
    {
        String tag = UUIDUtils.createUUID();
        DataClient first = new DataClient("/messagebroker/amf");
        ASObject item = new ASObject();
        item.put("id", tag);
        item.put("tag", tag);
        // The item is committed before the second backend starts, so finding it in the second's
        // fill below shows that objects created earlier are seen there.
        first.commit("asobjects", 0, item, null);

        DataClient second = new DataClient(WebAppServer.startBackend2("/messagebroker/amfpolling"));
        try
        {
            assertEquals(1, ((Object[])second.fill("asobjects", "tag=" + tag).getBody()).length);

            // This fill subscribes the polling client to the contacts fill for the tag. A create
            // is pushed only to clients whose fill it matches.
            second.fill("contacts", tag);
            first.commit("contacts", 0, new Contact(0, tag, "1"), null);
            Contact pushed = null;
            for (int i = 0; i < 100 && pushed == null; i++)
            {
                Thread.sleep(100);
                for (Object m : second.poll())
                {
                    if (((DataMessage)m).getOperation() == DataMessage.CREATE_OPERATION)
                        pushed = (Contact)((DataMessage)m).unwrapBody();
                }
            }
            assertEquals(tag, pushed.getName());
            // A fresh fill on the second backend shows the pushed contact was also kept in its
            // store.
            assertEquals(tag, ((Contact)((Object[])second.fill("contacts", tag).getBody())[0]).getName());
        }
        finally
        {
            first.close();
            second.close();
        }
    }
}
