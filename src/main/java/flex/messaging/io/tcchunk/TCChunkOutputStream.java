package flex.messaging.io.tcchunk;

import flex.messaging.log.Log;
import flex.messaging.util.Assert;

import java.nio.ByteBuffer;
import java.util.Arrays;

/* ************************************************************************* */
/*           TCChunkOutputStream is used to write out  a                     */
/*           stream of logical messages as chunks                            */
/*           it handles time stamps and chunking and control message arrival */
/* ************************************************************************* */
public class TCChunkOutputStream extends ChunkCommon implements TCMessageProcessor
{
    // head of linked list of contexts
    TCChunkContext fpContexts;
    // the context currently being worked on (NULL if there is none)
    TCChunkContext fpActive;
    // a list of recently sent chunk ids used to determine which context to send next
    byte[] fScheduleHistory;
    // the current index into fScheduleHistory
    int fScheduleIndex;
    // used in weighted priority scheduling
    int fPriorityTotal;

    // TCChunkIOState is used to track the types of output this class generates
    TCChunkIOState fState;
    // used to store the protocol control messages that we send
    TMsgList fpProtocolQueue;
    // used to store user control messages that we send
    TMsgList fpUserCtlMsgQueue;

    boolean fbSentVersionByte;
    int fTimeBasis;
    boolean outputStalled;

    TCChunkOutFlowCtl fAckState;

    public TCChunkOutputStream()
    {
        fpContexts = null;
        fpActive = null;
        fpProtocolQueue = null;
        fpUserCtlMsgQueue = null;
        fbSentVersionByte = false;
        fScheduleHistory = new byte[100];
        fScheduleIndex = 0;
        fPriorityTotal = 0;
        fTimeBasis = 0;
        outputStalled = false;

        fState = new TCChunkIOState();
        fState.fStage = 2;
        fAckState = new TCChunkOutFlowCtl();

        clearSchedule();

        TCChunkContext pProtocolMsgContext = new TCChunkContext();
        pProtocolMsgContext.fChunkStreamId = 2;
        pProtocolMsgContext.setCallbacks(this, this);
        register(pProtocolMsgContext, 1000, 0);
    }

    public void release()
    {
        handleUnregistration();

        Assert.testAssertion(fpContexts.fChunkStreamId == 2);
        Assert.testAssertion(fpContexts.fpNext == null);

        fpContexts.release();
        fpContexts = null;

        reset();
    }

    // called by a TCChunkContext to get a complete logical message
public synchronized TCMessage getMessage(Object context, int priority, int[] pStreamID, long[] pTimeStamp)
    {
        // this is a circular call chain: getMessage->selectContext->getMessage.
        // it's very confusing, but it works
        TCMessage result = null;
        if (fpProtocolQueue != null)
        {
            result = fpProtocolQueue.fpMsg;
            TMsgList kill = fpProtocolQueue;
            fpProtocolQueue = fpProtocolQueue.fpNext;
            kill.release();
            pStreamID[0] = result.getStreamID();
            pTimeStamp[0] = result.getMsgTime();
        }
        if (result == null && fpUserCtlMsgQueue != null)
        {
            result = fpUserCtlMsgQueue.fpMsg;
            TMsgList kill = fpUserCtlMsgQueue;
            fpUserCtlMsgQueue = fpUserCtlMsgQueue.fpNext;
            kill.release();
            pStreamID[0] = result.getStreamID();
            pTimeStamp[0] = result.getMsgTime();
        }

        return result;
    }

    // allows the end point to set when the stream thinks it is. right now this is used to calulate the
    // amount of time between messages in a chunkstream.
    public void setTimeBasis(int timeBasis)
    {
        fTimeBasis = timeBasis;
    }

