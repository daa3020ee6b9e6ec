package com.obvelor.util.swing.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Moves a window when the user drags one of its components, for windows that have no title bar.
 */
public class WindowDragListener extends MouseAdapter {

    private Point pressedAt;

    /**
     * Takes the title bar off the dialog (before it is shown), gives it a line border and lets the
     * user drag it by its content.
     */
    public static void setupDragAndLook(Dialog dialog) {
        // setUndecorated throws once the dialog is displayable, so a dialog already shown keeps
        // its title bar.
        if (!dialog.isDisplayable())
            dialog.setUndecorated(true);
        if (dialog instanceof JDialog) {
            // Gray when the look-and-feel has no "controlDkShadow".
            Color c = UIManager.getColor("controlDkShadow");
            ((JDialog) dialog).getRootPane().setBorder(BorderFactory.createLineBorder(c != null ? c : Color.gray));
        }
    }

    /**
     * Dragging the component moves its window.
     */
    public static void setupDrag(Component c) {
        WindowDragListener l = new WindowDragListener();
        // Both listeners are needed: presses record the start point and motion events move the
        // window.
        c.addMouseListener(l);
        c.addMouseMotionListener(l);
    }

    public void mousePressed(MouseEvent e) {
        // Screen coordinates, which do not shift as the window moves under the pointer.
        pressedAt = e.getLocationOnScreen();
    }

    public void mouseReleased(MouseEvent e) {
        pressedAt = null;
    }

    public void mouseDragged(MouseEvent e) {
        // Drags whose press this listener never saw are ignored.
        if (pressedAt == null)
            return;
        Window w = SwingUtilities.getWindowAncestor(e.getComponent());
        if (w == null)
            return;
        Point now = e.getLocationOnScreen();
        Point loc = w.getLocation();
        w.setLocation(loc.x + now.x - pressedAt.x, loc.y + now.y - pressedAt.y);
        // Each drag moves the window by the change since the last event. Going from (100,100) to
        // (105,98) moves it 5 right and 2 up.
        pressedAt = now;
    }
}
