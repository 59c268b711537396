package flex.messaging.io.http;

import flex.messaging.io.AbstractRequestParser;
import flex.messaging.log.Log;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Incrementally parses HTTP requests from the input buffer, returning one complete request at a time.
 */
public class HttpRequestParser extends AbstractRequestParser
{

    private static final int NEW_REQUEST_STATE = 0;
    private static final int REQUEST_LINE_STATE = 1;
    private static final int HEADERS_STATE = 2;
    private static final int BODY_STATE = 3;
    private static final int END_STATE = 4;

    private HttpRequest request;
    private final HttpResponseHandler httpResponseHandler;

    /**
     * By default if an <code>AsyncHttpRequestBodyProcessor</code> is not connected to the client
     * it is up to the <code>HttpRequestParser</code> to manage the body for the request.
     */
    private boolean useDefaultBodyParsing;
    private AsyncHttpRequestBodyProcessor asyncHttpRequestBodyProcessor;
    private final AsyncHttpRequestBodyProcessorFactory asyncRequestBodyProcessorFactory;

    private int state;
    private int parseIndex;
    private int lineStartIndex;
    private long requestCounter;
    private HttpHeader currentHeader;
    private int bodyLength;
    private byte[] body;
    private int bodyBytesRead;
    private final int maxRequestLineSize;
    private int maxRequestBodySize;
    private final InetSocketAddress localSocketAddress;

    /**
     * @param maxRequestLineSize Maximum request line size. 414 error will be returned if this is exceeded.
     * @param maxRequestBodySize Maximum request body size. 413 error will be returned if this is exceeded.
     * @param httpResponseHandler handler passed to each new request.
     * @param asyncRequestBodyProcessorFactory If an <code>AsyncHttpRequestBodyProcessor</code> is created the request 
     *                                         body will not automatically be set within the request, instead the
     *                                         body processor will read it from the buffer.
     */
    public HttpRequestParser(int maxRequestLineSize, int maxRequestBodySize, HttpResponseHandler httpResponseHandler,
             InetSocketAddress localSocketAddress, AsyncHttpRequestBodyProcessorFactory asyncRequestBodyProcessorFactory)
    {
        super();
        this.maxRequestLineSize = maxRequestLineSize;
        this.maxRequestBodySize = maxRequestBodySize;
        this.httpResponseHandler = httpResponseHandler;
        this.localSocketAddress = localSocketAddress;
        this.asyncRequestBodyProcessorFactory = asyncRequestBodyProcessorFactory;
    }
    

    public HttpRequest getCurrentHttpRequest()
    {
        return request;
    }

