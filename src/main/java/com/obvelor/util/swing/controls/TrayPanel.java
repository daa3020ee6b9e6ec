package com.obvelor.util.swing.controls;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * A panel with a body and a tray that opens beside it (on the side of its orientation) to show
 * one component, under an optional header. A docked tray shares the space with the body; an
 * undocked tray that is not pinned closes when the user clicks in the body. Opening and closing
 * fire "TrayVisibleProperty", docking fires "TrayDockedProperty".
 */
public class TrayPanel extends JPanel {

    public static final String TRAY_VISIBLE_PROPERTY = "TrayVisibleProperty";
    public static final String TRAY_DOCKED_PROPERTY = "TrayDockedProperty";

    private final Component body;
    private final JPanel trayHolder = new JPanel(new BorderLayout());
    private final JToggleButton pinButton = new JToggleButton("Pin");
    private final JToggleButton dockButton = new JToggleButton("Dock");
    private final JSplitPane split = new JSplitPane();
    private TrayOrientation orientation = TrayOrientation.BOTTOM;
    private Component trayContent;
    private boolean open;
    private boolean docked;
    private boolean pinned;
    private int maxInitialTraySize = Integer.MAX_VALUE;
    private TrayRetractionGate retractionGate;
    /**
     * Sees every mouse event in the application, so it acts only on presses while the tray is
     * open, unpinned and undocked.
     */
    private final AWTEventListener bodyClick = new AWTEventListener() {
        public void eventDispatched(AWTEvent event) {
            if (event.getID() != MouseEvent.MOUSE_PRESSED || !open || pinned || docked)
                return;
            Object src = event.getSource();
            // Only presses inside the body close the tray; presses in the tray or elsewhere leave
            // it open.
            if (src instanceof Component && SwingUtilities.isDescendingFrom((Component) src, TrayPanel.this.body))
                closeTray();
        }
    };

    public TrayPanel(Component body) {
        this(null, body);
    }

