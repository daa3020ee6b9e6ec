/*
 * This filter cuts pieces out of a text by literal delimiters and stores them in properties. It is
 * driven by an expression list in which {{name}} entries name a property and every other entry is
 * a literal token. After the step runs, subPostFilter hands the text to filter to execute, which
 * walks the list once, consuming the text up to and past each token. The list is read from XML
 * either as one encoded param value or as numbered param0, param1 children, and it is saved back
 * in the numbered form. getParameters and readParamsStr carry it as one encoded string.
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

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Filter(
        nameKey = "com.obvelor.lisa.test.FilterParseOutByExpression.name",
        descriptionKey = "com.obvelor.lisa.test.FilterParseOutByExpression.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {
                "other", "util"
        },
        controller = "com.obvelor.lisa.web.FilterParseTextPropsController",
        editor = "com.obvelor.lisa.editor.FilterParseOutByExEditor")
public class FilterParseOutByExpression extends FilterBaseImpl {
    private final static String TYPE_NAME = ModuleLegacy.resources.get("test.fil.fpobe", new String[]{});
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterParseOutByExpression");
    @NonNls
    public static final String PARAM = "param";
    public static final int PARAM_START = 0;
    // The list is empty by default, which makes execute return at once.
    private String[] params = new String[0];

    public FilterParseOutByExpression() {
    }

    public String getTypeName() {
        return TYPE_NAME;
    }

    // Run state lives in the locals of execute, and params is only read during a run.
    public boolean isThreadSafe() {
        return true;
    }

    public void setExpression(String[] params) {
        this.params = params;
    }

    public String[] getExpression() {
        return params;
    }

    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
        String s = getParamsStr();
        pl.addParameter(new Parameter(PARAM, s, String.class));
        return pl;
    }

    public boolean subPreFilter(TestExec ts) {
        return false; // continue processing
    }

    // A null value to filter leaves every property untouched.
    public boolean subPostFilter(TestExec ts) {
        Object r = getValueToFilter(ts);
        if ( r == null )
            return false;
        String s;
        if ( r instanceof String )
            s = (String) getValueToFilter(ts);
        else
            s = getValueToFilter(ts).toString();

        execute(ts, params, s);

        return false; // continue processing
    }

    // Example with expression [id=, {{ID}}, ;] and text x id=42; y: id= is found, and the text
    // becomes 42; y. {{ID}} makes ID pending. ; is found at index 2, so ID is set to 42 and the
    // text becomes " y". If {{ID}} were the last entry, ID would take the whole remaining text
    // instead.
    public static void execute(TestExec ts, String[] expression, String result) {
        String key2Set = null;
        if ( expression == null || expression.length == 0 )
            return;

        int last = expression.length - 1; // when processing up to this value, must set the property since the index will be off scale
        // The text and each token go through the same newline normalisation, so a token is
        // compared with the text in the same form.
        result = StrUtil.normalizeNewLines(result);
        // expression processing
        // parameters are treated alternately as tokens or property pairs
        for ( int index = 0; index < expression.length; index++ ) {
            String token = expression[index];

            token = StrUtil.normalizeNewLines(token);

            // property !
            if ( token.startsWith("{{") && token.endsWith("}}") ) {
                key2Set = token.substring(2, token.length() - 2);
                // A property name with no token after it can only be set here, from all the
                // remaining text.
                if ( index == last ) {
                    ts.setStateValue(key2Set, result);
                    key2Set = null;
                }
            } else {
                int tokIndex = -1;

                tokIndex = result.indexOf(token);

                if ( tokIndex == -1 ) {
                    // A missing token stops parsing. Properties already set stay set, and any
                    // pending name is left unset.
                    reportRegionThatBusted(ts, token);
                    return;
                }

                // Only the most recent {{name}} is pending, so two names in a row leave the first
                // one unset.
                if ( key2Set != null ) {
                    String value = result.substring(0, tokIndex);
                    ts.setStateValue(key2Set, value);
                    key2Set = null;
                }

                // do not care about this part, chuck it
                result = result.substring(tokIndex + token.length());
            }
        }
    }

    private static void reportRegionThatBusted(TestExec ts, String token) {
        StringBuffer sb = new StringBuffer(256);
        // Long tokens are cut to 80 characters in the warning. The warning is tagged with the
        // current node name, or with a resource fallback when there is no node.
        token = (token.length() > 80 ? token.substring(0, 80) : token);
        sb.append(ModuleCore.resources.get("autogen.test.FilterParseOutByExpression.str.0", new String[]{}));
        sb.append(token).append("| ");
        String nn = (ts.getCurrentNode() == null ? ModuleCore.resources.get("autogen.util.license.License.str.31", new String[]{}) : ts.getCurrentNode().getName());
        String msg = sb.toString();
        ts.warn(nn, msg);
    }

    public void initialize(Element e) throws TestDefException {
        // either a single encoded "param" or numbered "param" elements eg. "param1"
        // get param
        String s = XMLUtils.getAttributeOrChildText(e, PARAM);

        // A single param value takes precedence; the numbered children are read only when it is
        // absent.
        if ( s != null ) {
            params = readParamsStr(s);
            return;
        }

        // ok, now do params
        LinkedList ll = new LinkedList();
        int i = PARAM_START;
        Element child;
        for (;;) {
            String tag = PARAM + i;
            child = XMLUtils.findChildElement(e, tag);

            // The first missing number ends the list, so with param0 and param2 but no param1,
            // param2 is dropped.
            if ( child == null )
                break; // done

            String text = StrUtil.safeString(XMLUtils.getChildText(child));
            ll.add(text);
            i++;
        }

        params = (String[]) ll.toArray(new String[0]);
    }

    public void writeSubXML(PrintWriter ps) {
        ParameterList pl = getParameters();
        String re = pl.getParameterValue(PARAM);
        // This writes the expression as numbered children, which is the form initialize reads when
        // no single param value exists.
        FilterParseOutByExpression.writeXML(ps, re);
    }

    public static void writeXML(PrintWriter pw, String regEx) {
        String[] params = readParamsStr(regEx);
        for ( int i = 0; i < params.length; i++ ) {
            String tag = PARAM + i;
            XMLUtils.streamTagAndChild(pw, tag, params[i]);
        }
    }

    private String getParamsStr() {
        if ( params == null )
            params = new String[0];

        String s = "";
        // A serialisation failure yields an empty string instead of an error.
        try {
            s = StrUtil.serializeToEncodedString(params);
        } catch ( IOException e ) {
        }
        return s;
    }

    public static String[] readParamsStr(String s) {
        // Empty input, or a value that cannot be decoded or cast to a String array, gives a
        // one-element array holding an empty string, not an empty array.
        String[] params = new String[]{""};
        if ( !StrUtil.isEmpty(s) ) {
            try {
                params = (String[]) StrUtil.decodeStringToObject(s);
            } catch ( Exception e ) {
            }
        }
        return params;
    }
}
