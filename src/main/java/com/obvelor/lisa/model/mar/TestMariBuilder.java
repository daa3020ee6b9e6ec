package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.runpatterns.DistributionPattern;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.test.Project;

import java.io.IOException;

/**
 * Utility for building a non-VSE model archive information object. VSE Marii
 * objects cannot use this -- use the VSEMariBuilder instead.
 *
 */
public class TestMariBuilder {

    /**
     * @return TestMariBuilder create builder object
     */
    public static TestMariBuilder newBuilder() {
        return new TestMariBuilder();
    }

    /** Whether the test case is held in memory rather than referenced by file. */
    private boolean inMemoryTest = false;
    /** Project of the in-memory test case */
    private Project proj;
    /** Asset name of the in-memory test case */
    private String tcAssetName;
    /** The in-memory test case object */
    private IWriteXML tcAsset;
    /** File name of the test-case to run */
    private String tcFileName;
    /** File name of the config file to load */
    private String configFileName;
    /** Whether the staging document is held in memory rather than referenced by file. */
    private boolean inMemoryStaging = false;
    /** Reference to document description of run */
    private RunDocument rStagingDoc;
    /** Project name of the in-memory staging document */
    private String rStagingProject;
    /** File name of staging document description */
    private String fStagingDoc;

    /**
     * Default constructor.
     *
     */
    private TestMariBuilder() {
    }

    /**
     * Provides the Test Case object directly for this Information object,
     * together with the Project it belongs to and its asset name.
     *
     * @param proj project use
     * @param assetName asset name
     * @param xml XML entity to write
     * @return TestMariBuilder
     */
    public TestMariBuilder testCase(final Project proj,
                                    final String assetName,
                                    final IWriteXML xml) {
        this.inMemoryTest = true;
        this.proj = proj;
        this.tcAssetName = assetName;
        this.tcAsset = xml;
        return this;
    }

    /**
     * Uses a Test Case file for this Information object.
     *
     * @param tcFile
     *            testcase file name set to use
     * @return TestMariBuilder
     */
    public TestMariBuilder testCase(final String tcFile) {
        // Switching to a file clears only the flag; the earlier in-memory project and asset stay
        // set but are ignored by build.
        this.inMemoryTest = false;
        this.tcFileName = tcFile;
        return this;
    }

    /**
     * Config file.
     * @param cfgFile config file to run
     * @return TestMariBuilder
     */
    public TestMariBuilder configFile(final String cfgFile) {
        this.configFileName = cfgFile;
        return this;
    }

    /**
     * Uses an in-memory Run Document without a project name.
     *
     * @param rDoc
     *            run document from in memory set to use
     * @return TestMariBuilder
     */
    public TestMariBuilder stagingDoc(final RunDocument rDoc) {
        this.inMemoryStaging = true;
        this.rStagingDoc = rDoc;
        this.rStagingProject = null;
        return this;
    }

    /**
     * Uses an in-memory Run Document together with the name of its project.
     *
     * @param rDoc
     *            run document from in memory set to use
     * @param projName
     *            related project name
     * @return TestMariBuilder
     */
    public TestMariBuilder stagingDoc(final RunDocument rDoc,
                                      final String projName) {
        this.inMemoryStaging = true;
        this.rStagingDoc = rDoc;
        this.rStagingProject = projName;
        return this;
    }

    /**
     * Uses a Run Document file.
     *
     * @param rFile
     *            run document from local file set to use
     * @return TestMariBuilder
     */
    public TestMariBuilder stagingDoc(final String rFile) {
        // The in-memory staging document and project name are kept but ignored once this flag is
        // false.
        this.inMemoryStaging = false;
        this.fStagingDoc = rFile;
        return this;
    }

    /**
     * Creates an in memory default run document.
     *
     * @return TestMariBuilder
     * @throws IOException
     *             if error occur
     */

    public TestMariBuilder defaultStagingDoc() throws IOException {
        this.inMemoryStaging = true;
        // rStagingProject is left as set earlier, so a project name from a prior stagingDoc call
        // still applies to the default document.
        this.rStagingDoc = makeDefaultRunDoc();
        return this;
    }

    /**
     * Builds into a new ModelArchiveInfo object reference.
     *
     * @return ModelArchiveInfo created object
     */
    public ModelArchiveInfo build() {
        // An in-memory test case takes precedence over every staging choice; the staging document
        // used is whatever rStagingDoc holds, which is null if only a staging file was given.
        if (inMemoryTest) {
            return ModelArchiveInfo.createTestMARInfo(proj, tcAssetName,
                                      tcAsset, configFileName, rStagingDoc);
        }
        // A staging document set without a project name, including the default one, goes to the
        // three-argument form.
        if (inMemoryStaging && rStagingProject == null) {
            return ModelArchiveInfo.createTestMARInfo(tcFileName, configFileName, rStagingDoc);
        }
        if (inMemoryStaging) {
            return ModelArchiveInfo.createTestMARInfo(tcFileName, configFileName, rStagingDoc, rStagingProject);
        }
        return ModelArchiveInfo.createTestMARInfo(tcFileName, configFileName, fStagingDoc);
    }

    /**
     * Builds a single-user, run-once document; reporting is only attached when the feature matrix
     * allows it.
     */
    private RunDocument makeDefaultRunDoc() throws IOException {
        RunInfo ri = new RunInfo();
        ri.setRunName("Run1User1Cycle");
        // Think time 100, matching the VSE builder's default think scale of 100.
        ri.setThinking(100);
        ri.setLoadPattern(LoadPattern.makeSimpleRunOnceLoadPattern(1));

        ri.setDistributionPattern(DistributionPattern.makeSimpleDistPattern("auto"));

        if (FeatureMatrix.canDoReporting()) {
            DefaultReportToDataModel defRep = new DefaultReportToDataModel();
            ri.getReportGenerators().add(defRep);
        }

        return ri.asRunDocument();
    }


}
