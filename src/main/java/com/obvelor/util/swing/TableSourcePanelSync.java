/*
 * Keeps a text view in step with a table's selection. The private constructor registers the object
 * on the table's selection model. Each settled selection change then copies the chosen row's cell
 * in the given model column, as text, into whichever view was supplied.
 */
package com.obvelor.util.swing;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import com.obvelor.util.netbeans.NetBeansEditorPanel;

/**
 * Shows, in a text view, the value of one column of the row selected in a table.
 */
public class TableSourcePanelSync implements ListSelectionListener {

    private final JTable table;
    private final int column;
    private final JTextComponent text;
    private final NetBeansEditorPanel editor;

    /**
     * @param column the model column whose value is shown
     */
    public TableSourcePanelSync(JTable table, int column, JTextComponent text) {
        this(table, column, text, null);
    }

    public TableSourcePanelSync(JTable table, int column, NetBeansEditorPanel editor) {
        this(table, column, null, editor);
    }

    private TableSourcePanelSync(JTable table, int column, JTextComponent text, NetBeansEditorPanel editor) {
        this.table = table;
        this.column = column;
        this.text = text;
        this.editor = editor;
        // Registration happens here, so syncing starts as soon as the object is built and needs no
        // further call.
        table.getSelectionModel().addListSelectionListener(this);
    }

    public void valueChanged(ListSelectionEvent e) {
        // Skips the interim events of a drag or range selection, so the view updates once per
        // settled selection.
        if (e.getValueIsAdjusting())
            return;
        int row = table.getSelectedRow();
        // With no selection, getSelectedRow gives -1, and the view is cleared to empty text, as it
        // is for a null cell.
        String s = "";
        if (row >= 0) {
            // getSelectedRow is a view index, so it is converted to keep the right model row when
            // the table is sorted or filtered; column is used as a model index directly.
            Object v = table.getModel().getValueAt(table.convertRowIndexToModel(row), column);
            s = v == null ? "" : v.toString();
        }
        // The text-component constructor leaves editor null and the editor constructor leaves text
        // null, so this picks the view given; the caret reset shows the start of the value.
        if (text != null) {
            text.setText(s);
            text.setCaretPosition(0);
        } else {
            editor.setText(s);
            editor.setCaretPosition(0);
        }
    }
}
