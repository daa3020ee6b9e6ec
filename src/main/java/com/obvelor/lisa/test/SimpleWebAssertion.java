package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A common web request assertion that fails on HTTP response codes matching
 * a configurable regular expression. It adds a default response code check
 * to each step it runs on.<br>
 * Note that additions are made to individual nodes and then cached in
 * a set for later.
 */
@com.obvelor.lisa.annotations.Assertion(
        nameKey="com.obvelor.lisa.test.SimpleWebAssertion.name",
        descriptionKey="com.obvelor.lisa.test.SimpleWebAssertion.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category="html",
        controller="com.obvelor.lisa.editor.CompactAssertController",
        editor="com.obvelor.lisa.editor.DefaultAssertEditor" )
public class SimpleWebAssertion extends Assertion
{
   
    private static Logger cat = Logger
            .getLogger ("com.obvelor.lisa.test.SimpleWebAssertion");
    
    @NonNls
    public static final String DEFFILTERTHENNODE = "onErrorNode";
    public static final String DEFFILTERTHENNODE_DESC =
            ModuleLegacy.resources.get ("test.simpwebf.onerrorparam");

    private static final String OURHIDDENCHNAME =
                                    "lisa.hidden.checkresult.simplewebfiler.name";

    // If we have a default http code filter, set that here
    private CheckResultHTTPResponseCode defaultCR = null;

    /**
     * Default used only until initialize, which replaces it with the XML value.
     */
    private String buildThenNode = "abort";

    // Keep a track of what nodes we've added assertion to
    private Set<TestNode> stepsWeHaveAddedAssertionTo = new HashSet<TestNode>();

    // Response code regex, overridable through a system property
    private static final String respCodeEx = 
            System.getProperty("lisa.SimpleWebFilter.responseCodeRegEx", 
                    "[45]\\d\\d");
    
    /**
     * Constructor
     */
    public SimpleWebAssertion()
    {
       super();
       setAssertTrue(true);
       // Applies the "abort" default; initialize does not call setThen again, so the value read
       // from XML only reaches the response code check.
       setThen(buildThenNode);
    }
    
    /**
     * {@inheritDoc}
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get ("test.simpwebf.typeNameMsg");
    }
    
    // No parameters are surfaced to the user for this filter.
    /**
     * {@inheritDoc}
     */
    public ParameterList getCustomParameters() {
        ParameterList p = new ParameterList();
        if (cat.isDebugEnabled()) {
            cat.debug ("Sending from getParameters() " + p.toString());
        }
        return p;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize (Element e) throws TestDefException
    {
        this.buildThenNode =
                XMLUtils.getAttributeOrChildText(e, DEFFILTERTHENNODE);
        // The check is built from the value read from XML, which may be null if the attribute and
        // child are both absent.
        this.defaultCR = buildDefCheckResult(e, this.buildThenNode);
        if ( cat.isDebugEnabled() ) {
            cat.debug("We are using the response code regex of " + 
                          respCodeEx);
        }
    }

    /**
     * Writes the step to go to on error, which initialize reads back.
     */
    public void writeSubXML(java.io.PrintWriter ps)
    {
        XMLUtils.streamTagAndChild(ps, DEFFILTERTHENNODE, buildThenNode);
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException
    {
        // Pre-filter only attaches the check to the current step; returning false here and in the
        // post-filter leaves the step's flow alone.
        makeSureDefCheckWillExec (ts, defaultCR);
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException
    {
        return false;
    }

    /**
     * Allow for the creation of a default "checkResult" capable, of
     * validating the return code the request moves through the system. This
     * ensures (naively) that we connected to the backend system, and that it
     * was accepted.
     *
     * @param  filterEl DOM Element
     * @param then String
     * @return the default check
     */
    private CheckResultHTTPResponseCode buildDefCheckResult
                    (Element filterEl, String then) throws TestDefException
    {
        // Build this guy from our defaults
        try {
            CheckResultHTTPResponseCode r =
                    new CheckResultHTTPResponseCode(respCodeEx, then);
            r.setName
              (ModuleLegacy.resources.get ("test.simpwebf.typeNameMsg"));
            return r;
        } catch (Throwable tw) {
            throw new TestDefException
            (ModuleLegacy.resources.get ("test.simpwebf.badinit"), tw);
        }
    }

    /**
     * Make sure the default assertion is on the step we're currently
     * some kind of execution context on. This will typically only do
     * it's work once per location in the testcase.
     *
     * @param ts TestExec
     * @param cr CheckResultHTTPResponseCode
     */
    private void makeSureDefCheckWillExec
                    (TestExec ts, CheckResultHTTPResponseCode cr)
    {
        // Are we all set up?
        if (cr == null) {
            return;
        }
        // Steps are remembered by identity in a set so each one is scanned and changed at most
        // once per instance.
        TestNode step = ts.getCurrentNode();
        // Have we done the add already?
        synchronized (this.stepsWeHaveAddedAssertionTo) {
            // The set lock is released before the step's list is locked, so two threads can both
            // pass this test; the name scan below is the second guard against adding twice.
            if (this.stepsWeHaveAddedAssertionTo.contains(step)) {
                return;
            }
        }

        // Do we already have somebody that's us?
        List<Assertion> assertions = step.getAssertions();
        // Locking the step's own list keeps the scan and the add atomic against other code that
        // locks the same list.
        synchronized (assertions) {
            Iterator<Assertion> iterator = assertions.iterator();
            while(iterator.hasNext()) {
                Assertion assertion = iterator.next();
                // A match on the name prefix counts as already present and returns without
                // recording the step, so this scan runs again on later visits.
                if ((assertion.getName() != null) &&
                    (assertion.getName().startsWith(OURHIDDENCHNAME))) {
                    return;
                }
            }

            // If we got this far, we don't have as much as
            // a single group of checkresults in this step so lets add
            // ourself
            if (cat.isDebugEnabled()) {
                cat.debug("Didn't find our default"
                        + " check build status, so we're adding it to " +
                         ts.getCurrentNode().getName());
            }
            // The same check instance is shared by every step it is added to.
            assertions.add(cr);
            synchronized (this.stepsWeHaveAddedAssertionTo) {
                this.stepsWeHaveAddedAssertionTo.add(step);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isScopeGlobal() { return true ; }
    /**
     * {@inheritDoc}
     */
    public boolean supportsDesignTimeExecution() { return false ; }
    /**
     * {@inheritDoc}
     */
    public boolean supportsDynamicResponseToFilter() { return false ; }
    /**
     * {@inheritDoc}
     */
    protected boolean evaluate(TestExec ts, Object result) {
        // Requires initialize to have run first; before that defaultCR is null.
        return defaultCR.evaluate(ts, result);
    }

}
