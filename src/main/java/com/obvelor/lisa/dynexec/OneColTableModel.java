package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;

import java.util.List;

import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is an implementation of a TableModel for the Dynamic Test Execution
 * GUI. The TableModel is for a list of received objects, one column
 * wide...
 */
public class OneColTableModel extends ListListTableModel {

  /**
   * Table model with a single column over a list of row objects.
   */
  protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.OneColTableModel");
  public OneColTableModel(){}

  // -------------------------------------------------------------------
  // method: OneColTableModel (ctor)
  // -------------------------------------------------------------------
  
  /**
   *  the column name in column
   *  the data items in rows
   */
  public OneColTableModel(String column, List rows) {
    columns.add(column);
    setRowData(rows);
  } // end OneColTableModel (ctor)


  // -------------------------------------------------------------------
  // method: addRow
  // -------------------------------------------------------------------
  
  /**
   *  the (class-specific) JTable to add the row to
   *  the payload object to place/show as a row
   */
  public void addRow(JTable updateThisView, Object t) {
    addRow(t);
    updateThisView.setEditingRow(getRowCount() - 1);
    updateThisView.setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
  } // end addRow


  // -------------------------------------------------------------------
  // method: addRow
  // -------------------------------------------------------------------
  
  public void addRow(JTable toThisView) {
    // Stop any cell edit before adding an empty row
    BrandedTable.cancelEditMode(toThisView);
    // The new blank row starts as an empty string, not null.
    addRow(toThisView, new String());
  } // end addRow


  // -------------------------------------------------------------------
  // method: addRow
  // -------------------------------------------------------------------
  
  public void addRow(Object t) {
    // A null row becomes an empty string, so rows never hold null from this path.
    if (t == null)
      t = new String();
    rows.add(t);
    fireTableDataChanged();
  } // end addRow


  // -------------------------------------------------------------------
  // method: getValueAt
  // -------------------------------------------------------------------
  
  public Object getValueAt(int row, int col) {
    // Any failure during lookup, such as an index out of range, shows as an empty cell instead of
    // an error.
    try {
      return rows.get(row);
    } catch (Exception ex) {
      return "";
    }
  } // end getValueAt


  // -------------------------------------------------------------------
  // method: setValueAt
  // -------------------------------------------------------------------
  
  public void setValueAt(Object aValue, int row, int col) {
    try {
      // Rows beyond the end are ignored rather than appended.
      if (rows.size() <= row) {
        cat.debug("Ignoring attempt to assign value to non-existent row");
        return;
      }
      rows.set(row, aValue);
      fireTableCellUpdated(row, col);
    } catch (Throwable tw) {
      cat.error(ModuleLegacy.resources.get("dynexec.onecoltm.badsetval", new String[0]), tw);
    }
  } // end setValueAt


  // -------------------------------------------------------------------
  // method: dblClick
  // -------------------------------------------------------------------
  
  public void dblClick(JTable onTable, int row, int col) {
  } // end dblClick

} // end OneColTableModel
