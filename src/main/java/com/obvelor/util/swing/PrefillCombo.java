package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import com.obvelor.util.ISessionState;

/**
 * An editable combo box that offers the values entered before. The values are kept in the
 * session state under a prefill key, most recent first. A comma separated default list may come
 * from a property of the same key, and callers may add a static list of suggestions.
 */
public class PrefillCombo {

    /** How many remembered values a key keeps unless set otherwise. */
    public static final int DEFAULT_MAX_ITEMS = 10;

    private final String prefillKey;
    private final Object defaults;
    private List<String> staticList;
    private final ISessionState state;
    private final boolean staticFirst;
    private final PrefillMenuCombo combo = new PrefillMenuCombo();
    private int maxItems = DEFAULT_MAX_ITEMS;
    private boolean showPropertyIndicators;
    private final List<PrefillEntry> actions = new ArrayList<PrefillEntry>();

    /**
     * @param prefillKey the key the values are remembered under (and the default property name)
     * @param defaults Properties holding a comma separated list under the key, or the default values
     * @param staticList suggestions always offered (an array or a collection)
     * @param state where the remembered values are kept; null keeps none
     * @param editable not read: every prefill combo takes a typed value (callers focus it and set
     *        stored values that no list holds), and {@link #setEditable(boolean)} turns that off
     * @param owner the component the combo works for
     */
    public PrefillCombo(String prefillKey, Object defaults, Object staticList, ISessionState state, boolean editable,
            Component owner) {
        this(prefillKey, defaults, staticList, state, editable, owner, false);
    }

    /**
     * @param staticFirst whether the static list comes before the remembered values
     */
    public PrefillCombo(String prefillKey, Object defaults, Object staticList, ISessionState state, boolean editable,
            Component owner, boolean staticFirst) {
        this.prefillKey = prefillKey;
        this.defaults = defaults;
        this.staticList = toList(staticList);
        this.state = state;
        this.staticFirst = staticFirst;
        combo.setEditable(true);
        combo.setRenderer(new EntryRenderer());
        // Fills the entries at once; the editor is still empty here, so the kept text is empty.
        refresh(true);
    }

    public PrefillCombo(String prefillKey, Object staticList, ISessionState state, boolean editable, Component owner) {
        this(prefillKey, null, staticList, state, editable, owner);
    }

    /**
     * A combo as wide as the given number of columns.
     */
    public PrefillCombo(int columns, String prefillKey, Object defaults, Object staticList, ISessionState state,
            boolean editable, Component owner) {
        this(prefillKey, defaults, staticList, state, editable, owner);
        setWidth(columns);
    }

