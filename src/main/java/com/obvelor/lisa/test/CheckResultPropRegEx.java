/*
 * Asserts that the value of a named state property matches a regular expression. evaluate fetches
 * the property object, turns it into a string, substitutes state into the expression and passes
 * both to CheckResultRegEx.regEx. A missing property, or an expression still holding state
 * references after substitution, raises a test-definition error event and fails. prop and param
 * are set by the wizard constructor, the setters or initialize, which demands both, and
 * getCustomParameters exposes them for editing. The finally block records the property value and
 * the expectation text as value detail on every exit.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Verifies that a property value matches a regular expression.
 * <P>Title: CheckResultPropRegEx</P>
 * <P>Description: Make sure a property value evaluates properly against a regular expression.</P>
 */
@com.obvelor.lisa.annotations.Assertion(nameKey="com.obvelor.lisa.test.CheckResultPropRegEx.name",
        descriptionKey="com.obvelor.lisa.test.CheckResultPropRegEx.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category="other",
        controller="com.obvelor.lisa.editor.CompactAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultPropRegEx extends CheckResult {
    /**
     * copyright notice
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Corp. All rights reserved";

    /**
     * type name
     */
    private static final String TYPENAME = ModuleLegacy.resources.get("test.crpropregex.typeNameMsg");

    /**
     * prop key
     */
    @NonNls
    public static final String PROP = "prop";

    /**
     * prop description
     */
    public static final String PROP_DESC = ModuleLegacy.resources.get("test.crpropregex.propparam");

    /**
     * param key
     */
    @NonNls
    public static final String PARAM = "param";

    /**
     * param description
     */
    public static final String PARAM_DESC = ModuleLegacy.resources.get("test.crpropregex.regexparam");

    /**
     * Name of the state property whose value is tested.
     */
    String prop;
    /**
     * Regular expression, possibly holding state references that evaluate substitutes.
     */
    String param;

    /**
     * Parameterless constructor.
     */
    public CheckResultPropRegEx() {
    }

    /**
     * Constructor used when the test element is created by a wizard.
     * 
     * @param prop
     * @param regex
     * @param then
     */
    public CheckResultPropRegEx(String prop, String regex, String then) {
        // Values are stored as given; unlike initialize, nothing here rejects a null prop or
        // regex.
        this.prop = prop;
        param = regex;
        setThen(then);
    }

    @Override
    public String getTypeName() {
        return TYPENAME;
    }

    /**
     * return param
     * 
     * @return reg ex
     */
    public String getParam() {
        return param;
    }
    /**
     * @return name of the property to check
     */
    public String getProp() {
        return prop;
    }
    /**
     * @param prop name of the property to check
     */
    public void setProp(String prop) {
        this.prop = prop;
    }
    /**
     * @param param regular expression
     */
    public void setParam(String param) {
        this.param = param;
    }

    /**
     * custom params
     * 
     * @return param list
     */
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        // prop is declared with TestExec.PROPERTY_PARAM_TYPE, while the expression is a plain
        // String parameter.
        pl.addParameter(new Parameter(PROP_DESC, PROP, prop, TestExec.PROPERTY_PARAM_TYPE));
        pl.addParameter(new Parameter(PARAM_DESC, PARAM, param, String.class));
        return pl;
    }

    /**
     * {@inheritDoc}
     * @see com.obvelor.lisa.test.CheckResult#evaluate(TestExec, Object)
     */
    @Override
    protected boolean evaluate(TestExec ts, Object response) {

        String v = null;
        String sParam = param;
        // Stays null, and is reported as such in value detail, when the property is missing.
        String expectation = null;
        try {
            
            // A property absent from state counts as a definition error rather than a plain
            // mismatch: an event is raised and the thrown exception becomes the fail detail below.
            Object stateObject = ts.getStateObject(prop);
			if (stateObject == null)
			{
				String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", prop);
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
			}
            v = stateObject.toString();
            sParam = ts.parseInState(param);
            // Built before the undefined-reference check, so even when that check throws, the
            // finally block reports what was expected.
            expectation = ModuleLegacy.resources.get("test.mpre.match.prop",prop,sParam);
            // must throw when parameter undefined
            if (TestExec.hasState(sParam))
            {
                String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty", sParam);
                ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
                throw new IllegalStateException(err);
            }
            
            // Delegates matching to CheckResultRegEx.regEx with ts, the expression and the
            // property string.
            boolean contains = CheckResultRegEx.regEx(ts, param, v);
            // With assert-true set, a match gets the explanatory fail detail; otherwise a miss
            // does. The value shown is passed through state substitution again.
            if (isAssertTrue())
            {
                if (contains)
                {
                    setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultPropRegEx.found", sParam + "\r\n", prop, ts.parseInState(v)));
                }
            }
            else
            {
                if (!contains)
                {
                    setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultPropRegEx.not.found", sParam + "\r\n", prop, ts.parseInState(v)));
                }
            }
            return contains;
        }
        catch (IllegalStateException ise)
        {
            // Both undefined-property paths end here, with their message as fail detail and a
            // false result.
            setFailDetail(ise.getMessage());
            return false;
        }
        catch (Throwable tw) {
            // Any other failure reuses the header-field error message key with the throwable's
            // text.
            setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.str.5",tw.toString()));
        }
        finally {
            // Runs on every exit, including the early throws, with the property value after state
            // substitution.
            setValueDetail(ts.parseInState(v),expectation);
        }
        // Reached only when a Throwable other than IllegalStateException was caught.
        return false;
    }
    
    
    /**
     * Initialize this assertion from XML.
     * @param rNode XML node
     * @exception TestDefException exception if test definition invalid
     */
    public void initialize(Element rNode) throws TestDefException {
        param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PARAM));
        prop = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PROP));

        // Both child elements must exist; otherwise the definition is rejected with the node's
        // name attribute.
        if (param == null || prop == null)
        {
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.crpropregex.needstuff"), null);
        }
    }
}