    // called by endPoint to write messages to the wire, or when the endpoint is intitializing the connection
public synchronized TCMessage writeMessage(boolean[] pbDidWrite, ByteBuffer outbuf)
    {
        boolean writeret;

        pbDidWrite[0] = false;
        int[] pInset = new int[1];
        int[] pBytesNeeded = new int[1];

        if(Log.isDebug())
            Log.getLogger("Protocol.RTMP").debug("" + Thread.currentThread() +" chunk output stream writing message; ack state: "+fAckState.fbState);

        // handshake not finished yet: send the connect ack or the ping echo
        if (fAckState.fbState != 3)
        {
            if (fAckState.fbState == 1)
            {
                pbDidWrite[0] = doConnectAck(outbuf, fAckState.fbVersion);

                if (TINCAN_SERVER)
                {
                    if (fAckState.fbVersion == 3)
                        fAckState.fbState = 2;
                    else
                        fAckState.fbState = 3;
                }
                else
                {
                    fAckState.fbState = 2;
                }
            } else if (fAckState.fbState == 2 && fAckState.fpPingBuffer != null)
            {
                // The ping echo ends at the 1536th byte, so the offset still to send is 1536 minus
                // the bytes left; fuPingSize shrinks on each partial write and the state only
                // advances to 3 once it reaches zero.
                pInset[0] = 1536 - fAckState.fuPingSize;
                pBytesNeeded[0] = fAckState.fuPingSize;
                writeret = write(outbuf, fAckState.fpPingBuffer , pInset, pBytesNeeded, pbDidWrite);
                fAckState.fuPingSize = pBytesNeeded[0];
                if (writeret)
                {
                    fAckState.fpPingBuffer = null;
                    fAckState.fbState = 3;
                }
            }
            return null;
        }

        TCMessage retval = null;
        if (fpActive == null)
        {
            boolean[] bNewMsg =
                {   false};
            // no active context, select a new context
            fpActive = selectContext(bNewMsg);
            // we have selected a context to work on, write the header
            if (fpActive != null)
            {
                fState.fBytesNeeded = 0;
                fState.fInset = 0;
                // only the lower 32 bits of the delta are used
                int msgDelta = (int) (fpActive.fOutMsgTime - fpActive.fMsgTime);
                Assert.testAssertion(fpActive.fChunkStreamId >= 2 && fpActive.fChunkStreamId < 65600);

                // Chunk stream ids below 64 fit in the first byte's low six bits; 64 to 319 use a
                // marker of 0 plus one byte holding id minus 64, e.g. id 100 is written as 0, 36.
                if (fpActive.fChunkStreamId < 64)
                {
                    fState.fControlData[0] = (byte) fpActive.fChunkStreamId;
                    fState.fBytesNeeded = 1;
                } else if (fpActive.fChunkStreamId < 320)
                {
                    fState.fControlData[0] = 0;
                    fState.fControlData[1] = (byte) (fpActive.fChunkStreamId - 64);
                    fState.fBytesNeeded = 2;
                } else
                {
                    // Ids from 320 up use marker 1 plus id minus 64 as a little-endian pair, e.g.
                    // id 400 gives 336, written as 80, 1; the assertion above caps ids below
                    // 65600, which keeps the pair within 16 bits.
                    fState.fControlData[0] = (byte) 1;
                    fState.fControlData[1] = (byte) ((fpActive.fChunkStreamId - 64) % 256);
                    fState.fControlData[2] = (byte) ((fpActive.fChunkStreamId - 64) / 256);
                    fState.fBytesNeeded = 3;
                }

                fState.fStage = 2;
                // compute chunk stream header compression
                boolean bDone = false;
                if (bNewMsg[0] == true)
                {
                    fpActive.fMsgInset = 0;
                    boolean bNewMsgStreamId = fpActive.getMsgStreamId() != fpActive.fOutStreamId;
                    // A full header is required when the message stream changes, when this context
                    // has never finished a message (fMsgTime still 0), or when the delta went
                    // negative; otherwise the previous header fields can be reused.
                    if (bNewMsgStreamId || fpActive.fMsgTime == 0 || msgDelta < 0)
                    {
                        fState.fControlData[0] |= 0; // no header compression
                        fpActive.setMsgTypeId(fpActive.fpMsg.getMsgID());
                        fpActive.setMsgStreamId(fpActive.fOutStreamId);
                        fpActive.setMsgLen(fpActive.fpMsg.getMsgLen());
                        fpActive.setMsgDelta((int) fpActive.fOutMsgTime);
                        bDone = true;
                    } else
                    {
                        // A changed length or type needs the 0x40 header form; a changed delta
                        // alone needs 0x80; when nothing differs, or when this is a continuation
                        // chunk of a message already started, 0xC0 sends no header fields at all.
                        if (fpActive.getMsgLen() != fpActive.fpMsg.getMsgLen() || fpActive.getMsgTypeId() != fpActive.fpMsg.getMsgID())
                        {
                            fState.fControlData[0] |= 0x40;
                            fpActive.setMsgTypeId(fpActive.fpMsg.getMsgID());
                            fpActive.setMsgLen(fpActive.fpMsg.getMsgLen());
                            fpActive.setMsgDelta(msgDelta);
                            bDone = true;
                        } else if (fpActive.getMsgDelta() != msgDelta)
                        {
                            fState.fControlData[0] |= 0x80;
                            fpActive.setMsgDelta(msgDelta);
                            bDone = true;
                        }
                    }
                }
                if (bDone == false)
                {
                    fState.fControlData[0] |= 0xC0;
                }

            }
        }
        // at this point fpActive can only be NULL if no context had a message to send
        if (fpActive != null && fState.fStage == 2)
        {
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            writeret = write(outbuf, fState.fControlData, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];
            if (writeret)
            {
                fState.fStage = 3;
                fState.fInset = 0;
                // The header size is chosen from the two top bits just written, so the header
                // stage must follow the basic header stage and cannot be computed earlier.
                fState.fBytesNeeded = fpActive.getHeaderSize(fState.fControlData[0] & 0xC0);
            }
        }

        if (fpActive != null && fState.fStage == 3)
        {
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            writeret = write(

            outbuf, fpActive.fHeader, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];
            if (writeret)
            {
                fState.fStage = 4;
                fState.fInset = 0;
                fState.fBytesNeeded = fpActive.hasExtendedTimestamp() ? 4 : 0;
            }
        }

        if (fpActive != null && fState.fStage == 4)
        {
            pInset[0] = fState.fInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            writeret = write(outbuf, fpActive.fExtendedTimestamp, pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0];
            if (writeret)
            {
                fState.fStage = 5;

                int messageBytesLeft = fpActive.getMsgLen() - fpActive.fMsgInset;
                // Each chunk carries at most fMaxChunkSize payload bytes, e.g. a 300 byte message
                // with a 128 byte chunk size goes out as 128, 128 and 44.
                fState.fBytesNeeded = coreMin(fState.fMaxChunkSize,messageBytesLeft);
                fState.fInset = 0;
            }
        }

        if (fpActive != null && fState.fStage == 5)
        {
            // fState.fInset counts bytes within the current chunk while fMsgInset counts bytes
            // already sent for the whole message, so the buffer offset is their sum and is split
            // back out after the write.
            pInset[0] = fState.fInset + fpActive.fMsgInset;
            pBytesNeeded[0] = fState.fBytesNeeded;
            writeret = write(outbuf, fpActive.fpMsg.getMsgBuffer(), pInset, pBytesNeeded, pbDidWrite);
            fState.fBytesNeeded = pBytesNeeded[0];
            fState.fInset = pInset[0] - fpActive.fMsgInset;
            if (writeret)
            {
                // Only when a whole chunk is written does the message offset advance and fpActive
                // clear, so every chunk boundary goes back through selectContext and lets another
                // context interleave.
                fpActive.fMsgInset += fState.fInset;
                // cleanly completed a message, use a callback to notify the context
                if (fpActive.fMsgInset == fpActive.getMsgLen())
                {
                    // The finished message's time becomes the base for the next delta on this
                    // chunk stream.
                    fpActive.fMsgTime = fpActive.fOutMsgTime;
                    if (fpActive.fChunkStreamId == 2)
                    {
                        // Protocol messages on chunk stream 2 take effect locally only after they
                        // are fully written, so a chunk size change applies to chunks that follow
                        // the message announcing it.
                        applyProtocolMsg(fpActive.fpMsg);
                    }
                    else
                    {
                        retval = fpActive.fpMsg;
                    }
                    fpActive.fpMsg = null;
                }
                else if(fpActive.fpMsg.getMsgSlot() == 0)
                {
                    // A slot 0 message that still has data left raises the chunk size toward its
                    // length, capped at 1024; the new size is queued as a protocol message and
                    // only takes effect once that is sent.
                    int newMaxChunkSize = coreMin(fpActive.fpMsg.getMsgLen(), 1024);
                    if(fState.fMaxChunkSize < newMaxChunkSize)
                    {
                        setMaxChunkSize(newMaxChunkSize);
                    }
                }

                fpActive = null;
            }
        }

        return retval;
    }

