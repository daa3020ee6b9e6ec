package com.obvelor.lisa.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Records a panel as the focused component of the main frame when the user left-clicks in it
 * (or in one of its components), so actions that work on the focused panel find it again.
 */
public class LisaGuiPanelMouseListener extends MouseAdapter {

    private final Component panel;

    /**
     * @param panel the panel to record as focused
     */
    public LisaGuiPanelMouseListener(Component panel) {
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Only a left click records the focus; right clicks for popup menus leave it unchanged.
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        LisaFrame frame = LisaFrame.getInstance();
        // Without a main frame nothing is recorded.
        if (frame != null) {
            frame.setFocusedComponent(panel);
        }
    }
}
