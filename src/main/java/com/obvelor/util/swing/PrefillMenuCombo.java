package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * The editable combo of a prefill combo. Besides plain values it holds menu entries: picking
 * one opens a menu of its values, and the value picked there becomes the text. Picking an action
 * entry runs its action and keeps the text.
 */
public class PrefillMenuCombo extends JComboBox<PrefillEntry> {

    /**
     * Set while the combo changes its own selection or items, so the action listener ignores the
     * events this causes.
     */
    private boolean opening;
    /**
     * The last plain selection, put back after an action runs so the action's name does not stay
     * as the text.
     */
    private Object lastText = "";

    public PrefillMenuCombo() {
        setEditable(true);
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object sel = getSelectedItem();
                if (opening)
                    return;
                if (sel instanceof PrefillEntry && ((PrefillEntry) sel).getAction() != null)
                    runAction((PrefillEntry) sel, e);
                else if (sel instanceof PrefillEntry && ((PrefillEntry) sel).isMenu())
                    showMenu((PrefillEntry) sel);
                else
                    lastText = sel;
            }
        });
    }

    private void runAction(PrefillEntry entry, ActionEvent e) {
        opening = true;
        try {
            // Restored before the action runs, with opening set so the restore is not taken as a
            // new pick.
            setSelectedItem(lastText);
        } finally {
            opening = false;
        }
        // The action gets the combo as its source and the entry's value as its command.
        entry.getAction().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, entry.getValue()));
    }

    private void showMenu(PrefillEntry menuEntry) {
        opening = true;
        try {
            // Clears the text while the menu is open. A pick from the menu then selects its value,
            // which has no action or menu, so it becomes lastText.
            setSelectedItem("");
        } finally {
            opening = false;
        }
        final JPopupMenu menu = new JPopupMenu(menuEntry.getValue());
        for (final String s : menuEntry.getItems()) {
            JMenuItem mi = new JMenuItem(s);
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setSelectedItem(s);
                }
            });
            menu.add(mi);
        }
        // Shown after the current event is handled, and only if the combo is still on screen; it
        // opens just below the combo.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (isShowing())
                    menu.show(PrefillMenuCombo.this, 0, getHeight());
            }
        });
    }

    /**
     * A value not in the list of a combo that cannot be typed into is added, so it can be selected.
     */
    public void setSelectedItem(Object item) {
        // Editable combos take any value as it is. Here a plain entry with the same value is
        // reused, or a new one is inserted at the top; an empty string selects nothing.
        if (!isEditable() && item != null && !(item instanceof PrefillEntry)) {
            String s = item.toString();
            PrefillEntry found = null;
            for (int i = 0; i < getItemCount() && found == null; i++)
                if (getItemAt(i).getItems() == null && getItemAt(i).getAction() == null && s.equals(getItemAt(i).getValue()))
                    found = getItemAt(i);
            if (found == null && s.length() > 0) {
                found = new PrefillEntry(s, false);
                // The earlier flag value is restored rather than cleared, so a caller that set it
                // keeps it.
                boolean was = opening;
                opening = true;
                try {
                    insertItemAt(found, 0);
                } finally {
                    opening = was;
                }
            }
            item = found;
        }
        super.setSelectedItem(item);
    }

    /**
     * Adds an entry without running it, even when it becomes the selection of an empty list.
     */
    public void addItem(PrefillEntry entry) {
        boolean was = opening;
        // Adding to an empty list makes the entry the selection and fires an action event. The
        // opening flag keeps that from running an action or opening a menu.
        opening = true;
        try {
            super.addItem(entry);
        } finally {
            opening = was;
        }
    }

    /**
     * Adds a value the caller supplies for now (not a pattern entry).
     */
    public void addItem(String value) {
        addItem(new PrefillEntry(value, false));
    }

    /**
     * Adds a menu entry whose values are offered in a menu when it is picked.
     */
    public void addItem(String title, List<String> values) {
        addItem(new PrefillEntry(title, false, values));
    }

    /**
     * Removes every entry except the prefill (pattern) entries.
     */
    public void removeAllItemsExceptPatterns() {
        // The text is saved because removing the items resets the editor.
        Object text = isEditable() ? getEditor().getItem() : getSelectedItem();
        List<PrefillEntry> keep = new ArrayList<PrefillEntry>();
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).isPattern())
                keep.add(getItemAt(i));
        }
        removeAllItems();
        for (PrefillEntry e : keep)
            addItem(e);
        if (isEditable())
            getEditor().setItem(text);
    }

    /**
     * A table cell editor that edits with this combo.
     */
    public TableCellEditor getTableCellEditor() {
        return new CEPropTableCellEditor(this);
    }

    /**
     * Edits a table cell with a prefill menu combo; the cell value is the combo's text.
     */
    public static class CEPropTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        private final PrefillMenuCombo combo;

        public CEPropTableCellEditor(PrefillMenuCombo combo) {
            this.combo = combo;
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // JComboBox sends this command when text typed in its editor is committed, so
                    // a typed value ends the cell edit; picking from the list does not.
                    if ("comboBoxEdited".equals(e.getActionCommand()))
                        stopCellEditing();
                }
            });
        }

        public PrefillMenuCombo getComponent() {
            return combo;
        }

        public Object getCellEditorValue() {
            Object o = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
            // Always the text as a String, or null.
            return o == null ? null : o.toString();
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            String s = value == null ? "" : value.toString();
            combo.setSelectedItem(s);
            if (combo.isEditable())
                combo.getEditor().setItem(s);
            return combo;
        }
    }
}
