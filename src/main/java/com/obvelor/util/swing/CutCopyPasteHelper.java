package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * The application-wide Cut, Copy and Paste actions of the Edit menu. They act, through its
 * transfer handler, on the component that has the focus. A component may turn copy or paste
 * off for itself and name the data flavors it can paste.
 */
public final class CutCopyPasteHelper {

    private static final String COPY_ENABLED = "CutCopyPasteHelper.copyEnabled";
    private static final String PASTE_ENABLED = "CutCopyPasteHelper.pasteEnabled";
    private static final String FLAVORS = "CutCopyPasteHelper.flavors";

    /**
     * The platform's menu shortcut modifier, in the extended form.
     */
    private static final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * The last two arguments are paste and needsEditable. Cut needs an editable text field, and
     * Paste checks the clipboard as well.
     */
    private static final CutCopyAction cutAction = new CutCopyAction("Cut", TransferHandler.getCutAction(),
            KeyStroke.getKeyStroke(KeyEvent.VK_X, MENU_MASK), 0, false, true);
    private static final CutCopyAction copyAction = new CutCopyAction("Copy", TransferHandler.getCopyAction(),
            KeyStroke.getKeyStroke(KeyEvent.VK_C, MENU_MASK), 0, false, false);
    private static final CutCopyAction pasteAction = new CutCopyAction("Paste", TransferHandler.getPasteAction(),
            KeyStroke.getKeyStroke(KeyEvent.VK_V, MENU_MASK), 0, true, false);
    /**
     * The same transfer handler paste, but its events carry SHIFT_MASK so the target can tell it
     * apart.
     */
    private static final CutCopyAction shiftPasteAction = new CutCopyAction("Paste Special",
            TransferHandler.getPasteAction(), KeyStroke.getKeyStroke(KeyEvent.VK_V, MENU_MASK | InputEvent.SHIFT_DOWN_MASK),
            ActionEvent.SHIFT_MASK, true, false);

    private CutCopyPasteHelper() {
    }

    public static Action getCutAction() {
        return cutAction;
    }

    public static Action getCopyAction() {
        return copyAction;
    }

    public static Action getPasteAction() {
        return pasteAction;
    }

    /**
     * Paste with the Shift modifier, which components may take as a paste special.
     */
    public static Action getShiftPasteAction() {
        return shiftPasteAction;
    }

    /**
     * Whether Cut and Copy act on the component when it has the focus.
     */
    public static void setCopyEnabled(JComponent c, boolean enabled) {
        c.putClientProperty(COPY_ENABLED, Boolean.valueOf(enabled));
    }

    /**
     * Whether Paste acts on the component when it has the focus.
     */
    public static void setPasteEnabled(JComponent c, boolean enabled) {
        c.putClientProperty(PASTE_ENABLED, Boolean.valueOf(enabled));
    }

    /**
     * The flavors the component can paste; Paste is enabled for it only when the clipboard holds one.
     */
    public static void registerDataFlavors(JComponent c, DataFlavor[] flavors) {
        c.putClientProperty(FLAVORS, flavors);
    }

    private static boolean flag(JComponent c, String key) {
        Object o = c.getClientProperty(key);
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        // With no explicit setting, Copy and Paste are on for text components and off for anything
        // else.
        return c instanceof JTextComponent;
    }

    private static boolean clipboardHas(JComponent c) {
        Object o = c.getClientProperty(FLAVORS);
        // A component with no registered flavors accepts any clipboard content.
        if (!(o instanceof DataFlavor[]))
            return true;
        try {
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            for (DataFlavor f : (DataFlavor[]) o)
                if (cb.isDataFlavorAvailable(f))
                    return true;
        } catch (IllegalStateException e) {
            // the clipboard is busy; let the paste try
            return true;
        }
        return false;
    }

    /**
     * An Edit menu action that follows the focused component and hands itself to the
     * component's transfer handler.
     */
    public static final class CutCopyAction extends AbstractAction implements PropertyChangeListener {

        private final Action delegate;
        private final int modifiers;
        private final boolean paste;
        private final boolean needsEditable;
        private JComponent focused;

        CutCopyAction(String name, Action delegate, KeyStroke key, int modifiers, boolean paste, boolean needsEditable) {
            super(name);
            this.delegate = delegate;
            this.modifiers = modifiers;
            this.paste = paste;
            this.needsEditable = needsEditable;
            putValue(ACCELERATOR_KEY, key);
            // Disabled until some component takes the focus.
            setEnabled(false);
            // The actions are static, so each registers one listener for the life of the
            // application. The permanent focus owner does not change when a menu opens, so the
            // Edit menu still targets the component.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", this);
        }

        /**
         * The component the action acts on: the last component to have the focus.
         */
        public Component getFocusedComponent() {
            return focused;
        }

        public void propertyChange(PropertyChangeEvent evt) {
            Object o = evt.getNewValue();
            // When focus moves to null or a non-Swing component, the last target and its enabled
            // state are kept.
            if (!(o instanceof JComponent))
                return;
            focused = (JComponent) o;
            setEnabled(appliesTo(focused));
        }

        private boolean appliesTo(JComponent c) {
            // Without a transfer handler there is nothing to hand the action to.
            if (c.getTransferHandler() == null)
                return false;
            if (needsEditable && c instanceof JTextComponent && !((JTextComponent) c).isEditable())
                return false;
            // Paste needs the paste flag, a matching flavor on the clipboard and, for text
            // components, an editable field.
            if (paste)
                return flag(c, PASTE_ENABLED) && clipboardHas(c)
                        && !(c instanceof JTextComponent && !((JTextComponent) c).isEditable());
            return flag(c, COPY_ENABLED);
        }

        public void actionPerformed(ActionEvent e) {
            if (focused == null)
                return;
            // The new event's source is the focused component, which the transfer handler acts on.
            // The action's own modifiers are added to those of the triggering event.
            delegate.actionPerformed(new ActionEvent(focused, ActionEvent.ACTION_PERFORMED,
                    (String) delegate.getValue(Action.NAME), e.getWhen(), e.getModifiers() | modifiers));
        }
    }
}
