package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows a button in every cell of a table column; clicking a cell selects its row and presses
 * the button.
 */
public final class JTableButtonSupport {

    private JTableButtonSupport() {
    }

    /**
     * @param column the model column shown as the button
     * @param evenBackground the background of even rows behind the button
     * @param oddBackground the background of odd rows behind the button
     */
    public static void setTableColumnAsButton(final JButton button, final JTable table, final int column,
            final Color evenBackground, final Color oddBackground) {
        // column is a model index; a column absent from the view is left alone.
        int viewCol = table.convertColumnIndexToView(column);
        if (viewCol < 0)
            return;
        TableColumn tc = table.getColumnModel().getColumn(viewCol);
        tc.setCellRenderer(new TableCellRenderer() {
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                    boolean hasFocus, int row, int col) {
                // One button instance paints every cell, so its background is reset for each row
                // on every call.
                button.setBackground(row % 2 == 0 ? evenBackground : oddBackground);
                return button;
            }
        });
        // Four pixels of room beyond the button. The minimum width is set as well, so the column
        // cannot be squeezed below it.
        int w = button.getPreferredSize().width + 4;
        tc.setPreferredWidth(w);
        tc.setMinWidth(w);
        // Rows are only raised to fit the button, never lowered.
        if (table.getRowHeight() < button.getPreferredSize().height)
            table.setRowHeight(button.getPreferredSize().height);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                // The check uses the model index, so this still works after columns are moved; a
                // disabled button ignores clicks.
                if (row < 0 || col < 0 || table.convertColumnIndexToModel(col) != column || !button.isEnabled())
                    return;
                // The row is selected before the click, so the button's action can read the
                // selection.
                table.getSelectionModel().setSelectionInterval(row, row);
                button.doClick();
            }
        });
    }
}
