package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * quiet means all lower nodes are quiet too, ie no node events are raised
 * non-quiet means that nodes throw their own events
 */
@Step(nameKey = "com.obvelor.lisa.utils.ExecSubProcessNode.name"
    , descriptionKey = "com.obvelor.lisa.utils.ExecSubProcessNode.description"
    , moduleKey = "com.obvelor.lisa.core.ModuleCore"
    , category = "externalNodes"
    , controller = "com.obvelor.lisa.utils.ExecSubProcessController"
    , editor = "com.obvelor.lisa.utils.ExecSubProcessEditor"
    , iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode"
    , iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode.lg"
)
public class ExecSubProcessNode extends TestNode implements PropertyUser, StepWithErrorHandler {

    @NonNls
    public static final String DEFAULT_STEP_NAME = "Subprocess";

    @NonNls
    public static final String FILE_PARAM = "Subprocess";

    @NonNls
    public static final String FULLY_PARSE_PROPS = "fullyParseProps";

    @NonNls
    public static final String SEND_COMMON_PARAM = "sendCommonState";

    @NonNls
    public static final String GET_COMMON_PARAM = "getCommonState";

    @NonNls
    public static final String PARAMETERS_PARAM = "Parameters";

    public static final String SAVE_PARENT_TAG = "SaveProps";

    public static final String SAVE_TAG = "save";

    @Deprecated
    @NonNls
    public static final String ON_FAIL_PARAM = "onFail";

    @NonNls
    public static final String ON_ABORT_PARAM = "onAbort";

    public static final String TYPE_NAME = ModuleLegacy.resources.get("test.subp.name");

    // core vars
    private String tcFile;
    private ParameterList params = new ParameterList(false);
    private List<String> saveProps = new LinkedList<String>();
    private String onError = "abort";
    private boolean fullyParseOnSend;
    private boolean sendCommonStateVars = false;
    private boolean getCommonStateVars = false;

    public ExecSubProcessNode() {
        thinkSpec = DEF_SYS_THINK_SPEC;
    }

    @Override
    public String generateName() {
        StringBuilder buf = new StringBuilder("Subprocess");
        if (!StringUtils.isEmpty(tcFile)) {
            // Splits on dots and path separators, so the second-to-last token is the file name
            // without its extension: "tests/Login.tst" gives "Login". When the file name has no
            // extension, the last token is the file name itself.
            String[] parsed = tcFile.split("[\\.\\\\\\/]");
            boolean hasExt = tcFile.lastIndexOf('.') > Math.max(tcFile.lastIndexOf('/'), tcFile.lastIndexOf('\\'));
            String leaf = parsed[parsed.length - (hasExt ? 2 : 1)];
            buf.append(" ").append(leaf);
        }
        return buf.toString();
    }

