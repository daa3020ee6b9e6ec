/*
 * Assertion over the integrator data for the current test step, plus static helpers that build
 * assertion controllers. evaluate fires when the current transaction ran more SQL statements than
 * MaxSQLs allows, or, when enabled, logged a message at WARN or above. initialize loads both
 * settings from XML, and getCustomParameters exposes them. Each dialog-based gen method returns
 * null when its dialog yields nothing and otherwise delegates to an overload that fills a
 * DefaultAssertController. getIntResults supplies the XML that AssertLisaIntContains searches.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.GenAssertContainsStringPanel;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.CheckResultContains;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Assertion(nameKey = "autogen.lisaint.AssertIntegrator.str.8", descriptionKey = "autogen.lisaint.AssertIntegrator.str.8", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {}, controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertIntegrator extends CheckResult {
    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.AssertIntegrator");
    // -1 marks the SQL limit as off; evaluate skips the count check while maxSQls equals it.
    private static Integer DEFAULT_MAX_SQLS = new Integer(-1);
    @NonNls
    private String MAXSQLS = "MaxSQLs";
    private String MAX_SQLS_DESC = ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.1", new String[0]);
    private Integer maxSQls = DEFAULT_MAX_SQLS;
    // Also used as the XML child name that initialize reads and as the key in getCustomParameters.
    private String LOGS_CONTAIN_WARNINGS = ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.2", new String[0]);
    private String LOGS_CONTAIN_WARNINGS_DESC = ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.3", new String[0]);
    private Boolean checkLogsContainWarnings = Boolean.FALSE;

    // Returns true when the assertion fires. A missing integrator or missing current transaction
    // sets a fail detail and returns false before any check runs.
    protected boolean evaluate(TestExec ts, Object result) {
        Integrator integrator = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
        if (integrator == null) {
            LOGGER.debug("No integrator, so we won't run.");
            setFailDetail(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.4", new String[0]));
            return false;
        }

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Found integrator: " + integrator.toPrettyXML());
        TransInfo transInfo = integrator.getCurTrans();
        if (transInfo == null) {
            LOGGER.debug("No current transaction, so we won't run.");
            setFailDetail(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.5", new String[0]));
            return false;
        }

        // Example: with MaxSQLs 5, six statements return true at once, while five fall through to
        // the log check. A MaxSQLs of -1 read from XML equals the default and turns the check off.
        if (!this.maxSQls.equals(DEFAULT_MAX_SQLS)) {
            int numSqls = transInfo.getSqls().size();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("NumSqls: " + numSqls + " MaxSqls: " + this.maxSQls);
            }
            if (numSqls > this.maxSQls.intValue()) {
                return true;
            }
        }

        // Stops at the first message at WARN or higher, reports it through ts.warn and fires;
        // lower levels are passed over.
        if (this.checkLogsContainWarnings.booleanValue()) {
            List<?> messages = transInfo.getLoggedMessages();

            for (int i = 0; i < messages.size(); i++) {
                LoggedMessage message = (LoggedMessage) messages.get(i);
                Level l = Level.toLevel(message.getLevel());
                if (l.isGreaterOrEqual(Level.WARN)) {
                    ts.warn("Assert WARN or higher log message", message.toString());
                    return true;
                }
            }
        }

        // Reached only when no check fired; the fail detail depends only on whether log checking
        // was on.
        if (this.checkLogsContainWarnings.booleanValue()) {
            setFailDetail(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.6", new String[0]));
        } else {
            setFailDetail(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.7", new String[0]));
        }
        return false;
    }

    // A missing warnings child gives Boolean.valueOf(null), which is false. A missing MaxSQLs
    // child restores -1, and non-numeric text makes the Integer constructor throw
    // NumberFormatException.
    public void initialize(Element e) throws TestDefException {
        this.checkLogsContainWarnings = Boolean.valueOf(XMLUtils.findChildGetItsText(e, this.LOGS_CONTAIN_WARNINGS));
        String s = XMLUtils.findChildGetItsText(e, this.MAXSQLS);
        this.maxSQls = s == null ? DEFAULT_MAX_SQLS : new Integer(s);
    }

    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(this.LOGS_CONTAIN_WARNINGS_DESC, this.LOGS_CONTAIN_WARNINGS, this.checkLogsContainWarnings.toString(), Boolean.class));
        pl.addParameter(new Parameter(this.MAX_SQLS_DESC, this.MAXSQLS, this.maxSQls.toString(), Integer.class));
        return pl;
    }

    public String getTypeName() throws Exception {
        return ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.8", new String[0]);
    }

    // Shows the contains-string dialog seeded with thisText; a null dialog result builds nothing.
    public static AssertControllerBase genLisaIntCheckResultContains(Component owner, TestCaseInfo tc, TestNodeInfo n, String thisText) {
        GenAssertContainsStringPanel genass = GenAssertContainsStringPanel.doDialog(owner, tc, thisText);
        if (genass == null) {
            return null;
        }
        return genLisaIntCheckResultContains(n, genass.isAssertTrue(), genass.getAssert(), genass.getAssertNode());
    }

    public static AssertControllerBase genAssertComponentAlwaysPresentInPF(Component owner, TestCaseInfo tc, TestNodeInfo n, String compName) {
        // Seeds the dialog with the component name wrapped in name tags, so the built assertion
        // looks for that element in the integrator XML.
        GenAssertContainsStringPanel genass = GenAssertContainsStringPanel.doDialog(owner, tc, "<name>" + compName + "</name>", false);
        if (genass == null) {
            return null;
        }
        return genLisaIntCheckResultContains(n, genass.isAssertTrue(), genass.getAssert(), genass.getAssertNode());
    }

    // Builds an AssertLisaIntContains controller bound to the node and its test case. The key
    // "param" matches the child that AssertLisaIntContains.initialize requires.
    public static AssertControllerBase genLisaIntCheckResultContains(TestNodeInfo n, boolean assertTrue, String thisText, String thenNodeName) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        ri.setType(AssertLisaIntContains.class.getName());
        ri.setAssertTrue(assertTrue);

        ParameterList pl = new ParameterList();
        Parameter p = new Parameter(CheckResultContains.PARAM_DESC, "param", thisText);

        pl.addParameter(p);

        ri.setCustomParameters(pl);
        ri.setThen(thenNodeName);

        return ri;
    }

    public static AssertControllerBase genLisaIntTransactionTime(Component owner, TestCaseInfo tc, TestNodeInfo n, String highThresh, String searchString) {
        GenAssertLisaIntTransTimePanel genass = GenAssertLisaIntTransTimePanel.doDialog(owner, tc, highThresh, searchString);
        if (genass == null) {
            return null;
        }
        return genLisaIntTransactionTime(n, genass.isAssertTrue(), genass.getLowThresholdTime(), genass.getHighThresholdTime(), genass.getAssertNode(), searchString);
    }

    // Same pattern for AssertLisaIntTransactionTime, with the thresholds and search string passed
    // as text under lowthresh, highthresh and searchstring.
    public static AssertControllerBase genLisaIntTransactionTime(TestNodeInfo n, boolean assertTrue, String lowThresh, String highThresh, String thenNodeName, String searchString) {
        AssertControllerBase ri = new DefaultAssertController();
        ri.setEditorTarget(n.getTestCaseInfo(), n);
        ri.setType(AssertLisaIntTransactionTime.class.getName());
        ri.setAssertTrue(assertTrue);

        ParameterList pl = new ParameterList();
        Parameter p1 = new Parameter(AssertLisaIntTransactionTime.LOWTRESH_DESC, "lowthresh", lowThresh);
        pl.addParameter(p1);
        Parameter p2 = new Parameter(AssertLisaIntTransactionTime.HIGHTHRESH_DESC, "highthresh", highThresh);
        pl.addParameter(p2);
        Parameter p3 = new Parameter(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.10", new String[0]), "searchstring", searchString);
        pl.addParameter(p3);

        ri.setCustomParameters(pl);
        ri.setThen(thenNodeName);

        return ri;
    }

    // Returns null for a null result or when no integrator is found under the current step's name;
    // otherwise returns that integrator's XML.
    public static String getIntResults(TestExec ts, Object oresult) {
        if (oresult == null) {
            return null;
        }

        oresult.toString();
        TestNode tn = ts.getCurrentNode();

        Integrator intg = LisaIntFilterBase.getIntegratorForStep(ts, tn.getName());
        if (intg == null) {
            return null;
        }
        return intg.toXML();
    }

    public boolean supportsDesignTimeExecution() {
        return false;
    }

    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }
}
