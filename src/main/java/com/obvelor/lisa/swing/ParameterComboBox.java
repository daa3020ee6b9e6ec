/*
 * Edits a parameter whose type is an array of string choices, shown in a combo box that becomes
 * editable when the first choice is null.
 */
package com.obvelor.lisa.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Editor that offers the parameter's choices in a combo box.
 */
public class ParameterComboBox extends AbstractParameterCustomEditor {
    Parameter p  = null;
    JComboBox cb = null;

    public void setParameter(Parameter p) {
        this.p = p;
        // The parameter type must be a String array, or this cast fails.
        String list[] = (String[])p.getType();
        // A combo box from an earlier call is refilled instead of replaced, so a component already
        // handed out stays current.
        if (cb != null) {
            cb.removeAllItems();
            for (int i = 0; i < list.length; i++) {
                cb.addItem(list[i]); 
            }
        } else { 
            if (list.length == 0) {
                cb = new JComboBox<String>(); 
            } else {
                cb = new JComboBox<String>(list);
            }
        }
        // a leading null choice makes the combo box editable
        cb.setEditable(list.length > 0 && list[0] == null);
    }

    public Component getLeftComponent(Style s) {
        return new LisaLabel(p.getName());
    }

    public Component getCenterComponent(Style s) {
        return cb;
    }

    public Component getRightComponent(Style s) {
        return null;
    }

    public void display() {
        // On a non-editable box, a value missing from the choices leaves the current selection as
        // it was.
        cb.setSelectedItem(p.getValue());
    }

    public String validate() {
        return null;
    }

    public void save() {
        // In editable mode the selected item can be text the user typed.
        p.setValue((String)cb.getSelectedItem());
    }
}
