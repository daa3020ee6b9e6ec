/*
 * Collects values from the inner tags found inside one chosen outer element and stores them, in
 * document order, as a Vector in a state property. The outer element is the outerCount-th outer
 * tag in the document, or the document element when the outer tag is empty or exactly html. Each
 * inner tag can be filtered by a regular expression on one attribute, and then contributes either
 * an attribute value or its child text. getLastResponseAsDocument is overridden so a raw last
 * response is parsed as XML and cached in state under DOM.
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

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Filter(nameKey = "com.obvelor.lisa.test.FilterVectorOfTags.name", descriptionKey = "com.obvelor.lisa.test.FilterVectorOfTags.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = {"html", "html_favorites"}, controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterVectorOfTags extends FilterBaseImpl {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterVectorOfTags");
    @NonNls
    private static final String OUTERTAG_PARAM = "outertag";
    // initialize and getParameters both use this exact literal as the key, so definitions must
    // supply the outer count under this spelling.
    @NonNls
    private static final String OUTERTAGN_PARAM = "outtertagn";
    @NonNls
    private static final String INNERTAG_PARAM = "innertag";
    @NonNls
    private static final String ATTRIB_PARAM = "attrib";
    @NonNls
    private static final String FILTERATTRIB_PARAM = "filterattrib";
    @NonNls
    private static final String FILTERVALUE_PARAM = "filtervalue";
    // These fields are package-visible and have no setters; only the constructors and initialize
    // assign them.
    String outerTag;
    String innerTag;
    String attrib;
    String filterattrib;
    String filtervalue;
    String prop;
    // One-based index of the outer tag; 1 picks the first occurrence.
    int outerCount = 1;

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.filtervot.typeNameMsg");
    }

    public FilterVectorOfTags() {
    }

    // outerCount comes second here although it is declared last among the fields.
    public FilterVectorOfTags(String outerTag, int outerCount, String innerTag, String filterattrib, String filtervalue, String attrib, String prop) {
        this.outerTag = outerTag;
        this.innerTag = innerTag;
        this.attrib = attrib;
        this.filterattrib = filterattrib;
        this.filtervalue = filtervalue;
        this.prop = prop;
        this.outerCount = outerCount;
    }

    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.outerparam"), "outertag", this.outerTag, TestExec.TAG_PARAM_TYPE));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.outercount"), "outtertagn", String.valueOf(this.outerCount), Integer.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.innerparam"), "innertag", this.innerTag, TestExec.TAG_PARAM_TYPE));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.filterattribparam"), "filterattrib", this.filterattrib, TestExec.ATTRIB_PARAM_TYPE_OPT));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.filtervalueparam"), "filtervalue", this.filtervalue, String.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.attribparam"), "attrib", this.attrib, TestExec.ATTRIB_PARAM_TYPE_OPT));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.filtervot.propparam"), "prop", this.prop, TestExec.PROPERTY_PARAM_TYPE));
        return p;
    }

    // Outer tag, inner tag and prop are required. The filter attribute, filter value and attrib
    // are optional, and the filter pair goes through StrUtil.safeString.
    public void initialize(Element e) throws TestDefException {
        this.outerTag = XMLUtils.getAttributeOrChildText(e, "outertag");

        // A missing or non-numeric count makes parseInt throw, leaving outerCount at 1.
        try {
            this.outerCount = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, "outtertagn"));
        } catch (Exception ex) {
            this.outerCount = 1;
        }

        this.innerTag = XMLUtils.getAttributeOrChildText(e, "innertag");
        this.attrib = XMLUtils.getAttributeOrChildText(e, "attrib");
        this.filterattrib = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, "filterattrib"));
        this.filtervalue = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, "filtervalue"));
        this.prop = XMLUtils.getAttributeOrChildText(e, "prop");
        // Since an empty outer tag is rejected here, the empty-outer-tag branch in subPostFilter
        // is reached only through the constructor.
        if (this.outerTag == null || this.prop == null || this.innerTag == null || this.outerTag.length() == 0 || this.prop.length() == 0 || this.innerTag.length() == 0) {
            throw new TestDefException(ModuleLegacy.resources.get("test.filtervot.needstuff"), null);
        }
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException {
        return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
            Document doc = this.getLastResponseAsDocument(ts);
            Element cursor = doc.getDocumentElement();
            NodeList nl;
            Element t;
            int i;
            if (!StrUtil.isEmpty(this.outerTag)) {
                // The comparison with html is case-sensitive; any other name selects the
                // outerCount-th element of that name anywhere in the document.
                if (!this.outerTag.equals("html")) {
                    nl = doc.getElementsByTagName(this.outerTag);
                    // With too few outer tags, such as outerCount 3 against two tables, the method
                    // returns without writing prop, so the property keeps any earlier value.
                    if (nl.getLength() < this.outerCount) {
                        cat.info(ModuleLegacy.resources.get("test.filtervot.notenoughtags"));
                        return false;
                    }

                    cursor = (Element) nl.item(this.outerCount - 1);
                }
            } else {
                cursor = doc.getDocumentElement();
            }

            Vector<String> innerAttributes = new Vector();
            // DOM getElementsByTagName on an element returns all descendants with that name, not
            // only direct children.
            nl = cursor.getElementsByTagName(this.innerTag);

            for (i = 0; i < nl.getLength(); ++i) {
                t = (Element) nl.item(i);
                String v;
                // Filtering applies only when a filter attribute is named; tags without that
                // attribute, or whose value fails the regular expression, are skipped.
                if (this.filterattrib != null && this.filtervalue != null && this.filterattrib.length() > 0) {
                    if (!t.hasAttribute(this.filterattrib)) {
                        continue;
                    }
                    v = t.getAttribute(this.filterattrib);
                    if (!CheckResultRegEx.regEx(ts, this.filtervalue, v)) {
                        continue;
                    }
                }

                // With no attrib the child text is collected; with an attrib, a tag lacking it
                // adds nothing, so the list can be shorter than the number of inner tags.
                if (StrUtil.isEmpty(this.attrib)) {
                    v = StrUtil.safeString(XMLUtils.getChildText(t));
                    innerAttributes.add(v);
                } else if (t.hasAttribute(this.attrib)) {
                    v = t.getAttribute(this.attrib);
                    innerAttributes.add(v);
                }
            }

            if (cat.isDebugEnabled()) {
                cat.debug("FilterVectorofTags: Saving into state variable {{" + this.prop + "}} : " + innerAttributes.toString());
            }

            // The Vector is stored even when empty, so later steps see an empty list rather than a
            // missing property.
            ts.setStateValue(this.prop, innerAttributes);
            return false;
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("test.filtervot.ex"), e);
        }
    }

    // When getValueToFilter yields a non-empty String, the parent's handling is used. Otherwise
    // the last response text is parsed with XMLUtils.openXMLDocFromStrBuffer, or an empty html
    // document is used if there is no response. The result is saved under the DOM state key before
    // being returned.
    public Document getLastResponseAsDocument(TestExec ts) throws TestRunException {
        try {
            Object o = this.getValueToFilter(ts);
            if (o != null && o instanceof String && !StrUtil.isEmpty((String) o)) {
                return super.getLastResponseAsDocument(ts);
            } else {
                Document c;
                if (ts.getLastResponse() != null) {
                    c = XMLUtils.openXMLDocFromStrBuffer(ts.getLastResponse().toString(), true);
                } else {
                    c = XMLUtils.openHTMLDocFromStrBuffer("<html></html>");
                }

                ts.setStateValue("DOM", c, false);
                return c;
            }
        } catch (Exception ex) {
            throw new TestRunException(ModuleLegacy.resources.get("test.commt.badhtmlparse"), ex);
        }
    }

    // Shows the outer tag, inner tag, attrib and prop only; the outer count and filter settings
    // are left out.
    public String toString() {
        StringBuffer sb = new StringBuffer(64);
        sb.append(ModuleCore.resources.get("autogen.test.FilterVectorOfTags.str.0"));
        sb.append(this.outerTag);
        sb.append("  innerTag=");
        sb.append(this.innerTag);
        sb.append("  attrib=");
        sb.append(this.attrib);
        sb.append("  prop=");
        sb.append(this.prop);
        return sb.toString();
    }
}
