/*
 * Table model for a JDBC step's parameters: each row holds a number, type, mode and value, and two
 * parallel lists keep one combo-box model per row for the type and mode editors. Rows loaded from
 * a JDBCNodeParams, and rows added later, all pass through insertRow, so the combo lists grow with
 * the rows. moveRow and removeRow change both lists the same way and renumber column 0.
 * getJDBCNodeParams turns the rows back into parameters, and validate returns the first error
 * message or null.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.ListUtils;

import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.table.DefaultTableModel;

/**
 * The model for the panel to manage the In, Out and InOut parameters
 * of a prepareStatement or callableStatement.
 */
public class JDBCNodeParamModel extends DefaultTableModel {


    /////////////////////////////////////////////
    //
    // instance vars
    //

	private Vector<DefaultComboBoxModel> typeList = new Vector<DefaultComboBoxModel>();
	/**
	 * Entry i of typeList and modeList belongs to table row i; only insertRow, moveRow and
	 * removeRow change their length or order.
	 */
	private Vector<DefaultComboBoxModel> modeList = new Vector<DefaultComboBoxModel>();
	
	
	///////////////////////////////////////////////////////////
	//
	// constructor
	//

	public JDBCNodeParamModel(JDBCNodeParams data, boolean isStoredProcedure) {
		super(new String[] {
			ModuleLegacy.resources.get("jdbc.editor.parameter"),
			ModuleLegacy.resources.get("jdbc.editor.type"),
			ModuleLegacy.resources.get("jdbc.editor.mode"),
			ModuleLegacy.resources.get("jdbc.editor.value")
		}, 0);
		setStoredProcedure(isStoredProcedure);
		setData(data);
	}
	
	
	////////////////////////////////////////////////////////
	//
	// overwritten DefaultTableModel methods
	//

	public boolean isCellEditable(int row, int col) {
		// Column 0 holds the row number that renumberRows rewrites, so it is never user-editable.
		if(col == 0) {
			return false;
		}
		return true;
	}	
		
	public void setData(JDBCNodeParams data) {

		Iterator<JDBCNodeParam> iter = data.iterator();
		while(iter.hasNext()) {
			JDBCNodeParam entryModel = iter.next();
			// DefaultTableModel.addRow ends in insertRow at the row count, so each loaded
			// parameter also gets its type and mode combo models.
			addRow(entryModel.toArray());
		}		
	}
	
	public boolean isStoredProcedure() {
		return getRowCount() > 0;
	}
	
	public void setStoredProcedure(boolean isStoredProcedure) {

		// Refills every existing mode combo: all three modes for a stored procedure, only IN
		// otherwise.
		for (DefaultComboBoxModel jdbcModeModel:modeList) {

			jdbcModeModel.removeAllElements();
			if(isStoredProcedure) {
				jdbcModeModel.addElement(JDBCMode.IN);
				jdbcModeModel.addElement(JDBCMode.OUT);
				jdbcModeModel.addElement(JDBCMode.INOUT);				
			} else {
				jdbcModeModel.addElement(JDBCMode.IN);
			}			
		}		
	}	
	
	public DefaultComboBoxModel getType(int row) {
		// Out-of-range rows, including -1 for no selection, yield null rather than an exception.
		if(row >= 0 && typeList.size() > row) {
			return typeList.get(row);
		}
		return null;
	}	
	
	public DefaultComboBoxModel getMode(int row) {
		if(row >= 0 && modeList.size() > row) {
			return modeList.get(row);
		}
		return null;
	}	
	
