/*
 * A titled dialog owned by a frame, whose subclasses supply setup returning a boolean.
 */
package com.obvelor.lisa.editor;

import java.awt.Frame;

import javax.swing.JDialog;

public abstract class AbstractMobileRecorder extends JDialog {

    private static final long serialVersionUID = 7481803518386246438L;

    public AbstractMobileRecorder(Frame frame, String name) {
        super(frame, name);
    }

    public abstract boolean setup();
}
