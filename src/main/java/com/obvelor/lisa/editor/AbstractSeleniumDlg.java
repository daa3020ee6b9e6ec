/*
 * Dialog base whose subclasses must supply a setup method.
 */
package com.obvelor.lisa.editor;

import javax.swing.JDialog;

public abstract class AbstractSeleniumDlg extends JDialog {
    public abstract void setup();
}
