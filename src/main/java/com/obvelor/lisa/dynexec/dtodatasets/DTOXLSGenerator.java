/*
 * Builds a dialog that attaches an Excel-backed DTO data set to the step selected in the active
 * test case editor. doDialog wraps this panel with OK and Cancel buttons. OK first runs
 * isEditorValid and, only when that returns null, runs doGenerator. doGenerator can write a
 * template workbook, registers an XLSDTODataSet controller on both the step and its test case, and
 * then optionally fills or reads the sheet and opens it in Excel. The constructor sets the node
 * and DTO class before the widgets are built, because initComponents reads both to fill the title
 * and the default property key.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.ControllerBase;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.javadoc.ClassDoc;
import com.obvelor.util.swing.BoldTitledBorder;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.FormSpec;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DTOXLSGenerator extends JPanel {
    /**
     * Receives non-fatal problems such as an unreadable existing workbook or a failed Excel
     * launch; errors that should stop the OK action go to an error dialog instead.
     */
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.dtodatasets.DTOXLSGenerator");

    /**
     * Localized dialog title, also used as the caption of every error message box raised from this
     * panel.
     */
    public static final String title = ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.0");

    private JTextField       propertyKeyTextField;
    private JRadioButton     useExistingFileRadioButton, makeNewFileRadioButton;
    private PrefillCombo     fileNamePrefillCombo;
    private JCheckBox        openFileInExcelCheckBox;
    private JCheckBox        endTestCheckBox;
    private JCheckBox        flattenChildPropertiesCheckBox;
    private JCheckBox        useNewEmptyCellSemanticsCheckBox;

    /**
     * Lower bound applied to the auto-sizing dialog in doDialog.
     */
    private static final Dimension MINIMUM_SIZE = new Dimension(450, 275);
    /**
     * Step that receives the data set; its test case supplies the existing data sets, the TestExec
     * and the state used to resolve file names.
     */
    private TestNodeInfo           node;
    /**
     * Type whose properties shape the template workbook and whose name is stored on the data set.
     */
    private Class<?>               dtoClass;

    /**
     * Builds two tabs. The first holds the property key, the existing/new file choice, the file
     * name with a browse button, and two checkboxes; the second holds the flattening and
     * empty-cell options. Requires node and dtoClass to be set already, since the title and
     * figureOutDSName read them.
     */
    private void initComponents() {

        JTabbedPane tabbedPane = new JTabbedPane();

        JPanel basicPanel       = new JPanel();
        JLabel propertyKeyLabel = new JLabel();
        propertyKeyTextField    = new JTextField(ClientUtils.FW_SMALL);
        JLabel fileTypeLabel    = new JLabel();
        useExistingFileRadioButton  = new JRadioButton();
        makeNewFileRadioButton      = new JRadioButton();
        JLabel fileNameLabel        = new JLabel();
        fileNamePrefillCombo        = new PrefillCombo(ModuleCore.resources.get("autogen.util.FileHelper.str.3", getClass().getName()), null, LisaPrefs.getLisaPrefsObj(), false, this);
        // The browse button is given the combo's component and the XLS file filter from
        // XLSDTODataSetEditor, tying it to the same field that isEditorValid and doGenerator read.
        LisaBrowseForStreamButton browseForFileButton = new LisaBrowseForStreamButton(true, XLSDTODataSetEditor.xlsFF, fileNamePrefillCombo.getComponent(), true);
        JPanel checkBoxPanel        = new JPanel();
        openFileInExcelCheckBox     = new JCheckBox();
        endTestCheckBox             = new JCheckBox();

        JPanel advancedPanel        = new JPanel();
        flattenChildPropertiesCheckBox = new JCheckBox();
        useNewEmptyCellSemanticsCheckBox = new JCheckBox();

        CellConstraints cc = new CellConstraints();

        setLayout(new BorderLayout());

        add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.1", dtoClass.getName())), BorderLayout.NORTH);

        //======== basicPanel ========
        {
            basicPanel.setBorder(new CompoundBorder(
                    new BoldTitledBorder(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.2")),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            // Nine columns: labels in 1, the two radio buttons in 3 and 5, a growing column 7 and
            // the browse button in 9, with 2, 4, 6 and 8 as gaps. Odd rows hold content and even
            // rows are 5dlu spacers.
            basicPanel.setLayout(new FormLayout(
                new ColumnSpec[] {
                    new ColumnSpec(ColumnSpec.RIGHT, Sizes.DEFAULT, FormSpec.NO_GROW),
                    new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX5, FormSpec.NO_GROW),
                    FormFactory.DEFAULT_COLSPEC,
                    new ColumnSpec(ColumnSpec.LEFT, Sizes.DLUX5, FormSpec.NO_GROW),
                    FormFactory.DEFAULT_COLSPEC,
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    new ColumnSpec(ColumnSpec.FILL, Sizes.DEFAULT, FormSpec.DEFAULT_GROW),
                    FormFactory.LABEL_COMPONENT_GAP_COLSPEC,
                    FormFactory.DEFAULT_COLSPEC
                },
                RowSpec.decodeSpecs("default, top:5dlu, default, top:5dlu, fill:default, top:5dlu, default")));

            //---- propertyKeyLabel ----
            propertyKeyLabel.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.4"));
            basicPanel.add(propertyKeyLabel, cc.xy(1, 1));
            // Spans columns 3 through 7 so the key field lines up with the file combo on row 5.
            basicPanel.add(propertyKeyTextField, cc.xywh(3, 1, 5, 1));
            propertyKeyTextField.setToolTipText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.5"));
            // Default key comes from the DTO class's short name, made unique among the test case's
            // data sets.
            propertyKeyTextField.setText(figureOutDSName());

            //---- fileTypeLabel ----
            fileTypeLabel.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.6"));
            basicPanel.add(fileTypeLabel, cc.xy(1, 3));

            //---- useExistingFileRadioButton ----
            useExistingFileRadioButton.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.7"));
            basicPanel.add(useExistingFileRadioButton, cc.xy(3, 3));

            //---- makeNewFileRadioButton ----
            makeNewFileRadioButton.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.8"));
            basicPanel.add(makeNewFileRadioButton, cc.xy(5, 3));

            //---- ButtonGroup ----
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(useExistingFileRadioButton);
            buttonGroup.add(makeNewFileRadioButton);
            // Existing-file mode is the default, so isEditorValid rejects a path that does not
            // exist until the user switches to new-file mode.
            useExistingFileRadioButton.setSelected(true);

            //---- fileNameLabel ----
            fileNameLabel.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.9"));
            basicPanel.add(fileNameLabel, cc.xy(1, 5));
            basicPanel.add(fileNamePrefillCombo.getComponent(), cc.xywh(3, 5, 5, 1));

            basicPanel.add(browseForFileButton.getComponent(), cc.xy(9,5));

            //======== checkBoxPanel ========
            {
                checkBoxPanel.setLayout(new FlowLayout());

                //---- openFileInExcelCheckBox ----
                openFileInExcelCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.10"));
                // Checked by default: after a successful generation doGenerator opens the file in
                // Excel on the event thread.
                openFileInExcelCheckBox.setSelected(true);
                checkBoxPanel.add(openFileInExcelCheckBox);

                //---- endTestCheckBox ----
                endTestCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.11"));
                // Checked by default: doGenerator then stores "end" as the data set's at-end
                // action instead of null.
                endTestCheckBox.setSelected(true);
                checkBoxPanel.add(endTestCheckBox);
            }
            // Spans all nine columns of the last content row.
            basicPanel.add(checkBoxPanel, cc.xywh(1, 7, 9, 1));
        }
        tabbedPane.addTab(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.12"), basicPanel);

        //======== advancedPanel ========
        {
            advancedPanel.setBorder(new CompoundBorder(
                    new BoldTitledBorder(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.9")),
                    BorderFactory.createEmptyBorder(3, 3, 3, 3)));
            advancedPanel.setLayout(new FormLayout("default", "default, top:5dlu, default"));

            //---- flattenChildPropertiesCheckBox ----
            flattenChildPropertiesCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.10"));
            // Default on; the value is only used when a new template file is generated.
            flattenChildPropertiesCheckBox.setSelected(true);
            advancedPanel.add(flattenChildPropertiesCheckBox, cc.xy(1, 1));

            //---- useNewEmptyCellSemanticsCheckBox ----
            useNewEmptyCellSemanticsCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.11"));
            // Default on; stored on the data set through
            // setUseNewEmptyCellSemanticsForFlattenedProperties.
            useNewEmptyCellSemanticsCheckBox.setSelected(true);
            advancedPanel.add(useNewEmptyCellSemanticsCheckBox, cc.xy(1, 3));
        }

        tabbedPane.addTab(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.13"), advancedPanel);

        add(tabbedPane, BorderLayout.CENTER);
    }


    /**
     * Shows the generator for the step selected in the current test case editor. Returns the
     * entered property key, or null if cancelled. The active app panel is cast to TestCaseEditor,
     * so a TestCaseEditor must be the active panel when this is called.
     */
    public static String doDialog(Class<?> dtoClass, Object instance) {
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        final TestCaseEditor tce = (TestCaseEditor)lmp.getCurrentActiveAppPanel();
        TestNodeInfo  node = tce.getModelEditor().getSelectedStep();
        final JDialog dialog  = new AutoSizeJDialog(LisaFrame.getMe(), true);

        dialog.setMinimumSize(MINIMUM_SIZE);
        dialog.setTitle(title);

        final DTOXLSGenerator generator = new DTOXLSGenerator(node, dtoClass);

        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout());
        p.add(generator,BorderLayout.CENTER);
        p.add(okc,BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dialog.setContentPane(p);

        // A validation message or a false result from doGenerator keeps the dialog open so the
        // user can correct the input; only a successful generation disposes it.
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String msg = generator.isEditorValid();
                if (msg != null) {
                    LisaGuiPanel.errorMsg(dialog, title, msg);
                    return;
                }
                if (!generator.doGenerator(tce, instance)) {
                    return;
                }
                dialog.dispose();
        }});

        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                dialog.dispose();
        }});

        SwingMisc.showDialogBox(dialog);
        // Once the dialog is closed, the cancel state decides the result. The returned key is also
        // the data set name and, for an existing file, the test state key.
        if (okc.isCanceled()) {
            return null;
        }
        return generator.getPropKey();
    }


    /**
     * Returns true once the data set is registered, and false after an error dialog, which leaves
     * the dialog open. File operations use the path resolved through test state, but the raw combo
     * text is stored as the data set location, so state references in it stay in the saved data
     * set.
     */
    private boolean doGenerator(TestCaseEditor tce, Object instance) {
        TestCaseInfo tc = node.getTestCaseInfo();
        TestExec     ts = tc.getTestExec();

        String file = ts.parseInState(fileNamePrefillCombo.getText());

        // In new-file mode the resolved path is created or truncated (append is false) and filled
        // with a template for dtoClass. isEditorValid has already rejected paths that exist, so an
        // existing file is not truncated here.
        if (makeNewFileRadioButton.isSelected()) {
            try {
                FileOutputStream fos = new FileOutputStream(file, false);
                XLSDTODataSet.generateTemplateXLS(fos, dtoClass, flattenChildPropertiesCheckBox.isSelected());
                fos.close();
            } catch (Throwable tw) {
                LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.20", tw.getMessage()), tw);
                return false;
            }
        }
        XLSDTODataSet ds;
        try {
            ds = new XLSDTODataSet();
            if (endTestCheckBox.isSelected()) {
                ds.setAtend("end");
            } else {
                ds.setAtend(null);
            }
            ds.setName(propertyKeyTextField.getText());
            ds.setDtoClass(dtoClass.getName());
            ds.setLocation(fileNamePrefillCombo.getText());
            ds.setUseNewEmptyCellSemanticsForFlattenedProperties(useNewEmptyCellSemanticsCheckBox.isSelected());

            // The factory creates the controller for XLSDTODataSet, and migrate fills it from ds.
            // It is then added to both the step's and the test case's lists; isEditorValid checks
            // new names against the test case list.
            DataSetController dsi = DataSetController.factory(tc, XLSDTODataSet.class.getName());
            dsi.migrate(ds);

            node.dataSets.add(dsi);
            node.getTestCaseInfo().dataSets.add(dsi);

            // Rebuilds the graph, signals the model change and selects the new controller so the
            // editor shows it.
            tce.getModelEditor().rebuildGraph();
            tce.getModelEditor().dataModelChanged();
            tce.getModelEditor().selectController(dsi);

            // Only a freshly generated file receives the supplied instance; with a null instance
            // the template stays as generated.
            if (makeNewFileRadioButton.isSelected() && instance != null) {
                ObjWriter objWriter = new ObjWriter(ds, instance, ts);
                objWriter.writeObject();
            }

        }  catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.14", tw.getMessage()), tw);
            return false;
        }

        // For an existing file, reads one record against the full serializable state and, if the
        // record maps the property key to a value, stores that value in test state. An empty
        // result is only logged and read errors are only warned, so the method still returns true.
        if (useExistingFileRadioButton.isSelected()) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, ?> map = (Map)ds.getRecord(ts.getAllSerializableState());
                if (map == null || map.get(propertyKeyTextField.getText()) == null) {
                    cat.info("There are no rows in this XLS file so be sure to add one before using it.");
                } else {
                    // expose the first record's object in the test state under the property key
                    Object dto = map.get(propertyKeyTextField.getText());
                    ts.setStateValue(propertyKeyTextField.getText(), dto, false);
                }
            }  catch (Throwable tw) {
                cat.warn("There was an error reading the XLS document: " + tw.getMessage(), tw);
            }
        }

        // The launch is deferred with invokeLater until after this handler returns, using final
        // copies of the path and TestExec for the anonymous Runnable; a launch failure is only
        // logged.
        if (openFileInExcelCheckBox.isSelected()) {
            final String  ffile = file;
            final TestExec fts = ts;
            SwingUtilities.invokeLater(new Runnable() { public void run() {
                try {
                    DTODataSetEditor.launchExcel(ffile, fts);
                } catch (Exception e) {
                    cat.info("Could not launch Excel: " + e.getMessage(), e);
                }
            }});
        }

        // The file name is added to the combo's remembered entries only after the whole generation
        // has succeeded.
        fileNamePrefillCombo.saveCurrentEntry();
        return true;
    }


    /**
     * Fields are assigned before initComponents because building the widgets reads dtoClass and
     * node.
     */
    public DTOXLSGenerator(TestNodeInfo node, Class<?> dtoClass) {
        this.node = node;
        this.dtoClass = dtoClass;
        this.initComponents();
    }

    /**
     * Asks ControllerBase for a name based on the class's short name and the test case's existing
     * data sets, then removes a trailing "1". For example, Order1 becomes Order while Order2 is
     * kept. isEditorValid still checks the final key against existing names.
     */
    private String  figureOutDSName() {
        ClassDoc clsdoc = new ClassDoc(dtoClass);
        TestCaseInfo tc = node.getTestCaseInfo();
        String name = ControllerBase.getNewName(tc.dataSets, clsdoc.getShortName());
        if (name.endsWith("1")) {
            name = name.substring(0, name.length()-1);
        }
        return name;
    }

    /**
     * Returns null when the input is acceptable, otherwise the message for the first failed check:
     * an empty key, a key equal (ignoring case) to an existing data set name, an empty resolved
     * file name, an existing file in new-file mode, or a missing file in existing-file mode.
     */
    public String isEditorValid() {
        String prop = propertyKeyTextField.getText();
        if (StrUtil.isEmpty(prop)) {
            return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.15");
        }
        TestCaseInfo tc = node.getTestCaseInfo();
        for (Controller dataSet : tc.dataSets) {
            // Each entry of the test case's data set list is cast to DataSetController; any other
            // Controller type there would throw ClassCastException.
            DataSetController dsc = (DataSetController)dataSet;
            if (prop.equalsIgnoreCase(dsc.getName())) {
                return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.16");
            }
            
        }

        TestExec ts = tc.getTestExec();
        String file = ts.parseInState(fileNamePrefillCombo.getText());
        if (StrUtil.isEmpty(file)) {
            return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.17");
        }

        // Example: with new-file selected, a path that exists fails; with existing-file selected,
        // a path that does not exist fails; the other two combinations pass.
        boolean exists = StreamHelp.checkFileStreamExists(file);
        if (exists && makeNewFileRadioButton.isSelected()) {
            return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.18");
        } else if (!exists) {
            if (useExistingFileRadioButton.isSelected()) {
                return ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSGenerator.str.19");
            }
        }

        return null;

    }

    /**
     * Read by doDialog after the dialog closes, so it returns whatever text the key field held at
     * that moment.
     */
    private String getPropKey () {
        return propertyKeyTextField.getText();
    }
}
