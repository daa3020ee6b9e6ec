package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.runpatterns.DistributionPattern;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.stats.MetricsEditorSupport;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * task object that describes what work will be fulfilled. It consists of the doc/documentation attribute and
 * where reports should be sent.
 */
public class RunInfo extends LisaDocInfo implements IWriteXML {

    /**
     * logger
     */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.RunInfo");

    @NonNls
    public static final String RUNDOCTAGNAME = "Run";

    @NonNls
    public static final String SETUP_TEARDOWN = "setup_teardown_runinfo";
    
    /**
     * xml attrib - name
     */
    @NonNls
    public static final String NAME_ATTR = "name";

    /**
     * tag - id
     */
    public static final String ID_TAG = "id";

    /**
     * xml attr - think (percent, or boolean in older docs)
     */
    @NonNls
    public static final String THINKING_ATTR = "think";
    
    /**
     * xml attr - pathfinder
     */
    @NonNls
    public static final String LIK = "pathfinder";

    /**
     * pace trans xml attr
     */
    @NonNls
    public static final String PACE_TRANS = "paceTrans";

    /**
     * pace time in secs xml attr
     */
    @NonNls
    public static final String PACE_TIME = "paceTime";

    /**
     * tag - Documentation
     */
    public static final String DOC_TAG = "Documentation";

    /**
     * tag - EventFilterSets
     */
    public static final String EVENT_FILTER_SETS_TAG = "EventFilterSets";

    /**
     * tag - Filter
     */
    public static final String EVENT_FILTER_TAG = "Filter";

    @NonNls
    public static final String RUN_FILE_EXTENSION = ".stg";

    
    @NonNls
    public static final String STAGING_DOC = "STAGING_DOC";
    
    
    /**
     * run name
     */
    private String runName = ModuleLegacy.resources.get("runinfo.defaultRunName");

    /**
     * Coordinator can stamp the staging doc with an id so that it can be
     * referenced later on.
     */
    private String id;

    /**
     * How the schedule should be executed
     */
    private LoadPattern loadPattern;

    /**
     * Run documentation
     */
    private String documentation;

    /**
     * percent of think time to use
     */
    private int thinking = 100; // default

    /**
     * actually a boolean but we moved to a string expression
     */
    private String pathfinderVersion = Boolean.TRUE.toString();

    private int paceTransactions;

    private int paceTimeInSecs;

    /**
     * Report generators.
     */
    private transient List<ReportGenerator> reportGenerators = new ArrayList<ReportGenerator>();

    /**
     * Event Filter Sets. The key is the name and the value is an int[] of gids
     */
    private Map<String, int[]> eventFilterSets = new LinkedHashMap<String, int[]>();

    /**
     * how we distribute among the various agents
     */
    private DistributionPattern distPattern;

    /**
     * This default is written with the metrics.
     */
    private int sampleRate = 1;

    /**
     * This default is written with the metrics.
     */
    private int intervalRate = 10;

    /**
     * List<MonitorMetric> of metrics to run
     */
    private List metrics = new ArrayList();

    private Meta meta = null;

    /**
     * ips to spoof
     */
    private IPSpoofingInfo ipSpoofingInfo = new IPSpoofingInfo();

    private static final long serialVersionUID = 5208850689043933871L;

    
   /**
     * return a RunInfo that is prepared to be used in stand alone mode for functional testing
     * this will have 1 user no reporting and no metric runs
     * @return (never <code>null</code>)
     */
    public static RunInfo makeOneUserNoReportingRunInfo() {
        // The default constructor gives one run-once user and an automatic distribution. Clearing
        // the lists is a safeguard in case they hold defaults.
        RunInfo ri = new RunInfo();
        ri.getReportGenerators().clear();  // no reporting
        ri.getMetrics().clear();           // no metrics
        return ri;
    }
    
    
    /**
     * return a RunInfo that is prepared to be used with a single setup/tear down staging doc 
     * that may occur before or after a test session
     * @return (never <code>null</code>)
     */
     public static RunInfo makeRunInfoForSetupTearDown() {
         RunInfo ri = new RunInfo();
         ri.getReportGenerators().clear();  // no reporting
         ri.getMetrics().clear();           // no metrics
         // This fixed run name marks the RunInfo as the setup/teardown one.
         ri.setRunName(SETUP_TEARDOWN);
         return ri;
     }

