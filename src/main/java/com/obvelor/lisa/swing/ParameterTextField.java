package com.obvelor.lisa.swing;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Editor that shows a parameter in a text field.
 */
public class ParameterTextField extends AbstractParameterCustomEditor {
    Parameter  p  = null;
    JTextField tf = null;

    /**
     * @return the parameter
     */
    public Parameter getParameter() {
        return p;
    }

    public void setParameter(Parameter p) {
        this.p = p;
        // A fresh field replaces any earlier one, including text set through setText before this
        // call.
        tf = new ITKOTextField(10);
    }

    /**
     * Returns the text of the text field, or an empty string if there is no text field.
     * 
     * @return a string containing the text
     */
    public String getText() {
        // Safe to call before setParameter; then returns an empty string.
        if (this.tf != null)
            return tf.getText();
        else
            return "";
    }

    /**
     * Sets the text of the text field, creating the field if needed.
     * 
     * @param text the text to display
     */
    public void setText(String text) {
        // Allows text to be set before setParameter creates the field.
        if (null == this.tf) {
            tf = new ITKOTextField(10);
        }
        tf.setText(text);
    }

    public Component getLeftComponent(Style s) {
        return new LisaLabel(p.getName());
    }

    /**
     * Returns the text control of this parameter.
     */
    public Component getCenterComponent(Style s) {
        return tf;
    }

    public Component getRightComponent(Style s) {
        return null;
    }

    public void display() {
        if (p.getValue() == null) {
            tf.setText("");
        } else {
            tf.setText(p.getValue());
        }
    }

    public String validate() {

        // Before setParameter there is nothing to check, so validation passes.
        if (tf != null && p != null) {
            String s = tf.getText();
            if (p.isEnableValidation()) {
                // Empty input fails only when validation is enabled; otherwise it still reaches
                // the number check below.
                if (StrUtil.isEmpty(tf.getText())) {
                    return ModuleCore.resources.get("autogen.util.swing.ParameterFileStream.str.2",
                                                    new String[] { p.getName() });
                }
            }

            // Numeric types are checked by parsing; for example "12" passes as Integer, while
            // "12.5" passes only as Double.
            if (p.getType() != null && (p.getType().equals(Integer.class) || p.getType().equals(Double.class) || p.getType().equals(Long.class))) {
                try {
                    if (p.getType().equals(Integer.class)) {
                        Integer.parseInt(s);
                    } else if (p.getType().equals(Double.class)) {
                        Double.parseDouble(s);
                    } else {
                        // Long is the only remaining type here.
                        Long.parseLong(s);
                    }
                } catch (NumberFormatException nfe) {
                    // Any parse failure, including empty text, returns the invalid-number message.
                    return ModuleCore.resources.get("autogen.util.swing.ParameterTextField.str.0", new String[] { p.getName() });
                }
            }
        }

        return null;
    }

    public void save() {
        p.setValue(tf.getText());
    }
}
