package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import com.obvelor.lisa.editor.ColorSelectionRenderer;
import com.smardec.asc.quick.QuickSearch;
import com.smardec.asc.table.SortedTableModel;

/**
 * The table used by the editors: rows fill the viewport height, and the column sizing and
 * renderers the editors share (a Color cell shows as a swatch).
 */
public class ITKOJTable extends JTable {

    /** Marks encrypted columns (a blank placeholder image). */
    public static final Icon LOCK_ICON = new ImageIcon(new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB));

    /**
     * Pixels added to every width resizeColumnWidth computes: a widest cell of 100 gives 108.
     */
    private static final int COLUMN_MARGIN = 8;

    private QuickSearch quickSearch;

    /**
     * How resizeColumnWidth measures a column: its widest cell, or the average cell width.
     */
    public enum TableColumnWidthType {
        MAX, AVE
    }

    public ITKOJTable() {
        init();
    }

    public ITKOJTable(TableModel model) {
        super(model);
        init();
    }

    public ITKOJTable(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
        init();
    }

    /**
     * Shared by every constructor, and runs after the superclass has built the header and model.
     */
    private void init() {
        // The table stretches to the viewport height, so clicks below the last row still land on
        // the table.
        setFillsViewportHeight(true);
        // Only classes without a more specific default renderer fall back to this one; Number,
        // Boolean and the like keep JTable's.
        setDefaultRenderer(Object.class, new DefaultTableCellRenderer());
        setDefaultRenderer(Color.class, new ColorSelectionRenderer());
        quickSearch = new QuickSearch(this);
        // The header may have been set to null; then no header menu is wired.
        if (getTableHeader() != null) {
            // Both press and release are handled because platforms differ on which of them is the
            // popup trigger.
            getTableHeader().addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    showHeaderMenu(e);
                }

                public void mouseReleased(MouseEvent e) {
                    showHeaderMenu(e);
                }
            });
        }
    }

    private void showHeaderMenu(MouseEvent e) {
        if (!e.isPopupTrigger())
            return;
        JPopupMenu pop = buildTableHeaderRightClickMenu(e);
        // A null or empty menu from a subclass is not shown.
        if (pop != null && pop.getComponentCount() > 0)
            pop.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * The menu shown on a right click in the header: sizing the clicked column, or every
     * column, to its content. Subclasses may add items.
     */
    protected JPopupMenu buildTableHeaderRightClickMenu(MouseEvent e) {
        JPopupMenu pop = new JPopupMenu();
        // This is a view index, and -1 past the last column; the single-column item is then
        // disabled.
        final int col = columnAtPoint(e.getPoint());
        JMenuItem fit = new JMenuItem("Size Column to Fit");
        fit.setEnabled(col >= 0);
        fit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                resizeColumnWidth(ITKOJTable.this, getColumnModel().getColumn(col), TableColumnWidthType.MAX);
            }
        });
        pop.add(fit);
        JMenuItem all = new JMenuItem("Size All Columns to Fit");
        all.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                for (int i = 0; i < getColumnCount(); i++)
                    resizeColumnWidth(ITKOJTable.this, getColumnModel().getColumn(i), TableColumnWidthType.MAX);
            }
        });
        pop.add(all);
        return pop;
    }

    /**
     * The type-ahead search that selects the row whose text starts with what the user types.
     */
    public QuickSearch getQuickSearch() {
        return quickSearch;
    }

    /**
     * The model beneath a sorting wrapper, or the model itself.
     */
    public static TableModel getUnwrappedModel(TableModel model) {
        // Loops so that nested sorting wrappers are all peeled off.
        while (model instanceof SortedTableModel)
            model = ((SortedTableModel) model).getModel();
        return model;
    }

    public static void resizeColumnWidth(JTable table, TableColumn column, TableColumnWidthType type) {
        resizeColumnWidth(table, column, type, Integer.MAX_VALUE);
    }

    /**
     * Sets the column's preferred width from its header and cells, measured by type, up to the limit.
     */
    public static void resizeColumnWidth(JTable table, TableColumn column, TableColumnWidthType type, int limit) {
        // Renderers take view indexes, so the column's model index is mapped back to the view.
        int col = table.convertColumnIndexToView(column.getModelIndex());
        TableCellRenderer hr = column.getHeaderRenderer();
        if (hr == null && table.getTableHeader() != null)
            hr = table.getTableHeader().getDefaultRenderer();
        // Row -1 marks a header cell, the way JTableHeader calls its renderers.
        int header = hr == null ? 0
                : hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
        int rows = table.getRowCount();
        // A long, so the sum over many rows cannot overflow before the division.
        long total = 0;
        int max = 0;
        for (int row = 0; row < rows; row++) {
            Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
            int w = c.getPreferredSize().width;
            total += w;
            max = Math.max(max, w);
        }
        // AVE on an empty table gives 0 rather than dividing by zero. For cells of 40, 60 and 110,
        // AVE gives 70 and MAX gives 110.
        int cells = type == TableColumnWidthType.AVE ? (rows == 0 ? 0 : (int) (total / rows)) : max;
        // With a header of 50 and cells of 110 the width is 118; a limit of 100 caps it at 100,
        // margin included.
        int width = Math.min(Math.max(header, cells) + COLUMN_MARGIN, limit);
        column.setPreferredWidth(width);
    }

    /**
     * The default cell renderer; long values show whole in the tooltip.
     */
    public static class DefaultTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String s = value == null ? null : value.toString();
            // Empty text gives null, so no empty tooltip appears.
            setToolTipText(s == null || s.length() == 0 ? null : s);
            return this;
        }
    }

    /**
     * Shows an encrypted value as asterisks.
     */
    public static class EncryptedRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // One asterisk per character shows the length but not the content; null shows nothing.
            String s = value == null ? "" : value.toString();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++)
                sb.append('*');
            setText(sb.toString());
            // Clears the tooltip the parent set from the plain value.
            setToolTipText(null);
            return this;
        }
    }

    /**
     * The header of an encrypted column: the table's header look with the lock icon.
     */
    public static class EncryptedHeaderRenderer implements TableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            TableCellRenderer r = table.getTableHeader().getDefaultRenderer();
            Component c = r.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Only a JLabel can take the icon; any other component comes back unchanged.
            if (c instanceof JLabel)
                ((JLabel) c).setIcon(LOCK_ICON);
            return c;
        }
    }
}
