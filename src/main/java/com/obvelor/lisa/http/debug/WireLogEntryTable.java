/*
 * Shows wire log entries in one headerless column whose width follows the widest entry seen,
 * tracked overall and per source appender. addMessage feeds updateWidth for each new entry.
 * setSource and clearSource switch the model's filter, reapply the selection intervals the model
 * returns and apply the matching width. resetWidth zeroes all tracking when the log is cleared.
 * Auto resize is off, so long lines scroll horizontally.
 */
package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class WireLogEntryTable extends ITKOJTable {
    private final WireLogEntryTableModel model;
    private int maxWidth = 0;
    /**
     * Per-appender widest entry, next to maxWidth for all entries; both values already include
     * intercell spacing.
     */
    private Map<HttpClientWireLogViewer.LogAppender, Integer> maxWidths = new HashMap<HttpClientWireLogViewer.LogAppender, Integer>();

    public WireLogEntryTable(WireLogEntryTableModel model) {
        super(model);
        this.model = model;
        commonSetup();
    }

    /**
     * The table tracks the viewport width only while it is narrower, so short content fills the
     * view and long content scrolls.
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        return getPreferredSize().width < getParent().getWidth();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        int increment = super.getScrollableUnitIncrement(visibleRect, orientation, direction);
        // Horizontal scrolling moves 16 pixels per unit; vertical keeps the default.
        if (orientation == SwingConstants.HORIZONTAL) {
            increment = 16;
        }
        return increment;
    }

    private void commonSetup() {
        TableColumnModel columnModel = new DefaultTableColumnModel();
        TableColumn dataColumn = new TableColumn(0);
        dataColumn.setHeaderValue(ModuleCore.resources.get("autogen.http.debug.WireLogEntryTable.str.0"));

        columnModel.addColumn(dataColumn);
        setColumnModel(columnModel);
        setTableHeader(null);
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setDefaultRenderer(Object.class, new WireLogTableCellRenderer());
        setAutoscrolls(true);
        setShowGrid(false);
        setRowMargin(0);
        setBackground(Color.white);
        setFillsViewportHeight(true);
    }

    /**
     * The model drops its filter and maps the selected rows to intervals in the unfiltered view,
     * which are reapplied before the width is set to the overall widest.
     */
    public void clearSource() {
        List<WireLogEntryTableModel.SelectionInterval> intervals = model.clearSource(this.getSelectedRows());
        getSelectionModel().clearSelection();
        for (WireLogEntryTableModel.SelectionInterval interval : intervals) {
            getSelectionModel().addSelectionInterval(interval.getStart(), interval.getEnd());
        }
        getColumnModel().getColumn(0).setPreferredWidth(maxWidth + getIntercellSpacing().width);
    }

    public void setSource(HttpClientWireLogViewer.LogAppender source) {
        if (source == null) {
            clearSource();
            return;
        }
        // A source seen for the first time gets width 0 until entries from it are measured.
        List<WireLogEntryTableModel.SelectionInterval> intervals = model.setSource(this.getSelectedRows(), source);
        getSelectionModel().clearSelection();
        for (WireLogEntryTableModel.SelectionInterval interval : intervals) {
            getSelectionModel().addSelectionInterval(interval.getStart(), interval.getEnd());
        }
        if (!maxWidths.containsKey(source)) {
            maxWidths.put(source, 0);
        }

        getColumnModel().getColumn(0).setPreferredWidth(maxWidths.get(source) + getIntercellSpacing().width);
    }

    /**
     * Example: with spacing 1, a 300-pixel entry and a previous widest of 250, both maxima become
     * 301. The column changes only when no filter is set or the filter matches this entry's
     * source.
     */
    public void updateWidth(WireLogEntry logEntry, Dimension preferred) {
        maxWidth = StrictMath.max(maxWidth, preferred.width + getIntercellSpacing().width);
        if (!maxWidths.containsKey(logEntry.getSource())) {
            maxWidths.put(logEntry.getSource(), 0);
        }
        maxWidths.put(logEntry.getSource(), StrictMath.max(maxWidths.get(logEntry.getSource()), preferred.width + getIntercellSpacing().width));

        if (model.getSource() == null) {
            getColumnModel().getColumn(0).setPreferredWidth(maxWidth);
        } else if (model.getSource() == logEntry.getSource()) {
            getColumnModel().getColumn(0).setPreferredWidth(maxWidths.get(model.getSource()));
        }
    }

    /**
     * Keys are kept and their values set to 0; putting existing keys is not a structural change,
     * so iterating entrySet here does not throw.
     */
    public void resetWidth() {
        maxWidth = 0;
        for (Map.Entry<HttpClientWireLogViewer.LogAppender, Integer> integerEntry : maxWidths.entrySet()) {
            maxWidths.put(integerEntry.getKey(), 0);
        }
        getColumnModel().getColumn(0).setPreferredWidth(maxWidth + getIntercellSpacing().width);
    }
}
