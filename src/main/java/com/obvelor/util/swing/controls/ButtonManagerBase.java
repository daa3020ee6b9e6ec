package com.obvelor.util.swing.controls;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Makers of the plain buttons shared by the toolkit and the workstation.
 */
public abstract class ButtonManagerBase {

    /**
     * Two pixels above and below and eight at each side. Every text button made here gets this
     * same Insets object, so treat it as read-only.
     */
    private static final Insets TEXT_MARGIN = new Insets(2, 8, 2, 8);

    /**
     * A button showing only its text.
     */
    public static JButton makePlainTextButton(String text) {
        JButton b = new JButton(text);
        b.setMargin(TEXT_MARGIN);
        return b;
    }

    /**
     * A gutter button that opens the component, under the title component, in its gutter's tray.
     */
    public static GutterButton makeGutterButton(String text, String tip, Icon icon, Component component,
            Component titleComponent) {
        return new GutterButton(text, tip, icon, component, titleComponent);
    }
}
