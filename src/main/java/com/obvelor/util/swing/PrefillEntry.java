package com.obvelor.util.swing;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * One entry of a prefill combo: a value, or a menu title holding a list of values. Pattern
 * entries are the combo's prefill list (remembered values and suggestions); other entries are
 * added by the caller for the moment.
 */
public class PrefillEntry {

    private final String value;
    private final boolean pattern;
    private final List<String> items;
    private final Icon icon;
    private final ActionListener action;

    public PrefillEntry(String value, boolean pattern) {
        this(value, pattern, null);
    }

    public PrefillEntry(String value, boolean pattern, List<String> items) {
        this(value, pattern, items, null, null);
    }

    /**
     * An entry that runs the action when picked.
     */
    public PrefillEntry(String name, Icon icon, ActionListener action) {
        // Action entries count as pattern entries, so removeAllItemsExceptPatterns keeps them.
        this(name, true, null, icon, action);
    }

    private PrefillEntry(String value, boolean pattern, List<String> items, Icon icon, ActionListener action) {
        this.value = value;
        this.pattern = pattern;
        // Copied and made read-only. Null marks a plain value rather than an empty menu.
        this.items = items == null ? null : Collections.unmodifiableList(new ArrayList<String>(items));
        this.icon = icon;
        this.action = action;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * The action of an action entry, null for a value.
     */
    public ActionListener getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public boolean isPattern() {
        return pattern;
    }

    /**
     * The values of a menu entry, null for a plain value.
     */
    public List<String> getItems() {
        return items;
    }

    public boolean isMenu() {
        return items != null;
    }

    /**
     * Only plain entries (no menu, no action) equal each other, by value. A menu or action entry
     * equals only itself, so it is never taken for a value with the same text. The value must not
     * be null here or in hashCode.
     */
    public boolean equals(Object o) {
        return o == this || o instanceof PrefillEntry && value.equals(((PrefillEntry) o).value) && items == null && action == null
                && ((PrefillEntry) o).items == null && ((PrefillEntry) o).action == null;
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
