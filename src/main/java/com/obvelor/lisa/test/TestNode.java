package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.DefaultSaveCallback;
import com.obvelor.lisa.asset.HierarchicalAssetDatabase;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.coordinator.LoadTestSupport;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.advice.AssertionRuntimeAdvice;
import com.obvelor.util.advice.FilterRuntimeAdvice;

import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base class for test case steps.
 */
public abstract class TestNode extends com.obvelor.util.test.TestNode implements IWriteXML, NamedType, CloneImplemented, NameGenerator {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);

    private static final String REQUESTED = ModuleLegacy.resources.get("test.tn.sleep2",new String[0]);

    private static final String SLEPT = ModuleLegacy.resources.get("test.tn.sleep",new String[0]);

    @NonNls
    private static final String OVERLOADED = "SimulatorOverloaded";

    private static String getTTTerm(String property, int defaultValue) {
        int value = TestExec.convertStateInt(System.getProperty(property), defaultValue);
        String suffix = "";
        // Shrinks the millisecond value to the largest whole unit. 120000 becomes "2m", 1500 stays
        // "1500", 7200000 becomes "2h", and 0 becomes "0h" because zero divides evenly at every
        // step.
        if (value % 1000 == 0) {
            value /= 1000;
            suffix = "s";
            if (value % 60 == 0) {
                value /= 60;
                suffix = "m";
                if (value % 60 == 0) {
                    value /= 60;
                    suffix = "h";
                }
            }
        }
        return String.valueOf(value) + suffix;
    }

    private static String getTTSpec(String prefix, int minDefault, int maxDefault) {
        String min = getTTTerm(prefix + ".min.millis", minDefault);
        String max = getTTTerm(prefix + ".max.millis", maxDefault);
        // Equal bounds give a single term, so the system default of 0 and 0 becomes "0h" rather
        // than a range. Otherwise it is "min-max", which calcThinkTimeFromSpec splits back apart
        // on the dash.
        return min.equals(max) ? min : min + "-" + max;
    }

    /**
     * my logging category (this)
     */
    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    protected static Log cat = LogFactory.getLog(TestNode.class.getName());

    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    protected static Log stepLogger = LogFactory.getLog("com.obvelor.lisa.test.StepLogger");

    /**
     * the XML tag for all documentation for all <code>TestNode</code>s.
     */
    public static final String DOC_TAG = "Documentation";

    public static final String GRAPH_X_TAG = "graphx";

    public static final String GRAPH_Y_TAG = "graphy";

    public static final String REMOTE_SERVER_TAG = "remoteServer";

    public static final String EXTRAS_TAG = "extras";

    /**
     * enum to control running filters
     */
    public enum FILTER_RUN_TYPE {
        PRE, POST
    }

    public enum ASSERT_FILTER_TYPE {
        GLOBAL, STEP
    }

    /**
     * by default, a think spec ranges from 500ms to 1000ms, but this can be
     * overridden using the system properties lisa.tm.def.min.millis and
     * lisa.tm.def.max.millis. For the system think spec default values are 0
     * and it can be overridden similarily but with the "lisa.tm.sys" property
     * prefix.
     */
    public static String DEF_THINK_SPEC = getTTSpec("lisa.tm.def", 500, 1000);

    public static String DEF_SYS_THINK_SPEC = getTTSpec("lisa.tm.sys", 0, 0);

    /**
     * common data and metadata
     */
    private String pk = new GUID().toString();
    /*
     * Order in the test case
     */
    protected int ordinal = -1;

    protected String name, log;

    protected boolean quiet;

    // Documentation
    protected String docs;

    protected String type;

    protected String thinkSpec;

    // A node to execute if the current one passes, normally "end".
    protected String elseNode = "end";

    protected String remoteServer;

    protected boolean useFilters = true;
    protected int version = 1;

    private String uid = null;

    /**
     * graphing position in the test step editor/viewer programming rep.
     */
    private int graphx = -1, graphy = -1;

    /**
     * a step can have zero or more test check results.
     */
    private List<Assertion> assertions = new ArrayList<Assertion>();

    /**
     * a step can have zero or more filters around it.
     */
    private Vector<FilterInterface> filters = new Vector<FilterInterface>();

    /**
     * a step can have zero or more "randset" entries.
     */
    private Vector<String> randList = new Vector<String>();

    /**
     * a step can have zero or more "dataset" entries.
     */
    private Vector<String> dataSets = new Vector<String>();

    /**
     * allow extra parameters to be provided by the user for a given step that
     * can be used during parameter evaluations.
     */
    private ParameterList extras = null;

    /**
     * the evaluated versinos of the user provided extras. this is calculated
     * for a given step based on the initial incoming state.
     */
    private transient ParameterList evaluatedExtras = null;

    /**
     * owner reference
     */
    protected TestCase test;

    /**
     * if think times are off by greater than this amount, warn:
     */
    private static int OVERLOAD_THRESHOLD = Integer.parseInt(System.getProperty("lisa.overloadThreshold", "1000"));
    /**
     * provides runtime advice
     */
    private AssertionRuntimeAdvice assertionRuntimeAdvice = new AssertionRuntimeAdvice(this);

    private FilterRuntimeAdvice filterRuntimeAdvice = new FilterRuntimeAdvice(this);

    /**
     * for generating randomness
     */
    private final static Random random = new Random(System.currentTimeMillis());

    /**
     * public API for raising events for exiting a node
     */
    public static void raiseNodeFailedEvent(TestExec ts, String nextNode, String shortDesc, String longDesc, Throwable throwable) {
        raiseNodeFailedEvent(ts, nextNode, shortDesc, longDesc, throwable, true);
    }

    /**
     * public API for raising events for exiting a node
     */
    public static void raiseNodeFailedEvent(TestExec ts, String nextNode, String shortDesc, String longDesc, Throwable throwable, boolean parseProps) {
        // An empty next node raises the failure event with the generic resource texts and does not
        // change the next node at all.
        if (StrUtil.isEmpty(nextNode)) {
            ts.raiseEvent(TestEvent.EVENT_ERROR, ModuleCore.resources.get("autogen.test.TestNode.str.3",new String[0]), ModuleCore.resources.get("autogen.test.TestNode.str.4",new String[0]));
            return;
        }
        ts.setNextNode(nextNode);
        // "continue (quiet)" sets the next node but raises no failure event.
        if (!nextNode.equals("continue (quiet)")) {
            if (throwable != null) {
                ts.raiseEvent(TestEvent.EVENT_ERROR, shortDesc, longDesc, throwable);
            }
            else {
                ts.raiseEvent(TestEvent.EVENT_ERROR, shortDesc, longDesc, parseProps);
            }
        }
    }

    private static final boolean THREAD_YIELD_ZERO_THINK_TIME = StrUtil.safeBooleanValue(System.getProperty("lisa.threadYieldOnZeroThinkTime"), false);

    static {
        if (THREAD_YIELD_ZERO_THINK_TIME) {
            cat.info("We will Thread.yield() on zero think time");
        }
    }

    private static final String THINK_FOR = ModuleLegacy.resources.get("thinkfor",new String[0]);

    public TestNode() {
        type = getClass().getName();
        thinkSpec = DEF_THINK_SPEC;
        elseNode = "end";
        quiet = isQuietTheDefault();
    }

    /*************************************************************************
     * cloning support
     ************************************************************************/

    public Object clone() throws CloneNotSupportedException {
        try {
            TestNode n = (TestNode) super.clone();

            // A clone always gets a fresh pk so it is never mistaken for the original step.
            n.pk = new GUID().toString();
            // the following are immutable; we want to refer to them if this
            // step is in a situation where it was unmodified, but by having an
            // explicit copy, we do not impose local deep clone issues on apps
            // derived from us that add their own instance variables here.
            n.name = name;
            n.log = log;
            n.docs = docs;
            n.type = type;
            n.elseNode = elseNode;
            n.useFilters = useFilters;
            n.thinkSpec = thinkSpec;

            // safely create a local copy of these things
            if (assertions != null) {
                n.assertions = new ArrayList<Assertion>(assertions);
            }

            if (filters != null) {
                n.filters = new Vector<FilterInterface>(filters);
            }

            if (randList != null) {
                n.randList = new Vector<String>(randList);
            }

            if (dataSets != null) {
                n.dataSets = new Vector<String>(dataSets);
            }

            // if you clone a TestNode explicity, you are stuck with just the
            // testcase reference.
            n.test = test;

            return n;
        }
        catch (Exception e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    /*************************************************************************
     * read and write methods
     ************************************************************************/

    /* boring bean stuff first */
    public String getName() {
        return name;
    }

    /**
     * this nodes container test case name
     *
     * @return
     */
    public String getTestCaseName() {
        return getTest() == null ? null : getTest().getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * pk for this step in it's containing test case (unknown if this step is in
     * a test case)
     *
     * @return
     */
    public String getPK() {
        return pk;
    }

    /**
     * this nodes index in it's containing test case
     *
     * @return
     */
    public int getOrdinal() {
        return ordinal;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getType() {
        return type;
    }

    public boolean isEndNode() {
        return false;
    }

    public TestCase getTest() {
        return test;
    }

    public void setTest(TestCase test) {
        this.test = test;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean state) {
        quiet = state;
    }

    /**
     * returns true if derivied classes should have TestNodes start as quiet by
     * default
     *
     * @return
     */
    public boolean isQuietTheDefault() {
        return false;
    }

    public String getElseNode() {
        return elseNode;
    }

    public void setElseNode(String n) {
        elseNode = n;
    }

    public void setElseNode(TestNode node) {
        elseNode = node.getName();
    }

    public boolean isUsingFilters() {
        return useFilters;
    }

    public void setUsingFilters(boolean onOff) {
        useFilters = onOff;
    }

    /**
     * gets the assertions collection.
     */
    @Deprecated
    public Vector<Assertion> getCheckResults() {
        return new Vector<Assertion>(assertions);
    }

    public List<Assertion> getAssertions() {
        return assertions;
    }

    /**
     * gets the think spec for this test step
     */
    public String getThink() {
        return thinkSpec;
    }

    /**
     * get the version (XML format) of this test step
     *
     * @return
     */
    public int getVersion() {
        return version;
    }

    /**
     * set the version (XML format) of this test step
     */
    protected void setVersion(String v) {
        this.version = StrUtil.safeIntValue(v, 1);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /*************************************************************************
     * step characteristics
     ************************************************************************/

    /**
     * this node can be run on a Coord. server
     *
     * @return
     */
    public boolean canDeployToCS() {
        return true;
    }

    /**
     * can deploy to usual VSE COM layer
     *
     * @return
     */
    public boolean canDeployToVSE() {
        return false;
    }

    public ParameterList getExtraInfo() {
        return extras;
    }

    ParameterList getEvaluatedExtras() {
        return evaluatedExtras == null ? extras : evaluatedExtras;
    }

    public void setExtraInfo(ParameterList extras) {
        this.extras = extras;
    }

    public void setThink(String t) {
        thinkSpec = t;
    }

    public int getGraphX() {
        return graphx;
    }

    public void setGraphX(int graphx) {
        this.graphx = graphx;
    }

    public int getGraphY() {
        return graphy;
    }

    public void setGraphY(int graphy) {
        this.graphy = graphy;
    }

    public void setRemoteServer(String server) {
        remoteServer = server;
        // "local" is stored as null, so a local server is never written to XML.
        if (StrUtil.safeString(remoteServer).equals("local")) {
            remoteServer = null;
        }
    }

    public String getRemoteServer() {
        return remoteServer;
    }

    public Vector<FilterInterface> getFilters() {
        if (filters == null) {
            filters = new Vector<FilterInterface>();
        }

        return filters;
    }

    public List<FilterInterface> getFiltersAsList() {
        return Collections.unmodifiableList(new ArrayList<FilterInterface>(getFilters()));
    }

    public Vector<String> getRandLists() {
        if (randList == null) {
            randList = new Vector<String>();
        }

        return randList;
    }

    public Vector<String> getDataSets() {
        if (dataSets == null) {
            dataSets = new Vector<String>();
        }

        return dataSets;
    }

    public String getDocumentation() {
        return docs;
    }

    public void setDocumentation(String doc) {
        docs = doc;
    }

    public abstract void initialize(TestCase test, Element e) throws TestDefException;

    public void writeSubXML(PrintWriter pw) {
        throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.TestNode.str.5",new String[]{getClass().getName()}));
    }

    /**
     * This is the method that causes a TestNode instance to execute its logic.
     * <p/>
     * At a minimum, the implementation must handle a <code>TestRunException</code>
     * by generating a thrown <code>TestRunException</code>.
     *
     * @param ts - the <code>TestExec</code> with the test results. All logic
     *           should freely change things in it, raise events, etc.
     * @throws TestRunException - a major processing exception
     */
    protected abstract void execute(TestExec ts) throws TestRunException;

    /**
     * method to be called once before the testcase is run
     */
    public void prepare(TestCase tc) throws LisaException {
        // no op...override in subclass to do something
    }

    /**
     * method to be called once after the testcase has run
     */
    public void destroy(TestExec ts) {
        // no op...override in subclass to do something
    }

    /**
     * externally-available "execute the current node".
     */
    public void executeNode(TestExec ts) throws TestRunException {

        // timing the user's test step code
        Profiler p = null;

        try {
            p = Profiler.start(this, ModuleCore.resources.get("autogen.test.TestNode.str.6",new String[]{getName()}), true);

            String savedThreadName = "";
            // The thread is only renamed while thread dumping is on and no load test is running,
            // which keeps renames off the hot path under load.
            boolean changeThreadName = ThreadDumper.isDumpingThreads() && !LoadTestSupport.isLoadTesting();

            if (changeThreadName) {
                savedThreadName = Thread.currentThread().getName();
            }

            try {

                if (changeThreadName) {
                    String name = savedThreadName + " step '" + getName() + "' class " + getClass().getName();
                    Thread.currentThread().setName(name);
                }

                // set the TCL
                ts.setContextClassLoader();

                // Support processing sync points.
                SyncPointCompanion.processSyncPoints(ts, this);

                // assume next node is not modified by this TestNode
                ts.setNextNode(null);

                // default the flow control results to that for this step
                // (this can be overridden in filters before we see it, for
                // example)
                String alt = modifyVariables(ts);
                // A data set returned a target step. If that target is a different step, this step
                // ends right here and skips execution, filters and assertions. If it is this same
                // step, execution goes on after a warning.
                if (alt != null) {
                    if (!alt.equals(getName())) {
                        String log = ModuleLegacy.resources.get("test.tn.dsnode",new String[0]) + " " + alt;
                        ts.log(log);
                        String msg = ModuleLegacy.resources.get("test.tn.dsnode.resp",new String[0]) + " " + alt;
                        ts.setLastResponse(msg);
                        ts.setNextNode(alt);
                        return;
                    }
                    else {
                        cat.warn("A data set ended on step " + getName() + " and set the next step to be this step (" + getName() + ").  Is this expected? It could lead to a looping test case that never ends, better to have the staging document execute the test many times.");
                    }
                }

                if (cat.isDebugEnabled()) {
                    cat.debug("Raising nodeExec event for " + this.name + " quiet = " + quiet);
                }

                ts.raiseEvent(TestEvent.EVENT_NODEEXEC, this.name, this.log, true, quiet);

                // step logging
                processLogMessage(ts);

                // do all the filters that happen before execution (warnings
                // thrown if there are lots)
                if (doPreFilters(ts)) {
                    return;
                }

                // sleep for the thinking spec here
                processThinkTime(ts, thinkSpec, name, THINK_FOR, quiet);

                // track the step execution and its response time
                try {
                    PathfinderSupport.startTracking(ts, this);

                    ts.initLastNodeReponseTime();

                    // Taken after think time, so the measured response time covers only execute().
                    long startTime = System.currentTimeMillis();

                    Profiler execProfiler = Profiler.start(this, "execute");
                    try {
                        execute(ts);
                    }
                    finally {
                        if (execProfiler != null) {
                            execProfiler.finish(ts);
                        }
                    }

                    // Runs only when execute() returns normally. If it throws, no response time
                    // event is raised.
                    recordResponseTime(ts, startTime);
                }
                finally {
                    PathfinderSupport.stopTracking(ts, this);
                }

                // re-execute any filters to capture response values...
                if (doPostFilters(ts)) {
                    return;
                }

                processAnyExtras(ts);

                // Assertions run only when no flow target has been chosen yet, or when the target
                // is a continue keyword. Any other next node set by execute() or a filter skips
                // them.
                String next = ts.getNextNode();
                if (next == null || next.equalsIgnoreCase("continue") || next.equalsIgnoreCase("continue (quiet)")) {
                    boolean hit = runAssertions(ts);

                    // just trace a message if there was no assertion hit...
                    if (!hit && !ts.isTestEnding()) {
                        if (!VSE_HELPER.isInVSEServer(ts) || VSE_HELPER.isInfoEnabled()) {
                            ts.log(DEFAULT_NEXT_STEP, this.log);
                        }
                    }
                }

                // flow to the bottom if there was no control methods...
                String next3 = ts.getNextNode();
                if (ts.getNextNode() == null || next3.equalsIgnoreCase("continue") || next3.equalsIgnoreCase("continue (quiet)")) {
                    ts.setNextNode(elseNode);
                }
            }

            catch (InterruptedException ex) {

                ts.raiseEvent(TestEvent.EVENT_NODEMSG, this.name, ex.toString());
            }

            catch (Exception e) {
                cat.error("TestNode caught an exception: " + e.getMessage(), e);
                // re-throw a TestRunExceptions as received
                if (e instanceof TestRunException) {
                    throw (TestRunException) e;
                }

                // re-throw all other exceptions as a "TestRunException"
                // (a hard failure)
                throw new TestRunException(name, e.toString(), e);
            }
            finally {

                // restore the thread name
                if (changeThreadName) {
                    Thread.currentThread().setName(savedThreadName);
                }
            }

            // Reached only when the step does not throw. Early returns from data sets or filters
            // exit through the finally blocks and skip this call.
            ts.nodeExecEnded(this);

        }
        finally {

            if (p != null) {
                p.finish(ts);
            }
        }

    }

    /**
     * writes the evaluated step log message to the step logger.
     *
     * @param ts
     */
    @SuppressWarnings({"UseOfSystemOutOrSystemErr"})
    private void processLogMessage(TestExec ts) {
        if (stepLogger.isDebugEnabled() && !StrUtil.isEmpty(log)) {
            StringBuilder sb = new StringBuilder(128);
            sb.append("LOG ");
            sb.append(ts.getTestCase().getName()).append(",");
            sb.append(ts.getRun()).append(",");
            sb.append(ts.getSimName()).append(",");
            sb.append(ts.getInstance()).append(",");
            sb.append(ts.getRobot()).append(",");
            sb.append(ts.parseInState(log));
            stepLogger.debug(sb.toString());
        }

    }

    private void recordResponseTime(TestExec ts, long startTime) {
        long ourRecordedResponseTime = System.currentTimeMillis() - startTime;
        long stepRecordedResponseTime = ts.getLastNodeResponseTime();
        // -1 means execute() did not record its own time, so this measured value is reported as
        // event 18 instead.
        boolean theStepRecordedItsOwnTime = stepRecordedResponseTime != -1;

        if (cat.isDebugEnabled()) {
            cat.debug("Actual exec time for " + getName() + " was " + ourRecordedResponseTime + (theStepRecordedItsOwnTime ? ModuleCore.resources.get("autogen.test.TestNode.str.9",new Object[]{stepRecordedResponseTime}) : ""));
        }

        if (!theStepRecordedItsOwnTime) {
            if (cat.isTraceEnabled()) {
                cat.trace("Raising event 18");
            }
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(ourRecordedResponseTime), false, quiet);
        }
    }

    /**
     * Recomputed after every run. With no extras the evaluated list is cleared, and
     * getEvaluatedExtras then falls back to the raw extras.
     */
    private void processAnyExtras(TestExec ts) {
        if (extras != null && extras.size() > 0) {
            evaluatedExtras = new ParameterList(false);
            for (Parameter parameter : extras) {
                evaluatedExtras.addParameter(new Parameter(parameter.getKey(), ts.parseInState(parameter.getValue())));
            }
        }
        else {
            evaluatedExtras = null;
        }
    }

    private boolean runAssertions(TestExec ts) throws TestRunException {
        long startTime = System.currentTimeMillis();

        try {
            // The step's own list is copied before iterating, so changes to the assertions during
            // evaluation do not disturb this loop.
            final List<Assertion> stackLocalCopyOfAssertions = new ArrayList<Assertion>(assertions);

            //first we run the step level assertions:
            boolean hit = runAssertionsInList(ASSERT_FILTER_TYPE.STEP, ts, stackLocalCopyOfAssertions);
            if (hit) return hit;

            //intermediate "end" nodes do not run global assertions
            if (isNodeEndType()) {
                return false;
            }

            // now run global assertions
            hit = runAssertionsInList(ASSERT_FILTER_TYPE.GLOBAL, ts, test.getAssertionsAsList());

            return hit;

        }
        finally {

            if (cat.isDebugEnabled()) {
                cat.debug("All assertions for " + name + " took " + (System.currentTimeMillis() - startTime) + "ms");
            }

            // Runs even when an assertion hit or threw. With the default setting, more than the
            // threshold (100 by default) raises a TestRunException in place of any result.
            if (assertions.size() > NUM_ASSERTS_WARNING_THRESHOLD) {
                String msg = ModuleCore.resources.get("autogen.test.TestNode.str.11",new Object[]{getName(), assertions.size(), NUM_ASSERTS_WARNING_THRESHOLD});
                cat.warn(msg);
                if (FAIL_TEST_IF_THRESHOLD_EXCEEDED) {
                    throw new TestRunException(getName(), msg, new RuntimeException());
                }
            }

        }
    }

    private boolean runAssertionsInList(final ASSERT_FILTER_TYPE type, TestExec testExec, List<Assertion> assertions) {
        boolean hit = false;

        if (assertions.size() > 0) {
            Profiler profiler = Profiler.start(this, ModuleCore.resources.get("autogen.test.TestNode.str.12",new Object[]{type}));

            try {
                for (Assertion assertion : assertions) {
                    // run over all assertions
                    long start = System.currentTimeMillis();
                    // JVM statistics are skipped during load tests. The advice is then given a
                    // null JvmInfo.
                    JvmInfo jvmInfo = (LoadTestSupport.isLoadTesting() ? null : new JvmInfo());
                    if (jvmInfo != null) {
                        jvmInfo.start();
                    }

                    try {
                        // run a check... might not actually bomb anything,
                        // gotta keep looking if hit is false... might not bomb
                        // if next node is "continue" and also keep looking.
                        hit = assertion.execute(testExec, testExec.getLastResponse());
                    }
                    finally {

                        long end = System.currentTimeMillis();
                        if (jvmInfo != null) {
                            jvmInfo.finished();
                        }

                        assertionRuntimeAdvice.observe(assertion, (end - start));
                        assertionRuntimeAdvice.observe(assertion, jvmInfo);
                    }

                    if (!hit) {
                        //The assertion did not hit.  So we signal it.
                        if (!assertion.getName().startsWith("lisa.")) {
                            if (!VSE_HELPER.isInVSEServer(testExec) || VSE_HELPER.isInfoEnabled()) {
                                String prefix = "[" + type + "] ";
                                testExec.raiseEvent(TestEvent.EVENT_ASSERT_EVALUATED, getName() + " [" + assertion.getName() + "]",
                                        prefix + StrUtil.getEventDataInMaxLen(assertion.getEvaluatedlLongMsg()) + getEventDetails(assertion, hit));
                            }
                        }
                    }
                    else {
                        // A hit may be turned back into a miss by processHit when the next node is
                        // a continue keyword or null, and the loop then keeps evaluating.
                        hit = processHit(testExec, hit, assertion);
                        // hit handled and we pass... go to the next step
                        if (hit) {
                            break;
                        }
                    }

                }
            }
            finally {
                if (profiler != null) {
                    profiler.finish(testExec);
                }
            }
        }

        return hit;
    }

    private String getEventDetails(final Assertion assertion, final boolean hit) {
        final String evalResultLabel = ModuleCore.resources.get("autogen.test.Assert.evalResultLabel",new String[0]);
        final String actualValueLabel = ModuleCore.resources.get("autogen.test.Assert.actualValLabel",new String[0]);
        final String expectedValueLabel = ModuleCore.resources.get("autogen.test.Assert.expectedValLabel",new String[0]);
        final String actucalValue = (assertion.getActualValue() != null) ? assertion.getActualValue() : ModuleCore.resources.get("autogen.test.event.value.notImpl",new String[0]);
        final String expectedValue = (assertion.getExpectation() != null) ? assertion.getExpectation() : ModuleCore.resources.get("autogen.test.event.value.notImpl",new String[0]);
        // The evaluation result is reported from the assertion's own point of view. For an
        // assert-false assertion, a hit shows as false.
        return "`{`!" + evalResultLabel + ": " + (assertion.isAssertTrue() ? hit : !hit) + "`^" + actualValueLabel + ": " + actucalValue + "`^" + expectedValueLabel + ": " + expectedValue + "`}";
    }

    /**
     * protected version of processing a hit
     */
    protected boolean processHit(TestExec ts, boolean hit, Assertion assertion) {
        // assertion hit... process it
        String msg = ts.parseInState(assertion.getLog());
        String prefix = "[" + (assertion.isGlobalAssertion() ? ASSERT_FILTER_TYPE.GLOBAL : ASSERT_FILTER_TYPE.STEP) + "] ";
        ts.raiseEvent(TestEvent.EVENT_ASSERT, getName() + " [" + assertion.getName() + "] ", prefix + StrUtil.getEventDataInMaxLen(msg) + getEventDetails(assertion, hit));

        // see where we're going
        // if the checkresult was a skip or continue, act like it never even
        // hit.
        String nextNode = ts.getNextNode();
        boolean reNull = false;
        int event;
        // Only a real next node makes this a hit, with event 16. For null or a continue keyword
        // the hit is cancelled and the next node is cleared. "continue (quiet)" then raises event
        // 41 and "continue" raises event 20. A null next node raises nothing further. These
        // comparisons are case-sensitive, unlike the case-insensitive checks in executeNode.
        if (nextNode != null && !nextNode.equals("continue") && !nextNode.equals("continue (quiet)")) {
            event = TestEvent.EVENT_ASSERT;
        }
        else {
            hit = false;
            reNull = true;
            if (nextNode != null && nextNode.equals("continue (quiet)")) {
                event = TestEvent.EVENT_WARNING;
            }
            else {
                event = TestEvent.EVENT_ERROR;
            }
        }

        // bomb or warn if next node isn't null
        if (nextNode != null && event != TestEvent.EVENT_ASSERT) {
            ts.raiseEvent(event, getName() + " [" + assertion.getName() + "] ", msg);
        }

        if (reNull) {
            ts.setNextNode(null);
        }

        return hit;
    }

    protected void processThinkTime(TestExec ts, String thinkSpec, String logShort, String logLong, boolean quiet) throws InterruptedException {
        float tcThink = ts.getTestCase().getThinking();
        if (tcThink > 0) {

            // determine the %'d think time by this step for thinking...
            long millis = determineThinkTimeDelay(ts, thinkSpec);

            // initiate the delay
            if (millis > 0) {

                Profiler p = Profiler.start(this, ModuleCore.resources.get("autogen.test.TestNode.str.13",new String[0]));

                try {
                    ts.raiseEvent(TestEvent.EVENT_LOGMSG, logShort, logLong + " " + Long.toString(millis), false, quiet);

                    // only rename the thread while few instances are running
                    boolean changeThreadName = Instance.getRunningInstances() < 100;
                    String savedThreadName = Thread.currentThread().getName();
                    long s = System.currentTimeMillis();
                    String wakeupAt = new Date(s + millis).toString();

                    try {
                        String sleepMsg = ModuleCore.resources.get("autogen.test.TestNode.str.14",new Object[]{logShort, millis, wakeupAt});
                        cat.debug(sleepMsg);
                        if (changeThreadName) Thread.currentThread().setName(sleepMsg);
                        Thread.sleep(millis);

                        if (ts.isStopSoon()) {
                            cat.debug("Woke up from sleep and we've been asked to finished the test");
                        }

                        if (ts.isTestEnding()) {
                            cat.debug("Woke up from sleep and we've been asked to stop the test immediately");
                        }

                    }
                    finally {
                        if (changeThreadName) Thread.currentThread().setName(savedThreadName);
                    }

                    long r = System.currentTimeMillis();

                    // check for sleeping variance and warn if the sleep
                    // overran by more than the overload threshold
                    if ((r - s) > (millis + OVERLOAD_THRESHOLD)) {
                        ts.warn(OVERLOADED, SLEPT + " " + millis + " " + REQUESTED + " " + (r - s));
                    }
                }
                finally {

                    if (p != null) {
                        p.finish(ts);
                    }
                }
            }
            else {
                String reason = "step has 0";
                attemptToPreventThreadStarvation(logShort, reason);
            }
        }
        else {
            String reason = "staging doc has 0%";
            attemptToPreventThreadStarvation(logShort, reason);
        }
    }

    private final void attemptToPreventThreadStarvation(String logShort, String reason) {
        // Yields only when lisa.threadYieldOnZeroThinkTime is true, so that zero think time loops
        // can give way to other threads.
        if (THREAD_YIELD_ZERO_THINK_TIME) {
            long startTime = System.currentTimeMillis();
            Thread.yield();
            if (cat.isDebugEnabled()) {
                long ms = System.currentTimeMillis() - startTime;
                cat.debug(logShort + " not sleeping (" + reason + " think time) but the thread was yielded and it came back in " + ms + " ms");
            }
        }
    }

    public long determineThinkTimeDelay(TestExec ts, String thinkSpec) {
        float tcThink = ts.getTestCase().getThinking();
        long millis = 0;
        if (tcThink > 0) {
            millis = calcThinkTimeFromSpec(ts, thinkSpec);
            // The test case thinking value is a percentage. For example 50 with a computed 800 ms
            // gives 400 ms, and 200 doubles it to 1600 ms. The float result is truncated toward
            // zero.
            float fmillis = ((tcThink / 100) * millis);
            millis = (long) fmillis;

            // reduce the think based the time it took to process the last
            // test step in LISA.
            millis = compensateForLastResponseTime(ts, millis);
        }

        return millis;
    }

    /**
     * we may need to change the candidate think time based on the time it took
     * (in ms) lisa to get the response back. if a simulator responds in 100ms
     * and it takes lisa 100ms to process the response, we need to have 0 think
     * time based on the staging document being +/- 50%
     *
     * @param ts
     * @param candidteMillis
     * @return
     */
    public long compensateForLastResponseTime(TestExec ts, long candidteMillis) {
        long lastTs = ts.getLastNodeTimestamp();
        // A timestamp of 0 or less means there is no previous node to measure against, so the
        // candidate is returned unchanged.
        if (lastTs > 0) {
            // Subtracts the time elapsed since the last node timestamp from the candidate think
            // time, never going below 0. For example a candidate of 300 ms with 120 ms elapsed
            // leaves 180 ms, and 400 ms elapsed leaves 0.
            long newmillis = Math.max(0, candidteMillis - (System.currentTimeMillis() - lastTs));

            if (cat.isDebugEnabled()) {
                cat.debug("Reducing " + candidteMillis + " think to " + newmillis + " to make up for LISA processing time.");
            }

            return newmillis;
        }

        return candidteMillis;
    }

    public long calcThinkTimeFromSpec(TestExec ts, String thinkSpec) {
        long from = 0;
        long to = 0;
        long millis;
        String t = ts.parseInState(thinkSpec);
        try {
            if (t != null) {
                // Comma, dash and space all separate the two terms, so "500-1000", "500,1000" and
                // "500 1000" parse the same way. Tokens past the second are ignored.
                StringTokenizer st = new StringTokenizer(t, ",- ");

                if (st.hasMoreElements()) {
                    from = StrDateUtils.stringToMillis((String) st.nextElement());
                }

                if (st.hasMoreElements()) {
                    to = StrDateUtils.stringToMillis((String) st.nextElement());
                }
                else {
                    // With only one term the range collapses to a fixed delay.
                    to = from;
                }
            }
        }
        catch (Exception ex) {
            cat.warn(ModuleLegacy.resources.get("test.tn.thinkprob",new String[0]), ex);
        }

        // A single term, or two equal terms, yields that exact delay with no randomness. If
        // parsing failed, from and to are both still 0 and the result is 0.
        if (from == to) {
            millis = from;
        }
        else {
            assert to >= from;
            assert (to - from) != Long.MIN_VALUE;
            // Picks a value in [from, to): the remainder of a non-negative random long by the
            // span, shifted by from. For a spec of 500-1000 the result lies from 500 to 999 ms, so
            // the upper bound itself is never returned. Math.abs of Long.MIN_VALUE stays negative,
            // so a rare draw can give a value below from.
            millis = Math.abs(random.nextLong()) % Math.abs(to - from) + from;
        }

        assert millis >= 0;

        if (cat.isDebugEnabled()) {
            cat.debug("calcThinkSpec: " + thinkSpec + " returning " + millis + "ms");
        }

        return millis;
    }

    /**
     * run all filters before the step executes and return whether one stopped
     * the step.
     *
     * @param ts
     * @throws TestRunException
     */
    private boolean doPreFilters(TestExec ts) throws TestRunException {
        return doFilters(FILTER_RUN_TYPE.PRE, ts);
    }

    /**
     * run all filters after the step executes and return whether one stopped
     * the step.
     *
     * @param ts
     * @throws TestRunException
     */
    private boolean doPostFilters(TestExec ts) throws TestRunException {
        return doFilters(FILTER_RUN_TYPE.POST, ts);
    }

    /**
     * main filters executor
     *
     * @param ts
     * @return whether filter was hit
     * @throws TestRunException
     */
    private boolean doFilters(FILTER_RUN_TYPE type, TestExec ts) throws TestRunException {

        try {
            List<FilterInterface> globalFilters = test.getFiltersAsList();
            //global level 1st, step level 2nd.
            Profiler profiler = (globalFilters.size() > 0 ? Profiler.start(this, "GlobalFilters") : null);
            try {
                // Global filters are skipped when this step has useFilters off, but step filters
                // still run.
                if (useFilters && globalFilters.size() > 0) {
                    Iterator filterIterator = globalFilters.iterator();
                    while (filterIterator.hasNext()) {
                        FilterInterface filter = (FilterInterface) filterIterator.next();

                        long start = System.currentTimeMillis();
                        JvmInfo jvmInfo = (LoadTestSupport.isLoadTesting() ? null : new JvmInfo());
                        if (jvmInfo != null) {
                            jvmInfo.start();
                        }

                        //run matched the type we are looking for, then we execute it:
                        boolean filterResult = (type == FILTER_RUN_TYPE.PRE) ? filter.preFilter(ts) : filter.postFilter(ts);
                        filterRuntimeAdvice.observe(filter, (System.currentTimeMillis() - start));
                        filterRuntimeAdvice.observe(filter, jvmInfo);
                        if (shouldFilterReturnTrue(ts, filterResult)) {
                            return true;
                        }
                    }
                }
            } finally {
                if (profiler !=null) profiler.finish(ts);
            }

            // Step filters run after global filters. A global filter that stops the step prevents
            // step filters from running.
            profiler = (getFiltersAsList().size() > 0 ? Profiler.start(this, "StepFilters") : null);
            try {
                Iterator filterIterator = getFiltersAsList().iterator();
                while (filterIterator.hasNext()) {
                    FilterInterface filter = (FilterInterface) filterIterator.next();

                    long start = System.currentTimeMillis();
                    JvmInfo jvmInfo = (LoadTestSupport.isLoadTesting() ? null : new JvmInfo());
                    if (jvmInfo != null) {
                        jvmInfo.start();
                    }

                    //run matched the type we are looking for, then we execute it:
                    boolean filterResult = (type == FILTER_RUN_TYPE.PRE) ? filter.preFilter(ts) : filter.postFilter(ts);
                    filterRuntimeAdvice.observe(filter, (System.currentTimeMillis() - start));
                    filterRuntimeAdvice.observe(filter, jvmInfo);
                    if (shouldFilterReturnTrue(ts, filterResult)) {
                        return true;
                    }
                }
            } finally {
                if (profiler != null) profiler.finish(ts);
            } 
        }
        finally {

            //some failsafing
            checkForRunawayFilters();

        }

        return false;

    }

    /**
     * checks to see whether we have n filters in this step or not.
     *
     * @throws TestRunException
     */
    private void checkForRunawayFilters() throws TestRunException {
        if (filters.size() > NUM_FILTERS_WARNING_THRESHOLD) {
            String msg = ModuleCore.resources.get("autogen.test.TestNode.str.20",new Object[]{getName(), filters.size(), NUM_FILTERS_WARNING_THRESHOLD});
            cat.warn(msg);
            if (FAIL_TEST_IF_THRESHOLD_EXCEEDED) {
                throw new TestRunException(getName(), msg, new RuntimeException());
            }
        }
    }

    /**
     * checks execution value and TS state to see whether step executor should
     * stop.
     *
     * @param ts
     * @param filter
     * @return
     */
    private boolean shouldFilterReturnTrue(TestExec ts, boolean filter) {
        // A filter stops the step only when it returns true and also leaves a real next node,
        // meaning one that is not null and not a continue keyword, compared case-insensitively.
        return filter && ts.getNextNode() != null && !ts.getNextNode().equalsIgnoreCase("continue") && !ts.getNextNode().equalsIgnoreCase("continue (quiet)");
    }

    /**
     * process all random/data sets in memory for a given step and return a next
     * step.
     *
     * @param ts
     * @return
     * @throws TestRunException
     */
    private String modifyVariables(TestExec ts) throws TestRunException {
        try {
            if (randList != null) {
                // iterate over a copy since missing sets are removed from the list
                for (String rsName : new ArrayList<String>(randList)) {
                    RandSet r = ts.getTestCase().getRandSets().get(rsName);
                    if (r == null) {
                        cat.warn(ModuleLegacy.resources.get("test.tn.randds.missing",new String[]{name}));
                        // A random set named by this step that is missing from the test case is
                        // dropped from the step permanently after a warning.
                        randList.remove(rsName);
                        continue;
                    }
                    ts.setStateValue(r.getName(), ts.parseInState(r.getRandom(ts)));
                }
            }
            else
                cat.warn("A null 'randList' instance variable was detected. This variable should never be null. This indicates an internal bug, but is not fatal and it does not mean test results are suspect.");

            return DataSetManager.processDataSetList(ts, dataSets);
        }
        catch (Throwable ex) {
            if (cat.isDebugEnabled()) ex.printStackTrace();
            throw new TestRunException(ModuleLegacy.resources.get("test.tn.randds-prop",new String[0]), ex);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append(ModuleCore.resources.get("autogen.test.FileNode.str.0",new String[]{name, type}));
        sb.append(assertions.toString());
        return sb.toString();
    }

    /*************************************************************************
     * creation and loading methods
     ************************************************************************/

    /**
     * creates a TestNode with the given name and given type (for example:
     * "com.obvelor.lisa.test.FileNode")
     *
     * @param name
     * @param type
     * @return
     * @throws ClassNotFoundException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static TestNode makeTestNode(String name, String type) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Class<?> nodeClass = Environment.getClassLoader().loadClass(type);
        TestNode nd = (TestNode) nodeClass.newInstance();
        nd.setName(name);
        return nd;
    }

    public static List<TestNode> loadNodes(Element testCaseNode, TestCase test) throws TestDefException {
        NodeList nl = testCaseNode.getElementsByTagName("Node"); // NON-NLS
        List<TestNode> nodes = new ArrayList<TestNode>();
        Node node;
        TestNode testNode;

        // The loop walks every descendant "Node" element until item() returns null. The ordinal is
        // the position in that list, so skipped entries still use up an index.
        for (int i = 0; (node = nl.item(i)) != null; i++) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if ((testNode = nodeFactory(test, element)) != null) {
                    testNode.ordinal = i;
                    nodes.add(testNode);
                }
            }
        }

        return nodes;
    }

    /**
     * instantiate and fully initialise a test node.
     *
     * @param test
     * @param node
     * @return
     * @throws TestDefException
     */
    public static TestNode nodeFactory(TestCase test, Element node) throws TestDefException {
        String name = node.getAttribute("name");
        try {
            String type = node.getAttribute("type");

            // getAttribute returns "" rather than null for a missing attribute, so an empty type
            // reaches makeTestNode and fails there as a TestDefException.
            if (type == null) return null;

            // construct the test node object
            TestNode nd = makeTestNode(name, type);

            // initialise the node
            nd.baseInit(test, node);

            return nd;
        }
        catch (TestDefException e) {
            throw e;
        }
        catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.tn.createprob",new String[0]) + " ", ex);
        }
    }

    /**
     * TestNode subclasses can override this in order to implement state
     * management between distributed engines.
     */
    protected void reconstituteResponse(TestExec ts) throws Exception {
        // by default we do nothing, of course...override if you like
    }

    private void baseInit(TestCase test, Element node) throws TestDefException {

        // set up, populate, validate and store the new node
        try {
            this.test = test;

            name = node.getAttribute("name");

            setThink(node.getAttribute("think"));

            // support for conditional logging of string events
            log = node.getAttribute("log");

            this.type = node.getAttribute("type");

            setVersion(node.getAttribute("version"));

            uid = node.getAttribute("uid");
            if (StrUtil.isEmpty(uid)) {
                // With no uid attribute, the uid is built from the test id and the URL-encoded
                // step name, so it stays stable across loads.
                uid = test.getId() + "-" + URLEncoder.encode(name, "UTF-8");
            }

            String qt = node.getAttribute("quiet");
            if (StrUtil.isEmpty(qt)) {
                quiet = isQuietTheDefault();
            }
            else {
                quiet = StrUtil.safeBooleanValue(qt, false);
            }

            // allow for nodes to have another "next node" to execute if the
            // current one is passed.
            elseNode = node.getAttribute("next");
            // An empty "next" attribute becomes null, which differs from the constructor default
            // of "end".
            if (elseNode.length() == 0) elseNode = null;

            useFilters = XMLUtils.getBooleanAttribute(node, "useFilters", true);

            // store the test node documentation
            docs = XMLUtils.findChildGetItsText(node, DOC_TAG);

            // initialize() runs last, so subclasses see all of the base fields already loaded.
            assertions = new ArrayList<Assertion>(CheckResult.loadResults(test, node));

            // random sets
            randList = RandSet.getNodeRandoms(node);

            // data sets
            dataSets = DataSetImpl.getNodeDataSets(node);

            // load the filters into the check's memory array
            filters = FilterBaseImpl.loadFilters(node);

            // support for "graph" programming
            setGraphX(TestExec.convertStateInt(XMLUtils.findChildGetItsText(node, GRAPH_X_TAG), -1));
            setGraphY(TestExec.convertStateInt(XMLUtils.findChildGetItsText(node, GRAPH_Y_TAG), -1));

            // support for VSE
            setRemoteServer(XMLUtils.findChildGetItsText(node, REMOTE_SERVER_TAG));

            // support for extra parameters
            Element extrasElement = XMLUtils.findChildElement(node, EXTRAS_TAG);
            extras = (extrasElement == null) ? null : new ParameterList(extrasElement);

            initialize(test, node);
        }
        catch (TestDefException def) {
            throw def;
        }
        catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.tn.buildprob",new String[0]), ex);
        }
    }

    protected String getStepTypeForXML() {
        return getClass().getName();
    }

    public final void writeXML(PrintWriter pw) {

        // Copies are made so that writing does not iterate the live collections.
        List<IWriteXML> lf = new ArrayList<IWriteXML>(filters);
        List<IWriteXML> al = new ArrayList<IWriteXML>(assertions);

        // A step named "continue" or "continue (quiet)" is skipped entirely, and the subclass XML
        // and closing tag are not written.
        if (!writeBaseXML(pw, name, log, getStepTypeForXML(), version, uid, thinkSpec, useFilters, quiet, elseNode, docs, remoteServer, lf, dataSets, al, extras)) return;

        // let the subclass do what it has to...
        writeSubXML(pw);

        // finish up the element
        writeFinalXML(pw);
    }

    /**
     * static helper method to write a base <code>TestNode</code> to XML. This
     * is provided so that any old non-subclassed step can write itself out with
     * standard behavior. This is also used so that drop and read steps do not
     * have to duplicate the write out code.
     */
    public static boolean writeBaseXML(PrintWriter ps, String name, String log, String type, int version, String uid, String thinkSpec, boolean useFilters, boolean quiet, String nextNode, String docs, String remoteServer, List<IWriteXML> filters, List<String> dataSets, List<IWriteXML> assertList, ParameterList extras) {

        // steps named like a continue keyword are not written
        if (name.equalsIgnoreCase("continue") || name.equalsIgnoreCase("continue (quiet)")) return false;

        ps.println("    <Node" + " name=\"" + XMLUtils.encodeString(name) + "\"" + " log=\"" + XMLUtils.encodeString(log) + "\"");
        ps.println("          type=\"" + type + "\" ");
        ps.println("          version=\"" + version + "\" ");
        ps.println("          uid=\"" + uid + "\" ");
        ps.println("          think=\"" + thinkSpec + "\" ");
        ps.println("          useFilters=\"" + useFilters + "\" ");
        ps.println("          quiet=\"" + quiet + "\" ");
        // Writes a null next node as an empty attribute, which loads back as null.
        ps.println("          next=\"" + XMLUtils.encodeString(StrUtil.safeString(nextNode)) + "\" > ");
        ps.println();

        if (docs != null) {
            XMLUtils.streamTagAndChild(ps, DOC_TAG, docs);
        }

        if (!StrUtil.isEmpty(remoteServer)) {
            XMLUtils.streamTagAndChild(ps, REMOTE_SERVER_TAG, remoteServer);
        }

        if (filters.size() > 0) {
            ps.println();
            ps.println("      <!-- Filters -->");
            for (int i = 0; i < filters.size(); i++) {
                IWriteXML fi = filters.get(i);
                fi.writeXML(ps);
            }
        }

        if (dataSets.size() > 0) {
            ps.println();
            ps.println("      <!-- Data Sets -->");
            String ds;
            for (int i = 0; i < dataSets.size(); i++) {
                ds = dataSets.get(i);
                XMLUtils.streamTagAndChild(ps, "readrec", ds); // NON-NLS
            }
        }

        if (assertList.size() > 0) {
            ps.println();
            ps.println("      <!-- Assertions -->");
            IWriteXML ri;
            for (int i = 0; i < assertList.size(); i++) {
                ri = assertList.get(i);
                ri.writeXML(ps);
            }
        }

        if (extras != null && extras.size() > 0) {
            ps.println("      <" + EXTRAS_TAG + ">");
            extras.writeXML(ps, 8);
            ps.println("      </" + EXTRAS_TAG + ">");
        }

        return true;
    }

    public static void writeFinalXML(PrintWriter ps) {
        ps.println("    </Node>");
        ps.println();
        ps.println();
    }

    public boolean isRestrictedForCreateAndCopyPasteInLISA() {
        return false;
    }

    public boolean isNodeFailType() {
        return getType().equals("com.obvelor.lisa.test.Abend") || getType().equals("com.obvelor.lisa.test.AbortStep");
    }

    public boolean isNodeEndType() {
        return getType().equals("com.obvelor.lisa.test.Abend") || getType().equals("com.obvelor.lisa.test.AbortStep") || getType().equals("com.obvelor.lisa.test.NormalEnd");
    }

    public String generateName() {
        try {
            return getTypeName();
        }
        catch (Exception e) {
        }
        return ModuleCore.resources.get("autogen.dynexec.Call.str.5",new String[0]);
    }

    public boolean isGeneratedName(String name) {
        String typeName = "";
        try {
            typeName = getTypeName();
        }
        catch (Exception e) {
        }
        return generateName().equals(name) || typeName.equals(name) || ModuleCore.resources.get("autogen.dynexec.Call.str.5",new String[0]).equals(name);
    }

    public static final int NUM_FILTERS_WARNING_THRESHOLD = Integer.parseInt(System.getProperty("lisa.numFilters.warning", "100"));

    public static final int NUM_ASSERTS_WARNING_THRESHOLD = Integer.parseInt(System.getProperty("lisa.numAsserts.warning", "100"));

    private static final boolean FAIL_TEST_IF_THRESHOLD_EXCEEDED = StrUtil.safeBooleanValue(System.getProperty("lisa.exception.on.num.exceeded"), true);

    private static final String DEFAULT_NEXT_STEP = ModuleLegacy.resources.get("test.tn.nopickup",new String[0]);

    private static final HierarchicalAssetDatabase.SaveCallback saveCallback = new DefaultSaveCallback() {
        public boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameterAsset) {
            return true;
        }

        public boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf) {
            // Only leaf assets overwrite an existing copy. The getEquivalent methods assume a
            // non-empty collection and take the first item.
            return isLeaf;
        }

        public boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf) {
            return true;
        }

        public AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos) {
            return equivalentAssetInfos.iterator().next();
        }

        public AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos) {
            return equivalentParameterAssetInfos.iterator().next();
        }
    };


    public void exportAssets(AssetContext assetContext, TestExec testExec) {
    }


    protected String generateDeterministicURL(AssetContext context, Asset asset) {
        // The URL is built from the registry prefix and this step's uid, so it comes out the same
        // on every export.
        return "config://" + context.getAssetPrefixRegistry().getPrefix(context, asset) + "-" + getUid();
    }

    protected void updateAssetURL(AssetContext assetContext, Asset asset, AssetVisitor visitor) {
        if (asset != null) {
            AssetUtils.getAssetInfo(asset).setUrl(generateDeterministicURL(assetContext, asset));
            try {
                asset.visitParameters(assetContext, visitor);
            }
            catch (LisaException e) {
                cat.error("Unable to update to deterministic url", e);
            }
        }
    }

    protected boolean savePortableAsset(AssetContext assetContext, Asset<?> asset) {
        if (asset == null) {
            return false;
        }
        else {
            updateAssetURL(assetContext, asset, new AssetVisitor() {
                public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
                    updateAssetURL(context, asset, this);
                    return asset;
                }
            });

            final AssetDatabase db = assetContext.getAssetDatabase();
            // A failed hierarchical save is only logged and still returns true. A failed plain
            // save returns false.
            if (db instanceof HierarchicalAssetDatabase) {
                final HierarchicalAssetDatabase db2 = (HierarchicalAssetDatabase) db;
                try {
                    db2.saveAsset(assetContext, asset, saveCallback);
                }
                catch (LisaException e) {
                    cat.error("Unable to save asset", e);
                }
            }
            else {
                try {
                    db.saveAsset(assetContext, asset);
                }
                catch (LisaException e) {
                    cat.error("Unable to save asset", e);
                    return false;
                }
            }
            return true;
        }
    }


}
