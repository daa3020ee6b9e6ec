/*
 * Adds LISA integration to servlet requests and reads the Integrator back from each response.
 * Before a request, preFilterExtend may push persistent fields carrying the session id key and the
 * configured GC, exception and logging options. After the response, subPostFilter extracts the
 * Integrator, saves its session id into the test state and runs the shared post-filter logic. The
 * session id therefore loops: it is stored from one response and sent with the following request.
 * Options are read from XML in initialize and exposed through getParameters, and a built-in JUnit
 * case with main checks a single failing response.
 */
package com.obvelor.lisaint.servlet;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import junit.framework.TestCase;
import junit.framework.TestResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Filter: For servlet request evaluation - Looks for and reads the Integrator
 */
@Filter(
        nameKey = "int.servlet.filter.typename",
        descriptionKey = "int.servlet.filter.typename",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.LargeFilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
        status = TestObjectStatus.ARCHIVED
        )
public class ServletFilter extends LisaIntFilterBase {
    private static Category cat = Category.getInstance("com.obvelor.lisaint.servlet.ServletFilter");

    @NonNls
    public static final String COMPCONTENTKEY = "compContentKey";
    public static final String SEND_HEADER_KEY = "sendHeader";
    public static final String FORCE_GC_KEY = "forceGC";
    public static final String ALLOW_EXCEPTION_TO_FAIL_KEY = "allowExceptionToFail";
    public static final String LOGGER_NAME_KEY = "logger";
    public static final String LOG_LEVEL_KEY = "logLevel";

    // Decides whether preFilterExtend adds the integration fields at all.
    private Boolean sendHeader = Boolean.TRUE;
    // Sent as lisa.int.forceGC, and the next field as lisa.int.failOnLoggedException.
    private Boolean forceGC = Boolean.FALSE;
    private Boolean allowExceptionToFail = Boolean.TRUE;
    // Sent as lisa.int.logLevel and chosen in the parameters from levels.
    @NonNls
    private String logLevel = "INFO";
    // Sent as lisa.int.loggerName.
    private String loggerName = "";

    // Fixed choices for the log level parameter, in order of rising severity.
    @NonNls
   	protected static final String[] levels = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

    @Override
    public String getTypeName() {
		return ModuleLegacy.resources.get("int.servlet.filter.typename", new String[0]);
	}

