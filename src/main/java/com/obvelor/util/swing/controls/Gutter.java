package com.obvelor.util.swing.controls;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The strip of gutter buttons beside a tray panel; each button opens its component in that
 * panel's tray, on the gutter's side.
 */
public class Gutter extends JPanel {

    private final TrayPanel trayPanel;
    private final TrayOrientation orientation;

    public Gutter(TrayPanel trayPanel, TrayOrientation orientation) {
        this.trayPanel = trayPanel;
        this.orientation = orientation;
        // The tray takes this gutter's side, so the last gutter built on a tray panel decides its
        // orientation.
        trayPanel.setOrientation(orientation);
        // A bottom gutter lines its buttons up in a row; left and right gutters stack them.
        setLayout(new BoxLayout(this, orientation == TrayOrientation.BOTTOM ? BoxLayout.X_AXIS : BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    public TrayPanel getTrayPanel() {
        return trayPanel;
    }

    public TrayOrientation getOrientation() {
        return orientation;
    }

    protected void addImpl(Component comp, Object constraints, int index) {
        // addImpl sits under every add overload, so each GutterButton learns its gutter whatever
        // way it is added.
        super.addImpl(comp, constraints, index);
        if (comp instanceof GutterButton)
            ((GutterButton) comp).setGutter(this);
    }
}
