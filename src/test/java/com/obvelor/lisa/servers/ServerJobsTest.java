/*
 * Starts a registry, a coordinator server and two simulator servers as separate JVMs under one
 * temporary LISA_HOME on 127.0.0.1. It then runs ServiceManager and CVSManager as short-lived
 * processes against them and checks the results through a RegistryClient. The registry is started
 * and awaited alone first, while the other three start together and are awaited afterwards. The
 * tests share the registry's state: one adds a coordinator through remote initialisation and
 * another stops the second simulator, so checks that need a simulator use the first one.
 */
package com.obvelor.lisa.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.RegistryClient;

/**
 * The server jobs as their users run them: a registry, a coordinator server and simulator
 * servers started by their own mains, each in its own JVM on free localhost ports; the
 * ServiceManager (status, stop, remote initialisation) and CVSManager command lines against them.
 */
public class ServerJobsTest {

    /**
     * Main classes are named as strings because each runs in a child JVM launched through
     * ServerProcess.
     */
    private static final String REGISTRY_MAIN = "com.obvelor.lisa.coordinator.TestRegistryImpl";
    private static final String COORDINATOR_MAIN = "com.obvelor.lisa.coordinator.CoordinatorServerImpl";
    private static final String SIMULATOR_MAIN = "com.obvelor.lisa.coordinator.SimulatorServerImpl";
    private static final String SERVICE_MANAGER_MAIN = "com.obvelor.lisa.coordinator.ServiceManager";
    private static final String CVS_MANAGER_MAIN = "com.obvelor.lisa.coordinator.CVSManager";

    private static File home;
    private static String registry;
    private static String coordinator;
    private static String simulator;
    /** the simulator the ServiceManager test stops */
    private static String simulator2;
    /**
     * Held apart so the stop test can wait for this process's exit code.
     */
    private static ServerProcess simulator2Server;
    /**
     * Index 0 is the registry, started first; teardown stops it after all others.
     */
    private static final List<ServerProcess> servers = new ArrayList<ServerProcess>();