    /**
     * defaults to quiet
     *
     * @return quiet
     */
    @Override
    public boolean isQuietTheDefault() {
        return true;
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    public String getTcFile() {
        return tcFile;
    }

    public void setTcFile(String tcFile) {
        this.tcFile = tcFile;
    }

    public boolean isFullyParseOnSend() {
        return fullyParseOnSend;
    }

    public void setFullyParseOnSend(boolean fullyParseOnSend) {
        this.fullyParseOnSend = fullyParseOnSend;
    }

    public ParameterList getParams() {
        return params;
    }

    public boolean isGetCommonStateVars() {
        return getCommonStateVars;
    }

    public void setGetCommonStateVars(boolean getCommonStateVars) {
        this.getCommonStateVars = getCommonStateVars;
    }

    public boolean isSendCommonStateVars() {
        return sendCommonStateVars;
    }

    public void setSendCommonStateVars(boolean sendCommonStateVars) {
        this.sendCommonStateVars = sendCommonStateVars;
    }

    public void setParams(ParameterList params) {
        this.params = params;
    }

    public List<String> getSaveProps() {
        return saveProps;
    }

    public void setSaveProps(List<String> saveProps) {
        this.saveProps = saveProps;
    }

    @Override
    public String getOnError() {
        return onError;
    }

    @Override
    public void setOnError(String onError) {
        this.onError = onError;
    }

    @Override
    public void execute(TestExec ts) {
        try {
            Object r = doFullExec(ts);
            ts.setLastResponse(r);
        } catch (Throwable tw) {
            raiseNodeFailedEvent(ts, onError, name, LisaException.exceptionToString(ModuleLegacy.resources.get("test.subp.errexec") + " " + tcFile, name, tw.getMessage(), tw, true), null);
        }
    }

    public class SubProcessTestEventListener implements TestEventListener {

        private TestExec testExec;
        private ObjectHolder<CycleExecHistory> cycleHistoryHolder;
        private int execTime;

        public SubProcessTestEventListener(TestExec testExec, ObjectHolder<CycleExecHistory> cycleHistoryHolder) {
            this.testExec = testExec;
            this.cycleHistoryHolder = cycleHistoryHolder;
        }

        @Override
        public void testEvent(TestEvent testEvent) throws Exception {
            boolean rebroadcast = true;
            int eventId = testEvent.getEventId();
            // Failure events are kept from the parent unless their id is 20; id 12 is never
            // rebroadcast.
            if (testEvent.isFailureEvent() && eventId != TestEvent.EVENT_ERROR) rebroadcast = false;
            if (eventId == TestEvent.EVENT_NORMALEND) rebroadcast = false;

            if (testEvent instanceof HistoryEvent) {
                HistoryEvent he = (HistoryEvent) testEvent;
                Object history = he.getHistoryObject();
                if (history instanceof CycleExecHistory) {
                    cycleHistoryHolder.setO((CycleExecHistory) history);
                }
                // Only history events with id 52 are reparented under this step and passed on;
                // every other history event is only used to capture the cycle history.
                if (testEvent.getEventId() == TestEvent.EVENT_NODE_HISTORY) {
                    HistoryEvent.reparentNodeExecHistory(
                            testExec,
                            ExecSubProcessNode.this.name,
                            testEvent);
                } else {
                    rebroadcast = false;
                }
            } else {
                // Non-history events are prefixed with this step's name, so the parent can tell
                // which step the sub events came from.
                testEvent.setShortDesc(ExecSubProcessNode.this.getName() + '-' + testEvent.getShortDesc());
            }
            // add up exec time so we can report the total
            if (eventId == TestEvent.EVENT_EXECTIME) {
                // The long description of an event with id 18 carries a time; text that is not a
                // number adds 0.
                execTime += StrUtil.safeIntValue(testEvent.getLongDesc(), 0);
            }
            if (rebroadcast) testExec.raiseEvent(testEvent, false); // pass the sub event along to the parent
        }

        /**
         * @return total execution time
         */
        public int getExecTime() {
            return execTime;
        }
    }

    public Object doFullExec(TestExec ts) throws Exception {
        TestCase tc = getTestCase(ts);
        if (tc == null) {
            throw new TestRunException(getName(), ModuleLegacy.resources.get("test.subp.naErr") + " " + getTcFile(),
                    null);
        }

        // Announces the subprocess with its path resolved against the parent's state.
        ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), ts.parseInState(getTcFile()), false);

        // executing in a separate context; parameters are pushed in explicitly
        TestExec subts = new TestExec(tc, ts.getRun(), ts.getSim(), ts.getInstance(), ts.getRobot());

