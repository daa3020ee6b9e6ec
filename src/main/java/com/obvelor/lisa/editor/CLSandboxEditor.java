/*
 * Companion editor for class-loader sandbox settings: a table of jar, zip or directory entries
 * plus a hot-deploy checkbox. setCompanionInfo ensures the companion holds a CLSandboxInfo, and
 * display builds the panel on its first call before loading that info into the table model and
 * checkbox. isEditorValid ends any active cell edit and rejects an empty entry, and save copies
 * the checkbox state back into the info. A popup action lets a row be filled by browsing the file
 * system.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.OpenDocumentDialog;
import com.obvelor.lisa.test.ClassLoaderSandbox;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JTable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The companion editor that is used to add files to the class loader sandbox
 */
public class CLSandboxEditor extends CustomCompanionEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.CLSandboxEditor";
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.CLSandboxEditor");

    /**
     * Becomes null after unplug. toString checks for that, but display, isEditorValid and save all
     * read from it.
     */
    private CompanionController ci; // this companion info
    public static final String NAME = ModuleLegacy.resources.get("editor.clsand.title");

    private static final String needDirMsg = ModuleLegacy.resources.get("editor.clsand.needdir");
    /**
     * Limits the file browser to files with the jar and zip extensions.
     */
    private static final SimpleFileFilter ff = new SimpleFileFilter(new String[] {"jar", "zip"},
            ModuleLegacy.resources.get("editor.clsand.ffdesc"));

    private BrandedTable entries;
    private JCheckBox hotDeployCB;

    private OneColTableModel model;

    /**
     * With this constructor, setCompanionInfo must be called before display, because display reads
     * ci.
     */
    public CLSandboxEditor() {
    }

    public CLSandboxEditor(TestCaseInfo tc, CompanionController ci) {
        setCompanionInfo(tc, ci);
    }

    /**
     * Sets vars up after instantiation
     * 
     * @param tc
     *            the test case that we are editing
     * @param ci
     *            the companion data that will be edited
     */
    public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
        this.ci = ci;
        // provide new data if the incoming data is null
        ClassLoaderSandbox.CLSandboxInfo info = (ClassLoaderSandbox.CLSandboxInfo) ci.getCustomParameters();
        // Missing data is replaced with a fresh CLSandboxInfo stored on the companion, so display
        // always finds an info object.
        if (info == null) {
            info = new ClassLoaderSandbox.CLSandboxInfo();
            ci.setCustomParams(info);
        }
    }

    /**
     * For event receipt comms - not used here
     */
    public void eventReceipt(Object ev) {
    }

    /**
     * Breaks the editor's ties to its companion data
     */
    public void unplug() {
        ci = null;
    }

    /**
     * returns help string for the Editor
     * 
     * @return help string
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.clsandhelp");
    }

    /**
     * Method getEditorName
     * 
     * @return The name of the editor
     */
    public String getEditorName() {
        return NAME;
    }

    /**
     * Builds the panel once, when display first finds no table. Before that, entries and
     * hotDeployCB are null.
     */
    private void setup() {
        setLayout(new ExpressionLayout());

        // Forwards the table's add, delete and move buttons to the model. New rows start as an
        // empty string, which isEditorValid rejects until the row is filled.
        BrandedTableHandler bth = new BrandedTableHandler() {
            public void addRow(JTable currentOfTable) {
                model.addRow(currentOfTable, "");
            }

            public void delRow(JTable currentOfTable) {
                model.delRow(currentOfTable);
            }

            public void moveRowUp(JTable currentOfTable) {
                model.moveRowUp(currentOfTable);
            }

            public void moveRowDown(JTable currentOfTable) {
                model.moveRowDown(currentOfTable);
            }

            public void dblClick(JTable onTable, int row, int col) {
            }
        };

        // Starts with an empty list; display then supplies the real entries.
        model = new OneColTableModel(ModuleLegacy.resources.get("editor.clsand.entrycol"), new LinkedList<String>());
        entries = new BrandedTable(bth, model, true, ModuleLegacy.resources.get("editor.clsand.attribsT"));
        JTable tbl = entries.getTable(); // get handle to the table so we can
                                         // add a tooltip

        // ------------------------------------------------
        // add a tooltip here
        tbl.setToolTipText(ModuleLegacy.resources.get("editor.clsand.tablett"));
        // -------------------------------------------------

        setupPopup();

        hotDeployCB = new JCheckBox(ModuleLegacy.resources.get("editor.clsand.useHotCB"));
        FixedWidthMultiLineDisplay doc = new FixedWidthMultiLineDisplay(ModuleLegacy.resources.get("editor.clsand.needinboth"));

        // The three layout expressions stack the parts from the bottom up. The doc text is pinned
        // to the parent's bottom, the checkbox sits 8 pixels above it, and the table's bottom ends
        // 4 pixels above the checkbox.
        add(entries, "name = 'entries'; place: rx = parent.rx; by = hd.y - 4;");
        add(hotDeployCB, "name = 'hd'; size: y = entries.by + 4; place: y = doc.y - h - 8;");
        add(doc, "name = 'doc'; size: y = hd.by + 8; place: y = parent.by - h; rx = parent.rx");

        // padding
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    private void setupPopup() {
        ActionManager am = entries.getActionManager();
        am.addPopupSeparator(0);
        Action pop = new AbstractAction(ModuleLegacy.resources.get("editor.clsand.filechooser")) {
            public void actionPerformed(ActionEvent event) {
                // Sets the table row from the popup event, so the chooser fills the row that was
                // clicked.
                entries.setRowFromActionEvent(event);
                int row = entries.getTable().getSelectedRow();
                if (row == -1)
                    return; // just in case
                launchFileChooser(row);
            }
        };
        am.registerAction(true, 0, pop, null);
    }

    private void launchFileChooser(int row) {
        try {
            JTable tbl = entries.getTable();
            // A null result means the user cancelled, and the row is left unchanged. A chosen path
            // goes into column 0 and becomes the starting folder for the next open dialog.
            String f = LisaBrowseForStreamButton.browseFilesystem(true, NAME, ff, tbl);
            if (f != null) {
                tbl.setValueAt(f, row, 0);
                OpenDocumentDialog.setLastPath(new File(f));
            }
        } catch (Exception ex) {
            // Any failure while browsing is shown to the user as an error dialog that includes the
            // exception message.
            LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("editor.clsand.badbrowseMsg") + " "
                    + ex.getMessage(), ex);
        }
    }

    // ----------------------------------------------------
    // customEditor methods
    // ----------------------------------------------------

    /** called to put data into the editor */
    public void display() {
        // Lazy construction means the panel is only built for an editor that is actually shown.
        if (entries == null)
            setup();
        ClassLoaderSandbox.CLSandboxInfo info = (ClassLoaderSandbox.CLSandboxInfo) ci.getCustomParameters();
        model.setRowData(info.entries);
        hotDeployCB.setSelected(info.useHot);
    }

    public String isEditorValid() {
        // Ends any active cell edit before the entries are checked.
        BrandedTable.cancelEditMode(entries.getTable());
        // need a dir on each row
        ClassLoaderSandbox.CLSandboxInfo info = (ClassLoaderSandbox.CLSandboxInfo) ci.getCustomParameters();
        Iterator<String> i = info.entries.iterator();
        while (i.hasNext()) {
            String s = i.next();
            // Stops at the first blank entry. For example, entries ["a.jar", ""] return
            // needDirMsg.
            if (StrUtil.isEmpty(s))
                return needDirMsg;
        }
        return null;
    }

    /** called to get data out of the editor */
    public void save() {
        // A null checkbox means display never ran, so there is no user input to copy.
        if (hotDeployCB != null) {
            ClassLoaderSandbox.CLSandboxInfo info = (ClassLoaderSandbox.CLSandboxInfo) ci.getCustomParameters();
            if (info == null)
                info = new ClassLoaderSandbox.CLSandboxInfo();
            info.useHot = hotDeployCB.isSelected();
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("CLSandboxEditor");
        // The companion's parameter text is appended only while the editor is still plugged in.
        if (ci != null)
            sb.append(ci.getCustomParameters().toString());
        return sb.toString();
    }

}
