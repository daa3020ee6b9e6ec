/*
 * Opens a popup menu over a component when a mouse press calls for it.
 */
package com.obvelor.lisa.gui;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

class SMPopUpTrigger extends MouseAdapter {
    Component c;

    JPopupMenu m;

    SMPopUpTrigger(Component caller, JPopupMenu menu) {
        c = caller;
        m = menu;
    }

    public void mousePressed(MouseEvent e) {
        // Opens on a press that is the platform's popup trigger, has Ctrl held, or uses the right
        // button; nothing shows if either the component or the menu is null.
        if (e.isPopupTrigger() || e.isControlDown() || (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
            int x = e.getX();
            int y = e.getY();
            if (c != null && m != null) {
                m.show(c, x, y);
            }
        }
    }
}