    /**
     * constructor - use default values
     */
    public RunInfo() {
        loadPattern = LoadPattern.makeSimpleRunOnceLoadPattern(1);
        distPattern = DistributionPattern.makeSimpleDistPattern("auto");
        id = GUID.newGUID();
    }

    /**
     * create a runinfo based on the run doc in the lisa doc
     *
     * @param lisaDoc input doc
     * @throws TestDefException if no run doc
     */
    public RunInfo(LisaDocument lisaDoc) throws TestDefException {
        // stash the relative source info in our state in case anyone needs it.
        lisaDoc.addSourceInfoToLaunchState(getLaunchState());
        // Source info must be in the launch state before parsing, because attribute values are
        // resolved against it.
        initializeRunInfo(lisaDoc.getDoc());

        // yes, we are in a project. We may not be using it, but we need it for our paths.
        String isInProject = XMLUtils.findChildGetItsText(lisaDoc.getDoc().getDocumentElement(), "IsInProject");
        // Project-root setup runs after parsing, so properties from the project config are not
        // available while the doc itself is being parsed.
        if (isInProject != null && Boolean.parseBoolean(isInProject)) {
            setProjectRoot(lisaDoc.getProjectRoot());
            addProjectConfigPropsToLaunchState(lisaDoc.getProjectRoot());
        }
    }

    /**
     * create a runinfo based on the run doc
     *
     * @param runDoc input doc
     * @throws TestDefException if doc is not a run doc
     */
    public RunInfo(Document runDoc) throws TestDefException {
        initializeRunInfo(runDoc);
    }

    /**
     * The doc-type check runs before any field is read, so a non-run doc never partially populates
     * this object.
     */
    private void initializeRunInfo(Document runDoc) throws TestDefException {
        if (!DocTypes.isValidRunDoc(runDoc)) {
            throw new TestDefException(DocTypes.getWrongTypeMsg(runDoc, DocTypes.RUNDOCTYPE), null);
        }
        setupRunDoc(runDoc.getDocumentElement());
    }

    public RunInfo(Element parentOf) throws TestDefException {
        Element runDocParent = XMLUtils.findChildElement(parentOf, RunInfo.RUNDOCTAGNAME);
        // When there is no Run child, this object stays with field defaults, and id, load pattern
        // and distribution pattern remain null.
        if (runDocParent != null) {
            setupRunDoc(runDocParent);
        }
    }

    public RunInfo(Element parentOf, String projectRoot) throws TestDefException {
        // Here the project root and its config props go into the launch state before parsing, so
        // paths and properties in the doc can resolve against them.
        setProjectRoot(projectRoot);
        // add it to the launch state ASAP in case we need path insertion
        addToLaunchState(new ParameterList("LISA_RELATIVE_PROJ_ROOT=" + projectRoot));
        addProjectConfigPropsToLaunchState(projectRoot);
        Element runDocParent = XMLUtils.findChildElement(parentOf, RunInfo.RUNDOCTAGNAME);
        if (runDocParent != null) {
            setupRunDoc(runDocParent);
        }
    }

    /**
     * setup default values for the xml. Simply create the defaults
     */
    public synchronized void setDefaultValues() {
        distPattern = DistributionPattern.makeSimpleDistPattern("auto");
        // This appends to the existing lists rather than replacing them, so calling it twice
        // duplicates the default report and metrics.
        reportGenerators.add(new DefaultReportToDataModel());
        metrics.addAll(MetricsEditorSupport.getAllDefaultMetrics());
    }

