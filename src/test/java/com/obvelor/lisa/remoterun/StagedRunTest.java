package com.obvelor.lisa.remoterun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.TestCoordinatorClient;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.servers.ServerProcess;

/**
 * The Test Runner's staged run as its user runs it: a registry, a coordinator server and a
 * simulator server, each started by its own main in a JVM of its own on free localhost ports, and
 * "TestRunner -t test.tst -m registry [-cs coordinator] -a" staging a test of a project on the
 * coordinator server, which runs it on the simulator server.
 */
public class StagedRunTest {

    private File home;
    private final List<ServerProcess> servers = new ArrayList<ServerProcess>();

    @After
    public void stopServers() throws Exception {
        // the servers detach from the registry as they stop, so the registry goes last
        if (servers.size() > 1) {
            ServerProcess.stopAll(servers.subList(1, servers.size()));
        }
        ServerProcess.stopAll(servers.subList(0, Math.min(1, servers.size())));
        ServerProcess.deleteLisaHome(home);
    }

    private ServerProcess start(String mainClass, String... args) throws Exception {
        ServerProcess p = new ServerProcess(home, new ArrayList<String>(), mainClass, args);
        servers.add(p);
        return p;
    }

    private ServerProcess runTest(File test, String registry, String... more) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-t", test.getPath(), "-m", registry, "-a"));
        args.addAll(Arrays.asList(more));
        // the runner's own broker on a port of its own
        return ServerProcess.run(home, Arrays.asList("-Dlisa.net.5.port=" + ServerProcess.freePort()),
                "com.obvelor.lisa.coordinator.TestRunner", args.toArray(new String[0]));
    }

    /**
     * The test reads a property of the project's configuration (Configs/project.config): it passes
     * only if the property travels with the test from the coordinator server to the simulator
     * server. With no coordinator server named, the registry picks the one registered; a failing
     * test's result comes back to the runner as its exit code.
     */
    @Test
    public void aTestStagedOnACoordinatorServerRunsOnASimulatorServerWithTheProjectConfig() throws Exception {
        home = ServerProcess.newLisaHome();
        File project = new File(home, "remoterun");
        FileUtils.copyDirectory(new File(getClass().getResource("project").toURI()), project);
        String registry = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Registry";
        String coordinator = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Coordinator";
        String simulator = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Simulator";

        start("com.obvelor.lisa.coordinator.TestRegistryImpl", "-n", registry).waitFor("Registry " + registry + " ready.", 60);
        ServerProcess cs = start("com.obvelor.lisa.coordinator.CoordinatorServerImpl", "-n", coordinator, "-m", registry);
        ServerProcess sim = start("com.obvelor.lisa.coordinator.SimulatorServerImpl", "-n", simulator, "-m", registry);
        cs.waitFor(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"), 60);
        sim.waitFor(ModuleLegacy.resources.get("sim.readyMsg") + " '" + simulator + "'", 60);

        ServerProcess hello = runTest(new File(project, "Tests/hello.tst"), registry);
        assertEquals(hello.output(), 0, hello.exitValue());
        assertTrue(hello.output(), hello.output().contains(": 1 passed, 0 failed"));
        // staged on the coordinator server, not on an in-process coordinator
        assertFalse(hello.output(), hello.output().contains(ModuleLegacy.resources.get("coord.localCoordName")));

        ServerProcess wrong = runTest(new File(project, "Tests/wrong-greeting.tst"), registry, "-cs", coordinator);
        assertEquals(wrong.output(), 1, wrong.exitValue());
        assertTrue(wrong.output(), wrong.output().contains(": 0 passed, 1 failed"));
    }

    @Test
    public void anAsyncStartCarriesTheCallersSecurityToken() throws Exception {
        final ArrayBlockingQueue<String> seen = new ArrayBlockingQueue<String>(1);
        TestCoordinatorClient client = new TestCoordinatorClient(new ServiceName("tcp://127.0.0.1:2011/Coordinator"), "run1", "hello.tst") {
            @Override
            public void startTest() {
                seen.offer(String.valueOf(LisaSecurityManager.getCurrentSecurityToken()));
            }
        };
        LisaSecurityManager.setCurrentSecurityToken("token-of-the-caller");
        try {
            client.startTestAsync();
        } finally {
            LisaSecurityManager.setCurrentSecurityToken(null);
        }
        assertEquals("token-of-the-caller", seen.poll(10, TimeUnit.SECONDS));
    }
}
