package com.obvelor.util.swing.controls;

/**
 * Asked before a tray closes; the tray stays open when it answers false (for instance when the
 * editor in the tray holds invalid input).
 */
public interface TrayRetractionGate {

    /**
     * Asked on every close, whether it comes from code or from a body click.
     */
    boolean mayTrayRetract(TrayPanel trayPanel);
}
