/*
 * Shows a MIB's value symbols as a read-only Swing table. The constructor copies only the value
 * symbols into a list. Each row indexes that list and shows its name, value and type as strings.
 * getCurrentOf turns the table's selected row back into its symbol. Listeners are not kept, and
 * the list does not change after construction.
 */
package com.obvelor.lisa.stats.snmp;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;

/**
 * simple "flat" table model for MIB symbols
 */
class MibTableModel implements TableModel {
    /**
     * Column indexes handled in getValueAt; their order must match NAMES.
     */
    public static final int NAME = 0;

    public static final int VALUE = 1;

    public static final int TYPE = 2;

    /**
     * The names of the columns
     */
    public static final String[] NAMES = { ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.0"), ModuleLegacy.resources.get("autogen.stats.snmp.MibTableModel.str.0"), ModuleLegacy.resources.get("autogen.stats.jmx.AttributeListTableModel.str.1") }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Holds only MibValueSymbol entries, in the order the MIB's symbol collection iterates.
     */
    private List allSymbols;

    /**
     * ctor
     * 
     * @param mib
     *            the MIB whose value symbols are listed
     */
    @SuppressWarnings("boxing")
    public MibTableModel(Mib mib) {
        Collection all = mib.getAllSymbols();
        // Sized to all symbols as an upper bound, since non-value symbols are skipped below.
        allSymbols = new ArrayList(all.size());
        Iterator it = all.iterator();
        while (it.hasNext()) {
            MibSymbol ms = (MibSymbol) it.next();
            // Keeping only value symbols lets getValueAt and getCurrentOf cast every element
            // without checking.
            if (ms instanceof MibValueSymbol) {
                allSymbols.add(ms);
            }
        }
    }

    public int getRowCount() {
        return allSymbols.size();
    }

    public int getColumnCount() {
        return NAMES.length;
    }

    public String getColumnName(int column) {
        return NAMES[column];
    }

    @SuppressWarnings("unchecked")
    public Class getColumnClass(int column) {
        return String.class;
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public Object getValueAt(int row, int col) {
        MibValueSymbol ms = (MibValueSymbol) allSymbols.get(row);
        switch (col) {
        case NAME:
            return ms.getName();
        case VALUE:
            return ms.getValue().toString();
        case TYPE:
            return ms.getType().toString();
        // Any column past TYPE falls through and yields null.
        default:
            break;
        }
        return null;
    }

    public void setValueAt(@SuppressWarnings("unused") Object value, @SuppressWarnings("unused") int row, @SuppressWarnings("unused") int col) {
    }

    /**
     * Registration is ignored because the rows never change, so there is nothing to announce.
     */
    public void addTableModelListener(@SuppressWarnings("unused") TableModelListener tableModelListener) {
    }

    public void removeTableModelListener(@SuppressWarnings("unused") TableModelListener tableModelListener) {
    }

    /**
     * Get currently selected MibValueSymbol
     * 
     * @param table
     *            the table
     * @return the MibValueSymbol
     */
    public MibValueSymbol getCurrentOf(JTable table) {
        // getSelectedRow gives -1 when nothing is selected, which maps to null; otherwise the row
        // indexes allSymbols directly.
        int row = table.getSelectedRow();
        if (row < 0) {
            return null;
        }
        return (MibValueSymbol) allSymbols.get(row);
    }
}
