package com.obvelor.lisa.marrun;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.TestRegistryImpl;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.coordinator.TestRunnerConfiguration;
import com.obvelor.lisa.model.mar.MarMaker;
import com.obvelor.lisa.test.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "TestRunner -mar x.mar -a" on an archive built by "MarMaker --create -m x.mari -t out" from the
 * Demo project of the tools tests, whose hello.mari names no staging document: the archived test
 * runs with the built-in 1 user 1 cycle staging document. The registry is in this process and no
 * coordinator server is registered, so the test runs on an in-process coordinator.
 */
public class MarRunTest {

    /**
     * MarMaker is given file paths, so these Demo resources are copied out of the class path into
     * a directory with the same layout.
     */
    private static final String[] DEMO_FILES = {
        "lisa.project", "Configs/project.config", "Tests/hello.tst", "Data/data.csv", "MARInfos/hello.mari"
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsAnArchivedTestWhoseInfoNamesNoStagingDocument() throws Exception {
        fixture("home");
        File project = new File(tmp.getRoot(), "Demo");
        for (String name : DEMO_FILES) {
            File to = new File(project, name);
            // Some names include a folder such as Configs/ or MARInfos/, which has to exist before
            // Files.copy can write into it.
            to.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/com/obvelor/lisa/tools/Demo/" + name)) {
                Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        File out = tmp.newFolder("out");
        // Keeps MarMaker.main from ending the JVM, and with it the test run. It is reset in
        // finally so later callers get the normal exit even if archive creation throws.
        MarMaker.setDoNotSystemExit(true);
        try {
            MarMaker.main(new String[] { "--create", "-m", new File(project, "MARInfos/hello.mari").getPath(), "-t", out.getPath() });
        } finally {
            MarMaker.setDoNotSystemExit(false);
        }

        TestRunner.initialize();
        // The test registry is process-wide state. The previous one is restored in finally so
        // other tests in this JVM keep theirs.
        TestRegistry previous = Environment.getTestRegistry();
        // A free port from the fixture keeps this registry's service name from clashing with a
        // listener already on the machine.
        Environment.setTestRegistry(new TestRegistryImpl(new ServiceName("tcp://localhost:" + fixture("freePort") + "/MarRunRegistry")));
        try {
            // what TestRunner.main does for "-mar out/hello.mar -a" with a TEST archive
            TestRunnerConfiguration c = TestRunner.generateConfiguration(new String[] { "-mar", new File(out, "hello.mar").getPath(), "-a" });
            Coordinator coordinator = TestRunner.stageTestByMAR(null, c.getMarFile(), c.getCoordinatorServerName());
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            int exit = TestRunner.runThisTest(coordinator, c.getTestUpdateInterval(), new PrintStream(text, true),
                    TestRunner.ExecutionMode.Embedded);
            // The runner's printed output is the failure message, so a non-zero exit shows what
            // the run reported.
            assertEquals(text.toString(), 0, exit);
            assertEquals("passed", 1, ((TestCoordinator) coordinator).getTestRunHistory().getPassingCount());
        } finally {
            Environment.setTestRegistry(previous);
        }
    }

    /** Calls the runner tests' fixture (LISA_HOME, localhost, free ports), which is package-private there. */
    private static Object fixture(String name) throws Exception {
        // Reflection is needed because the fixture methods are package-private in another package.
        // setAccessible must precede invoke, which passes null because the methods are static.
        Method m = Class.forName("com.obvelor.lisa.runner.RunnerFixture").getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }
}
