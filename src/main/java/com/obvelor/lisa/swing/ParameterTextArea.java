/*
 * Edits a multi-line parameter in a text area inside a scroll pane, sized by the rows and columns
 * fixed at construction.
 */
package com.obvelor.lisa.swing;

import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Editor that shows a parameter in a scrollable text area.
 */
public class ParameterTextArea extends AbstractParameterCustomEditor {
    Parameter  p  = null;
    JTextArea  tf = null;
    JScrollPane sp = null;
    int row = 0;
    int col = 0;
 
    public ParameterTextArea() {
        // Defaults to 4 rows by 40 columns.
        this(4, 40);
    }

    public ParameterTextArea(int row, int col) {
        this.row = row;
        this.col = col;
    }
     
    public void setParameter(Parameter p) {
        this.p = p;
        // Each call builds a fresh area and scroll pane, so earlier components are dropped along
        // with any unsaved text.
        tf = new JTextArea(row, col);
        sp = new JScrollPane(tf);
        // Keeps layouts from shrinking the pane below the area's preferred size for its rows and
        // columns.
        sp.setMinimumSize(tf.getPreferredSize());
    }

    public Component getLeftComponent(Style s) {
        return new LisaLabel(p.getName());
    }

    public Component getCenterComponent(Style s) {
        return sp;
    }

    public Component getRightComponent(Style s) {
        return null;
    }

    public void display() {
        // A null value shows as an empty area, so a later save stores "" and not null.
        if (p.getValue() == null) {
            tf.setText("");
        } else  {
            tf.setText(p.getValue()); 
        }
    }

    public String validate() {
        return null;
    }

    public void save() {
        p.setValue(tf.getText());
    }
}