    // resets state back to IDLE
    public synchronized void reset()
    {
        fpActive = null;
        fpProtocolQueue = null;
        fpUserCtlMsgQueue = null;
        clearSchedule();
    }

    // called by an end point to add a new context
    public synchronized void register(TCChunkContext pChunkContext, int priority, int iQueueID)
    {
        pChunkContext.fQueueID = iQueueID;
        pChunkContext.fPriority = priority;
        if (pChunkContext.fChunkStreamId != 2)
        {
            int chunkStreamId = 3;
            if (fpContexts == null)
            {
                fpContexts = pChunkContext;
            } else
            {
                // find an open chunk stream id
                TCChunkContext i = fpContexts;
                TCChunkContext pi = fpContexts;
                // The list is kept sorted by chunk stream id, and this walks to the first gap at
                // or above 3, e.g. with ids 3, 4 and 6 the new context gets 5 and is linked
                // between 4 and 6.
                while (i != null && i.fChunkStreamId <= chunkStreamId)
                {
                    chunkStreamId = i.fChunkStreamId + 1;
                    pi = i;
                    i = i.fpNext;
                }

                pChunkContext.fChunkStreamId = chunkStreamId;
                pChunkContext.fpNext = i;
                pi.fpNext = pChunkContext;
            }
        } else
        {
            // The protocol context is always placed at the head so release() can expect it to be
            // the only one left.
            pChunkContext.fpNext = fpContexts;
            fpContexts = pChunkContext;
        }
        // whenever we add or remove a stream we have to reset the scheduler
        clearSchedule();
        // fPriorityTotal is the sum of all registered priorities and is what scheduleStatus weighs
        // each context against; unregistration subtracts it back.
        fPriorityTotal += pChunkContext.fPriority;
    }

