/*
 * Holds one suite definition (descriptive fields, default documents, run settings and an ordered
 * list of suite entries) and reads it from, or writes it back to, a suite XML document. The
 * document constructors first check that the DOM is a suite document. They then fill the scalar
 * fields through readBasics, build the RunInfo and append entries through addRegressions. writeXML
 * streams the same tags back so that a written suite can be read again. makeRegressionRunners
 * hands each entry the suite itself to expand into runners, and equality and hashing rest on the
 * id alone.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A suite
 */
public class SuiteInfo extends LisaDocInfo implements IWriteXML {
    private static Log cat = LogFactory.getLog(SuiteInfo.class);
    private static final long serialVersionUID = -8234566321768359264L;
    public static final String SUITE_TAG = "Suite";
    @NonNls
    public static final String RUN_TYPE_SERIAL = "serial";
    @NonNls
    public static final String RUN_TYPE_CONCURRENT = "concurrent";
    private static final String NAME_TAG = "Name";
    private static final String ID_TAG = "Id";
    private static final String DOC_TAG = "Documentation";
    @NonNls
    private static final String SETUP_TEST = "setup";
    @NonNls
    private static final String TEARDOWN_TEST = "teardown";
    public static final String DEF_AUDIT_TAG = "DefAudit";
    public static final String DEF_STAGING_TAG = "DefStaging";
    private static final String DEF_CS_TAG = "DefCS";
    private static final String BASE_PATH_TAG = "BasePath";
    private static final String RUN_TYPE_TAG = "RunType";
    private static final String ALLOW_DUPES_TAG = "AllowDupes";
    public static final String BASELINE_TAG = "baseline";
    
    // default audit if no @DefAudit tag specified
    public static final String DEF_AUDIT_DOC = "com.obvelor.lisa.files.DefaultAudit.aud";

    @NonNls
    public static final String SUITE_FILE_EXTENSION = ".ste";
    
    // the data
    private String name;
    private String id;
    private String runType;
    private boolean allowDuplicates; // flag to allow/disallow suites with the same guid in a batch to be run in parallel
    /**
     * Insertion order is kept: document entries come first from addRegressions, then any added by
     * addSuiteEntry or addSingleRegression. makeRegressionRunners and writeXML both walk the list
     * in that order.
     */
    private List<SuiteEntry> entries = new ArrayList<SuiteEntry>();
    private String setupTest;
    private String teardownTest;
    /**
     * Starts at the built-in audit name, but readBasics overwrites it with whatever the DefAudit
     * tag holds.
     */
    private String defAudit = DEF_AUDIT_DOC;
    private String defStaging;
    private String defCS;
    private String suiteDocPath;
    private String basePath;
    /**
     * The initial text comes from a resource lookup; readBasics replaces it with the document's
     * Documentation tag.
     */
    private String documentation = ModuleLegacy.resources.get("suiteinfo.defaultdoco");

    // run info
    private boolean baseline;  // true if a baseline run
    /**
     * Supplies the report generators and metrics; the no-arg constructor fills it with defaults,
     * while the document constructors read it from the root element.
     */
    private RunInfo runInfo;

    /**
     * Read and written through MetaUtils; stays null for suites built with the no-arg constructor
     * until setMeta is called.
     */
    private Meta meta = null;

    /**
     * Starts a blank serial suite with a freshly generated id, default run settings and the
     * default audit name, for building a suite in code rather than from a document.
     */
    public SuiteInfo() {
        name = "";
        runType = RUN_TYPE_SERIAL;
        runInfo = new RunInfo();
        runInfo.setDefaultValues();
        id = GUID.newGUIDHex();
        baseline = false;   // default suites to being a non-baseline type
    }

