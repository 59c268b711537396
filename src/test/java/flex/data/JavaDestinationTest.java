/*
 * One client on the AMF channel runs a full create, fill, update, get, count and delete cycle on
 * each of two contact destinations. It then checks that an unknown operation faults with its text
 * and that a get of an unknown id is acknowledged with no body.
 */
package flex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.Contact;
import flex.data.messages.DataMessage;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.ErrorMessage;

import org.junit.Test;

/**
 * A client fills, gets, counts, creates, updates and deletes contacts of the JavaAdapter
 * destinations "contacts" (Assembler interface) and "contacts-methods" (configured methods).
 */
public class JavaDestinationTest
{
    @Test
    public void clientManagesContacts() throws Exception
    {
        DataClient client = new DataClient("/messagebroker/amf");
        try
        {
            for (String dest : new String[] {"contacts", "contacts-methods"})
            {
                // The name carries the destination, so a fill by name finds only the item made in
                // this pass.
                String name = "Jo " + dest;
                Object[] all = (Object[])client.fill(dest).getBody();
                // The unfiltered fill returns at least the 4 starting contacts, with Ann first.
                assertTrue(all.length >= 4);
                assertEquals("Ann", ((Contact)all[0]).getName());

                DataMessage created = (DataMessage)client.commit(dest, 0, new Contact(0, name, "1"), null)[0];
                Contact jo = (Contact)created.unwrapBody();
                assertTrue(jo.getId() > 0);
                // Filling with the name as its parameter finds exactly the new contact.
                assertEquals(1, ((Object[])client.fill(dest, name).getBody()).length);

                Contact jo2 = new Contact(jo.getId(), name, "2");
                // Changes only phone; the body is the changed names, the previous version and the
                // new version.
                client.commit(dest, 3, new Object[] {new String[] {"phone"}, jo, jo2}, jo.getId());
                assertEquals("2", ((Contact)((Object[])client.fill(dest, name).getBody())[0]).getPhone());
                assertEquals("2", ((Contact)((Object[])client.call(dest, 2, null, jo.getId()).getBody())[0]).getPhone());
                // Operation 9 counts the items; after one create the count is one more than the
                // first fill.
                assertEquals(all.length + 1, client.call(dest, 9, new Object[0], null).getBody());

                client.commit(dest, 4, jo2, jo.getId());
                // After the delete the fill by name is empty again.
                assertEquals(0, ((Object[])client.fill(dest, name).getBody()).length);
            }
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void rejectedOperationReturnsTheErrorText() throws Exception
    {
        DataClient client = new DataClient("/messagebroker/amf");
        try
        {
            // Operation 13 is not a data operation, so the server answers with a fault, which the
            // AMF client throws as ServerStatusException.
            client.call("contacts", 13, null, null);
            fail("operation 13 accepted");
        }
        catch (ServerStatusException e)
        {
            assertEquals("Unknown data operation: 13.", ((ErrorMessage)e.getData()).faultString);
        }
        finally
        {
            client.close();
        }
    }

    @Test
    public void getOfUnknownIdAnswersWithoutItem() throws Exception
    {
        DataClient client = new DataClient("/messagebroker/amf");
        try
        {
            // 99999 is an id no contact has; the get succeeds with a null body instead of
            // faulting.
            AcknowledgeMessage ack = client.call("contacts", 2, null, 99999);
            assertNull(ack.getBody());
        }
        finally
        {
            client.close();
        }
    }
}
