/*
 * Stand-in for the third-party Smardec "asc" slider panel, which no package registry serves.
 * A small working replacement written from this project's callers.
 */
package com.smardec.asc.sliderpanel;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that slides in at one side of its container. Its first child is a header panel whose
 * first component is the title bar; the content shown is its second child.
 */
public class JSliderPanel extends JPanel {
    private final JPanel header = new JPanel(new BorderLayout());
    private boolean blockEvents = true;
    private boolean dock;
    private boolean pin;
    private boolean hiding;

    public JSliderPanel() {
        super(new BorderLayout());
        header.add(new JLabel(), BorderLayout.CENTER);
        add(header, BorderLayout.NORTH);
        setVisible(false);
    }

    public void setBlockEvents(boolean blockEvents) {
        this.blockEvents = blockEvents;
    }

    public void setMenuBarVisible(boolean visible) {
        header.setVisible(visible);
    }

    public void setDock(boolean dock) {
        this.dock = dock;
    }

    public void setPin(boolean pin) {
        this.pin = pin;
    }

    /** True while the panel is on its way out. */
    public boolean isSliderHiding() {
        return hiding;
    }

    /** Removes the content shown, leaving the header. */
    public void removeSliderContent() {
        while (getComponentCount() > 1) {
            remove(1);
        }
        revalidate();
    }

    void showContent(Component content) {
        removeSliderContent();
        add(content, BorderLayout.CENTER);
        hiding = false;
        setVisible(true);
        revalidate();
        repaint();
    }

    void hideContent() {
        hiding = true;
        setVisible(false);
        hiding = false;
    }
}
