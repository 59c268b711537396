/*
 * Two clients of the shipped web app are opened before and closed after each test: a on the AMF
 * channel and b on the polling channel. Either a or server code run through DataServiceTransaction
 * changes contacts, and b polls for what reaches its managed fills. The pushed helper takes the
 * first item message of one poll and checks its operation. Paging is checked both over the
 * contacts-paged destination and directly on a Sequence's subscribed ranges.
 */
package flex.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import example.Contact;
import flex.data.messages.DataMessage;
import flex.data.messages.SequencedMessage;
import flex.data.messages.UpdateCollectionMessage;
import flex.messaging.messages.ErrorMessage;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Changes pushed to the managed fills of other clients over the polling channel, conflicts,
 * paging and DataServiceTransaction, on the ContactAssembler destinations.
 */
public class DataSyncTest
{
    /**
     * Issues the changes in the push tests; it is never polled.
     */
    private DataClient a;
    /**
     * Holds the managed fills that pushes must reach; pushed polls only this client.
     */
    private DataClient b;

    @Before
    public void connect() throws Exception
    {
        a = new DataClient("/messagebroker/amf");
        b = new DataClient("/messagebroker/amfpolling");
    }

    @After
    public void close()
    {
        a.close();
        b.close();
    }

    @Test
    public void changesArePushedToAnotherClientsFill() throws Exception
    {
        // b fills first, so it already has a managed fill of Pat when a commits.
        b.fill("contacts", "Pat");
        // The batch result's first entry carries the created item as the server returns it, so its
        // id is the one the later changes must name.
        Contact pat = (Contact)((DataMessage)a.commit("contacts", 0, new Contact(0, "Pat", "1"), null)[0]).unwrapBody();
        assertEquals("Pat", ((Contact)pushed(0).unwrapBody()).getName());

        Contact pat2 = new Contact(pat.getId(), "Pat", "2");
        // An update body is the changed property names, the previous version and the new version;
        // the identity is the id from the create.
        a.commit("contacts", 3, new Object[] {new String[] {"phone"}, pat, pat2}, pat.getId());
        // The pushed update is read through getUpdateBody at index 2, the place of the new version
        // in the body sent above, whose phone is 2.
        assertEquals("2", ((Contact)DataService.getUpdateBody(pushed(3), 2)).getPhone());

        a.commit("contacts", 4, pat2, pat.getId());
        assertEquals(pat.getId(), ((Contact)pushed(4).unwrapBody()).getId());
    }

