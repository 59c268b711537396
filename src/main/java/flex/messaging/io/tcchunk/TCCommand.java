package flex.messaging.io.tcchunk;

import flex.messaging.io.RecoverableSerializationException;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.SerializationException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.Amf0Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A command message: a method name, a transaction id, a command object and arguments. Commands are
 * read from and written as AMF0 command messages (type 20), or as AMF3 command messages (type 17),
 * which start with a format byte of 0 followed by AMF0 values that switch to AMF3 for objects.
 * Responses are written as type 17 when the ActionContext's version is 3 or more, else as type 20.
 */
public class TCCommand
{
    //--------------------------------------------------------------------------
    //
    // Private Static Constants
    //
    //--------------------------------------------------------------------------

    private static final int AMF0_COMMAND = 20;
    /**
     * Type 17 payloads start with a format byte. readMessage accepts only 0 there, and
     * getCommandResponse always writes 0.
     */
    private static final int AMF3_COMMAND = 17;

    /**
     * Unsupported RTMP extended command message data format {0}.
     */
    private static final int ERR_MSG_UNSUPPORTED_FORMAT = 10309;

    //--------------------------------------------------------------------------
    //
    // Constructors
    //
    //--------------------------------------------------------------------------

    /**
     * Creates an empty command to fill in and write.
     */
    public TCCommand()
    {
    }

    /**
     * Creates a command to be read from a received command message.
     *
     * @param message The command message, type 17 or 20.
     */
    public TCCommand(TCMessage message)
    {
        this.message = message;
    }

    //--------------------------------------------------------------------------
    //
    // Variables
    //
    //--------------------------------------------------------------------------

    private TCMessage message;
    private String methodName;
    private Object trxID;
    private Object cmdData;
    private final List<Object> args = new ArrayList<Object>();
    private ASObject infoObj;
    private Object userArg;

    //--------------------------------------------------------------------------
    //
    // Public Methods
    //
    //--------------------------------------------------------------------------

    /**
     * Reads the method name, transaction id, command object and arguments from the message given
     * to the constructor. An argument that fails with a RecoverableSerializationException is kept
     * as that exception.
     *
     * @param context The context of the request.
     * @throws IOException when the message ends early or holds bad AMF.
     * @throws ClassNotFoundException when a typed object's class cannot be loaded.
     * @throws SerializationException when a type 17 message has a format byte other than 0.
     */
    public void readMessage(ActionContext context) throws IOException, ClassNotFoundException
    {
        byte[] buffer = message.getMsgBuffer();
        int length = message.getMsgLen();
        int start = 0;
        // A type 17 message with an empty payload skips the format check and is read from offset
        // 0, with no bytes to read.
        if (message.getMsgID() == AMF3_COMMAND && length > 0)
        {
            // Any format byte but 0 is refused before any AMF is parsed. The byte is passed as a
            // signed value, so 0xFF is reported as -1.
            if (buffer[0] != 0)
            {
                SerializationException se = new SerializationException();
                se.setMessage(ERR_MSG_UNSUPPORTED_FORMAT, new Object[] {Integer.valueOf(buffer[0])});
                throw se;
            }
            // Skip the format byte, so the AMF stream covers the remaining length - 1 bytes.
            start = 1;
        }

        Amf0Input in = new Amf0Input(SerializationContext.getSerializationContext());
        // Only the first getMsgLen() bytes belong to the message. The buffer can be longer,
        // because TCMessage grows it by doubling, so the stream is bounded by length and not by
        // buffer.length.
        in.setInputStream(new ByteArrayInputStream(buffer, start, length - start));

        // The name and transaction id are always read. A payload ending before them fails here,
        // and a first value that is not a String throws ClassCastException.
        methodName = (String)in.readObject();
        trxID = in.readObject();
        // The command object is optional. A payload holding only the name and id leaves cmdData
        // null and args empty.
        if (in.available() > 0)
            cmdData = in.readObject();
        while (in.available() > 0)
        {
            // A recoverable failure takes the argument's place, so later arguments keep their
            // index. Any other exception ends the read. args is never cleared, so a second call
            // appends after the first call's arguments.
            try
            {
                args.add(in.readObject());
            }
            catch (RecoverableSerializationException rse)
            {
                args.add(rse);
            }
        }
    }

