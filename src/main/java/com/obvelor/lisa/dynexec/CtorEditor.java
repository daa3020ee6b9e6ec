package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.javadoc.JavaDocUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main panel for invoking/editing the Ctor/StaticCtor local types
 */
public class CtorEditor extends JPanel {

   protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.CtorEditor");

   /** title used for dialogs, extended with the class name */
   public String            title = ModuleLegacy.resources.get("dynexec.ctored.title") + " ";

   private CtorEditor       me    = this;

   /**
    * The Ctor or StaticCtor being edited; setup and both button handlers cast it to one of those
    * two types, so any other subtype fails with a ClassCastException.
    */
   CallCtorCommon       callCtorCommon;
   boolean                  showValueColumn;

   ParamsTableModel         model;

   BrandedTable             table;

   /**
    * Read by setup() only, so it must be set before setup() runs; when it is false, exec and del
    * stay null.
    */
   private boolean          showButtons = false;

   private JButton          exec;

   private JButton          del;

   /** property combo used for the value column */
   private PrefillCombo     valueCombo;

   /**
    * May be null. prepTable and refreshPropCombos skip the property combo when it is null, and
    * invoke() then executes without a test exec.
    */
   TestNodeInfo             tni         = null;

   /**
    * @param callCtor will be required for editing - this is where data comes/goes
    */
   public CtorEditor(CallCtorCommon callCtor, TestNodeInfo tni, boolean showValueColumn, boolean showButtons) {

      callCtorCommon = callCtor;
      this.tni = tni;
      this.showValueColumn = showValueColumn;
      this.showButtons = showButtons;
      // Runs last because setup() reads every field assigned above.
      setup();
   }

