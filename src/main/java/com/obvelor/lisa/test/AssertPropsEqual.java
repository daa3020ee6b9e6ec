/*
 * Compares two named state properties by their string forms. evaluate reads both from the TestExec
 * state and fails at once when exactly one of them is missing. Otherwise it returns whether the
 * two strings are equal, and the finally block records the value detail on every path. The
 * property names come from initialize (the prop1 and prop2 child elements) or from
 * setFirstProperty and setSecondProperty. getCustomParameters exposes them as property-typed
 * parameters.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Assert comparing the value of one property with the value of another
 * property
 */
@com.obvelor.lisa.annotations.Assertion(nameKey = "com.obvelor.lisa.test.AssertPropsEqual.name",
        descriptionKey = "com.obvelor.lisa.test.AssertPropsEqual.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "other",
        editor = "com.obvelor.lisa.editor.DefaultAssertEditor",
        controller = "com.obvelor.lisa.editor.CompactAssertController")
public class AssertPropsEqual extends CheckResult
{
    @NonNls
    public static final String PROP1 = "prop1";
    public static final String PROP1_DESC = ModuleCore.resources
            .get("autogen.test.AssertPropsEqual.str.1");
    @NonNls
    public static final String PROP2 = "prop2";
    public static final String PROP2_DESC = ModuleCore.resources
            .get("autogen.test.AssertPropsEqual.str.3");

    /**
     * These hold property names, not values, and have no default; the values are looked up on each
     * evaluation.
     */
    private String prop1;
    private String prop2;

    /**
     * sets dot path of first property we are caring about
     * 
     * @param value
     *            String propname
     */
    public void setFirstProperty(String value)
    {
        prop1 = value;
    }

    /**
     * sets dot path of second property we are caring about
     * 
     * @param value
     *            String propname
     */
    public void setSecondProperty(String value)
    {
        prop2 = value;
    }

    /**
     * get the localized type name
     * 
     * @return java.lang.String
     */
    public String getTypeName()
    {
        return ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.4");
    }

    /**
     * get the custom parameters
     * 
     * @return com.obvelor.util.ParameterList
     */
    public ParameterList getCustomParameters()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(PROP1_DESC, PROP1, prop1,
                TestExec.PROPERTY_PARAM_TYPE));
        pl.addParameter(new Parameter(PROP2_DESC, PROP2, prop2,
                TestExec.PROPERTY_PARAM_TYPE));

        return pl;
    }

    /**
     * evaluate whether the string values of both properties match
     * 
     * @param oresult
     *            java.lang.Object
     * @param ts
     *            com.obvelor.lisa.test.TestExec
     * @return boolean
     */
    protected boolean evaluate(final TestExec ts, final Object oresult) {
    	// The expected detail names only the properties, since their values are not known until
    	// lookup.
    	String expectedVal = ModuleCore.resources.get(
				"autogen.test.AssertPropsEqual.msg.1", new String[] {
						prop1, prop2 });
    	String actualVal = null;
        try
        {
            // Names are used as stored; no property references inside them are parsed, here or in
            // initialize.
            Object o1 = ts.getStateObject(prop1);
            Object o2 = ts.getStateObject(prop2);
            
            // if either is null, one cannot be equal to the other
            if ((o1 == null && o2 != null) ||
                (o2 == null && o1 != null)) {
                // The message names the missing property first: if prop1 is missing it gets
                // (prop1, prop2), otherwise (prop2, prop1).
                if (o1 == null) {
                	actualVal = 
                		ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.5", 
							         new String[] {prop1, prop2 }); 
                } else {
                	actualVal = 
                		ModuleCore.resources.get("autogen.test.AssertPropsEqual.str.5", 
							         new String[] {prop2, prop1 }); 
 
                }
                setFailDetail(actualVal);
                return false;
            }
            String s1 = StrUtil.safeString(o1);
            String s2 = StrUtil.safeString(o2);
            actualVal = ModuleCore.resources.get(
					"autogen.test.AssertPropsEqual.msg.2", new String[] {
							prop1, s1, prop2, s2 });
            boolean match = s1.equals(s2);
            // A detail is set only for the outcome matching the assertion's sense: a match when
            // isAssertTrue() holds, or a mismatch when it does not. The returned value is match in
            // both senses.
            if(isAssertTrue() && match)
            {
            	String msg = ModuleCore.resources.get(
						"autogen.test.AssertPropsEqual.isEqual", new String[] {
								prop1, prop2, prop1, s1, prop2, s2 });
                setFailDetail(msg);
            }
            else
            {
            	if(!isAssertTrue() && !match)
            	{
            		String msg = ModuleCore.resources.get(
    						"autogen.test.AssertPropsEqual.isNotEqual", new String[] {
    								prop1, prop2, prop1, s1, prop2, s2 });
                    setFailDetail(msg);
            	}
            }
            return match;

        }
        catch (Throwable tw)
        {
            // Any lookup or conversion error makes the assertion false, with the exception text in
            // the detail.
            setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6",
                    new String[] {tw.toString()}) ); 
            return false;
        }
        finally {
            // actualVal is still null here when the lookup threw before it was built.
            setValueDetail(actualVal, expectedVal);
        }
    }

    /**
     * standard initialize
     * 
     * @param rNode
     *            root node
     * @throws TestDefException
     *             on error
     */
    public void initialize(Element rNode) throws TestDefException
    {
        // Neither name is checked for presence here, unlike the empty check other assertions make
        // before evaluating.
        prop1 = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PROP1));
        prop2 = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PROP2));
    }
}