    /**
     * Writes the command as a message: method name, transaction id, a null command object, then
     * the info object and the user argument where set.
     *
     * @param context Its version selects AMF3 command messages (3 or more) or AMF0 ones.
     * @return The command message.
     * @throws SerializationException when the AMF output fails.
     * @throws TCMessageTooLargeException when the message passes 10 MB.
     */
    public TCMessage getCommandResponse(ActionContext context)
    {
        boolean amf3 = context.getVersion() >= 3;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The format byte must come before any AMF, so the payload has the same layout readMessage
        // expects of type 17.
        if (amf3)
            bytes.write(0);

        Amf0Output out = new Amf0Output(SerializationContext.getSerializationContext());
        out.setAvmPlus(amf3);
        out.setOutputStream(bytes);
        try
        {
            out.writeObject(methodName);
            // The id always goes out as a Double. An Integer 2 is written as 2.0, and a null or
            // non-Number id as 0.0.
            out.writeObject(Double.valueOf(trxID instanceof Number ? ((Number)trxID).doubleValue() : 0));
            // cmdData is written even when null. On a command filled by readMessage, the command
            // object that was read is written back.
            out.writeObject(cmdData);
            // A null info object or user argument is left out, not written as AMF null, so a
            // response may end after the command object.
            if (infoObj != null)
                out.writeObject(infoObj);
            if (userArg != null)
                out.writeObject(userArg);
            out.flush();
        }
        catch (IOException e)
        {
            // The IOException is wrapped in an unchecked SerializationException, so this method
            // declares no checked exceptions.
            SerializationException se = new SerializationException();
            se.setMessage(e.getMessage());
            se.setRootCause(e);
            throw se;
        }

        TCMessage response = new TCMessage();
        response.setMsgID(amf3 ? AMF3_COMMAND : AMF0_COMMAND);
        // This throws TCMessageTooLargeException once the encoded response passes
        // MAX_MESSAGE_SIZE.
        response.write(bytes.toByteArray());
        return response;
    }

    /**
     * Returns the method name.
     *
     * @return The method name, such as "connect", "receive" or "_result".
     */
    public String getMethodName()
    {
        return methodName;
    }

    /**
     * Sets the method name.
     *
     * @param value The method name.
     */
    public void setMethodName(String value)
    {
        methodName = value;
    }

    /**
     * Names the command a successful response: "_result".
     */
    public void setResponseSuccess()
    {
        methodName = "_result";
    }

    /**
     * Names the command a failed response: "_error".
     */
    public void setResponseFailure()
    {
        methodName = "_error";
    }

    /**
     * Returns the transaction id.
     *
     * @return The transaction id as read (a Double) or as set; null before either.
     */
    public Object getTrxID()
    {
        return trxID;
    }

    /**
     * Sets the transaction id; it is written as a number, 0 when it is not a Number.
     *
     * @param value The transaction id.
     */
    public void setTrxID(Object value)
    {
        trxID = value;
    }

    /**
     * Returns the command object read, such as the connect properties.
     *
     * @return The command object, or null.
     */
    public Object getCmdData()
    {
        return cmdData;
    }

    /**
     * Returns the number of arguments read.
     *
     * @return The number of arguments.
     */
    public int getNumArgs()
    {
        return args.size();
    }

    /**
     * Returns an argument read.
     *
     * @param index The argument's index.
     * @return The argument, or null when there is no argument at that index.
     */
    public Object getArg(int index)
    {
        // An index out of range gives null instead of throwing. An argument that failed to decode
        // comes back as its RecoverableSerializationException, so callers must check the type.
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }

    /**
     * Sets the argument written after the info object.
     *
     * @param value The argument, usually a Message.
     */
    public void setUserArg(Object value)
    {
        userArg = value;
    }

    /**
     * Sets the info object written as the first argument.
     *
     * @param level The level, such as "status".
     * @param code The code, such as "NetConnection.Connect.Success".
     * @param description The description.
     */
    public void setInfoObj(String level, String code, String description)
    {
        // This replaces the whole info object, dropping any properties added earlier through
        // setInfoProperty.
        infoObj = new ASObject();
        infoObj.put("level", level);
        infoObj.put("code", code);
        infoObj.put("description", description);
    }

    /**
     * Adds a property to the info object, creating the object if it is not set.
     *
     * @param name The property name.
     * @param value The property value.
     */
    public void setInfoProperty(String name, Object value)
    {
        if (infoObj == null)
            infoObj = new ASObject();
        infoObj.put(name, value);
    }

    /**
     * Describes the command for logging.
     *
     * @return The method name, transaction id and argument count.
     */
    @Override
    public String toString()
    {
        return "[TCCommand method=" + methodName + ", trxID=" + trxID + ", numArgs=" + args.size() + "]";
    }
}