    /**
     * @return meta
     */
    public synchronized Meta getMeta() {
        return meta;
    }

    /**
     * @param meta the meta
     */
    public synchronized void setMeta(Meta meta) {
        this.meta = meta;
    }


    /**
     * @param runName the name of the run
     */
    public synchronized void setRunName(String runName) {
        this.runName = runName;
    }

    /**
     * @return the name of the run
     */
    public synchronized String getRunName() {
        return runName;
    }

    /**
     * @return id for the entire suite
     */
    public synchronized String getId() {
        return id;
    }

    /**
     * @return number of transactions for pacing calculation
     */
    public synchronized int getPaceTransactions() {
        return paceTransactions;
    }

    /**
     * @param paceTransactions pacing for tps
     */
    public synchronized void setPaceTransactions(int paceTransactions) {
        this.paceTransactions = paceTransactions;
    }

    /**
     * @return suite pace time in seconds
     */
    public synchronized int getPaceTimeInSecs() {
        return paceTimeInSecs;
    }

    /**
     * @param paceTimeInSecs number of secs
     */
    public synchronized void setPaceTimeInSecs(int paceTimeInSecs) {
        this.paceTimeInSecs = paceTimeInSecs;
    }

    /**
     * get the optional documentation tag
     *
     * @return documentation
     */
    public synchronized String getDocumentation() {
        return documentation;
    }

    /**
     * set the optional documentation tag
     *
     * @param str documentation
     */
    public synchronized void setDocumentation(String str) {
        this.documentation = str;
    }

    /**
     * @return lp the distribution pattern or <code>null</code>
     */
    public synchronized DistributionPattern getDistributionPattern() {
        return distPattern;
    }

    /**
     * the new distribution pattern to use
     *
     * @param distPattern (may be <code>null</code>)
     */
    public synchronized void setDistributionPattern(DistributionPattern distPattern) {
        this.distPattern = distPattern;
    }

    /**
     * @return lp the load pattern or <code>null</code>
     */
    public synchronized LoadPattern getLoadPattern() {
        // The back-reference is refreshed on every read, so a pattern set or deserialized
        // elsewhere still points at this RunInfo.
        if (loadPattern != null) loadPattern.setRunInfo(this);
        return loadPattern;
    }

    /**
     * lp the load pattern to use
     *
     * @param loadPattern (may be <code>null</code>)
     */
    public synchronized void setLoadPattern(LoadPattern loadPattern) {
        if (loadPattern != null) loadPattern.setRunInfo(this);
        this.loadPattern = loadPattern;
    }

    /**
     * set how much of the default think time on data doc to use
     *
     * @param percent percent of think time to use
     */
    public synchronized void setThinking(int percent) {
        thinking = percent;
    }

    /**
     * @return percent of the default think time of data doc to use
     */
    public synchronized int getThinking() {
        return thinking;
    }

    /**
     * set whether to use pathfinder components. may be an expression.
     * @param v expression value
     */
    public synchronized void setPathfinderVersionExp(String v) {
        pathfinderVersion = v;
    }

    /**
     * @return raw pathfinderVersion expression
     */
    public synchronized String getPathfinderVersionExp() {
        return pathfinderVersion;
    }

    /**
     * This method will determine the pathfinder version based on the {@link #pathfinderVersion} expression.
     * If this expression is empty, it is assumed to be '0' (no pathfinder enhanced).<br/>
     * This method is used to preserve old behaviors from previous versions
     * @return the pathfinder version, or 0 for no pathfinder.
     */
    public synchronized int getPathfinderVersion() {
        // The checks run in this order: empty or "false" gives 0, literal "true" gives 2, then an
        // expression evaluated against the launch state, then a plain integer. Anything unparsable
        // yields 0.
        if (StrUtil.isEmpty(pathfinderVersion)) return 0;
        if (pathfinderVersion.equals(Boolean.FALSE.toString())) return 0;
        if (pathfinderVersion.equals(Boolean.TRUE.toString())) return 2;
        if (TestExec.hasState(pathfinderVersion)) {
            return StrUtil.safeIntValue(TestExec.parseInState(pathfinderVersion, getLaunchState()), 0);
        }
        // we have a plain number
        return StrUtil.safeIntValue(pathfinderVersion, 0);
    }

