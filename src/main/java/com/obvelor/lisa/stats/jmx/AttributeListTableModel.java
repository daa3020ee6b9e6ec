/*
 * Presents a list of ObjectAttributeInfo rows for one JMX connection as a Swing table. Name, type
 * and description come straight from each row object. The value is fetched from the connection
 * each time a cell is drawn. Only the value-type cell is editable, and edits to it are written
 * back into the row object.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.MetricCollector;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AttributeListTableModel extends AbstractTableModel {
	private static Log log = LogFactory.getLog("com.obvelor.lisa.stats.jmx");
	
	private static final String[] COLUMNS = {
			ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.0"),
			ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.1"),
			ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.2"),
			ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.3"),
	};
	public static final int NAME_COL = 0;
	public static final int TYPE_COL = 1;
	public static final int DESC_COL = 2;
	public static final int VALUE_COL = 3;
	public static final int VALUETYPE_COL = 4;
	
	private JMXConnection jmx;
	private List attribs;
	
	public AttributeListTableModel() {
		// Starts empty, so the row count is zero; jmx stays null until setAttributes.
		attribs = new LinkedList();
	}
	public AttributeListTableModel(JMXConnection jmx, List attribs) {
		setAttributes(jmx, attribs);
	}
	
	public void setAttributes(JMXConnection jmx, List attribs) {
		this.jmx = jmx;
		this.attribs = attribs;
		// Notifies listeners so the table redraws with the new list.
		refresh();
	}
	
	public void refresh() {
		fireTableDataChanged();
	}

	public int getRowCount() {
		return attribs.size();
	}

	public int getColumnCount() {
		return COLUMNS.length;
	}

	public Object getValueAt(int row, int col) {
		ObjectAttributeInfo fullrow = (ObjectAttributeInfo) attribs.get(row);
		
		switch (col) {
		case NAME_COL:
			return fullrow.getAttribName();
		case TYPE_COL:
			return fullrow.getAttribType();
		case DESC_COL:
			return fullrow.getAttribDesc();
		case VALUE_COL:
			// Each call reads through the connection, so redraws reach the JMX server; any failure
			// is logged at debug level and a fixed placeholder message is shown instead.
			try {
				return fullrow.getValue(jmx);
			} catch (Exception ex) {
				if (log.isDebugEnabled()) {
					log.debug("Unable to get attribute value: " + ex.getMessage(), ex);
				}
				return ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.4");
			}
		case VALUETYPE_COL:
			// The row's value type is an index into VALUETYPE_STRINGS and must lie within its
			// bounds.
			return MetricCollector.VALUETYPE_STRINGS[fullrow.getValueType()];
		}
		
		return "";
	}
	
	public void setValueAt(Object aValue, int row, int col) {
		ObjectAttributeInfo fullrow = (ObjectAttributeInfo) attribs.get(row);
		switch (col) {
		case VALUETYPE_COL:
			String typName = aValue.toString();
			// The chosen display name is converted back to its numeric code before storing, the
			// reverse of the lookup in getValueAt.
			int typ = MetricCollector.convertValueType(typName);
			fullrow.setValueType(typ);
			break;
		}
	}
	
	public Class getColumnClass(int col) {
		switch(col) {
		case NAME_COL: return String.class;
		case TYPE_COL: return String.class;
		case DESC_COL: return String.class;
		case VALUE_COL: return Object.class;
		default: return Object.class;			//valuetype
		}
	}

	public boolean isCellEditable(int row, int col) {
		return col == VALUETYPE_COL;
	}

	public String getColumnName(int col) {
		return COLUMNS[col];
	}

}
