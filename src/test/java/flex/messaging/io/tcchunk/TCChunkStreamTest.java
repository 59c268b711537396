package flex.messaging.io.tcchunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import flex.messaging.io.amf.ActionContext;
import flex.messaging.messages.AsyncMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

/**
 * What TCChunkOutputStream writes, TCChunkInputStream reads back: the handshake, and a command
 * message split into chunks around a change of chunk size; an inbound message over 10 MB is refused.
 */
public class TCChunkStreamTest
{
    @Test
    public void handshakeAndCommandSurviveChunkingAndChunkSizeChange() throws Exception
    {
        final TCChunkOutputStream out = new TCChunkOutputStream();
        TCMessageQueue queue = new TCMessageQueue(out);
        queue.setEnabled(true);
        TCChunkInputStream in = new TCChunkInputStream();
        // Flow control events the input reads are handed to the output; NoWrite because the test
        // drains the output itself.
        TCChunkFlowControlListener toOut = new TCChunkFlowControlListener()
        {
            public void onAck(Object context, int event, Object arg1, Object arg2)
            {
                out.handleFlowControlEvent(event, arg1, arg2, new NoWrite());
            }
        };
        in.setCallbacks(null, toOut);
        // Both the stream and its ack context report to the output.
        in.getAckContext().setCallbacks(null, toOut);

        // Client: version 3 and its block; the server answers version, its block and the echo.
        byte[] c1 = new byte[1536];
        for (int i = 0; i < c1.length; i++)
            c1[i] = (byte)(i * 7);
        // The handshake yields no message.
        assertNull(feed(in, concat(new byte[] {3}, c1), 100));
        byte[] s = drain(out);
        // 1 version byte, then the server's 1536-byte block and the 1536-byte echo: 3073 bytes.
        assertEquals(1 + 1536 + 1536, s.length);
        assertEquals(3, s[0]);
        byte[] echo = Arrays.copyOfRange(s, 1537, s.length);
        // Only bytes 8 onward of the echo must match the client's block.
        assertArrayEquals(Arrays.copyOfRange(c1, 8, 1536), Arrays.copyOfRange(echo, 8, 1536));

        // Client echoes the server's block; then a 700-byte command goes out in a 128-byte chunk,
        // a set chunk size on chunk stream 2 and the rest in one chunk.
        assertNull(feed(in, Arrays.copyOfRange(s, 1, 1537), 100));
        AsyncMessage pushed = new AsyncMessage();
        pushed.setBody(new String(new char[700]).replace('\0', 'x'));
        TCCommand command = new TCCommand();
        command.setMethodName("receive");
        command.setUserArg(pushed);
        ActionContext amf3 = new ActionContext();
        amf3.setVersion(3);
        TCMessage sent = command.getCommandResponse(amf3);
        // With AMF 3, the command response carries message id 17.
        assertEquals(17, sent.getMsgID());
        queue.queueMessage(sent);
        byte[] chunks = drain(out);

        // Read in 7-byte slices, splitting headers as well as bodies.
        TCMessage received = feed(in, chunks, 7);
        assertEquals(17, received.getMsgID());
        // The sent buffer may be longer than the message, so only its first getMsgLen() bytes are
        // compared.
        assertArrayEquals(Arrays.copyOf(sent.getMsgBuffer(), sent.getMsgLen()), received.getMsgBuffer());
        TCCommand read = new TCCommand(received);
        read.readMessage(new ActionContext());
        assertEquals("receive", read.getMethodName());
        assertEquals(pushed.getBody(), ((AsyncMessage)read.getArg(0)).getBody());
    }

    @Test
    public void inboundMessageOverTenMegabytesIsRefused()
    {
        TCChunkInputStream in = new TCChunkInputStream();
        // Version 0 has no handshake blocks; a format 0 header on chunk stream 3 announces
        // 10485761 bytes (0xA00001).
        byte[] bytes = {0, 3, 0, 0, 0, (byte)0xA0, 0, 1, 20, 0, 0, 0, 0};
        try
        {
            // The header alone is enough to refuse; no body follows.
            in.readMessage(new boolean[1], ByteBuffer.wrap(bytes));
            fail("no TCMessageTooLargeException");
        }
        catch (TCMessageTooLargeException e)
        {
            assertTrue(e.isInboundMessage());
            assertEquals(10485761, e.getSize());
        }
    }

    /**
     * Feeds bytes to the input stream in slices and returns the one message read, if any.
     */
    private static TCMessage feed(TCChunkInputStream in, byte[] bytes, int slice)
    {
        TCMessage result = null;
        for (int i = 0; i < bytes.length; i += slice)
        {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, i, Math.min(slice, bytes.length - i));
            // Each slice may hold several messages, so it is read until no more come out.
            boolean[] remaining = {true};
            TCMessage msg;
            while ((msg = in.readMessage(remaining, buffer)) != null)
            {
                // At most one message is expected per call.
                assertNull(result);
                result = msg;
            }
        }
        return result;
    }

    private static byte[] drain(TCChunkOutputStream out)
    {
        // 8192 bytes holds the 3073-byte handshake reply and the chunked command alike.
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        boolean[] didWrite = {true};
        // Writing goes on until a call reports that it wrote nothing.
        while (didWrite[0])
            out.writeMessage(didWrite, buffer);
        // The position is the number of bytes written.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(a, 0, a.length);
        bytes.write(b, 0, b.length);
        return bytes.toByteArray();
    }

    private static class NoWrite implements TCWriteRequest
    {
        public boolean isShouldScheduleWrite()
        {
            return false;
        }

        public void setShouldScheduleWrite(boolean value)
        {
        }

        public void scheduleWrite()
        {
        }
    }
}
