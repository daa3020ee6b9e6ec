/*
 * Builds the editor for an Excel-backed dataset: the base info editor on top, then a panel with a
 * file-location chooser, a sheet-name combo box and, on Windows or macOS, an open button. setup
 * runs once, on the first display, binding the controller's "location" and "sheetname" parameters
 * to the chooser and combo and linking the combo to the chooser. isEditorValid checks the base
 * editor and then requires a non-empty location; save pushes base info, chooser and combo values
 * back. openXLS expands the location against the test state and launches Excel through
 * DTODataSetEditor.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.dtodatasets.DTODataSetEditor;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.swing.ParameterComboBox;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Excel dataset editor
 * 
 * 
 */
public class ExcelDataSetEditor extends BaseDataSetEditor {
   @NonNls
   public static final String CLASS = "com.obvelor.lisa.editor.ExcelDataSetEditor";
   protected static Log cat = LogFactory.getLog(CLASS);

   /**
    * Captured in setup, so it stays null until the first display.
    */
   private DataSetController ctr;

   private JPanel mainPanel;
   private CEParameterExcelSheets fs;
   private ParameterComboBox cb;
   /**
    * Controller's parameter list, shared with the chooser and combo; isEditorValid reads the
    * location from it.
    */
   private ParameterList pl;

   /**
    * The chooser receives the parameter list, its location parameter and the combo before either
    * control is displayed, and the panel is built after both are displayed.
    */
   private void setup() {
      ctr = (DataSetController)getController();

      // file system panel for selecting a file
      fs = new CEParameterExcelSheets();
      fs.setTestExec(ctr.getTestCase().getTestExec());
      cb = new ParameterComboBox();

      pl = ctr.getParameters();

      fs.setParameterList(pl);
      Parameter p = pl.getParameter("location");
      fs.setParameter(p);
      p = pl.getParameter("sheetname");
      cb.setParameter(p);
      fs.setComboBox(cb);
      fs.display();
      cb.display();

      mainPanel = createExcelInfoInputPanel();

      // main panel
      setLayout(new BorderLayout());
      add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
      add(mainPanel, BorderLayout.CENTER);
   }

   // panel for the Excel file, sheet name and open button
   private JPanel createExcelInfoInputPanel() {
      // Rows 0, 2 and 4 are spacing struts, row 1 holds the file chooser, row 3 the sheet combo,
      // row 5 the buttons and row 6 a filler that takes the leftover height.
      JPanel pnlExcel = new JPanel(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();

      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createVerticalStrut(5), constraints);

      // Excel file name
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(fs.getLeftComponent(null), constraints);
      constraints.gridx = 1;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createHorizontalStrut(5), constraints);
      constraints.gridx = 2;
      constraints.gridy = 1;
      // Weight 1 on column 2 lets the file field take all extra width.
      constraints.weightx = 1;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      pnlExcel.add(fs.getCenterComponent(null), constraints);
      constraints.gridx = 3;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createHorizontalStrut(10), constraints);
      constraints.gridx = 4;
      constraints.gridy = 1;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      pnlExcel.add(fs.getRightComponent(null), constraints);

      // sheetname associated with the Excel file
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createVerticalStrut(5), constraints);

      constraints.gridx = 0;
      constraints.gridy = 3;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(cb.getLeftComponent(null), constraints);
      constraints.gridx = 1;
      constraints.gridy = 3;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createHorizontalStrut(5), constraints);
      constraints.gridx = 2;
      constraints.gridy = 3;
      // weightx is still 0 from above, but GridBagLayout gives a column the largest weight of its
      // cells, so column 2 keeps weight 1 and the combo stretches too.
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      pnlExcel.add(cb.getCenterComponent(null), constraints);

      constraints.gridx = 0;
      constraints.gridy = 4;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.NONE;
      pnlExcel.add(Box.createVerticalStrut(5), constraints);

      // buttons to open
      constraints.gridx = 0;
      constraints.gridy = 5;
      constraints.weightx = 0;
      // The buttons span all five columns; gridwidth is never reset, so the final filler strut
      // spans five columns as well.
      constraints.gridwidth = 5;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.NONE;
      final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
      // The buttons panel is added even when no open button is created, leaving an empty row.
      if (openIsSupported()) {
         JButton open = new JButton(ModuleCore.resources.get("autogen.editor.ExcelDataSetEditor.str.0"));
         open.setToolTipText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.8"));
         open.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
               openXLS();
            }
         });
         buttons.add(open);
      }
      pnlExcel.add(buttons, constraints);

      constraints.gridx = 0;
      constraints.gridy = 6;
      constraints.weightx = 0;
      // Vertical weight on the last row pushes the rows above it to the top.
      constraints.weighty = 1;
      constraints.anchor = GridBagConstraints.CENTER;
      constraints.fill = GridBagConstraints.VERTICAL;
      pnlExcel.add(Box.createVerticalStrut(5), constraints);

      pnlExcel.setBorder(Borders.createGroupBox(null));

      return pnlExcel;
   }

   private void openXLS() {
      // With no file entered, an info message is shown and nothing is launched.
      if (StrUtil.isEmpty(fs.tf.getText())) {
         LisaGuiPanel.infoMsg(this,
               ModuleCore.resources.get("autogen.editor.ExcelDataSetEditor.str.1"),
               ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.13"));
         return;
      }

      TestExec ts = ctr.getTestCase().getTestExec();

      // The location text is expanded against the test state; on Windows a resource-supplied
      // prefix is inserted in front and a closing double quote appended.
      StringBuffer cmdLine = new StringBuffer(ts.parseInState(fs.tf.getText()));
      if (OSUtils.isWindows()) {
         cmdLine.insert(0, ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.14")).append("\"");
      }
      try {
         // Any launch failure is reported in an error dialog that includes the exception message.
         DTODataSetEditor.launchExcel(cmdLine.toString(), ts);
      } catch (Exception e) {
         LisaGuiPanel.errorMsg(this,
               ModuleCore.resources.get("autogen.editor.ExcelDataSetEditor.str.1"),
               ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.15", e.getMessage()), e);
      }
   }

   private boolean openIsSupported() {
      // Same platforms on which openXLS can be triggered at all, since the button exists only
      // here.
      return Utilities.isWindows() || Utilities.isOSX();
   }

   public String isEditorValid() {
      String msg = getBaseInfoEditor(ctr).isEditorValid();
      if (msg != null) return msg;

      // pl is null before the first display, in which case only the base info is checked.
      if (pl != null) {
         String value = pl.getParameterValue("location");
         if (StrUtil.isEmpty(value)) {
            return ModuleLegacy.resources.get("editor.dataset.excelfile.missingfilename");
         }
      }

      return null;
   }

   public void display() {
      // mainPanel marks that setup has run, so components are built on the first call only.
      if (mainPanel == null) setup();
      getBaseInfoEditor(ctr).display();
   }

   public void save() {
      // Depends on display having run, since fs and cb are created in setup.
      getBaseInfoEditor(ctr).save();
      fs.save();
      cb.save();
   }

}
