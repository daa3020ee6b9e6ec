package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <P>
 * Title: CheckResultMultiPropRegEx
 * </P>
 * <P>
 * Description: Perform multiple regexp checks.
 */
public abstract class CheckResultMultiPropRegEx extends CheckResult {
	
	/** Property tag for initialize.
	*/
	private static final String PROP_TAG = "props";
	
	private ParameterList params = new ParameterList(false);
	
	/** get type name
	* @return type name
	*/
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.CheckResultMultiPropRegEx.str.0");
	}
	
	/** get custom parameters
	 * @return param list
	 */
	public ParameterList getCustomParameters() {
		return params;
	}
	
	@Override
	protected boolean evaluate(TestExec ts, Object response) {
		// eval starts true, so an empty parameter list passes.
		boolean eval = true;
		StringBuffer failDet =  new StringBuffer();
		List <String>values = new ArrayList<String>();
		List<String>expression=new ArrayList<String>();
		try {
			// Each parameter's key names a property and its value is the regular expression.
			Enumeration<Parameter> enumeration = params.terms();
			while (enumeration.hasMoreElements()) {
				Parameter p = enumeration.nextElement();
				String prop = p.getKey();
				String param = p.getValue();
				expression.add(ModuleLegacy.resources.get("test.mpre.match.prop",prop,param));
				// make sure the property exists
				Object stateObject = ts.getStateObject(prop);
				if (stateObject == null) {
				    eval = false;				
					String msg = ModuleLegacy.resources.get("test.mpre.notfound", prop);
					failDet.append(msg).append("\r\n");
					// A missing property fails the check but the loop continues, so every property
					// gets a line in the detail.
					continue;
				}
				String	value=stateObject.toString();
				// values holds only properties that were found, so it can be shorter than
				// expression.
				values.add(value);
				boolean hit = CheckResultRegEx.regEx(ts, param, value);
				if (!hit) {
				    eval = false;
				    String msg = ModuleLegacy.resources.get("test.mpre.compfailed", prop,param,value );
					failDet.append(msg).append("\r\n");				
					continue;
				}				
				else
				{
				    // Hits are reported as well, so the detail lists every outcome.
				    String msg = ModuleLegacy.resources.get("test.mpre.comphit", prop,param, value);
					failDet.append(msg).append("\r\n");				
				}
				
			}			
		} catch (Throwable tw) {
			String msg = ModuleCore.resources.get("autogen.test.CheckResultMultiPropRegEx.str.3", tw.toString());			
			setFailDetail(msg);
			// An error discards the collected detail; the finally block still records values.
			return false;
		}
		finally
		{
		    setValueDetail(values, expression);
		}
		setFailDetail(failDet.toString());
		return eval;	
	}
	
	/** initialize this test action from XML element
	 * @param rNode top level element
	 * @exception TestDefException raised when invalidity in test definition detected
	 */
	public void initialize(Element rNode) throws TestDefException {
		Element props = XMLUtils.findChildElement(rNode, PROP_TAG);
		if (props != null) {
			ParameterList nparams = new ParameterList(props);
			// Parameters are added to those already held, so calling initialize twice keeps the
			// earlier ones.
			params.addAll(nparams);
		}
	}
	
	/** write self as XML to stream
	* @param pw stream
	*/
	public void writeSubXML(PrintWriter pw) {
		writeSubXML(pw, getCustomParameters());
	}
	
	/** write parameters as XML to stream
	* @param pw stream
	* @param params parameter list
	*/
	public static void writeSubXML(PrintWriter pw, ParameterList params) {
		XMLUtils.streamOpenTag(pw, PROP_TAG);
		params.writeXML(pw, 8);
		XMLUtils.streamCloseTag(pw, PROP_TAG);
	}
}