    public synchronized void unregister(TCChunkContext pChunkContext)
    {
        // Removal is deferred: the context is only unlinked on the next selectContext or release,
        // inside the writer's lock.
        pChunkContext.fbUnregister = true;
    }

    // protocol message stuff
    public void setMaxChunkSize(int maxChunkSize)
    {
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(1);
        // must flip endian
        byte[] data = new byte[4];
        // The chunk size is sent as four bytes, most significant first.
        data[0] = (byte)(maxChunkSize >> 24);
        data[1] = (byte)(maxChunkSize >> 16);
        data[2] = (byte)(maxChunkSize >> 8);
        data[3] = (byte)(maxChunkSize);
        pMsg.write(data);
        queueProtocolMsg(pMsg);
    }

    // add a user control message to the queue
   public void sendUserCtrlMsg(byte[] pBytes, int iSize)
    {
        TCMessage pMsg = new TCMessage();
        pMsg.setMsgID(4);
        pMsg.write(pBytes, iSize);
        queueUserCtlMsg(pMsg);
    }

    public boolean handleFlowControlEvent(int iEvent, Object pArg1, Object pArg2, TCWriteRequest writeRequest)
    {
        switch (iEvent)
        {
        case 1: ((TCMessage)pArg1).setMsgID(3);
                queueProtocolMsg((TCMessage)pArg1);
                fAckState.fboolSendAck = true;
                clearOutputStalled(writeRequest);
                return true;
        case 2: handleWinAckRecv(((TCMessage)pArg1).getMsgBuffer(), writeRequest);
                return true;
        case 6: return handleConnectReq(((byte[])pArg1)[0]);
        case 7: return handleConnectAck((byte[])pArg1, (Long)pArg2);
        case 8: return handleConnectAckRecv((byte[])pArg1);
        case 9:
            byte[] msgBuffer = ((TCMessage)pArg1).getMsgBuffer();
            // The payload holds a four-byte bandwidth followed by a one-byte limit type.
            int uNewBW = get4ByteInt(msgBuffer, 0);
            short uType = msgBuffer[4];
            return setBWLimit(uNewBW, 0, uType);
        case 10:
            fAckState.fuDownStrmBW = (int)(long)((Long)pArg1);
            return true;
        }

        return false;
    }

    private boolean handleWinAckRecv(byte[] msgBuffer, TCWriteRequest writeRequest)
    {
        long uTime = GETTIME();
        synchronized (this)
        {
            long uLastSeq = fAckState.fuLastAckSeq;
            // Bytes sent since the last acknowledgement window began, used to work out how far the
            // sender overshot the window rate.
            long lBytesSent = (fAckState.fuOutSeq - fAckState.fuLastWinStart);
            fAckState.fuLastWinStart = fAckState.fuOutSeq;
            fAckState.fuLastAckSeq = get4ByteInt(msgBuffer, 0);
            // An acknowledged sequence lower than the previous one is treated as the peer's
            // counter wrapping, so the outgoing count is rebased and the limit zeroed.
            if (fAckState.fuLastAckSeq < uLastSeq)
            {

                fAckState.fuOutSeq= fAckState.fuOutSeq - uLastSeq;
                fAckState.fuWinLimit = 0;
            }
            long uRange = (fAckState.fuAckWindow - (fAckState.fuOutSeq - fAckState.fuLastAckSeq));
            long uTimeDiff = uTime - fAckState.fuWindowStart;
            fAckState.fuWindowStart = uTime;
            // Bytes the window allows over the elapsed time, e.g. a 250000 window over 2000 ms
            // allows 500000; only sending beyond that counts as excess.
            long uExcess = (fAckState.fuAckWindow * uTimeDiff) / 1000;
            if (lBytesSent <= uExcess)
            {
                uExcess = 0;
            }
            else
            {
                uExcess = lBytesSent - uExcess;
            }
            if (uRange < 0)
            {
                fAckState.fuWinLimit = 0;
            } else
            {
                // The new limit is the larger of the window minus the excess and the
                // unacknowledged room minus half the window plus one, then made absolute by adding
                // the current outgoing sequence.
                fAckState.fuWinLimit = coreMax((fAckState.fuAckWindow - uExcess), uRange - (fAckState.fuAckWindow >> 1) + 1);
            }
            fAckState.fuWinLimit += fAckState.fuOutSeq;
        }
        clearOutputStalled(writeRequest);
        return true;
    }

