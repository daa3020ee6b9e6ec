/*
 * Runs another test case as a sub-test from inside a running test. initialize reads the target
 * file, start node, flags and parameters from XML, and writeSubXML writes them back under the same
 * tag names. prepare loads and prepares the sub test case once per launch and caches it in the
 * launch state under a key built from the file name, so execute depends on prepare having run
 * first. execute builds a child TestExec on the same run, optionally copies state and parameters
 * into it, and runs either one node or the whole sub-test. It then optionally copies state back
 * and stores the sub-test's last response as this step's response; destroy unstages the cached
 * case.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NormalEnd;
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

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/*******************************************************************************
 *
 * 	Defines a Node to Execute another Test Case ( a 'Sub Test' )
 * 	Controlled by ExecTestCaseController
 *
 ******************************************************************************/

@Step(nameKey = "com.obvelor.lisa.utils.ExecTestCaseNode.name", descriptionKey = "com.obvelor.lisa.utils.ExecTestCaseNode.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "custNodes",
        controller = "com.obvelor.lisa.utils.ExecTestCaseController",
        editor = "com.obvelor.lisa.utils.ExecTestCaseEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.exectcnode.lg",
        status = TestObjectStatus.ARCHIVED
)
public class ExecTestCaseNode extends TestNode implements StepWithErrorHandler {


    /**
     * XML tag names shared by initialize and writeSubXML, so renaming one changes the stored
     * format in both directions.
     */
    @NonNls
    public static final String FILE_PARAM = "testCase";

    public static final String GET_EVENTS_PARAM = "getEvents";

    @NonNls
    public static final String START_NODE_PARAM = "startNode";

    @NonNls
    public static final String FULL_EXEC_PARAM = "fullExec";

    /**
     * Determines if the state should be sent to the sub tc or not
     */
    @NonNls
    public static final String SEND_STATE_PARAM = "sendState";

    @NonNls
    public static final String PARAMETERS_PARAM = "parameters";
    /**
     * Determines if the state should be returned
     */
    @NonNls
    public static final String UPDATE_STATE_PARAM = "updateState";

    /**
     * Determines what will happen on an error
     */
    @NonNls
    public static final String ON_FAIL_PARAM = "onFail";

    /**
     * Settings filled by initialize; each boolean is read with false as the fallback passed to
     * convertStateBoolean.
     */
    private String tcFile;
    private boolean getEvents;
    private String startNode;
    private boolean fullExec;
    private boolean sendState;
    private ParameterList params;
    private boolean updateState;

    /**
     * Error mode handed to raiseNodeFailedEvent; initialize overwrites it and rejects an empty
     * value, so this "abort" default only holds for nodes built in code.
     */
    private String onError = "abort";

    // the sub test case is prepared once and cached in the launch state under this key
    private String testKey;

    /**
     * Prefix of the launch-state key; for a file resolving to "sub/login.tst" the key is this
     * prefix followed by "sub/login.tst", so every node naming that file shares one prepared
     * TestCase.
     */
    @NonNls
    private static final String _TC_KEY_BASE = "lisa_hidden_exectcnode_key_";


    public ExecTestCaseNode() {
        thinkSpec = DEF_SYS_THINK_SPEC;
    }
 


