/*
 * After the step runs, this filter finds the n-th attribute=value occurrence in the text to filter
 * and stores its raw value in a named property. The pre-filter phase does nothing. initialize
 * reads the attribute, the count and the property name from XML, and getParameters exposes them.
 * Matching runs on a lower-cased copy, but the value is cut from the original text at the same
 * positions, so the attribute name matches in any case while the value keeps its own case. The
 * static findCountOfAttribute does the reverse: it gives the position of the occurrence whose
 * value matches.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Stores the raw value of the n-th occurrence of an attribute in the response into a property.
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterGetRawAttribute.name",
        descriptionKey = "com.obvelor.lisa.test.FilterGetRawAttribute.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {
                "html", "html_favorites"
        },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterGetRawAttribute extends FilterBaseImpl {
    /**
     * ref to category
     */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetRawAttribute");

    /**
     * which occurrence of the attribute to use
     */
    public static String COUNT_PARAM = "count";
    /**
     * 'attribute count'
     */
    public static String COUNT_PARAM_DESC = ModuleLegacy.resources.get("test.fgetrawattrib.countparam",
            new String[]{});
    // These characters end an attribute value. They go inside a negated regex character class,
    // where the backslash escapes the double quote. A value therefore stops at the first
    // semicolon, ampersand, comma, single or double quote, space or closing angle bracket.
    public static final String END_CHARS = ";&,' \\\">";
    private String attrib;
    private String prop;
    // This is the 1-based occurrence to read. It is also the fallback when the XML count is
    // missing or not a number.
    private int count = 1;

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fgetrawattrib.typeNameMsg", new String[]{});
    }

    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE));
        p.addParameter(new Parameter(COUNT_PARAM_DESC, COUNT_PARAM, String.valueOf(count),
                TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

    public String getAttrib() {
        return attrib;
    }

    public void setAttrib(String attrib) {
        this.attrib = attrib;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void initialize(Element e) throws TestDefException {
        attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
        try {
            // A missing count makes parseInt throw too, so a missing count and a non-numeric one
            // both fall back to the first occurrence.
            count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, COUNT_PARAM));
        } catch (Exception ex) {
            count = 1;
        }

        prop = XMLUtils.getAttributeOrChildText(e, "prop");

        // do some sanity checks
        if (attrib == null || attrib.length() == 0 || prop == null || prop.length() == 0)
            throw new TestDefException(ModuleLegacy.resources.get("test.fgetrawattrib.needstuff",
                    new String[]{}), null);
    }

    /**
     * prefilter
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /**
     * post filter - do the goods here
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            String ohtml = StrUtil.safeString(getValueToFilter(ts));
            // This copy is lower-cased only for matching; ohtml keeps the original text that the
            // value is later cut from.
            String html = StrUtil.safeString(ohtml).toLowerCase();

            String attrib = StrUtil.safeString(this.attrib).toLowerCase();

            // match attrib=value occurrences, the value ending at one of END_CHARS
            Pattern pattern = RegexUtil.getPattern(attrib + "=['\"]?[^" + END_CHARS + "]*", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(html);
            int countSoFar = 1;
            int sofar = 0;
            boolean found = false;
            // find(sofar) restarts the search after the previous match, so each pass moves on to
            // the next occurrence. With count 2, the loop finds the first match (countSoFar
            // becomes 2), then the second (countSoFar becomes 3), and stops with the matcher on
            // the second. A count below 1 skips the loop and leaves found false.
            while (countSoFar <= count && (found = matcher.find(sofar))) {
                sofar = matcher.end();
                countSoFar++;
            }
            // When there are too few occurrences, the property is set to an empty string rather
            // than keeping an older value, and the filter only warns.
            if (!found) {
                ts.setStateValue(prop, "");
                ts.warn(ModuleLegacy.resources.get("test.fgetrawattrib.notenoughtags", new String[]{}));
                return false;
            }

            int start = matcher.start();
            int end = matcher.end();
            // Example: for <a href="x.html"> and attribute href, the match is href="x.html,
            // because the closing quote ends it. The text after '=' is "x.html, and stripping the
            // leading quote leaves x.html.
            String v = ohtml.substring(start, end);
            v = v.substring(v.indexOf('=') + 1);
            if (v.startsWith("\"") || v.startsWith("'"))
                v = v.substring(1, v.length());
            ts.setStateValue(prop, v);
            return false;
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("test.fgetrawattrib.ex", new String[]{}), e);
        }
    }

    /**
     * @return 1-based position of the first occurrence of the attribute with the given value, or 0
     */
    public static int findCountOfAttribute(String html, String attrib, String value) {
        // The result is 0 both when nothing matches and when any Throwable occurs; the Throwable
        // is logged, not thrown.
        try {
            html = StrUtil.safeString(html).toLowerCase();
            attrib = StrUtil.safeString(attrib).toLowerCase();
            // value can be null - this means find the attribute
            // always, regardless
            // of its value
            value = CheckResultRegEx.escapeForRegEx(StrUtil.safeString(value).toLowerCase());

            // match attrib=value occurrences, the value ending at one of END_CHARS
            Pattern pattern = RegexUtil.getPattern(attrib + "=\"?[^" + END_CHARS + "]*", Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(html);

            // Unlike the pattern in subPostFilter, both patterns here allow only a double quote,
            // not a single one, before the value.
            Pattern exact = RegexUtil.getPattern(attrib + "=\"?" + value + "", Pattern.MULTILINE);

            int count = 1;
            int sofar = 0;
            while ( matcher.find(sofar) ) {
                String token = matcher.group();
                // With an empty value, find() on the attribute-plus-optional-quote prefix accepts
                // the first token, so the result is 1 whenever the attribute appears. Otherwise
                // the whole token must equal the attribute, an optional quote and the value. For
                // tokens name="a and name="b with value b, the second token matches and 2 is
                // returned.
                if ( value.length() == 0 ? exact.matcher(token).find() : exact.matcher(token).matches() )
                    return count;

                sofar = matcher.end();
                count++;
            }

            return 0;
        } catch ( Throwable tw ) {
            cat.error("Problem performing regular expression on html page: " + tw.getMessage(), tw);
        }

        return 0;
    }
}
