/*
 * Swing panel that shows a JDBCNodeParamModel in a BrandedTable and lets the user edit it. The
 * type and mode columns edit through combo boxes built on the model's per-row combo models, and
 * the value column through a prefill combo seeded with the test case's state variable names. The
 * BrandedTableHandler callbacks add, delete and move rows through the model, which keeps its combo
 * lists and row numbers in step, and then move the selection to follow the affected row.
 * testCaseInfo is assigned before setup runs because the value editor reads it when constructed.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The panel to handle the Table Model as a Swing Component 
 */

public class JDBCNodeParamPanel extends JPanel implements BrandedTableHandler {

    private static final long serialVersionUID = -3626145637238923083L;

	// instance vars
	private BrandedTable 	table = null;
	private JDBCNodeParamModel 	model = null;
	private TestCaseInfo testCaseInfo = null;
	
	public JDBCNodeParamModel getModel() {
		return model;
	}

	// constructor
	public JDBCNodeParamPanel(JDBCNodeParamModel model, TestCaseInfo testCaseInfo) {
		this.model = model;
		this.testCaseInfo = testCaseInfo;
		table = new BrandedTable(this, model, true, "");
		setup();
	}
	
	/**
	 * Column indexes 1 to 3 are the type, mode and value columns created by the model's
	 * constructor; column 0 keeps the default editor, and the model makes it read-only.
	 */
	private void setup() {
		// add cell editors
		
		table.getTable().getColumnModel().getColumn(1).setCellEditor(new TypeTableCellEditor());
		table.getTable().getColumnModel().getColumn(2).setCellEditor(new ModeTableCellEditor());
		table.getTable().getColumnModel().getColumn(3).setCellEditor(new ValueTableCellEditor());
		
		table.getTable().setRowHeight(22);
		table.getTable().setCellSelectionEnabled(true);
		table.getTable().setRowSelectionAllowed(true);
		
		setLayout(new BorderLayout());
		add(table, BorderLayout.CENTER);
	}
	
	
	/////////////////////////////////////
	//
	// BrandedTableHandler methods
	//
	
	public void addRow(JTable currentOfTable) {
		// The Integer number given here is replaced by a String when the model's insertRow
		// renumbers rows; new rows start as STRING, IN and an empty value.
		model.addRow(new Vector(Arrays.asList(new Serializable[] {
										new Integer(currentOfTable.getRowCount() + 1), 
										JDBCType.STRING, 
										JDBCMode.IN, ""})));
		// Selects the new last row while keeping the current column.
		currentOfTable.changeSelection(currentOfTable.getRowCount()-1, currentOfTable.getSelectedColumn(), false, false);
	}	
	
	public void delRow(JTable currentOfTable) {
		int row = currentOfTable.getSelectedRow();
		// -1 means no row is selected.
		if (row == -1) {
			return;
		}
		model.removeRow(row);
		// Deleting row 0 leaves nothing reselected; otherwise the row above is selected, e.g.
		// deleting row 3 selects row 2.
		if (row >= 1) {
			currentOfTable.changeSelection(row-1, currentOfTable.getSelectedColumn(), false, false);
		}
	}	
	
	public void moveRowUp(JTable currentOfTable) {
		int row = currentOfTable.getSelectedRow();
		// Row 0 cannot move up, and -1 means no selection.
		if(row <= 0) {
			return;
		}
		model.moveRow(row, row, row-1);
		currentOfTable.changeSelection(row-1, currentOfTable.getSelectedColumn(), false, false);
	}	
	
	public void moveRowDown(JTable currentOfTable) {
		int row = currentOfTable.getSelectedRow();
		// Nothing happens with no selection or when the last row is selected.
		if(row == -1 || row == (currentOfTable.getRowCount()-1)) {
			return;
		}
		model.moveRow(row, row, row+1);
		currentOfTable.changeSelection(row+1, currentOfTable.getSelectedColumn(), false, false);
	}	
	
	public void dblClick(JTable onTable, int row, int col) {
	}

	class TypeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		private JComboBox component = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The combo shares this row's DefaultComboBoxModel from the model, so picking an item
			// also changes that stored selection; a new combo and listener are made for each edit.
			component = new JComboBox(JDBCNodeParamPanel.this.model.getType(row));
			component.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Ends editing on the first pick, so JTable writes getCellEditorValue into the
					// cell right away.
					TypeTableCellEditor.this.stopCellEditing();
				}
			});
			return component;
		}

		public Object getCellEditorValue() {
			// The selected JDBCType becomes the column 1 value that getJDBCNodeParams and validate
			// later cast.
			return component.getSelectedItem();
		}
	}
	
	class ModeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		private JComboBox component = null;

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Same pattern as the type editor, but the choices come from the row's mode model,
			// which setStoredProcedure may restrict to IN.
			component = new JComboBox(JDBCNodeParamPanel.this.model.getMode(row));
			component.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					ModeTableCellEditor.this.stopCellEditing();
				}
			});
			return component;
		}

		public Object getCellEditorValue() {
			return component.getSelectedItem();
		}
	}
	
	class TypeTableCellRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Builds a fresh combo on the row's type model on every paint.
			return new JComboBox(JDBCNodeParamPanel.this.model.getType(row));
		}
	}
	
	class ModeTableCellRenderer implements TableCellRenderer {
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			return new JComboBox(JDBCNodeParamPanel.this.model.getMode(row));
		}
	}
	
	class ValueTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		private PrefillCombo paramTF = null;

		public ValueTableCellEditor() {
			// The test case's state variable names, sorted, are the choices offered in the value
			// combo.
			ParameterList pl = testCaseInfo.getAllStateVariables();
			String[] keys = pl.getKeyArray();
			Arrays.sort(keys);
			paramTF = new PrefillCombo("lisa.prefill.jdbc.paramValue", System.getProperties(), keys, LisaPrefs.getLisaPrefsObj(), true, null);
			// Leaves room for ten entries beyond the variable names.
			paramTF.setMaxItems(keys.length + 10);
			paramTF.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					// Picking an item ends the edit at once.
					ValueTableCellEditor.this.stopCellEditing();
				}
			});
			addCellEditorListener(new CellEditorListener() {
				@Override
				public void editingCanceled(ChangeEvent arg0) {
				}
				@Override
				public void editingStopped(ChangeEvent arg0) {
					// Each committed edit asks the PrefillCombo to save its current entry;
					// cancelled edits do not.
					ValueTableCellEditor.this.paramTF.saveCurrentEntry();
				}
			});
		}
		
		public PrefillCombo getPrefillCombo() {
			return paramTF;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// The cell value is cast to String, so column 3 must hold strings, as addRow's empty
			// value does.
			paramTF.setText((String) value);
			paramTF.setEditable(true);
			return paramTF.getComponent();
		}

		public Object getCellEditorValue() {
			// The typed or chosen text becomes the new column 3 value.
			return paramTF.getText();
		}
	}

	class ValueTableCellRenderer implements TableCellRenderer {
		private PrefillCombo paramTF = null;

		public ValueTableCellRenderer() {
			ParameterList pl = testCaseInfo.getAllStateVariables();
			String[] keys = pl.getKeyArray();
			Arrays.sort(keys);
			paramTF = new PrefillCombo("lisa.prefill.jdbc.paramValue", System.getProperties(), keys, LisaPrefs.getLisaPrefsObj(), true, null);
		}
		
		/**
		 * One PrefillCombo is reused for every cell this renderer paints, only its text changing.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			paramTF.setText((String) value);
			return paramTF.getComponent();
		}
	}
}