    @BeforeClass
    public static void startServers() throws Exception {
        home = ServerProcess.newLisaHome();
        registry = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Registry";
        coordinator = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Coordinator";
        simulator = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Simulator";
        simulator2 = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Simulator2";

        ServerProcess reg = start(REGISTRY_MAIN, "-n", registry);
        // Waiting on the full name ties the match to this registry's own line.
        reg.waitFor("Registry " + registry + " ready.", 60);
        ServerProcess cs = start(COORDINATOR_MAIN, "-n", coordinator, "-m", registry);
        ServerProcess sim = start(SIMULATOR_MAIN, "-n", simulator, "-m", registry);
        simulator2Server = start(SIMULATOR_MAIN, "-n", simulator2, "-m", registry);
        cs.waitFor(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"), 60);
        // The ready message is followed by the quoted name, so each wait matches its own simulator
        // rather than whichever prints first.
        sim.waitFor(ModuleLegacy.resources.get("sim.readyMsg") + " '" + simulator + "'", 60);
        simulator2Server.waitFor(ModuleLegacy.resources.get("sim.readyMsg") + " '" + simulator2 + "'", 60);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // the servers detach from the registry as they stop, so the registry goes last
        ServerProcess.stopAll(servers.subList(1, servers.size()));
        ServerProcess.stopAll(servers.subList(0, 1));
        ServerProcess.deleteLisaHome(home);
    }

    private static ServerProcess start(String mainClass, String... args) throws Exception {
        return start(new ArrayList<String>(), mainClass, args);
    }

    private static ServerProcess start(List<String> sysProps, String mainClass, String... args) throws Exception {
        ServerProcess p = new ServerProcess(home, sysProps, mainClass, args);
        servers.add(p);
        return p;
    }

    /**
     * Passes null as the lab and collects the names into a set, so membership checks ignore order
     * and repeats.
     */
    private static Set<String> simulatorNames(TestRegistry reg) throws Exception {
        Set<String> names = new HashSet<String>();
        for (SimulatorServer s : reg.getSimulators(null).values()) {
            names.add(s.getName());
        }
        return names;
    }

    private static Set<String> coordinatorNames(TestRegistry reg) throws Exception {
        Set<String> names = new HashSet<String>();
        for (CoordinatorServer s : reg.getCoordinatorServers(null).values()) {
            names.add(s.getName());
        }
        return names;
    }

    @Test
    public void coordinatorAndSimulatorRegisterWithTheRegistry() throws Exception {
        TestRegistry reg = new RegistryClient(new ServiceName(registry));
        assertTrue(coordinatorNames(reg).contains(coordinator));
        assertTrue(simulatorNames(reg).contains(simulator));
    }

    @Test
    public void aServerWaitingForRemoteInitStartsWithTheArgumentsSent() throws Exception {
        // One port serves both as part of coordinator2's name and as lisa.net.2.port for the
        // waiting server and the ServiceManager.
        int port = ServerProcess.freePort();
        String coordinator2 = "tcp://127.0.0.1:" + port + "/Coordinator2";
        // the waiting server listens on its app's port, where the ServiceManager looks for it
        List<String> onPort = Arrays.asList("-Dlisa.net.2.port=" + port);
        // -remoteInit starts the coordinator with no -n or -m; it gets them later from the
        // ServiceManager.
        ServerProcess cs2 = start(onPort, COORDINATOR_MAIN, "-remoteInit");
        // Waiting for this message first ensures the ServiceManager runs only once the waiting
        // server has printed it.
        cs2.waitFor(ModuleCore.resources.get("autogen.coordinator.RemoteInitServerImpl.str.1"), 60);

        // -host and the shared port locate the waiting server; -n and -m are the start-up
        // arguments it is sent.
        ServerProcess init = ServerProcess.run(home, onPort, SERVICE_MANAGER_MAIN, "-remoteInit", "-host", "127.0.0.1", "-app", "CS",
                "-n", coordinator2, "-m", registry);
        assertEquals(init.output(), 0, init.exitValue());
        // After initialisation the same process prints the coordinator's ready text and must then
        // be listed in the registry under coordinator2.
        cs2.waitFor(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"), 60);
        assertTrue(coordinatorNames(new RegistryClient(new ServiceName(registry))).contains(coordinator2));
    }

    @Test
    public void serviceManagerShowsStatusAndStopsAServer() throws Exception {
        // -s all lists the registered servers through the registry, so both names must appear in
        // the output.
        ServerProcess all = ServerProcess.run(home, SERVICE_MANAGER_MAIN, "-s", "all", "-m", registry);
        assertEquals(all.output(), 0, all.exitValue());
        assertTrue(all.output(), all.output().contains(coordinator));
        assertTrue(all.output(), all.output().contains(simulator));

        // -o takes only the service name, with no -m.
        ServerProcess stop = ServerProcess.run(home, SERVICE_MANAGER_MAIN, "-o", simulator2);
        assertEquals(stop.output(), 0, stop.exitValue());
        // The stopped simulator must exit with code 0 within 60 s; otherwise waitForExit kills it
        // and fails.
        assertEquals(simulator2Server.output(), 0, simulator2Server.waitForExit(60));
        // Once it has exited, the simulator must no longer be listed, so it detached from the
        // registry on the way down.
        assertFalse(simulatorNames(new RegistryClient(new ServiceName(registry))).contains(simulator2));
    }

    @Test
    public void cvsManagerRefusesWithoutALicence() throws Exception {
        // Only the output is checked, not the exit code; the program must print the
        // CVSManager.str.34 resource text.
        ServerProcess list = ServerProcess.run(home, CVS_MANAGER_MAIN, "-m", registry, "-l");
        assertTrue(list.output(), list.output().contains(ModuleCore.resources.get("autogen.coordinator.CVSManager.str.34")));
    }
}
