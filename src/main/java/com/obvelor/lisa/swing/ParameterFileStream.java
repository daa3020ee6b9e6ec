/*
 * Edits a file path parameter as a text field with a button that opens a file chooser.
 * setParameter uses the parameter's type to decide whether the chooser opens or saves, and its key
 * to decide whether directories may be picked. It then creates the field and button once and loads
 * the value. A chosen file only fills the text field; save copies the field into the parameter,
 * and validate rejects an empty field when the parameter asks for validation.
 */
package com.obvelor.lisa.swing;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

public class ParameterFileStream extends AbstractParameterCustomEditor {

    /**
     * Set to false when the parameter type is an OutputStream, which switches the chooser to a
     * save dialog.
     */
    private boolean openMode = true;

    Parameter       p        = null;
    JTextField      tf;
    JButton         dot;
    /**
     * Becomes true only for the key file-dirPath; nothing sets it back to false for later
     * parameters given to this editor.
     */
    boolean         fileDir  = false;

    private static final Logger LOGGER = Logger.getLogger("com.obvelor.util.swing.ParameterFileStream");

    public void setParameter(Parameter p) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("setParameter(): " + p);
        }
        this.p = p;
        if (p.getType() instanceof OutputStream) {
            openMode = false;
        } else {
            openMode = true;
        }
        if (p.getKey().equals("file-dirPath")) {
            fileDir = true;
        }

        if (tf == null) {
            tf = new JTextField(20);
        }
        if (dot == null) {
            dot = new JButton(" ... ");
            dot.setBorder(BorderFactory.createEtchedBorder());
            dot.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    doFileChooser(tf.getText());
                }       // end actionPerformed()
            }); // end add
        }
        // The field is reloaded from the parameter on every call, even when the field and button
        // are reused.
        tf.setText(p.getValue());
    }

    public Component getLeftComponent(Style s) {
        return new LisaLabel(p.getName());
    }

    public Component getCenterComponent(Style s) {
        return getTextField();
    }

    public JTextComponent getTextField() {
        return tf;
    }

    public Component getRightComponent(Style s) {
        return dot;
    }

    public void display() {
        setTextOfCenterComp(p.getValue());
    }

    public String validate() {
        if (p.isEnableValidation()) {
            if (StrUtil.isEmpty(tf.getText())) {
                return ModuleCore.resources.get("autogen.util.swing.ParameterFileStream.str.2",
                                                new String[] { p.getName() });
            }
        }
        return null;
    }

    public void save() {
        p.setValue(tf.getText());
    }

    protected void doFileChooser(String cur) {
        try {
            JFileChooser chooser = null;
            // A non-empty current text makes the chooser start from that path; otherwise it starts
            // in its default directory.
            if (cur != null && cur.length() > 0) {
                chooser = new JFileChooser(cur);
            } else {
                chooser = new JFileChooser();
            }
            chooser.setApproveButtonText(ModuleCore.resources.get("autogen.util.swing.ParameterFileStream.str.3",
                                                                  new String[0]));
            if (fileDir) {
                chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            }

            int option;
            if (openMode) {
                option = chooser.showOpenDialog(dot);
            } else {
                option = chooser.showSaveDialog(dot);
            }

            // Cancelling leaves the field untouched; an approved file is written as its canonical
            // path, so a relative "data/../in.txt" becomes an absolute path without the dot
            // segments.
            if (option == JFileChooser.APPROVE_OPTION) {
                File shownFile = chooser.getSelectedFile();
                setTextOfCenterComp(shownFile.getCanonicalPath());
            }

        } catch (IOException ex) {
            // A failure of getCanonicalPath reaches the button's listener as an unchecked
            // exception.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Used by both display and the chooser, so both write into the same field.
     */
    protected void setTextOfCenterComp(String shownFile) {
        JTextComponent tf = this.tf;
        tf.setText(shownFile);
    }
}
