/*
 * JEditorPane subclass that passes its two strings to the JEditorPane(String, String) constructor
 * and overrides getPreferredSize only to return the inherited value unchanged.
 */
package com.obvelor.lisa.gui;

import java.awt.Dimension;

import javax.swing.JEditorPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thin wrapper around JEditorPane.
 * @stereotype wrapper
 */
class HHJEditorPane extends JEditorPane {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.HHJEditorPane");
    public HHJEditorPane(String s, String data) { super(s, data); }
    public Dimension getPreferredSize() { return super.getPreferredSize(); }
};
