/*
 * Checks that model archive metadata survives being saved and read back, and that an example test
 * runs cleanly. makeTestMariInExamples builds the metadata from the example test case, config and
 * staging document. That metadata is round-tripped through a mari file and through a .mar packed
 * from the example project, and doCompares checks the values read back. The two exec tests stage
 * the example, either directly or from a written .mar, then poll the coordinator until it stops
 * running and expect no error events.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.io.File;
import java.rmi.RemoteException;

import org.junit.Assert;
import org.junit.Test;

public class MarTests {

    /**
     * Ends with a slash so the plain string concatenations below form valid paths under the
     * examples directory.
     */
    @NonNls private static final String PROJ_HOME = "/Users/devuser/projects/cloud/lisa/dist/examples/";
    @NonNls private static final String EXAMPLE_TST = PROJ_HOME + "Tests/web-application.tst";
    @NonNls private static final String EXAMPLE_STAGE = "{{LISA_HOME}}/defaults/Run1User1Cycle.stg";
    @NonNls private static final String EXAMPLE_CONFIG = PROJ_HOME + "Configs/project.config";
    
    @Test
    public void testCreateMariSerialization() throws Exception {
        ModelArchiveInfo mari = makeTestMariInExamples();
        
        // just save and re-read
        File tmariFile = new File(TestExec.lookupLisaPropsValue("{{LISA_HOME}}/examples"), "unit-testing-mari.mari");
        // Both the file name and the directory are fixed, so each run overwrites the previous
        // output.
        mari.save(tmariFile);
        
        // check that it was written correctly
        ModelArchiveInfo readMARInfo = ModelArchiveInfo.load(tmariFile);
        
        doCompares(readMARInfo);
    }
    
    @Test
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value="DMI",
            justification="This is a unit test thing; we ought to fix this eventually")
    public void testMakeMar() throws Exception {
        
        ModelArchiveInfo mari = makeTestMariInExamples();
        
        Project project = Project.loadProject(new File(PROJ_HOME));
        // writeModelArchive(File)
        File marFile = new File(Environment.getTempDir(), "unit-testing-mari.mar");
        ModelArchive mar1 = new ModelArchive(project, mari);
        // writeModelArchive only appends .mar when the name lacks it, so this file keeps its exact
        // name.
        mar1.writeModelArchive(marFile);
        
        // check that it was written correctly
        ModelArchive mar2 = new ModelArchive(marFile);
        ModelArchiveInfo readInfo = mar2.getMARInfo();
        
        doCompares(readInfo);
    }
    @Test
    public void testExecAutoMar() throws Exception {
        Coordinator c = TestRunner.stageTest(EXAMPLE_STAGE, EXAMPLE_TST, EXAMPLE_CONFIG,
                null);
        runTest(c);
          
    }    
    
    @Test
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
            value="DMI",
            justification="This is a unit test thing; we ought to fix this eventually")
    public void testExecMar() throws Exception {
        ModelArchiveInfo mari = makeTestMariInExamples();
        
        Project project = Project.loadProject(new File(PROJ_HOME));
        File marFile = new File(Environment.getTempDir(), "unit-testing-mari.mar");
        ModelArchive mar = new ModelArchive(project, mari);
        mar.writeModelArchive(marFile);
        
        // Only the archive path is passed, so the test, config and stage all come from the
        // metadata packed into the .mar.
        Coordinator c = TestRunner.stageTestByMAR(null, marFile.getAbsolutePath(), null);
        runTest(c);
    }
    
    private void runTest(Coordinator c) throws RemoteException, TestRunException, InterruptedException {
        c.startTest();
        // The do-while sleeps once before the first status check and then polls every second, with
        // no upper limit on waiting.
        do {
            Thread.sleep(1000);
        } while (c.getStatus() == Coordinator.STATUS_RUNNING);
        Assert.assertEquals(c.getErrorEventListSize(), 0);
    }
    
    private static ModelArchiveInfo makeTestMariInExamples() {
        new Environment("testingmars");
        ModelArchiveInfo mari = TestMariBuilder.newBuilder()
                .testCase(EXAMPLE_TST)
                .configFile(EXAMPLE_CONFIG)
                .stagingDoc(EXAMPLE_STAGE)
                .build();
        
        // doCompares expects exactly this name after every round trip.
        mari.setName("NotSure");
        
        return mari;
    }
    
    private static void doCompares(ModelArchiveInfo readMARInfo) {
        Assert.assertEquals(readMARInfo.getName(), "NotSure");
        Assert.assertEquals(readMARInfo.getType(), ModelArchiveInfoType.TEST);
        // Passes only if the builder's configFile value is stored under the Configuration
        // deployment parameter.
        Assert.assertEquals(readMARInfo.getDeploymentParameter("Configuration"), EXAMPLE_CONFIG);
    }
    
    /**
     * Runs three tests in sequence and exits with status 1 at the first exception; testExecMar is
     * not called here.
     */
    public static void main(String[] args) {
        try {
            MarTests mt = new MarTests();
            mt.testCreateMariSerialization();
            mt.testMakeMar();
            mt.testExecAutoMar();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

}
