/*
 * Swing table model that shows a list of CounterInfo rows in four text columns: machine name,
 * performance category, counter name and instance name. Headers come from the resource bundle, and
 * values are read and written directly on the row objects. addRow appends a CounterInfo built from
 * resource-bundle defaults.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ListListTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.win32.wperfmon.CounterInfo;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JTable;

public class CounterInfoTM extends ListListTableModel {
    /**
     * Static, so every instance shares one header list, filled once at class load. Its order must
     * match the column indices used in getValueAt and setValueAt.
     */
    private static List columns = new LinkedList();

    static {
        columns.add(ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.0"));
        columns.add(ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.1"));
        columns.add(ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.2"));
        columns.add(ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.3"));
    }

    public CounterInfoTM(List rows) {
        super(columns, rows);
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // Every row must be a CounterInfo. Any column index other than 0 to 3 falls through to an
        // empty string.
        CounterInfo ci = (CounterInfo) getRowData().get(rowIndex);
        switch (columnIndex) {
            case 0:
                return StrUtil.safeString(ci.getMachineName());
            case 1:
                return StrUtil.safeString(ci.getPerformanceCategory());
            case 2:
                return StrUtil.safeString(ci.getCounterName());
            case 3:
                return StrUtil.safeString(ci.getInstanceName());
        }
        return "";
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        CounterInfo ci = (CounterInfo) getRowData().get(rowIndex);
        // The value must be a String or the cast fails; column indices outside 0 to 3 change
        // nothing.
        String s = (String) aValue;
        switch (columnIndex) {
            case 0:
                ci.setMachineName(s);
                break;
            case 1:
                ci.setPerformanceCategory(s);
                break;
            case 2:
                ci.setCounterName(s);
                break;
            case 3:
                ci.setInstanceName(s);
        }
    }

    public void addRow(JTable jTable) {
        List l = getRowData();

        CounterInfo ci = new CounterInfo(ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.4"), ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.5"), ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.6"), ModuleLegacy.resources.get("autogen.stats.wperfmon.CounterInfoTM.str.7"));
        // The new row goes at the end of the row list.
        l.add(ci);

        refresh();
    }

    public void dblClick(JTable jTable, int rowIndex, int columnIndex) {
    }
}
