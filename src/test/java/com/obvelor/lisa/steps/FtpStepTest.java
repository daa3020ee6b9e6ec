/*
 * Runs ftp.tst against a minimal FTP server started for each test. The server runs on a daemon
 * thread, takes one control connection at a time, and stores uploads in a shared map that the
 * assertions read. run() writes a local file, fills the test's state, and executes the case. The
 * recorded step names then show whether the download succeeded or went to the error step.
 */
package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FTP step (FTPStep) uploading to and downloading from a small passive-mode FTP server on a
 * free localhost port, which keeps its files in memory.
 */
public class FtpStepTest {

    /**
     * Holds local.txt, the file the step uploads; its path is passed to the test as "dir".
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Concurrent because the server thread writes uploads while the test thread reads them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private ServerSocket control;
    private Thread serverThread;

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port, and binding to loopback keeps the server off other interfaces.
        control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Sessions are served one after another. Once stopServer closes the control socket, accept
        // throws and the loop ends.
        serverThread = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = control.accept()) {
                        session(s);
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }, "steps-ftp");
        // As a daemon, a session blocked on a socket cannot keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @After
    public void stopServer() throws Exception {
        control.close();
        // Waits at most five seconds, so a hung session cannot stall teardown indefinitely.
        serverThread.join(5000);
    }

    /** One control connection: just the commands a login, a passive store and a passive retrieve need. */
    private void session(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
        PrintWriter out = new PrintWriter(s.getOutputStream(), true);
        out.print("220 ready\r\n");
        out.flush();
        ServerSocket data = null;
        String line;
        try {
            while ((line = in.readLine()) != null) {
                // The command is the first word in upper case; the argument is everything after
                // the first space, or empty when there is none.
                String cmd = line.split(" ", 2)[0].toUpperCase();
                String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                if (cmd.equals("USER")) {
                    reply(out, "331 password please");
                } else if (cmd.equals("PASS")) {
                    // Login succeeds only when the password argument matches the literal.
                    reply(out, arg.equals("secret") ? "230 in" : "530 no");
                } else if (cmd.equals("TYPE")) {
                    reply(out, "200 type " + arg);
                } else if (cmd.equals("PASV")) {
                    // A new data listener per PASV, with a backlog of 1, since each transfer opens
                    // a single data connection.
                    data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    int p = data.getLocalPort();
                    // The port is sent as two bytes. For port 50000 that is 195 and 80, because
                    // 195 * 256 + 80 = 50000.
                    reply(out, "227 Entering Passive Mode (127,0,0,1," + (p / 256) + "," + (p % 256) + ")");
                } else if (cmd.equals("STOR") && data != null) {
                    reply(out, "150 send it");
                    try (Socket d = data.accept(); InputStream din = d.getInputStream()) {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        // Reads until the client closes the data connection, which marks the end
                        // of the upload.
                        din.transferTo(b);
                        // Stored under the full STOR argument, paths included.
                        files.put(arg, b.toByteArray());
                    }
                    data.close();
                    reply(out, "226 stored");
                } else if (cmd.equals("RETR") && data != null) {
                    byte[] f = files.get(arg);
                    if (f == null) {
                        // Closing the unused listener before replying 550 leaves the client no
                        // data connection to wait on.
                        data.close();
                        reply(out, "550 no such file");
                    } else {
                        reply(out, "150 here it comes");
                        try (Socket d = data.accept(); OutputStream dout = d.getOutputStream()) {
                            dout.write(f);
                        }
                        data.close();
                        reply(out, "226 sent");
                    }
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "502 not here");
                }
            }
        } finally {
            // Covers sessions that end after PASV but before a transfer. Closing an already closed
            // ServerSocket has no effect.
            if (data != null) {
                data.close();
            }
        }
    }

    private static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    /**
     * fetch is the remote path the download step asks for; the other state values point the step
     * at this server and the local file.
     */
    private StepRun run(String fetch) throws Exception {
        // Written with CRLF so the stored bytes can be compared byte for byte after the upload.
        Files.write(new File(tmp.getRoot(), "local.txt").toPath(), "uploaded text\r\n".getBytes(StandardCharsets.US_ASCII));
        StepRun r = StepRun.load("ftp.tst");
        r.ts.setStateValue("port", String.valueOf(control.getLocalPort()));
        r.ts.setStateValue("dir", tmp.getRoot().getAbsolutePath());
        r.ts.setStateValue("remote", "note.txt");
        r.ts.setStateValue("fetch", fetch);
        return r.run();
    }

    @Test
    public void uploadThenDownloadTheSameFile() throws Exception {
        StepRun r = run("up/note.txt");
        assertEquals(Arrays.asList("upload", "download", "end"), r.steps);
        // The upload arrives unchanged, CRLF included.
        assertEquals("uploaded text\r\n", new String(files.get("up/note.txt"), StandardCharsets.US_ASCII));
        assertEquals("success", r.ts.getNodeResponse("upload"));
        // The download response ends with the platform line separator rather than the CRLF the
        // server sent.
        assertEquals("uploaded text" + System.lineSeparator(), r.ts.getNodeResponse("download"));
    }

    @Test
    public void aMissingRemoteFileGoesToTheErrorStep() throws Exception {
        // The server answers 550 for an unknown path, which sends the test to ftpError and then
        // fail.
        assertEquals(Arrays.asList("upload", "download", "ftpError", "fail"), run("up/absent.txt").steps);
    }
}
