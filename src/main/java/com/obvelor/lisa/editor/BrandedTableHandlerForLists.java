/*
 * Abstract base for table handlers whose rows live in a plain List shown through a
 * DefaultTableModel. Deleting and moving a row change the list and then fire a full data-changed
 * event on the model. The JTable variants then reselect a clamped row so the selection follows the
 * deleted or moved item. Double-clicks do nothing here.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.dynexec.BrandedTableHandler;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public abstract class BrandedTableHandlerForLists implements BrandedTableHandler{
  
  
  private DefaultTableModel model;
  private List rows;
  
  
  public BrandedTableHandlerForLists(DefaultTableModel model, List rows){
    this.model = model;
    this.rows = rows;
  }

  
  public void setModel(DefaultTableModel model){
    this.model = model;
  }
  
  public void setList(List l){
    rows = l;
  }
  
  
  
  /**
   * Clamps row into the model's range, so callers may pass one past either end and get the first
   * or last row.
   */
  private void setCurRowInView(JTable t, int row){
    if (row < 0)
      row = 0;
    if (row > model.getRowCount() - 1)
      row = model.getRowCount()-1;
    
    t.setEditingRow(row);
    t.setRowSelectionInterval(row, row); // to scroll if needed
  }
  
  
  public void delRow(JTable curOfThisView){
    int row = curOfThisView.getSelectedRow();
    // For example, deleting the last of three rows leaves a count of 2 equal to row, so the
    // following step reselects row 1.
    if (row > -1)
      delRow(row);
    // row = index of last so ...
    if (row == model.getRowCount())
      row--;
    // With nothing selected, row stays -1 and the selection is left alone.
    if (row < 0)
      return;
    
    setCurRowInView(curOfThisView, row);
  }
  
  
  public void delRow(int row){
    rows.remove(row);
    model.fireTableDataChanged();
  }
  
  
  public void moveRowUp(JTable curOfThisView){
    int row = curOfThisView.getSelectedRow();
    moveRowUp(row);
    setCurRowInView(curOfThisView, row-1);
  }
  
  
  public void moveRowUp(int row){
    // Row 0 and no selection (-1) are ignored; the JTable caller then asks for row -1, which
    // clamps back to 0.
    if (row != -1 && row != 0){
      Object o = rows.get(row);
      rows.remove(row);
      rows.add(row-1, o);
      model.fireTableDataChanged();
    }
  }
  
  
  public void moveRowDown(JTable curOfThisView){
    int row = curOfThisView.getSelectedRow();
    moveRowDown(row);
    setCurRowInView(curOfThisView, row+1);
  }
  
  
  public void moveRowDown(int row){
    // The last row and no selection are ignored; for the last row the JTable caller asks for one
    // past the end, which clamps back to the last row.
    if (row != -1 && row != rows.size()-1){
      Object o = rows.get(row);
      rows.remove(row);
      rows.add(row+1, o);
      model.fireTableDataChanged();
    }
  }
  
  
  public void dblClick(JTable onTable, int row, int col){}
  
  

  
}
