/*
 * Copies a small Demo project from class resources into a temporary folder before each test. It
 * then runs MarMaker's main with exits turned off and System.out and System.err captured, and
 * checks the archives written to an out folder, either by listing their entries through
 * ModelArchive or through the printed show output. Tests cover creating from one .mari, building
 * every .mari under a source directory with numbered names on clashes, optimized against full
 * archives, and a .mari naming a missing test. One test links two new projects whose tests call
 * each other's subprocesses and checks that the subproject list holds each directory once. Another
 * runs MakeResStrings with empty standard input and checks that its source file is unchanged.
 */
package com.obvelor.lisa.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.model.mar.MarMaker;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.tools.MakeResStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MarMaker run through its main, as the command line does, on a small project on disk (the
 * Demo project of this package: lisa.project, Configs/project.config, Tests/hello.tst reading
 * Data/data.csv, an unrelated Tests/other.tst, and MARInfos/hello.mari naming hello.tst).
 */
public class MarMakerTest {

    /**
     * Paths relative to the Demo resource folder; makeProject recreates the same layout under the
     * project directory.
     */
    private static final String[] DEMO_FILES = {
        "lisa.project", "Configs/project.config", "Tests/hello.tst", "Tests/other.tst", "Data/data.csv",
        "MARInfos/hello.mari"
    };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt for each test under the rule's per-test root, so files from one test do not reach
     * another.
     */
    private File project;
    private File out;

    @Before
    public void makeProject() throws Exception {
        project = new File(tmp.getRoot(), "Demo");
        for (String name : DEMO_FILES) {
            copyResource("Demo/" + name, new File(project, name));
        }
        out = tmp.newFolder("out");
    }

    @After
    public void allowExitsAgain() {
        // The exit flag is set through a static call, so it is turned back on after each test and
        // does not carry into other tests.
        MarMaker.setDoNotSystemExit(false);
    }