	public void insertRow(int row, Vector rowData) {
		super.insertRow(row, rowData);

		// Column 1 must hold a JDBCType and column 2 a JDBCMode or these casts throw; the combo
		// models built from them preselect those values.
		JDBCType type = (JDBCType)rowData.get(1);
		JDBCMode mode = (JDBCMode)rowData.get(2);

		// insert type and mode rows for selector
		typeList.insertElementAt(getJDBCTypeModel(type), row); 
		modeList.insertElementAt(getJDBCModeModel(mode), row);
		
		// renumber rows
		renumberRows();
	}	
	
	
	public void moveRow(int start, int end, int to) {
		super.moveRow(start, end, to);
		// The same start, end and to are applied to both lists so their entries stay with their
		// rows.
		ListUtils.moveRow(typeList, start, end, to);
		ListUtils.moveRow(modeList, start, end, to);
		renumberRows();
	}	
	
	
	public void removeRow(int row) {
		super.removeRow(row);
		if(row >= 0 && modeList.size() > row) {
			modeList.remove(row);
		}
		if(row >= 0 && typeList.size() > row) {
			typeList.remove(row);
		}
		renumberRows();
	}	
	
	private void renumberRows() {
		for(int i = 0 ; i < super.getRowCount() ; i++) {
			// Numbers are one-based Strings, e.g. rows 0..2 get "1", "2", "3", which is why
			// readers of column 0 accept both String and Integer.
			super.setValueAt(Integer.toString(i+1), i, 0);
		}
	}
	
	public JDBCNodeParams getJDBCNodeParams() {
		JDBCNodeParams model = new JDBCNodeParams();
		
		for (Object obj : this.getDataVector()) {
			Vector<? > dataVector = (Vector<?>) obj;
			Integer index = null;
			
			Object indexObj = dataVector.get(0);
			if (indexObj instanceof String) {
				index = Integer.parseInt((String) indexObj);
			} else {
				index = (Integer) indexObj;
			}
			
			model.add(new JDBCNodeParam(
					index,
					(JDBCType) dataVector.get(1),
					(JDBCMode) dataVector.get(2),
					dataVector.get(3).toString()
				));
		}
		
		return model;
	}
	
	private DefaultComboBoxModel getJDBCTypeModel(JDBCType type) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();

		JDBCType[] list = JDBCType.values();
		for (JDBCType entry:list) {
			model.addElement(entry);
			// Matches on getType() values, not identity; if several constants share a value, the
			// last one stays selected.
			if(entry.getType() == type.getType()) {
				model.setSelectedItem(entry);
			}
		}		
		return model;
	}	
	
	private DefaultComboBoxModel getJDBCModeModel(JDBCMode mode) {
		DefaultComboBoxModel model = new DefaultComboBoxModel();

		JDBCMode[] list = JDBCMode.values();
		for (JDBCMode entry:list) {
			model.addElement(entry);
			if (entry.name().equals(mode.name())) {
				model.setSelectedItem(entry);
			}
		}		
		return model;
	}	
	
	public String validate() {
		for (Object obj: this.getDataVector()) {
			Vector<?> dataVector = (Vector<?>) obj;
			String validationStr;
			Integer index = null;
			
			Object indexObj = dataVector.get(0);
			if (indexObj instanceof String) {
				index = Integer.parseInt((String) indexObj);
			} else {
				index = (Integer) indexObj;
			}
			
			JDBCType type = (JDBCType) dataVector.get(1);
			JDBCMode mode = (JDBCMode) dataVector.get(2);
			String value = dataVector.get(3).toString();
			String trimmedName = value.trim();
			
			// OUT and INOUT values must be a {{name}} reference such as "{{result}}"; otherwise
			// the resource message for this row number is returned, unless that lookup yields
			// null.
			if (JDBCMode.OUT.equals(mode) || JDBCMode.INOUT.equals(mode)) {
				if (!(trimmedName.startsWith("{{") && trimmedName.endsWith("}}"))) {
					if ((validationStr = ModuleLegacy.resources.get("jdbc.mode.outValidation", index.toString())) != null) {
						return validationStr;
					}
				}
			} else if (JDBCMode.IN.equals(mode)) {
				// An IN value written as {{name}} skips the type check; a literal goes to the
				// type's own validateValue.
				if (!(trimmedName.startsWith("{{") && trimmedName.endsWith("}}"))) {
					if ((validationStr = type.validateValue(index, value)) != null) {
						return validationStr;
					}
				}
			}
		}
		return null;
	}
}