    public HttpRequest parse() throws HttpException
    {
        // No buffer to parse.
        if (buffer == null)
            return null;

        // The buffer is in fill mode: position marks the end of received bytes, and parseIndex
        // walks up to it. Returning null means more bytes are needed, and the next call resumes in
        // the saved state.
        int limit = buffer.position();

        while (parseIndex < limit)
        {
            try
            {
                // Start a new message.
                if (state == NEW_REQUEST_STATE)
                {
                    request = new HttpRequest(requestCounter++, httpResponseHandler, localSocketAddress);
                    state = REQUEST_LINE_STATE;
                }

                if (state == REQUEST_LINE_STATE)
                {
                    if (!parseRequestLine())
                        return null;
                    state = HEADERS_STATE;
                }

                if (state == HEADERS_STATE)
                {
                    if (!parseHeaders())
                        return null;

                    // Check for a body.
                    String value = request.getHeader("Content-Length");
                    // Only a Content-Length request can carry a body; a request with neither
                    // Content-Length nor Transfer-Encoding is treated as bodyless and completes at
                    // once.
                    if (value != null)
                    {
                        // We found the body count.
                        try
                        {
                            bodyLength = Integer.parseInt(value);
                            if (bodyLength < 0)
                            {
                                if (Log.isWarn())
                                    Log.getLogger("Protocol.HTTP").warn(
                                            "HttpRequest error - invalid content length value: " + value);
                                throw new HttpException(400); // Bad Request
                            }
                            // The check uses the limit current at header time, so a later
                            // updateMaxRequestBodySize call affects only requests whose headers
                            // arrive after it.
                            if (bodyLength > maxRequestBodySize)
                            {
                                if (Log.isWarn())
                                    Log.getLogger("Protocol.HTTP").warn(
                                            "HttpRequest error - request body too large: " + bodyLength);
                                throw new HttpException(413); // Request Entity Too Large
                            }

                            // create AsynchHttpRequestBodyProcessor if available from the factory
                            if (asyncRequestBodyProcessorFactory != null)
                            {
                                asyncHttpRequestBodyProcessor = asyncRequestBodyProcessorFactory.getInstance(request);
                                // When the processor will not handle the body, the parser collects
                                // it into its own array instead, so exactly one of the two paths
                                // consumes the body bytes.
                                useDefaultBodyParsing = !asyncHttpRequestBodyProcessor.willProcessBody();
                            }
                            else
                            {
                                useDefaultBodyParsing = true;
                            }

                            // if it will not be processed async, store
                            // the body
                            if (useDefaultBodyParsing)
                            {
                                // A Content-Length of 0 enters BODY_STATE too and completes there
                                // without further input.
                                body = new byte[bodyLength];
                                bodyBytesRead = 0;
                            }
                            state = BODY_STATE;
                        }
                        catch (NumberFormatException ne)
                        {
                            if (Log.isWarn())
                                Log.getLogger("Protocol.HTTP").warn(
                                        "HttpRequest error - invalid content length value: " + value);
                            throw new HttpException(400); // Bad Request
                        }
                    }
                    else
                    {
                        // Chunked bodies are not decoded, so any Transfer-Encoding without a
                        // length is rejected with 411 rather than read as an empty body.
                        value = request.getHeader("Transfer-Encoding");
                        if (value != null)
                        {
                            if (Log.isWarn())
                                Log.getLogger("Protocol.HTTP").warn(
                                        "HttpRequest error - transfer-encoding not supported for requests.");
                            throw new HttpException(411); // length-required
                        }
                        
                        state = END_STATE;
                    }
                }

                if (state == BODY_STATE)
                {
                    // Parse the body; this returns false until all body bytes have been read.
                    if (!parseBody())
                        return null;
                    
                    if (!useDefaultBodyParsing)
                    {
                        asyncHttpRequestBodyProcessor.done();
                        asyncHttpRequestBodyProcessor = null;
                    }
                    else
                    {
                        request.setBody(body);
                        body = null;
                    }
                    
                    state = END_STATE;
                }

                if (state == END_STATE)
                {
                    // freeze is applied before the request is handed out, and the parser drops its
                    // own reference so the next call starts a new request.
                    HttpRequest completedRequest = request;
                    completedRequest.freeze();
                    request = null;
                    // Make sure the input buffer is compacted.
                    if (buffer != null)
                        shrinkBuffer();
                    // Reset the state for more messages.
                    state = NEW_REQUEST_STATE;
                    return completedRequest;
                }
            }
            catch (HttpException he)
            {
                // On any failure the processor is told it is done and released, so a later request
                // cannot feed bytes into a processor left over from the failed one.
                if (asyncHttpRequestBodyProcessor != null)
                {
                    asyncHttpRequestBodyProcessor.done();
                    asyncHttpRequestBodyProcessor = null;
                }
                
                // Propagate HTTPExceptions up.
                throw he;
            }
            catch (RuntimeException rte)
            {
                if (asyncHttpRequestBodyProcessor != null)
                {
                    asyncHttpRequestBodyProcessor.done();
                    asyncHttpRequestBodyProcessor = null;
                }
                
                // Propagate RuntimeExceptions up.
                throw rte;
            }
        }
        return null;
    }

