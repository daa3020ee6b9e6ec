package com.obvelor.lisa.runner;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.TestRegistryImpl;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.coordinator.TestRunnerConfiguration;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line Test Runner's single-test job, through the calls its main makes for
 * "TestRunner -t test.tst -a" (the arguments, the built-in 1 user 1 cycle staging document, staging
 * on a coordinator and running it), with the registry in this process: no coordinator server is
 * registered, so the test runs on an in-process coordinator and its local simulator.
 */
public class TestRunnerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File project;

    private static TestRegistry previous;
    private static TestRegistryImpl registry;

    @BeforeClass
    public static void registry() throws Exception {
        RunnerFixture.home();
        TestRunner.initialize();
        previous = Environment.getTestRegistry();
        // a name of its own, beside any registry another test made in this JVM
        registry = new TestRegistryImpl(new ServiceName("tcp://localhost:" + RunnerFixture.freePort() + "/RunnerRegistry"));
    }

    @AfterClass
    public static void restore() throws Exception {
        Environment.setTestRegistry(previous);
    }

    @Before
    public void project() throws Exception {
        Environment.setTestRegistry(registry);
        project = tmp.newFolder("project");
        File src = TestCaseDocumentTest.resource("project");
        new File(project, "Tests").mkdirs();
        for (String f : new String[] { "lisa.project", "Tests/hello.tst", "Tests/wrong-greeting.tst" }) {
            Files.copy(new File(src, f).toPath(), new File(project, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** What TestRunner.main does for "-t test -a": stage the test, then run it and wait. */
    private int run(String test, ByteArrayOutputStream out, int[] counts) throws Exception {
        TestRunnerConfiguration c = TestRunner.generateConfiguration(new String[] { "-t", new File(project, test).getPath(), "-a" });
        Coordinator coordinator = TestRunner.stageTest(c.getStagingDocument(), c.getTestDocument(), c.getConfigFile(),
                c.getCoordinatorServerName());
        int exit = TestRunner.runThisTest(coordinator, c.getTestUpdateInterval(), new PrintStream(out, true),
                TestRunner.ExecutionMode.Embedded);
        TestRunHistory h = ((TestCoordinator) coordinator).getTestRunHistory();
        counts[0] = (int) h.getPassingCount();
        counts[1] = (int) h.getFailedCount();
        return exit;
    }

    @Test
    public void runsATestCaseOnceAndGivesItsResult() throws Exception {
        int[] counts = new int[2];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(out.toString(), 0, run("Tests/hello.tst", out, counts));
        assertEquals("passed", 1, counts[0]);
        assertEquals("failed", 0, counts[1]);
    }

    /** A configuration whose file fails to be written is not taken as saved. */
    @Test(expected = FileNotFoundException.class)
    public void aConfigurationThatFailsToBeWrittenIsNotSaved() throws Exception {
        new Configuration("project", new ParameterList()).saveExternalConfig(new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("No space left on device");
            }
        });
    }

    @Test
    public void aFailingAssertionFailsTheRun() throws Exception {
        int[] counts = new int[2];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(out.toString(), 1, run("Tests/wrong-greeting.tst", out, counts));
        assertEquals("passed", 0, counts[0]);
        assertEquals("failed", 1, counts[1]);
    }
}
