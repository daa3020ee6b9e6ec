/*
 * Table cell editor for Color values: the cell shows a button, clicking it opens a modal color
 * chooser seeded with the cell's color, and confirming writes the picked color straight into the
 * table model at the row and column captured when editing began.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class ColorSelectionEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
    @NonNls
    private static final String EDIT = "edit";
    /**
     * Matched against the dialog's action command to recognize its OK button; the chooser dialog
     * gets no cancel listener, so cancelling leaves color unchanged.
     */
    private static final String OK = ModuleCore.resources.get(
    "autogen.util.cpdlg.ClasspathDlg.str.5");
    private Color color = null;
    private JButton button;
    private JColorChooser picker;
    private JTable table;
    private int row, col;
    private JDialog dialog;

    public ColorSelectionEditor() {
	button = new JButton();
	button.setActionCommand(EDIT);
	button.addActionListener(this);
	picker = new JColorChooser();
	dialog = JColorChooser.createDialog(button, 
	    ModuleCore.resources.get("autogen.editor.ColorSelectionEditor.str.0"), 
	    true, picker, this, null);
    }

    public void actionPerformed(ActionEvent e) {
	if (EDIT.equals(e.getActionCommand())) {
	    button.setBackground(color);
	    picker.setColor(color);
	    // The dialog is modal, so this call blocks; the OK event updates color before editing is
	    // stopped, so getCellEditorValue then returns the new choice.
	    dialog.setVisible(true);
	    fireEditingStopped();
	} else if (OK.equals(e.getActionCommand())) {
	    color = picker.getColor();
	    table.getModel().setValueAt(color, row, col);
	}
    }

    public Object getCellEditorValue() {
	return color;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
	color = (Color) value;
	this.table = table;
	this.row = row;
	this.col = column;
	return button;
    }
}
