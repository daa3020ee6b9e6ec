package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Dynamically builds a vector out of HTML or XML tags based on a tag
 * attribute, and will randomly chose one of the values of a target attribute
 * of the vector and save that to property.
 */

@Filter(
        nameKey="com.obvelor.lisa.test.FilterRandListSelector.name",
        descriptionKey="com.obvelor.lisa.test.FilterRandListSelector.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category={
                "html",
                "html_favorites",
                "xml",
                "xml_favorites"
                },
        controller="com.obvelor.lisa.editor.FilterController",
        editor="com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterRandListSelector 
	extends FilterBaseImpl
	{
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterRandListSelector");

    // One generator is shared by all instances and seeded from the clock, so picks differ between
    // runs.
    private static Random random = new Random(System.currentTimeMillis());

    @NonNls public static final String OUTERTAG_PARAM = "outertag";    
    @NonNls public static final String OUTERTAGN_PARAM = "outtertagn";    
    @NonNls public static final String INNERTAG_PARAM = "innertag";    
    @NonNls public static final String FILTERATTRIB_PARAM = "filterattrib";    
    @NonNls public static final String FILTERVALUE_PARAM = "filtervalue";    
    @NonNls public static final String ATTRIB_PARAM = "attrib";    
    
    // Stays null until one of the initialize methods runs; getParameters then falls back to empty
    // defaults.
    FilterVectorOfTags fvot = null;
    String prop = null;
    
	public String getTypeName()
		{
		return ModuleLegacy.resources.get("test.frandls.typeNameMsg");
		}
	
	public FilterRandListSelector()
	    {	
 	    }
	
	/**
	 * Sets the FilterVectorOfTags
	 */
	
	public void setFVOT(FilterVectorOfTags fvot)
	    {
	    this.fvot = fvot;
	    }
	 
	/**
	 * Sets the property the selected value is stored in
	 */
	
	public void setProp(String prop)
	    {
	    this.prop = prop;
	    }
	        
    /**
	 * Returns the ParameterList describing the tag vector and the target property
	 */
	 
	public ParameterList getParameters()
	    {
		ParameterList p = new ParameterList();
		// With no configured tag filter every parameter defaults to an empty string.
		if (fvot == null)
		    {
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.outerparam"), OUTERTAG_PARAM, "", TestExec.TAG_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.tagcountparam"), OUTERTAGN_PARAM, "", Integer.class));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.innerparam"), INNERTAG_PARAM, "", TestExec.TAG_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.attribparam"), FILTERATTRIB_PARAM, "", TestExec.ATTRIB_PARAM_TYPE_OPT));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.valueparam"), FILTERVALUE_PARAM, "", String.class));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.attrib2get"), ATTRIB_PARAM, "", TestExec.ATTRIB_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.propparam"), "prop", "", TestExec.PROPERTY_PARAM_TYPE));
		    }
		else
		    {
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.outerparam"), OUTERTAG_PARAM, fvot.outerTag, TestExec.TAG_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.tagcountparam"), OUTERTAGN_PARAM, String.valueOf(fvot.outerCount), Integer.class));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.innerparam"), INNERTAG_PARAM, fvot.innerTag, TestExec.TAG_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.attribparam"), FILTERATTRIB_PARAM, fvot.filterattrib, TestExec.ATTRIB_PARAM_TYPE_OPT));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.valueparam"), FILTERVALUE_PARAM, fvot.filtervalue, String.class));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.attrib2get"), ATTRIB_PARAM, fvot.attrib, TestExec.ATTRIB_PARAM_TYPE));
		    p.addParameter(new Parameter(ModuleLegacy.resources.get("test.frandls.propparam"), "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		    }
		    
		return p;
	    }
	/**
	 * Initializes from the XML object
	 * @throws TestDefException if no property is given
	 */
	 
    public void initialize(Element e) 
    	throws TestDefException
    	{
    	// The property is required, and the check happens before the tag filter is built, so a bad
    	// definition fails without one.
    	prop = XMLUtils.getAttributeOrChildText(e, "prop");
    	if ((prop == null) || (prop.length() == 0))
            throw new TestDefException(ModuleLegacy.resources.get("test.frandls.needstuff"), null);
    	
        fvot = new FilterVectorOfTags();
        fvot.initialize(e);
    	}
    
    /**
     * Convenience
     */
    
    public void initialize(ParameterList pl) 
    	{
    	prop = pl.getParameterValue("prop");
    	String outer = pl.getParameterValue(OUTERTAG_PARAM);
    	// A missing or non-numeric count throws NumberFormatException here; this variant does not
    	// default it.
    	int c = Integer.parseInt(pl.getParameterValue(OUTERTAGN_PARAM));
    	String inner = pl.getParameterValue(INNERTAG_PARAM);
    	String attrib = pl.getParameterValue(ATTRIB_PARAM);
    	// Optional filter settings are made non-null here, while the required ones are passed on
    	// exactly as given.
    	String filterAttrib = StrUtil.safeString(pl.getParameterValue(FILTERATTRIB_PARAM));
    	String filterValue = StrUtil.safeString(pl.getParameterValue(FILTERVALUE_PARAM));
    
       fvot= new FilterVectorOfTags(outer, c, inner, filterAttrib, filterValue, attrib, prop);
    	}
    
    /**
	 * Pre-scan
	 * @param ts the TestExec for the running script
	 * @return true if no further processing should be done on this request or response
	 * @throws TestRunException if something is horked up
	 */
    
    public boolean subPreFilter(TestExec ts) 
    	throws TestRunException
		{
		// no-op
		return false;
		}
    
	/**
	 * Runs the vector-of-tags filter to build the list into the property,
	 * then replaces the property with one randomly chosen element of it.
	 * @param ts the TestExec for the running script
	 * @return true if no further processing should be done on this request or response
	 * @throws TestRunException if something is horked up
	 */
	
	public boolean subPostFilter(TestExec ts) 
		throws TestRunException 
		{
        try {
        	// The inner filter must read the same value this filter was configured to read, so the
        	// key is passed on before every run rather than once at setup.
        	fvot.setValueToFilterPropKey(getValueToFilterPropKey());
        	// The vector-of-tags filter writes the whole list into prop first; if it asks to stop
        	// processing, that is passed on unchanged and no element is picked.
        	if (fvot.postFilter(ts)) {
        		return true;
        	}

        	// The list built above and the single chosen value share the same property key, so the
        	// pick below overwrites the list.
        	Vector v = (Vector)ts.getStateObject(prop);
        	// An absent or empty list leaves the property as an empty string, not null, so later
        	// steps still find a value.
        	if ((v == null) || (v.size() < 1)) {
        		ts.setStateValue(prop, "");
                return false;
            	}
        	// Math.abs is applied after the remainder, so the index is always in 0..size-1; for
        	// example nextInt() = -7 with 3 elements gives -7 % 3 = -1, and abs makes it 1.
        	int i = Math.abs(random.nextInt() % v.size());
        	ts.setStateValue(prop, v.elementAt(i));
        	if (cat.isDebugEnabled())
        		cat.debug("FilterRandListSelector picked " + v.elementAt(i).toString());
            return false;
            }
        catch (Exception ex)
            {
            // Any failure, including a property that does not hold a Vector, clears the property
            // and raises an event instead of failing the test run.
            ts.setStateValue(prop, "");
            cat.info(ModuleLegacy.resources.get("test.frandls.ex"), ex);
            ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, ModuleLegacy.resources.get("test.frandls.ex"), ex.toString());
            return false;
            }
		}
	}