    public boolean setBWLimit(long uUpBytes, long uDownBytes, short uType)
    {
        if (uUpBytes > 0)
        {
            // Any positive bandwidth is raised to at least 1000 bytes.
            uUpBytes = coreMax(1000, uUpBytes);
            synchronized (this)
            {
                int uOldWindow = fAckState.fuAckWindow;

                // types 0 (hard) and 1 (soft) set a user limit
                if (uType == 0 || uType == 1)
                {
                    fAckState.fuUserUpBWLimit = (int) uUpBytes;
                    fAckState.fbOverRide = (uType == 0);
                    if (fAckState.fbOverRide)
                        fAckState.fuAckWindow = (int) uUpBytes;
                    else if (fAckState.fuAckWindow > uUpBytes)
                        fAckState.fuAckWindow = (int) uUpBytes;
                } else if (fAckState.fbOverRide && fAckState.fuAckWindow != uUpBytes)
                {
                    fAckState.fuAckWindow = (int) uUpBytes;
                }

                if (uOldWindow != fAckState.fuAckWindow)
                {
                    // A changed window widens the send limit by the new window and tells the peer
                    // its new size.
                    fAckState.fuWinLimit += fAckState.fuAckWindow;
                    setPeerWindow(fAckState.fuAckWindow);
                }
            }
        }
        if (uDownBytes > 0)
        {
            uDownBytes = coreMax(1000, uDownBytes);
            TCMessage pMsg = new TCMessage();
            byte[] data = new byte[5];
            data[0] = (byte)(uDownBytes >> 24);
            data[1] = (byte)(uDownBytes >> 16);
            data[2] = (byte)(uDownBytes >> 8);
            data[3] = (byte)(uDownBytes);
            data[4] = (byte)uType;
            pMsg.write(data, 5);
            pMsg.setMsgID(6);
            queueProtocolMsg(pMsg);
        }
        return true;
    }

    public int getMeasuredBW()
    {
        return fAckState.fuMeasuredBW; // bytes per second
    }

    public int getUpStrmBW()
    {
        return fAckState.fuAckWindow; // bytes per second
    }

    public int getDownStrmBW()
    {
        return fAckState.fuDownStrmBW; // bytes per second
    }

    public int getLatency()
    {
        return fAckState.fuUpRTT >> 1; // 1/2 round trip time == latency, return millseconds
    }

    public synchronized void setDefBandwidth(long uUpBytes, long uDownBytes)
    {
        if (uUpBytes > 1000)
            fAckState.fuDefUpBW = (int) uUpBytes;
        if (uDownBytes > 1000)
            fAckState.fuDefDownBW = (int) uDownBytes;
        fAckState.fuDownStrmBW = fAckState.fuDefDownBW;
        // Type 2 is used here so the defaults do not replace a user limit.
        setBWLimit(fAckState.fuDefUpBW, fAckState.fuDefDownBW, (short) 2);
    }

synchronized public boolean setClientMode()
    {
        fAckState.fbClientMode = true;
        fAckState.fbState = 1;
        return true;
    }

    public boolean waitingForClient()
    {
        return fAckState.fbState == 0;
    }

    // ******************** private methods ******************

