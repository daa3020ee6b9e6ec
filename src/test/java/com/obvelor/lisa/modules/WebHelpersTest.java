/*
 * Checks two web helpers. An HTTP step run from a stored test case against a local HttpServer must
 * send the static transport header, expanded from state, alongside its own header. A page's meta
 * tag must also supply a charset that the headers lack. The handler records what each request
 * carried, so one recorded entry means exactly one request was made.
 */
package com.obvelor.lisa.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.http.HttpResponseUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The web helpers the HTTP step reaches: the static transport headers (lisa.http.transport-headers.*)
 * go with the step's request before its own headers, and a page's meta content type gives its
 * charset.
 */
public class WebHelpersTest {

    @Test
    public void staticTransportHeadersGoWithTheRequest() throws Exception {
        final List<String> seen = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records X-Static and X-Caller as one space-joined entry per request, and tags the
        // response with X-Served-By, which the test case is expected to read back.
        server.createContext("/page", ex -> {
            seen.add(ex.getRequestHeaders().getFirst("X-Static") + " " + ex.getRequestHeaders().getFirst("X-Caller"));
            byte[] b = "<html></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Served-By", "tiny");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        try {
            String xml;
            try (InputStream in = getClass().getResourceAsStream("static-headers.tst")) {
                xml = new String(in.readAllBytes(), "UTF-8");
            }
            TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, "static-headers.tst"), null);
            tc.prepare();
            TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
            // The test case reaches the server through the port property. tag feeds the {{tag}}
            // placeholder in the transport-header value, which should therefore arrive as
            // static-t1.
            ts.setStateValue("port", String.valueOf(server.getAddress().getPort()));
            ts.setStateValue("tag", "t1");
            ts.setStateValue("lisa.http.transport-headers.X-Static", "static-{{tag}}");
            tc.executeTest(ts);
            // Exactly one request, carrying the expanded static header and the step's own X-Caller
            // value.
            assertEquals(Arrays.asList("static-t1 step"), seen);
            // "tiny" only ever comes from the X-Served-By response header, so the step must have
            // saved that header into the server property.
            assertEquals("tiny", ts.getStateValue("server"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void metaContentTypeGivesTheCharset() {
        byte[] page = "<html><head><META HTTP-EQUIV='Content-Type' content=\"text/html; charset=ISO-8859-1\"></head></html>"
                .getBytes(StandardCharsets.UTF_8);
        // The header pair's charset is empty, so the one in the page's META tag fills it in; the
        // uppercase META and HTTP-EQUIV spelling must still be recognized.
        assertArrayEquals(new String[] { "text/html", "ISO-8859-1" },
                HttpResponseUtils.getContentTypeAndCharsetFromContent(page, new String[] { "text/html", "" }));
        String[] header = { "text/html", "windows-1252" };
        // With no meta tag in the page, the header's type and charset come back unchanged.
        assertArrayEquals(header, HttpResponseUtils.getContentTypeAndCharsetFromContent("<html></html>".getBytes(StandardCharsets.UTF_8), header));
    }
}
