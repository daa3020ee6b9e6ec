/*
 * Edits a boolean parameter as a check box that reads the stored value loosely and always writes
 * "true" or "false".
 */
package com.obvelor.lisa.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * Generic utility for boolean values.
 */
public class ParameterCheckBox extends AbstractParameterCustomEditor {
    Parameter   p  = null;
    JCheckBox   cb = null;

    public void setParameter(Parameter p) {
        this.p = p;
        // Each call builds a new check box labelled with the parameter name, which is why the left
        // label is empty.
        cb = new JCheckBox(p.getName());
    }
    public Component getLeftComponent(Style s) {
        return new LisaLabel("");
    }

    public Component getCenterComponent(Style s) {
        return cb;
    }

    public Component getRightComponent(Style s) {
        return null;
    }

    public void display() {
        String s = p.getValue();
        if (s == null || s.length() == 0) {
            cb.setSelected(false);
            return;
        }

        // Only the first character counts: "Yes" and "true" tick the box, while "no", "false" or
        // "1" leave it clear.
        char b = s.charAt(0);

        cb.setSelected(b == 'Y' || b == 'y' || b == 't' || b == 'T');
    }

    public String validate() {
        return null;
    }

    public void save() {
        // A stored "Y" therefore comes back as "true" after a save.
        if (cb.isSelected()) {
            p.setValue(Boolean.TRUE.toString());
        } else {
            p.setValue(Boolean.FALSE.toString());
        }
    }
}
