/*
 * Runs props.tst, which reads a properties file from the temporary folder and writes its values as
 * a CSV row. When the input file is absent, the test takes the error route instead.
 */
package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PropertyStepsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StepRun start(String inFile) throws Exception {
        StepRun r = StepRun.load("props.tst");
        r.ts.setStateValue("dir", tmp.getRoot().getAbsolutePath());
        r.ts.setStateValue("inFile", inFile);
        return r.run();
    }

    @Test
    public void readPropertiesThenWriteThemAsACsvRow() throws Exception {
        // ISO-8859-1 is the encoding java.util.Properties uses for byte streams.
        Files.write(new File(tmp.getRoot(), "in.properties").toPath(),
                "user=alice\ncount=3\n".getBytes(StandardCharsets.ISO_8859_1));
        StepRun r = start("in.properties");
        assertEquals(Arrays.asList("read", "write", "end"), r.steps);
        assertEquals("alice", r.ts.getStateValue("user"));
        // The write step's response is only the row it added, without the header.
        assertEquals("alice,3 items\n", r.ts.getNodeResponse("write"));
        // The file itself holds the header line followed by the row.
        assertEquals("user,total\nalice,3 items\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "out.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingPropertyFileGoesToTheOnErrorStep() throws Exception {
        StepRun r = start("absent.properties");
        // A missing input file goes straight from read to missing, skipping write.
        assertEquals(Arrays.asList("read", "missing", "fail"), r.steps);
        assertEquals("no file absent.properties", r.ts.getNodeResponse("missing"));
    }
}