    public void updateMaxRequestBodySize(int maxRequestBodySize)
    {
        this.maxRequestBodySize = maxRequestBodySize;
    }

    /**
     * Grab the next line within the message or hit the end of content.
     */
    private RequestLine nextLine(boolean strict) throws HttpException
    {
        // Scans from parseIndex, not lineStartIndex, so a partial line is never rescanned when
        // more bytes arrive; the length check still spans the whole line.
        int limit = buffer.position();
        while (parseIndex < limit)
        {
            // The limit counts the line from its start, CR included, so with a limit of 8 the
            // ninth byte of an unterminated line fails with 414.
            if ((parseIndex - lineStartIndex) >= maxRequestLineSize)
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn(
                            "HttpRequest error - request line too long. Greater than: " + maxRequestLineSize);
                throw new HttpException(414); // Request-URI Too Long
            }
            else if (buffer.get(parseIndex) == 10) // LF
            {
                // We have a line. Advance the start and check for CR.
                // The CR is only required in strict mode.
                int end = parseIndex;
                int cr = parseIndex - 1;
                if (strict)
                {
                    if (cr < 0 || buffer.get(cr) != 13) // CR
                    {
                        if (Log.isWarn())
                            Log.getLogger("Protocol.HTTP").warn(
                                    "HttpRequest error - strict compliance requires that request lines be terminated by CRLF; missing CR.");
                        throw new HttpException(400); // Bad Request
                    }
                    end--;
                }
                else if (buffer.get(cr) == 13) // CR
                {
                    end--;
                }
                end--;
                RequestLine requestLine = new RequestLine(lineStartIndex, end);
                // Reset the line pointer for the next request line (or
                // null).
                lineStartIndex = ++parseIndex;
                return requestLine;
            }
            parseIndex++;
        }
        // No complete line yet.
        return null;
    }

    private boolean parseBody() throws HttpException
    {
        int limit = buffer.position();
        int remaining = limit - parseIndex;
        if (remaining == 0 && bodyLength != 0)
        {
            // Need to signal for more bytes.
            return false;
        }
        
        // bodyLength holds the bytes still owed, not the original length, so a chunk never reads
        // past this request's body into the next request.
        int toRead = Math.min(bodyLength, remaining);
        if (useDefaultBodyParsing)
        {
            // read into the byte array
            buffer.position(parseIndex);
            buffer.get(body, bodyBytesRead, toRead);
            buffer.position(limit);
        }
        else
        {
            // Adjust the buffers limits so asynchHttpBodyProcessor can only
            // read within its bounds - this is why the buffer is shrunk below
            // (if !useDefaultBodyParsing)
            buffer.position(parseIndex);
            // The limit is narrowed so the processor sees only this request's body bytes, then
            // restored to capacity, leaving the buffer in fill mode again.
            buffer.limit(parseIndex + toRead);
            asyncHttpRequestBodyProcessor.processBodyBytes(buffer);
            buffer.limit(buffer.capacity());
            buffer.position(limit);

            // Make sure the input buffer is compacted so it can fill again
            shrinkBuffer();
        }

        bodyBytesRead += toRead;
        parseIndex += toRead;
        bodyLength -= toRead;
        // All done with the body?
        return bodyLength == 0;
    }

    private boolean parseHeaders() throws HttpException
    {
        RequestLine requestLine = nextLine(false);
        // Do we not have the complete line yet?
        if (requestLine == null)
            return false;

        while (true)
        {
            if (currentHeader == null)
            {
                // A null header means the blank line that ends the header block. currentHeader
                // persists between calls, so a header split across reads resumes its continuation
                // scan.
                currentHeader = parseHttpHeader(requestLine);

                if (currentHeader == null) // End of headers
                {
                    break;
                }
                else
                {
                    requestLine = nextLine(false);
                    // Do we not have the complete line yet?
                    if (requestLine == null)
                        return false;
                }
            }

            // Any continuations of the current header?
            boolean hasMoreLines = false;
            // A line starting with SP or HT folds into the previous header value. The first
            // non-folded line is kept in requestLine and parsed as the next header on the next
            // pass.
            while (HttpUtils.isWS(buffer.get(requestLine.start)))
            {
                parseHttpHeaderContinuation(currentHeader, requestLine);
                requestLine = nextLine(false);
                // Do we not have the complete line yet?
                if (requestLine == null)
                    return false;
            }

            // We have the full header now.
            String name = currentHeader.name.toString();
            String value = currentHeader.value.toString().trim();
            request.addHeader(name, value);

            // Every header, Cookie included, is stored verbatim; Cookie values are also split into
            // individual cookies on the request.
            if (name.equalsIgnoreCase("Cookie"))
            {
                List<Cookie> cookies = Cookie.parseCookies(name, value);
                int n = cookies.size();
                for (int i=0; i<n; i++)
                    request.addCookie(cookies.get(i));
            }

            currentHeader = null;
            if (hasMoreLines)
            {
                requestLine = nextLine(false);

                // Do we not have the complete line yet?
                if (requestLine == null)
                    return false;
            }
        }

        return true;
    }

    private HttpHeader parseHttpHeader(RequestLine line) throws HttpException
    {
        // An empty line ends the headers. A line holding only CR has length 0 through the
        // RequestLine rule, and in lenient mode its CR is already stripped.
        if (line.length == 0)
            return null;
        HttpHeader header = new HttpHeader();
        int i = line.start;
        int end = line.end + 1; // bump so we don't need an additional decrement.
        byte current;
        StringBuffer name = header.name;
        while (true)
        {
            // The name loop has no end bound; a line without ':' reaches a CTL, such as the CR or
            // LF that ends it, and fails with 400.
            current = buffer.get(i++);
            if (current == 58) // ':'
            {
                break;
            }
            else if (HttpUtils.isCTL(current) || HttpUtils.isSeparator(current))
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn("HttpRequest error - invalid byte in header name: " + current);
                throw new HttpException(400);
            }
            name.append((char) current);
        }

        if (name.length() == 0)
        {
            if (Log.isWarn())
                Log.getLogger("Protocol.HTTP").warn("HttpRequest error - header line missing header name.");
            throw new HttpException(400);
        }

        // Now the value part -- check for CTL and either bail or add.
        StringBuffer value = header.value;
        while (i < end)
        {
            current = buffer.get(i);
            if (HttpUtils.isCTL(current))
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn(
                            "HttpRequest error - invalid CTL character in header value: " + current);
                throw new HttpException(400);
            }
            value.append((char) current);
            i++;
        }

        // An empty value is rejected, but the value is not trimmed here, so a value made only of
        // spaces passes this check and becomes empty after the trim in parseHeaders.
        if (value.length() == 0)
        {
            if (Log.isWarn())
                Log.getLogger("Protocol.HTTP").warn(
                        "HttpRequest error - missing value for header: " + header.name.toString());
            throw new HttpException(400);
        }
        return header;
    }

    private void parseHttpHeaderContinuation(HttpHeader header, RequestLine line) throws HttpException
    {
        int i = line.start;
        int end = line.end + 1; // bump so we don't need an additional decrement.

        // Now the value part -- check for CTL and either bail or add.
        StringBuffer value = header.value;
        // A folded line adds one SP plus its text, with its leading whitespace removed; "a" folded
        // with "\tb" gives "a b".
        value.append(' '); // Folded lines are joined with a single SP.
        // Strip the WS; the first byte after it is appended as is.
        byte current;
        do
        {
            current = buffer.get(i++);
        }
        while (HttpUtils.isWS(current));
        value.append((char) current);

        while (i < end)
        {
            current = buffer.get(i);
            if (HttpUtils.isCTL(current))
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn(
                            "HttpRequest error - invalid CTL character in header value: " + current);
                throw new HttpException(400);
            }
            value.append((char) current);
            i++;
        }
    }

    private boolean parseRequestLine() throws HttpException
    {
        RequestLine requestLine = nextLine(true);
        // Do we not have the complete line yet?
        if (requestLine == null)
            return false;

        // Skip empty lines before the request line.
        if (requestLine.length == 0)
            return parseRequestLine();

        try
        {
            int i = requestLine.start; // req line start 
            int end = requestLine.end + 1; // req line end, bump so we don't need an additional decrement.
            byte current;
    
            // Strip through to the method.
            do
            {
                // Leading NUL bytes before the method are skipped.
                current = buffer.get(i++);
            }
            while (current == 0);
    
            StringBuffer method = new StringBuffer();
            while (!HttpUtils.isWS(current))
            {
                method.append((char) current);
                current = buffer.get(i++);
            }
    
            if (method.length() == 0)
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn("HttpRequest error - missing method in request line.");
                throw new HttpException(400);
            }
            request.setMethod(method.toString());
    
            // Strip through to the request URI.
            do
            {
                current = buffer.get(i++);
            }
            while (HttpUtils.isWS(current));
    
            StringBuffer requestURI = new StringBuffer();
            while (!HttpUtils.isWS(current))
            {
                requestURI.append((char) current);
                current = buffer.get(i++);
            }
    
            if (requestURI.length() == 0)
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn("HttpRequest error - missing request-URI in request line.");
                throw new HttpException(400);
            }
            request.setRequestURI(requestURI.toString());
    
            // Strip through to the HTTP version.
            do
            {
                current = buffer.get(i++);
            }
            while (HttpUtils.isWS(current));
    
            StringBuffer httpVersion = new StringBuffer();
            while (!HttpUtils.isWS(current))
            {
                httpVersion.append((char) current);
                current = buffer.get(i++);
                // The version ends at the line end rather than at whitespace, so reading stops
                // once i passes end; end was bumped by one for this check.
                if (i > end)
                    break;
            }
    
            if (httpVersion.length() == 0)
            {
                if (Log.isWarn())
                    Log.getLogger("Protocol.HTTP").warn("HttpRequest error - missing HTTP version in request line.");
                throw new HttpException(400);
            }
            try
            {
                request.setHttpVersion(httpVersion.toString());
            }
            catch (IllegalArgumentException iae)
            {
                // setHttpVersion rejects unknown versions with IllegalArgumentException, which is
                // turned into 505 rather than 400.
                throw new HttpException(505); // HTTP Version Not Supported.
            }
    
            return true;
        }
        catch (IndexOutOfBoundsException ioob)
        {
            // Broke past the end.
            if (Log.isWarn())
                Log.getLogger("Protocol.HTTP").warn("HttpRequest error - incomplete request line.");
            throw new HttpException(400);
        }
    }

    private void shrinkBuffer()
    {
        int position = buffer.position();
        int remaining = position - parseIndex;
        // Unparsed bytes, such as a pipelined next request, are moved to the front of the buffer.
        // When none remain the buffer is released; parse then returns null until a new buffer is
        // set.
        if (remaining > 0)
        {
            buffer.limit(buffer.position());
            buffer.position(parseIndex);
            buffer.compact();
        }
        else
        {
            buffer = null;
        }
        parseIndex = 0;
        lineStartIndex = 0;
    }

    static class HttpHeader
    {

        public final StringBuffer name = new StringBuffer();
        public final StringBuffer value = new StringBuffer();

        public HttpHeader()
        {
        }
    }

    static class RequestLine
    {

        public final int start;
        public final int end;
        public final int length;

        public RequestLine(int start, int end)
        {
            super();
            this.start = start;
            this.end = end;
            // A line of exactly one byte has start equal to end and so gets length 0, the same as
            // an empty line.
            this.length = end > start ? end - start + 1 : 0;
        }
    }
}