    @Test
    public void createsAMarFromAMariAndShowsIt() throws Exception {
        File mari = new File(project, "MARInfos/hello.mari");
        // The archive is named after the .mari, which gives hello.mar in the target folder.
        run("--create", "-m", mari.getPath(), "-t", out.getPath());

        File mar = new File(out, "hello.mar");
        assertTrue(mar.isFile());
        // Next to its .maraudit and .marinfo entries, the archive holds the project files under
        // the project folder name Demo.
        List<String> entries = Arrays.asList(new ModelArchive(mar).getEntryNames());
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(
                ".maraudit", ".marinfo", "Demo/lisa.project", "Demo/Tests/hello.tst", "Demo/Configs/project.config")));

        String shown = run("-s", mar.getPath());
        assertTrue(shown, shown.contains("<name>hello</name>"));
        assertTrue(shown, shown.contains("<PrimaryAsset>Tests/hello.tst</PrimaryAsset>"));
        // The shown info records the source project root as the path the project was copied to.
        assertTrue(shown, shown.contains("<LISA_SOURCE_PROJ_ROOT>" + project.getPath() + "</LISA_SOURCE_PROJ_ROOT>"));
    }

    /**
     * -s is --show and -d is --source-dir; every .mari under the source directory is built, and a
     * name already taken in the target gets _1, _2 ...
     */
    @Test
    public void sourceDirectoryBuildsEveryMariAndNumbersNameClashes() throws Exception {
        // Only hello.mari exists under the source directory, so each run adds one archive and the
        // three runs give three names.
        run("-c", "-d", project.getPath(), "-t", out.getPath());
        // The pattern HEL*.mari still picks hello.mari, and this second build is numbered
        // hello_1.mar.
        run("-c", "--source-dir", project.getPath(), "-m", "HEL*.mari", "-t", out.getPath());
        run("-c", "-d", project.getPath(), "-t", out.getPath());
        String[] names = out.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertEquals(Arrays.asList("hello.mar", "hello_1.mar", "hello_2.mar"), Arrays.asList(names));

        // -s also accepts a .mari itself, not only a built .mar.
        String shown = run("-s", new File(project, "MARInfos/hello.mari").getPath());
        assertTrue(shown, shown.contains("<name>hello</name>"));
    }

    /**
     * An optimized archive holds what its test uses (the project file, its configuration, the
     * files it refers to); a full one holds the whole project.
     */
    @Test
    public void optimizedArchiveHoldsOnlyWhatTheTestUses() throws Exception {
        File full = new File(project, "MARInfos/full.mari");
        // full.mari is copied in before both runs, so the full archive lists it among its entries.
        copyResource("full.mari", full);
        run("-c", "-m", new File(project, "MARInfos/hello.mari").getPath(), "-t", out.getPath());
        run("-c", "-m", full.getPath(), "-t", out.getPath());

        List<String> optimized = Arrays.asList(new ModelArchive(new File(out, "hello.mar")).getEntryNames());
        assertTrue(optimized.toString(), optimized.containsAll(Arrays.asList(
                "Demo/lisa.project", "Demo/Configs/project.config", "Demo/Tests/hello.tst", "Demo/Data/data.csv")));
        // Files the test does not use stay out of the optimized archive, even when they sit in
        // folders it does use.
        assertFalse(optimized.toString(), optimized.contains("Demo/Tests/other.tst"));
        assertFalse(optimized.toString(), optimized.contains("Demo/MARInfos/hello.mari"));

        List<String> whole = Arrays.asList(new ModelArchive(new File(out, "full.mar")).getEntryNames());
        assertTrue(whole.toString(), whole.containsAll(Arrays.asList(
                "Demo/Tests/other.tst", "Demo/Data/data.csv", "Demo/MARInfos/hello.mari", "Demo/MARInfos/full.mari")));
    }

    /** A .mari naming a test the project lacks gives no archive, and MarMaker says why. */
    @Test
    public void refusesAMariNamingAMissingTest() throws Exception {
        File ghost = new File(project, "MARInfos/ghost.mari");
        copyResource("ghost.mari", ghost);
        String said = run("--create", "-m", ghost.getPath(), "-t", out.getPath());
        assertTrue(said, said.contains("Error:"));
        assertTrue(said, said.contains("ghost.tst"));
        // No partial archive is left in the target folder.
        assertEquals(0, out.list().length);
    }

    /** Runs MarMaker's main with its exits defeated and returns what it printed. */
    private static String run(String... args) throws Exception {
        // Both streams are saved and restored in finally, so a throwing main still leaves the
        // console as it was.
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // One autoflushing UTF-8 stream takes both out and err, so error text comes back in the
        // returned string in print order.
        PrintStream ps = new PrintStream(buf, true, "UTF-8");
        System.setOut(ps);
        System.setErr(ps);
        try {
            MarMaker.setDoNotSystemExit(true);
            MarMaker.main(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return buf.toString("UTF-8");
    }

    private static void copyResource(String name, File to) throws Exception {
        to.getParentFile().mkdirs();
        // getResourceAsStream resolves the name relative to this class's package, so the resources
        // sit beside MarMakerTest.
        try (InputStream in = MarMakerTest.class.getResourceAsStream(name)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The two projects refer to each other, and the timeout bounds the subproject walk.
     */
    @Test(timeout = 60000)
    public void twoProjectsCallingEachOthersSubprocessesAreListedOnceEach() throws Exception {
        File a = tmp.newFolder("A");
        File b = tmp.newFolder("B");
        Project first = Project.createNewProject(a);
        Project.createNewProject(b);
        // a.tst in A calls b.tst in B, and the next line has b.tst call a.tst back, making a cycle
        // across the two projects.
        writeTestCallingSubprocess(new File(a, "Tests/a.tst"), new File(b, "Subprocesses/b.tst"));
        writeTestCallingSubprocess(new File(b, "Subprocesses/b.tst"), new File(a, "Tests/a.tst"));

        List<Project> subProjects = new ArrayList<Project>();
        ModelArchiveUtils.getSubprojectProjectList(first, subProjects);

        List<File> dirs = new ArrayList<File>();
        for (Project p : subProjects) {
            // Canonical files make a directory reached by different paths compare equal in the
            // duplicate check.
            dirs.add(p.getProjectDir().getCanonicalFile());
        }
        assertTrue(dirs.contains(b.getCanonicalFile()));
        // A set no smaller than the list means no project directory appears twice.
        assertEquals(dirs.size(), new HashSet<File>(dirs).size());
    }

    private static void writeTestCallingSubprocess(File test, File subprocess) throws Exception {
        test.getParentFile().mkdirs();
        // A minimal test case document with one node whose Subprocess element holds the absolute
        // path of the called test.
        Files.write(test.toPath(), ("<TestCase name=\"" + test.getName() + "\"><Node name=\"call\" type=\"x\">"
                + "<Subprocess>" + subprocess.getAbsolutePath() + "</Subprocess></Node></TestCase>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** MakeResStrings leaves a source as it was when its input ends before a prefix is given. */
    @Test
    public void makeResStringsKeepsTheSourceWhenInputEnds() throws Exception {
        File res = tmp.newFile("strings.properties");
        File src = tmp.newFile("About.java");
        String code = "class About {\n    String title = \"About\";\n}\n";
        Files.write(src.toPath(), code.getBytes(StandardCharsets.UTF_8));
        InputStream oldIn = System.in;
        // Empty standard input makes the first read hit end of input before any prefix is typed.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            MakeResStrings.main(new String[] {res.getPath(), "Strings.get", src.getPath()});
        } finally {
            System.setIn(oldIn);
        }
        // Compares the whole file byte for byte, so any rewrite at all fails the test.
        assertEquals(code, new String(Files.readAllBytes(src.toPath()), StandardCharsets.UTF_8));
    }
}
