/*
 * Extracts an Integrator from a step's response object by reflection and passes it to the shared
 * post-filter logic of the base class. subPostFilter gets the value to filter and hands it to
 * executeFilterLogic. That method unwraps a DynObject, looks for a public no-argument
 * getLisaIntegrator method, calls it, parses the returned XML string into an Integrator and
 * forwards it to postFilter. Each failure along the way is logged and yields false: feature off,
 * null object, missing method, exception, or text that cannot be parsed. findJavaFilter lets other
 * code find this filter on a running test case.
 */
package com.obvelor.lisaint.java;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.util.ParameterList;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

/**
 * Look for and process the Integrator for a Java object
 */
@Filter(
        nameKey = "editor.filteri.instjava",
        descriptionKey = "editor.filteri.instjava",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
        status = TestObjectStatus.ARCHIVED
        )
public class JavaFilter extends LisaIntFilterBase {
    private static Category cat = Category.getInstance("com.obvelor.lisaint.java.JavaFilter");

    /**
     * See if we can find our JavaFilter
     */
    public static JavaFilter findJavaFilter(TestExec ts) {
        // simple case - null
        if (ts == null) return null;

        // The first JavaFilter in the test case's filter list wins, and subclasses such as
        // EJBFilter match too.
        List filts = ts.getTestCase().getFiltersAsList();
        for (Iterator iter = filts.iterator(); iter.hasNext();) {
            FilterInterface f = (FilterInterface) iter.next();
            if (f instanceof JavaFilter) {
                return (JavaFilter) f;
            }
        }
        // An empty filter list, or one with no JavaFilter, gives null.
        return null;
    }

    @Override
    public String getTypeName() {
		return ModuleLegacy.resources.get("editor.filteri.instjava", new String[0]);
	}

    @Override
	public ParameterList getParameters() {
        // Adds nothing of its own; returns a fresh list holding the base class parameters.
        ParameterList p = new ParameterList();
        p.addAll(super.getParameters());
        return p;
    }

    @Override
	public void initialize(Element e) throws TestDefException {
        super.initialize(e);
    }

   /**
     * Parse for the Integrator
     */
    @Override
	public final boolean subPostFilter(TestExec ts) throws TestRunException {
        // The value may be a DynObject wrapper, which executeFilterLogic unwraps; because this
        // method is final, subclasses cannot replace this path.
        Object o = getValueToFilter(ts);
        return executeFilterLogic(ts, o);
    }

    // Public, so callers that already hold a response object can run the same checks. It returns
    // false instead of throwing whenever no Integrator is found, and otherwise returns whatever
    // postFilter decides.
    public boolean executeFilterLogic(TestExec ts, Object o) throws TestRunException {

        // With the integration feature disabled, the response is ignored entirely.
        if (!FeatureMatrix.canLisaInt()) return false;

        // simple case, got nothing
        if (o == null) {
            cat.debug("Got null response.");
            return false;
        }

        // get the actual object
        if (o instanceof DynObject) {
            DynObject d = (DynObject) o;
            // Cleared first so that an exception from getValue leaves o null and takes the null
            // branch below.
            o = null;
            try {
                o = d.getValue();
            } catch (Throwable tw) {
            }
            if (o == null) {
                cat.debug("Dynobject return null, cannot process Integrator on null");
                return false;
            }
        }

        // See if it supports LisaIntegrator
        Method m = null;
        try {
            // getMethod finds only public methods, inherited ones included; a missing method
            // leaves m null.
            m = o.getClass().getMethod("getLisaIntegrator");
        } catch (NoSuchMethodException nse) {
        }

        // if not, log it and return
        if (m == null) {
            cat.debug("Object returned does not contain an Integrator");
            return false;
        }

        // run the method
        String s = null;
        try {
            // A non-String result throws ClassCastException, which is caught like any exception
            // from the method itself and leaves s null.
            s = (String) m.invoke(o, new Object[0]);
        } catch (Throwable tw) {
        }

        if (s == null) {
            cat.info("Object supports LisaIntegrator, but returned a null/exception for the Integrator");
            return false;
        }

        try {
            // Parse failures are logged at info level with the stack trace and turned into false.
            Integrator ji = Integrator.fromXML(s);
            return postFilter(ts, ji);
        } catch (Exception e) {
            cat.info("Error reading Integrator: " + e.getMessage(), e);
            return false;
        }
    }
}