    // pbNewMsg is only set to true if we called getNextMessage successfully
    private TCChunkContext selectContext(boolean[] pbNewMsg)
    {
        TCChunkContext result = null;
        pbNewMsg[0] = false;
        // weighted priority queuing
        if (fpContexts != null)
        {
            // clean up any unregisterd channels
            handleUnregistration();

            // clear the empty flag out of all the contexts
            for (TCChunkContext i = fpContexts; i != null; i = i.fpNext)
            {
                i.fbEmpty = false;
            }
            // we try to get a message and if we can't we loop again and try
            // the next context. We stop looping if on our
            // loop we don't select a context but one did 'say' there was a
            // message to send (see how fbEmpty is used in this loop)
            while (result == null)
            {
                for (TCChunkContext i = fpContexts; i != null; i = i.fpNext)
                {
                    // The context with the lowest schedule status among those not yet found empty
                    // wins; ties keep the earlier context in the list.
                    if (i.fbEmpty == false && (result == null || i.scheduleStatus(fPriorityTotal) < result.scheduleStatus(fPriorityTotal)))
                    {
                        result = i;
                    }
                }

                // either we will get a context back, or it will be NULL and we're done
                if (result == null)
                {
                    return result;
                }

                // otherwise we now know a context has pending data routine is to try to get a message
                if (result.fpMsg == null)
                {
                    result.fpMsg = result.getNextMessage();
                    if (result.fpMsg != null)
                    { // be sure to change pbNewMsg
                        pbNewMsg[0] = true;

                        // Message times are made relative to the stream's time basis when the
                        // message is first taken.
                        result.fOutMsgTime = (result.fOutMsgTime - fTimeBasis);
                    }
                }
                // Marking the context empty and looping lets the next best context try, and the
                // loop ends when every context has been found empty.
                if (result.fpMsg == null)
                { // context does not have a message to send (right now)
                    result.fbEmpty = true;
                    result = null;
                } else
                {
                    // we successfully got a message to send
                    result.fCount++;
                    // remove the first history item and push the new one on the list
                    for (TCChunkContext i = fpContexts; i != null; i = i.fpNext)
                    {
                        // The history is a ring of the last 100 picks; the oldest entry's count is
                        // dropped before the new pick overwrites it, so fCount tracks picks in
                        // that window. Zero entries match no context because ids start at 2.
                        if (i.fChunkStreamId == fScheduleHistory[fScheduleIndex])
                        {
                            i.fCount--;
                            break;
                        }
                    }
                    Assert.testAssertion(result.fChunkStreamId != 0);
                    // Ids are stored as a byte, so an id above 255 is truncated in the history.
                    fScheduleHistory[fScheduleIndex] = (byte) result.fChunkStreamId;
                    fScheduleIndex++;
                    fScheduleIndex %= 100;
                }
            }
        }
        return result;
    }

    // clear the schedule history; faster to just set all counts to 0 than
    // clear the history list and then rebuild it and the stats
    private void clearSchedule()
    {
        TCChunkContext i = fpContexts;
        while (i != null)
        {
            i.fCount = 0;
            i = i.fpNext;
        } // while
        // Zeroed entries never match a context, so a cleared history decrements nothing until it
        // is refilled.
        Arrays.fill(fScheduleHistory, (byte)0);
        fScheduleIndex = 0;
    }

private boolean write(ByteBuffer outbuf, byte[] buffer, int[] pInset, int[] pBytesNeeded, boolean[] pbDidWrite)
    {
        if (pBytesNeeded[0] != 0)
        {
            int bytesWritten = doWrite(outbuf , buffer , pInset[0] , pBytesNeeded[0]);
            pInset[0] += bytesWritten ;
            pBytesNeeded[0] -= bytesWritten ;
            pbDidWrite[0] = true;
            // Every byte written, including handshake bytes, advances the outgoing sequence used
            // for acknowledgement windows.
            fAckState.fuOutSeq += bytesWritten ;
        }

        return (pBytesNeeded[0] == 0);
    }

    private int doWrite(ByteBuffer outbuf, byte[] buffer, int offset, int length)
    {
         // Writes only as much as fits in the remaining space of outbuf; the caller keeps the rest
         // and resumes later.
         int nbytes = ChunkCommon.coreMin(outbuf.limit() - outbuf.position(), length);
         if(Log.isDebug())
            Log.getLogger("Protocol.RTMP").debug("" + Thread.currentThread() + " chunk output stream putting "+nbytes+" bytes.");
        outbuf.put(buffer, offset, nbytes);
        return nbytes;
    }

