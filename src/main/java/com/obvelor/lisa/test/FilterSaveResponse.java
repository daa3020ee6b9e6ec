/*
 * Copies the value to filter, after the step has run, into the test state under the property named
 * by prop. The name comes from initialize, which rejects an empty one, and getParameters reports
 * it back for editing; pre-filtering does nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Saves the last response into a property
 */

@Filter(
        nameKey="com.obvelor.lisa.test.FilterSaveResponse.name",
        descriptionKey="com.obvelor.lisa.test.FilterSaveResponse.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category={
                "java",
                "util"
                },
        controller="com.obvelor.lisa.editor.FilterController",
        editor="com.obvelor.lisa.editor.DefaultFilterEditor"
)

public class FilterSaveResponse 
	extends FilterBaseImpl
	{

	// Name of the state property that receives the value; set only by initialize.
	private String prop;
	
	public String getTypeName()
		{
        return ModuleLegacy.resources.get("test.fsaveresp.typeNameMsg");
		}

	public FilterSaveResponse()
	    {
	    }

    public ParameterList getParameters()
	    {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		return p;
	    }

    public void initialize(Element e) throws TestDefException
    	{
    	prop = XMLUtils.getAttributeOrChildText(e, "prop");
         // Prop is required, so subPostFilter can always rely on having a property name to store
         // into.
         if (StrUtil.isEmpty(prop))
            throw new TestDefException(ModuleLegacy.resources.get("test.fsaveresp.needstuff"), null);
        
        setThreadSafe(true);        
    	}
	
    public boolean subPreFilter(TestExec ts) 
    	throws TestRunException
		{
		// no-op
		return false;
		}

	/**
	 * Stores the value to filter in the property, unwrapping a DynObject.
     */
    public boolean subPostFilter(TestExec ts)
     	throws TestRunException 
		{
		try
		    {
            /*
             * A DynObject is unwrapped to its value; a missing value is
             * stored as an empty string
             */
            Object o = getValueToFilter(ts);

            if (o instanceof DynObject)
                {
                DynObject d = (DynObject)o;
                o = d.getValue();
                }
            
            if (o == null)
                {
                o = "";
                }
			ts.setStateValue(prop, o);
			return false;
		    }
		catch (Exception e)
		    {
			// Any failure while reading or storing the value is rethrown with the cause attached.
			throw new TestRunException(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.execerror"), e);
		    }
		}
  
    public boolean supportsDynamicResponseToFilter()
        {
        return false;
        }

	}