    /**
     * A Properties object yields its keys, not its values. Arrays and collections drop null
     * elements, and any other non-null object becomes a one-element list of its toString, so a
     * String stays whole.
     */
    private static List<String> toList(Object o) {
        List<String> list = new ArrayList<String>();
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o)
                if (e != null)
                    list.add(e.toString());
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o)
                if (e != null)
                    list.add(e.toString());
        } else if (o instanceof Properties) {
            for (Object e : ((Properties) o).keySet())
                list.add(e.toString());
        } else if (o != null) {
            list.add(o.toString());
        }
        return list;
    }

    // ------------------------------------------------------------------ statics

    /**
     * The remembered values of the key (when history is set), then the default values (from
     * the property of the same name when defaults are Properties), then the static list,
     * without repeats.
     */
    public static List<String> makePefillList(String prefillKey, Object defaults, Object staticList,
            ISessionState state, boolean history) {
        List<String> list = new ArrayList<String>();
        if (history)
            addAll(list, remembered(prefillKey, state));
        addAll(list, defaultValues(prefillKey, defaults));
        addAll(list, toList(staticList));
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<String> remembered(String prefillKey, ISessionState state) {
        // Anything stored under the key that is not a List counts as no history. Callers copy the
        // list before changing it, as addPrefillEntry does.
        if (state != null) {
            Object o = state.getObjectFromState(prefillKey);
            if (o instanceof List)
                return (List<String>) o;
        }
        return new ArrayList<String>();
    }

    private static List<String> defaultValues(String prefillKey, Object defaults) {
        if (defaults instanceof Properties) {
            String defs = ((Properties) defaults).getProperty(prefillKey);
            // A missing property gives no defaults. The pieces are trimmed and blanks dropped
            // later in addAll, so "a, b,,c" gives a, b, c.
            return defs == null ? new ArrayList<String>() : Arrays.asList(defs.split(","));
        }
        return toList(defaults);
    }

    private static void addAll(List<String> to, List<String> from) {
        // Trims each value and keeps only the first of equal ones, so earlier sources keep their
        // place. Null and blank values are dropped.
        for (String s : from) {
            if (s == null)
                continue;
            s = s.trim();
            if (s.length() > 0 && !to.contains(s))
                to.add(s);
        }
    }

    /**
     * Puts the value at the top of the key's remembered values.
     */
    public static void addPrefillEntry(String prefillKey, ISessionState state, String value) {
        addPrefillEntry(prefillKey, state, value, DEFAULT_MAX_ITEMS);
    }

    private static void addPrefillEntry(String prefillKey, ISessionState state, String value, int max) {
        if (state == null || value == null || value.trim().length() == 0)
            return;
        // Works on a copy and stores the result, so the list read from the state is not changed in
        // place.
        ArrayList<String> list = new ArrayList<String>(remembered(prefillKey, state));
        // Moves an existing value to the top rather than repeating it. [x, y, z] plus y gives [y,
        // x, z]; adding w with a max of 3 then gives [w, y, x].
        list.remove(value.trim());
        list.add(0, value.trim());
        // A max of zero stores an empty list.
        while (list.size() > max)
            list.remove(list.size() - 1);
        // The list is an ArrayList, so the cast holds.
        state.putObjectInState(prefillKey, (Serializable) list);
    }

    /**
     * Adds a menu item for each prefill value; the item's action command is the value.
     * Returns the number of items added.
     */
    public static int addPrefillToMenu(JMenu menu, String prefillKey, Object defaults, Object staticList,
            ISessionState state, Icon icon, ActionListener l, boolean history) {
        int count = 0;
        // Same order as makePefillList: history first, then defaults, then the static list.
        for (String s : makePefillList(prefillKey, defaults, staticList, state, history)) {
            JMenuItem mi = new JMenuItem(s, icon);
            mi.setActionCommand(s);
            if (l != null)
                mi.addActionListener(l);
            menu.add(mi);
            count++;
        }
        return count;
    }

    // ------------------------------------------------------------------ instance

    /**
     * Refills the entries from the remembered values, the defaults and the static list. With
     * keepText set, the text typed stays.
     */
    public void refresh(boolean keepText) {
        // Read before the items are removed, since removing them resets the selection and the
        // editor's text.
        String text = getText();
        combo.removeAllItems();
        List<String> values = new ArrayList<String>();
        // With staticFirst the static list is added here. The second add below then adds nothing,
        // because addAll skips repeats.
        if (staticFirst)
            addAll(values, staticList);
        addAll(values, remembered(prefillKey, state));
        addAll(values, defaultValues(prefillKey, defaults));
        addAll(values, staticList);
        // Entries go in through PrefillMenuCombo.addItem, so the first one becoming the selection
        // triggers no handling.
        for (String s : values)
            combo.addItem(new PrefillEntry(s, true));
        // Action entries are added again after the values, so they stay at the end across
        // refreshes.
        for (PrefillEntry a : actions)
            combo.addItem(a);
        setText(keepText ? text : "");
    }

    /**
     * Replaces the static list of suggestions; refresh shows it.
     */
    public void setStaticList(String[] list) {
        staticList = toList(list);
    }

    /**
     * Adds a value to the entries for now.
     */
    public void addItem(String value) {
        // Not a pattern entry; the next refresh drops it.
        combo.addItem(value);
    }

    public List<PrefillEntry> getItemList() {
        List<PrefillEntry> list = new ArrayList<PrefillEntry>();
        for (int i = 0; i < combo.getItemCount(); i++)
            list.add(combo.getItemAt(i));
        return list;
    }

    /**
     * Adds an entry at the end of the list that runs the action when picked.
     */
    public void addAction(String name, Icon icon, ActionListener action) {
        // Adding to an empty list makes the new entry the selection and would put the action name
        // in the editor, so the text is put back afterwards.
        String text = getText();
        // Kept in actions so that refresh adds it again.
        actions.add(new PrefillEntry(name, icon, action));
        combo.addItem(actions.get(actions.size() - 1));
        setText(text);
    }

    /**
     * Returns the text, not a PrefillEntry.
     */
    public Object getSelectedItem() {
        return getText();
    }

    public void setSelectedItem(String s) {
        setText(s);
    }

    public void setEnabled(boolean enabled) {
        combo.setEnabled(enabled);
    }

    public PrefillMenuCombo getCombo() {
        return combo;
    }

    public Component getComponent() {
        return combo;
    }

    /**
     * The text typed or selected.
     */
    public String getText() {
        // An editable combo reports what is typed, which may match no entry; otherwise the
        // selected entry's value is used.
        Object o = combo.isEditable() ? combo.getEditor().getItem() : combo.getSelectedItem();
        return o == null ? "" : o.toString();
    }

    public void setText(String s) {
        if (s == null)
            s = "";
        // Selecting first lets a non-editable combo add a value it lacks. The editor is then set
        // directly, so the text shows even when the selection does not change.
        combo.setSelectedItem(s);
        if (combo.isEditable())
            combo.getEditor().setItem(s);
    }

    /**
     * Remembers the current text at the top of the key's values (when the combo has a state).
     */
    public void saveCurrentEntry() {
        saveThisEntry(getText());
    }

    public void saveThisEntry(String value) {
        // Uses this combo's maxItems, while the static addPrefillEntry always keeps
        // DEFAULT_MAX_ITEMS.
        addPrefillEntry(prefillKey, state, value, maxItems);
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Marks the entries that are property references ({{name}}) or names of the static list
     * (state properties) in bold.
     */
    public void setShowPropertyIndicators(boolean show) {
        showPropertyIndicators = show;
        // Repaints so the renderer picks up the new setting.
        combo.repaint();
    }

    public void setEditable(boolean b) {
        combo.setEditable(b);
    }

    public void setTooltipText(String tip) {
        combo.setToolTipText(tip);
        editorText().setToolTipText(tip);
    }

    /**
     * Sets the width to the given number of columns.
     */
    public void setWidth(int columns) {
        // Columns are measured in widths of 'm' in the current font: 20 columns at 8 pixels give
        // 160. A later font change does not resize the combo. The preferred height stays.
        int w = columns * combo.getFontMetrics(combo.getFont()).charWidth('m');
        combo.setPreferredSize(new Dimension(w, combo.getPreferredSize().height));
    }

    /**
     * Sets the preferred and minimum width to the given number of columns.
     */
    public void setPreferredAndMinComboWidth(int columns) {
        // Width first, so the minimum copies the new preferred size.
        setWidth(columns);
        combo.setMinimumSize(combo.getPreferredSize());
    }

    public void requestFocus() {
        if (combo.isEditable())
            editorText().requestFocus();
        else
            combo.requestFocus();
    }

    private JTextComponent editorText() {
        // Assumes the editor component is a text component, as the default editor's text field is;
        // any other editor fails with a ClassCastException here.
        return (JTextComponent) combo.getEditor().getEditorComponent();
    }

    public void addItemListener(ItemListener l) {
        combo.addItemListener(l);
    }

    /**
     * Listens to the text typed in the combo.
     */
    public void addDocumentListener(DocumentListener l) {
        // Attached to the editor's current document; a document set later does not carry the
        // listener.
        editorText().getDocument().addDocumentListener(l);
    }

    /**
     * Listens to the focus of the text editor of the combo.
     */
    public void addFocusListener(FocusListener l) {
        // Added to the editor field rather than the combo, since in an editable combo the field is
        // what takes the focus.
        combo.getEditor().getEditorComponent().addFocusListener(l);
    }

    public void addKeyListener(KeyListener l) {
        combo.getEditor().getEditorComponent().addKeyListener(l);
    }

    private final class EntryRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The superclass resets text, icon and font for each cell, so the bold font and icon
            // set below do not carry over to the next cell.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof PrefillEntry && ((PrefillEntry) value).isMenu())
                setText(value + " >");
            if (value instanceof PrefillEntry && ((PrefillEntry) value).getIcon() != null)
                setIcon(((PrefillEntry) value).getIcon());
            // Bold marks values starting with {{ and any value equal to a static list item,
            // including a remembered value with the same text.
            if (showPropertyIndicators && value != null) {
                String s = value.toString();
                if (s.startsWith("{{") || staticList.contains(s))
                    setFont(getFont().deriveFont(Font.BOLD));
            }
            return this;
        }
    }
}
