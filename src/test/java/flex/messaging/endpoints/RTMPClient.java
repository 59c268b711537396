package flex.messaging.endpoints;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf0Output;
import flex.messaging.io.tcchunk.TCChunkInputStream;
import flex.messaging.io.tcchunk.TCCommand;
import flex.messaging.io.tcchunk.TCMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.Message;
import flex.messaging.util.UUIDUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A small RTMP client of the shipped "my-rtmp" channel, direct or tunnelled over RTMPT on the same
 * port. It writes the handshake and its commands as chunks itself (chunk stream 3, 128-byte
 * chunks), and reads the server's bytes, handshake included, with TCChunkInputStream and TCCommand.
 */
public class RTMPClient
{
    /** The port of the "my-rtmp" channel in services-config.xml. */
    public static final int PORT = 2037;

    /**
     * Null for a tunnel; every method uses this to choose between direct and tunnelled.
     */
    private final Socket socket;
    private final String tunnelId;
    /** The next RTMPT sequence number. */
    int sequence;
    /**
     * Outgoing bytes: a direct client writes them at once, a tunnel sends them on its next /send.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /**
     * One reader is reused for every feed, not one per read.
     */
    private final TCChunkInputStream reader = new TCChunkInputStream();
    /**
     * Commands read but not yet taken by next().
     */
    private final LinkedList<TCCommand> received = new LinkedList<TCCommand>();

    /** The FlexClient id the connect result gave. */
    public Object flexClientId;

    /**
     * Opens a direct connection, or an RTMPT tunnel, and does the handshake: version 3 and a
     * 1536-byte block, then the echo of the server's block.
     */
    public RTMPClient(boolean tunnelled) throws IOException
    {
        socket = tunnelled ? null : new Socket("127.0.0.1", PORT);
        if (socket != null)
            socket.setSoTimeout(10000);
        // The tunnel id is the body of the /open reply, without whitespace.
        tunnelId = tunnelled ? new String(http("/open/1", new byte[] {0}), "ASCII").trim() : null;
        // C0 (version 3) and C1 (1536 zero bytes) are queued and go out with the first receive().
        pending.write(3);
        pending.write(new byte[1536]);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // Reads at least S0 + S1 + S2 = 1 + 2 * 1536 = 3073 bytes; a read may bring more.
        while (s.size() < 1 + 2 * 1536)
            s.write(receive());
        byte[] handshake = s.toByteArray();
        // C2 echoes the server's S1, bytes 1 to 1536; it is sent with the next write or receive.
        pending.write(handshake, 1, 1536);
        // All bytes read go to the reader, handshake and anything after it.
        feed(handshake);
    }

    /**
     * Sends the connect command (transaction 1, objectEncoding 3, arguments needsConfig, FlexClient
     * id, credentials and a CommandMessage) and returns the info object of its result.
     */
    public ASObject connect(boolean needsConfig) throws IOException
    {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("app", "");
        properties.put("objectEncoding", Double.valueOf(3));
        CommandMessage command = new CommandMessage(CommandMessage.TRIGGER_CONNECT_OPERATION);
        command.setHeader(CommandMessage.MESSAGING_VERSION, Double.valueOf(1));
        // Type 20 is an AMF0 command; the arguments after the properties follow the order in the
        // method comment.
        write(20, "connect", 1, properties, Boolean.valueOf(needsConfig), "nil", null, command);
        ASObject info = (ASObject)next("_result").getArg(0);
        // Kept for the FlexClient id header set in call().
        flexClientId = info.get("id");
        return info;
    }

    /**
     * Sends a message, with this client's FlexClient id, under the given transaction id and
     * returns the command that answers it.
     */
    public TCCommand call(int trxID, Message message) throws IOException
    {
        message.setMessageId(UUIDUtils.createUUID());
        message.setHeader(Message.FLEX_CLIENT_ID_HEADER, flexClientId);
        // Type 17 has no method name, only the transaction id and the message.
        write(17, null, trxID, null, message);
        return next(null);
    }

    /**
     * Returns the next command received with the given method name, such as "receive", or with
     * null the next command other than "receive".
     */
    public TCCommand next(String method) throws IOException
    {
        // A 10-second deadline; when nothing matches, more bytes are read, and a read may itself
        // block up to the socket timeout.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;)
        {
            for (Iterator<TCCommand> i = received.iterator(); i.hasNext();)
            {
                TCCommand command = i.next();
                if (method == null ? !"receive".equals(command.getMethodName()) : method.equals(command.getMethodName()))
                {
                    i.remove();
                    return command;
                }
            }
            feed(receive());
        }
        throw new IOException("no " + method + " command");
    }

    /**
     * Closes: a direct client sends the "close" command and waits for the server to close the
     * socket; a tunnel sends /close/&lt;id&gt;/&lt;seq&gt;.
     */
    public void close() throws IOException
    {
        if (socket == null)
        {
            // Anything but a single zero byte counts as a failed close.
            if (!Arrays.equals(new byte[] {0}, http("/close/" + tunnelId + "/" + sequence++, new byte[] {0})))
                throw new IOException("tunnel not closed");
            return;
        }
        write(20, "close", 0, (Object)null);
        try
        {
            // Reads until the server closes the socket; the bytes read are discarded.
            while (true)
                receive();
        }
        catch (EOFException closed)
        {
            socket.close();
        }
    }

