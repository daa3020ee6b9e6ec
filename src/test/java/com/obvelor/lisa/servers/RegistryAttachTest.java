/*
 * Starts a registry, a coordinator server and a simulator server as separate JVMs sharing one
 * temporary LISA_HOME, all named through localhost, then runs TestRunner as a further process
 * against them. Setup waits for the registry's ready text before starting the other two, since
 * both take its name with -m. The servers list keeps start order, and teardown relies on it to
 * stop the registry last. The tests cover concurrent simulator registration, a run staged on the
 * remote coordinator, and the run's row in the registry's Derby database ending with one pass and
 * DONE set, with no duplicate-key text in the log.
 */
package com.obvelor.lisa.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.net.SimulatorServerClient;

/**
 * A registry, a coordinator server and a simulator server, each in its own JVM, named by localhost
 * (which they register under the host's name): servers attaching to the registry at the same
 * moment, a test staged with "TestRunner -cs tcp://localhost:port/Coordinator", and the run's row
 * in the registry's internal database, where the coordinator server writes its reports.
 */
public class RegistryAttachTest {

    private static File home;
    private static String registry;
    private static String coordinator;
    /**
     * Every started server in start order; index 0 is the registry because startServers starts it
     * first.
     */
    private static final List<ServerProcess> servers = new ArrayList<ServerProcess>();

    @BeforeClass
    public static void startServers() throws Exception {
        home = ServerProcess.newLisaHome();
        // Copies the project resources into the new home so each TestRunner process can point -t
        // at a file under that home.
        FileUtils.copyDirectory(new File(RegistryAttachTest.class.getResource("/com/obvelor/lisa/remoterun/project").toURI()),
                new File(home, "project"));
        registry = "tcp://localhost:" + ServerProcess.freePort() + "/Registry";
        coordinator = "tcp://localhost:" + ServerProcess.freePort() + "/Coordinator";
        // waitFor matches by containment, so "/Registry ready." is found whatever host form the
        // registry prints before it.
        start("com.obvelor.lisa.coordinator.TestRegistryImpl", "-n", registry).waitFor("/Registry ready.", 60);
        ServerProcess cs = start("com.obvelor.lisa.coordinator.CoordinatorServerImpl", "-n", coordinator, "-m", registry);
        ServerProcess sim = start("com.obvelor.lisa.coordinator.SimulatorServerImpl", "-n",
                "tcp://localhost:" + ServerProcess.freePort() + "/Simulator", "-m", registry);
        // The ready texts come from the modules' resource bundles; coordinator and simulator start
        // together and are then awaited one after the other, each for up to 60 s.
        cs.waitFor(ModuleCore.resources.get("autogen.coordinator.CoordinatorServerImpl.str.21"), 60);
        sim.waitFor(ModuleLegacy.resources.get("sim.readyMsg"), 60);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        // the servers detach from the registry as they stop, so the registry goes last
        ServerProcess.stopAll(servers.subList(1, servers.size()));
        ServerProcess.stopAll(servers.subList(0, 1));
        // deleteLisaHome ignores a null home.
        ServerProcess.deleteLisaHome(home);
    }

    private static ServerProcess start(String mainClass, String... args) throws Exception {
        ServerProcess p = new ServerProcess(home, new ArrayList<String>(), mainClass, args);
        servers.add(p);
        return p;
    }

    private static ServerProcess runTest(String... more) throws Exception {
        // The base runner switches are hello.tst, the registry and -a; any extra switches such as
        // -cs are appended after them.
        List<String> args = new ArrayList<String>(Arrays.asList("-t", new File(home, "project/Tests/hello.tst").getPath(), "-m", registry, "-a"));
        args.addAll(Arrays.asList(more));
        // The runner gets a lisa.net.5.port of its own, and run waits up to 60 s for it to exit.
        return ServerProcess.run(home, Arrays.asList("-Dlisa.net.5.port=" + ServerProcess.freePort()),
                "com.obvelor.lisa.coordinator.TestRunner", args.toArray(new String[0]));
    }

