package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Check the build status of the current trans
 */
@Assertion(nameKey="autogen.lisaint.CheckLisaIntBuildStatus.str.7", 
        descriptionKey="autogen.lisaint.CheckLisaIntBuildStatus.str.7",
        moduleKey = "com.obvelor.lisa.core.ModuleCore", category={}, controller="com.obvelor.lisa.editor.DefaultAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckLisaIntBuildStatus extends CheckResult {

    private static Logger cat = Logger.getLogger("com.obvelor.lisaint.CheckLisaIntBuildStatus");
    
    @NonNls
    public static final String TRANSTATUS = "TransactionStatus";
    @NonNls
    public static final String TRANBUILDMSG = "TransactionBuildMsg";
    @NonNls
    public static final String COMPNAMEMATCH = "compNameMatch";    
    @NonNls
    public static final String COMPSTATUS = "compTokens";
    @NonNls
    public static final String COMPBUILDMSG = "compBuildMsg";
    @NonNls
    public static final String EXMATCH = "exMatch";
    @NonNls
    public static final String BUILDTIMEMAX = "buildTimeMax";

    private String transStats;
    private String transBuildMsgExpr;
    private String compNameMatch;
    private String compStats;
    private String compBuildMsgExpr;
    private String exMatch;
    private long buildTimeMax;

    /**
     * default constructor
     */
    public CheckLisaIntBuildStatus() {
    }

    /**
     * constructor with params
     */
    public CheckLisaIntBuildStatus(String transStats,
                                   String transBuildMsgExpr,
                                   String compNameMatch,
                                   String compStats,
                                   String compBuildMsgExpr,
                                   String exMatch,
                                   long buildTimeMax,
                                   String thenNode) {
        this.transStats = transStats;
        this.transBuildMsgExpr = transBuildMsgExpr;
        this.compNameMatch = compNameMatch;
        this.compStats = compStats;
        this.compBuildMsgExpr = compBuildMsgExpr;
        this.exMatch = exMatch;
        this.buildTimeMax = buildTimeMax;
        setThen(thenNode);
    }

    /**
     * get string key name
     */
    public String getTypeName() {
        return ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.7");
    }

    /**
     * is it empty
     */
    private static boolean isEmpty(String s) {
        // Treats null and "" alike, so callers need not check both.
        return s == null || s.length() == 0;
    }

    /**
     * build the param list
     */
    public ParameterList getCustomParameters() {
        //init
        if (isEmpty(transStats)) transStats = "JFE"; //default
        if (isEmpty(compNameMatch)) compNameMatch = "*";
        if (isEmpty(compStats)) compStats = "JFE"; //default
        if (isEmpty(exMatch)) exMatch = "*";

        //make params
        String[] status = new String[]{null,"JFE","SU","SUIEFJR"};
        String[] expressions = new String[]{null,"*"};
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.8"), TRANSTATUS, transStats, status));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.9"), TRANBUILDMSG, transBuildMsgExpr, expressions));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.10"), COMPNAMEMATCH, compNameMatch, expressions));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.11"), COMPSTATUS, compStats, status));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.12"), COMPBUILDMSG, compBuildMsgExpr, expressions));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.13"), EXMATCH, exMatch, expressions));
        // The maximum is stored as a long but offered to the editor as Integer.
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.14"), BUILDTIMEMAX, String.valueOf(buildTimeMax), Integer.class));
        return pl;
    }

    /**
     * compare tokens - each is a character that is the lisaint full code for status
     * @param match what we hit on
     * @param act what we see
     * @return true if actual is a match for match
     */
    private static boolean compTokens(String match, String act) {
        // Null on either side is a miss, never an error.
        if (match == null || act == null) {
            cat.debug("Either match token or actual token is null");
            return false;
        }

        //wildcard
        if (match.equals("*")) return true;

        //else compare
        if (match.length() == 0) {
            return false;
        } else {
            // Membership test: "JFE" matches an actual status of "F"; a multi-letter actual status
            // matches only as a substring of the expected set.
            return match.indexOf(act) != -1;
        }
    }

    /**
     * compare the tokens as regular expressions - no failure detail returned
     * @param ts the test execution engine
     * @param expr this is the expression
     * @param actMsg true if match token is wildcard or empty, false if no match, true if match
     * @return boolean
     */
    public static boolean compTokensRegEx(TestExec ts, String expr, String actMsg) {
        return compTokensRegEx(ts, expr, actMsg, null);
    }

    /**
     * compare the tokens as regular expressions
     * @param ts the test execution engine
     * @param expr this is the expression
     * @param actMsg true if match token is wildcard or empty, false if no match, true if match
     * @param failDet details on failure, or empty if success
     * @return boolean
     */
    public static boolean compTokensRegEx(TestExec ts, String expr, String actMsg, StringBuffer failDet) {
        // A null or empty expression is a miss and appends a reason, so an unset field cannot pass
        // by accident.
        if (expr == null || actMsg == null) {
            if (failDet != null) failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.15")).append("\r\n");
            return false;
        }

        //empty
        if (expr.length() == 0) {
            if (failDet != null) failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.16")).append("\r\n");
            return false;
        }

        //wildcard
        if (expr.equals("*")) return true;

        //now compare using regex
        boolean res = com.obvelor.lisa.test.CheckResultRegEx.regEx(ts, expr, actMsg);
        if (!res && failDet != null) {
            // The expression and actual message are shown after property substitution, as the user
            // would see them.
            failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.17")).append(ts.parseInState(expr)).append("\r\n");
            failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.18")).append(ts.parseInState(actMsg));
        }
        return res;
    }

    /**
     * does this match the ex
     * @param ts the executor
     * @param exi ex info
     * @param exMatch match
     * @return true if matches
     */
    private boolean checkEx(TestExec ts, ExceptionInfo exi, String exMatch, StringBuffer failDet) {
        // A null ExceptionInfo is a miss with detail, so a level without an exception adds a
        // reason line to failDet.
        if (exi == null || exMatch == null) {
            if (failDet != null) failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.19")).append("\r\n");
            return false;
        }

        //empty or wildcard
        if (exMatch.length() == 0) {
            return false;
        } else if (exMatch.equals("*")) {
            //now we hit
            cat.debug("hit on exception");
            return true;
        }

        //now match by class
        if (com.obvelor.lisa.test.CheckResultRegEx.regEx(ts, exMatch, exi.getClassName())) {
            cat.debug("hit on exception classname");
            return true;
        }

        //now match by message
        if (com.obvelor.lisa.test.CheckResultRegEx.regEx(ts, exMatch, exi.getMsg())) {
            cat.debug("hit on exception message");
            return true;
        }

        //now match by stack trace
        if (com.obvelor.lisa.test.CheckResultRegEx.regEx(ts, exMatch, exi.getStack())) {
            cat.debug("hit on exception stacktrace");
            return true;
        }

        //otherwise we lost
        if (failDet != null) {
            failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.20")).append(ts.parseInState(exMatch)).append("\r\n");
            failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.21")).append(ts.parseInState(exi.toString()));
        }
        return false;
    }

    /**
     * run the comparisons
     * @param ts test exec
     * @param compName name of component we're looking at
     * @param actCompName actual comp name
     * @param buildStats stats
     * @param actBuildStat actual build status
     * @param buildMsgExpr msg expr
     * @param actBuildMsg actual build message
     * @param failDet failure details - if success, then empty
     * @return true if successful match
     */
    private static boolean compare(TestExec ts,
                                   String compName,
                                   String actCompName,
                                   String buildStats,
                                   String actBuildStat,
                                   String buildMsgExpr,
                                   String actBuildMsg, StringBuffer failDet) {
        /* name match */
        if (!compTokensRegEx(ts, compName, actCompName, failDet)) return false;

        /* tokens */
        boolean hit = compTokens(buildStats, actBuildStat);
        if (hit) {
            return true;
        }

        /* build message - can be reg ex */
        return compTokensRegEx(ts, buildMsgExpr, actBuildMsg, failDet);
    }

    /**
     * do a trans building time compare
     * @param trans the component
     * @param buildTimeMax may not be zero (that's the default 'unset' value)
     * @return true if succ, false if not
     */
    private static boolean doTimeComp(TransInfo trans, long buildTimeMax) {
        // Values below 1 mean the time check is unset and never hit; otherwise a hit means the
        // build took strictly longer than the maximum.
        if (buildTimeMax < 1) return false;
        return trans.getBuildTime() > buildTimeMax;
    }

    /**
     * run the current trans wrt build status etc
     * @param ts {@link TestExec }
     * @param oresult an Object
     * @return <code>true</code>/<code>false</code>
     */
    protected boolean evaluate(TestExec ts, Object oresult) {
        try {
            //get the integrator
            Integrator ig = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
            if (ig == null) {
                cat.debug("No integrator, so we won't run.");
                setFailDetail(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.22"));
                return false;
            }

            //now get the current transaction
            TransInfo page = ig.getCurTrans();
            if (page == null) {
                cat.debug("No current transaction, so we won't run.");
                setFailDetail(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.23"));
                return false;
            }

            //now do our tests
            boolean hit = false;
            StringBuffer failDet = new StringBuffer();

            /* check the page level */
            hit = compare(ts, "*", "", transStats, page.getBuildStatus(), transBuildMsgExpr, page.getBuildStatusMsg(), failDet);

            /* check any ex at this level, if we haven't already hit */
            if (!hit) {
                hit = checkEx(ts, page.getException(), exMatch, failDet);
            }

            /* now look at all the components too */
            Iterator i = page.getChildren().iterator();
            while (!hit && i.hasNext()) {
                CompInfo c = (CompInfo)i.next();
                /* first test build status */
                hit = compare(ts, compNameMatch, c.getName(), compStats, c.getBuildStatus(), compBuildMsgExpr, c.getBuildStatusMsg(), failDet);
                if (!hit && c.getException() != null) {
                    ExceptionInfo exi = c.getException();
                    hit = checkEx(ts, exi, exMatch, failDet);
                }
            }//while-check all components

            /* now overall time - if not already hit */
            if (!hit) {
                hit = doTimeComp(page, buildTimeMax);
                // The time message is appended even when the maximum is unset, so it then reports
                // the build time against 0.
                if (!hit) failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.24", new Object[]{page.getBuildTime(), buildTimeMax}));
            }

            if (!hit) setFailDetail(failDet.toString());
            return hit;
        } catch (Throwable tw) {
            // Errors are logged at info level and turned into a fail detail, so the assertion
            // fails instead of throwing.
            cat.info("Error running execute", tw);
            setFailDetail(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.26", new String[] {tw.toString()}));
            return false;
        }
    }

    /**
     * no dynamic
     */
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }

    /**
     * init from node
     * @param rNode struct from XML of def
     * @throws com.obvelor.lisa.test.TestDefException if logic wrong
     */
    public void initialize(Element rNode) throws TestDefException {
        try {
            // Each field goes through cleanString, so after initialize none of them is null.
            transStats = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, TRANSTATUS)));
            transBuildMsgExpr = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, TRANBUILDMSG)));
            compStats = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, COMPSTATUS)));
            compNameMatch = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, COMPNAMEMATCH)));
            compBuildMsgExpr = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, COMPBUILDMSG)));
            exMatch = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, EXMATCH)));
            String s = cleanString(XMLUtils.getChildText(XMLUtils.findChildElement(rNode, BUILDTIMEMAX)));
            // An empty maximum becomes 0, meaning unset; non-numeric text goes to the generic
            // handler and becomes a TestDefException.
            if (s.length() == 0) s = "0";
            buildTimeMax = Long.parseLong(s);

            //at least one must be set
            if (transStats.length() == 0
                    && transBuildMsgExpr.length() == 0
                    && compStats.length() == 0
                    && compBuildMsgExpr.length() == 0
                    && exMatch.length() == 0
                    && buildTimeMax == 0) {
                throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.27"), null);
            }
        } catch (TestDefException tde) {
            // Rethrown as is so the specific message is not wrapped by the generic handler below.
            throw tde;
        } catch (Exception ex) {
            throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.28"), ex);
        }
    }

    /**
     * validate param
     */
    public static void isRequired(String fieldName, String actValue) throws TestDefException {
        if (actValue == null || actValue.length() == 0) {
            throw new TestDefException(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.29", new String[]{fieldName}), null);
        }
    }

    /**
     * parse the value to make it so we never keep anything null
     * @param actValue the parameter value
     * @return "" if null
     */
    public static String cleanString(String actValue) {
        if (actValue == null) {
            return "";
        } else {
            return actValue;
        }
    }

    /**
     * no amount of design will let this assert run
     */
    public boolean supportsDesignTimeExecution() {
        return false;
    }
}
