/*
 * Companion editor for a weighted list of browser user-agent strings. The list is stored as a
 * ParameterList of user-agent keys and integer weight values in the companion's custom parameters.
 * Attaching to a companion seeds that list from BrowserSelection's defaults when none exists. The
 * table UI is built on the first display and then loaded from the companion's current list.
 * isEditorValid checks every entry; after unplug drops the companion reference, display and
 * isEditorValid must not be called.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.test.BrowserSelection;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrowserSelectionEditor
    extends CustomCompanionEditor {
    /** Non-I18N external class name - DO NOT CHANGE */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.BrowserSelectionEditor";
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.BrowserSelectionEditor");
    static final long serialVersionUID = -6166889961551721861L;
    private CompanionController ci;
    public static final String NAME = ModuleLegacy.resources.get("editor.browserseled.title", new String[0]); // NOI18N
    private static final String invalidWeightMsg = ModuleLegacy.resources.get("editor.browserseled.badweight", new String[0]);
    private static final String emptyUserAgent = ModuleLegacy.resources.get("editor.browserseled.needuser-agent", new String[0]);
    private ParametersJTablePanel ptable = null;

    /** Creates new BrowserSelectionEditor */
    public BrowserSelectionEditor() {
        if (cat.isDebugEnabled()) {
            cat.debug("constructing non-UI");
        }
    }

    public BrowserSelectionEditor(TestCaseInfo ignored, CompanionController ci) {
        if (cat.isDebugEnabled()) {
            cat.debug("constructing for " + ci.toString());
        }

        setCompanionInfo(ignored, ci);
    }

    public void setCompanionInfo(TestCaseInfo ignored, CompanionController ci) {
        this.ci = ci;

        // A null list means the companion has none yet, so the defaults are stored back into it
        // and later display and validation calls can rely on a non-null list.
        ParameterList pl = (ParameterList) ci.getCustomParameters();

        if (pl == null) {
            pl = BrowserSelection.loadDefaultBrowsers();
            ci.setCustomParams(pl);
        }
    }

    public void eventReceipt(Object ev) {
        ;
    }

    public void unplug() {
        ci = null;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.browserSelection", new String[0]); // NOI18N
    }

    public String getEditorName() {
        return NAME;
    }

    private void setup() {
        setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.browserseled.attribsT", new String[0]))); // NOI18N

        ptable = new ParametersJTablePanel(false);
        // New rows start with an empty user agent and a weight of "1".
        ptable.getTableModel().setNewKeyValueDefaults("", "1");
        ptable.getTableModel().setColumnNames(ModuleLegacy.resources.get("editor.browserseled.user-agent", new String[0]),
                ModuleLegacy.resources.get("editor.browserseled.weight", new String[0]));

        // make combobox for first column
        ParameterList pl = BrowserSelection.loadDefaultBrowsers();
        // The key column uses an editable combo offering the default user agents, so a user can
        // pick one or type another; two clicks start editing.
        JComboBox cb = new JComboBox(pl.getKeyArray());
        cb.setEditable(true);

        TableColumn c = ptable.getTable().getColumnModel().getColumn(ptable.getTableModel().getKeyColId());
        DefaultCellEditor ce = new DefaultCellEditor(cb);
        ce.setClickCountToStart(2);
        c.setCellEditor(ce);

        ptable.setPopupCommandsEnabled(true);
        setLayout(new BorderLayout());

        add(ptable, BorderLayout.CENTER);
    }

    public void display() {
        if (ptable == null) {
            setup();
        }

        ParameterList pl = (ParameterList) ci.getCustomParameters();
        ptable.getTableModel().setParameters(pl);

        JTable jt = ptable.getTable();
        int w = jt.getWidth();

        // Column 0 is widened to two thirds only once the table is wider than 10 pixels; for
        // example, 300 pixels gives 200.
        if (w > 10) {
            jt.getColumnModel().getColumn(0).setWidth(w * 2 / 3);
        }
    }

    /**
     * Returns null when every entry passes; otherwise returns the message for the first failing
     * entry, either an empty or whitespace-only user agent or a weight that is not a non-negative
     * integer. "abc" and "-1" fail while "0" passes, and a null key or value also fails as a bad
     * weight through the catch.
     */
    public String isEditorValid() {
        BrandedTable.cancelEditMode(ptable.getTable());

        ParameterList pl = (ParameterList) ci.getCustomParameters();

        for (Enumeration<Parameter> e = pl.terms(); e.hasMoreElements();) {
            Parameter p = e.nextElement();

            try {
                if (p.getKey().length() == 0 || p.getKey().trim().length() == 0) {
                    return emptyUserAgent;
                }

                int i = Integer.parseInt(p.getValue());

                if (i < 0) {
                    return invalidWeightMsg;
                }
            } catch (Exception ex) {
                // bad element, no empty string allowed
                return invalidWeightMsg;
            }
        }

        return null;
    }

    public void save() {
        ;
        ;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("BrowserSelectionEditor");

        // After unplug ci is null, so only the class name is returned.
        if (ci != null) {
            sb.append(ci.getCustomParameters().toString());
        }

        return sb.toString();
    }
}
