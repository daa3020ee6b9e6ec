/*
 * Assertion that passes when the integrator XML for the current step, fetched through
 * AssertIntegrator.getIntResults, contains the configured text after ts.parseInState processes it.
 * initialize requires a param child and stores its text, and getCustomParameters exposes that
 * value under the same key.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

@Assertion(nameKey = "test.crlic.typeNameMsg", descriptionKey = "test.crlic.typeNameMsg", moduleKey = "com.obvelor.lisa.core.ModuleLegacy", category = {}, controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class AssertLisaIntContains extends com.obvelor.lisa.test.Assertion {
    @NonNls
    public static final String PARAM = "param";
    public static final String PARAM_DESC = ModuleLegacy.resources.get("test.crc.contparam", new String[0]);

    String param = "";

    public String getTypeName()
    {
        return ModuleLegacy.resources.get("test.crlic.typeNameMsg", new String[0]);
    }

    public void setParam(String param)
    {
        this.param = param;
    }

    public String getParam()
    {
        return this.param;
    }

    public ParameterList getCustomParameters()
    {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(PARAM_DESC,"param",this.param, String.class));
        return pl;
    }

    // A null result, missing XML or any Throwable yields false. An empty param matches whenever
    // XML exists, because indexOf of an empty string returns 0. Example: param SELECT against XML
    // containing "SELECT *" returns true.
    protected boolean evaluate(TestExec ts, Object oresult)
    {
        try {
            if (oresult == null) {
                return false;
            }

            String checkthis = ts.parseInState(this.param);

            String intResult = AssertIntegrator.getIntResults(ts, oresult);
            if (intResult == null) {
                return false;
            }
            return intResult.indexOf(checkthis) != -1;
        } catch (Throwable tw){ return false; }

    }

    public void initialize(Element rNode) throws TestDefException {
        // Throws TestDefException, tagged with the element's name attribute, when the param
        // child's text comes back null.
        this.param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, "param"));
        if (this.param == null)
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.crc.musthave", new String[0]), null);
    }

    public boolean supportsDesignTimeExecution()
    {
        return false;
    }

    public boolean supportsDynamicResponseToAssertion()
    {
        return false;
    }
}
