/*
 * Shows a byte array result as a table backed by a ByteArrayTableModel, with a check box that
 * switches the model between byte and character display. Widgets are created lazily on the first
 * display. setResult pushes new bytes into the shared model, and display rebuilds the layout on
 * every call.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.ByteArrayTableModel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ViewBinaryResult extends ViewResultsPanel {
    private byte[] value;

    JTable table;

    private ByteArrayTableModel model = new ByteArrayTableModel();

    private JScrollPane pane;

    private JCheckBox displayAsChars;

    public ViewBinaryResult(ViewResultMasterPanel mp, byte[] value) {
        super(mp);
        this.value = value;
    }

    protected void setup() {
        this.table = new JTable(this.model);
        this.table.setFont(new Font("Monospaced", Font.PLAIN, 14));
        this.table.getTableHeader().setReorderingAllowed(false);
        this.pane = new JScrollPane(this.table);
        this.displayAsChars = new JCheckBox(ModuleCore.resources.get("autogen.gui.ViewBinaryResult.str.0", new String[0]));
        this.displayAsChars.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ViewBinaryResult.this.model.setAsChar(ViewBinaryResult.this.displayAsChars.isSelected());
                // The notification covers every row so that all visible cells redraw in the new
                // mode.
                ViewBinaryResult.this.model.fireTableRowsUpdated(0, ViewBinaryResult.this.model.getRowCount());
            }
        });
    }

    public void setResult(Object value) {
        this.value = (byte[]) value;
        // The table reads from the same model, so a later display shows these bytes without
        // rebuilding the table.
        this.model.setData(this.value);
    }

    public void display() {
        if (this.table == null)
            setup();
        removeAll();
        setLayout(new BorderLayout());
        // Syncs the check box with the model's mode before it is re-added.
        this.displayAsChars.setSelected(this.model.isAsChar());
        add(this.displayAsChars, "North");
        add(this.pane, "Center");
        setBackground(ClientUtils.generalThemeBackground);
    }
}
