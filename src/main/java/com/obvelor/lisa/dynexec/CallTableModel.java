/*
 * Presents a list of Callable entries as a read-only two-column table showing the return type and
 * the signature. Row numbers from a view are translated back to list positions through an optional
 * FilterTableModel and then the SortedTableModel. That sorted model must be supplied with
 * setSortedTableModel before getCall or delRow are used. Deleting and moving rows edits the held
 * list itself, then fires a full data-changed event so views reload.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.smardec.asc.table.SortedTableModel;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CallTableModel extends AbstractTableModel implements BrandedTableHandler {

  protected static Log cat = LogFactory.getLog(CallTableModel.class);

  /**
   * property table names and class types
   */
  @NonNls
  static String[] COL_NAMES = {ModuleLegacy.resources.get("dynexec.calltablemodel.rettype")
    , ModuleLegacy.resources.get("dynexec.calltablemodel.methodfield")};

  /**
   * These indexes follow the order of COL_NAMES and COL_CLASSES.
   */
  final static int RETURN_COL = 0, METHOD_COL = 1;

  /**
   * column classes
   */
  static Class[] COL_CLASSES = {String.class, String.class};

  /**
   * Data
   */
  private List<Callable> calls;

  /**
   * Translates sorted view rows back to list positions. It stays null until setSortedTableModel is
   * called, and getCall dereferences it for every row in range.
   */
  private SortedTableModel sortedTableModel;

  public CallTableModel(List<Callable> paramList) {
    // The list is kept as passed in, so row edits here change the caller's list.
    calls = paramList;
  }

  public void setCalls(List<Callable> c) {
    calls = c;
    refresh();
  }

  public void setSortedTableModel(SortedTableModel stm) {
    this.sortedTableModel = stm;
  }

  public List getCalls() {
    return calls;
  }

  public void refresh() {
    fireTableDataChanged();
  }

  public Callable getCallForSelectedRow(JTable curOfThisView) {
    return getCall(curOfThisView, curOfThisView.getSelectedRow());
  }

  public Callable getCall(JTable curOfThisView, int rowIndex) {
    // The row is checked against the list size, and an index outside 0 to size-1 returns null; a
    // selected row of -1 therefore gives null.
    if (rowIndex < 0 || rowIndex > calls.size() - 1) {
      return null;
    }
    TableModel tableModel = curOfThisView.getModel();
    int realRowIndex;
    // A filtered view maps its row through the filter first and then through the sort. For
    // example, view row 2 becomes filtered row 5, then sorted position 1, which returns
    // calls.get(1).
    if (tableModel instanceof FilterTableModel) {
      FilterTableModel filterTableModel = (FilterTableModel) tableModel;
      realRowIndex = sortedTableModel.getRealRowIndex(filterTableModel.mapLogicalToReal(rowIndex));
    } else {
      realRowIndex = sortedTableModel.getRealRowIndex(rowIndex);
    }
    return calls.get(realRowIndex);
  }


  /*
       * ===================================================================
       *
       * Standard Table Stuff
       *
       * ===================================================================
       */

  public int getRowCount() {
    return calls.size();
  }

  public int getColumnCount() {
    return COL_NAMES.length;
  }

  public Class getColumnClass(int col) {
    return COL_CLASSES[col];
  }

  public boolean isCellEditable(int row, int col) {
    return false;
  }

  public String getColumnName(int col) {
    return COL_NAMES[col];
  }

  public Object getValueAt(int row, int col) {
    try {
      // The row is used directly as a position in the list here.
      Callable cm = calls.get(row);
      switch (col) {
        case RETURN_COL:
          return JavaDocUtils.getNiceClassName(cm.getReturnClass());
        case METHOD_COL:
          // Constructors show their short display string. Other calls have their leading return
          // type removed, since the return column already shows it.
          if (cm instanceof Ctor)
            return ((Ctor) cm).toShortDisplayString();
          else if (cm instanceof StaticCtor)
            return ((StaticCtor) cm).toShortDisplayString();
          else
            return noReturnOf(cm.toDisplayString());
      }
      // Reached only for a column number other than the two defined.
      return ModuleLegacy.resources.get("dynexec.calltablemodel.naMsg");
    } catch (Exception ex) {
      cat.info(ModuleLegacy.resources.get("dynexec.calltablemodel.badgetparamvalue"), ex);
      return "";
    }
  }

  private String noReturnOf(String fullSig) {
    fullSig = StrUtil.safeString(fullSig);
    // The text after the first space is kept, so "int size()" becomes "size()"; a string without a
    // space is returned unchanged.
    int space = fullSig.indexOf(' ');
    if (space == -1 || space == fullSig.length())
      return fullSig;
    else {
      fullSig = fullSig.substring(space + 1);
      return fullSig;
    }
  }

  public void setValueAt(Object value, int row, int col) {
    // do nothing as not editable yet
  }

  private void setCurRowInView(JTable t, int row) {
    // Clamps the row into the table, so a request for row -1 selects row 0.
    if (row < 0) row = 0;
    if (row > getRowCount() - 1) row = getRowCount() - 1;

    t.setEditingRow(row);
    t.setRowSelectionInterval(row, row);
  }

  public void delRow(JTable curOfThisView) {
    int row = curOfThisView.getSelectedRow();
    // The view row is turned into its Callable and then into a list position with indexOf, so the
    // removed element is the one shown even when the view is sorted or filtered.
    if (row > -1)
      delRow(calls.indexOf(getCall(curOfThisView, row)));
    // Deleting the last row moves the selection up one: with 5 rows, deleting row 4 leaves 4 rows
    // and selects row 3.
    if (row == getRowCount())
      row--;
    // This returns early when no row was selected, or when the table was emptied by deleting its
    // only row.
    if (row < 0)
      return;
    setCurRowInView(curOfThisView, row);
  }

  public void delRow(int row) {
    calls.remove(row);
    this.fireTableDataChanged();
  }

  /*
       * ===================================================================
       * Table oriented ordering manipulation
       * ===================================================================
       */

  public void addRow(JTable onThisTable) {
    // empty
  }

  public void moveRowUp(JTable curOfThisView) {
    int row = curOfThisView.getSelectedRow();
    // Unlike delRow, the view row is passed straight through as a list position.
    moveRowUp(row);
    // When row 0 did not move, the requested row -1 is clamped back to 0, so the selection stays
    // on the first row.
    setCurRowInView(curOfThisView, row - 1);
  }

  public void moveRowUp(int row) {
    // No selection or the first row: nothing moves and no event fires.
    if (row == -1 || row == 0)
      return;
    Callable c = calls.get(row);
    calls.remove(row);
    // Removing the element and reinserting it one position earlier swaps it with the element
    // above.
    calls.add(row - 1, c);
    this.fireTableDataChanged();
  }

  public void moveRowDown(JTable curOfThisView) {
    int row = curOfThisView.getSelectedRow();
    moveRowDown(row);
    setCurRowInView(curOfThisView, row + 1);
  }

  public void moveRowDown(int row) {
    // No selection or the last row: nothing moves and no event fires.
    if (row == -1 || row == (calls.size() - 1))
      return;

    Callable c = calls.get(row);
    calls.remove(row);
    calls.add(row + 1, c);
    this.fireTableDataChanged();
  }

  public void dblClick(JTable onTable, int row, int col) {
    // empty
  }

}
