/*
 * Starts a registry and then a virtual service environment pointing at it as separate server
 * processes sharing one temporary home. It then runs the service manager once with "-s all" and
 * checks its exit value and printed status. Two smaller tests check KeystoreConfig: bytes that are
 * not a keystore give one validation problem on each of two validate calls, and getPathTail of
 * "keys/server.jks" is "server.jks".
 */
package com.obvelor.lisa.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.util.Base64;

/**
 * A virtual service environment started by its main attaches to the registry, and the service
 * manager's status of every server lists it.
 */
public class VirtualServiceEnvironmentRegistrationTest {

    @Test
    public void serviceManagerListsARegisteredVse() throws Exception {
        File home = ServerProcess.newLisaHome();
        // The registry is added first, so index 0 is the registry and the rest is the environment;
        // the finally block relies on this order to stop them.
        List<ServerProcess> servers = new ArrayList<ServerProcess>();
        try {
            // Each server gets its own free loopback port, and these names reappear in the ready
            // lines and in the expected status text.
            String registry = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Registry";
            String vse = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/VSE";
            ServerProcess reg = new ServerProcess(home, new ArrayList<String>(), "com.obvelor.lisa.coordinator.TestRegistryImpl", "-n", registry);
            servers.add(reg);
            // The environment is started with -m pointing at the registry, so the test first
            // blocks on the registry's ready line, with a limit of 60.
            reg.waitFor("Registry " + registry + " ready.", 60);
            ServerProcess env = new ServerProcess(home, new ArrayList<String>(), "com.obvelor.lisa.coordinator.VirtualServiceEnvironmentImpl",
                    "-n", vse, "-m", registry);
            servers.add(env);
            env.waitFor("VSE " + vse + " ready.", 60);

            ServerProcess all = ServerProcess.run(home, new ArrayList<String>(), "com.obvelor.lisa.coordinator.ServiceManager", "-s", "all", "-m", registry);
            // The printed output is the assertion message, so a failure shows what the service
            // manager said.
            assertEquals(all.output(), 0, all.exitValue());
            // The expected text is the resource string filled with the VSE name, then a line for
            // that VSE in lab Default with a count of zero, since the test deploys no service.
            assertTrue(all.output(), all.output().contains(ModuleCore.resources.get("autogen.coordinator.ServiceManager.str.49", new String[] { vse })
                    + "\nVSE " + vse + " (lab Default): 0 virtual services"));
        } finally {
            // the VSE detaches from the registry as it stops, so the registry goes last
            ServerProcess.stopAll(servers.subList(1, servers.size()));
            ServerProcess.stopAll(servers.subList(0, 1));
            ServerProcess.deleteLisaHome(home);
        }
    }

    @Test
    public void aKeystoreThatDoesNotLoadFailsEachValidation() {
        KeystoreConfig keystore = new KeystoreConfig();
        keystore.setBytes(Base64.encodeBytes("not a keystore".getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, keystore.validate().size());
        // A second validate call must again report exactly one problem, so the failed load shows
        // up on every call and not only the first.
        assertEquals(1, keystore.validate().size());
    }

    @Test
    public void aKeystorePathTailIsItsFileName() {
        assertEquals("server.jks", new KeystoreConfig().getPathTail("keys/server.jks"));
    }
}