    /**
     * @param header shown above the tray content, or null
     * @param body the main component
     */
    public TrayPanel(Component header, Component body) {
        // The tray starts closed: only the body is added.
        super(new BorderLayout());
        this.body = body;
        JPanel top = new JPanel(new BorderLayout());
        if (header != null)
            top.add(header, BorderLayout.CENTER);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        controls.setOpaque(false);
        pinButton.setMargin(new Insets(0, 2, 0, 2));
        dockButton.setMargin(new Insets(0, 2, 0, 2));
        pinButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTrayPinned(pinButton.isSelected());
            }
        });
        dockButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setTrayDocked(dockButton.isSelected());
            }
        });
        controls.add(pinButton);
        controls.add(dockButton);
        top.add(controls, BorderLayout.EAST);
        // The header row sits above the content, which openTray places in CENTER.
        trayHolder.add(top, BorderLayout.NORTH);
        split.setContinuousLayout(true);
        split.setOneTouchExpandable(false);
        split.setBorder(null);
        add(body, BorderLayout.CENTER);
    }

    public void addNotify() {
        super.addNotify();
        // Registered only while displayable and removed in removeNotify, so the toolkit keeps no
        // hold on a panel that has left its window.
        Toolkit.getDefaultToolkit().addAWTEventListener(bodyClick, AWTEvent.MOUSE_EVENT_MASK);
    }

    public void removeNotify() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(bodyClick);
        super.removeNotify();
    }

    public TrayOrientation getOrientation() {
        return orientation;
    }

    /**
     * The side the tray opens on.
     */
    public void setOrientation(TrayOrientation orientation) {
        this.orientation = orientation;
        // A closed tray picks up the new side when it is next opened.
        if (open)
            layoutTray();
    }

    /**
     * Shows the component in the tray, opening it when closed.
     */
    public void openTray(Component content) {
        // The tray holds one content at a time, and the previous one is taken out first.
        if (trayContent != null && trayContent != content)
            trayHolder.remove(trayContent);
        trayContent = content;
        trayHolder.add(content, BorderLayout.CENTER);
        // firePropertyChange drops equal old and new values, so reopening an open tray fires
        // nothing.
        boolean was = open;
        open = true;
        layoutTray();
        firePropertyChange(TRAY_VISIBLE_PROPERTY, was, true);
    }

    /**
     * Closes the tray unless the retraction gate refuses. The content stays until cleared.
     */
    public void closeTray() {
        if (!open)
            return;
        // The gate is asked before any state changes, so a refusal leaves the tray fully open.
        if (retractionGate != null && !retractionGate.mayTrayRetract(this))
            return;
        open = false;
        // Drops the split pane and puts the body back alone; trayHolder keeps the content for the
        // next open.
        removeAll();
        add(body, BorderLayout.CENTER);
        revalidate();
        repaint();
        firePropertyChange(TRAY_VISIBLE_PROPERTY, true, false);
    }

    private void layoutTray() {
        // Rebuilt from scratch, so an orientation change takes full effect.
        removeAll();
        boolean vertical = orientation == TrayOrientation.BOTTOM;
        split.setOrientation(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
        boolean trayFirst = orientation == TrayOrientation.LEFT;
        split.setLeftComponent(trayFirst ? trayHolder : body);
        split.setRightComponent(trayFirst ? body : trayHolder);
        add(split, BorderLayout.CENTER);
        Dimension pref = trayHolder.getPreferredSize();
        // The panel's extent along the split axis, which is 0 before the first layout.
        int total = vertical ? getHeight() : getWidth();
        int want = Math.min(vertical ? pref.height : pref.width, maxInitialTraySize);
        if (total > 0) {
            // Leaves the body at least 40 pixels. With a total of 600, a divider of 5 and a tray
            // wanting 250, the divider goes at 345, or at 250 for LEFT.
            want = Math.min(want, total - split.getDividerSize() - 40);
            split.setDividerLocation(trayFirst ? want : total - want - split.getDividerSize());
        } else {
            // Before the panel has a size, the resize weight hands extra space to the body,
            // whichever side it is on.
            split.setResizeWeight(trayFirst ? 0.0 : 1.0);
        }
        revalidate();
        repaint();
    }

    public boolean isTrayOpen() {
        return open;
    }

    public Component getTrayContent() {
        return trayContent;
    }

    /**
     * Takes the content out of the tray.
     */
    public void clearTrayContent() {
        if (trayContent != null) {
            trayHolder.remove(trayContent);
            trayContent = null;
            // Only the holder is revalidated; an open tray stays open and is now empty.
            trayHolder.revalidate();
        }
    }

    public boolean isTrayDocked() {
        return docked;
    }

    public void setTrayDocked(boolean docked) {
        boolean was = this.docked;
        this.docked = docked;
        // Keeps the toggle in step when called from code. setSelected fires no action event, so
        // this does not loop back.
        dockButton.setSelected(docked);
        firePropertyChange(TRAY_DOCKED_PROPERTY, was, docked);
    }

    /**
     * A pinned tray stays open when the user clicks in the body.
     */
    public void setTrayPinned(boolean pinned) {
        // Read by the body-click listener; no property change is fired.
        this.pinned = pinned;
        pinButton.setSelected(pinned);
    }

    /**
     * Whether the tray offers the user a Pin toggle.
     */
    public void setTrayUserPinable(boolean userPinable) {
        pinButton.setVisible(userPinable);
    }

    /**
     * Whether the tray offers the user a Dock toggle.
     */
    public void setTrayUserDockable(boolean userDockable) {
        dockButton.setVisible(userDockable);
    }

    /**
     * The largest size (width, or height for a bottom tray) the tray takes when it opens.
     */
    public void setMaxInitialTraySize(int size) {
        // Read only when the tray is next laid out; an open tray keeps its current size.
        this.maxInitialTraySize = size;
    }

    public void setRetractionGate(TrayRetractionGate gate) {
        this.retractionGate = gate;
    }
}
