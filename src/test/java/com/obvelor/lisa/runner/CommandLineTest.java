/*
 * Checks command-line parsing two ways. MarMaker's static argument set is read by reflection and
 * fed to a CmdLineArgumentHandler, and TestRunner.generateConfiguration turns runner switches into
 * a TestRunnerConfiguration. RunnerFixture.home runs before any test, so its system properties are
 * in place before the environment is first used. The reflective helper both builds the handler and
 * fetches the constants that the results are compared with.
 */
package com.obvelor.lisa.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.coordinator.TestRunnerConfiguration;
import com.obvelor.lisa.model.mar.MarMaker;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.CmdLineArgument;
import com.obvelor.util.CmdLineArgumentHandler;
import com.obvelor.util.CmdLineArgumentSet;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Command-line parsing as the programs do it: CmdLineArgumentHandler over MarMaker's argument set
 * (read the way MarMaker.main reads it), and the TestRunner's own parsing into its configuration.
 */
public class CommandLineTest {

    @BeforeClass
    public static void home() throws Exception {
        RunnerFixture.home();
    }

    /**
     * Reads a static MarMaker field whatever its access; get(null) works only because the field is
     * static, and a wrong name throws NoSuchFieldException, which fails the test.
     */
    private static Object marMakerArg(String field) throws Exception {
        Field f = MarMaker.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private static CmdLineArgumentHandler marMaker(String... args) throws Exception {
        return new CmdLineArgumentHandler((CmdLineArgumentSet) marMakerArg("CMD_LINE_ARGS"), args, true);
    }

    @Test
    public void marMakerArgumentsGiveTheActionAndItsDependentValues() throws Exception {
        File dir = TestCaseDocumentTest.resource("project");
        // Mixes short switches, the --name=value form and a value after -a; -c comes first, so the
        // handler's first argument is the action.
        CmdLineArgumentHandler cmd = marMaker("-c", "-m", "demo.mari", "--target-dir=" + dir.getPath(), "-a", "out.mar");
        assertTrue(cmd.isAllOk());

        CmdLineArgumentHandler.Argument create = cmd.getNextArgument();
        assertEquals(marMakerArg("CREATE"), create.getArgument());
        // the action takes the switches it depends on, wherever they stand
        Map<CmdLineArgument, Object> deps = cmd.getDependentArguments(new CmdLineArgument[] {
                (CmdLineArgument) marMakerArg("MARI"), (CmdLineArgument) marMakerArg("ARCHIVE"),
                (CmdLineArgument) marMakerArg("SOURCE"), (CmdLineArgument) marMakerArg("TARGET") });
        // Values come back typed: -m stays a String, while -a and --target-dir become Files.
        assertEquals("demo.mari", deps.get(marMakerArg("MARI")));
        assertEquals(new File("out.mar"), deps.get(marMakerArg("ARCHIVE")));
        assertEquals(dir, deps.get(marMakerArg("TARGET")));
        // SOURCE was never given, so it has no key at all rather than a null value.
        assertFalse(deps.containsKey(marMakerArg("SOURCE")));
        assertNull("the dependent switches were taken", cmd.getNextArgument());
    }

    @Test
    public void badMarMakerCommandLinesAreRefused() throws Exception {
        assertFalse("unknown switch", marMaker("-c", "-x").isAllOk());
        assertFalse("value missing", marMaker("-c", "-m").isAllOk());
        assertFalse("--show needs an existing file", marMaker("-s", "no-such.mar").isAllOk());
        assertFalse("--target-dir needs a directory",
                marMaker("-c", "-t", TestCaseDocumentTest.resource("project/lisa.project").getPath()).isAllOk());
        // -h also leaves isAllOk false, so help and bad input cannot be told apart by that flag
        // alone.
        assertFalse("help", marMaker("-h").isAllOk());
        assertFalse("nothing to do", marMaker().isAllOk());
    }

    @Test
    public void testRunnerArguments() throws Exception {
        TestRunner.initialize();
        // {{LISA_HOME}} in the -T value is expanded to the home RunnerFixture set; -T here and -t
        // below both fill the test document.
        TestRunnerConfiguration c = TestRunner.generateConfiguration(new String[] { "-T", "{{LISA_HOME}}t.tst", "--autoStart",
                "-cs", "local", "-u", "5" });
        assertEquals(Environment.LISA_HOME + "t.tst", c.getTestDocument());
        assertTrue(c.getAutoStart());
        assertEquals("local", c.getCoordinatorServerName());
        // the built-in staging document unless one is named
        assertEquals("com.obvelor.lisa.files.1user1cycle.stg", c.getStagingDocument());
        // -u without a password is the update interval, with one it is the user
        assertEquals(5, c.getTestUpdateInterval());
        assertNull(c.getUser());

        // With -p present the same -u becomes the user name, and -r replaces the built-in staging
        // document.
        c = TestRunner.generateConfiguration(new String[] { "-t", "t.tst", "-u", "bob", "-p", "secret", "-r", "my.stg" });
        assertEquals("bob", c.getUser());
        assertEquals("secret", c.getPassword());
        assertEquals("my.stg", c.getStagingDocument());
        // The interval falls back to its default constant, since -u was taken as the user.
        assertEquals(TestRunnerConfiguration.DEFAULT_TEST_UPDATE_INTERVAL, c.getTestUpdateInterval());
    }
}
