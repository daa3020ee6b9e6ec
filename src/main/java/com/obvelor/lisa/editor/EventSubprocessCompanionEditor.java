/*
 * Builds a Swing editor for an event-subprocess companion: one table picks event types, a second
 * maps event attributes to property names, and an embedded exec editor chooses the subprocess.
 * setCompanionInfo stores the controller and makes sure it holds a companion object. display then
 * builds the UI from that object through setup, once, guarded by the initialized flag.
 * isEditorValid and save read the table models and the node that setup created, so they rely on
 * display having run first. Both tables share static add/delete row helpers and a click listener
 * that swaps a combo-box editor into the first column.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.test.EventSubprocessCompanion;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for the event subprocess companion
 * 
 * 
 */
public class EventSubprocessCompanionEditor extends CustomCompanionEditor {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.editor.EventSubprocessCompanionEditor";
   protected static Log log = LogFactory.getLog(CLASS);

   /**
    * Controller whose custom parameters hold the EventSubprocessCompanion read by display and
    * toString and written by save.
    */
   private CompanionController ci;

   private static final String NAME = ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.title");

   /**
    * TestEvent names minus the excluded ones, sorted; offered by the combo editor of the event
    * table's first column.
    */
   private static final Vector<String> eventNames;
   /**
    * Sorted keys of TestEvent.I18nToAttrib, offered by the combo editor of the property table's
    * first column.
    */
   private static final Vector<String> attribNames;
   /**
    * The six localized attribute names used to seed the property table when the companion has no
    * event components yet.
    */
   private static final Vector<String> defaultAttribNames;
   static {
     // names of the events
     eventNames = new Vector<String>(Arrays.asList(TestEvent.eventNames));

     // events that are never offered for selection
     String excludedEvents[] = {
         TestEvent.eventNames[0],
         TestEvent.eventNames[1],
         TestEvent.eventNames[2],
         TestEvent.eventNames[3],
         TestEvent.eventNames[4],
         TestEvent.eventNames[5],
         TestEvent.eventNames[6],
         TestEvent.eventNames[7],
         TestEvent.eventNames[8],
         TestEvent.eventNames[9],
         TestEvent.eventNames[10],
         TestEvent.eventNames[11],
         TestEvent.eventNames[29],
         TestEvent.eventNames[30],
         TestEvent.eventNames[31],
         TestEvent.eventNames[32],
         TestEvent.eventNames[33],
         TestEvent.eventNames[34],
         TestEvent.eventNames[35],
         TestEvent.eventNames[36],
         TestEvent.eventNames[42],
         TestEvent.eventNames[43],
         TestEvent.eventNames[44],
         TestEvent.eventNames[45],
         TestEvent.eventNames[46],
         TestEvent.eventNames[56],
         TestEvent.eventNames[57],
         TestEvent.eventNames[62],
         TestEvent.eventNames[64],
         TestEvent.eventNames[68],
         TestEvent.eventNames[69],
         TestEvent.eventNames[70],
         TestEvent.eventNames[71],
         TestEvent.eventNames[72],
         TestEvent.eventNames[75]
     };
     
     // The excluded strings come from the same array, so removeAll drops exactly those entries;
     // sorting happens afterwards so the combo lists the remaining names alphabetically.
     eventNames.removeAll(Arrays.asList(excludedEvents));
     Collections.sort(eventNames);
     
     // selectable event attribute names
     Collection<String> evtNames = TestEvent.I18nToAttrib.keySet();
     // The key set is copied into an array and sorted so the combo order does not depend on the
     // map's iteration order.
     String[] evtNameArray = evtNames.toArray(new String[evtNames.size()]);
     Arrays.sort(evtNameArray);
     attribNames = new Vector<String>(Arrays.asList(evtNameArray));
     
     String[] defAttribArray = new String[] {
       ModuleCore.resources.get("testevent.event.name.test.name"),
       ModuleCore.resources.get("testevent.event.name.step.name"),
       ModuleCore.resources.get("testevent.event.name.event.id"),
       ModuleCore.resources.get("testevent.event.name.timestamp"),
       ModuleCore.resources.get("testevent.event.name.short.desc"),
       ModuleCore.resources.get("testevent.event.name.long.desc")
     };
     // Sorting makes the seeded rows appear in alphabetical order of their localized names.
     Arrays.sort(defAttribArray);
     defaultAttribNames = new Vector<String>(Arrays.asList(defAttribArray));
   }

