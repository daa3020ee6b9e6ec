package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog helpers: owned dialogs, Enter/Escape key bindings and file choosing.
 */
public final class ITKODialog {

    /**
     * The action names are shared by every binding, so binding a second button on the same
     * component replaces the first one's action.
     */
    private static final String ENTER_ACTION = "itkoDialog.enter";
    private static final String ESC_ACTION = "itkoDialog.esc";

    /**
     * No modifiers, so Shift+Enter or Ctrl+Enter do not match.
     */
    private static final KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    private static final KeyStroke ESC = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

    private ITKODialog() {
    }

    /**
     * A resizable dialog owned by the window of the given component that disposes on close.
     */
    public static JDialog makeDialog(Component owner) {
        Window w = SwingMisc.getOwnerWindow(owner);
        JDialog dlg;
        // The casts pick the JDialog constructor that matches the owner's type.
        if (w instanceof Frame)
            dlg = new JDialog((Frame) w);
        else if (w instanceof Dialog)
            dlg = new JDialog((Dialog) w);
        else
            dlg = new JDialog(w);
        // Closing the dialog disposes it, so each call gives a new dialog to be shown once.
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setResizable(true);
        return dlg;
    }

    /**
     * Enter anywhere in the container presses ok, Escape presses cancel. Either button may be null.
     */
    public static void assignEnterEscButtons(Component container, AbstractButton ok, AbstractButton cancel) {
        // Containers that are not JComponents have no input map, so they silently get no bindings.
        if (!(container instanceof JComponent))
            return;
        JComponent c = (JComponent) container;
        if (ok != null)
            bind(c, ENTER, ENTER_ACTION, ok);
        if (cancel != null)
            bind(c, ESC, ESC_ACTION, cancel);
    }

    /**
     * Enter pressed while the button's window has the focus presses the button.
     */
    public static void addEnterToButton(AbstractButton b) {
        bind(b, ENTER, ENTER_ACTION, b);
    }

    /**
     * Escape pressed while the button's window has the focus presses the button.
     */
    public static void addEscToButton(AbstractButton b) {
        bind(b, ESC, ESC_ACTION, b);
    }

    /**
     * Removes the Enter binding set by assignEnterEscButtons.
     */
    public static void clearEnterBinding(JComponent c) {
        // Both maps are cleared because bind uses either one, depending on whether the button is
        // bound to itself.
        c.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(ENTER);
        c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(ENTER);
        c.getActionMap().remove(ENTER_ACTION);
    }

    private static void bind(JComponent c, KeyStroke ks, String name, final AbstractButton b) {
        // A button bound to itself answers anywhere in its window; a container answers only while
        // the focus is inside it.
        InputMap im = c.getInputMap(c == b ? JComponent.WHEN_IN_FOCUSED_WINDOW : JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.put(ks, name);
        c.getActionMap().put(name, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // A hidden or disabled button ignores the key; doClick fires the button's
                // listeners as a real click would.
                if (b.isShowing() && b.isEnabled())
                    b.doClick();
            }
        });
    }

    /**
     * Asks the user for a file to save (or open). With xml set the chooser offers XML files.
     * Returns null when the user cancels.
     */
    public static File getAFile(String title, boolean save, Component parent, boolean xml) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(title);
        if (xml)
            fc.setFileFilter(new FileNameExtensionFilter("XML", "xml"));
        int r = save ? fc.showSaveDialog(parent) : fc.showOpenDialog(parent);
        // A cancelled or failed chooser both give null.
        if (r != JFileChooser.APPROVE_OPTION)
            return null;
        File f = fc.getSelectedFile();
        // Appends ".xml" only when the name has no dot: "report" becomes "report.xml", while
        // "report.v2" stays as it is.
        if (xml && save && f.getName().indexOf('.') < 0)
            f = new File(f.getPath() + ".xml");
        return f;
    }
}
