/*
 * Asserts that a result's text is made of an ordered sequence of fragments, each of which may hold
 * property references. The fragments live in a String array that is stored in two forms: as param
 * child elements in XML, and as one encoded string in the editable parameter list. getParamsStr
 * and getParamsArray convert between the two. evaluate announces the fragments and the result as
 * node message events. test then walks the result from left to right, cutting off each matched
 * fragment, and reports the first fragment that fails through reportRegionThatBusted.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(nameKey = "com.obvelor.lisa.test.AssertDiffEngine.name",
        descriptionKey = "com.obvelor.lisa.test.AssertDiffEngine.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = { "other", "xml" },
        editor = "com.obvelor.lisa.editor.AssertTextDiffEditor",
        controller = "com.obvelor.lisa.editor.AssertTextDiffController")
public class AssertDiffEngine
        extends CheckResult
{
    @NonNls
    public static final String PARAM = "param";
    public static final String PARAM_DESC = ModuleLegacy.resources
            .get("test.simex.contparam");

    // Defaults to no fragments, which test treats as a pass. setParam stores the caller's array
    // reference as given.
    private String[] params = new String[0];

    public AssertDiffEngine()
    {
        // empty ctor
    }

    @Override
    public String getTypeName()
    {
        return ModuleLegacy.resources.get("test.simex.typeNameMsg");
    }

    public void setParam(String[] params)
    {
        this.params = params;
    }

    public String[] getParams()
    {
        return params;
    }

    @Override
    public ParameterList getCustomParameters()
    {
        ParameterList pl = new ParameterList();
        // The whole array is encoded into one string, so the parameter list holds a single value
        // for all fragments.
        String s = getParamsStr(params);
        pl.addParameter(new Parameter(PARAM_DESC, PARAM, s, String.class));
        return pl;
    }

    @Override
    protected boolean evaluate(TestExec ts, Object oresult)
    {
        try {
            // A null result is false, but the finally block still runs and records "<<null>>" as
            // the value.
            if (oresult == null) {
                return false;
            }
            // These events show the encoded fragment list and the raw result text before any
            // matching happens.
            ts.raiseEvent(
                    TestEvent.EVENT_NODEMSG,
                    ModuleCore.resources.get(
                            "autogen.test.AssertDiffEngine.str.0.suffix",
                            new String[] { getName() } ), //$NON-NLS-1$
                    getParamsStr(params), false);
            ts.raiseEvent(
                    TestEvent.EVENT_NODEMSG,
                    ModuleCore.resources.get("autogen.test.AssertDiffEngine.str.1.suffix",
                            new String[] { getName() } ),
                    oresult.toString(),
                    false);
            return test(ts, getName(), params, oresult.toString(), this );
        }
        catch (Throwable tw)
        {
            // Any exception during matching makes the assertion false without setting a fail
            // detail here.
            return false;
        }
        finally {
            setValueDetail(oresult != null ? oresult.toString() : "<<null>>", //$NON-NLS-1$
                    Arrays.asList(params)); 
        }
    }

    private boolean test(TestExec ts, 
                         String assertName,
                         String[] expression,
                         String result, 
                         Assertion as) {

        if (expression == null || expression.length == 0) {
            return true; // no test cases
        }

        // first and last are fixed to positions 0 and length-1, not to the first and last
        // non-empty entries. If entry 0 is empty, the next fragment is searched for anywhere. If
        // the final entry is empty, the tail of the result is left unchecked.
        int first = 0;
        int last = expression.length - 1;
        // Newlines are normalized on both the result and each fragment, so differing line endings
        // do not cause a mismatch.
        result = StrUtil.normalizeNewLines(result);
        boolean wasPropExpression = false;

        for (int i = 0; i < expression.length; i++) {

            if (StrUtil.isEmpty(expression[i])) {
                continue; // nothing to do
            }

            int tokIndex = -1;
            // A fragment that changed when parsed, and the fragment right after it, are matched at
            // the current start of the remaining text instead of being searched for.
            String token = ts.parseInState(expression[i]);
            // the token changed when properties were parsed into it
            boolean propIsExpression = !token.equals(expression[i]);


            token = StrUtil.normalizeNewLines(token);
            if (i == last) {
                // need to end with this, or its the same string
                boolean found = false;
                // A lone fragment, or a last fragment that follows a property fragment, must equal
                // the whole remaining text.
                if (i == first || wasPropExpression) {
                    found = result.equals(token);
                } else {
                    // Otherwise the remaining text only has to end with the last fragment, so
                    // anything may lie between it and the previous match.
                    found = result.endsWith(token);
                }
                tokIndex = found ? 0 : -1;
            } else if (i == first || propIsExpression || wasPropExpression) {
                boolean found = result.startsWith(token);
                tokIndex = found ? 0 : -1;
            } else {
                // A plain middle fragment matches at its earliest occurrence in the remaining
                // text.
                tokIndex = result.indexOf(token);
            }

            if (tokIndex == -1) {
                reportRegionThatBusted(ts, assertName, token, as);
                return false;
            } else {
                // Drops everything up to the end of the match. For fragments a, b, c on "axxbyyc":
                // a anchors and leaves "xxbyyc", b is found at 2 and leaves "yyc", and c passes as
                // the ending.
                result = result.substring(tokIndex + token.length());
                wasPropExpression = propIsExpression;
            }
        }

        return true;
    }
        
        private static 
        void reportRegionThatBusted(TestExec ts, String assertName, 
                                    String token, Assertion as) {
            // With no assertion to report on, an event is raised carrying the token cut to 80
            // characters. evaluate always passes this, so there the full token goes into the fail
            // detail.
            if (as == null) {
                token = token.length() > 80 ? token.substring(0, 80) : token;
                String nn = ts.getCurrentNode() == null ? 
                        ModuleCore.resources
                                .get("autogen.util.license.License.str.31") : 
                                    ts.getCurrentNode().getName(); 
                String msg = ModuleLegacy.resources.get("test.simex.badcomp",
                        new String[] { assertName, token });

                ts.raiseEvent(TestEvent.EVENT_ASSERT, assertName, msg);
            }
            else {
                String msg = ModuleLegacy.resources.get("test.simex.badcomp",
                        new String[] { assertName, token });
                as.setFailDetail(msg);
            }
        }

        
    

    @Override
    public void initialize(Element rNode) throws TestDefException
    {
        params = getParamsArray(rNode);
    }
       
    /** Used by some init functions to convert some xml format into an array.
     * @param parent XML Element which is the parent of an XML set of param tags. 
     * @return String[] array of the strings in the param tags, empty array if no
     *         param tags in parent.
     */
    public static String [] getParamsArray(Element parent) {
        // Collects the param children in document order; safeString guards each element's text.
        List nodes  = XMLUtils.getChildNodeList(parent, PARAM);
        String [] params = new String [nodes.size()];
        Iterator i = nodes.iterator();
        int x = 0;
        while(i.hasNext()) {
            Element e = (Element)i.next();
            params[x++] = StrUtil.safeString(XMLUtils.getChildText(e));
        }
        return params;
    }
    
    @Override
    public void writeSubXML(final PrintWriter pw)
    {
        
        // Encodes the current fragments and then decodes them back, so the XML gets exactly one
        // param tag per fragment.
        String re = StrUtil.safeString(getCustomParameters().
                getParameterValue(AssertDiffEngine.PARAM));
        writeSubXML(pw, re);
    }
    
    /** Used by some writeSubXML functions to convert some arch format into an XML 
     * format.
     * @param pw PrintWriter to print out the param tags.
     * @param regEx Arch format, can be decoded to a String [] using
     *        StrUtil.decodeStringToObject 
     */
    public static void writeSubXML(final PrintWriter pw, final String regEx)
    {
        // A string that cannot be decoded gives an empty array, so nothing is written.
        String [] params = getParamsArray(regEx);
        for (int i = 0; i < params.length; i++) {
            XMLUtils.streamTagAndChild(pw, PARAM, params[i]);
        }
    }
    
    public static String getParamsStr(String[] params) {
    	// A null array is encoded as an empty one.
    	if (params == null)
    		params = new String[0];
        String s = "";
        try
        {
            // On IOException the result stays empty, and getParamsArray reads that back as no
            // fragments.
            s = StrUtil.serializeToEncodedString(params);
        }
        catch (IOException e)
        {
        }
        return s;
    }

    public static String[] getParamsArray(String s) {
        String[] params = new String[0]; // default
        if (!StrUtil.isEmpty(s))
        {
            try
            {
                // Any decode failure, including a decoded object that is not a String array, is
                // swallowed and leaves the empty default.
                params = (String[]) StrUtil.decodeStringToObject(s);
            }
            catch (Exception e)
            {
            }
        }
        return params;
    }

}
