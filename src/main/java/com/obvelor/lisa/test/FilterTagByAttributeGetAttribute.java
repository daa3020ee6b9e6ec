/*
 * Finds the count-th element with a given tag whose search attribute matches a regular expression,
 * then stores another attribute of that element into a test state property. The XML definition is
 * read by initialize, getParameters exposes the same values to the editor, and after the step
 * subPostFilter runs the static executeParse on the last response parsed as a document. When fewer
 * matching tags than count exist, the default value is stored instead. The static findTagCount
 * does the reverse lookup: it gives the position among matching tags of the first one whose
 * attribute equals an exact value, which can be fed back as count.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Filter(nameKey = "com.obvelor.lisa.test.FilterTagByAttributeGetAttribute.name", descriptionKey = "com.obvelor.lisa.test.FilterTagByAttributeGetAttribute.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "html", controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterTagByAttributeGetAttribute extends FilterBaseImpl {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterTagByAttributeGetAttribute");
    public static final String SEARCHATTRIB_DESC = ModuleCore.resources.get("autogen.test.FilterTagByAttributeGetAttribute.str.0");
    /**
     * This literal is the key read by initialize and the name given in getParameters, and both of
     * those spell it out again rather than using the constant, so a rename must touch all three.
     */
    @NonNls
    public static final String SEARCHATTRIB_PARAM = "searchattrib";
    public static final String SEARCHVALUE_DESC = ModuleCore.resources.get("autogen.test.FilterTagByAttributeGetAttribute.str.2");
    @NonNls
    public static final String SEARCHVALUE_PARAM = "searchvalue";
    private String tag;
    private String searchattrib;
    private String searchvalue;
    private String attrib;
    private String prop;
    /**
     * One-based position among the matching tags; initialize falls back to 1 when the value is
     * missing or not a number.
     */
    private int count;
    /**
     * Stored in prop in place of the attribute when not enough matching tags are found.
     */
    private String defValue;
    /**
     * Starts true, so both constructors and initialize without the parameter encode the value
     * before it is stored.
     */
    private boolean urlEncode = true;

    public FilterTagByAttributeGetAttribute() {
    }

    /**
     * Note that count comes before attrib here, which differs from the field order, so positional
     * callers must follow this signature.
     */
    public FilterTagByAttributeGetAttribute(String tag, String searchattrib, String searchvalue, int count, String attrib, String prop, String defValue, boolean urlEncode) {
        this.tag = tag;
        this.searchattrib = searchattrib;
        this.searchvalue = searchvalue;
        this.attrib = attrib;
        this.prop = prop;
        this.count = count;
        this.defValue = defValue;
        this.urlEncode = urlEncode;
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fsearchattrib.typeNameMsg");
    }

    /**
     * Builds the editor's list in display order; count and urlEncode are turned into strings and
     * typed as Integer and Boolean so the editor can convert them back.
     */
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(TAG_PARAM_DESC, TAG_PARAM, this.tag, TestExec.TAG_PARAM_TYPE));
        p.addParameter(new Parameter(SEARCHATTRIB_DESC, "searchattrib", this.searchattrib, TestExec.ATTRIB_PARAM_TYPE));
        p.addParameter(new Parameter(SEARCHVALUE_DESC, "searchvalue", this.searchvalue, String.class));
        p.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(this.count), Integer.class));
        p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, this.attrib, TestExec.ATTRIB_PARAM_TYPE));
        p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", this.prop, TestExec.PROPERTY_PARAM_TYPE));
        p.addParameter(new Parameter(DEFAULT_PARAM_DESC, DEFAULT_PARAM, this.defValue, String.class));
        p.addParameter(new Parameter(URLENCODE_PARAM_DESC, URLENCODE_PARAM, String.valueOf(this.urlEncode), Boolean.class));
        return p;
    }

    public void initialize(Element e) throws TestDefException {
        this.tag = XMLUtils.getAttributeOrChildText(e, TAG_PARAM);
        this.searchattrib = XMLUtils.getAttributeOrChildText(e, "searchattrib");
        this.searchvalue = XMLUtils.getAttributeOrChildText(e, "searchvalue");

        // Integer.parseInt throws on a null or non-numeric value, and any such exception leaves
        // count at 1.
        try {
            this.count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM));
        } catch (Exception ex) {
            this.count = 1;
        }

        this.attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
        this.prop = XMLUtils.getAttributeOrChildText(e, "prop");
        this.defValue = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, DEFAULT_PARAM));
        this.urlEncode = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, URLENCODE_PARAM), true);
        // tag, searchattrib, attrib and prop are required; searchvalue, count, default and
        // urlEncode may be absent.
        if (!StrUtil.isEmpty(this.tag) && !StrUtil.isEmpty(this.searchattrib) && !StrUtil.isEmpty(this.attrib) && !StrUtil.isEmpty(this.prop)) {
        } else {
            throw new TestDefException(ModuleLegacy.resources.get("test.fsearchattrib.needstuff"), null);
        }
    }

    public String getTag() {
        return this.tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSearchattrib() {
        return this.searchattrib;
    }

    public void setSearchattrib(String searchattrib) {
        this.searchattrib = searchattrib;
    }

    public String getSearchvalue() {
        return this.searchvalue;
    }

    public void setSearchvalue(String searchvalue) {
        this.searchvalue = searchvalue;
    }

    public String getAttrib() {
        return this.attrib;
    }

    public void setAttrib(String attrib) {
        this.attrib = attrib;
    }

    public String getProp() {
        return this.prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDefValue() {
        return this.defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public boolean isUrlEncode() {
        return this.urlEncode;
    }

    public void setUrlEncode(boolean urlEncode) {
        this.urlEncode = urlEncode;
    }

    /**
     * Nothing is done before the step runs.
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    /**
     * Passes the instance configuration to the static worker so the same logic can be called
     * without a filter instance.
     */
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        return executeParse(this.getLastResponseAsDocument(ts), ts, this.tag, this.searchattrib, this.searchvalue, this.count, this.attrib, this.prop, this.defValue, this.urlEncode);
    }

    /**
     * Walks every element named tag in document order, counts those whose searchattrib matches
     * searchvalue, and stops on the count-th one. For example, with count 2 and three tags whose
     * values are x, y, x, matching x: index 0 makes found 1, index 1 is skipped, index 2 makes
     * found 2 and breaks, so t is the third tag. Both outcomes return false.
     */
    public static boolean executeParse(Document doc, TestExec ts, String tag, String searchattrib, String searchvalue, int count, String attrib, String prop, String defValue, boolean urlEncode) throws TestRunException {
        try {
            int found = 0;
            NodeList nl = doc.getElementsByTagName(tag);
            // Holds the last element examined; after a break it is the wanted match.
            Element t = null;

            int i;
            for (i = 0; i < nl.getLength(); ++i) {
                t = (Element) nl.item(i);
                // The attribute value goes through StrUtil.safeString before the regular
                // expression check.
                String v = StrUtil.safeString(t.getAttribute(searchattrib));
                if (CheckResultRegEx.regEx(ts, searchvalue, v)) {
                    ++found;
                }

                if (found == count) {
                    break;
                }
            }

            // t is null only when the document has no element with this tag; otherwise too few
            // matches leaves found below count.
            if (t == null || found != count) {
                cat.info(ModuleLegacy.resources.get("test.fsearchattrib.notenoughtags"));
                ts.setStateValue(prop, StrUtil.safeString(defValue));
                return false;
            } else {
                String v = t.getAttribute(attrib);
                if (v != null) {
                    if (urlEncode) {
                        // The response charset comes from the content type of the current
                        // transaction; the attribute's bytes in the platform default encoding are
                        // decoded again with that charset before encoding.
                        CommTrans ct = CommTrans.getCommTrans(ts);
                        String charset = ct.getContentTypeAndCharset()[1];
                        if (!StrUtil.isEmpty(charset)) {
                            v = new String(v.getBytes(), charset);
                        } else {
                            // An empty charset is replaced with null before being passed to the
                            // encoder.
                            charset = null;
                        }

                        v = HtmlUtils.encodeDecodeString(v, 1, charset);
                    }

                    ts.setStateValue(prop, v);
                } else {
                    cat.info(ModuleLegacy.resources.get("test.fgetattrib.notattrib"));
                    ts.setStateValue(prop, StrUtil.safeString(defValue));
                }

                return false;
            }
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("test.fsearchattrib.execprob"), e);
        }
    }

    /**
     * Returns the one-based position among tags matching the regular expression of the first one
     * whose attrib equals attribValueMatch exactly, or -1 if none does. If the second matching tag
     * is the first with that exact value, the result is 2, which makes executeParse with the same
     * tag, searchattrib and searchvalue pick that tag.
     */
    public static int findTagCount(Document doc, TestExec ts, String tag, String searchattrib, String searchvalue, String attrib, String attribValueMatch) {
        int found = 0;
        NodeList nl = doc.getElementsByTagName(tag);

        for (int i = 0; i < nl.getLength(); ++i) {
            Element t = (Element) nl.item(i);
            String v = StrUtil.safeString(t.getAttribute(searchattrib));
            if (CheckResultRegEx.regEx(ts, searchvalue, v)) {
                ++found;
                String exmatch = StrUtil.safeString(t.getAttribute(attrib));
                if (exmatch.equals(attribValueMatch)) {
                    return found;
                }
            }
        }

        cat.info("we didn't find the requested one at all");
        return -1;
    }
}