    /**
     * @return getter
     */
    public synchronized List<ReportGenerator> getReportGenerators() {
        return reportGenerators;
    }

    /**
     * return the event filter sets map name->int[] that is defined for this run
     *
     * @return (never <code>null</code>)
     */
    public synchronized Map<String, int[]> getEventFilterSets() {
        return eventFilterSets;
    }

    /**
     * return the report metrics for this run
     * @return the metrics list
     */
    public synchronized List getMetrics() {
        return metrics;
    }

    public synchronized void setMetrics(List metrics) {
        this.metrics = metrics;
    }

    public synchronized int getSampleRate() {
        return sampleRate;
    }

    public synchronized  void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public synchronized int getIntervalRate() {
        return intervalRate;
    }

    public synchronized  void setIntervalRate(int intervalRate) {
        this.intervalRate = intervalRate;
    }

    /**
     * set up the run doc
     *
     * @param docRoot xml root
     * @throws TestDefException in cases where a Throwable is caught. See the message for more info.
     */
    private void setupRunDoc(Element docRoot) throws TestDefException {
        try {
            // Report generators are replaced wholesale from the doc rather than appended to.
            reportGenerators = ReportGenerator.setupEvents(docRoot, getLaunchState());
            setRunName(TestExec.parseInState(docRoot.getAttribute(NAME_ATTR), getLaunchState()));
            // When the doc has no id, a new GUID is assigned, so the id is never empty after
            // loading.
            id = XMLUtils.findChildGetItsText(docRoot, ID_TAG);
            if (StrUtil.isEmpty(id)) id = GUID.newGUID();

            meta = MetaUtils.getInstance().readMetaTag(docRoot);
            loadPattern = LoadPattern.factory(docRoot);

            // Think time is stored in the XML as an attribute value,
            // either as a percentage or, in older docs, as a boolean that we need to convert.
            try {
                String thinkAttr = docRoot.getAttribute(THINKING_ATTR);
                // Think is read first as an integer percent, with -1 as the sentinel for "not an
                // integer". A real value of -1 in the doc is therefore also treated as the boolean
                // form.
                int newthink = TestExec.convertStateInt(TestExec.parseInState(thinkAttr, getLaunchState()), -1);
                if (newthink == -1) {
                    // either old value or using a JEXL statement to test for boolean
                    boolean oldthink = TestExec.convertStateBoolean(TestExec.parseInState(thinkAttr, getLaunchState()), false);
                    // In the boolean form, true maps to 100 percent and false to 0 percent. Text
                    // that is neither an integer nor a boolean ends up as 0.
                    newthink = (oldthink == true) ? 100 : 0;
                }
                setThinking(newthink);
            } catch (Exception e) {  // defaults but give warning
                // Any failure while parsing think falls back to the full 100 percent and logs a
                // warning rather than failing the whole run doc.
                setThinking(100);
                cat.warn(ModuleLegacy.resources.get("runinfo.badGetThink"));
            }

            // Pathfinder may come from an attribute or a child element. When it is absent, the
            // doc-loaded default is "false", unlike the no-arg constructor's default of "true".
            pathfinderVersion = XMLUtils.getAttributeOrChildText(docRoot, LIK);
            if (StrUtil.isEmpty(pathfinderVersion)) {
            	pathfinderVersion = Boolean.FALSE.toString(); 
            }

            /*
          * Test data pace time in seconds
          */
            paceTimeInSecs = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(docRoot, PACE_TIME), 0);

            /*
          * Test data pace - number of transactions
          */
            paceTransactions = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(docRoot, PACE_TRANS), 0);

            setDocumentation(XMLUtils.findChildGetItsText(docRoot, DOC_TAG));