    @Override
	public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addAll(super.getParameters());
        // Each option carries a localized label, its XML key and its current value as text; the
        // three flags are typed Boolean.
        p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.sendHdr", new String[0]), SEND_HEADER_KEY, String.valueOf(sendHeader), Boolean.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.forceGC", new String[0]), FORCE_GC_KEY, String.valueOf(forceGC), Boolean.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.failOnException", new String[0]), ALLOW_EXCEPTION_TO_FAIL_KEY, String.valueOf(allowExceptionToFail), Boolean.class));
        // Passing the levels array makes the log level a pick from fixed values instead of free
        // text.
        p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.logLevel", new String[0]), LOG_LEVEL_KEY, logLevel, levels));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("servlet.filter.loggerName", new String[0]), LOGGER_NAME_KEY, loggerName, String.class));
        return p;
    }

    @Override
	public void initialize(Element e) throws TestDefException {
        super.initialize(e);

        // getBool is given true as its fallback for the comparison setting.
        setCompContent(getBool(XMLUtils.findChildGetItsText(e, COMPCONTENTKEY), true));
        // Boolean.valueOf yields true only for a case-insensitive "true", so text such as "yes"
        // turns the option off.
        sendHeader = Boolean.valueOf(XMLUtils.findChildGetItsText(e, SEND_HEADER_KEY, "true"));
        forceGC = Boolean.valueOf(XMLUtils.findChildGetItsText(e, FORCE_GC_KEY, "false"));
        allowExceptionToFail = Boolean.valueOf(XMLUtils.findChildGetItsText(e, ALLOW_EXCEPTION_TO_FAIL_KEY, "true"));
        // Unlike the boolean options, no fallback text is passed for the two strings.
        logLevel = XMLUtils.findChildGetItsText(e, LOG_LEVEL_KEY);
        loggerName = XMLUtils.findChildGetItsText(e, LOGGER_NAME_KEY);
        // Logs the parsed settings through toString.
        cat.debug(this);
        setThreadSafe(true);
    }

    /**
     * Make sure we force LISA support on
     */
    @Override
	public boolean preFilterExtend(TestExec ts) throws TestRunException {
        // The header fields are added only when both this option and the integration feature are
        // on.
        if (sendHeader && FeatureMatrix.canLisaInt()) {
            cat.debug("Forcing LISA integration support in request header");
            ensureLisaSupportOn(ts);
        }
        // Returns false on both branches; adding the fields is the only effect.
        return false;
    }

    /**
     * Parse for the Integrator
     */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
    	if (!FeatureMatrix.canLisaInt()) return false;
        // The overload taking the TestExec is used here, whereas JmsFilter passes a stored
        // response object.
        Integrator jint = PathfinderOneSupport.getPF1IntegratorFromResponse(ts);
        if (jint == null) {
            cat.debug("We did not get an Integrator in the response, we we do nothing.");
            return false;
        }

        // Stored before postFilter runs, so the next ensureLisaSupportOn call can send the id
        // back.
        storeSessionID(ts, jint);
        
        return postFilter(ts, jint);
    }

    // -----------------------------------------------------------------------

    /**
     * Force LISA support on
     */
    private void ensureLisaSupportOn(TestExec ts) {
        // With no session id stored yet, for example on the first request, the value is
        // "lisa.lisaint.SessionIdKey=".
        String params = "lisa.lisaint.SessionIdKey=" + ts.getStateString("lisa.lisaint.SessionIdKey", "");
        ParameterList newOne = new ParameterList();
        newOne.addParameter(new Parameter("LISAJPLInfo", params));
        newOne.addParameter(new Parameter("lisa.int.forceGC", forceGC.toString()));
        newOne.addParameter(new Parameter("lisa.int.failOnLoggedException", allowExceptionToFail.toString()));
        newOne.addParameter(new Parameter("lisa.int.logLevel", logLevel));
        newOne.addParameter(new Parameter("lisa.int.loggerName", loggerName));
        // Registered through CommTrans as persistent fields for this test run; the debug line
        // below reads them back with getPersistentHeaders.
        CommTrans.addThesePersistentFields(ts, newOne);

        // The guard skips building the header dump string when debug logging is off.
        if (cat.isDebugEnabled()) {
            cat.debug("Added our header key, should be in here: " + CommTrans.getPersistentHeaders(ts));
        }
    }

    /**
     * Store the session id from the Integrator in the test state
     */
    private static void storeSessionID(TestExec ts, Integrator jint) {
        // A missing attribute leaves any earlier session id in the state unchanged.
        String sess = jint.getAttribute("lisa.lisaint.SessionIdKey");
        if (sess == null) {
            cat.debug("Didn't find the session id!");
            return;
        }
        ts.setStateValue("lisa.lisaint.SessionIdKey", sess);
    }

    // Builds a self-contained JUnit case that loads a saved failing HTML page and runs preFilter
    // and postFilter on a fresh TestExec with a URLTrans node. It then asserts that the test is
    // ending.
    public static TestCase testCase() {
        return new TestCase("runTest") {
            @Override
			public void runTest() {
                try {
                    testFailTest();
                } catch (Throwable tw) {
                    // Any exception from the scenario is reported as a plain failure without its
                    // message.
                    fail();
                }
            }

            private void testFailTest() throws Exception {
                String resp = StreamHelp.readFileIntoString("/Users/tester/projects/lisa/lisaint/Hola-fail.html");
                TestExec ts = TestExec.makeSimpleTestExec();
                TestNode tn = new URLTrans();
                tn.setName("NODE");
                ts.setCurrentNode(tn);
                ServletFilter sf = new ServletFilter();
                sf.preFilter(ts);
                ts.setLastResponse(resp);
                sf.postFilter(ts);

                // The assertion message is a localized string; the check is that postFilter ended
                // the test for the failing page.
                assertTrue(ModuleCore.resources.get("autogen.lisaint.servlet.ServletFilter.str.8", new String[0]), ts.isTestEnding());
            }
        };
    }

    @Override
	public String toString() {
        // Used by the debug log at the end of initialize.
        return "ServletFilter{" +
                "sendHeader=" + sendHeader +
                ", forceGC=" + forceGC +
                ", allowExceptionToFail=" + allowExceptionToFail +
                ", logLevel='" + logLevel + '\'' +
                ", loggerName='" + loggerName + '\'' +
                '}';
    }

    public static void main(String[] ars) {
        // Sets up basic console logging only when the root logger has no appenders, then runs the
        // case and logs its result.
        if (!Category.getRoot().getAllAppenders().hasMoreElements()) BasicConfigurator.configure();
        TestCase tc = testCase();
        TestResult tr = tc.run();
        cat.info(tr.toString());
    }
}
