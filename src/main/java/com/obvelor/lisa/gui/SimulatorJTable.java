package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.controls.ITKOJTable;

import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableModel;

/**
 * Three-column table of simulators where only the third column, the change column, can be edited.
 */
class SimulatorJTable extends ITKOJTable {
   TestRunSimPanel parent;
   DefaultTableModel dtm;
   public static final String[] cols;

   public SimulatorJTable(TestRunSimPanel panel) {
      super(new DefaultTableModel(new Object[0][0], cols));
      this.parent = panel;
      this.dtm = (DefaultTableModel)this.getModel();
   }

   /**
    * Each element of sims must itself be an Object[] row in column order. The table is cleared
    * first, so null leaves it empty.
    */
   public void refresh(Object[] sims, CellEditorListener cel) {
      this.dtm.setRowCount(0);
      if (sims == null) {
         return;
      } else {
         for(int i = 0; i < sims.length; ++i) {
            this.dtm.addRow((Object[])sims[i]);
            // The listener is added to the editor for every row on each refresh; any earlier
            // registration is removed first, so a shared editor holds it only once.
            this.getCellEditor(i, 2).removeCellEditorListener(cel);
            this.getCellEditor(i, 2).addCellEditorListener(cel);
         }

         this.dtm.fireTableDataChanged();
      }
   }

   public boolean isCellEditable(int row, int col) {
      return col == 2;
   }

   static {
      cols = new String[]{ModuleLegacy.resources.get("trsim.name.col"), ModuleLegacy.resources.get("trsim.cinstances.col"), ModuleLegacy.resources.get("trsim.change.col")};
   }
}
