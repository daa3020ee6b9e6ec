/*
 * Copies the value of one named response header into a state property after a step runs.
 * initialize requires both the header name and the property name and rejects the definition if
 * either is missing. At run time, if there is no last response the property is left untouched.
 * Otherwise the step's headers are scanned and the first one whose name matches ignoring case
 * supplies the value; if none matches, the property is set to an empty string.
 * getHeadersForThisStep chooses where headers come from: a state object for WSXML test nodes,
 * CommTrans for the rest. The cookie filter uses the same method.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * reads an HTTP response header into a property
 */
@Filter(
  moduleKey = "com.obvelor.lisa.core.ModuleCore",
  nameKey = "com.obvelor.lisa.test.FilterGetHTTPHeader.name",
  descriptionKey = "com.obvelor.lisa.test.FilterGetHTTPHeader.description",
  category = {"html", "html_favorites"},
  controller = "com.obvelor.lisa.editor.FilterController",
  editor = "com.obvelor.lisa.editor.DefaultFilterEditor")


public class FilterGetHTTPHeader extends FilterBaseImpl {
    // Resolved once when the class loads; getHeadersForThisStep uses it to choose the header
    // source.
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);
	private static final String TYPENAME = ModuleLegacy.resources.get("test.fgethttphdr.typeNameMsg");		
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetHTTPHeader");

	public static final String HEADER_KEY_DESC = ModuleCore.resources.get("autogen.test.FilterGetHTTPHeader.str.0");
	public static final String HEADER_KEY = "headerKey";
	private String header;
    private String prop;
        
    public String getTypeName() {
	    return TYPENAME;
    }
    
    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
    	pl.addParameter(new Parameter(HEADER_KEY_DESC, HEADER_KEY, header, String.class ));
        pl.addParameter(new Parameter( PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE ));	
        return pl;
    }
    
	/**
	 * @return Returns the header.
	 */
	public String getHeader() {
		return header;
	}
	/**
	 * @param header The header to set.
	 */
	public void setHeader(String header) {
		this.header = header;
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

    public void initialize(Element e) throws TestDefException {        
		header = XMLUtils.getAttributeOrChildText(e, HEADER_KEY );
        prop = XMLUtils.getAttributeOrChildText(e, "prop" );

		// Both values are checked when the test is defined, so a missing one fails there rather
		// than during a run.
		if (header == null || header.length() == 0
			|| prop == null || prop.length() == 0)
			throw new TestDefException(ModuleLegacy.resources.get("test.fgethttphdr.needstuff"), null );
    }
        
    public boolean subPreFilter(TestExec ts) throws TestRunException {
      return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
		try {
			// Returning here keeps whatever value the property already had.
			if (ts.getLastResponse() == null) {
				cat.debug("No result so filter is ignored");
				return false;
			}
			ParameterList pl = getHeadersForThisStep(ts);
			Parameter p;
			for(int i=0;i<pl.size();i++){
				p = pl.get(i);
				String key = p.getKey();
				// A configured "content-type" matches a "Content-Type" header. Only the first
				// match is used, because the return below skips any later header with the same
				// name.
				if (header.equalsIgnoreCase(key)) {
					ts.setStateValue(prop,p.getValue());
					if (cat.isDebugEnabled())
						cat.debug("Filter found header and set it "+p);
					return false;
				}
			}
			// Overwriting with an empty string stops a value from an earlier run from lingering.
			cat.info("Filter could not find header "+header+" so an empty string will be used.");
			ts.setStateValue(prop,"");
	    }			
	    catch (Exception e) {
			// Errors, including any from a missing header list, surface as one TestRunException.
			throw new TestRunException( ModuleLegacy.resources.get("test.fgethttphdr.ex"), e);
		}
	    return false;
    }

	// Package-private and static so the cookie filter can read headers the same way.
	static ParameterList getHeadersForThisStep(TestExec ts) {
		ParameterList pl;
        if(WSXML_HELPER2.isWSXMLTestNode(ts.getCurrentNode())){
			// WSXML results
			pl = (ParameterList)ts.getStateObject("lisa."+ts.getCurrentNodeName()+".httpheaders.rsp");
		} else {
			pl = CommTrans.getResponseHeaders(ts);
		}
		return pl;
	}
	public boolean supportsDynamicResponseToFilter() { return false; }

	public boolean isThreadSafe() { return true; }
}
