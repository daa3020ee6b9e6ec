package com.obvelor.lisa.dynexec;

import com.obvelor.util.IFilterTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

//----------------------------------------------------------------------
/** a table model that hides the rows of the wrapped model not matching the find text
 */
public final class FilterTableModel extends AbstractTableModel
   implements TableModelListener, Runnable, IFilterTableModel
{
   private ITKOJTable    table;
   private TableModel    model;
   private String        find           = null; // the findString, null if none
   private String        compare;              // the lowercased find

   /**
    * Keys are kept sorted by the TreeMap, so determineLogicalRow can walk real rows in ascending
    * order. This map and logicalToReal must always hold the same pairs, one inverted; every add or
    * remove updates both.
    */
   private Map<Integer,Integer>  realToLogical =         // realTM index -> logical index
      new TreeMap<Integer, Integer>();
   private Map<Integer,Integer>  logicalToReal =         // logical index -> realTM index
      new TreeMap<Integer, Integer>();

   /**
    * Listeners registered through this model are also forwarded to the wrapped model. They are
    * detached from it while a filter is active and reattached when the filter is cleared.
    */
   private List<TableModelListener> listeners = 
      new ArrayList<TableModelListener>();

   /**
    * Returns the unfiltered model when the table is wrapped, so callers can use real row indices.
    */
   public static TableModel getModel(JTable table)
   {
      TableModel result = table.getModel();
      if (result instanceof FilterTableModel)
         result = ((FilterTableModel)result).model;
      return result;
   }

   FilterTableModel()
   {
   }

   /**
    * Order matters: the wrapped model has to be read from the table before the table is switched
    * to this model, otherwise the wrapper would wrap itself.
    */
   void setTable(ITKOJTable table)
   {
      this.table = table;

      model = table.getModel();
      model.addTableModelListener(this);
      table.setModel(this);
   }

   public String getFind()
   {
      return find;
   }
   
   //-- IFilterTableModel --------------------------------------------
   public void setFilterText(String text, boolean textGrew)
   {
      if (setFilterText0(text, textGrew))
         return;
         
      // delay update so that GUI has updated count properly
      SwingUtilities.invokeLater(this);
      table.repaint();
   }

   /** return true if nothing changed
    */
   private boolean setFilterText0(String text, boolean textGrew)  
   {
      // avoid trivial recalculation
      if (StrUtil.safeEquals(find, text))
         return true;

      // notice selected rows
      int[] selected = table.getSelectedRows();
      
      // anything changed?
      boolean changed = false;

      // case 1: we have a filter term and we turned it off      
      boolean empty = StrUtil.isEmpty(text);
      // The selection is still in logical indices here. It has to be translated before the maps
      // are cleared, and a row with no mapping becomes -1 so it is dropped below.
      if (empty && find != null)
      {
         // we used to have a filter
         // let's reconnect all events
         for (TableModelListener listener : listeners)
            model.addTableModelListener(listener);

         // map the selection back onto the real model rows
         for (int loop = 0; loop < selected.length; loop++)
            if (logicalToReal.containsKey(selected[loop]))
               selected[loop] = logicalToReal.get(selected[loop]);
            else
               selected[loop] = -1;
         realToLogical.clear();
         logicalToReal.clear();
         changed = true;
      }       
      // case 2: we didn't have a filter term and we just added one
      else if (!empty && find == null)
      {
         // we have a filter term now
         // disconnect realTM
         for (TableModelListener listener : listeners)
            model.removeTableModelListener(listener);
      }

      // An empty text is stored as null, so "no filter" always reads find == null.
      find = empty ? null : text;
      compare = empty ? null : text.toLowerCase();

      if (!changed)
      {
         // A longer find text can only hide rows, so only the visible rows are rescanned. Any
         // other change may hide or reveal rows, so the visible and then the hidden ones are
         // scanned. Both scans reuse the current maps.
         if (textGrew && !realToLogical.isEmpty())
            changed = searchVisibleRows(selected);
         else
         {
            changed = searchVisibleRows(selected);
            changed |= searchHiddenRows(selected);
         }
      }
      
      // Indices that were set to -1 or now fall past the new row count are skipped when the
      // selection is reapplied.
      if (changed)
      {
         table.clearSelection();
         for (int loop = 0; loop < selected.length; loop++)
            if (selected[loop] >= 0 && selected[loop] < table.getRowCount())
               table.addRowSelectionInterval(selected[loop], selected[loop]);
      }
      
      // now we've got it
      return false;
   }
   
   /**
    * Runs on the event thread through invokeLater from setFilterText.
    */
   public void run()
   {
      fireTableDataChanged();
      table.revalidate();
      table.repaint();
   }
   
   private boolean searchVisibleRows(int[] selected)
   {
      int count = model.getRowCount();
   
      // visible list should be shrinking
      // only remove rows that should no longer be visible
      boolean indicesUpdated = false;
      // Removal renumbers later logical rows on the spot, so each real row looks up its current
      // logical index before it is compared.
      for (int realRow = 0; realRow < count; realRow++)
      {
         Integer realRowObject = new Integer(realRow);
         if (realToLogical.containsKey(realRowObject))
         {
            Integer logicalRowObject = realToLogical.get(realRowObject);
            int logicalRow = logicalRowObject;

            if (!shouldBeVisible(realRow))
            {
               realToLogical.remove(realRowObject);
               logicalToReal.remove(logicalRowObject);
               adjustForLogicalRowRemoval(logicalRow);
               indicesUpdated |= updateSelectionForRemoval(logicalRow, selected);
            }
         }
      }
      
      return indicesUpdated;
   }
   
   /**
    * A selected row equal to the removed one is dropped (-1); selected rows after it move up by
    * one.
    */
   private boolean updateSelectionForRemoval(int row, int[] selected)
   {
      boolean indicesUpdated = false;
      
      // adjust selection
      for (int index = 0; index < selected.length; index++)
      {
         if (selected[index] == row)
         {
            selected[index] = -1;
            indicesUpdated= true;
         }
         else if (selected[index] > row)
         {
            selected[index]--;
            indicesUpdated= true;
         }
      }
      
      return indicesUpdated;
   }

   private boolean searchHiddenRows(int[] selected)
   {
      int count = model.getRowCount();
      
      // special case if no visible rows then keep previous non visible
      // rows as if visible
      boolean reallyDoingVisible = realToLogical.isEmpty();
      
      // adjust for changes in the hidden rows
      boolean indicesUpdated = false;
      // Scans downward from the last real row.
      for (int realRow = count-1; realRow >= 0; realRow--) 
      {
         Integer realRowObject = new Integer(realRow);
         // we currently think this row is hidden completely
         if (!realToLogical.containsKey(realRowObject))
         {
            if (shouldBeVisible(realRow))
            {
               // find row position
               int logicalRow = determineLogicalRow(realRow);
               Integer logicalRowObject = new Integer(logicalRow);

               adjustForLogicalRowAddition(logicalRow);

               // record the mapping in both directions
               realToLogical.put(realRowObject, logicalRowObject);
               logicalToReal.put(logicalRowObject, realRowObject);

               // adjust selection
               if (!reallyDoingVisible)
                  indicesUpdated |= updateSelectionForAddition(logicalRow, selected);
            }
            else if (reallyDoingVisible)
            {
               indicesUpdated |= updateSelectionForRemoval(realRow, selected);
            }
         }
      }
      return indicesUpdated;
   }

   /**
    * Opens a gap at logicalRow in both maps. Every existing logical index at or above it moves up
    * by one before the new pair is stored.
    */
   private void adjustForLogicalRowAddition(int logicalRow)
   {
      // Real rows below logicalRow are skipped. A real index is never smaller than its logical
      // index, so those rows can't hold a logical index at or above logicalRow.
      int count = model.getRowCount();

      // needs to adjust mapping to logical rows of old model rows
      for (int realRow = logicalRow; realRow < count; realRow++)
      {
         Integer realRowObject = new Integer(realRow);
         Integer logicalRowObject = realToLogical.get(realRowObject);
         if (logicalRowObject != null)
         {
            if (logicalRow <= logicalRowObject.intValue())
            {
               realToLogical.put(realRowObject, logicalRowObject+1);
            }
         }
      }

      // getRowCount still excludes the row being added. The walk goes downward so a key is moved
      // before its +1 slot gets overwritten.
      count = getRowCount();

      // adjust remaining logical rows before getting too far
      for (int loop = count - 1; loop >= logicalRow; loop--)
      {
         Integer logicalRowObject = new Integer(loop);
         Integer realRowObject = logicalToReal.get(logicalRowObject);
         if (realRowObject != null)
         {
            logicalToReal.remove(logicalRowObject);
            logicalToReal.put(logicalRowObject+1, realRowObject);
         }
      }
   }
   
   private boolean updateSelectionForAddition(int row, int[] selected)
   {
      boolean indicesUpdated = false;
      
      // adjust selection
      for (int index = 0; index < selected.length; index++)
         if (selected[index] >= row)
         {
            selected[index]++;
            indicesUpdated = true;
         }
         
      return indicesUpdated;
   }
   
   private boolean shouldBeVisible(int row)
   {
      if (StrUtil.isEmpty(compare))
         return true;
      for (int loop = 0; loop < model.getColumnCount(); loop++)
      {
         Object value = model.getValueAt(row, loop);
         // Boolean cells, usually checkboxes, never count as a match.
         if (value != null && !(value instanceof Boolean))
         {
            String text = value.toString().toLowerCase();
            if (text.indexOf(compare) >= 0)
               return true;
         }
      }
      return false;
   }
   
   /**
    * The new row goes right after the logical index of the closest visible real row below it, or
    * at 0 if there is none. Example: real rows 2→0 and 5→1 give logical 2 for real row 7.
    */
   private int determineLogicalRow(int realRow)
   {
      int logicalRow = 0;
      for (Integer integer : realToLogical.keySet())
      {
         int row = integer;
         if (row >= realRow)
            break;
         logicalRow = realToLogical.get(row) + 1;
      }
      return logicalRow;
   }
   
   //-- TableModel Impl -----------------------------------------
   
   //-- methods that must respond to filtering
   @Override
   public int getRowCount() 
   { 
      // While filtering, the count is the number of mapped rows, not the wrapped model's count.
      return find == null ? model.getRowCount() : realToLogical.size(); 
   }
   
   //-- straight proxies to model
   @Override
   public int getColumnCount() { return model.getColumnCount(); }
   
   @Override
   public String getColumnName(int col) { return model.getColumnName(col); }
   
   @SuppressWarnings("unchecked")
   @Override
   public Class getColumnClass(int col) { return model.getColumnClass(col); }

   @Override
   public Object getValueAt(int row, int col) 
   { 
      return model.getValueAt(mapLogicalToReal(row), col); 
   }

   @Override
   public boolean isCellEditable(int row, int col) 
   { 
      return model.isCellEditable(mapLogicalToReal(row), col); 
   }
   
   @Override
   public void setValueAt(Object value, int row, int col) 
   { 
      model.setValueAt(value, mapLogicalToReal(row), col); 
   }
   
   /**
    * Returns -1 for a logical row that has no mapping while a filter is active.
    */
   public int mapLogicalToReal(int row)
   {
      // special case, no find term
      return find == null 
         ? row 
         : logicalToReal.containsKey(row) 
         ? logicalToReal.get(row) 
         : -1;
   }
   
   @Override
   public void addTableModelListener(TableModelListener listener)
   {
      // The local list is kept free of duplicates and nulls. The wrapped model still receives
      // every call unchanged.
      if (listener != null && !listeners.contains(listener))
         listeners.add(listener);
      model.addTableModelListener(listener);
   }
   
   @Override
   public void removeTableModelListener(TableModelListener listener)
   {
      if (listener != null)
         listeners.remove(listener);
      model.removeTableModelListener(listener);
   }

   /**
    * A delete drops the affected mappings and moves the later rows up. Any other change clears
    * the filter and reapplies it, which rebuilds both maps from scratch.
    */
   public void tableChanged(TableModelEvent event)
   {
      // without a filter pass the events straight through
      if (find == null)
         table.tableChanged(new TableModelEvent(this, event.getFirstRow(),
            event.getLastRow(), event.getColumn(), event.getType()));
      else if (event.getType() == TableModelEvent.DELETE)
         noteRowsDeleted(event.getFirstRow(), event.getLastRow());
      else
      {
         // recalculate the filter from scratch
         String f = find;
         // Clearing first resets find to null, so the reapply below is not skipped as unchanged.
         setFilterText0(null, false);
         setFilterText(f, false);
      }
   }

   // drop deleted model rows from the mappings
   private void noteRowsDeleted(int firstRow, int lastRow)
   {
      // The pairs are gathered before anything is removed, because each removal renumbers the
      // remaining logical indices.
      List<int[]> work = new ArrayList<int[]>();
      for (int row = firstRow; row <= lastRow; row++)
         if (realToLogical.containsKey(row))
            work.add(new int[] { row, realToLogical.get(row)});
      // Removed from the highest logical index down, so earlier entries keep their indices.
      for (int index = work.size() - 1; index >= 0; index--)
      {
         int[] entry = work.get(index);
         realToLogical.remove(entry[0]);
         logicalToReal.remove(entry[1]);
         adjustForLogicalRowRemoval(entry[1]);
      }
      // Real rows after the deleted range move up; the inverse map is rebuilt to match.
      int deleted = lastRow - firstRow + 1;
      realToLogical.clear();
      for (Map.Entry<Integer,Integer> pair : logicalToReal.entrySet())
      {
         int real = pair.getValue() > lastRow ? pair.getValue() - deleted : pair.getValue();
         pair.setValue(real);
         realToLogical.put(real, pair.getKey());
      }
   }

   private void adjustForLogicalRowRemoval(int logicalRow)
   {
      int count = model.getRowCount();

      // needs to adjust mapping to logical rows of old model rows
      for (int realRow = logicalRow; realRow < count; realRow++)
      {
         Integer realRowObject = new Integer(realRow);
         Integer logicalRowObject = realToLogical.get(realRowObject);
         if (logicalRowObject != null)
            if (logicalRow <= logicalRowObject.intValue())
               realToLogical.put(realRowObject, logicalRowObject-1);
      }

      // Runs after the pair is removed, so the count is already one smaller. The upward walk
      // closes the gap one key at a time.
      count = getRowCount();

      // adjust remaining logical rows before getting too far
      for (int loop = logicalRow+1; loop <= count; loop++)
      {
         Integer logicalRowObject = new Integer(loop);
         Integer realRowObject = logicalToReal.get(logicalRowObject);
         if (realRowObject != null)
         {
            logicalToReal.remove(logicalRowObject);
            logicalToReal.put(logicalRowObject-1, realRowObject);
         }
      }
   }
   //-- end of TableModel Impl -------------------------------------
   
   public TableModel getModel()
   {
      return model;
   }
}
