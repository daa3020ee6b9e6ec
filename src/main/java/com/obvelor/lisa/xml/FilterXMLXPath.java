/*
 * Filters a step's XML after it runs. The XPath expression and the target property come from the
 * step definition, and initialize rejects a definition that lacks either one. After the step,
 * subPostFilter gets the value to filter as a Document and expands property references in the
 * expression. It evaluates the expression with the document's own namespace prefixes and stores
 * the result as text in the property. Before the step it does nothing.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.xpath.XPathUtilsBase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stores the value of an XPath 1.0 expression on the XML response (or on the value to filter) in a
 * property: the string value of the first node it selects ("" when it selects none), or the
 * number, boolean or text it computes. Namespace prefixes are the ones the document declares.
 */
@Filter(nameKey = "com.obvelor.lisa.xml.FilterXMLXPath.name",
		descriptionKey = "com.obvelor.lisa.xml.FilterXMLXPath.description",
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category = {"xml", "xml_favorites"},
		controller = "com.obvelor.lisa.editor.FilterController",
		editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterXMLXPath extends FilterBaseImpl {
	private static final Log cat = LogFactory.getLog(FilterXMLXPath.class);

	public static final String XPATH_PARAM = "xpathQuery";
	public static final String XPATH_PARAM_DESC = ModuleCore.resources.get("autogen.xml.FilterXMLXPath.str.0");

	private String xpath;
	private String prop;

	public FilterXMLXPath() {
		// Marked thread-safe: during a run the filter only reads its two fields and keeps any
		// working values in locals.
		setThreadSafe(true);
	}

	public FilterXMLXPath(String xpath, String prop) {
		this();
		this.xpath = xpath;
		this.prop = prop;
	}

	public String getTypeName() {
		return ModuleCore.resources.get("autogen.xml.FilterXMLXPath.str.1");
	}

	public ParameterList getParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(XPATH_PARAM_DESC, XPATH_PARAM, xpath, String.class));
		pl.addParameter(new Parameter(PROP_PARAM_DESC, PROP_PARAM, prop, TestExec.PROPERTY_PARAM_TYPE));
		return pl;
	}

	public void initialize(Element e) throws TestDefException {
		xpath = XMLUtils.getAttributeOrChildText(e, XPATH_PARAM);
		prop = XMLUtils.getAttributeOrChildText(e, PROP_PARAM);
		// An empty expression or property name makes the step definition invalid, so the filter is
		// never built half-configured.
		if (StrUtil.isEmpty(xpath) || StrUtil.isEmpty(prop)) {
			throw new TestDefException(ModuleCore.resources.get("autogen.xml.FilterXMLXPath.str.2"), null);
		}
	}

	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {
		Document doc = getValueToFilterAsDocument(ts);
		// Property references are expanded on each run, so the same filter can query a different
		// path per run.
		String query = ts.parseInState(xpath);
		String value;
		try {
			// The namespace map is built from the document's own declarations, so a query can use
			// the prefixes the response itself uses.
			value = XPathUtilsBase.executeXPath(query, doc, XMLUtils.getPrefixToNamespaceUriMap(doc)).str();
		} catch (Exception e) {
			// Any failure, such as a syntax error or an unknown prefix, stops the step with a
			// message naming the expanded query.
			throw new TestRunException(ModuleCore.resources.get("autogen.xml.FilterXMLXPath.str.3", query), e);
		}
		ts.setStateValue(prop, value);
		// The guard keeps the string concatenation from running unless debug logging is on.
		if (cat.isDebugEnabled()) {
			cat.debug("XPath " + query + " set " + prop + " to '" + value + "'");
		}
		return false;
	}
}
