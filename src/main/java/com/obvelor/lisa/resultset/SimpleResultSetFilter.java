package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterStepConnection;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * This filter will allow you to perform checks if you have a result set
 * returned from an invoke.
 * <br>
 * It adds a hidden result set assertion to the current node.
 */
@Filter(
        nameKey = "com.obvelor.lisa.resultset.SimpleResultSetFilter.name",
        descriptionKey = "com.obvelor.lisa.resultset.SimpleResultSetFilter.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "jdbc",
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
        status = TestObjectStatus.ARCHIVED
)
public class SimpleResultSetFilter extends FilterBaseImpl {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the type name message.
     */
    private static final String TYPE_NAME =
        ModuleLegacy.resources.get("rset.simplefilter.typeNameMsg");

    /**
     * The instance of the log.
     */
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.result.SimpleResultSetFilter"); // NOI18N

    /**
     * Set once the hidden assertion has been added to a node.
     */
    private static boolean haveAddedAssertion = false;

    /**
     * on errorNodePropKey
     */
    @NonNls private static final String DEFFILTERTHENNODE = "onErrorNode";

    /**
     * Our hidden check name.
     */
    private final String OURHIDDENCHNAME =
        "lisa.hidden.checkresult.jdbcrs.name" + "." + GUID.newGUID(); // NOI18N

    /**
     * The default result.
     */
    private AssertResultSet defaultCR = null;

    /**
     * The node to go to on error.
     */
    private String buildThenNode = null;

    /** {@inheritDoc} */
    public String getTypeName() {
        return TYPE_NAME;
    }

    /** {@inheritDoc} */
    @Override
    public ParameterList getParameters() {
        final ParameterList p = new ParameterList();
        if (defaultCR == null) {
            // Placeholder used only so the editor can list the check's custom parameters before
            // initialize has run; initialize replaces it.
            defaultCR = new AssertResultSet(true, 1, 1, ""); // NOI18N
        }

        final ParameterList morePL = defaultCR.getCustomParameters();
        p.addAll(morePL);

        // Lists the error target node; it is also the key gatherFilterStepConnections passes to
        // FilterStepConnection.onError, so the two must stay in step.
        p.addParameter(
            new Parameter(ModuleLegacy.resources.get("rset.simplefilter.onerrparam"), DEFFILTERTHENNODE,
                buildThenNode, TestNode.class));

        if (logger.isDebugEnabled()) {
            logger.debug("Sending from getParameters() " + p.toString());
        }

        return p;
    }

    /** {@inheritDoc} */
    @Override
    public void gatherFilterStepConnections(String stepName, ParameterList params,
        Collection<StepConnection> stepConnections) {
        
        FilterStepConnection.onError(stepName, this, params, DEFFILTERTHENNODE, 
        		ModuleCore.resources.get("autogen.resultset.SimpleResultSetFilter.str.1"), 
        		stepConnections);
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(Element e) throws TestDefException {
        // Read first because the same value is passed into the assertion as its "then" node and
        // kept for getParameters.
        buildThenNode = XMLUtils.getAttributeOrChildText(e, DEFFILTERTHENNODE);

        // buildDefCheckResult returns null if parsing throws, so the setters on the next lines
        // would throw NullPointerException in that case.
        defaultCR = buildDefCheckResult(e, buildThenNode);
        // These settings make the hidden assertion fire only on failure of the result set check,
        // not when the response is not a result set.
        defaultCR.setErrorWhenNotAppropriate(false);
        defaultCR.setAssertTrue(false);
        // The name carries a per-instance GUID so makeSureDefCheckWillExec can recognise this
        // filter's own assertion by prefix.
        defaultCR.setName(OURHIDDENCHNAME);

        setThreadSafe(true);
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        // Runs before the step so the assertion is on the node when the step's assertions are
        // evaluated; returning false leaves the step to run as usual.
        makeSureDefCheckWillExec(ts, defaultCR);
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean supportsDesignTimeExecution() {
        return false;
    }

    /**
     * This filter does not respond dynamically.
     *
     * @return boolean
     */
    @Override
    public boolean supportsDynamicResponseToFilter() {
        return false;
    }

    /**
     * This sets all of our properties.
     *
     * @param filterEl The filter element.
     * @param then The then node call.
     * @return AssertResultSet
     */
    private AssertResultSet buildDefCheckResult(Element filterEl, String then) {
        try {
            // Missing attributes fall back to defaults: no warnings expected, and -1 for both row
            // bounds.
            final boolean hasWarnings = TestExec.convertStateBoolean(
                XMLUtils.getAttributeOrChildText(filterEl, "hasWarnings"), false);

            final int rowsAtLeast = TestExec.convertStateInt(
                XMLUtils.getAttributeOrChildText(filterEl, "rowsAtLeast"), -1);

            final int rowsNoMore = TestExec.convertStateInt(
                XMLUtils.getAttributeOrChildText(filterEl, "rowsNoMore"), -1);

            final AssertResultSet r =
                new AssertResultSet(hasWarnings, rowsAtLeast, rowsNoMore, then);

            if (logger.isDebugEnabled()) {
                logger.debug("Build default AssertResultSet: " + r.toString());
            }

            // Any failure while parsing is swallowed and null returned, so a bad element leaves
            // the filter without a hidden check.
            return r;
        } catch (Throwable tw) {
            // If for some reason something happened here, don't throw an exception.
            if (logger.isDebugEnabled()) {
                logger.debug(
                    "We got an exception trying to build CheckLisaIntBuildStatus, " +
                    "which is ok if there's nothing to check on.", tw);
            }
        }

        return null;
    }

    /**
     * Adds the hidden check to the current node's assertions,
     * unless it is already there.
     *
     * @param ts The test exec.
     * @param cr The result.
     */
    private void makeSureDefCheckWillExec(TestExec ts, AssertResultSet cr) {
        if (cr == null) {
            return;
        }

        // Scans for an existing assertion with our GUID-prefixed name so repeated runs of the same
        // node do not stack copies.
        final TestNode tn = ts.getCurrentNode();
        for (Assertion tcr : tn.getAssertions()) {
            if (tcr.getName() != null && tcr.getName().startsWith(OURHIDDENCHNAME)) {
                return;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Didn't find our default check build status, so we're adding it to " +
                ts.getCurrentNode().getName());
        }

        // The flag is static, so it is shared by every instance; a second filter instance adding
        // its own assertion also triggers this error log.
        if (haveAddedAssertion) {
            logger.error("Something is wrong, we are adding an assertion more than once!!!");
        }

        // Mutates the node's live assertion list, so the check stays on the node for later
        // executions too.
        tn.getAssertions().add(cr);
        haveAddedAssertion = true;
    }
}
