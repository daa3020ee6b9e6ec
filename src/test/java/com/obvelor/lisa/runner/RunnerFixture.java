package com.obvelor.lisa.runner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * What the runner's tests need before the first use of the Environment: a LISA_HOME of their own,
 * and the test runner's broker on a free port of this host only.
 */
final class RunnerFixture {

    private RunnerFixture() {
    }

    /**
     * The port is released on return, and the caller binds it later.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Synchronized, and setting only what is still unset, so every test class in this JVM gets the
     * same home and broker port, whichever calls first.
     */
    static synchronized void home() throws IOException {
        if (System.getProperty("LISA_HOME") == null) {
            String home = Files.createTempDirectory("lisa-home-runner").toString();
            System.setProperty("LISA_HOME", home);
            // Derby's home follows LISA_HOME only when LISA_HOME was made here.
            if (System.getProperty("derby.system.home") == null) {
                System.setProperty("derby.system.home", home);
            }
        }
        if (System.getProperty("lisa.net.bindToAddress") == null) {
            System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        }
        if (System.getProperty("lisa.net.5.port") == null) {
            System.setProperty("lisa.net.5.port", String.valueOf(freePort()));
        }
    }
}
