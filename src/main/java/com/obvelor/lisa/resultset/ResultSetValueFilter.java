/*
 * Reads one cell of a ResultSetCache into a state property after a step runs; the cell is
 * addressed by a fixed row number and a column string. initialize parses row as an integer and col
 * as text, and getParameters reports them back with row as an Integer parameter. At run time the
 * column string is resolved against state and turned into an index. A missing result set, a null
 * cell or an out-of-range index sets the property to "", while other exceptions become a
 * TestRunException.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Filter that gets a value from a result set
 * 
 */
@Filter(
	nameKey="rset.valuefilter.typeNameMsg", 
	descriptionKey = "rset.valuefilter.typeNameMsg", 
	moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
	category = {}, 
	controller = "com.obvelor.lisa.editor.FilterController", 
	editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
	status = TestObjectStatus.ARCHIVED
)
public class ResultSetValueFilter extends FilterBaseImpl {

	private static Log cat = LogFactory
			.getLog("com.obvelor.lisa.resultset.ResultSetValueFilter");

	@NonNls
	public static String ROW_PARAM = "row";

	public static String ROW_PARAM_DESC = ModuleLegacy.resources.get("rset.valuefilter.rowparam", new String[0]);

	@NonNls
	public static String COL_PARAM = "col";

	public static String COL_PARAM_DESC = ModuleLegacy.resources.get("rset.valuefilter.colparam", new String[0]);

	// row is an int fixed in initialize, so unlike col it cannot refer to state at run time.
	private int row;
	private String col = "1";

	private String prop;
	
	// Resolved once when the class loads. Both annotation keys point at this same resource.
	private static final String TYPENAME = ModuleLegacy.resources.get("rset.valuefilter.typeNameMsg", new String[0]);

	/**
	 * @see com.obvelor.lisa.test.Filter#getTypeName()
	 */
	@Override
	public String getTypeName() {
		return TYPENAME;
	}

	/**
	 * @see com.obvelor.lisa.test.Filter#getParameters()
	 */
	@Override
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();

		p.addParameter(new Parameter(COL_PARAM_DESC, COL_PARAM, col,
				String.class));
		p.addParameter(new Parameter(ROW_PARAM_DESC, ROW_PARAM, String
				.valueOf(row), Integer.class));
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
		// Passes 0 to convertStateInt as the default row value.
		row = TestExec.convertStateInt(XMLUtils.getAttributeOrChildText(e,
				ROW_PARAM), 0);
		prop = XMLUtils.getAttributeOrChildText(e, "prop");
		if ((col == null) || col.length() == 0)
			throw new TestDefException(ModuleLegacy.resources.get("rset.valuefilter.needcol", new String[0]), null);
		// Reached only after col passes its check. subPostFilter reads the fields but never writes
		// them.
		setThreadSafe(true);
	}

	/**
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPreFilter(TestExec)
	 */
	@Override
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	/**
	 * @see com.obvelor.lisa.test.FilterBaseImpl#subPostFilter(TestExec)
	 */
	@Override
	public boolean subPostFilter(TestExec ts) throws TestRunException {
		try {

			if ((getValueToFilter(ts) == null)
					|| !(getValueToFilter(ts) instanceof ResultSetCache)) {
			       cat.info(ModuleLegacy.resources.get("rset.valuefilter.notaresset", new String[0]));
				// Unlike the find-value filter, this one clears prop when there is no result set.
				ts.setStateValue(prop, "");
				return false;
			}
			ResultSetCache rsc = (ResultSetCache) getValueToFilter(ts);
			String colName = ts.parseInState(col);
			// For example, a col of "NAME" is first resolved through state, then mapped to that
			// column's index in the cache.
			int useCol = rsc.getColumnIndexFromString(colName);
			// The fixed row from initialize is used as is; a row beyond the cache reaches the
			// IndexOutOfBoundsException handler below.
			String v = rsc.getValue(row, useCol);
			if (v == null){
			    cat.info(ModuleLegacy.resources.get("rset.valuefilter.ressetdoesnothaverowcol", new String[0]));
			    v = "";
			}
			ts.setStateValue(prop, v);
			return false;
		} catch (IndexOutOfBoundsException iore) {
		    cat.info(ModuleLegacy.resources.get("rset.valuefilter.ressetdoesnothaverowcol", new String[0]), iore);
			ts.setStateValue(prop, "");
			return false;
		} catch (Exception e) {
		    throw new TestRunException(ModuleLegacy.resources.get("rset.valuefilter.badexec", new String[0]), e);
		}
	}

}
