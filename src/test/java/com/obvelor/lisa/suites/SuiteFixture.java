package com.obvelor.lisa.suites;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistryImpl;
import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * What the suite runners need around them: a LISA_HOME, a registry (here in this JVM, the way a
 * registry started on this host answers "-m local") and a copy of the small project of this
 * package (two tests, an audit that wants a normal end, a staging document and some suites).
 */
final class SuiteFixture {

    /**
     * One registry for the whole JVM, made by the first call to registry().
     */
    private static TestRegistryImpl registry;

    private SuiteFixture() {
    }

    /**
     * Port 0 lets the system pick a port; the socket is closed on return, so the port is only
     * likely to still be free.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sets up LISA_HOME and the ports before the first use of the Environment. */
    static synchronized void home() throws IOException {
        // A LISA_HOME already given to the JVM is kept.
        if (System.getProperty("LISA_HOME") == null) {
            System.setProperty("LISA_HOME", Files.createTempDirectory("lisa-home-suites").toString());
        }
        // Port 3 is the registry's (see registry()) and app 5 is the suite runner; ports already
        // set are kept.
        for (int appId : new int[] { 3, 4, 5 }) {
            if (System.getProperty("lisa.net." + appId + ".port") == null) {
                System.setProperty("lisa.net." + appId + ".port", String.valueOf(freePort()));
            }
        }
    }

    /** The environment of the suite runner (app id 5) and a registry it is attached to. */
    static synchronized void registry() throws Exception {
        home();
        // Later calls only re-check the properties; the environment and registry are made once.
        if (registry != null) {
            return;
        }
        // The environment is created with app id 5 before the registry that it is then given.
        new Environment("suites", 5);
        registry = new TestRegistryImpl(new ServiceName("tcp", "localhost",
                Integer.getInteger("lisa.net.3.port"), "Registry"));
        Environment.setTestRegistry(registry);
    }

    /** A fresh copy of the project of this package; returns its root. */
    static File project() throws IOException, URISyntaxException {
        // The project root is the folder holding proj/lisa.project; Paths.get needs the resources
        // on the file system, not inside a jar.
        Path from = Paths.get(SuiteFixture.class.getResource("proj/lisa.project").toURI()).getParent();
        Path to = Files.createTempDirectory("suites-proj");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                // Files.walk gives a folder before its contents, so every target folder exists
                // before files are copied into it.
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return to.toFile();
    }

    static String suite(File project, String name) {
        return new File(project, "Suites/" + name).getAbsolutePath();
    }
}