   /**
    * setup
    */
   private void setup() {

      // set up the title
      if (callCtorCommon instanceof Ctor) {
         // For a Ctor the title gets the class name straight from the call; for a StaticCtor,
         // resolving the target class can fail, and the title then keeps only its prefix.
         Ctor ctor = (Ctor) callCtorCommon;
         title += ctor.getForClassName();
      } else {
         StaticCtor staticCtor = (StaticCtor) callCtorCommon;
         try {
            title += staticCtor.getTargetComplexObj().getValueClass().getName();
         } catch (ClassNotFoundException e) {
            cat.error("An unexpected exception occurred.", e);
         }
      }

      setLayout(new BorderLayout(0, 0));

      JPanel body = new JPanel(new BorderLayout(0, 0));

      model = new ParamsTableModel(tni, this, callCtorCommon, showValueColumn);
      table = new BrandedTable(model, false, ModuleLegacy.resources.get("dynexec.ctored.params"), false);
      table.render(false);
      // The custom editors are installed even when there are no parameters, because the table is
      // built either way and only its display is swapped out.
      prepTable(table.getTable());
      // With no parameters, an explanatory text replaces the table.
      if (callCtorCommon.getNumParameters() > 0) {
         body.add(table, "Center");
      } else {
         JTextArea text = new JTextArea(ModuleLegacy.resources.get("dynexec.ctored.noparamsL"));
         text.setEditable(false);
         text.setLineWrap(true);
         text.setBackground(ClientUtils.getSystemWindowBgColor());
         // make the columns tight...
         text.setColumns(40);
         JScrollPane jsp = new JScrollPane(text);
         jsp.setBorder(BorderFactory.createEmptyBorder());
         jsp.setBackground(ClientUtils.getSystemWindowBgColor());
         body.add(jsp, "Center");
         body.setBorder(Borders.createGroupBox(null));
      }

      // Built with a titled border but never added to this panel.
      JPanel resPropPane = new JPanel(new GridBagLayout());
      resPropPane.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.ctored.status-resT")));

      add(body, "Center");
      if (showButtons) {
         JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
         buttons.setBorder(new EmptyBorder(2, 2, 2, 2));
         exec = new JButton(ModuleLegacy.resources.get("dynexec.ctored.executeB"));
         buttons.add(exec);
         del = new JButton(ModuleLegacy.resources.get("dynexec.ctored.deleteB"));
         buttons.add(del);

         del.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               if (CtorEditor.this.callCtorCommon instanceof Ctor) {
                  Ctor ctor = (Ctor) CtorEditor.this.callCtorCommon;
                  // Deleting clears the constructor on the owning object, or the static
                  // constructor on the target object. This panel does not refresh itself
                  // afterwards.
                  ctor.getForObj().setConstructor(null);
               } else {
                  StaticCtor staticCtor = (StaticCtor) CtorEditor.this.callCtorCommon;
                  staticCtor.getTargetComplexObj().setStaticConstructor(null);
               }
            }
         });

         exec.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The made-call flag is cleared first so that a repeated Execute runs the call
               // again.
               CtorEditor.this.callCtorCommon.setIsCallMade(false);
               CtorEditor.this.invoke();
            }
         });
         add(buttons, "South");
      }
   }

   /**
    * get the exec button so we can modify it
    */
   public JButton getExecButton() {
      return exec;
   }

   /**
    * get the del button so we can modify it
    */
   public JButton getDeleteButton() {
      return del;
   }

   /**
    * invoke the constructor
    */
   public boolean invoke() {

      // stop any editing currently in progress (if focus lost without ENTER)
      TableCellEditor tce = table.getTable().getCellEditor();
      // A cell still being edited has not reached the model yet, so without this the call would
      // run with the old value.
      if (tce != null) {
         tce.stopCellEditing();
      }

      try {
         // Execute with the values that the user has put into the parameter table
         callCtorCommon.execute(tni == null ? null : tni.getTestCaseInfo().getTestExec());

         // invoke ctor ok. Check for an exception caused BY the ctor
         if (callCtorCommon.didCallThrowEx()) {
            // A call that went through but whose target threw is reported as information, and
            // invoke() still returns true. Only a DynExecEx returns false.
            InvocationEx iex = callCtorCommon.getCallEx();
            String msg = ModuleLegacy.resources.get("dynexec.ctored.ctorex") + " " + iex.toString();
            LisaGuiPanel.infoMsg(this, title, msg);
         }

      } catch (DynExecEx ex) {
         LisaGuiPanel.errorMsg(this, title, ex.getMessage(), ex);
         return false;
      }

      return true;
   }

   /**
    * prepare the table for editing and override the behaviour
    */
   public void prepTable(JTable tbl) {

      // override the popup editors
      TableColumnModel cm = tbl.getColumnModel();
      // Column indexes are fixed by ParamsTableModel: 3 and 4 get checkbox editors, 2 is the
      // class, and 5 is the value.
      TableColumn col = cm.getColumn(3);
      col.setCellEditor(new DefaultCellEditor(new JCheckBox()));
      col = cm.getColumn(4);
      col.setCellEditor(new DefaultCellEditor(new JCheckBox()));
      // Without a test node there is no test case to pull properties from, so valueCombo stays
      // null.
      if (tni != null) {

         valueCombo = CEProperty
               .setTableColumnAsPropCombo(tbl, 5, tni.getTestCaseInfo(), false, true);
      }

      tbl.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e) {
            doPopup(e);
         }
      });
      tbl.setToolTipText(ModuleLegacy.resources.get("dynexec.ctored.clickforeditor"));
   }

   /**
    * fired from mousePressed
    */
   private void doPopup(MouseEvent e) {

      // The popup needs Ctrl held down and the 0x400 modifier bit clear. Any other click falls
      // through to the table's normal editing.
      if (e.isControlDown() && (e.getModifiers() & 0x400) == 0) {
         // we're setup for a class choice if the user presses cntl
         JTable tbl = (JTable) e.getSource();
         int col = tbl.columnAtPoint(e.getPoint());
         if (col == 2) {
            // do fancy class path-getter-dialog
            launchClassPathGetter(e);
         } else if (col == 5) {
            // do complex editor
            launchComplexEditor(e);
         }
         return;
      }
   }

   private ClasspathDlg cpdlg = null;

   /**
    * using the class that has been selected for the ctor,
    * display the class path dialog and return us the selected class
    */
   private void launchClassPathGetter(MouseEvent e) {

      try {
         JTable t = (JTable) e.getSource();
         int row = t.rowAtPoint(e.getPoint());

         String className = null;
         // The model must have a parameter entry for this row before the type or value is read.
         model.ensureWeHaveOne(row);
         Class paramClass = callCtorCommon.getParameterType(row);

         while (true) {
            // A fresh dialog is built on each pass, because cpdlg is cleared straight after every
            // use.
            if (cpdlg == null) {
               cpdlg = ClasspathDlg.makeClasspathDlg(me, ClasspathFilter.getClassFilter());
            }
            className = cpdlg.getClassFromUser(); // will have filled in jtextfield, and user picked one
            cpdlg = null;
            // A null class name means the user cancelled, and the model is left untouched.
            if (className == null)
               break;

            // check type
            Class typ = Class.forName(className, true, Environment.getClassLoader());
            // The loop keeps asking until the chosen class is compatible with the declared
            // parameter type or the user cancels. Only a compatible pick changes the model.
            if (Utilities.areClassesCompatible(paramClass, typ)) {
               // got here, classes ok. Put them permanently into the model
               // tell the model to get things in order
               model.figureOutTypeChange(row, className);
               break; // break out of loop
               // O/W incompatible...tell user and try again
            } else {
               LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.ctored.notcompat", new String[] {
                     className, JavaDocUtils.getNiceClassName(paramClass) }));
            }
         } // while user has not selected correct implementation for paramClass
      } catch (Throwable ex) {
         LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.ctored.badprepMsg"), ex);
      }
   }

   /**
    * launch the complex object editor for a parameter
    * if it is not a simple obj
    */
   private void launchComplexEditor(MouseEvent e) {
      try {
         JTable t = (JTable) e.getSource();
         int row = t.rowAtPoint(e.getPoint());
         model.ensureWeHaveOne(row);
         DynObject d = callCtorCommon.getParameter(row);
         // filter simple objects out
         if (d.isSimple()) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.ctored.simpleDirectMsg"));
            return;
         }
         if (d.isInterface()) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("dynexec.ctored.needConcreteMsg"));
            return;
         }
         DynObjectEditorBase.editInDialog(this, d, tni);

      } catch (Exception ex) {
         LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("dynexec.ctored.badprepMsg"), ex);
      }
      return;
   }

   /** Getter */
   public CallCtorCommon getCallCtorCommon() {
      return callCtorCommon;
   }

   /**
    * Refresh the editor contents
    */
   public void refresh() {
      model.refresh();
   }

   /**
    * refresh any properties
    */
   public void refreshPropCombos() {
      // Without a test node the combo was never created, so there is nothing to refresh.
      if (tni != null) {
         CEProperty.refreshList(valueCombo, tni.getTestCaseInfo());
      }
   }
}
