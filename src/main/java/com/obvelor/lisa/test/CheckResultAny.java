package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * Verifies that a result is any string.
 * <P>Title: CheckResultAny</P>
 * <P>Description: Make sure a result is any string.</P>
 */
@com.obvelor.lisa.annotations.Assertion(moduleKey="com.obvelor.lisa.core.ModuleCore",
        nameKey="autogen.test.CheckResultAny.str.3",
        descriptionKey="autogen.test.CheckResultAny.str.4",
        category="other",
        controller="com.obvelor.lisa.editor.CompactAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultAny extends CheckResult {
	/** get type name
	* @return type name for assertion
	*/
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.cra.typeNameMsg");
	}
	/** get custom parameters
	* @return no params
	*/
	public ParameterList getCustomParameters() {
		return new ParameterList();
	}

	@Override
	protected boolean evaluate(TestExec ts, Object response) {

		// Every path goes through the finally block, so the value detail is recorded even for a
		// null response or a thrown error.
		try {
			if (response == null) {
				setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultAny.str.0"));
                		return false;
			}
			String result = response.toString();
			// A response whose toString is empty counts as no result; any other text, even only
			// whitespace, counts as a result.
			boolean notEmpty = result.length() != 0;

			// The fail detail is set according to the assertion direction, but the return value is
			// always notEmpty.
			if (isAssertTrue()) {
				if (notEmpty) setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultAny.str.1"));
			}			
			else {
				if (!notEmpty) setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultAny.str.2"));
			}			
			
			return (notEmpty);
		} catch (Throwable tw) {
			setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24",tw.toString()));
		}
		finally
		{
    		setValueDetail(response != null ? response.toString() : "<<null>>", ModuleCore.resources.get("autogen.test.CheckResultAny.str.1"));
		}

		// Reached only after the catch block, so any thrown error yields false.
		return false;
	}

	/**
	 * Init action from XML.
	 * @param rNode Top level XML element.
	 */
	public void initialize(Element rNode) {
		// nothing to do
	}
}
