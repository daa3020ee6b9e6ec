/*
 * After a step that has a last response, gathers that step's response headers and turns each
 * set-cookie header into its own state property. Headers come from
 * FilterGetHTTPHeader.getHeadersForThisStep, and each matching value is parsed by CookieManager
 * into a cookie name and value. The property name is the configured prefix followed by the cookie
 * name, and each pair is also kept in a per-instance map that callers can read after the run. The
 * map is cleared at the start of every run, while the state properties set by earlier runs remain.
 * The pre-filter does nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * assembles the cookie headers and sets each separately as a property
 */
@Filter(
  moduleKey = "com.obvelor.lisa.core.ModuleCore",
  nameKey = "com.obvelor.lisa.test.FilterGetHTTPCookieHeader.name",
  descriptionKey = "com.obvelor.lisa.test.FilterGetHTTPCookieHeader.description",
  category = "html",
  controller = "com.obvelor.lisa.editor.FilterController",
  editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
                   
public class FilterGetHTTPCookieHeader extends FilterBaseImpl {


    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetHTTPCookieHeader");
    
    @NonNls
    public static final String COOKIE_HDR = "set-cookie";
    /**
     * Display text for the prefix parameter, not the prefix itself; PROP_PREFIX_KEY is the name it
     * is stored under.
     */
    public static final String PROP_PREFIX = ModuleCore.resources.get("test.FilterGetHTTPCookieHeader.str.3");
    public static final String PROP_PREFIX_KEY = "propPrefix";

    /**
     * initialize replaces this default with the element's propPrefix value, so it only survives on
     * instances not built from XML.
     */
    @NonNls
    private String prefix = "COOKIE_";

	/**
	 * Maps each property name written in the last run to its cookie value; a repeated cookie name
	 * keeps the value from the later header.
	 */
	private Map cookieMaps = new HashMap();

    public String getTypeName() {
        return ModuleCore.resources.get("autogen.test.FilterGetHTTPCookieHeader.str.2");
     }

    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PROP_PREFIX, PROP_PREFIX_KEY, prefix, String.class ));
        return pl;
     }

	public String getPrefix() {
	    return prefix;
	}

	public void setPrefix(String p) {
	    prefix = p;
	}    
	
    public void initialize(Element e) throws TestDefException {
		prefix = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, PROP_PREFIX_KEY ));
    }

	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {
		try {
			if (ts.getLastResponse() == null) {
				cat.debug("No result so filter is ignored");
				return false;	
			}
			cookieMaps.clear();
			ParameterList pl = FilterGetHTTPHeader.getHeadersForThisStep(ts);
			for(int i=0;i<pl.size();i++){
				Parameter p = pl.get(i);
				String key = p.getKey();
				// Matched case-insensitively, so a header key of "Set-Cookie" counts.
				if (COOKIE_HDR.equalsIgnoreCase(key)) {
					Parameter cookie = CookieManager.parseSetCookieHeader("any", 80, p.getValue());
					// If the prefix is COOKIE_ and the parsed cookie's key is SESSION, the
					// property is COOKIE_SESSION.
					String propKey = StrUtil.safeString(prefix)+cookie.getKey();
					String propValue = cookie.getValue();
					ts.setStateValue(propKey, propValue, true);
					cookieMaps.put( propKey, propValue);
				}
			}
		}			
		catch (Exception e) {
			// Any failure while reading or parsing headers is reported as one TestRunException, so
			// cookies already stored in this run stay set.
			throw new TestRunException( ModuleLegacy.resources.get("test.fgethttphdr.ex"), e);
		}
		return false;        
	}

	/**
	 * Returns the cookie map, user friendly to extract info.  
	 * @return Map
	 */
	public Map getCookieMap() {
		// Returns the field itself, so its contents change on the next run.
		return cookieMaps;
	}
	public boolean supportsDynamicResponseToFilter() { return false; }

}
