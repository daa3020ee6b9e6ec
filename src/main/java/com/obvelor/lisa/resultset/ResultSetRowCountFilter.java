/*
 * Stores the row count of a ResultSetCache, as a string, into a state property after a step runs.
 * The target property name lives in one Parameter entry created by the constructor. setPropKey,
 * getPropKey, initialize and getParameters all read or write that same entry. If the filtered
 * value is not a result set, the property is set to "0" and a warning names the property that was
 * inspected.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Store a rowCount into a property.
 */
@Filter(
nameKey = "com.obvelor.lisa.resultset.ResultSetRowCountFilter.name",
    descriptionKey = "com.obvelor.lisa.resultset.ResultSetRowCountFilter.description",
	    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = { "jdbc", "jdbc_favorites" },
    controller = "com.obvelor.lisa.editor.FilterController",
    editor = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class ResultSetRowCountFilter extends FilterBaseImpl {
	protected static Log log = LogFactory.getLog(ResultSetRowCountFilter.class
			.getName());

	public static final String PROPKEY_TAG = "prop";
	public static final String PROPKEY_DESC = ModuleCore.resources.get(
			"autogen.resultset.ResultSetRowCountFilter.str.0", new String[0]);

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get(
				"autogen.resultset.ResultSetRowCountFilter.str.2",
				new String[0]);
	}

	// The field initializer runs before the constructor body, so the list exists when the
	// constructor adds its entry.
	private ParameterList parameters = new ParameterList();

	/**
	 * ctor
	 */
	public ResultSetRowCountFilter() {
		// "PROP" is the property name until initialize or setPropKey replaces it.
		parameters.addParameter(new Parameter(PROPKEY_DESC, PROPKEY_TAG,
				"PROP", TestExec.PROPERTY_PARAM_TYPE));
	}

	public void setPropKey(String propKey) {
		parameters.getParameter(PROPKEY_TAG).setValue(propKey);
	}

	public String getPropKey() {
		return parameters.getParameter(PROPKEY_TAG).getValue();
	}

	@Override
	public ParameterList getParameters() {
		return parameters;
	}

	@Override
	public boolean subPreFilter(TestExec ts) {
		return false; // meaningless - we don't need the client call.
	}

	@Override
	public boolean subPostFilter(TestExec ts) {
		Object r = getValueToFilter(ts);
		if (r != null && r instanceof ResultSetCache) {
			ResultSetCache rs = (ResultSetCache) r;
			// The count is stored as text; for example, a cache with 12 rows stores "12".
			ts.setStateObject(getPropKey(), String.valueOf(rs.getRowCount()));
		} else {
			// If no source property is configured, the warning text names LASTRESPONSE instead.
			String prop = StrUtil.isEmpty(getValueToFilterPropKey()) ? "LASTRESPONSE"
					: getValueToFilterPropKey();
			ts.warn(getTypeName(),
					"Filter did not find a Result Set as value of property " + prop + " so we will set "
							+ getPropKey() + " to zero.");
			ts.setStateObject(getPropKey(), "0");
		}
		return false;
	}

	@Override
	public void initialize(Element node) throws TestDefException {
		// The value is read only from child element text, not from an attribute. A missing or
		// empty child stores "", which replaces the "PROP" default.
		String tmp = XMLUtils.findChildGetItsText(node, PROPKEY_TAG);
		if (StrUtil.isEmpty(tmp))
			tmp = "";
		parameters.getParameter(PROPKEY_TAG).setValue(tmp);
	}

	/**
	 * A useful writeXML utility method for other filters to use when in their
	 * writeXML
	 * 
	 * @param pw
	 * @param pl
	 */
	public static void writeXML(PrintWriter pw, ParameterList pl) {
		// Any ParameterList that holds a "prop" entry can be written this way; the value is
		// streamed as a child tag.
		XMLUtils.streamTagAndChild(pw, PROPKEY_TAG, pl.getParameter(PROPKEY_TAG).getValue());
	}
}
