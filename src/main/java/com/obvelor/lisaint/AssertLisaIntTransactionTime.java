/*
 * Asserts that a component's build time, inside the current transaction of the last agent
 * integrator, falls between two thresholds. The integrator's current transaction is the root of a
 * search. A semicolon-separated path of component names is followed down the child lists to one
 * component, whose build time is compared with the thresholds. Thresholds may hold state
 * properties, which are resolved before parsing. initialize or the setters fill the fields that
 * evaluate reads, and getCustomParameters exposes them for editing.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Assertion(nameKey="test.assli.tt.typeNameMsg", 
        descriptionKey="test.assli.tt.typeNameMsg",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy", category={}, controller="com.obvelor.lisa.editor.DefaultAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertLisaIntTransactionTime extends CheckResult {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.test.AssertLisaIntTransactionTime");

    @NonNls
    public static final String LOWTRESH = "lowthresh";

    @NonNls
    public static final String HIGHTHRESH = "highthresh";

    public static final String LOWTRESH_DESC = ModuleLegacy.resources.get("test.assli.tt.lowthresh.desc");

    public static final String HIGHTHRESH_DESC = ModuleLegacy.resources.get("test.assli.tt.highthresh.desc");

    String lowThresh = "0";
    // A high threshold of -1 or lower turns off the upper bound, so by default a time passes when
    // it is greater than the low threshold of 0.
    String highThresh = "-1";
    String searchString = "";

    /**
     * get the type name
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.assli.tt.typeNameMsg");
    }

    /**
     * set the value
     */
    public void setLowThresh(String low) {
        lowThresh = low;
    }

    /**
     * get the old low threshold
     */
    public String getLowThresh() {
        return lowThresh;
    }

    /**
     * set the value
     */
    public void setHighThresh(String high) {
        highThresh = high;
    }

    /**
     * get the old high threshold
     */
    public String getHighThresh() {
        return highThresh;
    }

    /**
     * get the parameter list
     */
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(LOWTRESH_DESC,  LOWTRESH, lowThresh, String.class));
        pl.addParameter(new Parameter(HIGHTHRESH_DESC,  HIGHTHRESH, highThresh, String.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.AssertIntegrator.str.10"),  "searchstring", searchString, String.class));
        return pl;
    }

    /**
     * run it
     */
    protected boolean evaluate(TestExec ts, Object oresult) {
        try {
            //get the integrator
            Integrator intg = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
            // A missing integrator or transaction fails the assertion without setting any fail
            // detail.
            if (intg == null) return false;

            //now get the current transaction
            TransInfo ti = intg.getCurTrans();
            if (ti == null) return false;

            //now navigate to the desired component
            long rspt = getResponseTimeForComponent(ti);
            // Long.MIN_VALUE marks a path that was not found, so that time can never be tested.
            if (rspt == Long.MIN_VALUE) return false;

            //get as numbers
            String slow = ts.parseInState(lowThresh);
            String shi = ts.parseInState(highThresh);
            // If a property is still unresolved after parseInState, a test definition error event
            // is raised first, and then the exception is thrown for the handler below to record as
            // the fail detail.
            if (TestExec.hasState(slow)) {
                String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[]{slow});
                ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, 
                        ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
            }
            if (TestExec.hasState(shi)) {
                String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", new String[]{shi});
                ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false,
                        ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
            }
            // Text that is not a number, such as an empty threshold, throws NumberFormatException,
            // which is logged and becomes the fail detail.
            long low = Long.parseLong(slow);
            long hi = Long.parseLong(shi);


            //now test it
            if (hi > -1) {
                if (low > rspt) return false;
                if (hi < rspt) return false;
                return true;
            } else {
                // With no upper bound, the low limit is exclusive: low 0 fails a time of 0 and
                // passes 1.
                if (low >= rspt) return false;
                return true;
            }
        } catch (IllegalStateException ise) {
            log.error(ise.getMessage());
            setFailDetail(ise.getMessage());
            return false;
        } catch (NumberFormatException nfe) {
            log.error(nfe.getMessage());
            setFailDetail(nfe.getMessage());
            return false;
        } catch (Throwable tw) {
            log.error(ModuleLegacy.resources.get("test.asslnr.failing"), tw);
            return false;
        }
    }

    /**
     * can't do dynamic
     */
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }

    /**
     * can't do design time execution either
     */
    public boolean supportsDesignTimeExecution() {
        return false;
    }

    /**
     * returns the build time of the given component
     * @param ti the transaction to search under
     * @return MIN_VALUE on failure
     */
    private long getResponseTimeForComponent(TransInfo ti) {
        ArrayList ciList = new ArrayList();
        // The search list starts with the transaction itself, so the first path token must match
        // the transaction's own name, and the element is later cast to CompInfo.
        ciList.add(ti);

        // With an empty search string there are no tokens, ourCompInfo stays null, and the result
        // is Long.MIN_VALUE.
        StringTokenizer strTkn = new StringTokenizer(searchString, ";");
        CompInfo ourCompInfo = null;
        while (strTkn.hasMoreTokens()) {
            //reset
            ourCompInfo = null;

            //get the name
            String compName = strTkn.nextToken();

            //search
            if (ciList == null) break;
            // Names are compared exactly, and the first entry with a matching name wins over any
            // duplicates.
            for (int j = 0; j < ciList.size(); j++) {
                CompInfo ci = (CompInfo)ciList.get(j);
                if (ci.getName().equals(compName)) {
                    ourCompInfo = ci;
                    break;
                }
            }

            //failed on this one
            if (ourCompInfo == null) {
                // Stopping here leaves ourCompInfo null, so one unmatched token fails the whole
                // path.
                break;
            }

            //didn't fail - what's next?
            if (ourCompInfo.getChildren() != null) {
                // The next token is searched only among this component's children. If a leaf is
                // reached while tokens remain, the loop breaks after the reset, and the path
                // fails.
                ciList = (ArrayList) ourCompInfo.getChildren();
            } else {
                //no kids, so search list is empty, but that's not an error
                ciList = null;
            }
        }

        //now let's see what we got
        if (ourCompInfo != null) {
            // Only a match on the final token reaches here, for example "Trans;A;B" yields B's
            // build time.
            return ourCompInfo.getBuildTime();
        } else {
            return Long.MIN_VALUE;
        }
    }


    /**
     * init us
     */
    public void initialize(Element rNode) throws TestDefException {

        //get it
        lowThresh = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, LOWTRESH));
        highThresh = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, HIGHTHRESH));
        searchString = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, "searchstring"));

        //checks
        if (lowThresh == null) {
            // Both thresholds are required in the XML. The search string is not checked here.
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.asslnr.musthavelow"),  null);
        }
        if (highThresh == null) {
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.asslnr.musthavehigh"), null);
        }
    }
}
