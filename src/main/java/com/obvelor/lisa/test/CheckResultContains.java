package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Verifies that a result contains a particular substring. 
 * <P>Title: CheckResultContains</P>
 * <P>Description: Search the result for a string and determine if found. 
 * If not found, test fails. That is, if found, test succeeds. The string can be on just &quot;param&quot; 
 * &nbsp;For XML results, searching for &lt;Tag &gt; might not be the same as searching for &lt;Tag.
 * The result does not have to be within a string. If an object container has a toString that presents a useful 
 * result, then that is what is searched. The entire blob is not required to be in the results.</P>
 */
@com.obvelor.lisa.annotations.Assertion(nameKey="com.obvelor.lisa.test.CheckResultContains.name",
        descriptionKey="com.obvelor.lisa.test.CheckResultContains.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category={"other","xml"},
        controller="com.obvelor.lisa.editor.CompactAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultContains extends CheckResult {
	/** copyright notice
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";

	private static final String TYPENAME = ModuleLegacy.resources.get("test.crc.typeNameMsg");
	/** string parameter key
	 */
	@NonNls
	public static final String PARAM = "param";
	/** string parameter description
	 */
	public static final String PARAM_DESC = ModuleLegacy.resources.get("test.crc.contparam");

	String param = "";

	/** get type name for check contains
	 * @return type name
	 */
	public String getTypeName() {
		return TYPENAME;
	}

	/** set parameter for check contains
	 * @param param string to check for
	 */
	public void setParam(String param) {
		this.param = param;
	}
	/** get parameter for check contains
	 * @return string we check for
	 */
	public String getParam() {
		return param;
	}
	/** get custom parameters for this action
	 * @return parameter list
	 */
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PARAM_DESC, PARAM, param, String.class));
		return pl;
	}

	@Override
	protected boolean evaluate(TestExec ts, Object response) {
		String checkthis = null;
		try {
			// Properties are expanded into the search text first, so checkthis holds the text used
			// both in the search and in every message.
			checkthis = ts.parseInState(param);
			// A null response returns false before the undefined-property check, so no event is
			// raised for it.
			if (response == null) return false;
			
			// must throw when parameter undefined
			if (TestExec.hasState(checkthis))
			{
				String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", checkthis);
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                // Caught below so this message becomes the fail detail and the result is false.
                throw new IllegalStateException(err);
			}
			
			String result = response.toString();
			
			String msg1 = ModuleCore.resources.get("autogen.test.CheckResultContains.str.0", checkthis, result);
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, getName(), msg1, false);
			// Plain substring search; an empty search text is found in any result, even an empty
			// one.
			boolean contains = result.indexOf(checkthis) != -1;
			if (isAssertTrue())
			{
				if (contains) setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultContains.contains", checkthis, result));
			}			
			else
			{
				if (!contains) setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultContains.not.contains", checkthis, result));
			}			
			return contains;
		}
        catch (IllegalStateException ise) {
            setFailDetail(ise.getMessage());
            return false;
        }
		catch (Throwable tw) {
			setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24",tw.toString()));
		}
		 finally {
			// checkthis is still null here if parseInState itself threw.
			setValueDetail(response != null ? response.toString() : "<<null>>", ModuleCore.resources.get("autogen.test.CheckResultContains.1", checkthis));
		 }
		return false;
	}

	/** initialize this action from XML node
	 * @param rNode XML node
	 * @exception TestDefException exception if test definition invalid
	 */
	public void initialize(Element rNode) throws TestDefException {
		// When no text is obtained for the param element the definition is rejected; an empty text
		// is accepted.
		param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PARAM));
		if (param == null) {
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.crc.musthave"), null);
		}
	}
}