    /** Servers attaching at the same moment to a lab that has none yet, as SimulatorServerImpl attaches. */
    @Test
    public void serversAttachingAtTheSameMomentAllStay() throws Exception {
        final String lab = "attach";
        // The latch holds all eight attach calls at await until countDown, so they reach the
        // registry as close together as the threads allow.
        final CountDownLatch go = new CountDownLatch(1);
        final List<ServiceName> names = new ArrayList<ServiceName>();
        List<Callable<Void>> attaches = new ArrayList<Callable<Void>>();
        for (int i = 0; i < 8; i++) {
            final ServiceName sn = new ServiceName("tcp://localhost:" + ServerProcess.freePort() + "/Attach" + i);
            // Each task gets its own RegistryClient object, so no client instance is shared
            // between the concurrent calls.
            final TestRegistry reg = new RegistryClient(new ServiceName(registry));
            names.add(sn);
            attaches.add(new Callable<Void>() {
                public Void call() throws Exception {
                    go.await();
                    reg.putSimulator(lab, new SimulatorServerClient(sn));
                    return null;
                }
            });
        }
        // One thread per task, so no task waits in the queue and all of them can be blocked on the
        // latch at once.
        ExecutorService pool = Executors.newFixedThreadPool(attaches.size());
        List<Future<Void>> done = new ArrayList<Future<Void>>();
        for (Callable<Void> a : attaches) {
            done.add(pool.submit(a));
        }
        go.countDown();
        for (Future<Void> f : done) {
            // get rethrows an attach failure as ExecutionException and fails after 60 s, so a
            // failed or hung registration fails the test here.
            f.get(60, TimeUnit.SECONDS);
        }
        pool.shutdown();
        TestRegistry reg = new RegistryClient(new ServiceName(registry));
        // A lost concurrent registration shows as a count below eight, with the names that did
        // stay as the message.
        assertEquals(reg.getSimulators(lab).keySet().toString(), names.size(), reg.getSimulators(lab).size());
        // Removes the eight entries again so the registry is left with only the real servers.
        for (ServiceName sn : names) {
            reg.removeSimulator(lab, sn);
        }
    }

    @Test
    public void aCoordinatorServerNamedByLocalhostRunsTheTest() throws Exception {
        ServerProcess run = runTest("-cs", coordinator);
        assertEquals(run.output(), 0, run.exitValue());
        // The summary line must report one pass, and the output must not contain the
        // coord.localCoordName resource text.
        assertTrue(run.output(), run.output().contains(": 1 passed, 0 failed"));
        assertFalse(run.output(), run.output().contains(ModuleLegacy.resources.get("coord.localCoordName")));
    }

    /**
     * The coordinator server's report writer starts again for the events that come after the run
     * is reported finished; the run's row is then inserted once and brought up to date.
     */
    @Test
    public void theRunsRowIsWrittenOnceToTheRegistrysDatabase() throws Exception {
        ServerProcess run = runTest();
        assertEquals(run.output(), 0, run.exitValue());
        // The greedy leading .* makes this capture the last run id after /detail//; if the pattern
        // is absent, replaceAll returns the whole output and the query then finds no row.
        String runId = run.output().replaceAll("(?s).*/detail//([A-Z0-9]+)/.*", "$1");

        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "local.properties"))) {
            settings.load(in);
        }
        // The port is the one newLisaHome wrote into local.properties, so the query reaches the
        // reporting database that the servers of this home share.
        String url = "jdbc:derby://localhost:" + settings.getProperty("lisadb.internal.port") + "/reporting";
        int[] row = null;
        // Polls every half second, at most 120 times (about 60 s), until the row exists with DONE
        // = 1; the row may appear before the run is marked done.
        for (int i = 0; i < 120 && (row == null || row[1] != 1); i++) {
            Thread.sleep(500);
            try (Connection c = DriverManager.getConnection(url, "lisa", "lisa");
                 PreparedStatement ps = c.prepareStatement("SELECT PASS_CNT, DONE FROM HST_TEST_RUN WHERE TEST_RUN_ID = ?")) {
                ps.setString(1, runId);
                ResultSet rs = ps.executeQuery();
                // A missing row resets row to null so the loop keeps waiting.
                row = rs.next() ? new int[] { rs.getInt(1), rs.getInt(2) } : null;
            } catch (SQLException e) {
                // the first writer is still making the tables
            }
        }
        assertTrue(runId, row != null && row[1] == 1);
        assertEquals(1, row[0]);
        String log = FileUtils.readFileToString(new File(home, ".lisa/tmp/lisa.log"), StandardCharsets.UTF_8);
        // The home's log is scanned for duplicate-key text to show the row was not inserted twice.
        assertFalse(log, log.contains("duplicate key"));
    }
}