   /**
    * Set at the end of setup so later display calls do not rebuild the tables or add the panels a
    * second time.
    */
   private boolean initialized;

   /**
    * Event-type rows; its parameter list is what save stores as the companion's events and what
    * isEditorValid checks.
    */
   private EventTableModel model;
   private EventSubprocBrandedTable table;
   /**
    * Attribute-to-property rows, stored by save as the companion's event components.
    */
   private EventPropTableModel modelProp;
   private EventSubprocBrandedTable tableProp;


   /**
    * Subprocess node edited by the embedded exec editor; save puts this same object back into the
    * companion.
    */
   private ExecSubProcessNode node;
   private EventSubProcessExecEditor editor;
   /**
    * Combo editors built once in setup and installed on column 0 of their table by the click
    * listeners.
    */
   private DefaultCellEditor cellEditorEvent;
   private DefaultCellEditor cellEditrEventComp;

   public EventSubprocessCompanionEditor() {
      super();

   }

   public EventSubprocessCompanionEditor(TestCaseInfo tc, CompanionController ci) {
      super();
      // ci.toString() is called here, so this constructor needs a non-null controller.
      if (log.isDebugEnabled()) log.debug("constructing for " + ci.toString());
      setCompanionInfo(tc,ci);
   }

   /**
    * Installing an empty companion when none exists lets display, save and toString cast and use
    * the custom parameters without a null check.
    */
   public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
      this.ci = ci;
      EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion)ci.getCustomParameters();
      if (evtSubproc == null) {
         ci.setCustomParams(new EventSubprocessCompanion());
      }
   }

   /**
    * get the help
    */
   public String getHelpString() {
     return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.help.string");
   }

   /**
    * initialization
    */
   private void setup(final EventSubprocessCompanion evtSubproc) {
      // setup is reached from every display call; this makes all later calls no-ops.
      if (initialized) return;

      // table with event types
      ParameterList eventList = evtSubproc.getEvents();
      // A companion with no events starts from an empty list rather than a null one.
      model = (eventList==null) ? new EventTableModel() : new EventTableModel(eventList);

      // The model is passed twice: as the handler that the table's add/delete buttons call and as
      // the data model.
      table = new EventSubprocBrandedTable(model, model, true, null);

      ITKOJTable jTable = table.getTable();
      // The header is removed because every event column name is an empty string.
      jTable.setTableHeader(null);
      jTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      jTable.setSurrendersFocusOnKeystroke(true);

      // A plain text editor is installed first; the mouse listener replaces it with the combo
      // editor once a click lands on a row.
      jTable.getColumnModel().getColumn(0).setCellEditor(new DefaultTableCellEditor());

      cellEditorEvent = makeDefaultCellEditor(eventNames);
      jTable.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            checkAndSetCellEditor(e, table.getTable(), 0, cellEditorEvent);
         }
      });

      // Viewport height is limited to three rows; the property table below gets six.
      setVisibleRowCount(jTable, 3);

      // grab the model for attribute names.
      // if empty, set up with default attribute names
      ParameterList compList = evtSubproc.getEventComps();
      if (compList == null) {
         compList = new ParameterList();

         // Each default attribute becomes a row keyed by its localized name; for example an
         // attribute "step name" gets the value "STEP_NAME", and only spaces are replaced, so
         // other punctuation passes through.
         for (String attrib : defaultAttribNames) {
           // property name is the upper-cased attribute name with underscores
           compList.put(attrib, attrib.toUpperCase().replace(' ', '_'));
         }
      }
      modelProp = new EventPropTableModel(compList);
      tableProp = new EventSubprocBrandedTable(modelProp, modelProp, true, null);

      ITKOJTable jTableProp = tableProp.getTable();
      jTableProp.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      jTableProp.setSurrendersFocusOnKeystroke(true);

      jTableProp.getColumnModel().getColumn(0).setCellEditor(new DefaultTableCellEditor());

      
      cellEditrEventComp = makeDefaultCellEditor(attribNames);
      jTableProp.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            checkAndSetCellEditor(e, tableProp.getTable(), 0, cellEditrEventComp);
         }
      });

      setVisibleRowCount(jTableProp, 6);

      // subprocess exec editor
      node = evtSubproc.getSubproc();
      // A companion without a subprocess gets a fresh node; it reaches the companion only when
      // save runs.
      if (node == null) {
         node = new ExecSubProcessNode();
      }
      editor = new EventSubProcessExecEditor(node, ci);
      editor.display();

      // table panel
      final JPanel pnlEvents = new JPanel(new BorderLayout());
      pnlEvents.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.event.types")));
      pnlEvents.add(table, BorderLayout.CENTER);

      final JPanel pnlEventComps = new JPanel(new BorderLayout());
      pnlEventComps.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.properties")));
      pnlEventComps.add(tableProp, BorderLayout.CENTER);

      final JPanel pnlSubproc = new JPanel(new BorderLayout());
      pnlSubproc.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.label.subprocess")));
      pnlSubproc.add(editor, BorderLayout.CENTER);

      // add all to parent
      setLayout(new ExpressionLayout("EventSubprocessCompanionEditor.layout"));

      // Components are registered under constraint names that the ExpressionLayout named above
      // places on the panel.
      add("table", pnlEvents);
      add("event", pnlEventComps);
      add("subprocess", pnlSubproc);

      // Set only after every component has been added.
      initialized = true;
   }

   /**
    * display it all
    */
   public void display() {
      EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion)ci.getCustomParameters();
      setup(evtSubproc);
   }

   /**
    * verify that at least one event is set and a subprocess is chosen
    */
   public String isEditorValid() {
      // Only the first row's key is checked: an empty list or a blank key in row 0 fails, while
      // blank keys in later rows pass.
      if (model.getParameters().size() == 0 || StrUtil.isEmpty(model.getParameters().get(0).getKey())) {
         return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.error.no.event");
      }
      // A subprocess counts as chosen when the node's test-case file is not empty.
      if (StrUtil.isEmpty(node.getTcFile())) {
        return ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.error.no.subprocess");
      }
      // null signals a valid editor; any other value is the error message to show.
      return null;
    }

   /**
    * save it all
    */
   public void save() {
      EventSubprocessCompanion evtSubproc = (EventSubprocessCompanion)ci.getCustomParameters();
      // The models' current parameter lists, including any rows added or deleted in the tables,
      // become the companion's events and event components.
      evtSubproc.setEvents(model.getParameters());
      evtSubproc.setEventComps(modelProp.getParameters());
      editor.save();
      evtSubproc.setSubproc(node);
   }

   public String toString() {
     StringBuilder sb = new StringBuilder();
     sb.append(NAME);
     // Custom parameters are non-null here once setCompanionInfo has run with this controller.
     if (ci != null) sb.append(ci.getCustomParameters().toString());
     return sb.toString();
   }
   
   /**
    * Custom branded table
    * 
    */
   class EventSubprocBrandedTable extends BrandedTable {
      /**
       * Ordering buttons are hidden because both models ignore move requests.
       */
      EventSubprocBrandedTable(BrandedTableHandler bth, TableModel model, boolean autoRender, String title) {
         super(bth, model, autoRender, title);
         getButtonPanel().setOrderingVisible(false);
      }
      /**
       * After the base class updates its actions, up and down are forced off again so they cannot
       * be re-enabled.
       */
      protected void crossVerify() {
         super.crossVerify();
         if (upAction!=null) upAction.setEnabled(false);
         if (downAction!=null) downAction.setEnabled(false);
      }
   }
   
   /**
    * Builds a read-only combo over the given names that needs two clicks to start editing; on
    * macOS a gray line border is added to the combo.
    */
   private DefaultCellEditor makeDefaultCellEditor(Vector<String> values) {
     JComboBox<String> combo = new JComboBox<String>(values);
     combo.setEditable(false);
     combo.setOpaque(true);
     DefaultCellEditor cellEditr = new DefaultCellEditor(combo);
     cellEditr.setClickCountToStart(2);
     
     if (OSUtils.isOSX()) {
       combo.setBorder(BorderFactory.createLineBorder(Color.GRAY));
     }
     
     return cellEditr;
   }
   
   /**
    * Clicks outside any row (rowAtPoint returns -1) are ignored; the editor is replaced only when
    * a different one is installed, so repeated clicks keep the existing instance.
    */
   private void checkAndSetCellEditor(MouseEvent e, ITKOJTable jTable, int col, DefaultCellEditor cellEditor) {
     int rowIndex = jTable.rowAtPoint(e.getPoint());
     if (rowIndex < 0) return;
     TableColumn column = jTable.getColumnModel().getColumn(col);
     if (column.getCellEditor() != cellEditor) {
       column.setCellEditor(cellEditor);
     }
   }
   
   private void setVisibleRowCount(JTable table, int rows) {
     Dimension pref = table.getPreferredSize();
     // Height is row height times row count, e.g. 16-pixel rows and 3 rows give a 48-pixel
     // viewport, while the width stays at the table's preferred width.
     pref.height = table.getRowHeight() * rows;
     table.setPreferredScrollableViewportSize(pref);
   }

  /**
   * Appends a blank parameter and selects it; with two rows before, the new row has index 2 and
   * becomes the selection.
   */
  private static void addRow(ParametersTableModel model, JTable currentOfTable) {
    model.addRow(new Parameter("", "", "", null));
    int lastRow = model.getParameters().size()-1;
    currentOfTable.setRowSelectionInterval(lastRow, lastRow);
  }

  private static void delRow(ParametersTableModel model, JTable currentOfTable) {
    // The selected row index is passed straight to the model, and is -1 when nothing is selected.
    int rowIndex = currentOfTable.getSelectedRow();
    model.delRow(rowIndex);
  }

  //////////////////////////////////////////////////////////////////////////
  private class DefaultTableCellEditor extends DefaultCellEditor {
     /**
      * Text editor with a gray border; setting filterNewlines to false on each document it
      * receives keeps newline characters in the entered text instead of having the text field
      * strip them.
      */
     DefaultTableCellEditor() {
        super(new ITKOTextField() {
           {
              setBorder(BorderFactory.createLineBorder(Color.GRAY));
           }
           public void setDocument(Document doc) {
              super.setDocument(doc);
              if (doc != null) doc.putProperty("filterNewlines", Boolean.FALSE);
           }
        });
     }
  }

  //////////////////////////////////////////////////////////////////////////
  class EventTableModel extends ParametersTableModel implements BrandedTableHandler {
    /**
     * All four column names are blank, matching the event table with its header removed.
     */
    public EventTableModel() {
       super(new ParameterList(), false, false, false, false, null);
       String[] columnNames = new String[] {"", "", "", ""};
       setColumnNames(columnNames);
    }
    public EventTableModel(ParameterList eventSubproc) {
       super(eventSubproc, false, false, false, false, null);
       String[] columnNames = new String[] {"", "", "", ""};
       setColumnNames(columnNames);
    }
    public void addRow(JTable currentOfTable) {
      EventSubprocessCompanionEditor.addRow(this, currentOfTable);
    }

    public void delRow(JTable currentOfTable) {
    EventSubprocessCompanionEditor.delRow(this, currentOfTable);
    }

    /**
     * Moves are ignored; the branded table hides and disables the ordering buttons.
     */
    public void moveRowUp(JTable currentOfTable) {}
    public void moveRowDown(JTable currentOfTable) {}

    /**
     * Double clicks do nothing here; editing starts through the column's cell editor.
     */
    public void dblClick(JTable onTable, int row, int col) {}
  }

  //////////////////////////////////////////////////////////////////////////
  class EventPropTableModel extends ParametersTableModel implements BrandedTableHandler {
     public EventPropTableModel() {
        // Only the first and third columns get captions; the other two stay blank.
        super(new ParameterList(), false, true, false, false, null);
        String[] columnNames = new String[] {
            ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.component.name"),
            "", 
            ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.save.property"), 
            ""
        };
        setColumnNames(columnNames);
     }
     public EventPropTableModel(ParameterList eventProc) {
        super(eventProc, false, true, false, false, null);
        String[] columnNames = new String[] {
            ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.component.name"),
            "", 
            ModuleLegacy.resources.get("com.obvelor.lisa.test.EventSubprocessCompanion.editor.column.save.property"), 
            ""
        };
        setColumnNames(columnNames);
     }
     public void addRow(JTable currentOfTable) {
     EventSubprocessCompanionEditor.addRow(this, currentOfTable);
     }

     public void delRow(JTable currentOfTable) {
     EventSubprocessCompanionEditor.delRow(this, currentOfTable);
     }

     public void moveRowUp(JTable currentOfTable) {}
     public void moveRowDown(JTable currentOfTable) {}

     public void dblClick(JTable onTable, int row, int col) {}
  }

}
