package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * JS filter to parse out a URL token and set it into a property
 */
 
public class FilterScanJSForURLToken 
	extends FilterBaseImpl
	{
	
	private static Log cat = LogFactory.getLog(FilterScanJSForURLToken.class.getName());
	
	public static final String JSCALL_TAG = "jscall";
	
	private String call;
	private String attrib;
	private String prop;
	private int count;
	
	public String getTypeName()
		{
        return ModuleLegacy.resources.get("test.fjsparse.typeNameMsg");
		}

	public FilterScanJSForURLToken()
	    {
	    }

    public ParameterList getParameters()
	    {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(ModuleCore.resources.get("autogen.test.FilterScanJSForURLToken.str.0"), JSCALL_TAG, call, String.class));
        p.addParameter(new Parameter(ModuleCore.resources.get("autogen.test.FilterScanJSForURLToken.str.1"), TAGN_PARAM, String.valueOf(count), Integer.class));
		p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE));
		p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		return p;
	    }

    public void initialize(Element e) throws TestDefException
    	{
        call = XMLUtils.getAttributeOrChildText(e, JSCALL_TAG);
        try
            {
            // A missing or unparsable count falls back to 1, the first occurrence.
            count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM));
            }
        catch (Exception ex)
            {
            count = 1;
            }
    	attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
    	prop = XMLUtils.getAttributeOrChildText(e, "prop");
    	// Both the attribute and the property are required; call may be empty, in which case the
    	// search matches at each position.
    	if ((attrib == null) || (attrib.length() == 0) ||
            (prop == null) || (prop.length() == 0))
            throw new TestDefException(ModuleLegacy.resources.get("test.fjsparse.needstuff"), null);
    	}
	
	/**
	 * @return Returns the call.
	 */
	public String getCall() {
		return call;
	}
	/**
	 * @param call The call to set.
	 */
	public void setCall(String call) {
		this.call = call;
	}
	/**
	 * @return Returns the attrib.
	 */
	public String getAttrib() {
		return attrib;
	}
	/**
	 * @param attrib The attrib to set.
	 */
	public void setAttrib(String attrib) {
		this.attrib = attrib;
	}
	/**
	 * @return Returns the prop.
	 */
	public String getProp() {
		return prop;
	}
	/**
	 * @param prop The prop to set.
	 */
	public void setProp(String prop) {
		this.prop = prop;
	}
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @param count The count to set.
	 */
	public void setCount(int count) {
		this.count = count;
	}

    public boolean subPreFilter(TestExec ts) 
    	throws TestRunException
		{
		return false;	// not doing pre-filter
		}

    public boolean subPostFilter(TestExec ts) 
    	throws TestRunException 
		{
		executeParse(getValueToFilter(ts), ts, call, count, attrib, prop);
		return false;
		}

    @NonNls 
	public static String [] possibleCalls = new String [] {"window.open", "window.href"};
    
    public static ParameterList generateFilterParams(String response, String propKey, String expectedValue)
        {
        return null;
        }
    
	/**
	 * Finds the count-th occurrence of the call in the last response and
	 * stores the value of the attribute inside it into the property
	 */
	public static boolean executeParse(Object valueToFilter, TestExec ts, String call, int count, String attrib, String prop)
		throws TestRunException
		{
		try
		    {
		    // The value to filter only decides whether to run at all; the search itself runs over
		    // ts.getLastResponse().
		    if (StrUtil.safeString(valueToFilter).length() == 0)
			    {
			    if (cat.isDebugEnabled())
			        cat.debug("No response for JS parser to execute on"); //$NON-NLS-1$
			    return false;
			    }
			    
			String realbuffer = ts.getLastResponse().toString();
			
			// Searching uses a lower-cased copy, but the value is read from the original text so
			// its case is kept; this relies on toLowerCase keeping the string length so offsets
			// still line up.
			String buffer = realbuffer.toLowerCase();	// for case insensitive
			
			call = call.toLowerCase();

			// find it!
			
            int index = -1;
            
            // Each search starts one past the last match, so count 3 finds the third occurrence;
            // once one search returns -1 the search stops and the call counts as not found.
            for (int i = 0; i < count; i++)
                {
                index = buffer.indexOf(call, index + 1);
                if (index == -1)
                    break;
                }

			if (index == -1)
			    {
			    cat.info("Could not find JS call to parse, so JavaScript filter will not execute."); //$NON-NLS-1$
			    return false;
			    }
			
			int start = index;
			int end = findEndOfCall(buffer, index);
			
			String token = attrib.toLowerCase() + '=';
			int foundtoken = buffer.indexOf(token, start);
			// The attribute only counts if it starts before the end of the call's matching
			// parenthesis.
			if ((foundtoken == -1) || (foundtoken > end))
			    {
			    if (cat.isDebugEnabled())
			        cat.debug("Did not find the attribute defined in this call"); //$NON-NLS-1$
			    return false;
			    }
			foundtoken += token.length();
		 	
		 	String value = parseValue(realbuffer, foundtoken);
		 	if (cat.isDebugEnabled())
		 	    cat.debug("JS filter is setting property to " + value); //$NON-NLS-1$
		 	ts.setStateValue(prop, value);
			}
		catch (Exception e)
			{
			throw new TestRunException(ModuleLegacy.resources.get("test.fjsparse.execprob"), e);
			}
		// True is returned only when a value was stored; subPostFilter ignores the result either
		// way.
		return true;
		}
		
	private static String parseValue(String buffer, int index)
	    {
	    StringBuffer sb = new StringBuffer();
	    char ch;
	    while (index < buffer.length())
	        {
	        ch = buffer.charAt(index);
	        // A backslash adds the next character literally, so an escaped quote or comma does not
	        // end the value; a trailing backslash at the end of the buffer throws, and the caller
	        // turns that into a TestRunException.
	        if (ch == '\\')
	            {
	            sb.append(buffer.charAt(++index));	// skip escapes
	            index++;
	            continue;
	            }
	        else
		        if ((ch == '\'') || (ch == '"') || (ch == ','))
		            break;
		    sb.append(ch);
		    index++;
		    }
	    return sb.toString();
	    }
	
	/**
	 * Returns the index just past the parenthesis that closes the first '(' at or after from, or
	 * the buffer length if it never closes; parentheses inside string literals are counted too.
	 */
	private static int findEndOfCall(String buffer, int from)
	    {
	    int index = from;
	    while (index < buffer.length())
	        {
	        if (buffer.charAt(index) == '(')
	            break;
	        index++;
	        }
	     int parens = 1;
	     index++;	// step past the opening parenthesis
	     while (index < buffer.length() && parens != 0)
	         {
	         char ch = buffer.charAt(index);
	         if (ch == '(')
	            parens++;
	         else
	             {
	             if (ch == ')')
	                 parens--;
	             }
	         index++;
	         }
	     return index;
	    }
}
