package com.obvelor.lisa.gui;

import com.obvelor.lisa.test.TestEvent;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Wraps the cell renderers of an event table so each row is written in the colour of its event:
 * failures in red, warnings in orange, passed tests and normal ends in green.  The event is told by
 * the name in the model's event name column.
 */
public class EventColorCellRenderer implements TableCellRenderer {

    /**
     * JTable looks renderers up by column class and then its superclasses, so columns of other
     * classes end up with the wrapped Object renderer.
     */
    private static final Class<?>[] TYPES = { Object.class, String.class, Number.class, Integer.class, Long.class,
            Boolean.class, Date.class, Icon.class };

    private static final Color FAILURE_COLOR = new Color(0xCC, 0x00, 0x00);
    private static final Color WARNING_COLOR = new Color(0xCC, 0x66, 0x00);
    private static final Color SUCCESS_COLOR = new Color(0x00, 0x80, 0x00);

    /** event name (localized and plain) to its colour */
    private static final Map<String, Color> EVENT_COLORS = new HashMap<String, Color>();

    static {
        int[] failures = { TestEvent.EVENT_ABEND, TestEvent.EVENT_ERROR, TestEvent.EVENT_TESTDEFERROR, TestEvent.EVENT_TESTRUNERROR,
                TestEvent.EVENT_SUITE_TESTFAILED, TestEvent.EVENT_SUITE_TESTFAILED_AND_COMPLETE, TestEvent.EVENT_ABORT,
                TestEvent.EVENT_SUITE_TESTABORTED, TestEvent.EVENT_SUITE_TESTABORTED_AND_COMPLETE };
        int[] warnings = { TestEvent.EVENT_WARNING, TestEvent.EVENT_METRICALERT, TestEvent.EVENT_VSE_NO_TRANS_MATCH,
                TestEvent.EVENT_SUITE_SKIPPED, TestEvent.EVENT_SUITE_TESTNOTSTAGED, TestEvent.EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE };
        int[] successes = { TestEvent.EVENT_NORMALEND, TestEvent.EVENT_SUITE_TESTPASSED, TestEvent.EVENT_SUITE_TESTPASSED_AND_COMPLETE };
        put(failures, FAILURE_COLOR);
        put(warnings, WARNING_COLOR);
        put(successes, SUCCESS_COLOR);
    }

    private static void put(int[] events, Color color) {
        for (int event : events) {
            // An event without an entry in a name table is skipped for that table.
            if (event < TestEvent.eventNames.length) {
                // Both the localized and the plain name are mapped, since the column may show
                // either.
                EVENT_COLORS.put(TestEvent.eventNames[event], color);
            }
            if (event < TestEvent.eventNamesNonNls.length) {
                EVENT_COLORS.put(TestEvent.eventNamesNonNls[event], color);
            }
        }
    }

    private final TableCellRenderer delegate;
    private final int eventNameColumn;

    public EventColorCellRenderer(TableCellRenderer delegate, int eventNameColumn) {
        this.delegate = delegate;
        this.eventNameColumn = eventNameColumn;
    }

    /**
     * Wraps the table's default renderers.
     *
     * @param model the event model, an {@link ILisaEventTableModel} (the table may show it through
     *        a sorting model); other models are left uncoloured
     * @param table the table
     */
    public static void installInTable(TableModel model, JTable table) {
        if (!(model instanceof ILisaEventTableModel)) {
            return;
        }
        int eventNameColumn = ((ILisaEventTableModel) model).getEventNameColumn();
        for (Class<?> type : TYPES) {
            TableCellRenderer renderer = table.getDefaultRenderer(type);
            // Already-wrapped renderers are skipped, so installing twice does not wrap twice.
            if (renderer != null && !(renderer instanceof EventColorCellRenderer)) {
                table.setDefaultRenderer(type, new EventColorCellRenderer(renderer, eventNameColumn));
            }
        }
        table.repaint();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        Component c = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Selected rows keep the selection colour set by the delegate.
        if (!isSelected) {
            Color color = getEventColor(table, row);
            // The delegate's component is reused for other rows, so uncoloured rows are reset to
            // the table's foreground.
            c.setForeground(color != null ? color : table.getForeground());
        }
        return c;
    }

    private Color getEventColor(JTable table, int row) {
        // the table's own model may sort; its event name column is read at the view row
        int nameColumn = eventNameColumn;
        // Any out-of-range row or column gives no colour, not an exception.
        if (nameColumn < 0 || row < 0 || row >= table.getModel().getRowCount() || nameColumn >= table.getModel().getColumnCount()) {
            return null;
        }
        // With a RowSorter, the view row is converted to the model row before reading.
        int modelRow = table.getRowSorter() == null ? row : table.convertRowIndexToModel(row);
        Object name = table.getModel().getValueAt(modelRow, nameColumn);
        return name == null ? null : EVENT_COLORS.get(name.toString());
    }
}
