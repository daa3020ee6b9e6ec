/*
 * Feeds one JUnit XML result into a temporary directory and runs junitlisareport with only todir
 * set. It then checks the aggregated XML, the frames index, and the failures page that the task
 * writes into that same directory.
 */
package com.obvelor.lisa.suites;

import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.ant.JUnitLisaReportTask;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Project;
import org.junit.Test;

/**
 * The ant task junitlisareport: with no fileset or report given it aggregates the TEST-*.xml of
 * its todir into a frames report there.
 */
public class JUnitLisaReportTaskTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aggregatesTestResultsIntoAFramesReport() throws Exception {
        // The same directory serves as the input fileset and as the output todir.
        File dir = Files.createTempDirectory("lisa-report").toFile();
        try (InputStream in = getClass().getResourceAsStream("TEST-com.example.SampleTest.xml")) {
            Files.copy(in, new File(dir, "TEST-com.example.SampleTest.xml").toPath());
        }
        Project p = new Project();
        // init sets up the project so the task can run outside a build file.
        p.init();
        JUnitLisaReportTask t = new JUnitLisaReportTask();
        t.setProject(p);
        t.setTodir(dir);
        t.execute();

        String all = read(new File(dir, "TESTS-TestSuites.xml"));
        assertTrue(all, all.contains("name=\"com.example.SampleTest\""));
        assertTrue(new File(dir, "index.html").isFile());
        // The failure message from the sample result must reach the failures page.
        assertTrue(read(new File(dir, "alltests-fails.html")).contains("expected 1"));
    }
}
