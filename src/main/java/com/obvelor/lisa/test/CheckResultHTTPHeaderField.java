/*
 * Asserts on one HTTP header of the current step. evaluate pulls the header list the step stored
 * in state under lisa.<node>.http.headers, looks up the configured field, substitutes state into
 * the expression and hands it to CheckResultRegEx.regEx with the header value. The field and
 * expression are set only by initialize, which rejects a definition lacking either, and
 * getCustomParameters exposes both for editing. On every exit the finally block records the header
 * value and expression as value detail.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * <P>Title: CheckResultHTTPHeaderField</P>
 * <P>Description: Make sure a result contains a certain sequence after a given field header.</P>
 */
@com.obvelor.lisa.annotations.Assertion(nameKey="com.obvelor.lisa.test.CheckResultHTTPHeaderField.name",
        descriptionKey="com.obvelor.lisa.test.CheckResultHTTPHeaderField.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category="html",
        controller="com.obvelor.lisa.editor.CompactAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultHTTPHeaderField extends CheckResult {
	/** copyright notice
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";

	/**
	 * Shared logger for the missing-headers and missing-field cases in evaluate.
	 */
	static private Log cat = LogFactory.getLog("com.obvelor.lisa.test.CheckResultHTTPHeaderField");

	/**
	 * Header name to look up; set only by initialize, so null until then.
	 */
	String field;
	String expression;

	/** field parameter key
	 */
	@NonNls
	public static final String FIELD = "field";
	/** expression parameter key
	 */
	@NonNls
	public static final String EXPRESSION = "expression";

	/** get type name
	* @return type name
	*/
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.crhhtphdr.typeNameMsg");
	}
	/** get field
	* @return field
	*/
	public String getField() {
		return field;
	}
	/** get expression
	* @return expression
	*/
	public String getExpression() {
		return expression;
	}
	/** get custom parameters for this action
	 * @return parameter list
	 */
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(ModuleLegacy.resources.get("test.crhhtphdr.hdrparam"),
		                              FIELD, field, TestExec.HTTPHDR_PARAM_TYPE));
		pl.addParameter(new Parameter(ModuleLegacy.resources.get("test.crhhtphdr.regexparam"),
		                              EXPRESSION, expression, String.class));
		return pl;
	}

	@Override
	protected boolean evaluate(TestExec ts, Object ignored) {
		String v = null;
		String sExpression = expression;
		try {
			// For a current node named step1 the key is lisa.step1.http.headers; the cast expects
			// the step to have stored a ParameterList there.
			ParameterList l = (ParameterList)ts.getStateValue("lisa."+ts.getCurrentNodeName()+".http.headers");
			if (l == null) {
				cat.info(ModuleLegacy.resources.get("test.crhhtphdr.nohdrs"));
				setFailDetail(ModuleLegacy.resources.get("test.crhhtphdr.nohdrs"));
				return false; // didn't set it last test
			}

			// The lookup uses field as stored, without state substitution; a missing header fails
			// here before the expression is parsed.
			v = l.get(field);
			if (v == null) {
				if(cat.isDebugEnabled()) cat.debug("Field "+field+" not found.");
				setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.str.0",field));
				return false;
			}
			// Done after the header checks, so on those early returns the finally block still
			// reports the raw expression.
			sExpression = ts.parseInState(expression);
			
			// must throw when parameter undefined
			if (TestExec.hasState(sExpression))
			{
				String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", sExpression);
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
			}
			
			// Delegates matching to CheckResultRegEx.regEx, passing ts along with the expression
			// and the header value.
			boolean contains = CheckResultRegEx.regEx(ts, expression, v);
			if (isAssertTrue()) {
				// With assert-true set, a match is the outcome that gets the explanatory fail
				// detail; otherwise a miss does.
				if (contains)
				{	
					setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.found", sExpression + "\r\n", ts.parseInState(field) + "\r\n", v));
				}
			} else {
				if (!contains)
				{
					setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.not.found", sExpression + "\r\n", ts.parseInState(field) + "\r\n", v));
				}	
            }

			return contains;
		}
        catch (IllegalStateException ise) {
            setFailDetail(ise.getMessage());
            return false;
        }
		catch (Throwable tw) {
            setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.str.5",tw.toString()));
		}
		finally
		{
    		// v is still null here when the headers or the field were missing.
    		setValueDetail(v,sExpression);
		}

		// Reached only after a Throwable other than IllegalStateException was caught.
		return false;
	}

	/** initialize this action from XML node
	 * @param rNode XML node
	 * @exception TestDefException exception if test definition invalid
	 */
	public void initialize(Element rNode) throws TestDefException {
		field = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, FIELD));
		expression = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, EXPRESSION));
		// Both the field and expression child elements must be present; otherwise the definition
		// is rejected under the node's name attribute.
		if (field == null || expression == null) {
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.crhhtphdr.musthave"), null);
		}
	}

    /**
     * evaluate ignores its response argument and reads only headers kept in state, in line with
     * reporting no support here.
     */
    @Override
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }
 }
