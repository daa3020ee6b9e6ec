/*
 * Configures an integration filter. Before a step it adds or removes a fixed set of persistent
 * request header fields on the TestExec. After a step it looks for an Integrator in the response
 * and passes it to the inherited postFilter. Both hooks do nothing unless
 * FeatureMatrix.canLisaInt() is true. Settings start from constructor defaults, are replaced from
 * the XML element in initialize, are handed to the editor through getParameters and are copied
 * into the header fields. findLisaIntFilter lets other code locate a configured instance from a
 * TestExec.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisaint.servlet.ServletFilter;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import junit.framework.TestCase;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Filter(nameKey = "com.obvelor.lisaint.FilterLisaInt.name",
        descriptionKey = "com.obvelor.lisaint.FilterLisaInt.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"pathfinder", "tclevel"},
        controller = "com.obvelor.lisaint.FilterLisaIntController",
        editor = "com.obvelor.lisaint.FilterLisaIntEditor")
public class FilterLisaInt extends LisaIntFilterBase {

    private static Category cat = Category.getInstance(FilterLisaInt.class);
    private static Logger LOGGER = Logger.getLogger(FilterLisaInt.class.getName());
    // TestExec state key that records whether the header fields were last added or removed; only
    // the two ensure methods write it.
    public static final String LISA_SUPPORT_ON_KEY = "lisa.hidden.lisaint.support";
    @NonNls
    public static final String COMPCONTENTKEY = "compContentKey";
    // This key and the four below serve both as the child element names read in initialize and as
    // the parameter keys written in getParameters.
    public static final String SEND_HEADER_KEY = "sendHeader";
    public static final String FORCE_GC_KEY = "forceGC";
    public static final String ALLOW_EXCEPTION_TO_FAIL_KEY = "allowExceptionToFail";
    public static final String LOGGER_NAME_KEY = "logger";
    public static final String LOG_LEVEL_KEY = "logLevel";

    public static final String SUPPORTED_TECH_GROUP_NAME = ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.0");
    // Positions into SUPPORTED_TECHNOLOGIES, SUPPORTED_TECH_KEYS and supportedTechSettings, which
    // share one order; for example INDEX_EJB = 3 selects the "EJB" label and the "techEjb" key.
    protected static final int INDEX_WS = 0;
    protected static final int INDEX_SERVLET = 1;
    protected static final int INDEX_JMS = 2;
    protected static final int INDEX_EJB = 3;
    protected static final int INDEX_JAVA = 4;
    // Display labels for the five technology flags, used as checkbox text in the editor and as
    // parameter names in getParameters; only the EJB label is a fixed string rather than a
    // resource lookup.
    @NonNls
    protected static final String[] SUPPORTED_TECHNOLOGIES = {
            ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.1"),
            ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.2"),
            ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.3"),
            "EJB",
            ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.4")};
    //This is the local key that is written to the test data. dont localize.
    @NonNls
    protected static final String[] SUPPORTED_TECH_KEYS = {"techWebService", "techServlet", "techJms", "techEjb", "techJavaObject"};

    // One flag per technology, indexed like SUPPORTED_TECHNOLOGIES; entries are null after
    // construction until initialize fills them, and getParameters leaves out null entries.
    private Boolean[] supportedTechSettings;
    private Boolean sendHeader;
    private Boolean forceGC;
    private Boolean allowExceptionToFail;
    @NonNls
    private String logLevel;
    private String loggerName;
    @NonNls
    protected static final String[] levels = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};

    // Defaults used until initialize reads an element: header on, no forced GC, logged exceptions
    // fail the test, INFO level and an empty logger name.
    public FilterLisaInt() {
        supportedTechSettings = new Boolean[SUPPORTED_TECHNOLOGIES.length];
        for (int i = 0; i < supportedTechSettings.length; i++) {
        }
        sendHeader = Boolean.TRUE;
        forceGC = Boolean.FALSE;
        allowExceptionToFail = Boolean.TRUE;
        logLevel = "INFO";
        loggerName = "";
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("editor.filteri.lisaint");
    }

    // Builds the editor's list in display order: the send-header flag, then the superclass
    // parameters, then comparison content, GC, exception, log level, logger name and any
    // technology flags that are set; booleans are passed in string form such as "true".
    @Override
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(
                ModuleLegacy.resources.get("servlet.filter.sendHdr"),
                SEND_HEADER_KEY,
                String.valueOf(sendHeader),
                Boolean.class));
        p.addAll(super.getParameters());
        p.addParameter(new Parameter(
                ModuleCore.resources.get("autogen.lisaint.FilterLisaInt.str.10"),
                COMPCONTENTKEY,
                String.valueOf(isCompContent()),
                Boolean.class));
        p.addParameter(new Parameter(
                ModuleLegacy.resources.get("servlet.filter.forceGC"),
                FORCE_GC_KEY,
                String.valueOf(forceGC),
                Boolean.class));
        p.addParameter(new Parameter(
                ModuleLegacy.resources.get("servlet.filter.failOnException"),
                ALLOW_EXCEPTION_TO_FAIL_KEY,
                String.valueOf(allowExceptionToFail),
                Boolean.class));
        p.addParameter(new Parameter(
                ModuleLegacy.resources.get("servlet.filter.logLevel"),
                LOG_LEVEL_KEY,
                logLevel,
                levels));
        p.addParameter(new Parameter(
                ModuleLegacy.resources.get("servlet.filter.loggerName"),
                LOGGER_NAME_KEY,
                loggerName,
                String.class));
        //only add these if they've been set.
        for (int i = 0; i < SUPPORTED_TECHNOLOGIES.length; i++) {
            if (supportedTechSettings[i] != null) {
                p.addParameter(new Parameter(SUPPORTED_TECHNOLOGIES[i], SUPPORTED_TECH_KEYS[i],
                                             String.valueOf(supportedTechSettings[i]), Boolean.class));
            }
        }
        return p;
    }

    // Reads its own settings after the superclass has loaded the generic ones; Boolean.valueOf
    // gives true only for the text "true" in any letter case, so "yes" becomes false.
    @Override
    public void initialize(Element e) throws TestDefException {
        setThreadSafe(true);
        //do super loads first, i.e. generic
        super.initialize(e);
        //and now pick up our own, wont care if theyre null
        setCompContent(getBool(XMLUtils.findChildGetItsText(e, COMPCONTENTKEY), true));
        sendHeader = Boolean.valueOf(XMLUtils.findChildGetItsText(e, SEND_HEADER_KEY, "true"));
        forceGC = Boolean.valueOf(XMLUtils.findChildGetItsText(e, FORCE_GC_KEY, "false"));
        allowExceptionToFail = Boolean.valueOf(XMLUtils.findChildGetItsText(e, ALLOW_EXCEPTION_TO_FAIL_KEY, "true"));
        // A missing element falls back to the "INFO" and "" set in the constructor.
        logLevel = XMLUtils.findChildGetItsText(e, LOG_LEVEL_KEY, "INFO");
        loggerName = XMLUtils.findChildGetItsText(e, LOGGER_NAME_KEY, "");
        // A missing technology element gives Boolean.valueOf(null), which is false, so after this
        // loop no entry is null and all five flags appear in getParameters.
        for (int i = 0; i < SUPPORTED_TECHNOLOGIES.length; i++) {
            supportedTechSettings[i] = Boolean.valueOf(XMLUtils.findChildGetItsText(e, SUPPORTED_TECH_KEYS[i]));
        }
        cat.debug(this);
    }

    public boolean isUseIntegrationHeader() {
        return sendHeader;
    }

    public boolean isForceGC() {
        return forceGC;
    }

    public boolean isFailTestOnLoggedException() {
        return allowExceptionToFail;
    }

    public String getParentLoggerName() {
        return loggerName;
    }

    public String getParentLogLevel() {
        return logLevel;
    }

    // Runs before each step: with sendHeader true it adds the header fields, otherwise it removes
    // them; it returns false in every path.
    @Override
    public boolean preFilterExtend(TestExec ts) throws TestRunException {
        if (FeatureMatrix.canLisaInt()) {
            if (sendHeader) {
                cat.debug("Forcing LISA integration support in request header");
                ensureLisaSupportOn(ts);
            } else {
                cat.debug("Forcing LISA integration support out of request header");
                ensureLisaSupportOff(ts);
            }
        }
        return false;
    }

    // Only when the header is enabled does it pull an Integrator from the last response and return
    // postFilter's result; in every other case it returns false.
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        if (FeatureMatrix.canLisaInt()) {
            if (isUseIntegrationHeader()) {
                Integrator integerator = PathfinderOneSupport.getPF1IntegratorFromResponse(ts.getLastResponse());
                if (integerator != null) {
                    return postFilter(ts, integerator);
                } else {
                    LOGGER.debug("We did not get any Integrator in the response,  we do nothing.");
                }
            }
        }
        return false;
    }

    // LISAJPLInfo carries the session id from state: a state value abc gives
    // "lisa.lisaint.SessionIdKey=abc", and a missing one gives "lisa.lisaint.SessionIdKey=". The
    // other four fields copy the settings as strings.
    private void ensureLisaSupportOn(TestExec ts) {
        String params = "lisa.lisaint.SessionIdKey=" + ts.getStateString("lisa.lisaint.SessionIdKey", "");
        ParameterList newOne = new ParameterList();
        newOne.addParameter(new Parameter("LISAJPLInfo", params));
        newOne.addParameter(new Parameter("lisa.int.forceGC", forceGC.toString()));
        newOne.addParameter(new Parameter("lisa.int.failOnLoggedException", allowExceptionToFail.toString()));
        newOne.addParameter(new Parameter("lisa.int.logLevel", logLevel));
        newOne.addParameter(new Parameter("lisa.int.loggerName", loggerName));
        CommTrans.addThesePersistentFields(ts, newOne);
        if (cat.isDebugEnabled())
            cat.debug("Added our header key, should be in here: " + CommTrans.getPersistentHeaders(ts));
        ts.setStateValue(LISA_SUPPORT_ON_KEY, "true");
    }

    // Builds the same five fields as ensureLisaSupportOn, so the names passed to
    // removeThesePersistentFields match the names the on path adds.
    private void ensureLisaSupportOff(TestExec ts) {
        String params = "lisa.lisaint.SessionIdKey=" + ts.getStateString("lisa.lisaint.SessionIdKey", "");
        ParameterList newOne = new ParameterList();
        newOne.addParameter(new Parameter("LISAJPLInfo", params));
        newOne.addParameter(new Parameter("lisa.int.forceGC", forceGC.toString()));
        newOne.addParameter(new Parameter("lisa.int.failOnLoggedException", allowExceptionToFail.toString()));
        newOne.addParameter(new Parameter("lisa.int.logLevel", logLevel));
        newOne.addParameter(new Parameter("lisa.int.loggerName", loggerName));
        CommTrans.removeThesePersistentFields(ts, newOne);
        if (cat.isDebugEnabled())
            cat.debug("Added our header key, should be in here: " + CommTrans.getPersistentHeaders(ts));
        // The support key is set to "false" here and to "true" in ensureLisaSupportOn.
        ts.setStateValue(LISA_SUPPORT_ON_KEY, "false");
    }

    // A node-level filter always tries the response, while a global filter tries it only when its
    // EJB flag is set; a found Integrator goes to postFilter, and otherwise the result is false.
    public boolean executeJavaFilterLogic(TestExec ts, Object response) throws TestRunException {
        if (FeatureMatrix.canLisaInt()) {
            if (!isGlobalFilter() || supportedTechSettings[INDEX_EJB]) {
                Integrator ji = PathfinderOneSupport.getPF1IntegratorFromResponse(response);
                if (ji != null) {
                    return postFilter(ts, ji);
                }
            }
        }
        return false;
    }

    // Returns the first match, searching the test case filters before the current node's. A test
    // case filter needs both its EJB flag and the header on, a node filter only the header.
    // Returns null for a null TestExec or when nothing matches.
    public static FilterLisaInt findLisaIntFilter(TestExec ts) {
        if (ts == null)
            return null;
        for (FilterInterface filter : ts.getTestCase().getFiltersAsList()) {
            if (filter instanceof FilterLisaInt) {
                FilterLisaInt intF = (FilterLisaInt) filter;
                if (intF.supportedTechSettings[INDEX_EJB]) {
                    if (intF.isUseIntegrationHeader()) {
                        return intF;
                    }
                }
            }
        }
        if (ts.getCurrentNode() != null) {
            for (FilterInterface f : ts.getCurrentNode().getFiltersAsList()) {
                if (f instanceof FilterLisaInt) {
                    FilterLisaInt intF = (FilterLisaInt) f;
                    if (intF.isUseIntegrationHeader()) {
                        return intF;
                    }
                }
            }
        }
        return null;
    }

    public static TestCase testCase() {
        // Wraps the check in a JUnit TestCase whose runTest turns any Throwable into fail().
        return new TestCase("runTest") {
            public void runTest() {
                try {
                    testFailTest();
                } catch (Throwable tw) {
                    fail();
                }
            }

            private void testFailTest() throws Exception {
                // Feeds a saved HTML response from a local file through a ServletFilter on a
                // simple TestExec with one URLTrans node.
                String resp = StreamHelp.readFileIntoString("/Users/devuser/projects/lisa/lisaint/Hola-fail.html");
                TestExec ts = TestExec.makeSimpleTestExec();
                TestNode tn = new URLTrans();
                tn.setName("NODE");
                ts.setCurrentNode(tn);
                ServletFilter sf = new ServletFilter();

                // preFilter runs before the response is set and postFilter after it, as in a real
                // step; the assertion expects this response to end the test.
                sf.preFilter(ts);

                ts.setLastResponse(resp);
                sf.postFilter(ts);
                assertTrue(ModuleCore.resources.get("autogen.lisaint.servlet.ServletFilter.str.8"), ts.isTestEnding());
            }
        };
    }

    // Used by the debug log in initialize; lists only the five scalar settings, not the technology
    // flags.
    @Override
    public String toString() {
        return "FilterLisaInt{" +
                "sendHeader=" + sendHeader +
                ", forceGC=" + forceGC +
                ", allowExceptionToFail=" + allowExceptionToFail +
                ", logLevel='" + logLevel + '\'' +
                ", loggerName='" + loggerName + '\'' +
                '}';
    }
}
