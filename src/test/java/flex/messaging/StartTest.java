/*
 * Checks that the shipped web app starts and answers a client ping on its AMF channel.
 */
package flex.messaging;

import static org.junit.Assert.assertTrue;

import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.testsupport.WebAppServer;

import org.junit.Test;

/**
 * The program starts: the shipped web app answers a client's ping on its AMF channel.
 */
public class StartTest
{
    @Test
    public void pingIsAcknowledged() throws Exception
    {
        AMFConnection connection = WebAppServer.connect("/messagebroker/amf");
        try
        {
            CommandMessage ping = new CommandMessage(CommandMessage.CLIENT_PING_OPERATION);
            // The reply is printed in the failure message, so an error reply shows its content.
            Object reply = WebAppServer.send(connection, ping);
            assertTrue(String.valueOf(reply), reply instanceof AcknowledgeMessage);
        }
        finally
        {
            connection.close();
        }
    }
}
