package com.obvelor.util.swing.controls;

/**
 * The side of a tray panel its tray opens on (and its gutter stands on).
 */
public enum TrayOrientation {
    /**
     * BOTTOM splits vertically; LEFT puts the tray before the body.
     */
    LEFT, RIGHT, BOTTOM
}
