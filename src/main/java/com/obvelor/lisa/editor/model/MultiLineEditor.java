/*
 * Base for multi-line text sections. display only moves the caret to the start, getErrorMessage
 * always returns null and destroy does nothing, so subclasses supply the text and the save logic.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.editor.MultiLineDisplay;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

abstract class MultiLineEditor extends MultiLineDisplay implements Editor {

    MultiLineEditor() {
        // An outer gutter painted in the panel background, the same size as Inspector's spacing,
        // wraps a line border with side padding.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(Inspector.TOP_BOTTOM_GUTTER, Inspector.SIDE_GUTTER, Inspector.TOP_BOTTOM_GUTTER, Inspector.SIDE_GUTTER, UIManager.getColor("Panel.background")), BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Inspector.BORDER), BorderFactory.createEmptyBorder(0, Inspector.SIDE_GUTTER, 0, Inspector.SIDE_GUTTER))));
    }

    public void display() {
        setCaretPosition(0);
    }

    public String getErrorMessage() {
        return null;
    }

    public void destroy() {
    }
}
