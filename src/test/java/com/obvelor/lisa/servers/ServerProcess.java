package com.obvelor.lisa.servers;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A program of the suite run in a JVM of its own, the way its user starts it
 * (<code>java -cp ... MainClass args</code>), with a LISA_HOME (and user home) of its own and its
 * servers bound to 127.0.0.1. The programs of one LISA_HOME share its settings: the internal
 * database of its registry on a free port, where all of them write their reports.
 */
public final class ServerProcess {

    private final Process process;
    /**
     * A StringBuffer, since the reader thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();

    public ServerProcess(File lisaHome, List<String> sysProps, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        // The child runs on the JVM and class path of the tests.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // Each child's heap is capped, since several run at once.
        cmd.add("-Xmx256m");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-DLISA_HOME=" + lisaHome.getAbsolutePath());
        // user.home points into the home too, so files under the user home, such as
        // .lisa/tmp/lisa.log, land there.
        cmd.add("-Duser.home=" + lisaHome.getAbsolutePath());
        cmd.add("-Dlisa.net.bindToAddress=127.0.0.1");
        cmd.addAll(sysProps);
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into stdout, so a single thread reads all of it.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is drained all the time, so a child never blocks on a full pipe.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        output.append(line).append('\n');
                    }
                } catch (IOException e) {
                    // the process ended
                }
            }
        }, "output of " + mainClass);
        // A daemon thread, so a child that is still running never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Runs a command-line program to its end and returns its exit code; its output is in {@link #output()}. */
    static ServerProcess run(File lisaHome, String mainClass, String... args) throws Exception {
        return run(lisaHome, new ArrayList<String>(), mainClass, args);
    }

    public static ServerProcess run(File lisaHome, List<String> sysProps, String mainClass, String... args) throws Exception {
        ServerProcess p = new ServerProcess(lisaHome, sysProps, mainClass, args);
        // waitForExit fails the test after 60 s, killing the program.
        p.waitForExit(60);
        return p;
    }

    public static File newLisaHome() throws IOException {
        File home = Files.createTempDirectory("lisa-servers").toFile();
        int dbPort = freePort();
        // One database port for every program of this home; all of them write their reports there.
        FileUtils.writeStringToFile(new File(home, "local.properties"), "lisadb.internal.port=" + dbPort
                + "\nlisadb.pool.reporting.url=jdbc:derby://localhost:" + dbPort + "/reporting;create=true\n", StandardCharsets.UTF_8);
        return home;
    }

    public static void deleteLisaHome(File lisaHome) {
        if (lisaHome != null) {
            FileUtils.deleteQuietly(lisaHome);
        }
    }

    public static int freePort() throws IOException {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return s.getLocalPort();
        } finally {
            s.close();
        }
    }

    public String output() {
        return output.toString();
    }

    /** Waits until the program has printed the text; fails if it ends or takes too long first. */
    public void waitFor(String text, int seconds) throws InterruptedException {
        // Converted in long, so that large second counts cannot overflow.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!output().contains(text)) {
            if (!process.isAlive()) {
                // After the program ends, the pause lets the reader append its last lines before
                // failing.
                Thread.sleep(200);
                if (output().contains(text)) {
                    return;
                }
                fail("Ended with " + process.exitValue() + " before printing '" + text + "':\n" + output());
            }
            if (System.currentTimeMillis() > end) {
                fail("Didn't print '" + text + "' within " + seconds + " s:\n" + output());
            }
            Thread.sleep(100);
        }
    }

    int waitForExit(int seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("Didn't end within " + seconds + " s:\n" + output());
        }
        // The pause lets the reader thread append the last output.
        Thread.sleep(100);
        return process.exitValue();
    }

    public int exitValue() {
        return process.exitValue();
    }

    boolean isAlive() {
        return process.isAlive();
    }

    /**
     * Stops the programs as their user does (SIGTERM, so their shutdown hooks run), all at once,
     * and kills those that haven't ended within 10 s.
     */
    public static void stopAll(List<ServerProcess> programs) throws InterruptedException {
        for (ServerProcess p : programs) {
            // Every program is signalled first, so they stop in parallel rather than one after
            // another.
            p.process.destroy();
        }
        // A single 10 s deadline for all of them. Later ones get only what is left, down to 0.
        long end = System.currentTimeMillis() + 10000L;
        for (ServerProcess p : programs) {
            long left = Math.max(0L, end - System.currentTimeMillis());
            if (!p.process.waitFor(left, TimeUnit.MILLISECONDS)) {
                p.process.destroyForcibly();
                // After the kill, each gets 5 s more to end.
                p.process.waitFor(5, TimeUnit.SECONDS);
            }
        }
    }
}
