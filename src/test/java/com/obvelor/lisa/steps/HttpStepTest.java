/*
 * Runs the http.tst test case through StepRun against an in-process HttpServer on an ephemeral
 * loopback port, passing in the port, a name and a caller value as state. Two handlers record each
 * request into a shared list and reply with fixed HTML. The /greet/ handler also sets a header and
 * a cookie, and the /echo handler returns the posted body. Tests compare the step order, the
 * recorded requests, the stored properties and the node responses, and greetStatus lets one test
 * switch the greet reply to a 500 between runs. A separate test makes a throwaway key pair with
 * keytool, serves one byte over TLS and reads it through SslSocketFactoryAdapter.
 */
package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.obvelor.lisa.http.SslSocketFactoryAdapter;

/**
 * The HTTP step (URLTrans) against a small server on a free localhost port: the URL, header and
 * post arguments take the test's properties, a cookie the server sets goes with the next step's
 * request, filters store parts of the response, and assertions choose the next step.
 */
public class HttpStepTest {

    private HttpServer server;
    /**
     * Handler threads add to this list while the test thread reads it, so adds are made under a
     * lock on the list itself.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Volatile because handler threads read it while the test thread changes it between runs.
     */
    private volatile int greetStatus = 200;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and run reads the actual port back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/greet/", ex -> {
            synchronized (seen) {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Caller"));
            }
            // For /greet/bob?lang=en the path is /greet/bob, so who is "bob"; getPath leaves the
            // query out.
            String who = ex.getRequestURI().getPath().substring("/greet/".length());
            ex.getResponseHeaders().add("X-Served-By", "tiny");
            // The next step must carry the cookie value s-<who> back, and the echo handler records
            // the Cookie header so the test can check it.
            ex.getResponseHeaders().add("Set-Cookie", "sid=s-" + who + "; Path=/");
            reply(ex, greetStatus, "<html><body><b>Hello " + who + "</b></body></html>");
        });
        server.createContext("/echo", ex -> {
            // The whole body is read before replying, and the recorded line puts the body and the
            // Cookie header after the method and URI.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (seen) {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " " + ex.getRequestHeaders().getFirst("Cookie"));
            }
            reply(ex, 200, "got " + body);
        });
        server.start();
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
        // The length given is the UTF-8 byte count, which can differ from the string's character
        // count.
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private StepRun run(String who) throws Exception {
        StepRun r = StepRun.load("http.tst");
        // Port, who and caller are set as state before the run, so the step's URL, query and
        // header arguments take them.
        r.ts.setStateValue("port", String.valueOf(server.getAddress().getPort()));
        r.ts.setStateValue("who", who);
        r.ts.setStateValue("caller", "steps-test");
        return r.run();
    }

    @Test
    public void getThenPostWithPropertiesFiltersAndAssertions() throws Exception {
        StepRun r = run("bob");
        assertEquals(Arrays.asList("greet", "post", "end"), r.steps);
        // The GET carries who in the path, the lang query and the caller as X-Caller; the POST
        // carries the body with its space percent-encoded and the sid cookie the GET set.
        assertEquals(Arrays.asList("GET /greet/bob?lang=en steps-test", "POST /echo text=Hello%20bob sid=s-bob"), seen);
        assertEquals("Hello bob", r.ts.getStateValue("greeting"));
        assertEquals("tiny", r.ts.getStateValue("server"));
        assertTrue(String.valueOf(r.ts.getNodeResponse("greet")).contains("<b>Hello bob</b>"));
        assertEquals("got text=Hello%20bob", r.ts.getNodeResponse("post"));
    }

    @Test
    public void aFailingAssertionRoutesToItsStep() throws Exception {
        // the body still greets, but the 500 status trips the response code assertion
        greetStatus = 500;
        assertEquals(Arrays.asList("greet", "wrong", "fail"), run("bob").steps);

        // a 200 whose body the greeting filter reads, then the echo assertion sees another name
        greetStatus = 200;
        // Drops the requests recorded by the 500 run before the second run.
        seen.clear();
        StepRun r = run("ann");
        assertEquals(Arrays.asList("greet", "post", "wrong", "fail"), r.steps);
        assertEquals("Hello ann", r.ts.getStateValue("greeting"));
    }

    @Test
    public void theSslAdapterOpensATlsConnectionToAHostAndPort() throws Exception {
        // The file name is unique under the temp directory, and the finally block deletes it
        // whether or not keytool succeeded.
        File ksFile = new File(System.getProperty("java.io.tmpdir"), "http-step-test-" + System.nanoTime() + ".p12");
        char[] pass = "changeit".toCharArray();
        try {
            // Uses the running JDK's keytool to make an RSA key pair for CN=localhost, protected
            // by the same password the test then loads it with.
            Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore",
                    ksFile.getPath(), "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost").start();
            assertEquals(0, keytool.waitFor());
            KeyStore ks = KeyStore.getInstance(ksFile, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext tls = SSLContext.getInstance("TLS");
            // Null trust managers and a null random mean the platform defaults; only the server
            // side needs keys here.
            tls.init(kmf.getKeyManagers(), null, null);
            try (ServerSocket ss = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                // The accept thread writes one byte and closes, and on an SSL socket that write is
                // what drives the server side of the handshake.
                new Thread(() -> {
                    try (Socket c = ss.accept()) {
                        c.getOutputStream().write('x');
                    } catch (IOException e) {
                        // the client's read fails instead
                    }
                }).start();
                // The Apache factory is built with the same keystore as its trust store, so the
                // self-signed localhost certificate is accepted when the adapter connects by host
                // name and port.
                try (Socket s = new SslSocketFactoryAdapter(new org.apache.http.conn.ssl.SSLSocketFactory(ks)).createSocket("localhost", ss.getLocalPort())) {
                    // Getting the byte back shows the TLS connection was set up end to end.
                    assertEquals('x', s.getInputStream().read());
                }
            }
        } finally {
            ksFile.delete();
        }
    }
}