        try {
            // the only way to get the history object is to listen for its event
            ObjectHolder<CycleExecHistory> cycleHistoryHolder = new ObjectHolder<CycleExecHistory>();
            SubProcessTestEventListener tel = new SubProcessTestEventListener(ts, cycleHistoryHolder);

            Object response = null;

            try {
                ts.raiseEvent(TestEvent.EVENT_SUBPROCESS, getName(), this.toString());

                TestExecHelper.pushCurrentThreadContextTestExec(subts);

                // pass the launch state on, without the parent's relative project values
                Map<String, Object> launchState = test.getLaunchState();
                // Copy, so removing the relative project keys leaves the parent's launch state
                // untouched.
                Map<String, Object> filteredState = new HashMap<String, Object>(launchState);
                filteredState.remove("LISA_RELATIVE_PROJ_ROOT");
                filteredState.remove("LISA_RELATIVE_PROJ_NAME");
                filteredState.remove("LISA_RELATIVE_PROJ_URL");
                filteredState.remove("LISA_RELATIVE_PROJ_PATH");

                subts.setStateValues(filteredState, false);

                // The filtered launch state is also recorded on the cached subprocess case, so it
                // builds up over repeated runs.
                tc.addToLaunchState(filteredState);

                if (sendCommonStateVars) {
                    subts.setStateValues(ts.getStateHTTPCookies(), false);
                }

                // share an existing scripting engine of the parent with the subprocess
                Object scriptingEngine = ts.getStateObject("lisa.hidden.scriptEngine");
                // Records whether the engine came from the parent, so the hand-back after the run
                // only happens when the subprocess made a new one.
                boolean parentAlreadyHasAScriptingEngine = false;
                if (scriptingEngine != null) {
                    parentAlreadyHasAScriptingEngine = true;
                    subts.setStateObject("lisa.hidden.scriptEngine", scriptingEngine);
                }

                if (params != null) pushParametersIn(subts, ts);

                // Set after the parameters are pushed in and before startup, so the subprocess can
                // tell it was launched by a parent.
                subts.setStateValue("lisa.passedfromparent.marker", "true");

                subts.startupTest(); // prep for execution

                int[] subEvFilter = calcSubEvFilter();
                // The listener is attached only after startup, so events raised while starting up
                // are not forwarded or counted.
                subts.getTestEventMgr().addListener(tel, subEvFilter);

                // The loop only calls endTest on the child when the parent is ending; it stops
                // once executeNextNode returns false.
                while (tc.executeNextNode(subts)) {
                    // parent was ending - so also end the child
                    if (ts.isTestEnding()) {
                        subts.endTest();
                    }

                    String n = subts.getNextNode();

                    // null for the next node means that the tail of the TC has been reached
                    if (n == null) break;

                    // Keeps the response of the last step run, and that becomes this step's
                    // response.
                    response = subts.getLastResponse();
                }

                // hand a scripting engine created by the subprocess back to the parent
                if(!parentAlreadyHasAScriptingEngine) {
                    scriptingEngine = subts.getStateObject("lisa.hidden.scriptEngine");

                    if (scriptingEngine != null) {
                        ts.setStateObject("lisa.hidden.scriptEngine", scriptingEngine);
                    }
                }

                // Skipped when the run throws; the child TestExec is thrown away in the outer
                // finally anyway.
                subts.getTestEventMgr().removeListener(tel);

            } finally {
                // this occurs as we exit this - succeed or fail
                ts.raiseEvent(TestEvent.EVENT_SUBPROCESS_ENDED, getName(), toString());
                // Reports the summed time of the sub events even when the run failed part-way.
                ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(tel.getExecTime()), false, quiet);
            }

            // copy the requested properties back to the parent
            for (String prop : saveProps) {
                Object o = subts.getStateObject(prop);
                if (o == null) ts.warn(getName(), ModuleLegacy.resources.get("test.subp.noProp") + " " + prop);
                else ts.setStateValue(prop, o);
            }

            if (getCommonStateVars) {
                Map subCookies = subts.getStateHTTPCookies();
                for (Object key : subCookies.keySet()) {
                    String cookie = (String) key;
                    Object o = subCookies.get(cookie);
                    if (o == null) ts.warn(getName(), ModuleLegacy.resources.get("test.subp.noProp") + " " + cookie);
                    else ts.setStateValue(cookie, o);
                }
            }

            // fail or bail this node, based on what the subp did
            CycleExecHistory ceh = cycleHistoryHolder.getO();
            // No cycle history means no history event arrived, and the next node and the counts
            // are left as they are.
            if (ceh != null) {
                if (ceh.isFailed()) {
                    // A failed subprocess always routes to "fail"; only an abort follows the
                    // configured onError target.
                    ts.setNextNode("fail");
                } else if (ceh.isAborted()) {
                    ts.setNextNode(onError);
                }

                // add the child's warning and error counts to the parent's history
                CycleExecHistory ours = ts.getModelExecHistory();
                if (ceh.getWarningCount() > 0)
                    ours.setWarningCount(ours.getWarningCount() + ceh.getWarningCount());
                if (ceh.getErrorCount() > 0)
                    ours.setErrorCount(ours.getErrorCount() + ceh.getErrorCount());
            }

