/*
 * Colours each row by comparing the row's key against two parameter maps. setOldParams and
 * setNewParams replace those maps, and a null becomes an empty map. getTableCellRendererComponent
 * reads the key from the model's key column and checks it against both maps. It then picks the
 * foreground colour and the font for every cell of that row.
 */
package com.obvelor.lisa.editor;

import com.obvelor.util.ParametersTableModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Collections;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Marks the properties a step changed: rows whose key is new are shown in green, rows whose value
 * differs from the old state in blue and bold.  The old and new states are set by the watch
 * window after each step.
 */
class CustomTableCellRenderer extends DefaultTableCellRenderer {

    private static final long serialVersionUID = 1L;
    private static final Color ADDED_COLOR = new Color(0x00, 0x80, 0x00);
    private static final Color CHANGED_COLOR = new Color(0x00, 0x00, 0xC0);

    /**
     * Empty until set, so every row renders in the table's own colour and font.
     */
    private Map<?, ?> oldParams = Collections.emptyMap();
    private Map<?, ?> newParams = Collections.emptyMap();

    public void setOldParams(Map<?, ?> oldParams) {
        this.oldParams = oldParams == null ? Collections.emptyMap() : oldParams;
    }

    public void setNewParams(Map<?, ?> newParams) {
        this.newParams = newParams == null ? Collections.emptyMap() : newParams;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Object key = getKey(table, row);
        Color color = null;
        boolean bold = false;
        // A key that is only in the old map stays plain, and so does a key whose value is equal in
        // both maps. Example: old {a=1} and new {a=2, b=3} make row a blue and bold and row b
        // green.
        if (key != null && newParams.containsKey(key)) {
            if (!oldParams.containsKey(key)) {
                color = ADDED_COLOR;
            } else if (!equal(oldParams.get(key), newParams.get(key))) {
                color = CHANGED_COLOR;
                bold = true;
            }
        }
        // Selected rows keep the selection foreground the superclass set. The font is still reset
        // on each call because the one renderer component is reused for every cell.
        if (!isSelected) {
            c.setForeground(color != null ? color : table.getForeground());
        }
        c.setFont(bold ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
        return c;
    }

    private static Object getKey(JTable table, int row) {
        TableModel model = table.getModel();
        // A ParametersTableModel says which column holds the key, and any other model uses column
        // 0. An out-of-range row or column gives a null key, which leaves the row plain.
        int keyColumn = model instanceof ParametersTableModel ? ((ParametersTableModel) model).getKeyColId() : 0;
        if (row < 0 || row >= model.getRowCount() || keyColumn < 0 || keyColumn >= model.getColumnCount()) {
            return null;
        }
        return model.getValueAt(row, keyColumn);
    }

    private static boolean equal(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        // Values compare by their string form, so Integer 1 and String "1" count as equal, and
        // null only equals null.
        return b != null && String.valueOf(a).equals(String.valueOf(b));
    }
}
