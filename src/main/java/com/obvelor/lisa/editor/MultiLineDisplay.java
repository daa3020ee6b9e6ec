/*
 * Word-wrapping text area whose preferred size follows the width of its parent. A hidden second
 * JTextArea with the same wrap settings and font is given the text and the parent's inner width.
 * Its preferred size plus this area's insets is then reported. setFont keeps the two fonts equal.
 */
package com.obvelor.lisa.editor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MultiLineDisplay
        extends JTextArea{

    private JTextArea shadow;

    public MultiLineDisplay() {
        super();
        setLineWrap(true);
        setWrapStyleWord(true);
        setFont(UIManager.getFont("TextField.font"));

        // shadow text area used only for measuring the wrapped size
        shadow = new JTextArea();
        shadow.setLineWrap(true);
        shadow.setWrapStyleWord(true);
        shadow.setFont(UIManager.getFont("TextField.font"));
    }

    public MultiLineDisplay(String text) {
        this();
        setText(text);
        setEditable(false);
        setOpaque(false);
    }

    public void setFont(Font font) {
        super.setFont(font);
        // shadow stays null until the constructor assigns it, so setFont calls made before that,
        // including any from the superclass constructor, only change this area.
        if (null != shadow) shadow.setFont(font);
    }

    public Dimension getPreferredSize() {
        Insets inshs = getInsets();
        // With no parent, or a parent not yet sized, the width is 0 and only the insets are
        // returned. With a parent 300 wide and insets of 2 on each side, the shadow is measured at
        // 296 wide.
        int w = getParent() == null ? 0 : getParent().getWidth();
        if (w > 0) {
            shadow.setText(getText());
            w -= inshs.left + inshs.right;
            shadow.setSize(w, shadow.getPreferredSize().height);
            shadow.setRows(getLineCount());

            Dimension dim = shadow.getPreferredSize();
            dim.width += inshs.left + inshs.right;
            dim.height += inshs.top + inshs.bottom;

            return dim;
        } else {
            return new Dimension(inshs.left + inshs.right, inshs.top + inshs.bottom);
        }
    }

}