    /**
     * Registers the document's source in the launch state before the type check. It then reads the
     * fields, the run settings (resolved against the project root), project membership, entries
     * and baseline. A TestDefException is thrown if the document is not a suite or its entries
     * fail to load.
     */
    public SuiteInfo(LisaDocument lisaDoc) throws TestDefException {
        lisaDoc.addSourceInfoToLaunchState(getLaunchState());
        if (!DocTypes.isThisASuiteDoc(lisaDoc.getDoc()))
            throw new TestDefException(DocTypes.getWrongTypeMsg(lisaDoc.getDoc(), DocTypes.SUITEDOCTYPE), null);
        readBasics(lisaDoc.getDoc());
        runInfo = new RunInfo(lisaDoc.getDoc().getDocumentElement(), lisaDoc.getProjectRoot());

        // Only the text true, in any case, marks the suite as part of a project; writeXML emits
        // this tag whenever a project root is set.
        String isInProject = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), "IsInProject");
        if (isInProject != null && Boolean.parseBoolean(isInProject)) {
            // this file is in a project.  use the project root provided by the document and add its config props to the launch state.
            setProjectRoot(lisaDoc.getProjectRoot());
            addProjectConfigPropsToLaunchState(lisaDoc.getProjectRoot());
        }

        addRegressions(lisaDoc.getDoc());

        // Decides baseline again after readBasics. Boolean parsing gives true only for true
        // ignoring case, so yes or 1 yield false, and a missing or empty tag forces false.
        String isBaseline = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), BASELINE_TAG);
        if (!StrUtil.isEmpty(isBaseline))
            baseline = new Boolean(isBaseline);
        else
            baseline = false;
    }

    /**
     * Reads a bare DOM without project context: RunInfo is built from the root alone, and baseline
     * is reset to false after readBasics, so this constructor always yields a non-baseline suite.
     */
    public SuiteInfo(Document doc) throws TestDefException {
        if (!DocTypes.isThisASuiteDoc(doc))
            throw new TestDefException(DocTypes.getWrongTypeMsg(doc, DocTypes.SUITEDOCTYPE), null);
        readBasics(doc);
        addRegressions(doc);
        runInfo = new RunInfo(doc.getDocumentElement());
        baseline = false; // default to false if nothing
    }

    /**
     * @return the meta
     */
    public Meta getMeta() {
        return meta;
    }

    /**
     * @param meta the meta to set
     */
    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * Walks the entries in order and lets each one append its runners to l, passing this suite,
     * the config file and the visited graph shared across the whole expansion.
     */
    public void makeRegressionRunners(List<RegressionRunner> l, StagedSuite ss, String configFile, DirectedGraph<SuiteInfo> visited) throws TestDefException {
        for (SuiteEntry se : entries)
            se.addRegressionRunners(l, ss, this, configFile, null, visited);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }

    public String getRunType() {
        return runType;
    }

    public void setRunType(String runType) {
        this.runType = runType;
    }

    /**
     * Exact, case-sensitive comparison, so a run type such as Serial counts as neither serial nor
     * concurrent.
     */
    public boolean isRunTypeSerial() {
        return StrUtil.safeString(runType).equals(RUN_TYPE_SERIAL);
    }

    public boolean isRunTypeConcurrent() {
        return StrUtil.safeString(runType).equals(RUN_TYPE_CONCURRENT);
    }

    public void setSuiteDocPath(String suiteDoc) {
        suiteDocPath = suiteDoc;
    }

    public String getSuiteDocPath() {
        return suiteDocPath;
    }

    public String getSetupTest() {
        return setupTest;
    }

    public void setSetupTest(String setupTest) {
        this.setupTest = setupTest;
    }

    public String getTeardownTest() {
        return teardownTest;
    }

    public void setTeardownTest(String teardownTest) {
        this.teardownTest = teardownTest;
    }

    public List<ReportGenerator> getReportGenerators() {
        return runInfo.getReportGenerators();
    }

    public List getMetrics() {
        return runInfo.getMetrics();
    }

    public RunInfo getRunInfo() {
        return runInfo;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public String getDefAudit() {
        return defAudit;
    }

    public void setDefAudit(String defAudit) {
        this.defAudit = defAudit;
    }

    public String getDefStaging() {
        return defStaging;
    }

    public void setDefStaging(String defStaging) {
        this.defStaging = defStaging;
    }

    public String getDefCS() {
        return defCS;
    }

    public void setDefCS(String defCS) {
        this.defCS = defCS;
    }

    /**
     * Normalizes on read: a non-empty path without a trailing slash or backslash gets the platform
     * separator appended and stored back, so toString and any later writeXML also see it. For
     * example, suites/smoke becomes suites/smoke/ on a Unix-like system. A null or empty path is
     * returned as is.
     */
    public String getBasePath() {
        if (!StrUtil.isEmpty(basePath)) {
            if (!basePath.endsWith("/") && !basePath.endsWith("\\"))
                basePath = basePath + File.separatorChar;
        }
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    
    /**
     * Fills in a base path only when none is set, taking regFile up to and including its last
     * slash or backslash. For example, tests/suites/a.ste gives tests/suites/, while a name with
     * no separator gives an empty path; regFile must not be null.
     */
    public void setDefaultBasePathFrom(String regFile) {
        if (!StrUtil.isEmpty(this.basePath))
            return;
        
        int lastIndex = Math.max(regFile.lastIndexOf('/'), regFile.lastIndexOf('\\'));
        String basePath = regFile.substring(0, lastIndex+1);
        setBasePath(basePath);
    }
    
    public void addSuiteEntry(SuiteEntry se) {
        entries.add(se);
    }

    public List<SuiteEntry> getEntries() {
        return entries;
    }

    /**
     * A failure while loading entries is thrown as a TestDefException, like the constructors'
     * other errors, so a suite never runs without the entries its document names.
     */
    private void addRegressions(Document doc) throws TestDefException {
        try {
            // regressions just are in the doc itself right now
            Element d = doc.getDocumentElement();
            List<SuiteEntry> newones = SuiteEntry.loadSuiteEntries(d);
            entries.addAll(newones);
        } catch (Exception ex) {
            // The original exception travels as the cause, so the underlying parse error stays
            // visible.
            String msg = ModuleLegacy.resources.get("testing.si.badread");
            throw new TestDefException(msg, ex);
        }
    }

    /**
     * Parses one entry spec string and appends the result after any entries already loaded.
     */
    public void addSingleRegression(String regSpec) {
        addSuiteEntry(parseRegressionFromString(regSpec));
    }

    public void setBaseline(boolean baseline) {
        this.baseline = baseline;
    }

    public boolean isBaseline() {
        return baseline;
    }

    public static SuiteEntry parseRegressionFromString(String regSpec) {
        return new SuiteEntry(regSpec);
    }

    /**
     * Copies each scalar tag from the root element into its field, with the meta and id read last.
     * A missing or empty id gets a freshly generated one, so the id is never left empty here.
     */
    private void readBasics(Document doc) {
        Element d = doc.getDocumentElement();
        name = XMLUtils.findChildGetItsText(d, NAME_TAG, true);
        documentation = XMLUtils.findChildGetItsText(d, DOC_TAG, true);

        setupTest = XMLUtils.findChildGetItsText(d, SETUP_TEST, true);
        teardownTest = XMLUtils.findChildGetItsText(d, TEARDOWN_TEST, true);

        // The built-in audit name is swapped for the project-relative audit path; any other value
        // is kept as read.
        defAudit = XMLUtils.findChildGetItsText(d, DEF_AUDIT_TAG, true);
        if (DEF_AUDIT_DOC.equals(defAudit))
            defAudit = "{{LISA_RELATIVE_PROJ_ROOT}}/AuditDocs/DefaultAudit.aud";

        defStaging = XMLUtils.findChildGetItsText(d, DEF_STAGING_TAG, true);
        // Both an empty staging value and the built-in staging name fall back to the
        // project-relative Run1User1Cycle staging document.
        if (StrUtil.isEmpty(defStaging) || "com.obvelor.lisa.files.1user1cycle.stg".equals(defStaging))
            defStaging = "{{LISA_RELATIVE_PROJ_ROOT}}/StagingDocs/Run1User1Cycle.stg";

        defCS = XMLUtils.findChildGetItsText(d, DEF_CS_TAG, true);
        basePath = XMLUtils.findChildGetItsText(d, BASE_PATH_TAG, true);
        runType = XMLUtils.findChildGetItsText(d, RUN_TYPE_TAG, true);
        if (StrUtil.isEmpty(runType))
            runType = RUN_TYPE_SERIAL;
        allowDuplicates = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(d, ALLOW_DUPES_TAG, true),
                true);

        // Sets baseline only when the tag is present and leaves the field untouched otherwise;
        // both constructors then decide it again.
        String isBaseline = XMLUtils.findChildGetItsText(d, BASELINE_TAG, true);
        if (!StrUtil.isEmpty(isBaseline))
            baseline = new Boolean(isBaseline);

        // get the meta and the id
        meta = MetaUtils.getInstance().readMetaTag(d);
        id = XMLUtils.findChildGetItsText(d, ID_TAG, true);
        if (StrUtil.isEmpty(id))
            id = GUID.newGUIDHex();
    }

    /**
     * Streams the meta first and the entries last, passing field values straight to the XML
     * helper. IsInProject is written only when a project root is set, which is what lets the
     * LisaDocument constructor restore project membership.
     */
    @Override
    public void writeXML(PrintWriter ps) {

        XMLUtils.streamXMLHeader(ps);
        XMLUtils.streamOpenTag(ps, SUITE_TAG);

        MetaUtils.getInstance().writeMetaTag(ps, meta);
        XMLUtils.streamTagAndChild(ps, NAME_TAG, name);
        XMLUtils.streamTagAndChild(ps, ID_TAG, id);
        XMLUtils.streamTagAndChild(ps, DOC_TAG, documentation);

        if (getProjectRoot() != null)
            XMLUtils.streamTagAndChild(ps, "IsInProject", Boolean.toString(true));

        XMLUtils.streamTagAndChild(ps, SETUP_TEST, setupTest);
        XMLUtils.streamTagAndChild(ps, TEARDOWN_TEST, teardownTest);
        XMLUtils.streamTagAndChild(ps, DEF_AUDIT_TAG, defAudit);
        XMLUtils.streamTagAndChild(ps, DEF_STAGING_TAG, defStaging);
        XMLUtils.streamTagAndChild(ps, DEF_CS_TAG, defCS);
        XMLUtils.streamTagAndChild(ps, BASE_PATH_TAG, basePath);
        XMLUtils.streamTagAndChild(ps, RUN_TYPE_TAG, runType);
        XMLUtils.streamTagAndChild(ps, ALLOW_DUPES_TAG, String.valueOf(allowDuplicates));
        XMLUtils.streamTagAndChild(ps, BASELINE_TAG, String.valueOf(baseline));

        // A suite without run settings omits the run block entirely.
        if (runInfo != null)
            runInfo.writeRunTag(ps);

        SuiteEntry.writeSuiteEntries(ps, entries);
        XMLUtils.streamCloseTag(ps, SUITE_TAG);
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Goes through getBasePath, so printing a suite can append a separator to its stored base
        // path.
        StringBuffer buf = new StringBuffer();
        buf.append("SuiteInfo[");
        buf.append("basePath=").append(getBasePath()).append(",");
        buf.append("defaultAuditDocument=").append(getDefAudit()).append(",");
        buf.append("defaultCoordinatorServer=").append(getDefCS()).append(",");
        buf.append("defaultStagingDocument=").append(getDefStaging()).append(",");
        buf.append("documentation=").append(getDocumentation()).append(",");
        buf.append(ModuleCore.resources.get("autogen.swing.common.finder.NameMatcher.str.1")).append(getName()).append(",");
        buf.append("runType=").append(getRunType()).append(",");
        buf.append("setupTest=").append(getSetupTest()).append(",");
        buf.append("suiteDocPath=").append(getSuiteDocPath()).append(",");
        buf.append("teardownTest=").append(getTeardownTest()).append(",");
        buf.append("basline=").append(isBaseline()).append(",");
        buf.append("]");

        return buf.toString();
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Identity rests on the id alone. Two suites with the same id are equal even if their
        // names or entries differ, and two suites with null ids are equal to each other.
        if (obj == null)
            return false;

        if (this == obj)
            return true;
        
        if (obj instanceof SuiteInfo) {
            SuiteInfo that = (SuiteInfo)obj;
            if (id != null)
                return id.equals(that.id);
            else
                return that.id == null;
        }
        
        return false;
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0, otherwise the result is the id's own hash.
        if (id == null) {
            return 0;
        }
        return id.hashCode();
    }
}