    // appends a protocol message to the protocol queue
    private synchronized void queueProtocolMsg(TCMessage pMsg)
    {
        if (fpProtocolQueue == null)
            fpProtocolQueue = new TMsgList(pMsg);
        else
        {
            TMsgList pCur = fpProtocolQueue;
            // Messages are appended at the tail so protocol messages go out in the order they were
            // queued.
            for (TMsgList pNext = fpProtocolQueue; pNext != null; pNext = pNext.fpNext)
            {
                pCur = pNext;
            }
            pCur.fpNext = new TMsgList(pMsg);
        }
    }
    // persists a user control message
    // TODO this isn't really different than queueProtocolMsg(), maybe we can merge them?
    private synchronized void queueUserCtlMsg(TCMessage pMsg)
    {


        if (fpUserCtlMsgQueue == null)
            fpUserCtlMsgQueue = new TMsgList(pMsg);
        else
        {
            TMsgList pCur = fpUserCtlMsgQueue;
            for (TMsgList pNext = fpUserCtlMsgQueue; pNext != null; pNext = pNext.fpNext)
            {
                pCur = pNext;
            }
            pCur.fpNext = new TMsgList(pMsg);
        }
    }

    private void applyProtocolMsg(TCMessage pMsg)
    {
        switch (pMsg.getMsgID())
        {
        case 1:
        {
            byte[] msgBuffer = pMsg.getMsgBuffer();
            // The chunk size change is applied here, after the message carrying it has been fully
            // written.
            fState.fMaxChunkSize = get4ByteInt(msgBuffer, 0);
            break;
        }

        case 2:
        case 4:
        case 5:
        case 6:
        {
                      /* ignore these */
        }
        break;
        case 3:
            // A message id 3 written out means the pending acknowledgement has been sent.
            fAckState.fboolSendAck = false;
        break;

        default:
            Assert.testAssertion(false);
            /* control code not found */

        }
    }

    private void handleUnregistration()
    {
        boolean bDidUnregister = false;
        TCChunkContext prev = null;
        TCChunkContext i = fpContexts;
        while (i != null)
        {
            // clean up any contexts who have pending unregistartions, flush
            // first so that message data does not hang around
            if (i.fbUnregister)
            {
                // flush the message which is currently being sent if there
                // is one
                if (i.fpMsg != null)
                {
                    TCMessage pMsg = new TCMessage();
                    pMsg.setMsgID(2);
                    // must flip endian
                    byte[] data = new byte[4];
                    data[0] = (byte)(i.fChunkStreamId >> 24);
                    data[1] = (byte)(i.fChunkStreamId >> 16);
                    data[2] = (byte)(i.fChunkStreamId >> 8);
                    data[3] = (byte)(i.fChunkStreamId);
                    pMsg.write(data);
                    queueProtocolMsg(pMsg);
                }
                {
                    TCChunkContext kill = i;
                    fPriorityTotal -= kill.fPriority;
                    bDidUnregister = true;
                    i = i.fpNext;
                    kill.release();
                    // Removing the head clears the whole list.
                    if (kill == fpContexts)
                    {
                        fpContexts = null;
                    }
                    else if (prev != null)
                    {
                        // unlink the removed context from the list
                        prev.fpNext = i;
                    }
                } // scop block
            } else
            {
                prev = i;
                i = i.fpNext;
            }
        } // while

        if (bDidUnregister)
        {
            clearSchedule();
        }
    }

    private boolean doConnectAck(ByteBuffer outbuf, byte fbVersion)
    {
        if (!fbSentVersionByte)
        {

            byte[] versionByte =
            {
                fbVersion
            };
            int[] pInset =
            {
                0
            };
            int[] pBytesNeeded =
            {
                1
            };
            boolean[] bDidWrite =
            {
                false
            };

            // A single version byte is expected to fit; if it does not, nothing more is sent this
            // call.
            fbSentVersionByte = write(outbuf, versionByte, pInset, pBytesNeeded, bDidWrite);
            Assert.testAssertion(fbSentVersionByte);

            if (!fbSentVersionByte)
            {
                return false;
            }

            // From version 3, a 1536 byte block follows: four bytes of the current time, four zero
            // bytes, then filler where each even position derives from the one before.
            if (fbVersion >= 3)
            {
                byte[] data = new byte[1536];
                long uTime = GETTIME();
                data[0] = (byte)(uTime >> 24);
                data[1] = (byte)(uTime >> 16);
                data[2] = (byte)(uTime >> 8);
                data[3] = (byte)(uTime);
                data[7] = (byte)0;
                data[6] = (byte)0;
                data[5] = (byte)0;
                data[4] = (byte)0;
                byte lastVal = data[3];
                for (int i = 8; i < data.length; i+=2)
                {
                    data[i] = (byte)((lastVal * 12111221 + 1) % 256);
                    lastVal = data[i];
                }

                pInset[0] = 0;
                pBytesNeeded[0] = data.length;
                // This block has no resume offset, so it is only sent in full when outbuf has room
                // for it in one call.
                fbSentVersionByte = write(outbuf, data, pInset, pBytesNeeded, bDidWrite);
                if (fbSentVersionByte == false)
                    return false;
            }
        }
        return fbSentVersionByte;
    }