    @Test
    public void pushReachesOnlyClientsWhoseFillMatches() throws Exception
    {
        // A third polling client whose fill is for a different name.
        DataClient c = new DataClient("/messagebroker/amfpolling");
        try
        {
            b.fill("contacts", "Quin");
            c.fill("contacts", "Rae");
            a.commit("contacts", 0, new Contact(0, "Quin", "1"), null);
            assertEquals("Quin", ((Contact)pushed(0).unwrapBody()).getName());
            // c's fill for Rae does not match Quin, so c's poll comes back empty.
            assertEquals(0, c.poll().length);
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void conflictReturnsTheServerVersion() throws Exception
    {
        // Both the Assembler-interface destination and the configured-methods destination must
        // report the conflict the same way.
        for (String dest : new String[] {"contacts", "contacts-methods"})
        {
            Contact val = (Contact)((DataMessage)a.commit(dest, 0, new Contact(0, "Val", "1"), null)[0]).unwrapBody();
            // stale claims phone 0 while the stored contact has phone 1, so the update below
            // conflicts.
            Contact stale = new Contact(val.getId(), "Val", "0");
            Object[] reply = a.commit(dest, 3, new Object[] {new String[] {"phone"}, stale, new Contact(val.getId(), "Val", "2")}, val.getId());
            // The conflict comes back as an ErrorMessage among the batch results rather than as a
            // fault, with the stored version under serverObject.
            assertEquals("1", ((Contact)((ErrorMessage)reply[0]).extendedData.get("serverObject")).getPhone());
            // A get (operation 2) confirms that the stored phone is still 1.
            assertEquals("1", ((Contact)((Object[])a.call(dest, 2, null, val.getId()).getBody())[0]).getPhone());
        }
    }

    @Test
    public void pagedFillGivesFirstPageThenAShortLastPage() throws Exception
    {
        DataMessage fill = a.message("contacts-paged", 1, new Object[0], null);
        // Asks for pages of 3: the first reply holds only the first page but reports the whole
        // sequence size, 4.
        fill.setHeader("pageSize", 3);
        SequencedMessage first = (SequencedMessage)a.send(fill);
        assertEquals(3, ((Object[])first.getBody()).length);
        assertEquals(4, first.getSequenceSize());

        // Operation 8 with pageIndex 1 and the first reply's sequence id fetches the second page;
        // 4 items at 3 per page leave 1.
        DataMessage page = a.message("contacts-paged", 8, new Object[0], null);
        page.setHeader("pageSize", 3);
        page.setHeader("pageIndex", 1);
        page.setHeader("sequenceId", first.getSequenceId());
        assertEquals(1, ((Object[])((SequencedMessage)a.send(page)).getBody()).length);
    }

    @Test
    public void pageRangeRunningIntoALaterRangeIsMergedIntoIt()
    {
        // Ranges are given as start and count: 0+10 is 0-10, 30+10 is 30-40, and 20+15 is 20-35,
        // which runs into 30-40 and is merged to 20-40.
        Sequence sequence = new Sequence();
        sequence.addSubscriber("client", true);
        sequence.addSubscribedRange("client", 0, 10);
        sequence.addSubscribedRange("client", 30, 10);
        sequence.addSubscribedRange("client", 20, 15);
        assertEquals("[0-10][20-40]", String.valueOf(sequence.getSubscriberEntries().get("client")));
    }

    @Test
    public void pageWithoutSizeHeaderHasTheConfiguredSize() throws Exception
    {
        DataMessage fill = a.message("contacts-paged", 1, new Object[0], null);
        // With no pageSize header the reply still holds a page of 3.
        fill.setHeader("sync", Boolean.FALSE);
        assertEquals(3, ((Object[])((SequencedMessage)a.send(fill)).getBody()).length);
    }

    @Test
    public void transactionPushesServerChanges() throws Exception
    {
        b.fill("contacts", "Sam");
        Contact sam = new Contact(0, "Sam", "1");
        // Runs as server code on the test's thread; b still sees the result only by polling.
        commit(0, sam, null);
        assertEquals("Sam", ((Contact)pushed(0).unwrapBody()).getName());

        Contact sam2 = new Contact(sam.getId(), "Sam", "2");
        commit(3, sam2, sam);
        assertEquals("2", ((Contact)DataService.getUpdateBody(pushed(3), 2)).getPhone());

        commit(4, sam2, null);
        assertEquals(sam.getId(), ((Contact)pushed(4).unwrapBody()).getId());
    }

    @Test
    public void rolledBackTransactionPushesNothing() throws Exception
    {
        b.fill("contacts", "Roy");
        DataServiceTransaction dtx = DataServiceTransaction.begin(false);
        dtx.setSendChangesToAdapter(true);
        dtx.createItem("contacts", new Contact(0, "Roy", "1"));
        // After the rollback b's poll is empty, so no push went out.
        dtx.rollback();
        assertEquals(0, b.poll().length);

        // Without JTA the assembler kept the contact; a refreshed fill pushes it.
        dtx = DataServiceTransaction.begin(false);
        // Refreshing the fill for Roy sends b an UpdateCollectionMessage; its first range must
        // have update type 0.
        dtx.refreshFill("contacts", Collections.singletonList("Roy"));
        dtx.commit();
        UpdateCollectionRange range = (UpdateCollectionRange)((Object[])((UpdateCollectionMessage)b.poll()[0]).getBody())[0];
        assertEquals(0, range.updateType);
    }

    /**
     * Server code: one change in a transaction that also sends it to the assembler.
     */
    private void commit(int operation, Contact item, Contact previous)
    {
        DataServiceTransaction dtx = DataServiceTransaction.begin(false);
        dtx.setSendChangesToAdapter(true);
        // 0 creates, 3 updates with the previous version and phone as the changed property, and
        // any other operation deletes.
        if (operation == 0)
            dtx.createItem("contacts", item);
        else if (operation == 3)
            dtx.updateItem("contacts", item, previous, new String[] {"phone"});
        else
            dtx.deleteItem("contacts", item);
        dtx.commit();
    }

    /**
     * Polls client b and returns the pushed item message, which must have the given operation.
     */
    private DataMessage pushed(int operation) throws Exception
    {
        Object[] messages = b.poll();
        for (int i = 0; i < messages.length; i++)
        {
            if (!(messages[i] instanceof UpdateCollectionMessage))
            {
                // A create pushed where an update was expected fails here.
                assertEquals(operation, ((DataMessage)messages[i]).getOperation());
                return (DataMessage)messages[i];
            }
        }
        // poll returns an empty array rather than null, so reaching this line always fails the
        // test with the message no item pushed.
        assertNull("no item pushed", messages);
        return null;
    }
}