            return response;
        } finally {
            // Runs on success and on failure so the child is torn down and the thread-context
            // TestExec pushed earlier is popped.
            tc.destroy(subts);
            tc.prepareToUnStage();

            TestExecHelper.popCurrentThreadContextTestExec();
        }
    }

    //
    // calculates what events from the sub will be forwarded to the parent
    //
    private int[] calcSubEvFilter() {
        return TestEvent.noFilter;
    }

    /**
     * pushes the parameters into the subprocess state, resolving them in the parent's context
     *
     * @param subts the subcase test exec being populated
     * @param ts    the parent case test exec running
     */
    private void pushParametersIn(TestExec subts, TestExec ts) {
        for (int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            String value = StrUtil.safeString(p.getValue());
            Object o;
            // A value that is exactly "{{name}}" hands over the parent's object by reference
            // instead of its string form.
            if (value.startsWith("{{")
                    && value.endsWith("}}")) {
                //to handle objects by reference, otherwise use parseInState
                o = ts.getStateObject(value.substring(2, value.length() - 2));
                // Falls back to normal parsing when the property is not set, or when looking it up
                // just gives back the literal text.
                if (o == null || o.equals(value)) {
                    o = ts.parseInStateControlNesting(value, fullyParseOnSend);
                } else if (o instanceof String && fullyParseOnSend) {
                    o = ts.parseInState((String) o);
                }
            } else {
                o = ts.parseInState(value);
            }
            // The key is used as is; only the value is resolved in the parent's context.
            subts.setStateValue(p.getKey(), o);
        }
    }

    /**
     * gets the subcase to execute.
     * The loaded test case is cached in the state of the current context (ts)
     * and reused for the next runs in the same context.
     *
     * @param ts the parent exec
     * @return the loaded test case
     * @throws LisaException if an exception occurs
     */
    private TestCase getTestCase(TestExec ts) throws LisaException {
        try {
            // The key uses the step name, so two steps with the same name in one exec share one
            // cached case.
            String tcKey = "lisa.hidden.subprocess." + getName() + ".testcase.cache";

            TestCase tc = (TestCase) ts.getStateObject(tcKey);
            // A cached case skips loading, preparation, think scaling and quieting, so those
            // settings are fixed by the first run in this context.
            if (tc != null) return tc;

            TestCaseDocument subProcessXML = getSubXML(ts);

            String configSpec = null;
            if (ts.getTestCase().getRealTimeConfig() != null) {
                Configuration configuration = ts.getTestCase().getRealTimeConfig();
                String substitutedLocation = configuration.getSubstitutedLocation();
                configSpec = ts.parseInState(substitutedLocation);
            }

            tc = TestCase.loadTestCase(subProcessXML, configSpec, (Map<String, Object>) null);

            // then set the project to which the target tc belongs to
            String newpath = ts.parseInState(getTcFile());
            String rootPath = ProjectManager.getProjectRoot(newpath);
            if (rootPath != null) {
                File projRoot = new File(rootPath);
                String projRootPath = projRoot.getCanonicalPath();
                if (projRootPath != null) {
                    tc.setProjectRoot(projRootPath);
                }
            }

            // prepare it up front, only once
            if (tc.isNeedsVersionUpdate()) {
                // A case that needs a version update is refused before it is staged.
                throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.8"), new IllegalArgumentException(ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.9")));
            }
            
            tc.prepareToStage();
            tc.prepare();

            boolean setThinkScale = ts.getStateBoolean("lisa.subprocess.setThinkScaleFromParent", true);
            if (setThinkScale) tc.setThinking(getTest().getThinking());

            // Quiet is decided by the node currently running, and since the case is cached, that
            // choice sticks for later runs.
            if (ts.getCurrentNode().isQuiet()) {
                setAllNodesQuiet(tc, true);
            }

            // cache it for next time
            ts.setStateObject(tcKey, tc);

            return tc;
        } catch (Exception e) {
            throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.10", e.getMessage()), e);
        }
    }

    /**
     * gets the XML document from the properly resolved XML file string
     * <p>cached into the state, saving the time to access the file from the disk
     *
     * @param ts the execution context
     * @return the xml document {@link TestCaseDocument}
     * @throws IOException   can't open
     * @throws SAXException  can't parse
     */
    private TestCaseDocument getSubXML(TestExec ts) throws IOException, SAXException {
        String newpath = ts.parseInState(getTcFile());
        // Keyed by the resolved path, so steps pointing at the same file share one parsed
        // document.
        String xmlKey = "lisa.subprocess." + newpath + ".xml.doc";
        TestCaseDocument subProcessDoc = (TestCaseDocument) ts.getStateObject(xmlKey);
        if (subProcessDoc == null) {
            subProcessDoc = TestCase.openTestCaseDoc(newpath);
            ts.setStateObject(xmlKey, subProcessDoc);
        }
        return subProcessDoc;
    }

    /**
     * initialize the object type from the XML element
     *
     * @param test the test case it will inhabit
     * @param e    the document object model element
     * @throws TestDefException issues with the file configuration
     */
    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
        tcFile = XMLUtils.findChildGetItsText(e, FILE_PARAM);
        if (StrUtil.isEmpty(tcFile)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.12"), null);
        }
        // When the element is missing, full parsing is on, while both common-state flags are off.
        fullyParseOnSend = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, FULLY_PARSE_PROPS), true);
        sendCommonStateVars = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, SEND_COMMON_PARAM), false);
        getCommonStateVars = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, GET_COMMON_PARAM), false);
        // prefer the abort param, fall back to the old fail param
        onError = XMLUtils.findChildGetItsText(e, ON_ABORT_PARAM);
        if (onError == null) {
            onError = XMLUtils.findChildGetItsText(e, ON_FAIL_PARAM);
        }

        Element paramsE = XMLUtils.findChildElement(e, PARAMETERS_PARAM);
        if (paramsE == null) {
            params = new ParameterList();
        } else {
            params = new ParameterList(paramsE);
        }

        Element saveE = XMLUtils.findChildElement(e, SAVE_PARENT_TAG);
        if (saveE == null) {
            saveProps = new LinkedList<String>();
        } else {
            saveProps = XMLUtils.readChildStrings(saveE, SAVE_TAG);
        }
        // Checked after the parameter and save lists are read, so a missing error target still
        // fails initialization.
        if (StrUtil.isEmpty(onError)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.13"), null);
        }
    }

    /**
     * stream sub-xml
     *
     * @param pw where to stream to
     */
    @Override
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, FILE_PARAM, getTcFile());
        XMLUtils.streamTagAndChild(pw, FULLY_PARSE_PROPS, fullyParseOnSend + "");
        XMLUtils.streamTagAndChild(pw, SEND_COMMON_PARAM, sendCommonStateVars + "");
        XMLUtils.streamTagAndChild(pw, GET_COMMON_PARAM, getCommonStateVars + "");
        XMLUtils.streamTagAndChild(pw, ON_ABORT_PARAM, getOnError());

        // Parameters block
        XMLUtils.streamOpenTag(pw, PARAMETERS_PARAM);
        if (params != null) {
            params.writeXML(pw, 4);
        }
        XMLUtils.streamCloseTag(pw, PARAMETERS_PARAM);

        // props block
        XMLUtils.streamOpenTag(pw, SAVE_PARENT_TAG);
        if (saveProps != null) XMLUtils.streamListOfStrings(pw, saveProps, SAVE_TAG);
        XMLUtils.streamCloseTag(pw, SAVE_PARENT_TAG);
    }

    @Override
    public void fillAllPropertiesReferenced(Collection c) {
        PropertyUserUtils.fillGettersFromString(c, getTcFile());
        PropertyUserUtils.fillGettersFromString(c, getOnError());
        PropertyUserUtils.fillGettersFromParameterList(c, getParams());
    }

    @Override
    public void fillAllPropertiesSet(Collection c) {
        // Only the saved properties count as set in the parent; parameters are set in the
        // subprocess.
        c.addAll(getSaveProps());
    }

    private void setAllNodesQuiet(TestCase test, boolean bQuiet) {
        for (TestNode node : test.getNodes().values()) {
            node.setQuiet(bQuiet);
        }
    }
}
