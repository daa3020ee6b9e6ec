/*
 * Swing table model over a shared list of StringGeneratorPattern objects, showing name, pattern
 * and category columns. Cells are editable only when the model is built for custom patterns, and
 * edits are written straight into the pattern objects in that list.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StringGeneratorPattern;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Model for patterns table.
 */
class PatternsTableModel extends AbstractTableModel {

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa..PatternsTableModel");

	static int PATTERN_TYPE_BUILT_IN = 0;
	static int PATTERN_TYPE_CUSTOM = 1;
	/**
	 * Header order matches the NAME, PATTERN and CATEGORY indexes below.
	 */
	private String[] columns = { ModuleCore.resources.get("autogen.util.license.License.str.28", new String[0]), ModuleCore.resources.get("autogen.PatternsTableModel.str.0", new String[0]), ModuleCore.resources.get("autogen.PatternsTableModel.str.1", new String[0]) };
	public static final int NAME = 0;
	public static final int PATTERN = 1;
	public static final int CATEGORY = 2;

	private boolean isCustom;

	private List<StringGeneratorPattern> patternsList;

	public PatternsTableModel(List<StringGeneratorPattern> patternsList, boolean isCustom) {
		this.patternsList = patternsList;
		this.isCustom = isCustom;
	}

	public StringGeneratorPattern getPattern(int row) {
		return patternsList.get(row);
	}

	/**
	 * Call after the backing list is changed outside the model so the table redraws all rows.
	 */
	public void refresh() {
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return patternsList.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public Class getColumnClass(int col) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		return isCustom;
	}

	@Override
	public String getColumnName(int col) {
		return columns[col];
	}

	@Override
	public Object getValueAt(int row, int col) {
		StringGeneratorPattern p = patternsList.get(row);
		switch (col) {
		case NAME:
			return p.getName();
		case PATTERN:
			return p.getPattern();
		case CATEGORY:
			return p.getCategory();
		default:
			return "";
		}
	}

	@Override
	public void setValueAt(Object aValue, int row, int col) {
		// Guards direct calls too, not only edits blocked by isCellEditable; aValue must be
		// non-null since toString is called on it.
		if (!isCustom)
			return;
		StringGeneratorPattern p = patternsList.get(row);

		switch (col) {
		case NAME:
			p.setName(aValue.toString());
			break;
		case PATTERN:
			p.setPattern(aValue.toString());
			break;
		case CATEGORY:
			p.setCategory(aValue.toString());
			break;
		default:
		}
	}

	/**
	 * Returns the backing list itself, so edits made through the table are visible in it.
	 */
	public List<StringGeneratorPattern> getAllPatterns() {
		return this.patternsList;
	}

}
