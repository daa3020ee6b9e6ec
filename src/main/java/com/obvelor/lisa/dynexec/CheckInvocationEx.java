/*
 * Assertion that looks for an invocation exception in a step's result and tests its text against a
 * regular expression. The exception can come as an InvocationEx, inside a ComplexObj, or as a
 * string containing a fault marker. The pattern is set through setParam, the custom parameter
 * list, or initialize from XML. evaluate turns the exception into its full stack-trace text,
 * matches it, and records fail and value details along the way. makeDefault builds an assert-true
 * instance whose pattern matches anything.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

 @Assertion(
   nameKey = "com.obvelor.lisa.dynexec.CheckInvocationEx.name",
   descriptionKey = "com.obvelor.lisa.dynexec.CheckInvocationEx.description",
   moduleKey = "com.obvelor.lisa.core.ModuleCore",
   category = "other",
   controller = "com.obvelor.lisa.editor.CompactAssertController",
   editor = "com.obvelor.lisa.editor.DefaultAssertEditor"
 )
 public class CheckInvocationEx extends CheckResult {

	private static Log cat = LogFactory.getLog(CheckInvocationEx.class);
	
	/**
	 * Used both as the XML child element name read in initialize and as the key of the custom
	 * parameter.
	 */
	@NonNls public static final String PARAM="param";
	private String param = null;
	private static final String TYPENAME = ModuleLegacy.resources.get("dynexec.chkinvex.typeName");

	public static CheckInvocationEx makeDefault() {
	  CheckInvocationEx chie = new CheckInvocationEx();
	  chie.setAssertTrue(true);
	  chie.setName(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.0"));
	  chie.setThen("fail");
	  // ".*" matches any trace, so the default assertion fires on any invocation exception found.
	  chie.setParam(".*");
	  return chie;
	}
	
	public String getTypeName() {
		return TYPENAME;
	}
	
	public void setParam(String value) {
		param = value;
	}

	public String getParam() {
		return param;
	}
	
	@SuppressWarnings(value={"deprecation"})
   public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(ModuleLegacy.resources.get("dynexec.chkinvex.regexparam"), PARAM, param, String.class));
		return pl;
	}
	
	
	protected boolean evaluate(TestExec ts, Object oresult) {
	  // The state-substituted pattern, followed by CRLF, is used only in detail messages. The
	  // match itself is given the raw param together with the TestExec.
	  StringBuilder paramBuf = new StringBuilder(ts.parseInState(param));
	  paramBuf = paramBuf.append("\r\n");
	  String resultText = null;
	  try {
		    String msg = ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.1"); 
		    // if the result is not a complexObj and it's not a string return false
		    String fullex = null;
				// A null result returns false without recording a fail detail.
				if (oresult == null) {
				  cat.debug(msg);
				  return false;
				}
				if (oresult instanceof ComplexObj) {
				  ComplexObj co = (ComplexObj)oresult;
				  // A ComplexObj counts only if an InvocationEx can be found inside it; otherwise
				  // the result is false.
				  InvocationEx x = co.findInvocationEx();
				  if (x == null) 
				    return false;
				  // The whole stack trace is printed to a string, so the pattern can match the
				  // exception text and its frames.
				  StringWriter sw = new StringWriter();
				  PrintWriter pw = new PrintWriter(sw);
				  x.printStackTrace(pw);
				  fullex = sw.getBuffer().toString();
				} else if (oresult instanceof InvocationEx) {
				  InvocationEx x = (InvocationEx)oresult;
				  StringWriter sw = new StringWriter();
	        PrintWriter pw = new PrintWriter(sw);
	        x.printStackTrace(pw);
	        fullex = sw.getBuffer().toString();
				} else if (oresult instanceof String) {
				  // A plain string counts only when it contains the fault marker resource.
				  if (!isSoapFaultString((String)oresult)) {
            // we got an unknown result, just fail safe 
				    return false;
				  }
				  fullex = (String)oresult;
				} else {
				  // we got an unknown result, just fail safe 
				  return false;
				}
				// The raw param is tested, so an empty or null pattern accepts any exception
				// found. The full trace is placed in the detail.
				if (StrUtil.isEmpty(param)) {
					// just anything is fine if there is not regex
					setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.2", new String[]{fullex}));
					return true;
				}
				// The raw match result is returned. assertTrue only decides which of the two
				// detail messages is recorded.
				boolean res = CheckResultRegEx.regEx(ts, param, fullex);
				resultText = ts.parseInState(fullex).toString();
				if (isAssertTrue() && res) {
				    setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.3", new String[]{paramBuf.toString(), resultText}));
      	}
				else if (!isAssertTrue() && !res) {
				    setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.4", new String[]{paramBuf.toString(), resultText}));
				}
				return res;
	  } catch (Throwable tw) { // catch all throwables
	      setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6", new String[]{tw.toString()}));
	      return false;
	  } finally {
	      // Runs on every path, early returns included; resultText stays null unless the regex
	      // branch was reached.
	      setValueDetail(resultText, paramBuf.toString());
	  }
	}
	
	public void initialize(Element rNode) throws TestDefException {
		// get values
        param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, "" + PARAM));
        // default
		if (param == null)
		    param="";
	}
	
	/**
	 * Checks for a fault string, as there is no fault detected object.
	 * @param fault The fault string
	 * @return isSoapFault
	 */
	private boolean isSoapFaultString(String fault) {
	  if (StrUtil.isEmpty(fault))
	    return false;
	  // A plain substring search for the resource text; empty or null strings never qualify.
	  if (fault.indexOf(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.7"))>-1)
	    return true;
	  return false;
	}
	
  /**
   * Supports design time execution
   *
   * @return Does the thing support design time execution
   */
  public boolean supportsDesignTimeExecution() {
    return false;
  }
  
  public boolean supportsDynamicResponseToAssertion() {
    return false;
  }

}
