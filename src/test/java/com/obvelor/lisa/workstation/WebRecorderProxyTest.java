/*
 * Serves a small site from a JDK HttpServer, fetches three URLs through a RecordingProxy, and
 * inspects the transactions its listener received. The site answers HTML pages titled after their
 * path, plus one PNG; the second page is posted as a form. The proxy and the site are stopped in a
 * finally block, and the recorded list is checked only after both have stopped.
 */
package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.web.recorder.ProxyListener;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.lisa.web.recorder.RecordingProxy;
import com.obvelor.util.StreamHelp;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * The web recorder's proxy: each page fetched through it reaches the recorder as a transaction
 * holding what its HTTP step is made of (URL, method, form arguments, the page, a name from its
 * title); the image is left out when only HTML pages are recorded.
 */
public class WebRecorderProxyTest {

    @Test
    public void pagesFetchedThroughTheProxyBecomeTransactions() throws Exception {
        // Port 0 gives a free port, and a backlog of 0 uses the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean image = path.endsWith(".png");
            // A path ending in .png gets a short body; any other path gets a page titled "Page "
            // plus the path without its leading slash, so "/one" gives "Page one".
            byte[] body = (image ? "PNG" : "<html><head><title>Page " + path.substring(1) + "</title></head><body>hi</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", image ? "image/png" : "text/html; charset=UTF-8");
            // The declared length matches the body, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();

        final Vector<ProxyTrans> recorded = new Vector<ProxyTrans>();
        RecordingProxy proxy = new RecordingProxy(new ProxyListener() {
            public void newTrans(ProxyTrans pt) {
                recorded.add(pt);
            }

            public void warning(String msg, Throwable tw) {
            }

            public void error(String msg, Throwable tw) {
            }
        }, true);
        // After start(0), getPort gives the port the client connects through.
        proxy.start(0);
        String base = "http://localhost:" + site.getAddress().getPort() + "/";
        try {
            Proxy through = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", proxy.getPort()));
            for (String page : new String[] { "one", "logo.png", "two" }) {
                HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection(through);
                if (page.equals("two")) {
                    // Writing a body makes this request a POST with the form "q=a+b&n=1".
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) {
                        out.write("q=a+b&n=1".getBytes(StandardCharsets.UTF_8));
                    }
                }
                // The body is read in full so that each exchange finishes before the next one
                // starts.
                try (InputStream in = c.getInputStream()) {
                    StreamHelp.readFileIntoString(in);
                }
                assertEquals(200, c.getResponseCode());
            }
        } finally {
            proxy.stop();
            site.stop(0);
        }

        // Three fetches give two transactions, because the PNG is left out.
        assertEquals(2, recorded.size());
        ProxyTrans one = recorded.get(0);
        ProxyTrans two = recorded.get(1);
        assertEquals("Page one", one.getName());
        assertEquals(base + "one", one.url);
        // method is 0 for the GET of "one" and 1 for the POST of "two".
        assertEquals(0, one.method);
        assertTrue(one.textHTML);
        assertTrue(one.getResponse().getBody().contains("<title>Page one</title>"));
        assertEquals("Page two", two.getName());
        assertEquals(1, two.method);
        // The form value stays as sent: "a+b", with the plus sign not decoded to a space.
        assertEquals("a+b", two.postArgs.getParameterValue("q"));
        assertEquals("1", two.postArgs.getParameterValue("n"));
    }
}
