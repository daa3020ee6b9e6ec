package com.obvelor.util.swing.controls;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JToolBar;

/**
 * A tool bar with a left part (where add puts buttons) and a right-aligned part (addRight).
 */
public class LisaToolBar extends JToolBar {

    /**
     * Components before the glue stay left; those after it are pushed right.
     */
    private final Component glue = Box.createHorizontalGlue();
    private boolean addingRight;

    public LisaToolBar() {
        setFloatable(false);
        // The glue goes in first so that plain add calls can be inserted ahead of it.
        add(glue);
    }

    /**
     * The tool bar component to place in a layout.
     */
    public JToolBar getToolBar() {
        return this;
    }

    /**
     * Adds a component to the right-aligned part.
     */
    public void addRight(Component c) {
        addingRight = true;
        try {
            add(c);
        } finally {
            addingRight = false;
        }
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        // An add with no index lands just before the glue. Explicit indexes, addRight and the glue
        // itself go where Swing puts them.
        if (index < 0 && !addingRight && comp != glue && glue.getParent() == this)
            index = getComponentIndex(glue);
        super.addImpl(comp, constraints, index);
    }
}
