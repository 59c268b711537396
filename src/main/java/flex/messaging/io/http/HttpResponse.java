/*
 * Builds an HTTP response for one request and writes it out in pieces into ByteBuffers supplied by
 * the caller. Callers set the status code, headers and cookies, and may write body bytes through
 * the inner output stream, which keeps them in a ByteBuffer that grows as needed. Calling flush,
 * or closing the stream while bytes are still pending, passes this response to the request's
 * response handler through writeRequested. doWrite is then called with output buffers. The first
 * call marks the response committed and encodes the response line and headers into one buffer.
 * Later calls send whatever did not fit last time, then send the buffered body bytes. One lock
 * object guards the state shared between the threads that build the response and the thread that
 * writes it. Once the committed flag is set, header, status and cookie changes throw
 * IllegalStateException; once the complete flag is set, setBody and stream writes throw it.
 */
package flex.messaging.io.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import flex.messaging.io.http.HttpRequest.Header;

public final class HttpResponse
{
    //--------------------------------------------------------------------------
    //
    //  Constructor
    //
    //--------------------------------------------------------------------------

    public HttpResponse(HttpRequest request)
    {
        // The request must not be null. Its sequence id and response handler are read once here
        // and kept for getSequenceId and the flush paths.
        this.request = request;
        sequenceId = request.getSequenceId();
        httpResponseHandler = request.getHttpResponseHandler();
    }

    //--------------------------------------------------------------------------
    //
    //  Variables
    //
    //--------------------------------------------------------------------------

    private final Object lock = new Object();
    /**
     * Holds the encoded response line and headers between doWrite calls. It is built on the first
     * call, drained over one or more calls, and set back to null once every byte has been copied
     * out.
     */
    private ByteBuffer responseHeaderBuffer;

    //--------------------------------------------------------------------------
    //
    //  HttpResponse Implementation
    //
    //--------------------------------------------------------------------------

    //----------------------------------
    //  body
    //----------------------------------

    private byte[] body;
    
    public byte[] getBody()
    {
        // Never returns null. An unset body gives a new empty array on each call.
        return body != null ? body : new byte[0];
    }

    public void setBody(byte[] value)
    {
        // Rejected once the response is complete. The array is stored as given, not copied.
        if (complete)
            throw new IllegalStateException();

        body = value;
    }

    //----------------------------------
    //  bufferSize
    //----------------------------------

    private int bufferSize = 0;

    public int getBufferSize()
    {
        synchronized (lock)
        {
            // Once the stream exists, this reports the capacity of its body buffer, not the value
            // passed to setBufferSize. That capacity is 0 until the first write and grows with
            // later writes.
            return outputStream != null ? outputStream.getBufferSize() : bufferSize;
        }
    }

    public void setBufferSize(int value)
    {
        // Only sizes of 1 or more are accepted.
        if (value < 1)
            throw new IllegalArgumentException();

        synchronized (lock)
        {
            // The size can only be changed before getOutputStream creates the stream.
            if (outputStream != null)
                throw new IllegalStateException();
            
            bufferSize = value;
        }
    }
    
    //----------------------------------
    //  committed
    //----------------------------------

    private volatile boolean committed;

    /**
     * Becomes true on the first doWrite call. From then on the status code, headers, cookies,
     * reset, flush and getOutputStream all throw IllegalStateException.
     */
    public boolean isCommitted()
    {
        return committed;
    }

    /**
     * Package-private so the writing side can set the flag. doWrite also sets the field directly.
     */
    void setCommitted(boolean value)
    {
        committed = value;
    }
    
    //----------------------------------
    //  complete
    //----------------------------------

    private volatile boolean complete;

    /**
     * Becomes true in two cases: flush runs with no output stream, or a closed stream's buffered
     * body has been fully drained by doBodyContentWrite. After that, setBody and stream writes
     * throw.
     */
    public boolean isComplete()
    {
        return complete;
    }