    /**
     * Sends a request on the tunnel with the given command and sequence number ("idle" with one
     * zero byte) and returns the body after the status byte.
     */
    public byte[] tunnel(String command, int seq) throws IOException
    {
        byte[] body = http("/" + command + "/" + tunnelId + "/" + seq, new byte[] {0});
        return Arrays.copyOfRange(body, 1, body.length);
    }

    /**
     * Posts a body (or, when it is null, gets) to a path on the RTMP port on a new socket and
     * returns the body of the 200 reply; another status or a closed socket is an IOException.
     */
    public static byte[] http(String path, byte[] body) throws IOException
    {
        Socket s = new Socket("127.0.0.1", PORT);
        try
        {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            // Content-Type application/x-fcs is the type RTMPT requests are sent with.
            out.write(((body == null ? "GET " : "POST ") + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (body == null ? "" : "Content-Type: application/x-fcs\r\nContent-Length: " + body.length + "\r\n")
                + "\r\n").getBytes("ASCII"));
            if (body != null)
                out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            String status = line(in);
            int length = 0;
            for (String header = line(in); header.length() > 0; header = line(in))
            {
                if (header.toLowerCase().startsWith("content-length:"))
                    length = Integer.parseInt(header.substring(15).trim());
            }
            // The status is checked only after the headers are read; without a Content-Length the
            // body is empty.
            if (!status.contains(" 200 "))
                throw new IOException(status);
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
        finally
        {
            s.close();
        }
    }

    //--------------------------------------------------------------------------
    //
    // Private Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Queues a command message: the method name, the transaction id and the values, in AMF0 with
     * the switch to AMF3 for objects; type 17 starts with a zero byte. One format 0 chunk header on
     * chunk stream 3, then a format 3 header before every further 128 bytes.
     */
    private void write(int type, String method, int trxID, Object... values) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Type 17 messages begin with a zero byte before the AMF0 values.
        if (type == 17)
            bytes.write(0);
        Amf0Output amf = new Amf0Output(SerializationContext.getSerializationContext());
        // setAvmPlus makes objects go out as AMF3 inside the AMF0 stream.
        amf.setAvmPlus(true);
        amf.setOutputStream(bytes);
        amf.writeObject(method);
        // The transaction id is written as a Double because AMF0 numbers are doubles.
        amf.writeObject(Double.valueOf(trxID));
        for (Object value : values)
            amf.writeObject(value);
        amf.flush();
        byte[] payload = bytes.toByteArray();
        int n = payload.length;
        // Basic header 3 (format 0, chunk stream 3), a zero timestamp, a 24-bit big-endian length
        // (300 gives 0x00 0x01 0x2C), the type and a zero stream id.
        pending.write(new byte[] {3, 0, 0, 0, (byte)(n >> 16), (byte)(n >> 8), (byte)n, (byte)type, 0, 0, 0, 0});
        // With 128-byte chunks, 300 bytes go out as 128, 0xC3, 128, 0xC3, 44.
        for (int i = 0; i < n; i += 128)
        {
            if (i > 0)
                pending.write(0xC3);
            pending.write(payload, i, Math.min(128, n - i));
        }
        // A tunnel leaves the bytes queued for the next receive().
        if (socket != null)
            flush();
    }

    /** A direct client writes its queued bytes at once. */
    private void flush() throws IOException
    {
        socket.getOutputStream().write(pending.toByteArray());
        pending.reset();
    }

    /**
     * Sends what is queued and returns the next bytes from the server: a read on the socket, or a
     * /send (with queued bytes) or /idle request on the tunnel.
     */
    private byte[] receive() throws IOException
    {
        if (socket == null)
        {
            // With nothing queued an /idle request with one zero byte still polls for the server's
            // bytes.
            boolean send = pending.size() > 0;
            byte[] body = http("/" + (send ? "send/" : "idle/") + tunnelId + "/" + sequence++,
                send ? pending.toByteArray() : new byte[] {0});
            pending.reset();
            // Drops the status byte that starts every tunnel reply.
            return Arrays.copyOfRange(body, 1, body.length);
        }
        // Queued bytes go out before the read, since the server may be waiting for them.
        flush();
        byte[] buffer = new byte[8192];
        int n = socket.getInputStream().read(buffer);
        // End of stream becomes an EOFException, which close() waits for.
        if (n < 0)
            throw new EOFException();
        return Arrays.copyOf(buffer, n);
    }

    /**
     * Reads the commands in the server's bytes, without the class validator that the thread's
     * serialization context may hold from the server.
     */
    private void feed(byte[] bytes) throws IOException
    {
        SerializationContext thread = SerializationContext.getSerializationContext();
        // Works on a clone, so the thread's own context never loses its validator.
        SerializationContext own = (SerializationContext)thread.clone();
        own.setDeserializationValidator(null);
        SerializationContext.setSerializationContext(own);
        try
        {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            TCMessage message;
            // A fresh boolean[1] is passed on each call.
            while ((message = reader.readMessage(new boolean[1], buffer)) != null)
            {
                TCCommand command = new TCCommand(message);
                command.readMessage(new ActionContext());
                received.add(command);
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e);
        }
        finally
        {
            // Restored even when reading fails.
            SerializationContext.setSerializationContext(thread);
        }
    }

    private static String line(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        // Reads up to '\n' and drops '\r'; the stream ending first is an EOFException carrying the
        // text read so far.
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
                throw new EOFException(line.toString());
            if (c != '\r')
                line.append((char)c);
        }
        return line.toString();
    }
}
