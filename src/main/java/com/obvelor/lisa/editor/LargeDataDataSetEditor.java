/*
 * Shows an editor for a data set stored in an LDS table file, letting the user create or open the
 * file, edit its rows and columns in a table, and save changes back to it. display() builds the
 * components once through setup(), then fillInComponents() reads the "fileName" parameter and
 * loads the file through openTableFile(), which hands the open LargeDataTableFile to the inner
 * DataModel. DataModel presents the file to the JTable with an extra Boolean "enabled" column at
 * model index 0, so file column = model column - 1 throughout. Button presses are routed through
 * actionPerformed(). Saving builds a view-to-file column mapping and commits edits, in a
 * background thread behind a modal progress dialog for large files; the editor closes any open
 * file when it reopens one and in destroy().
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.components.BandedTable;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.Label;
import com.obvelor.util.swing.controls.ProgressBar;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Editor for LDS files.
 */
public final class LargeDataDataSetEditor extends BaseDataSetEditor implements ActionListener {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.LargeDataDataSetEditor"; //$NON-NLS-1$
    /**
     * Used by the commit worker and by double-click editing to record errors that are otherwise
     * only shown as dialogs or swallowed.
     */
    private static Log LOG = LogFactory.getLog(LargeDataDataSetEditor.class.getName());
    /**
     * Restricts the browse button's file chooser to files with the lds extension.
     */
    private static SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "lds"//$NON-NLS-1$
                                              }, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.1"));

    /*
     * Number of rows at which we switch from a simple text display during a cell
     * edit event commit, to using a dialog with a progress bar.
     */
    private static final int SHOW_PROGRESS_CUTOFF = 10000;

    /**
     * Stays null until the first display(), which is what makes setup() run only once.
     */
    private DataSetController controller;
    private JTextField  fileName;
    private JButton     create;
    private JButton     open;
    /**
     * Table model over tableFile; it holds its own reference to the same file, set whenever
     * openTableFile() succeeds or fails.
     */
    private DataModel   dataModel;
    private BrandedTable      dataTable;
    private JButton     addColumn;
    private JButton     deleteColumn;
    private JButton     saveData;
    /**
     * Never laid out in the editor itself; it is shown only as the message body of the confirm
     * dialog in createADataSetFile().
     */
    private JPanel      createPanel;    // Create panel
    /**
     * Row count for a new file; it starts at "1", the smallest value createADataSetFile() accepts.
     */
    private JTextField  rowCount;
    private JTextField  columnNames;
    private LargeDataTableFile tableFile;  // The currently open/created LDS file

    @Override
    public void display() {
        // Get the components all hooked up, if they aren't already. One time only.
        if (controller == null) setup();

        // The base info editor and the table contents are refreshed from the controller's
        // parameters on every display, not only on the first one.
        getBaseInfoEditor(controller).display();
        fillInComponents();
        setTableEnabled();
        SwingMisc.repaintContainer(this);
    }

    private void setup() {
        controller = (DataSetController) getController();

        fileName   = new JTextField(25);
        create     = new JButton(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.2")); //$NON-NLS-1$
        open       = new JButton(ModuleCore.resources.get("autogen.util.swing.controls.BrowseForStreamButton.str.1")); //$NON-NLS-1$

        dataModel  = new DataModel();
        // The banded table and the BrandedTable wrapper below share one DataModel, so edits made
        // through either reach the same file.
        ITKOJTable table   = new BandedTable(dataModel);
        // dataModel is passed twice because it is both the AbstractTableModel and the
        // BrandedTableHandler that receives the row add, delete and move callbacks.
        dataTable  = new BrandedTable(dataModel, dataModel, false, null);

        addColumn    = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.addcol.b.tt"), ModuleLegacy.resources.getIcon("icon.list.colinsert"), "addcol");
        deleteColumn = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.delcol.b.tt"), ModuleLegacy.resources.getIcon("icon.list.coldelete"), "delcol");
        saveData     = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.5"), ModuleLegacy.resources.getIcon("icon.disk"), "saveData");

        rowCount   = new JTextField("1",  6);  //$NON-NLS-1$
        columnNames= new JTextField(40);
        createPanel= new JPanel(new ExpressionLayout());

        // The column and save buttons sit beside the BrandedTable's own row buttons, and
        // setTableEnabled() switches them on and off together.
        dataTable.getButtonPanel().add(addColumn);
        dataTable.getButtonPanel().add(deleteColumn);
        dataTable.getButtonPanel().add(saveData);
        dataTable.setTable(table);
        dataTable.render(true);
        // With auto-resize off, columns keep their own widths instead of being squeezed to fit,
        // which matters once a file has many columns.
        dataTable.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        create.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.7")); //$NON-NLS-1$
        open.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.8")); //$NON-NLS-1$
        rowCount.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.9")); //$NON-NLS-1$
        columnNames.setToolTipText(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.9")); //$NON-NLS-1$

        LisaBrowseForStreamButton browse = new LisaBrowseForStreamButton(true, fileFilter, fileName, false);

        setLayout(new ExpressionLayout());

        // ExpressionLayout positions each component by name relative to earlier ones, so the names
        // in these strings ('base', 'bfnL', 'bfn', 'brws', 'create') are referenced by the
        // constraints that follow.
        add(getBaseInfoEditor(controller),              "name = 'base'; place: rx = parent.rx"); //$NON-NLS-1$
        add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.10"),                        SwingConstants.RIGHT), "name = 'bfnL'; x += 4; y = base.by + 2; h = max(h, bfn.h, brws.h)"); //$NON-NLS-1$
        add(fileName,                                   "name = 'bfn'; x = bfnL.rx + 4; y = bfnL.y; h = bfnL.h; place: rx = brws.x - 4"); //$NON-NLS-1$
        add(browse.getComponent(),                      "name = 'brws'; y = bfnL.y; h = bfnL.h; size: x = bfn.rx + 4; place: x = parent.rx - w"); //$NON-NLS-1$
        add(create,                                     "name = 'create'; x = bfn.x; y = bfnL.by + 4"); //$NON-NLS-1$
        add(open,                                       "name = 'open'; x = create.rx + 4; y = create.y"); //$NON-NLS-1$
        add(dataTable,                                  "name = 'dataTable'; y = create.by + 4; place: rx = parent.rx; by = parent.by"); //$NON-NLS-1$

        //
        // Create table panel - used to create a new (empty) table file.
        //
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.11"), SwingConstants.RIGHT), "name = 'inrL'; w = max(w, cnL.w); h = max(h, inr.h)"); //$NON-NLS-1$
        // The label widths are tied together ('w = max(w, cnL.w)' and 'w = inrL.w') so both text
        // fields start at the same x.
        createPanel.add(rowCount,                                           "name = 'inr'; x = inrL.rx + 4; h = inrL.h; place: rx = parent.rx"); //$NON-NLS-1$
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.3"), SwingConstants.RIGHT),  "name = 'cnL'; y = inrL.by + 4; w = inrL.w; h = max(h, cn.h)"); //$NON-NLS-1$
        createPanel.add(columnNames,                                        "name = 'cn'; x = cnL.rx + 4; y = cnL.y; h = cnL.h; place: rx = parent.rx"); //$NON-NLS-1$
        createPanel.add(new JLabel(ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.12")), "name = 'l'; x = cn.x; y = cnL.by + 1"); //$NON-NLS-1$

        // Every button reports to this editor, and actionPerformed() tells them apart by event
        // source.
        create.addActionListener(this);
        open.addActionListener(this);
        addColumn.addActionListener(this);
        deleteColumn.addActionListener(this);
        saveData.addActionListener(this);
    }

    private void fillInComponents() {
        // "fileName" is the one parameter this editor persists; create, open and save all write
        // it, and it may hold unresolved property placeholders.
        String currentFileName = controller.getParameters().getParameter("fileName").getValue(); //$NON-NLS-1$

        // With no stored name, a default of "<element name>.lds" is suggested: under the test case
        // path when there is no project root, under the project's Data folder otherwise. Nothing
        // is opened and the table is left empty.
        if (StrUtil.isEmpty(currentFileName)) {
            TestCaseInfo tci = controller.getTestCase();

            currentFileName = ""+controller.getElementName() + ".lds";  //$NON-NLS-1$ //$NON-NLS-2$
            if (tci != null) {
                if (tci.getProjectRoot() == null) currentFileName = "{{LISA_TC_PATH}}/" + currentFileName + "";  //$NON-NLS-1$ //$NON-NLS-2$
                else currentFileName = "{{LISA_RELATIVE_PROJ_ROOT}}/Data/" + currentFileName + "";  //$NON-NLS-2$
            }

            dataModel.setTableFile(null);
        }
        else openTableFile(controller.getTestCase().getTestExec().parseInState(currentFileName));

        fileName.setText(currentFileName);
    }

    /*
     * Open the specified file.  Handle failure by opening an empty/null table, and
     * displaying an error dialog explaining why the file couldn't be loaded.
     */
    private boolean openTableFile(String fullName) {
        // The previous file is closed first, so the editor holds at most one LDS file open at a
        // time.
        if (tableFile != null) {
            tableFile.close();
            tableFile = null;
        }

        try {
            tableFile = new LargeDataTableFile(fullName);
            // Edit mode is set before the model sees the file, so the table never reads a file
            // that cannot accept edits.
            tableFile.setEditMode();
            dataModel.setTableFile(tableFile);
            setTableEnabled();

            return true;
        }
        catch (Throwable th) {
            LisaGuiPanel.errorMsg(this,
                    ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"), //$NON-NLS-1$
                    ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.17"), th); //$NON-NLS-1$

            dataModel.setTableFile(null);
            setTableEnabled();
            return false;
        }
    }

    private void setTableEnabled() {
        // The model reports zero columns only when no file is loaded; a loaded file always has at
        // least the enabled column, so even a file with no data columns enables the buttons.
        boolean state = dataModel.getColumnCount() > 0;

        dataTable.getAddAction().setEnabled(state);
        addColumn.setEnabled(state);
        deleteColumn.setEnabled(state);
        saveData.setEnabled(state);
    }

    /*
     * Process button presses.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();

        if (source == create) createADataSetFile();
        else if (source == open) openTheSpecifiedFile();
        else if (source == addColumn) addNewColumn();
        else if (source == deleteColumn) deleteSelectedColumn();
        else if (source == saveData) saveFileData();
    }

    /*
     * Create a new data set file
     */
    private void createADataSetFile() {
        // Validation runs as a chain in which a non-null message marks the first failure, shown
        // once at the end instead of returning from each check.
        String name = fileName.getText().trim();
        String realName = name, colSpec;
        File file = null;
        int rows = -1;
        String[] columnNames = null;
        String message = null;

        if (StrUtil.isEmpty(name))
            message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.18"); //$NON-NLS-1$
        else {
            realName = controller.getTestCase().getTestExec().parseInState(name);
            file = new File(realName);
            File parent = file.getParentFile();

            // A bare name such as "x.lds" has no parent, and a parent that is not an existing
            // directory is rejected as well; the directory is never created here.
            if (parent == null || !parent.isDirectory())
                message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.19"); //$NON-NLS-1$
            else if (file.isFile()) {
                if (!LisaGuiPanel.askYesNo(this,
                        ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.20"), //$NON-NLS-1$
                        ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.21"))) //$NON-NLS-1$
                    return;
            }
        }

        if (message == null) {
            if (JOptionPane.showConfirmDialog(LisaFrame.getInstance(), createPanel,
                                              ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.22"), //$NON-NLS-1$
                                              JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION)
                return;

            colSpec = this.columnNames.getText().trim();
            // Non-numeric text falls back to -1, which the rows < 1 check then rejects along with
            // 0 and negatives.
            rows    = StrUtil.safeIntValue(rowCount.getText(), -1);

            if (rows < 1) message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.23"); //$NON-NLS-1$
            else if (StrUtil.isEmpty(colSpec)) message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.24"); //$NON-NLS-1$
            else columnNames = StrUtil.makeArrayFromCommas(colSpec);
        }


        if (message == null) {
            try {
                // The project panel is refreshed only when the test case has a project root.
                createEmptyFile(file, rows, columnNames, controller.getTestCase().getProjectRoot() != null);

                // The file is opened by its resolved path, but the parameter stores the name as
                // typed, placeholders included, and only if the open succeeded.
                if (openTableFile(realName))
                    controller.getParameters().getParameter("fileName").setValue(name); //$NON-NLS-1$
            }
            catch (Throwable th) {
                LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"), //$NON-NLS-1$
                                      ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.25"), th); //$NON-NLS-1$
            }
        }
        else LisaGuiPanel.errorMsg(this, ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.29"), message); //$NON-NLS-1$
    }

    /*
     * Create an empty LDS file containing the specified number of columns and
     * rows. If the file is intended for the project dir, refresh the project tree.
     */
    private void createEmptyFile(File file, int rows, String[] columnNames, boolean inProject) throws Exception {
        // The file is built in memory with one column per name before anything is written.
        // Example: rows 3 and names {"a","b"} give 2 named columns and 3 rows.
        LargeDataTableFile creator = new LargeDataTableFile(columnNames.length);

        for (int loop = 0; loop < columnNames.length; loop++) creator.setColumnName(loop, columnNames[loop]);

        for (int loop = 0; loop < rows; loop++) creator.addRow(true);

        FileOutputStream out = new FileOutputStream(file);
        // finalizeContent writes the built table to the stream; the file on disk is replaced only
        // at this point, after the confirmation earlier.
        creator.finalizeContent(out);
        out.close();

        if (inProject) LisaFrame.getLisaMainPanel().refreshProjectPanel();
    }

    /*
     * Open the entered file name, displaying an error if it turns out not
     * to exist.
     */
    private void openTheSpecifiedFile() {
        // Mirrors createADataSetFile(): the name is trimmed, placeholders are resolved, and the
        // resolved path must be an existing regular file before openTableFile() is tried.
        String name = fileName.getText().trim();
        String realName = name;
        File file = null;
        String message = null;

        if (StrUtil.isEmpty(name)) message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.18"); //$NON-NLS-1$
        else {
            realName = controller.getTestCase().getTestExec().parseInState(name);
            file     = new File(realName);

            if (!file.isFile()) message = ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.26"); //$NON-NLS-1$
        }

        if (message == null) {
            // As with create, the unresolved name is stored only after the file opens.
            if (openTableFile(realName)) controller.getParameters().getParameter("fileName").setValue(name); //$NON-NLS-1$
        }
        else LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.29"), message); //$NON-NLS-1$
    }

    /*
     * Add a new colmn after all others.
     */
    private void addNewColumn() {
        String newName = LisaGuiPanel.getTextField(this,
                                                   ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.27"), //$NON-NLS-1$
                                                   ModuleCore.resources.get("autogen.editor.DataSetBaseInfoEditor.str.8")); //$NON-NLS-1$

        // A blank name adds nothing; the new column always goes after the last file column.
        if (!StrUtil.isEmpty(newName)) dataModel.addColumn(newName);
    }

    /*
     * Remove the currently selected column, if any.
     */
    @SuppressWarnings("boxing")
	private void deleteSelectedColumn() {
        // The selection is a view index, so it must be converted before it means anything to the
        // model.
        int column = dataTable.getTable().getSelectedColumn();

        if (column >= 0) {
            /*
             * Get the model column - remember that the table has an extra column at index 0 so
             * if some model columns have been moved, or 0 is selected (the boolean "enabled"
             * column), we can get some strange results without the index switch.
             */
            column = dataTable.getTable().convertColumnIndexToModel(column);

            // Model column 0 is the enabled column and is never deleted; the confirm prompt names
            // the column that will go.
            if (column > 0 && LisaGuiPanel.askYesNo(this,
                    ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.28"), //$NON-NLS-1$
                    ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.29", dataModel.getColumnName(column)))) //$NON-NLS-1$
                dataModel.deleteColumn(column);
        }
    }

    @Override
    public String isEditorValid() {
        // Ends any cell edit in progress so its value reaches the file before validation or save
        // reads it.
        if (dataTable != null) SwingMisc.endTableCellEditing(dataTable.getTable());
        return getBaseInfoEditor(controller).isEditorValid();
    }

    @Override
    public void save() {
        // The base info is saved before the file data, and saveFileData() also writes the file
        // name parameter.
        getBaseInfoEditor(controller).save();
        saveFileData();
    }

    /*
     * Save the file name to the param controller if necessary, and commit any
     * outstanding table edits if necessary.
     */
    private void saveFileData() {
        Parameter backingFile = controller.getParameters().getParameter("fileName");  //$NON-NLS-1$

        // Make sure filename is updated
        backingFile.setValue(fileName.getText());
        if (dataTable != null) SwingMisc.endTableCellEditing(dataTable.getTable());

        if (tableFile != null)
            try {
                // The mapping is sized to the file's columns. The model has one more column, and
                // exactly one view position converts to model 0, so index ends exactly at
                // mapping.length.
                int[] mapping = new int[tableFile.getColumnCount()];
                int index=0;

                /*
                 * We need a column mapping from the table model to the
                 * table file. First of all, we have to adjust for leading
                 * columns in the table model that aren't present in the file.
                 * Secondly we have to account for swapped (reordered) columns.
                 */
                for (int loop=0; loop<dataModel.getColumnCount(); loop++) {
                    int column = dataTable.getTable().convertColumnIndexToModel(loop);

                    // The model-only enabled column (model index 0) is skipped, and every other
                    // model column shifts down by one to its file index. Example: view order
                    // 0,2,1 gives mapping {1,0}.
                    if (column != 0) mapping[index++] = column - 1;
                }

                // Writing happens only when the file reports edits that are not yet committed
                // under this mapping; otherwise a save touches only the parameter.
                if (tableFile.hasOutstandingEdits(mapping)) commitEdits(mapping);

                // Rebuilds the view columns in model order, undoing any drag reordering, so the
                // next mapping starts from view order equal to model order.
                dataTable.getTable().createDefaultColumnsFromModel();
            }
            catch (Throwable th) {
                LisaGuiPanel.errorMsg(this,
                        ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.16"),  //$NON-NLS-1$
                        ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.30"), th); //$NON-NLS-1$
            }
    }

    /*
     * Call tableFile.commitEdits(), displaying a modal dialog box with a progress bar
     * for large tables. Re-throw any exception that might occur duing the commit operation.
     */
    private void commitEdits(final int[] mapping) throws Exception {
        // Below the cutoff the commit runs on the calling thread with no progress display: 9,999
        // rows commit directly, while 10,000 rows go through the dialog.
        if (tableFile.getRowCount() < SHOW_PROGRESS_CUTOFF) {
            tableFile.commitEdits(mapping, null, null);
        }
        else {
            final Label       label = new Label();
            final ProgressBar progress = new ProgressBar();
            // One-element array because the anonymous worker can only capture final locals; it
            // carries the failure back to this thread.
            final Exception[] exception = new Exception[1];
            final JDialog     dialog = new JDialog(LisaFrame.getInstance(),
                                                   ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.str.31"),  //$NON-NLS-1$
                                                   true);
            final JComponent  content = (JComponent) dialog.getContentPane();
            final Runnable    worker = new Runnable() {
                public void run() {
                    try {
                        tableFile.commitEdits(mapping, label, progress);
                    }
                    catch (Exception e) {
                        LOG.error("An error occurred committing our edits.", e); //$NON-NLS-1$
                        exception[0] = e;
                    }

                    // dispose() runs after both success and failure; without it the modal
                    // setVisible(true) below would never return.
                    dialog.dispose();
                }
            };

            label.setHorizontalAlignment(SwingConstants.LEFT);
            progress.setUpdateThreshhold(1000);
            content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            content.setLayout(new BorderLayout(4, 4));
            content.add(label, BorderLayout.NORTH);
            content.add(progress, BorderLayout.SOUTH);
            dialog.pack();
            // Keeps the packed height but fixes the width at 300 pixels, and the dialog cannot be
            // resized.
            dialog.setSize(300, dialog.getHeight());
            dialog.setResizable(false);
            // A null relative component centres the dialog on the screen.
            dialog.setLocationRelativeTo(null);
            // The worker starts once the modal dialog has opened, because setVisible(true)
            // blocks until dispose() is called.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    new Thread(worker).start();
                }
            });
            dialog.setVisible(true);

            // Rethrows on the caller's thread, so saveFileData() shows the same error dialog for
            // large and small commits.
            if (exception[0] != null) throw exception[0];
        }
    }

    /*
     * The editor is about to close. If an LDS file is open, close it.
     */
    @Override
    public void destroy() {
        // Releases the open file when the editor goes away; the model still references it, but the
        // editor does not use it after this.
        if (tableFile != null) {
            tableFile.close();
            tableFile = null;
        }
    }

    /*
     * TableModel that represents/maps to the open LDS file.
     */
    private final class DataModel extends AbstractTableModel implements BrandedTableHandler {
        /**
         * Null means no file, in which case the row and column counts are zero and no other method
         * is reached through the table.
         */
        private LargeDataTableFile tableFile = null;

        DataModel() {
        }

        void setTableFile(LargeDataTableFile tableFile) {
            this.tableFile = tableFile;
            // A structure change makes the JTable rebuild its columns, which is needed because the
            // column count depends on the file.
            fireTableStructureChanged();
        }

        public int getRowCount() {
            return tableFile == null ? 0 : tableFile.getRowCount();
        }

        public int getColumnCount() {
            // One extra column for the enabled flag: a file with 3 columns gives 4 model columns,
            // 0 through 3.
            return tableFile == null ? 0 : tableFile.getColumnCount() + 1;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.DataModel.str.0") : tableFile.getColumnName(column - 1); //$NON-NLS-1$
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Boolean makes the table draw the enabled column as check boxes; every data column is
            // treated as text.
            return column == 0 ? Boolean.class : String.class;
        }

        public void addRow(JTable table) {
            try {
                // The new row goes at the end, so its index is the old count: with 5 rows the new
                // row is 5. Failures are printed and swallowed.
                int row = getRowCount();
                tableFile.addRow(true);
                fireTableRowsInserted(row, row);
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }

        public void delRow(JTable table) {
            int[] rows = table.getSelectedRows();

            // Rows are deleted from the last selected to the first so each deletion leaves the
            // lower indices unchanged; selection {2, 5} deletes 5, then 2.
            for (int loop=rows.length - 1; loop >= 0; loop--) {
                int row = rows[loop];

                if (row >= 0 && row < getRowCount()) {
                    tableFile.deleteRow(row);
                    fireTableRowsDeleted(row, row);
                }
            }
        }

        public void moveRowUp(JTable table) {
            int row = table.getSelectedRow();

            // The first row cannot move up; the selection follows the row to its new position.
            if (row > 0 && row < getRowCount()) {
                int other = row - 1;

                tableFile.swapRows(other, row);
                fireTableRowsUpdated(other, row);
                table.setRowSelectionInterval(other, other);
            }
        }

        public void moveRowDown(JTable table) {
            int row = table.getSelectedRow();

            // The last row cannot move down, hence the count - 1 bound.
            if (row >= 0 && row < getRowCount() - 1) {
                int other = row + 1;

                tableFile.swapRows(row, other);
                fireTableRowsUpdated(row, other);
                table.setRowSelectionInterval(other, other);
            }
        }

        public void dblClick(JTable table, int row, int column) {
            // Double-clicking the enabled column gives -1 and is ignored.
            column = table.convertColumnIndexToModel(column) - 1;  // Adjust for extra column on left

            if (column >= 0) {
                try {
                    PopoutTextView.launchExtendedView(LisaFrame.getMe(),
                                                      ModuleCore.resources.get("autogen.editor.LargeDataDataSetEditor.DataModel.str.1"), //$NON-NLS-1$
                                                      tableFile.getCellValue(row, column),
                                                      true, true, null, false, 80);

                    // The value is written back only if the current viewer reports a change, and
                    // the file is updated before the table is told to redraw.
                    PopoutTextView popout = PopoutTextView.getCurrentViewer();

                    if (popout.isChanged()) {
                        tableFile.setCellValue(popout.getEditor().getText(), row, column);
                        fireTableRowsUpdated(row, row);
                    }
                }
                catch (Throwable th) {
                    LOG.error("An exception occurred accessing a cell value.", th); //$NON-NLS-1$
                }
            }
        }

        void addColumn(String name) {
            // Appends at the index equal to the current column count, i.e. after the last file
            // column.
            tableFile.addColumn(tableFile.getColumnCount(), name);
            fireTableStructureChanged();
        }

        void deleteColumn(int column) {
            // Takes a model index and shifts it to the file index; callers must never pass 0.
            tableFile.deleteColumn(column - 1);
            fireTableStructureChanged();
        }

        public Object getValueAt(int row, int column) {
            try {
                // Any failure reading a cell shows as an empty cell instead of breaking table
                // painting.
                return column == 0 ? tableFile.isEnabled(row) : tableFile.getCellValue(row, column - 1);
            }
            catch (Throwable th) {
                return null;
            }
        }

        @SuppressWarnings("unused")
		public boolean isCellEditable(int row, int column) {
            // Every cell is editable, the enabled column included.
            return true;
        }

        public void setValueAt(Object value, int row, int column) {
            // The casts match getColumnClass(): Boolean for column 0 and String for the rest, with
            // the same shift to file columns.
            if (column == 0) tableFile.setEnabled(row, ((Boolean) value).booleanValue());
            else tableFile.setCellValue((String) value, row, column - 1);

            fireTableRowsUpdated(row, row);
        }
    }
}
