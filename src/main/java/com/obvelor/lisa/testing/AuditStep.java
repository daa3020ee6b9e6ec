package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.CoordinatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A test step that either starts monitoring for a test audit or applies it.
 */
@Step(nameKey = "com.obvelor.lisa.testing.AuditStep.name",
      descriptionKey = "com.obvelor.lisa.testing.AuditStep.description",
      moduleKey = "com.obvelor.lisa.core.ModuleCore",
      category = "utilNodes",
      controller = "com.obvelor.lisa.testing.AuditStepController",
      editor = "com.obvelor.lisa.testing.AuditStepEditor",
      iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.audit-editor",
      iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.audit-editor.lg")
public final class AuditStep extends TestNode implements StepWithErrorHandler {
    /**
     * Class Logger
     */
    private static final Log log = LogFactory.getLog(AuditStep.class.getName());

    /**
     * The type name for this step
     */
    static final String TYPE_NAME = ModuleLegacy.resources.get("audit.doc.step.name");

    /**
     * The name of the property that stores the test auditor between when the test run is started and when it is applied.
     */
    static final String AUDITOR_PROPERTY = "lisa.audit.step.auditor";

    // tag names we use for export
    /**
     * The tag name representing the mode
     */
    private static final String MODE_TAG = "mode";

    /**
     * The tag name representing the audit document name
     */
    private static final String AUDIT_DOC_TAG = "auditDoc";

    /**
     * The tag name representing the target type
     */
    private static final String TARGET_TYPE_TAG = "targetType";

    /**
     * The tag name representing the server name
     */
    private static final String SERVER_NAME_TAG = "serverName";

    /**
     * The tag name representing the run name
     */
    private static final String RUN_NAME_TAG = "runName";

    /**
     * The tag name representing the timeout value
     */
    private static final String TIMEOUT_TAG = "timeout";

    /**
     * The tag name representing the on audit error step
     */
    private static final String ON_AUDIT_ERROR_TAG = "onAuditErrorStep";

    /**
     * The tag name representing the on exception step
     */
    private static final String ON_EXCEPTION_TAG = "onExceptionStep";

    /** default value */
    private static final Long ZERO = new Long(0);

    /**
     * Creates the step
     */
    public AuditStep() {
        // A new step defaults to starting monitoring; the target type separately defaults to
        // CURRENT.
        this.mode = Mode.START_MONITORING;
    }

    /**
     * The mode of the node
     */
    public enum Mode {
        START_MONITORING(ModuleLegacy.resources.get("audit.doc.step.mode.start")),
        APPLY_AUDIT(ModuleLegacy.resources.get("audit.doc.step.mode.audit")); //$NON-NLS-1$
        /**
         * The value to show in the GUI
         */
        private String displayText;

        /**
         * Creates an enumerated value
         * 
         * @param displayText
         *        The value to show in the GUI
         */
        Mode(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Gets the display text
         * 
         * @return The value to show in the GUI
         */
        public String toString() {
            return this.displayText;
        }

    }

    /**
     * The mode of the node
     */
    private Mode mode;

    /**
     * The target type for this node
     */
    public enum TargetType {
        CURRENT(ModuleLegacy.resources.get("audit.doc.step.target.current")),
        TEST_RUN(ModuleLegacy.resources.get("audit.doc.step.target.test.run")),
        VIRTUAL_SERVICE(ModuleLegacy.resources.get("audit.doc.step.target.vs")); //$NON-NLS-1$

        /**
         * The value to show in the GUI
         */
        private String displayText;

        /**
         * Creates an enumerated value
         * 
         * @param displayText
         *        The value to show in the GUI
         */
        TargetType(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Gets the display text
         * 
         * @return The value to show in the GUI
         */
        public String toString() {
            return this.displayText;
        }

    }

    /**
     * The target type for this node
     */
    private TargetType targetType = TargetType.CURRENT;

    /**
     * The name of the audit doc to use
     */
    private String auditDocumentName = null;

    /**
     * The name of the server, used when targeting another test run or a virtual service
     */
    private String serverName = null;

    /**
     * the name of the test run or virtual service to retrieve the coordinator for
     */
    private String runName = null;

    /**
     * how long to wait before timing out; no wait if unspecified
     */
    private String timeout = null;

    /**
     * The step to walk to if the audit shows a failure
     */
    private String onAuditErrorStep = "fail"; //$NON-NLS-1$

    /**
     * The step to walk to if there's a run time exception
     */
    private String onError = "abort"; //$NON-NLS-1$

    /**
     * Gets the mode
     * 
     * @return the mode
     */
    public Mode getMode() {
        return this.mode;
    }

    /**
     * Sets the mode
     * 
     * @param mode
     *        the new mode
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Gets the audit document name
     * 
     * @return the audit document name
     */
    public String getAuditDocumentName() {
        return this.auditDocumentName;
    }

    /**
     * Sets the audit document name
     * 
     * @param newName
     *        the new audit document name
     */
    public void setAuditDocumentName(String newName) {
        this.auditDocumentName = newName;
    }

    /**
     * Gets the target type
     * 
     * @return the target type
     */
    public TargetType getTargetType() {
        return this.targetType;
    }

    /**
     * Sets the target type
     * 
     * @param targetType
     *        the new target type
     */
    public void setTargetType(TargetType targetType) {
        // A null target type is mapped to CURRENT, so findCoordinator never switches on null.
        this.targetType = targetType == null ? TargetType.CURRENT : targetType;
    }

    /**
     * Gets the server name
     * 
     * @return the new server name
     */
    public String getServerName() {
        return this.serverName;
    }

    /**
     * Sets the server name
     * 
     * @param serverName
     *        the new server name
     */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Gets the run name
     * 
     * @return the run name
     */
    public String getRunName() {
        return this.runName;
    }

    /**
     * Sets the run name
     * 
     * @param runName
     *        the new run name
     */
    public void setRunName(String runName) {
        this.runName = runName;
    }

    /**
     * Gets the timeout
     * 
     * @return the timeout
     */
    public String getTimeout() {
        return this.timeout;
    }

    /**
     * Sets the timeout
     * 
     * @param timeout
     *        the new timeout
     */
    public void setTimeout(String timeout) {
        // Empty timeouts are stored as null; at run time, startMonitoring treats this as a zero
        // wait.
        timeout = StrUtil.isEmpty(timeout) ? null : timeout;
        this.timeout = timeout;
    }

    /**
     * Gets the on audit error step
     * 
     * @return the on audit error step
     */
    public String getOnAuditErrorStep() {
        return this.onAuditErrorStep;
    }

    /**
     * Sets the on audit error step
     * 
     * @param stepName
     *        the new on audit error step
     */
    public void setOnAuditErrorStep(String stepName) {
        this.onAuditErrorStep = stepName;
    }

    /**
     * Gets the failed error step
     * 
     * @return the on error step
     */
    public String getOnError() {
        return this.onError;
    }

    /**
     * Sets the on error step
     * 
     * @param stepName
     *        the new on error step
     */
    public void setOnError(String stepName) {
        this.onError = stepName;
    }

    /**
     * Initialize the node
     * 
     * @param testCase
     *        where this node belongs
     * @param element
     *        the xml describing this node
     * @throws TestDefException
     *         if the mode or target type is invalid
     */
    public void initialize(TestCase testCase, Element element) throws TestDefException {
        String mode = XMLUtils.findChildGetItsText(element, MODE_TAG);
        String targetType = XMLUtils.findChildGetItsText(element, TARGET_TYPE_TAG);

        if (!StrUtil.isEmpty(mode)) {
            try {
                // The XML holds the enum constant name written by writeSubXML, not the localized
                // display text, so values are matched with valueOf.
                setMode(Mode.valueOf(mode));
            }
            catch (IllegalArgumentException iae) {
                // An unknown mode fails the whole step definition at load time instead of falling
                // back to the default.
                throw new TestDefException(getName(), ModuleCore.resources.get("autogen.testing.AuditStep.str.1"), iae);
            }
        }

        setAuditDocumentName(XMLUtils.findChildGetItsText(element, AUDIT_DOC_TAG));

        if (!StrUtil.isEmpty(targetType)) {
            try {
                setTargetType(TargetType.valueOf(targetType));
            }
            catch (IllegalArgumentException iae) {
                throw new TestDefException(getName(), ModuleCore.resources.get("autogen.testing.AuditStep.str.2"), iae);
            }
        }

        setServerName(XMLUtils.findChildGetItsText(element, SERVER_NAME_TAG));
        setRunName(XMLUtils.findChildGetItsText(element, RUN_NAME_TAG));
        setTimeout(XMLUtils.findChildGetItsText(element, TIMEOUT_TAG));

        // Missing tags set these fields to whatever findChildGetItsText returns, which replaces
        // the "fail" and "abort" defaults.
        setOnAuditErrorStep(XMLUtils.findChildGetItsText(element, ON_AUDIT_ERROR_TAG));
        setOnError(XMLUtils.findChildGetItsText(element, ON_EXCEPTION_TAG));
    }

    /**
     * Executes the step
     * 
     * @param testExec
     *        the test state
     */
    public void execute(TestExec testExec) {
        try {
            switch (getMode()) {
                case START_MONITORING:
                    startMonitoring(testExec);
                    break;
                case APPLY_AUDIT:
                    applyAuditDocument(testExec);
                    break;
                default:
                    throw new TestRunException(getName(),
                                               ModuleCore.resources.get("autogen.testing.AuditStep.str.3", getMode()),
                                               null);
            }
        }
        catch (Throwable th) {
            // Every failure, including one from a remote call, routes to the on-error step rather
            // than the audit-error step, which is used only when an audit term fails.
            log.error("An error occurred executing an audit step.", th);
            raiseNodeFailedEvent(testExec, getOnError(), getName(), th.toString(), th, true);
        }
    }

    /**
     * Starts to monitor a particular audit
     * 
     * @param testExec
     *        the test state
     * @throws Exception
     *         any exception
     * @throws TestDefException
     *         anything is wrong in the step definition
     * @throws TestRunException
     *         anything is wrong in the step run
     */
    private void startMonitoring(TestExec testExec) throws Exception, TestDefException, TestRunException {
        String name = testExec.parseInState(getAuditDocumentName());
        Long wait = null;
        String timeout = testExec.parseInState(getTimeout());

        // A missing timeout means zero wait, yet the lookup loops still make one attempt before
        // giving up.
        wait = StrUtil.isEmpty(timeout) ? ZERO : StrDateUtils.stringToMillis(timeout);
        // A null return from stringToMillis signals an unparseable timeout string, so it is
        // reported with that raw text.
        if (wait == null) {
            throw new TestRunException(getName(),
                                       ModuleCore.resources.get("autogen.testing.AuditStep.str.4", timeout),
                                       null);
        }

        Coordinator coord = findCoordinator(testExec, wait.longValue());
        // A null coordinator is only a response message, not a failure; no auditor is stored, so
        // the later apply step finds nothing to apply.
        if (coord == null) {
            testExec.setLastResponse(ModuleCore.resources.get("autogen.testing.AuditStep.str.5"));
            return;
        }

        TestAuditor auditor = new TestAuditor(coord, name);
        // The auditor is held in test state between this step and the later apply step, which
        // reads it and then removes it.
        testExec.setStateObject(AUDITOR_PROPERTY, auditor);
        String started = ModuleLegacy.resources.get("audit.doc.step.audit.started", name);
        testExec.setLastResponse(started);
    }

    /**
     * Finds the coordinator to audit, if necessary waiting for up to the timeout period for it to show up
     * 
     * @param testExec
     *        the test state
     * @param msWait
     *        how long to wait
     * @return the coordinator found
     * @throws Exception
     *         any exception
     * @throws TestRunException
     *         anything is wrong in the step run
     */
    private Coordinator findCoordinator(TestExec testExec, long msWait) throws Exception, TestRunException {
        switch (getTargetType()) {
            case CURRENT:
                return testExec.getCoordinator();
            case TEST_RUN:
                return findTestRun(testExec, msWait);
            case VIRTUAL_SERVICE:
                return findVirtualService(testExec, msWait);
            default:
                throw new TestRunException(getName(),
                                           ModuleCore.resources.get("autogen.testing.AuditStep.str.7", getTargetType()),
                                           null);
        }
    }

    /**
     * Finds the coordinator for the specified test run to audit, if necessary waiting for up to the timeout period for it to show up
     * 
     * @param testExec
     *        the test state
     * @param msWait
     *        how long to wait
     * @return the coordinator found
     * @throws Exception
     *         any exception
     * @throws TestRunException
     *         anything is wrong in the step definition
     */
    private Coordinator findTestRun(TestExec testExec, long msWait) throws Exception, TestRunException {
        TestRegistry reg = getRegistry();
        String server = deriveServerName(testExec);
        String runName = deriveRunName(testExec, ModuleCore.resources.get("autogen.testing.AuditStep.str.8"));

        // The deadline is fixed before the first attempt; for example, a 2000 ms wait with 500 ms
        // sleeps gives about five attempts.
        long end = System.currentTimeMillis() + msWait;
        do {
            CoordinatorServer cs = reg.getCoordinatorServer(server);
            if (cs != null) {
                Iterator iter = cs.getCoordinators().values().iterator();
                while (iter.hasNext()) {
                    Coordinator coord = (Coordinator)iter.next();
                    // Comparison calls equals on runName, which deriveRunName guarantees is
                    // non-empty, so a coordinator with a null run name cannot cause an NPE here.
                    if (runName.equals(coord.getRunName())) {
                        return coord;
                    }
                }
            }
            try {
                // Polling every half second bounds the load on the registry while waiting for the
                // run to appear.
                Thread.sleep(500);
            }
            catch (InterruptedException ignore) { }
        }
        while (System.currentTimeMillis() <= end);

        throw new TestRunException(getName(),
                                   ModuleCore.resources.get("autogen.testing.AuditStep.str.9", runName, server),
                                   null);
    }

    /**
     * Finds the coordinator for the specified virtual service to audit, if necessary waiting for up to the timeout period for it to spin
     * 
     * @param testExec
     *        the test state
     * @param msWait
     *        how long to wait
     * @return the coordinator found
     * @throws RemoteException
     *         a remote call failed
     * @throws TestRunException
     *         the service was not found in time
     */
    private Coordinator findVirtualService(TestExec testExec, long msWait) throws RemoteException, TestRunException {
        TestRegistry reg = getRegistry();
        String server = deriveServerName(testExec);
        String vsName = deriveRunName(testExec, ModuleCore.resources.get("autogen.testing.AuditStep.str.10"));

        long end = System.currentTimeMillis() + msWait;
        do {
            VirtualServiceEnvironment vse = reg.getVirtualServiceEnvironment(server);
            if (vse != null) {
                try {
                    VirtualService vs = vse.getService(vsName);
                    int status = vs.getStatus();
                    // Only these two status values yield a coordinator; any other status keeps
                    // polling until the deadline.
                    if (status == 1 || status == 2) {
                        return vs.getCoordinator();
                    }
                }
                catch (IllegalArgumentException ignore) { }
            }
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ignore) { }
        }
        while (System.currentTimeMillis() <= end);

        throw new TestRunException(getName(),
                                   ModuleCore.resources.get("autogen.testing.AuditStep.str.11", vsName, server),
                                   null);
    }

    /**
     * Gets the test registry, throwing an exception if not found
     * 
     * @return the test registry
     * @throws TestRunException
     *         not found
     */
    private TestRegistry getRegistry() throws TestRunException {
        TestRegistry reg = Environment.getTestRegistry();
        if (reg == null) {
            throw new TestRunException(getName(),
                                       ModuleCore.resources.get("autogen.testing.AuditStep.str.12"),
                                       null);
        }
        return reg;
    }

    /**
     * Finds the server name to use
     * 
     * @param testExec
     *        the test state
     * @return the server name
     * @throws TestRunException
     *         if one is not specified
     */
    private String deriveServerName(TestExec testExec) throws TestRunException {
        String server = testExec.parseInState(getServerName());
        if (StrUtil.isEmpty(server)) {
            throw new TestRunException(getName(),
                                       ModuleCore.resources.get("autogen.testing.AuditStep.str.13"),
                                       null);
        }
        return server;
    }

    /**
     * Finds the run name to use
     * 
     * @param testExec
     *        the test state
     * @param noun
     *        the name of the thing to be looking for
     * @return the run name
     * @throws TestRunException
     *         if one is not specified
     */
    private String deriveRunName(TestExec testExec, String noun) throws TestRunException {
        String runName = testExec.parseInState(getRunName());
        if (StrUtil.isEmpty(runName)) {
            throw new TestRunException(getName(),
                                       ModuleCore.resources.get("autogen.testing.AuditStep.str.14", noun),
                                       null);
        }
        return runName;
    }

    /**
     * Applies the audit document, and pass/fail based on the audit results.
     * 
     * @param testExec
     *        the step's state
     * @throws RemoteException
     *         a coord exception
     * @throws TestRunException
     *         if the auditor cannot be found
     */
    private void applyAuditDocument(TestExec testExec) throws RemoteException, TestRunException {
        TestAuditor auditor = (TestAuditor)testExec.getStateObject(AUDITOR_PROPERTY);
        if (auditor == null) {
            testExec.setLastResponse(ModuleCore.resources.get("autogen.testing.AuditStep.str.15"));
            return;
        }

        // Detaching before the post audit stops new events from arriving while the results are
        // evaluated.
        auditor.detach();
        auditor.performPostAudit();
        MonitorTerm failure = auditor.getFailedTerm();
        String result;
        if (failure == null) {
            result = ModuleLegacy.resources.get("audit.doc.step.audit.passed");
        }
        else {
            result = TestAuditor.makeFailedTermMsg(testExec.getTestCase().getName(),
                                                   auditor.getFailedTerm(),
                                                   auditor.getSavedEvents());
            // On a failed term, control jumps to the audit-error step, while the message is still
            // recorded as the last response.
            testExec.setNextNode(getOnAuditErrorStep());
        }
        // State is cleared on both pass and fail, so a second apply without a new start reports
        // that no auditor was found.
        testExec.removeState(AUDITOR_PROPERTY);
        testExec.setLastResponse(result);
    }

    /**
     * Stream out the XML of this node
     * 
     * @param out
     *        the place to put the XML
     */
    public void writeSubXML(PrintWriter out) {
        // Enum names, not display text, are written, so initialize can read them back with valueOf
        // under any locale.
        XMLUtils.streamTagAndChild(out, MODE_TAG, getMode().name());
        XMLUtils.streamTagAndChild(out, AUDIT_DOC_TAG, getAuditDocumentName());
        if (getTargetType() != null) {
            XMLUtils.streamTagAndChild(out, TARGET_TYPE_TAG, getTargetType().name());
        }
        XMLUtils.streamTagAndChild(out, SERVER_NAME_TAG, getServerName());
        XMLUtils.streamTagAndChild(out, RUN_NAME_TAG, getRunName());
        XMLUtils.streamTagAndChild(out, TIMEOUT_TAG, getTimeout());
        XMLUtils.streamTagAndChild(out, ON_AUDIT_ERROR_TAG, getOnAuditErrorStep());
        XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, getOnError());
    }

    /**
     * Gets the name of this type of step
     * 
     * @return the step type name
     */
    public String getTypeName() {
        return TYPE_NAME;
    }

}