    // loads and prepares the sub test case and caches it in the launch state
    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#prepare(com.obvelor.lisa.test.TestCase)
     */
    public void prepare(TestCase test) throws LisaException {
        // The file name is substituted from launch state first, so a property-driven path maps to
        // the cache key of the file actually loaded.
        String fname = TestExec.parseInState(getTcFile(), test.getLaunchState());
        // testKey is set before the cache check and before loading, so destroy and getTestCase use
        // it even when another node did the loading; if loading fails later, the key is set but
        // nothing is stored under it.
        testKey = _TC_KEY_BASE + fname;
        Object tcO = test.getLaunchState().get(testKey);
        if (tcO != null) {
            cat.debug("Already found testCase in this test: " + fname);
            return;
        }

        // Loading, the version check, staging and preparing all finish before the put, so only a
        // fully prepared case is cached.
        try {
            TestCaseDocument doc = TestCase.openTestCaseDoc(fname);
            TestCase tc = TestCase.loadTestCase(doc, null);
            // This TestDefException is caught by the first catch below and wrapped a second time
            // under this step's name.
            if (tc.isNeedsVersionUpdate()) {
                throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.8"), new IllegalArgumentException(ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.9")));
            }
            tc.prepareToStage();
            tc.prepare();
            test.getLaunchState().put(testKey, tc);
            
        } catch (TestDefException e) {
            // Each failure is rethrown as a TestDefException under this step's name, with the
            // cause's message placed into a resource text.
            throw new TestDefException (getName(), ModuleCore.resources.get("autogen.utils.ExecSubProcessNode.str.10", new String [] {e.getMessage ()}), e);
        } catch (IOException e) {
            throw new TestDefException(getName(), ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.5", new String [] {e.getMessage() }), e);
        } catch (SAXException e) {
            throw new TestDefException(getName(), 	ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.6", new String [] {e.getMessage()}), e);
        }
    }

    // destroy it now, at the end of life
    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#destroy(com.obvelor.lisa.test.TestExec)
     */
    public void destroy(TestExec ts) {

        // A null key means prepare threw before the key was built, so there is nothing to unstage.
        if (testKey == null) return; // prepare tossed an exc early...

        TestCase subtc = (TestCase)ts.getStateObject(testKey);
        // The case may be absent when prepare threw after building the key.
        if (subtc == null) return;

        subtc.prepareToUnStage();
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#isQuietTheDefault()
     */
    public boolean isQuietTheDefault() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#getTypeName()
     */
    public String getTypeName() {
        return ExecTestCaseController.NAME;
    }

    public String getTcFile() {
        return tcFile;
    }

    public void setTcFile(String tcFile) {
        this.tcFile = tcFile;
    }

    public String getStartNode() {
        return startNode;
    }

    public void setStartNode(String startNode) {
        this.startNode = startNode;
    }

    public boolean getGetEvents() {
        return getEvents;
    }

    public void setGetEvents(boolean getEvents) {
        this.getEvents = getEvents;
    }

    public boolean getFullExec() {
        return fullExec;
    }

    public void setFullExec(boolean fullExec) {
        this.fullExec = fullExec;
    }

    public boolean getSendState() {
        return sendState;
    }

    public void setSendState(boolean sendState) {
        this.sendState = sendState;
    }

    public ParameterList getParams() {
        return params;
    }

    public void setParams(ParameterList params) {
        this.params = params;
    }

    public boolean getUpdateState() {
        return updateState;
    }

    public void setUpdateState(boolean updateState) {
        this.updateState = updateState;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.model.StepWithErrorHandler#getOnError()
     */
    public String getOnError() {
        return onError;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.model.StepWithErrorHandler#setOnError(java.lang.String)
     */
    public void setOnError(String onError) {
        this.onError = onError;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#execute(com.obvelor.lisa.test.TestExec)
     */
    public void execute(TestExec ts) {
        // The sub-test's response becomes this step's last response only on a normal return; any
        // Throwable, errors included, becomes a node-failed event handled by onError, and the last
        // response is left unchanged.
        try {
            Object result = doFullExec(ts);

            ts.setLastResponse(result);

        } catch (Throwable tw) {
            raiseNodeFailedEvent(ts, onError, name, LisaException.exceptionToString(ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.7", new String [] {tcFile}), name, tw.getMessage(), tw, true), null);
        }

    }


    private Object doFullExec (TestExec ts) throws Exception {

        // Null when prepare stored no case under testKey, for example after a failed load.
        TestCase tc = getTestCase();
        if (tc == null) {
            throw new TestRunException(getName(), ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.8", new String [] {getTcFile()}), null);
        }

        // The request event carries the file name after state substitution, not the raw setting.
        ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), ts.parseInState(getTcFile()), false);

        // The child exec is built on the parent's run, sim, instance and robot; parent state is
        // put into it by sendState and by the parameters below.
        TestExec subts = new TestExec(tc, ts.getRun(), ts.getSim(), ts.getInstance(), ts.getRobot());

        //
        // careful with this try--finally
        //

        try {
            // The child is pushed as the thread's current exec before anything runs in it. The
            // nested finally below destroys the sub-test with it and then pops it, and the inner
            // finally makes the pop happen even if destroy throws, so the parent's context is
            // restored.
            TestExecHelper.pushCurrentThreadContextTestExec(subts);

            // Copies the whole parent state into the child; CommTrans.destroyCommTrans then runs
            // on the child, but only when state was sent.
            if (sendState) {
                subts.setStateValues(ts.getAllState(), false);
                CommTrans.destroyCommTrans(subts);
            }

            // Parameters are applied after the state copy, so a parameter replaces a copied value
            // with the same key.
            if (params != null) pushParametersIn(subts, ts);

            // mark our state to indicate this is a startup-type
            subts.setStateValue("lisa.passedfromparent.marker", "true");
            // startupTest runs only once the copied state, parameters and marker are all in place.
            subts.startupTest();

            // Holds Boolean.TRUE once a failure is seen. Without getEvents nothing forwards
            // failure events, so in fullExec mode only a run ending at "fail" can set it, and in
            // single-step mode it stays null.
            ObjectHolder failHolder = new ObjectHolder();

            TestEventListener tel = null;
            if (getEvents) {
                tel = new TestEventListener() {
                    public void testEvent(TestEvent e) throws Exception {
                        if (e.isFailureEvent()) failHolder.setO(Boolean.TRUE);
                        // Forwards each child event to the parent with the step name prefixed;
                        // step "Login" with short description "Request sent" gives "Login-Request
                        // sent".
                        ts.raiseEvent (		e.getEventId(),
                                ExecTestCaseNode.this.getName () + "-" + e.getShortDesc (),
                                e.getLongDesc (),
                                false);
                    }
                };
                subts.getTestEventMgr().addListener(tel, TestEvent.defaultFilter);
            }

            Object response = null;

            // An empty start node leaves the child's own next node unchanged.
            if (!StrUtil.isEmpty(startNode)) subts.setNextNode(startNode);

            if (fullExec) {
                // loop til end or error
                String lastNode = null;
                // The loop continues while executeNextNode returns true and a next node is set;
                // response keeps the last response seen after each node.
                while(tc.executeNextNode(subts)) {
                    String next = subts.getNextNode();
                    if (next == null) break;
                    lastNode = next;

                    response = subts.getLastResponse();

                    // The node looked up is the one about to run, so the listener is removed
                    // before an end node's own events are forwarded.
                    TestNode node = tc.getNode(lastNode);
                    // once an end node is reached, drop the listener
                    if (getEvents) {
                        if (node instanceof NormalEnd || node instanceof Abend) {
                            subts.getTestEventMgr().removeListener(tel);
                        }
                    }
                }
                // safeString covers a loop that never ran, where lastNode stays null; a run whose
                // last next node is "fail" counts as failed even without getEvents.
                if (StrUtil.safeString(lastNode).equals("fail")) {
                    failHolder.setO(Boolean.TRUE);
                }
            } else {
                // just one pass, power is in caller now
                tc.executeNextNode(subts);

                // With fullExec off, one node runs and its response is returned; the rest of the
                // sub-test is not run here.
                response = subts.getLastResponse();
            }

            // State is copied back before the failure check, so updateState applies even when the
            // sub-test failed.
            if (updateState) {
                ts.setStateValues(subts.getAllState(), false);
            }

            // A detected failure raises a node-failed event here but the response is still
            // returned, so execute still sets it as last response.
            Boolean failed = (Boolean)failHolder.getO();
            if (failed != null && failed.booleanValue()) {
                raiseNodeFailedEvent(ts, onError, getName(), ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.9"), null);
            }

            return response;
        } finally {
            try {
                // clear it out
                tc.destroy(subts);
            } finally {
                TestExecHelper.popCurrentThreadContextTestExec();
            }
        }
    }


    /**
     * A value written as {{key}} passes the parent's state object under key as is; "{{order}}"
     * passes the object stored as "order". Any other value is state-substituted and passed as a
     * string, and a null value is treated as an empty string.
     */
    private void pushParametersIn(TestExec subts, TestExec ts) {
        for(int i = 0; i < params.size(); i++) {
            Parameter p = params.get(i);
            String value = StrUtil.safeString(p.getValue());
            Object o = null;
            if (value.startsWith("{{") && value.endsWith("}}")) {
                // push the state object directly
                o = ts.getStateObject(value.substring(2, value.length() - 2));
            } else {
                // parse in state, push as string
                o = ts.parseInState(value);
            }
            // Stored in the child under the parameter's own key, replacing any value copied by
            // sendState.
            subts.setStateValue(p.getKey(), o);
        }
    }


    /**
     * Returns the case cached by prepare, or null if none is stored under testKey.
     */
    private TestCase getTestCase() {
        return (TestCase)test.getLaunchState().get(testKey);
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    public void initialize(TestCase test, Element e) throws TestDefException {
        // The test case file is required; an empty value fails initialization.
        tcFile = XMLUtils.findChildGetItsText(e, FILE_PARAM);
        if (StrUtil.isEmpty(tcFile)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.10"), null);
        }

        startNode = XMLUtils.findChildGetItsText(e, START_NODE_PARAM);

        fullExec = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, FULL_EXEC_PARAM), false);

        getEvents = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, GET_EVENTS_PARAM), false);

        sendState = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, SEND_STATE_PARAM), false);

        updateState = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, UPDATE_STATE_PARAM), false);

        onError = XMLUtils.findChildGetItsText(e, ON_FAIL_PARAM);

        // A missing parameters element gives an empty list, so params is not null after
        // initialize.
        Element paramsE = XMLUtils.findChildElement(e, PARAMETERS_PARAM);
        if (paramsE == null) {
            params = new ParameterList();
        } else {
            params = new ParameterList(paramsE);
        }

        // onFail is checked only after the parameters are read, and an empty value fails
        // initialization instead of falling back to a default.
        if (StrUtil.isEmpty(onError)) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.utils.ExecTestCaseNode.str.11"), null);
        }
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, FILE_PARAM, getTcFile());
        XMLUtils.streamTagAndChild(pw, START_NODE_PARAM, getStartNode());
        XMLUtils.streamTagAndChild(pw, FULL_EXEC_PARAM, String.valueOf(getFullExec()));
        XMLUtils.streamTagAndChild(pw, GET_EVENTS_PARAM, String.valueOf(getGetEvents()));
        XMLUtils.streamTagAndChild(pw, SEND_STATE_PARAM, String.valueOf(getSendState()));
        XMLUtils.streamTagAndChild(pw, UPDATE_STATE_PARAM, String.valueOf(getUpdateState()));
        XMLUtils.streamTagAndChild(pw, ON_FAIL_PARAM, getOnError());
        // The parameters element is written even when params is null, so initialize finds it on
        // reload.
        XMLUtils.streamOpenTag(pw, PARAMETERS_PARAM);
        if (params != null) params.writeXML(pw, 4);
        XMLUtils.streamCloseTag(pw, PARAMETERS_PARAM);
    }
}