    void setComplete(boolean value)
    {
        complete = value;
    }
    
    //----------------------------------
    //  cookies
    //----------------------------------

    private ArrayList<Cookie> cookies;

    public void addCookie(Cookie cookie)
    {
        if (committed)
            throw new IllegalStateException();
        
        synchronized (lock)
        {
            // The list is created lazily, so a response with no cookies writes no Set-Cookie line.
            if (cookies == null)
                cookies = new ArrayList<Cookie>();
    
            cookies.add(cookie);
        }
    }
    
    public List<Cookie> getCookies()
    {
        // Also creates the empty list if none exists. The returned view is read-only but tracks
        // the live list, so later addCookie calls show through it.
        if (cookies == null)
            cookies = new ArrayList<Cookie>();
        
        return Collections.unmodifiableList(cookies);
    }    
    
    //----------------------------------
    //  headers
    //----------------------------------

    private ArrayList<Header> headers;

    /**
     * Headers are appended in call order and duplicates are kept. Each one becomes its own line
     * when the headers are encoded.
     */
    public void addHeader(String headerName, String headerValue)
    {
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<Header>();
    
            headers.add(new Header(headerName, headerValue));
        }
    }    
    
    /**
     * The millisecond value is formatted as text by HttpUtils.toHttpDate before it is stored.
     * getDateHeader therefore parses the stored text rather than returning the original number.
     */
    public void addDateHeader(String headerName, long headerValue)
    {
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<Header>();
    
            headers.add(new Header(headerName, HttpUtils.toHttpDate(headerValue)));
        }
    }    
    
    /**
     * Stores the decimal text of the value; for example, 42 is stored as "42".
     */
    public void addIntHeader(String headerName, int headerValue)
    {
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            if (headers == null)
                headers = new ArrayList<Header>();
    
            headers.add(new Header(headerName, Integer.toString(headerValue)));
        }
    }
    
    /**
     * The name match ignores case, and the first matching header in insertion order wins. Returns
     * null when nothing matches or no header was ever added.
     */
    public String getHeader(String name)
    {
        if (headers == null)
            return null;
        
        for (Header header : headers)
        {
            if (header.name.equalsIgnoreCase(name))
                return header.value;
        }
        
        return null;
    }
    
    /**
     * Returns names in insertion order, repeats included, in a new list the caller is free to
     * change.
     */
    public List<String> getHeaderNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        
        if (headers == null)
            return names;
        
        for (Header header : headers)
        {
            names.add(header.name);
        }
        
        return names;
    }

    /**
     * Collects every value whose name matches, ignoring case, in insertion order. Returns an empty
     * list rather than null when nothing matches.
     */
    public List<String> getHeaders(String name)
    {
        ArrayList<String> values = new ArrayList<String>();
        
        if (headers == null)
            return values;
        
        for (Header header : headers)
        {
            if (header.name.equalsIgnoreCase(name))
                values.add(header.value);
        }
        
        return values;
    }

    public long getDateHeader(String name)
    {
        // Passes the first matching value to HttpUtils.parseHttpDate. That value is null when the
        // header is absent.
        return HttpUtils.parseHttpDate(getHeader(name));
    }

    public int getIntHeader(String name)
    {
        String value = getHeader(name);
        // Returns -1 when the header is absent. A value that is not a decimal integer throws
        // NumberFormatException.
        return value != null ? Integer.parseInt(value) : -1;
    }

    //----------------------------------
    //  httpVersion
    //----------------------------------

    /**
     * The HTTP version set for this <code>HttpResponse</code>. The response line
     * itself uses the version of the associated request.
     */
    private String httpVersion;

    public String getHttpVersion()
    {
        return httpVersion;
    }

    public void setHttpVersion(String value)
    {
        // Only these two exact strings are accepted. A null value throws NullPointerException from
        // equals.
        if (!value.equals("HTTP/1.1") &&
            !value.equals("HTTP/1.0"))
            throw new IllegalArgumentException();

        httpVersion = value;
    }
    
    //----------------------------------
    //  OutputStream
    //----------------------------------

    private HttpResponseOutputStream outputStream;

    public OutputStream getOutputStream()
    {
        // Once the response is committed, no handle can be obtained, even if the stream already
        // exists.
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            // Created on the first call; later calls return the same instance.
            if (outputStream == null)
                outputStream = new HttpResponseOutputStream();
    
            return outputStream;
        }
    }

    //----------------------------------
    //  request
    //----------------------------------

    /**
     * The <code>HttpRequest</code> that this <code>HttpResponse</code> is associated with.
     */
    private final HttpRequest request;

    public HttpRequest getRequest()
    {
        return request;
    }

    //----------------------------------
    //  sequenceId
    //----------------------------------

    /**
     * The sequence id of the associated <code>HttpRequest</code>.
     */
    private final long sequenceId;

    /**
     * The sequence id of the associated <code>HttpRequest</code>.
     */
    public long getSequenceId()
    {
        return sequenceId;
    }

    /**
     * Taken from the request. Both flush paths pass this response to its writeRequested method.
     */
    private final HttpResponseHandler httpResponseHandler;

    //----------------------------------
    //  statusCode
    //----------------------------------

    /**
     * The status code for this <code>HttpResponse</code>. Defaults to 200 <code>OK</code>.
     */
    private int statusCode = 200;

    public int getStatusCode()
    {
        // Read under the lock to pair with the locked write in setStatusCode.
        synchronized (lock)
        {
            return statusCode;
        }
    }

    public void setStatusCode(int value)
    {
        if (committed)
            throw new IllegalStateException();
        
        // The byte lookup table also acts as the list of allowed codes: only codes with a
        // precomputed entry pass. For example, 404 passes and 306 fails. Values below 0 or above
        // 505 throw ArrayIndexOutOfBoundsException instead.
        if (HTTP_STATUS_CODES_BYTES_LOOKUP[value] == null)
            throw new IllegalArgumentException();
        
        synchronized (lock)
        {
            this.statusCode = value;
        }
    }

    //--------------------------------------------------------------------------
    //
    //  Methods
    //
    //--------------------------------------------------------------------------

    public void flush() throws IOException
    {
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            // With a body stream, closing it marks it closed, and if bytes are still pending it
            // also calls the handler through the stream's flush. The complete flag is set later,
            // when doBodyContentWrite has drained the buffer.
            if (outputStream != null)
            {
                outputStream.close();
            }
            else
            {
                // With no stream there is no body to send. A Content-Length of 0 is added unless
                // the caller already set one, and the response is complete at once.
                if (getHeader("Content-Length") == null)
                    addIntHeader("Content-Length", 0);
                
                complete = true;
            }
        }
        
        // Runs in both branches, after the lock has been released.
        httpResponseHandler.writeRequested(this);
    }
    
    public void reset()
    {
        // Resetting is only possible before the first doWrite call commits the response.
        if (committed)
            throw new IllegalStateException();

        synchronized (lock)
        {
            // Restores the default 200 status and drops all headers and cookies. The body, the
            // body stream and httpVersion are left as they are.
            statusCode = 200;
            headers = null;
            cookies = null;
        }
    }

    /**
     * Writes the response line, headers and buffered body content to the output.
     *
     * @return true if write complete; otherwise false.
     */
    boolean doWrite(ByteBuffer output)
    {
        // Returns false when output fills before all pending bytes fit. The header bytes wait in
        // responseHeaderBuffer and the body bytes in the stream's buffer, so the next call resumes
        // where this one stopped.
        synchronized (lock)
        {
            // The first call commits the response, which freezes the status, headers and cookies
            // read by the encoding below.
            if (!committed)
                committed = true;
            
            // Headers are encoded once. doneCommitting stops them from being sent again when later
            // calls only drain body bytes.
            if (!doneCommitting)
            {
                if (!doResponseLineAndHeaderWrite(output))
                    return false;
                
                // The header buffer is released only after its last byte has been copied.
                responseHeaderBuffer = null;
                doneCommitting = true;
            }
            
            // Body bytes follow the complete header block. A single call can therefore put the end
            // of the headers and the start of the body into the same output buffer.
            if (outputStream != null)
                return outputStream.doBodyContentWrite(output);
            
            // With no body stream, finishing the headers finishes the write.
            return true;
        }
    }

    /**
     * Works in two passes over the same data. The first pass adds up the exact byte length of the
     * header block; the second encodes it into a buffer of exactly that size. It then copies as
     * much as fits into output and reports whether everything has gone.
     */
    private boolean doResponseLineAndHeaderWrite(ByteBuffer output)
    {
        // Only the first call encodes. Later calls go straight on to draining the kept buffer from
        // its current position.
        if (responseHeaderBuffer == null)
        {
            try
            {
                // Compute the length of the response line.
                int len = 0; // Length of the HTTP response header.
                
                // The response line uses the request's version, not this response's httpVersion.
                // The request's version must be HTTP/1.1 or HTTP/1.0 for the map lookup to return
                // bytes.
                byte[] protocolVersionBytes = HTTP_PROTOCOL_VERSIONS_BYTES_MAP.get(request.getHttpVersion());
                len += protocolVersionBytes.length;
                
                byte[] statusCodeBytes = HTTP_STATUS_CODES_BYTES_LOOKUP[statusCode];
                len += statusCodeBytes.length;
                
                byte[] statusCodeReasonBytes = HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[statusCode];
                len += statusCodeReasonBytes.length;
                
                // Example: HTTP/1.1 200 OK takes 8 + 3 + 2 + 4 = 17 bytes, where the 4 covers two
                // spaces and the CRLF.
                len += 4; // For the two spaces and the crlf of the response line.
                
                // Encode the headers.
                byte[][] headerNameBytes = null;
                byte[][] headerValueBytes = null;
                
                // Each name and value is encoded as ASCII into parallel arrays, so the second pass
                // writes exactly the bytes counted here.
                if (headers != null && !headers.isEmpty())
                {
                    int n = headers.size();
                    headerNameBytes = new byte[n][];
                    headerValueBytes = new byte[n][];
                    int i = 0;
                    
                    for (Header header : headers)
                    {
                        byte[] bytes = header.name.getBytes("ASCII");
                        headerNameBytes[i] = bytes;
                        len += bytes.length;
                        bytes = header.value.getBytes("ASCII");
                        headerValueBytes[i] = bytes;
                        len += bytes.length;
                        i++;
                    }
                    
                    // Each header line adds 4 bytes beyond its name and value: colon, space and
                    // CRLF. Example: Content-Length: 0 takes 14 + 1 + 4 = 19 bytes.
                    len += n * 4; // For colon space and crlf.
                }

                byte[] cookieNameBytes = null;
                byte[][] cookieValueBytes = null;
                
                // All cookies go on a single Set-Cookie line joined by a separator byte, so the
                // header name is counted only once.
                if (cookies != null && !cookies.isEmpty())
                {
                    cookieNameBytes = BYTES_NETSCAPE_0_SET_COOKIE;                    
                    len += cookieNameBytes.length + 2; // For colon space.
                    int n = cookies.size();
                    cookieValueBytes = new byte[n][];

                    for (int i = 0; i < n; i++)
                    {
                        // The text sent for each cookie is whatever its toString returns.
                        String cookieValue = cookies.get(i).toString();

                        byte[] bytes = cookieValue.getBytes("ASCII");
                        cookieValueBytes[i] = bytes;
                        
                        len += bytes.length;
                    }
                    
                    // n cookies need n - 1 separators plus a CRLF. Example: Set-Cookie is 10
                    // bytes, so three 10-byte cookies give 10 + 2 + 30 + 2 + 2 = 46 bytes for the
                    // line.
                    len += (n - 1) + 2; // For the separators between cookies and crlf.
                }
                
                // The blank line that ends the header block.
                len += 2; // For last crlf at the end of the headers

                // The puts below must match the computed length exactly. Writing more than was
                // counted throws BufferOverflowException.
                responseHeaderBuffer = ByteBuffer.allocate(len);

                // Write the response line.
                responseHeaderBuffer.put(protocolVersionBytes);
                responseHeaderBuffer.put((byte)' ');                
                responseHeaderBuffer.put(statusCodeBytes);
                responseHeaderBuffer.put((byte)' ');                
                responseHeaderBuffer.put(statusCodeReasonBytes);
                responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);

                // Write the headers.
                if (headerNameBytes != null)
                {
                    int n = headerNameBytes.length;

                    for (int i = 0; i < n; i++)
                    {
                        responseHeaderBuffer.put(headerNameBytes[i]);
                        responseHeaderBuffer.put(HttpConstants.BYTES_COLON_SPACE);                        
                        responseHeaderBuffer.put(headerValueBytes[i]);                        
                        responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);
                    }
                }

                if (cookieNameBytes != null)
                {
                    responseHeaderBuffer.put(cookieNameBytes);
                    responseHeaderBuffer.put(HttpConstants.BYTES_COLON_SPACE);
                    
                    int n = cookieValueBytes.length;
                    // sentinal is the last index; no separator is written after it.
                    int sentinal = n - 1;
                    
                    for (int i = 0; i < n; i++)
                    {
                        responseHeaderBuffer.put(cookieValueBytes[i]);
                        if (i < sentinal)
                            responseHeaderBuffer.put((byte)';'); // Important! Not ","
                    }
                    
                    responseHeaderBuffer.put(HttpConstants.BYTES_CRLF);
                }

                responseHeaderBuffer.put(HttpConstants.BYTES_CRLF); // Last crlf to signal end of headers

                // The flip switches the buffer from filling to draining, so position 0 up to the
                // limit covers exactly the encoded block.
                responseHeaderBuffer.flip();
            }
            catch (UnsupportedEncodingException ignore)
            {
            }
        }

        // Runs on every call, whether the buffer was just built or kept from an earlier partial
        // write.
        bulkPut(responseHeaderBuffer, output);
        
        // True once every header byte has been copied. When false, the buffer's position marks
        // where the next call resumes.
        return !responseHeaderBuffer.hasRemaining();        
    }

    //--------------------------------------------------------------------------
    //
    //  Logic: Utils
    //
    //--------------------------------------------------------------------------

    private void bulkPut(ByteBuffer src, ByteBuffer dest)
    {
        // When src fits, one bulk put moves all of it. Otherwise only dest.remaining() bytes move
        // and src stops at the first unsent byte. Example: 100 bytes into 30 free slots leaves 70
        // for the next call.
        if (src.remaining() <= dest.remaining())
        {
            dest.put(src);
        }
        else
        {
            // Copy only as many bytes as fit into the destination.
            int n = dest.remaining();
    
            for (int i = 0; i < n; i++)
            {
                dest.put(src.get());
            }
        }
    }
    
    //--------------------------------------------------------------------------
    //
    //  Inner Classes
    //
    //--------------------------------------------------------------------------

    class HttpResponseOutputStream extends OutputStream
    {
        /**
         * Set by close. It is volatile because close reads it without the lock for its early
         * return.
         */
        private volatile boolean closed;
        /**
         * True while bytes are buffered that have not yet been copied to an output buffer. Each
         * write sets it, and each drain recomputes it.
         */
        private boolean needWrite;
        /**
         * Kept in fill mode between calls, with the position marking the end of the pending bytes.
         */
        private ByteBuffer responseBodyBuffer; // The raw response body byte content data buffer.
        
        int getBufferSize()
        {
            // Reports 0 before the first write; after that, the current capacity.
            return responseBodyBuffer != null ? responseBodyBuffer.capacity() : 0;
        }
        
        /**
         * Closing a second time does nothing. The handler is called, outside the lock, only when
         * unsent bytes remain. A stream closed with nothing pending becomes complete on the next
         * doBodyContentWrite call.
         */
        @Override
        public void close() throws IOException
        {
            if (closed) // Return immediately if already closed.
                return;
            
            boolean needFlush = false;
            
            synchronized (lock)
            {
                // needWrite is read and closed is set under the same lock that doBodyContentWrite
                // holds, so a drain running at the same time sees both updated together.
                if (needWrite)
                    needFlush = true;
                
                closed = true;
            }
            
            if (needFlush)
                flush();
        }
        
        /**
         * @return true if done writing; otherwise false.
         */
        public boolean doBodyContentWrite(ByteBuffer output)
        {
            synchronized (lock)
            {
                // A stream closed before any byte was written has nothing to drain, so it finishes
                // at once.
                if (responseBodyBuffer == null && closed)
                    complete = true;

                if (responseBodyBuffer != null)
                {
                    // Flip to read the pending bytes, copy what fits, then compact. Compacting
                    // moves the unsent bytes to the front and returns the buffer to fill mode for
                    // further writes.
                    responseBodyBuffer.flip();
                    
                    bulkPut(responseBodyBuffer, output);
                    
                    // Example: 100 pending bytes with 30 free in output leave 70, so needWrite
                    // stays true and the method returns false.
                    needWrite = responseBodyBuffer.hasRemaining();
                    boolean doneWriting = !needWrite;
                    
                    responseBodyBuffer.compact();

                    // The response is complete only when the stream is closed and nothing is left.
                    // An open stream can keep appending even after a full drain.
                    if (closed && doneWriting)
                        complete = true;

                    return doneWriting;
                }
                
                // An open stream with nothing written yet counts as done for this call.
                return true;
            }
        }

        /**
         * Unlike close, this does not mark the stream closed; it only calls the handler. It throws
         * once the response is complete.
         */
        @Override
        public void flush() throws IOException
        {
            if (complete)
                throw new IllegalStateException();
            
            httpResponseHandler.writeRequested(HttpResponse.this);
        }

        /**
         * Each write method grows the buffer before the put so the put cannot overflow, and each
         * one throws once the response is complete.
         */
        @Override
        public void write(byte[] b) throws IOException
        {
            if (complete)
                throw new IllegalStateException();
            
            synchronized (lock)
            {
                sizeByteBuffer(b.length);
                responseBodyBuffer.put(b);
                needWrite = true;
            }
        }

        /**
         * Space is reserved only for len bytes, taken from b starting at off.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            if (complete)
                throw new IllegalStateException();
            
            synchronized (lock)
            {
                sizeByteBuffer(len);
                responseBodyBuffer.put(b, off, len);
                needWrite = true;
            }
        }

        /**
         * The byte cast keeps only the low 8 bits of b.
         */
        @Override
        public void write(int b) throws IOException
        {
            if (complete)
                throw new IllegalStateException();

            synchronized (lock)
            {
                sizeByteBuffer(1);
                responseBodyBuffer.put((byte)b);
                needWrite = true;
            }
        }

        /**
         * The first allocation is exactly the first write's size. Later growth at least doubles
         * the capacity. Example: capacity 10 with 8 pending and a 5-byte write gives max(20, 13) =
         * 20. The old buffer is flipped and copied, so pending bytes keep their order and the new
         * buffer stays in fill mode.
         */
        private void sizeByteBuffer(int minAdditionalCapacity)
        {
            if (responseBodyBuffer == null)
            {
                responseBodyBuffer = ByteBuffer.allocate(minAdditionalCapacity);
            }
            else if (responseBodyBuffer.remaining() < minAdditionalCapacity)
            {
                ByteBuffer bigger = ByteBuffer.allocate(Math.max(responseBodyBuffer.capacity() * 2, 
                                                        responseBodyBuffer.position() + minAdditionalCapacity));
                
                responseBodyBuffer.flip();
                bigger.put(responseBodyBuffer);
                responseBodyBuffer = bigger;
            }
        }
    }

    /**
     * Whether the response line and headers have been fully written.
     */
    private boolean doneCommitting;
    
    //--------------------------------------------------------------------------
    //
    //  Constants
    //
    //--------------------------------------------------------------------------
    
    private static byte[] BYTES_NETSCAPE_0_SET_COOKIE;
    
    /**
     * Holds only the two accepted versions. The request's version is looked up here when the
     * response line is built.
     */
    private static final HashMap<String, byte[]> HTTP_PROTOCOL_VERSIONS_BYTES_MAP = new HashMap<String, byte[]>();
    /**
     * Indexed directly by status code, so 506 slots cover codes 0 to 505. Unset slots stay null
     * and mark codes that setStatusCode rejects.
     */
    private static final byte[][] HTTP_STATUS_CODES_BYTES_LOOKUP = new byte[506][];
    /**
     * Runs parallel to the status code table: each filled slot holds the reason phrase for the
     * same code.
     */
    private static final byte[][] HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP = new byte[506][];
    
    // Precomputed ASCII encodings of the response line parts for the supported status codes.
    static
    {
        // Every Java platform must support the ASCII charset, so these getBytes calls fill both
        // tables when the class loads.
        try
        {
            BYTES_NETSCAPE_0_SET_COOKIE = "Set-Cookie".getBytes("ASCII");
            
            HTTP_PROTOCOL_VERSIONS_BYTES_MAP.put("HTTP/1.1", "HTTP/1.1".getBytes("ASCII"));
            HTTP_PROTOCOL_VERSIONS_BYTES_MAP.put("HTTP/1.0", "HTTP/1.0".getBytes("ASCII"));

            HTTP_STATUS_CODES_BYTES_LOOKUP[100] = "100".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[101] = "101".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[200] = "200".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[201] = "201".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[202] = "202".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[203] = "203".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[204] = "204".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[205] = "205".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[206] = "206".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[300] = "300".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[301] = "301".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[302] = "302".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[303] = "303".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[304] = "304".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[305] = "305".getBytes("ASCII");
            // 306 is reserved and has no reason code.
            HTTP_STATUS_CODES_BYTES_LOOKUP[307] = "307".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[400] = "400".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[401] = "401".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[402] = "402".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[403] = "403".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[404] = "404".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[405] = "405".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[406] = "406".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[407] = "407".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[408] = "408".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[409] = "409".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[410] = "410".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[411] = "411".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[412] = "412".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[413] = "413".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[414] = "414".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[415] = "415".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[416] = "416".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[417] = "417".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[500] = "500".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[501] = "501".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[502] = "502".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[503] = "503".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[504] = "504".getBytes("ASCII");
            HTTP_STATUS_CODES_BYTES_LOOKUP[505] = "505".getBytes("ASCII");
            
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[100] = "Continue".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[101] = "Switching Protocols".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[200] = "OK".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[201] = "Created".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[202] = "Accepted".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[203] = "Non-Authoritative Information".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[204] = "No Content".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[205] = "Reset Content".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[206] = "Partial Content".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[300] = "Multiple Choices".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[301] = "Moved Permanently".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[302] = "Found".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[303] = "See Other".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[304] = "Not Modified".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[305] = "Use Proxy".getBytes("ASCII");
            // 306 is reserved and has no reason phrase.
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[307] = "Temporary Redirect".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[400] = "Bad Request".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[401] = "Unauthorized".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[402] = "Payment Required".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[403] = "Forbidden".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[404] = "Not Found".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[405] = "Method Not Allowed".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[406] = "Not Acceptable".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[407] = "Proxy Authentication Required".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[408] = "Request Time-out".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[409] = "Conflict".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[410] = "Gone".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[411] = "Length Required".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[412] = "Precondition Failed".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[413] = "Request Entity Too Large".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[414] = "Request-URI Too Large".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[415] = "Unsupported Media Type".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[416] = "Requested range not satisfiable".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[417] = "Expectation Failed".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[500] = "Internal Server Error".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[501] = "Not Implemented".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[502] = "Bad Gateway".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[503] = "Service Unavailable".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[504] = "Gateway Time-out".getBytes("ASCII");
            HTTP_STATUS_CODE_REASON_PHRASE_BYTES_LOOKUP[505] = "HTTP Version not supported".getBytes("ASCII");
        }
        catch (UnsupportedEncodingException ignore)
        {
        }
    }

    // Status Codes: int short-hand fields for the HTTP status codes.
    
    public static final int STATUS_CODE_100_CONTINUE = 100;
    /**
     * These values are meant for setStatusCode. Every value listed here has an entry in both
     * lookup tables, so each one passes the check.
     */
    public static final int STATUS_CODE_101_SWITCHING_PROTOCOLS = 101;
    public static final int STATUS_CODE_200_OK = 200;
    public static final int STATUS_CODE_201_CREATED = 201;
    public static final int STATUS_CODE_202_ACCEPTED = 202;
    public static final int STATUS_CODE_203_NON_AUTHORITATIVE_INFORMATION = 203;
    public static final int STATUS_CODE_204_NO_CONTENT = 204;
    public static final int STATUS_CODE_205_RESET_CONTENT = 205;
    public static final int STATUS_CODE_206_PARTIAL_CONTENT = 206;
    public static final int STATUS_CODE_300_MULTIPLE_CHOICES = 300;
    public static final int STATUS_CODE_301_MOVED_PERMANENTLY = 301;
    public static final int STATUS_CODE_302_FOUND = 302;
    public static final int STATUS_CODE_303_SEE_OTHER = 303;
    public static final int STATUS_CODE_304_NOT_MODIFIED = 304;
    public static final int STATUS_CODE_305_USE_PROXY = 305;
    public static final int STATUS_CODE_306_TEMPORARY_REDIRECT = 307;
    public static final int STATUS_CODE_400_BAD_REQUEST = 400;
    public static final int STATUS_CODE_401_UNAUTHORIZED = 401;
    public static final int STATUS_CODE_403_FORBIDDEN = 403;
    public static final int STATUS_CODE_404_NOT_FOUND = 404;
    public static final int STATUS_CODE_405_METHOD_NOT_ALLOWED = 405;
    public static final int STATUS_CODE_406_NOT_ACCEPTABLE = 406;
    public static final int STATUS_CODE_407_PROXY_AUTHENTICATION_REQUIRED = 407;
    public static final int STATUS_CODE_408_REQUEST_TIMEOUT = 408;
    public static final int STATUS_CODE_409_CONFLICT = 409;
    public static final int STATUS_CODE_410_GONE = 410;
    public static final int STATUS_CODE_411_LENGTH_REQUIRED = 411;
    public static final int STATUS_CODE_412_PRECONDITION_FAILED = 412;
    public static final int STATUS_CODE_413_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int STATUS_CODE_414_REQUEST_URI_TOO_LONG = 414;
    public static final int STATUS_CODE_415_UNSUPPORTED_MEDIA_TYPE = 415;
    public static final int STATUS_CODE_416_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    public static final int STATUS_CODE_417_EXPECTATION_FAILED = 417;
    public static final int STATUS_CODE_500_INTERNAL_SERVER_ERROR = 500;
    public static final int STATUS_CODE_510_NOT_IMPLEMENTED = 501;
    public static final int STATUS_CODE_502_BAD_GATEWAY = 502;
    public static final int STATUS_CODE_503_SERVICE_UNAVAILABLE = 503;
    public static final int STATUS_CODE_504_GATEWAY_TIMEOUT = 504;
    public static final int STATUS_CODE_505_HTTP_VERSION_NOT_SUPPORTED = 505;
}
