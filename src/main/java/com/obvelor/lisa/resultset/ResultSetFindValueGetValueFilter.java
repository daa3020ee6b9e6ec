/*
 * Runs after a step and, when the filtered value is a ResultSetCache, finds a row by matching the
 * expression against one column, then stores another column's value from that row into a state
 * property. initialize reads the col, getcol, expression and prop settings from the XML element,
 * and getParameters hands them back to the editor. At run time subPostFilter resolves both column
 * strings against state, asks the cache for the matching row and reads the cell. A null cell or an
 * out-of-range index sets the property to an empty string, while any other exception is wrapped in
 * a TestRunException.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Filter to find a particular value in a column given a row search expression
 * and get a value associated with the row found.
 * 
 */
@Filter(
nameKey = "com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter.name",
        descriptionKey = "com.obvelor.lisa.resultset.ResultSetFindValueGetValueFilter.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {"jdbc", "jdbc_favorites"
        },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class ResultSetFindValueGetValueFilter extends FilterBaseImpl {

	private static Log cat = LogFactory
			.getLog("com.obvelor.lisa.result.ResultSetValueFilter");

	// Used both as the attribute or child tag that initialize reads and as the parameter key in
	// getParameters; the col and getcol names below work the same way.
	@NonNls
	public static String EXPRESSION_PARAM = "expression";

	// Looked up once from the resource bundle when the class loads, not per call.
	public static String EXPRESSION_PARAM_DESC = ModuleLegacy.resources.get(
			"rset.findvgetvfilter.expressionparam", new String[0]);

	@NonNls
	public static String COL_PARAM = "col";

	public static String COL_PARAM_DESC = ModuleLegacy.resources.get(
			"rset.findvgetvfilter.colparam", new String[0]);

	@NonNls
	public static String GETCOL_PARAM = "getcol";

	public static String GETCOL_PARAM_DESC = ModuleLegacy.resources.get(
			"rset.findvgetvfilter.getcolparam", new String[0]);

	private String expression;
	// The "1" defaults hold only until initialize runs, because initialize overwrites both fields
	// with whatever the element holds.
	private String col = "1";
	private String getCol = "1";
	private String prop;

	/**
	 * @see com.obvelor.lisa.test.Filter#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("rset.findvgetvfilter.typeNameMsg",
				new String[0]);
	}

	/**
	 * @see com.obvelor.lisa.test.Filter#getParameters()
	 */
	@Override
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();

		p.addParameter(new Parameter(EXPRESSION_PARAM_DESC, EXPRESSION_PARAM,
				expression, String.class));
		p.addParameter(new Parameter(COL_PARAM_DESC, COL_PARAM, col,
				String.class));
		p.addParameter(new Parameter(GETCOL_PARAM_DESC, GETCOL_PARAM, getCol,
				String.class));
		// PROP_PARAM_DESC is inherited, and the parameter type marks the value as the name of a
		// state property to write.
		p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop,
				TestExec.PROPERTY_PARAM_TYPE));

		return p;
	}

	/**
	 * @see com.obvelor.lisa.test.Filter#initialize(Element)
	 */
	@Override
	public void initialize(Element e) throws TestDefException {
		col = XMLUtils.getAttributeOrChildText(e, COL_PARAM);
		getCol = XMLUtils.getAttributeOrChildText(e, GETCOL_PARAM);
		expression = XMLUtils.getAttributeOrChildText(e, EXPRESSION_PARAM);
		prop = XMLUtils.getAttributeOrChildText(e, "prop");
		// All four values are read before any check, so an empty col is reported first. prop is
		// never validated here.
		if (StrUtil.isEmpty(col))
			throw new TestDefException(ModuleLegacy.resources.get(
					"rset.findvgetvfilter.needcol", new String[0]), null);
		if (StrUtil.isEmpty(getCol))
			throw new TestDefException(ModuleLegacy.resources.get(
					"rset.findvgetvfilter.needgetcol", new String[0]), null);
		if (StrUtil.isEmpty(expression))
			throw new TestDefException(ModuleLegacy.resources.get(
					"rset.findvgetvfilter.needexpression", new String[0]),
					null);
	}

	/**
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPreFilter(TestExec)
	 */
	@Override
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		// Nothing happens before the step runs; all the work is in subPostFilter.
		return false;
	}

	/**
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPostFilter(TestExec)
	 */
	@Override
	public boolean subPostFilter(TestExec ts) throws TestRunException {
		try {

			// If the value is missing or is not a result set, the filter logs and returns without
			// touching prop, so any earlier value of that property stays.
			if ((getValueToFilter(ts) == null)
					|| !(getValueToFilter(ts) instanceof ResultSetCache)) {
				cat.info(ModuleLegacy.resources.get(
						"rset.findvgetvfilter.notaresset", new String[0]));
				return false;
			}
			ResultSetCache rsc = (ResultSetCache) getValueToFilter(ts);
			String parsedCol = null;
			String parsedGetCol = null;
			// Run-time checks on the column strings report failure against the name of the node
			// currently executing.
			if (StrUtil.isEmpty(col)) {
				throw new TestRunException(
						ts.getCurrentNode().getName(),
						ModuleCore.resources
								.get(
										"autogen.resultset.ResultSetFindValueGetValueFilter.str.3",
										new String[0]), null);
			}
			// parseInState lets the column be given as a state reference, which is resolved on
			// every run.
			parsedCol = ts.parseInState(col);
			if (StrUtil.isEmpty(getCol)) {
				throw new TestRunException(
						ts.getCurrentNode().getName(),
						ModuleCore.resources
								.get(
										"autogen.resultset.ResultSetFindValueGetValueFilter.str.4",
										new String[0]), null);
			}
			parsedGetCol = ts.parseInState(getCol);

			// Unlike the two column strings, the expression is passed as written, without
			// parseInState. The row index it returns goes straight into getValue.
			int useRow = rsc.getRowOfColValueContains(ts, parsedCol, expression,
					true);
			// The getcol text is turned into a column index by the cache itself, so the same
			// lookup rules apply as for col.
			String v = rsc.getValue(useRow, rsc
					.getColumnIndexFromString(parsedGetCol));
			if (v == null) {
				cat.info(ModuleLegacy.resources.get(
						"rset.findvgetvfilter.ressetdoesnothaverowcol",
						new String[0]));
				// A null cell becomes "", so prop always ends up holding a string.
				v = "";
			}
			ts.setStateValue(prop, v);
			return false;
		} catch (IndexOutOfBoundsException iore) {
			cat.info(ModuleLegacy.resources.get(
					"rset.findvgetvfilter.ressetdoesnothaverowcol",
					new String[0]), iore);
			ts.setStateValue(prop, "");
			return false;
		} catch (Exception e) {
			throw new TestRunException(ModuleLegacy.resources.get(
					"rset.findvgetvfilter.badexec", new String[0]), e);
		}
	}

}
