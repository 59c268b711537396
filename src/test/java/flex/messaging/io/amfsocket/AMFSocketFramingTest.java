package flex.messaging.io.amfsocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import flex.messaging.endpoints.AMFSocketProtocolHandler;
import flex.messaging.messages.Message;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Frames written by AMFSocketOutput through small write buffers and read back by AMFSocketInput
 * through small reads come out whole and in order.
 */
public class AMFSocketFramingTest
{
    @Test
    public void framesSurvivePartialWritesAndReads()
    {
        // An empty chunk and a 1000-byte one whose last byte is set show that no frame is lost or
        // cut short.
        byte[][] chunks = {"first message".getBytes(), new byte[0], new byte[1000]};
        chunks[2][999] = 42;

        AMFSocketOutput output = new AMFSocketOutput();
        for (byte[] chunk : chunks)
            output.addChunk(chunk);

        // Write through 7 byte buffers, the way a connection drains a slow socket.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        while (output.needsWrite())
        {
            ByteBuffer buffer = ByteBuffer.allocate(7);
            output.write(buffer);
            // After the flip, the limit marks how many bytes the write put in.
            buffer.flip();
            wire.write(buffer.array(), 0, buffer.limit());
        }
        byte[] bytes = wire.toByteArray();

        // Read back in 3 byte pieces, splitting length prefixes and bodies.
        Collector collector = new Collector();
        AMFSocketInput input = new AMFSocketInput();
        for (int i = 0; i < bytes.length; i += 3)
            input.read(ByteBuffer.wrap(bytes, i, Math.min(3, bytes.length - i)), collector);

        assertEquals(chunks.length, collector.chunks.size());
        for (int i = 0; i < chunks.length; i++)
            assertArrayEquals(chunks[i], collector.chunks.get(i));
        assertFalse(output.needsWrite());
    }

    /** Collects the frames instead of deserializing them. */
    static class Collector extends AMFSocketProtocolHandler
    {
        final List<byte[]> chunks = new ArrayList<byte[]>();

        Collector()
        {
            // Only chunk collection is used, so the handler needs none of its collaborators.
            super(null, null, null);
        }

        public void processReceivedMessageChunk(byte[] chunk)
        {
            chunks.add(chunk);
        }

        protected void processReceivedMessage(Message message)
        {
        }
    }
}
