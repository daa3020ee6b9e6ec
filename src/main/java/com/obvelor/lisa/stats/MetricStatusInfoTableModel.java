/*
 * Presents the cache's MetricStatusInfo list as a four-column Swing table of graph color, name,
 * scale and current value. It keeps no rows of its own; every method asks MetricsInfoCache for the
 * list again, so row order and count follow that list. Edits to the name and scale columns go
 * straight to the MetricStatusInfo or its MetricCollector and are reported through the optional
 * callback, as are added rows and the auto-scale changes found by refreshValues. Most failures are
 * logged rather than thrown.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetricStatusInfoTableModel extends AbstractTableModel {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricStatusInfoTableModel");

    /**
     * Fallback formatter for the value column when a collector has no preferred one. It is shared
     * by all instances, so getValueAt formats while holding a lock on it.
     */
    private static final NumberFormat INTEGER_FORMAT = NumberFormat.getNumberInstance();
    
    static {
        INTEGER_FORMAT.setParseIntegerOnly(true);
        INTEGER_FORMAT.setMaximumFractionDigits(0);
    }

    public static final int COLOR_COL = 0;
    public static final int NAME_COL = 1;
    public static final int SCALE_COL = 2;
    public static final int VALUE_COL = 3;
    public static final int COLUMN_COUNT = 4;
    /**
     * Header order must match the column index constants above.
     */
    private static final String[] columns = {
        ModuleLegacy.resources.get("stats.msitblmodel.graphcolMsg"),
        ModuleLegacy.resources.get("stats.msitblmodel.namecolMsg"),
        ModuleLegacy.resources.get("stats.msitblmodel.scalecolMsg"),
        ModuleLegacy.resources.get("stats.msitblmodel.cvalcolMsg")
    };
    private MetricsPanel mp;
    MetricsInfoCache mic = null;
    /**
     * Optional; while it is null, edits, additions and scale changes still apply but nobody is
     * notified.
     */
    MSITableModelCallback callback = null;

    public MetricStatusInfoTableModel(MetricsPanel mp, MetricsInfoCache mic) {
        this.mp = mp;
        this.mic = mic;
    }

    public void setMSITableModelCallback(MSITableModelCallback callback) {
        this.callback = callback;
    }

    public List getMetricStatusInfoList() throws RemoteException {
        return mic.getMSIList();
    }

    public void refresh() {
        fireTableDataChanged();
    }

    /**
     * Asks the table to repaint the value and scale cells of each row, then reports rows whose
     * current scale differs from the previous one. getLastCurrentScale may first compute an
     * auto-scale if its value is still zero. For example, with a previous scale of 1.0 and a
     * current one of 0.1, graphChanged fires once and the reset makes both 0.1, so the next pass
     * stays quiet. With no callback, nothing is reset.
     */
    public void refreshValues() throws RemoteException {
        List msiList = mic.getMSIList();
        if(msiList != null) {
            int sz = msiList.size();
            for(int i = 0; i < sz; i++) {
                fireTableCellUpdated(i, VALUE_COL);
                fireTableCellUpdated(i, SCALE_COL);
                //for detecting changes
                MetricStatusInfo msi = (MetricStatusInfo) msiList.get(i);
                if(msi.getLastCurrentScale() != msi.getLastLastCurrentScale()) {
                    if(callback != null) {
                        callback.graphChanged(msi);
                        msi.resetLastLastCurrentScale();
                    }
                }
            }
        }
    }

    public MetricStatusInfo getCurrentMSI(JTable curOfThisView) throws RemoteException {
        int row = -1;
        row = curOfThisView.getSelectedRow();
        return getCurrentMSI(row);
    }

    public MetricStatusInfo getCurrentMSI(int atThisRow) throws RemoteException {
        // A negative row, such as -1 from a table with no selection, gives null. A row past the
        // end of the list is not checked here, so the list's get throws.
        if(atThisRow < 0) return null;
        return mic.getMSIList().get(atThisRow);
    }

    public int getRowCount() {
        try {
            // Any failure while reading the list, including a null list, shows zero rows.
            return mic.getMSIList().size();
        } catch (Exception ex) {
        }
        return 0;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public void addRow(JTable updateThisView, MetricStatusInfo msi) {
        addRow(msi);
        updateThisView.setEditingRow(getRowCount());
        // Selects the last row, which is the new one only when addRow actually appended it.
        updateThisView.setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
    }

    public void addRow() {
        addRow(null);
    }

    public void addRow(MetricStatusInfo msi) {
        if(msi == null) return;
        try {
            List msiList = mic.getMSIList();
            // Duplicates are judged by MetricStatusInfo.equals, which compares the collectors'
            // help strings. A duplicate is not appended, but the table still refreshes and
            // rowAdded still fires.
            if(!msiList.contains(msi)) {
                msiList.add(msi);
            }
            fireTableDataChanged();
            if(callback != null) {
                callback.rowAdded(msi);
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.msitblmodel.badadd"), ex);
        }
    }

    public Object getValueAt(int row, int col) {
        Object data = null;
        try {
            // first column contains a Color object representing the color of the metric's graph
            MetricStatusInfo msi = mic.getMSIList().get(row);
            switch(col) {
                case SCALE_COL:
                    if(msi.getMetricCollector() != null) {
                        String s = msi.getMetricCollector().getTableVisibleScale();
                        if(s.equals(MetricCollector.AUTO_SCALE_STRING)) {
                            // In auto mode the computed factor is appended, so a factor of 0.1
                            // shows the auto text followed by " (0.1)".
                            s += " (" + msi.getLastCurrentScale() + ")";
                        }
                        data = s;
                    }
                    break;
                case COLOR_COL:
                    data = getMetricColor(row);
                    break;
                case NAME_COL:
                    data = msi.getName();
                    break;
                case VALUE_COL:
                    NumberFormat formatter = INTEGER_FORMAT;
                    // With no collector, the value cell stays null and is shown as an empty
                    // string.
                    if(msi.getMetricCollector() != null) {
                        NumberFormat preferredFormatter = msi.getMetricCollector().getPreferredFormatter();
                        if(preferredFormatter != null) {
                            formatter = preferredFormatter;
                        }
                        if(msi.getLastValue() != null) {
                            synchronized(formatter){
                                data = formatter.format(msi.getLastValue());
                            }
                        } else {
                            data = ModuleLegacy.resources.get("autogen.stats.MetricStatusInfoTableModel.str.0");
                        }
                    }

                    break;
            }
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.msitblmodel.badread"), ex);
            data = "";
        }
        if(data == null) data = "";
        return data;
    }


    public void setValueAt(Object aValue, int row, int col) {
        try {
            MetricStatusInfo msi = mic.getMSIList().get(row);
            switch(col) {
                case NAME_COL:
                    String oldName = msi.getName();
                    // A null aValue throws here and is logged by the outer catch, leaving the name
                    // unchanged.
                    msi.setName(aValue.toString());
                    if(callback != null) {
                        callback.nameChanged(msi, oldName, aValue.toString());
                    }
                    break;
                case SCALE_COL:
                    try {
                        double oldScale = msi.getMetricCollector().getScale();
                        String sv = aValue.toString();
                        // If setScale rejects the string, the failure is logged at info level and
                        // scaleChanged is not sent.
                        msi.getMetricCollector().setScale(sv);
                        if(callback != null) {
                            callback.scaleChanged(msi, oldScale, msi.getMetricCollector().getScale());
                        }
                    } catch (Exception ex) {
                        cat.info("Error setting new scale, old one kept");
                    }
                    break;
            }
        } catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("stats.msitblmodel.badsetval"), tw);
        }
    }

    private Color getMetricColor(int row) {
        MetricStatusInfo msi = mic.getMSIList().get(row);
        // Only graphing metrics that have a graphs panel get a color. Otherwise this returns null,
        // which getValueAt turns into an empty string.
        if(msi.isGraphing() && mp != null) {
            GraphsPanel gp = mp.getGraphsPanel();
            if(gp != null) return gp.getColorOf(msi);
        }
        return null;
    }

    public Class getColumnClass(int col) {
        if(col == COLOR_COL) {
            return java.awt.Color.class;
        }
        return java.lang.String.class;
    }

    public boolean isCellEditable(int row, int col) {
        switch(col) {
            case NAME_COL:
                return true;
            case COLOR_COL:
                return false;
            case SCALE_COL:
                return true;
            case VALUE_COL:
                return false;
            default:
                return false;
        }
    }

    public String getColumnName(int col) {
        return columns[col];
    }
}
