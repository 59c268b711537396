/*
 * Tests HttpRequestParser the way a connection drives it: feed appends a piece with fill and then
 * calls parse, which returns null until a whole request is buffered. A split POST is followed by a
 * pipelined GET that a later parse returns with the next sequence id. Limit and framing errors
 * arrive as HttpException status codes, which statusOf extracts. The last test checks that cookie
 * attributes are dropped, quotes are stripped, and the request URI keeps its path token and query
 * string.
 */
package flex.messaging.io.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

/**
 * HttpRequestParser fed the way a connection feeds it: bytes arrive in pieces, each piece appended
 * to the parse buffer before parse() is called.
 */
public class HttpRequestParserTest
{
    /**
     * The first two arguments set the limits the error tests probe: the request line length and
     * the body size.
     */
    private static HttpRequestParser parser(int maxLine, int maxBody)
    {
        return new HttpRequestParser(maxLine, maxBody, null, null, null);
    }

    private static HttpRequest feed(HttpRequestParser parser, String text) throws HttpException
    {
        parser.fill(ByteBuffer.wrap(text.getBytes()));
        return parser.parse();
    }

    /**
     * fail throws an AssertionError, which the HttpException catch does not handle, so the final
     * return of -1 only satisfies the compiler.
     */
    private static int statusOf(HttpRequestParser parser, String text)
    {
        try
        {
            feed(parser, text);
            fail("expected an HttpException");
        }
        catch (HttpException e)
        {
            return e.getStatusCode();
        }
        return -1;
    }

    @Test
    public void requestSplitAcrossReadsIsParsedOnceComplete() throws HttpException
    {
        // A body of 6003 bytes stays under the 10000 byte limit.
        HttpRequestParser parser = parser(8192, 10000);
        // A body larger than the initial parse buffer, so the buffer grows while partly parsed.
        String body = new String(new char[6000]).replace('\0', 'b') + "end";

        // Each of the first three pieces ends in the middle of a token or the body, so parse has
        // nothing complete and returns null.
        assertNull(feed(parser, "POST /nioamf HT"));
        assertNull(feed(parser, "TP/1.1\r\nContent-Le"));
        assertNull(feed(parser, "ngth: " + body.length() + "\r\nHost: x\r\n\r\n" + body.substring(0, 100)));
        // This piece completes the body and carries a whole second request, but the call returns
        // only the POST.
        HttpRequest request = feed(parser, body.substring(100) + "GET /next HTTP/1.0\r\n\r\n");

        assertEquals("POST", request.getMethod());
        assertEquals("/nioamf", request.getRequestURI());
        assertEquals("HTTP/1.1", request.getHttpVersion());
        // The header was sent as "Host" and is looked up as "host".
        assertEquals("x", request.getHeader("host"));
        assertArrayEquals(body.getBytes(), request.getBody());
        // Sequence ids count from 0 in the order requests are parsed; the pipelined GET gets 1.
        assertEquals(0, request.getSequenceId());

        // The pipelined request that followed the body comes out next.
        HttpRequest next = parser.parse();
        assertEquals("/next", next.getRequestURI());
        assertEquals(1, next.getSequenceId());
        // Both requests have been taken, so nothing complete is left.
        assertNull(parser.parse());
    }

    @Test
    public void tooLongRequestLineIs414()
    {
        // The 33 character request line exceeds the 16 character limit.
        assertEquals(414, statusOf(parser(16, 1024), "GET /a-rather-long-path HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void bodyOverTheLimitIs413()
    {
        // A Content-Length of 5 exceeds the 4 byte body limit and is refused from the header
        // alone, with no body bytes sent.
        assertEquals(413, statusOf(parser(8192, 4), "POST / HTTP/1.1\r\nContent-Length: 5\r\n\r\n"));
    }

    @Test
    public void chunkedRequestIs411()
    {
        // A chunked request without a Content-Length is refused with 411.
        assertEquals(411, statusOf(parser(8192, 1024), "POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"));
    }

    @Test
    public void cookiesAndPathSessionTokenAreKept() throws HttpException
    {
        // The $Version attribute is not returned as a cookie, the quotes around s1 are stripped,
        // and the URI keeps its ;AMFSessionId token and query string.
        HttpRequest request = feed(parser(8192, 1024),
                "GET /nioamf;AMFSessionId=abc?x=1 HTTP/1.1\r\nCookie: $Version=1; AMFSessionId=\"s1\"; other=2\r\n\r\n");

        assertEquals("/nioamf;AMFSessionId=abc?x=1", request.getRequestURI());
        List<Cookie> cookies = request.getCookies();
        assertEquals(2, cookies.size());
        assertEquals("AMFSessionId", cookies.get(0).getName());
        assertEquals("s1", cookies.get(0).getValue());
        assertEquals("other", cookies.get(1).getName());
        assertEquals("2", cookies.get(1).getValue());
    }
}
