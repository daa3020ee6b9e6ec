package com.obvelor.util.swing;

import javax.swing.JComboBox;

import com.obvelor.util.ParameterList;

/**
 * A combo showing the values of a parameter list (display names) that answers with their keys.
 */
public class ParameterListComboBox {

    private final ParameterList pl;
    private final JComboBox<String> combo;

    public ParameterListComboBox(ParameterList pl) {
        this.pl = pl;
        // The combo items keep the list order, so combo index i is the value of pl.get(i).
        this.combo = new JComboBox<String>(pl.getValueArray());
    }

    public JComboBox<String> getComponent() {
        return combo;
    }

    /**
     * The key of the value selected, or null.
     */
    public String getSelectedItem() {
        int i = combo.getSelectedIndex();
        // The selection index is used as the list index to get the key.
        return i < 0 ? null : pl.get(i).getKey();
    }

    /**
     * Selects the value of the key.
     */
    public void setSelectedItem(String key) {
        // An unknown or null key leaves the selection unchanged.
        for (int i = 0; i < pl.size(); i++) {
            if (pl.get(i).getKey().equals(key)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }
}
