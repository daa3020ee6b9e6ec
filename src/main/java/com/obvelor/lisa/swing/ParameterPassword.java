/*
 * Edits a secret parameter in a password field; the label and field exist from construction and
 * are reused by each setParameter call.
 */
package com.obvelor.lisa.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Editor that shows a parameter in a password field.
 */
public class ParameterPassword extends AbstractParameterCustomEditor {
    private Parameter      param   = null;
    private JPasswordField passF   = new JPasswordField(10);
    private JLabel         label   = new LisaLabel();

    public void setParameter(Parameter p) {
        this.param = p;
        label.setText(param.getName());
        // The value is loaded here and not in display, which does nothing, so the field shows what
        // setParameter last supplied.
        passF.setText(param.getValue());
    }

    public Component getLeftComponent(Style s) {
        return label;
    }

    public Component getCenterComponent(Style s) {
        return passF;
    }

    public Component getRightComponent(Style s) {
        return null;
    }

    public void display() {
    }

    public String validate() {
        return null;
    }

    public void save() {
        // The field's characters are turned into a plain String and stored in the parameter.
        param.setValue(new String(passF.getPassword()));
    }
}
