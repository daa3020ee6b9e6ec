/*
 * Shows a fixed array of Callables in a sortable table inside a BrandedTable and lets callers get
 * or set the selected one. The base CallTableModel is wrapped in a SortedTableModel and linked
 * back to it, and row lookups pass the JTable to the model. The add button becomes an invoke
 * button only when invoking is allowed; delete and move are always disabled. A custom table shows
 * each callable's Javadoc as its tooltip.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.javadoc.MethodDoc;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.quick.QuickSearch;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

/**
 * This panel shows the methods and constructors of a ComplexObj.
 * It allows the user to pick one of the methods.  It also has the
 * ability to invoke the method, given the parameters of course.
 */
public class ComplexObjDisplayPanel extends JPanel
{
   /**
    * Defaults: the invoke button is shown, and the calls are treated as methods rather than
    * constructors.
    */
   public ComplexObjDisplayPanel(Callable[] calls)
   {
      this(calls, true, false);
   }

   public ComplexObjDisplayPanel(Callable[] calls, boolean showInvoke)
   {
      this(calls, showInvoke, false);
   }

   public ComplexObjDisplayPanel(Callable[] calls, boolean showInvoke, boolean isConstructor)
   {
      this.showInvokeButton = showInvoke;
      this.calls = calls;
      setup(isConstructor);
   }

   public BrandedTable getTable()
   {
      return availCalls;
   }

   /**
    * Return the current call selected if a non array
    */
   public Callable getCurrentCall()
   {
      // Returns whatever callable the model maps to the table's current selection.
      return (availModel.getCallForSelectedRow(availCalls.getTable()));
   }

   public void setCurrentCall(Callable call)
   {
      // Compares by identity, and the last matching row wins; if nothing matches, the current
      // selection is left unchanged.
      int index = -1;
      for (int i = 0; i < availCalls.getTable().getRowCount(); i++)
      {
         Callable c = availModel.getCall(availCalls.getTable(), i);
         if (c == call)
         {
            index = i;
         }
      }
      if (index == -1) return;
      availCalls.getTable().getSelectionModel().setSelectionInterval(index, index);
   }

   public void hideQuickSearch()
   {
      // Each level may be absent, so every link is checked before the search is hidden.
      if (availCalls != null)
      {
         ITKOJTable table = availCalls.getTable();
         if (table != null)
         {
            QuickSearch quickSearch = table.getQuickSearch();
            if (quickSearch != null)
            {
               quickSearch.hideSearch();
            }
         }
      }
   }

   private void setup(boolean isConstructor)
   {
      this.setLayout(new BorderLayout(0, 0));
      availModel = new CallTableModel(Arrays.asList(calls));
      com.smardec.asc.table.SortedTableModel sortedTableModel = new com.smardec.asc.table.SortedTableModel(availModel);
      // The base model keeps a reference to its sorting wrapper, and row lookups such as getCall
      // go through it.
      availModel.setSortedTableModel(sortedTableModel);
      if (showInvokeButton)
      {
         // The add button is turned into the invoke action, with its own tooltip and a play icon.
         availCalls = new BrandedTable(sortedTableModel, false, ModuleLegacy.resources.get("dynexec.codp.availcalls"), true);
         availCalls.getButtonPanel().setAddTT(ModuleLegacy.resources.get("dynexec.codp.invokeTT"));
         availCalls.getButtonPanel().setAddIcon(ModuleLegacy.resources.getIcon("icon.play"));
      }
      else
      {
         availCalls = new BrandedTable(sortedTableModel, false, ModuleLegacy.resources.get("dynexec.codp.availcalls"), false);
         // Without invoking there is nothing to add, so the add action is disabled.
         availCalls.getAddAction().setEnabled(false);
      }
      availCalls.getDelAction().setEnabled(false);
      availCalls.getUpAction().setEnabled(false);
      availCalls.getDownAction().setEnabled(false);

      ITKOJTable table = new ITKOJTable()
      {
         @Override
         public String getToolTipText(MouseEvent event)
         {
            JTable table = availCalls.getTable();
            int row = table.rowAtPoint(event.getPoint());
            // rowAtPoint returns -1 outside any row; the bound against calls.length rejects rows
            // beyond the data.
            if (row == -1 || row >= calls.length) return null;

            Callable call = availModel.getCall(table, row);
            if (call == null) return null;

            try
            {
               MethodDoc md = call.getMethodInfo();
               if (md == null) return null;
               return md.getFullJavaDocHTML();
            }
            catch (NoSuchMethodException e)
            {
               // A failed lookup, whether the method or the class cannot be found, shows the same
               // resource text.
               return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
            }
            catch (ClassNotFoundException e)
            {
               return ModuleCore.resources.get("autogen.dynexec.ComplexObjDisplayPanel.str.0");
            }
         }
      };

      // The custom table must be installed before render so the tooltip override is the one
      // displayed.
      availCalls.setTable(table);
      availCalls.render(false);
      // The first column is resized only for methods; for constructors only the second column is.
      if (!isConstructor) SwingMisc.resizeTableColumnWidth(availCalls.getTable(), 0, true, true);
      SwingMisc.resizeTableColumnWidth(availCalls.getTable(), 1, false, true);
      add(availCalls, BorderLayout.CENTER);
   }

   public void removeFirstColumn()
   {
      TableColumnModel cm = availCalls.getTable().getColumnModel();
      // Removes the column from the view's column model only, so the model data and the other
      // column indexes stay the same.
      cm.removeColumn(cm.getColumn(0));
   }

   Callable[] calls;
   BrandedTable availCalls;
   CallTableModel availModel;
   boolean showInvokeButton;
}
