/*
 * Starts the embedded web server through EmbeddedWebServer.launch and fetches one static page over
 * HTTP, then checks that a missing page gives 404 and that nothing answers after shutdown. The
 * port and host go into system properties before the server class is used, and the app is copied
 * into a uniquely named folder under LISA_HOME/webserver/webapps. Everything the test created is
 * removed in a finally block.
 */
package com.obvelor.lisa.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.coordinator.EmbeddedWebServer;
import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

/**
 * The embedded web server as its main starts it: Jetty serving the exploded web applications of
 * LISA_HOME/webserver/webapps, here one static page, on localhost and a free port.
 */
public class EmbeddedWebServerTest {

    @Test
    public void servesAnExplodedWebAppFromLisaHome() throws Exception {
        // Stays null unless this test set LISA_HOME itself; only then is the folder marked for
        // deletion.
        File home = null;
        if (System.getProperty("LISA_HOME") == null) {
            home = Files.createTempDirectory("lisa-home-tools").toFile();
            System.setProperty("LISA_HOME", home.getPath());
        }
        int port;
        // Binding to port 0 makes the system choose a free port; the socket is closed so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // read once, when the server class loads
        System.setProperty("lisa.webserver.port", String.valueOf(port));
        System.setProperty("lisa.webserver.host", "127.0.0.1");

        File webserver = new File(Environment.getLisaHomeFile("webserver"));
        File webapps = new File(webserver, "webapps");
        // what this test makes under LISA_HOME, removed at the end
        File made = !webserver.exists() ? webserver : !webapps.exists() ? webapps : null;
        // A random eight-character suffix keeps the app folder from clashing with any folder
        // already in webapps.
        String appName = "tools-" + UUID.randomUUID().toString().substring(0, 8);
        File app = new File(webapps, appName);
        app.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("webapp/index.html")) {
            Files.copy(in, new File(app, "index.html").toPath());
        }
        try {
            assertTrue(EmbeddedWebServer.launch());
            // Up to 20 seconds are allowed for the server to start.
            String page = get(new URL("http://127.0.0.1:" + port + "/" + appName + "/index.html"), 20000);
            assertTrue(page, page.contains("hello from the embedded web server"));
            // A file missing from a served app gives 404.
            assertEquals(404, status(new URL("http://127.0.0.1:" + port + "/" + appName + "/missing.html")));
        } finally {
            EmbeddedWebServer.shutdown();
            System.clearProperty("lisa.webserver.port");
            System.clearProperty("lisa.webserver.host");
            // Deletes the highest folder this test created; if both webserver and webapps already
            // existed, only the app folder goes.
            delete(made != null ? made : app);
            if (home != null) {
                // LISA_HOME stays set for the rest of this JVM
                home.deleteOnExit();
            }
        }
        // After shutdown the connection must fail with an IOException; any status code at all
        // reaches fail.
        try {
            status(new URL("http://127.0.0.1:" + port + "/"));
            fail("the server still answers after shutdown");
        } catch (IOException expected) {
        }
    }

    /** GETs the page, retrying while the server is starting. */
    private static String get(URL url, long waitMillis) throws Exception {
        // Keeps trying until a 200 arrives or the deadline passes; other status codes and
        // connection errors both lead to another try 200 ms later.
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                if (c.getResponseCode() == 200) {
                    try (InputStream in = c.getInputStream()) {
                        return new String(in.readAllBytes(), "UTF-8");
                    }
                }
                c.disconnect();
            } catch (IOException notYet) {
                // not listening yet
            }
            // The deadline is checked after each attempt, so there is always at least one attempt;
            // fail throws and so ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("no page at " + url);
            }
            Thread.sleep(200);
        }
    }

    /**
     * Returns the status code only; the connection is closed whether or not that succeeds.
     */
    private static int status(URL url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Deletes depth first so each folder is already empty when it is deleted; listFiles gives null
     * for a plain file.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
