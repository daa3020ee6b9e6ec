/*
 * Holds the find/replace choices a user makes in a modal dialog and keeps the last accepted
 * choices in the session state. The factory builds the widgets, then fills them from the state.
 * showDialog shows the panel with OK and Cancel buttons, and afterwards sets the canceled flag.
 * Only an accepted dialog with non-empty find text writes the choices back. The getters then read
 * the widgets directly, so callers should check isCanceled before using them.
 */
package com.obvelor.util.text;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import com.obvelor.util.ISessionState;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

/**
 * The find / replace choices: the text to find (and to replace it with), case sensitivity,
 * regular expressions and whether only the selected text is searched. The last choices are kept
 * in the session state.
 */
public class SearchAndReplacePanel extends JPanel {

    /**
     * The one state key for all five choices; they are stored together as a single map under it.
     */
    private static final String STATE_KEY = "SearchAndReplacePanel.settings";

    private final ISessionState state;
    private final JTextField searchText = new JTextField(30);
    private final JTextField replaceText = new JTextField(30);
    private final JRadioButton find = new JRadioButton("Find", true);
    private final JRadioButton replace = new JRadioButton("Replace");
    private final JCheckBox caseSensitive = new JCheckBox("Case sensitive");
    private final JCheckBox regEx = new JCheckBox("Regular expression");
    private final JCheckBox selectedOnly = new JCheckBox("Selected text only");
    /**
     * Starts true, so a panel whose dialog was never shown reads as canceled; only showDialog can
     * clear it.
     */
    private boolean canceled = true;

    /**
     * Private, so every panel comes from the factory. The widgets are added as rows top to bottom,
     * and restore runs last because it writes into widgets that must already exist.
     */
    private SearchAndReplacePanel(ISessionState state) {
        super(new GridBagLayout());
        this.state = state;
        // The group keeps exactly one of Find and Replace selected; Find starts selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(find);
        bg.add(replace);
        JPanel action = new JPanel();
        action.add(find);
        action.add(replace);
        GridBagHelper.addRow2GB(this, "Find what:", searchText);
        GridBagHelper.addRow2GB(this, "Replace with:", replaceText);
        GridBagHelper.addRow2GB(this, action);
        GridBagHelper.addRow2GB(this, caseSensitive);
        GridBagHelper.addRow2GB(this, regEx);
        GridBagHelper.addRow2GB(this, selectedOnly);
        restore();
    }

    /**
     * A panel set up with the choices last made (kept in the state).
     */
    public static SearchAndReplacePanel getSearchAndReplacePanel(ISessionState state) {
        return new SearchAndReplacePanel(state);
    }

    @SuppressWarnings("unchecked")
    private void restore() {
        // With no state, or nothing stored under the key, the widgets keep their defaults: empty
        // texts, Find, and all boxes unchecked.
        Object o = state == null ? null : state.getObjectFromState(STATE_KEY);
        if (!(o instanceof HashMap))
            return;
        // The cast is unchecked; values that are not strings become text through toString in str.
        HashMap<String, Object> m = (HashMap<String, Object>) o;
        searchText.setText(str(m.get("search")));
        replaceText.setText(str(m.get("replace")));
        // A missing or non-Boolean value leaves the box unchecked, because only Boolean.TRUE
        // counts.
        caseSensitive.setSelected(Boolean.TRUE.equals(m.get("case")));
        regEx.setSelected(Boolean.TRUE.equals(m.get("regex")));
        selectedOnly.setSelected(Boolean.TRUE.equals(m.get("selected")));
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private void save() {
        if (state == null)
            return;
        // A fresh map is built on each save, so the stored object never shares state with a later
        // edit.
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("search", searchText.getText());
        m.put("replace", replaceText.getText());
        m.put("case", Boolean.valueOf(caseSensitive.isSelected()));
        m.put("regex", Boolean.valueOf(regEx.isSelected()));
        m.put("selected", Boolean.valueOf(selectedOnly.isSelected()));
        // HashMap implements Serializable, so this cast holds for the map built just above.
        state.putObjectInState(STATE_KEY, (Serializable) m);
    }

    /**
     * Offers (or not) the replace choices.
     */
    public void setSearchAndReplaceEnabled(boolean enabled) {
        // Disabling also forces Find back on, so isReplaceAction returns false even if Replace was
        // chosen before.
        replace.setEnabled(enabled);
        replaceText.setEnabled(enabled);
        if (!enabled)
            find.setSelected(true);
    }

    /**
     * Shows the panel in a modal dialog; isCanceled tells how it was closed.
     */
    public void showDialog(Component owner) {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        // The title follows whether replace is offered, as set by setSearchAndReplaceEnabled.
        dlg.setTitle(replace.isEnabled() ? "Find / Replace" : "Find");
        OkCancelPanel okc = new OkCancelPanel();
        okc.setActOnDialog(dlg);
        JPanel whole = new JPanel(new BorderLayout());
        whole.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        whole.add(this, BorderLayout.CENTER);
        whole.add(okc, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(whole, okc.getOk(), okc.getCancel());
        dlg.setContentPane(whole);
        // The dialog is modal, so the lines after this one run only once it has closed.
        SwingMisc.showDialogBox(owner, dlg, true);
        // OK with an empty find text also counts as canceled, and then nothing is saved. For
        // example, OK with "abc" saves the choices, but OK with "" does not.
        canceled = okc.isCanceled() || searchText.getText().length() == 0;
        if (!canceled)
            save();
    }

    public boolean isCanceled() {
        return canceled;
    }

    public String getSearchText() {
        return searchText.getText();
    }

    /**
     * It reads the radio button directly, so the value is only meaningful after a dialog that was
     * not canceled.
     */
    public boolean isReplaceAction() {
        return replace.isSelected();
    }

    public boolean isCaseSensitive() {
        return caseSensitive.isSelected();
    }

    public boolean isRegEx() {
        return regEx.isSelected();
    }

    public boolean isSearchForSelectedTextOnly() {
        return selectedOnly.isSelected();
    }
}
