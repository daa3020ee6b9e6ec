/*
 * A wrapping text area whose preferred size is measured on a hidden twin text area, with a width
 * that steps up as the wrapped text grows taller.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class FixedWidthMultiLineDisplay extends JTextArea {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	/**
	 * Off-screen copy used only for measuring, so sizing never resizes this component itself.
	 */
	private JTextArea shadow;
	
	public FixedWidthMultiLineDisplay() {
		setLineWrap(true);
		setWrapStyleWord(true);
		setFont(UIManager.getFont("TextField.font"));
		shadow = new JTextArea();
		shadow.setLineWrap(true);
		shadow.setWrapStyleWord(true);
		shadow.setFont(UIManager.getFont("TextField.font"));
	}
	
	public FixedWidthMultiLineDisplay(String text) {
		this();
		setText(text);
		setEditable(false);
		setOpaque(false);
	}
	
	@Override
	public void setFont(Font font) {
	    super.setFont(font);
	    // Null during construction, because the constructor calls setFont before shadow is
	    // assigned.
	    if (shadow != null) {
	        shadow.setFont(font);
	    }
	}	
	
	@Override
	public Dimension getPreferredSize() {
		shadow.setText(getText());
		shadow.setSize(150, (int) shadow.getPreferredSize().getHeight());
		// Measured at 150 px wide: more than 9 lines widens it to 450, more than 6 to 300, more
		// than 3 to 225. Five wrapped lines at 150 px give 225.
		if (shadow.getPreferredSize().getHeight() > (shadow.getFontMetrics(shadow.getFont()).getHeight() * 9)) {
			shadow.setSize(450, (int) shadow.getPreferredSize().getHeight());
		} else if (shadow.getPreferredSize().getHeight() > shadow.getFontMetrics(shadow.getFont()).getHeight() * 6) {
			shadow.setSize(300, (int) shadow.getPreferredSize().getHeight());
		} else if (shadow.getPreferredSize().getHeight() > shadow.getFontMetrics(shadow.getFont()).getHeight() * 3) {
			shadow.setSize(225, (int) shadow.getPreferredSize().getHeight());			
		}
		
		shadow.setRows(shadow.getLineCount());
		return shadow.getPreferredSize();
	}

	@Override
	public Dimension getMinimumSize() {
		// Same as the preferred size, so layouts cannot squeeze it smaller.
		return getPreferredSize();
	}
}