    private void setPeerWindow(int uSize)
    {
        TCMessage pMsg = new TCMessage();
        byte[] data = new byte[4];
        data[0] = (byte)(uSize >> 24);
        data[1] = (byte)(uSize >> 16);
        data[2] = (byte)(uSize >> 8);
        data[3] = (byte)(uSize);
        pMsg.write(data, 4);
        pMsg.setMsgID(5);
        queueProtocolMsg(pMsg);
    }

    private boolean handleConnectReq(byte bVersion)
    {
        if (!TINCAN_SERVER)
        {
            if (bVersion < 3)
                return false;
            else
                return true;
        } else
        {
            synchronized (this)
            {
                if (!fAckState.fbClientMode)
                {
                    fAckState.fbVersion = bVersion;
                    fAckState.fbState = 1;
                } else if (bVersion < 3)
                {
                    return false;
                }
                return true;
            }
        }
    }

    private synchronized boolean handleConnectAck(byte[] pAckData, long uReadTime)
    {
        // The echoed block is a copy of the peer's 1536 bytes with bytes 4 to 7 replaced by the
        // time it was read.
        fAckState.fpPingBuffer = new byte[1536];
        System.arraycopy(pAckData, 0, fAckState.fpPingBuffer, 0, 1536);
        fAckState.fpPingBuffer[4] = (byte)(uReadTime >> 24);
        fAckState.fpPingBuffer[5] = (byte)(uReadTime >> 16);
        fAckState.fpPingBuffer[6] = (byte)(uReadTime >> 8);
        fAckState.fpPingBuffer[7] = (byte)(uReadTime);
        return true;
    }

    private boolean handleConnectAckRecv(byte[] pAckData)
    {
        byte[] pVal = pAckData;
        long u1 = S2U(get4ByteInt(pVal[0], pVal[1], pVal[2], pVal[3]));
        long u2 = S2U(get4ByteInt(pVal[4], pVal[5], pVal[6], pVal[7]));
        long u3 = GETTIME();

        synchronized (this)
        {
            // Round trip is now minus the peer's timestamp minus its elapsed time.
            fAckState.fuUpRTT = (int) (u3 - u1 - u2);
            long uRate = 128000000;
            if (u2 > 0)
            {
                // Bandwidth is estimated from 1536 bytes over u2 milliseconds, e.g. u2 of 12 gives
                // 128000 bytes per second; a zero u2 keeps the 128000000 default.
                uRate = (int) ((1536.0 / u2) * 1000.0);
            }
            // The estimate is raised by a quarter of the round trip times the rate per
            // millisecond, and never drops below 1000.
            fAckState.fuMeasuredBW = (int) (uRate + (uRate / 1000) * (fAckState.fuUpRTT >> 2));
            fAckState.fuMeasuredBW = coreMax(1000, fAckState.fuMeasuredBW);
            if (TINCAN_SERVER)
            {
                setBWLimit((fAckState.fuMeasuredBW > fAckState.fuDefUpBW) ? fAckState.fuMeasuredBW : fAckState.fuDefUpBW, fAckState.fuDefDownBW, (short) 2);
        }
        }
        return true;
    }

    public boolean pendingData()
    {
        boolean scheduleContextWrite = false;
        // if we have a context and a msg we can write, but the msg isn't in the outgoing buffer yet,
        // we can't schedule a write, we need to call write() to try to fill the buffer
        if (fpActive == null && fpProtocolQueue == null)
        {
            // get the active context
            TCChunkContext contextNeedingWrite = null;
            TCChunkContext i = fpContexts;
            while (i != null)
            {
                if (i.fbEmpty == false && (contextNeedingWrite == null || i.scheduleStatus(fPriorityTotal) < contextNeedingWrite.scheduleStatus(fPriorityTotal)))
                {
                    contextNeedingWrite = i;
                }
                i = i.fpNext;
            }

            if (contextNeedingWrite != null && contextNeedingWrite.fpMsg != null)
            {
                scheduleContextWrite = true;
            }
        }

        // either the context has a message that still needs data, or we there are protocol messages that need writing
        return scheduleContextWrite || fpActive != null || fpProtocolQueue != null;
    }

    public boolean outputStalled()
    {
        return outputStalled;
    }

    private void clearOutputStalled(TCWriteRequest writeRequest)
    {
        outputStalled = false;
        writeRequest.setShouldScheduleWrite(true);
    }

}