            distPattern = DistributionPattern.factory(docRoot);

            Element filterSets = XMLUtils.findChildElement(docRoot, EVENT_FILTER_SETS_TAG);
            if (filterSets != null) {
                for (Element filter : XMLUtils.getChildNodeList(filterSets, EVENT_FILTER_TAG)) {
                    String name = filter.getAttribute(NAME_ATTR);
                    String list = XMLUtils.getChildText(filter);
                    // A filter with no name or no id list is skipped silently. A later filter with
                    // the same name replaces the earlier one.
                    if (StrUtil.isEmpty(name) || StrUtil.isEmpty(list)) continue;
                    String[] pieces = StrUtil.makeArrayFromCommas(list);
                    int[] eventIds = new int[pieces.length];
                    for (int loop = 0; loop < pieces.length; loop++) {
                        try {
                            eventIds[loop] = Integer.parseInt(pieces[loop]);
                        } catch (Throwable th) {
                            // An id that cannot be parsed becomes 0 rather than being dropped, so
                            // the array length always equals the number of comma pieces.
                            eventIds[loop] = 0;
                        }
                    }
                    eventFilterSets.put(name, eventIds);
                }
            }
            // metrics
            MetricsEditorSupport.loadMetrics(docRoot, this);

            // ip spoofing info
            ipSpoofingInfo = IPSpoofingInfo.fromXML(docRoot);
        } catch (Throwable th) {
            // Every failure, including errors, is wrapped so callers only see TestDefException.
            // The message includes the project root and the run name as far as each was set.
            throw new TestDefException(ModuleLegacy.resources.get("runinfo.badInitRun") + " "
                    + getProjectRoot() + "  " + runName + " " + th.getMessage(), th);
        }
    }

    /**
     * calculate/determine the number of milliseconds to pace in between each ant in agent
     *
     * @return the actual pace time in millis or 0 if it cannot be determined due to missing values.
     */
    public synchronized long calculatePace() {
        // Both pace values must be at least 1. The defaults of 0, or a missing or unparsable value
        // read in setupRunDoc, turn pacing off.
        if (paceTimeInSecs < 1 || paceTransactions < 1) {
            cat.debug("Pace attributes are not set in this staging doc.");
            return 0;
        }

        // This dereferences loadPattern without a null check, so calculatePace needs a load
        // pattern whenever both pace values are set.
        double vusers = loadPattern.getSteadStateInstances();

        // Fewer than one steady-state instance would divide by zero or inflate the pace, so 0 (no
        // pacing) is returned instead.
        if (vusers < 1) {
            cat.debug("We could not calculate pace b/c our load pattern won't tell us the steady state instances.");
            return 0;
        }

        double paceMillis = paceTimeInSecs * 1000;
        double pacePerVusers = (double) paceTransactions / vusers;
        // Rounding divides the pace window by transactions per virtual user. Example: 60 s, 120
        // transactions and 10 users gives 60000 / 12 = 5000 ms between iterations of each user.
        long millis = Math.round(paceMillis / pacePerVusers);
        // A very small result, such as a huge transaction count over a short window, is raised to
        // 1 ms so that a non-zero pace is never returned as 0, which callers treat as "no pacing".
        millis = Math.max(1, millis);
        // The value logged is in milliseconds, even though the message says seconds.
        if (cat.isDebugEnabled()) cat.debug("Our pace for this test is " + millis + " seconds");
        return millis;
    }

    /**
     * @return the ipSpoofingInfo
     */
    public synchronized IPSpoofingInfo getIPSpoofingInfo() {
        return ipSpoofingInfo;
    }

    /**
     * @param ipSpoofingInfo the ipSpoofingInfo to set
     */
    public synchronized void setIPSpoofingInfo(IPSpoofingInfo ipSpoofingInfo) {
        this.ipSpoofingInfo = ipSpoofingInfo;
    }

    /**
     * recast this object as a RunDocument
     *
     * @return the run doc
     * @throws java.io.IOException if RunDocument cannot be created
     */
    public synchronized RunDocument asRunDocument() throws IOException {
        // The run doc is serialized to XML text and parsed back, so the returned document reflects
        // writeXML output, not a live view of this object.
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(512);
        writeXML(bw.getPW());
        String runDoc = bw.close();
        try {
            return new RunDocument(XMLUtils.openXMLDocFromStrBuffer(runDoc), null);
        } catch (Exception ex) {
            IOException ioe = new IOException(ModuleCore.resources.get("autogen.coordinator.RunInfo.str.6"));
            ioe.initCause(ex);
            throw ioe;
        }
    }

    /**
     * write out this run info in stg xml format
     *
     * @param ps current printwriter
     */
    @Override
    public synchronized void writeXML(PrintWriter ps) {
        ps.println("<?xml version=\"1.0\" ?>");
        ps.println("");
        writeRunTag(ps);
    }

    /**
     * write out the run doc tag of this doc
     *
     * @param ps current printwriter
     */
    public synchronized void writeRunTag(PrintWriter ps) {

        StringBuilder sb = new StringBuilder();
        sb.append(NAME_ATTR).append("=\"");
        sb.append(XMLUtils.encodeString(getRunName()));
        sb.append("\" ");
        sb.append(THINKING_ATTR).append("=\"");
        sb.append(String.valueOf(getThinking()));
        sb.append("\" ");
        // The pathfinder value and the name are both XML encoded.
        sb.append(LIK).append("=\"").append(XMLUtils.encodeString(pathfinderVersion)).append("\" ");

        XMLUtils.streamOpenTag(ps, RUNDOCTAGNAME, sb.toString());

        MetaUtils.getInstance().writeMetaTag(ps, meta);
        XMLUtils.streamTagAndChild(ps, ID_TAG, id);
        XMLUtils.streamTagAndChild(ps, DOC_TAG, documentation);
        // IsInProject is written only when a project root is set. The LisaDocument constructor
        // reads it back to restore the project root.
        if (getProjectRoot() != null) {
            XMLUtils.streamTagAndChild(ps, "IsInProject", Boolean.toString(true));
        }
        XMLUtils.streamTagAndChild(ps, PACE_TIME, String.valueOf(paceTimeInSecs));
        XMLUtils.streamTagAndChild(ps, PACE_TRANS, String.valueOf(paceTransactions));

        for (ReportGenerator report : getReportGenerators()) {
            report.writeXML(ps);
        }

        if (loadPattern != null) loadPattern.writeXML(ps);
        if (distPattern != null) distPattern.writeXML(ps);


        // The whole EventFilterSets section is omitted when no sets exist. Ids are written
        // comma-separated to match makeArrayFromCommas on read.
        if (eventFilterSets.size() > 0) {
            Map<String, String> attrs = new LinkedHashMap<String, String>();
            XMLUtils.streamOpenTag(ps, EVENT_FILTER_SETS_TAG);
            for (String filterSetName : eventFilterSets.keySet()) {
                int[] filter = eventFilterSets.get(filterSetName);
                attrs.put(NAME_ATTR, filterSetName);
                XMLUtils.streamOpenTag(ps, EVENT_FILTER_TAG, attrs, true);
                for (int loop = 0; loop < filter.length; loop++) {
                    if (loop > 0) {
                        ps.print(',');
                    }
                    ps.print(filter[loop]);
                }
                XMLUtils.streamCloseTag(ps, EVENT_FILTER_TAG);
            }
            XMLUtils.streamCloseTag(ps, EVENT_FILTER_SETS_TAG);
        }

        MetricsEditorSupport.writeXML(ps, metrics, getSampleRate(), getIntervalRate());

        if (ipSpoofingInfo != null) {
            ipSpoofingInfo.writeXML(ps);
        }

        XMLUtils.streamCloseTag(ps, RUNDOCTAGNAME);
    }

}
