package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * Gives a component keyboard shortcuts for actions and, when wanted, a right-click popup menu
 * holding them. The point of the last right click is kept so an action can tell which row or
 * item it was invoked on.
 */
public class ActionManager {

    /**
     * Client property holding every manager made on a component, so unregisterAll can find them.
     */
    private static final String MANAGERS = "ActionManager.managers";

    private final JComponent comp;
    private final JPopupMenu popup;
    /**
     * keys and keyNames are parallel lists: index i of each describes one binding, which lets
     * unregister remove both map entries.
     */
    private final List<KeyStroke> keys = new ArrayList<KeyStroke>();
    private final List<Object> keyNames = new ArrayList<Object>();
    private Point lastMousePoint;
    /**
     * Both press and release are checked because platforms differ on which one is the popup
     * trigger.
     */
    private final MouseAdapter popupTrigger = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            maybeShow(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShow(e);
        }
    };

    public ActionManager(JComponent comp, boolean wantPopup) {
        this.comp = comp;
        this.popup = wantPopup ? new JPopupMenu() : null;
        if (popup != null)
            comp.addMouseListener(popupTrigger);
        managers(comp).add(this);
    }

    @SuppressWarnings("unchecked")
    private static List<ActionManager> managers(JComponent c) {
        Object o = c.getClientProperty(MANAGERS);
        if (o instanceof List)
            return (List<ActionManager>) o;
        List<ActionManager> list = new ArrayList<ActionManager>();
        c.putClientProperty(MANAGERS, list);
        return list;
    }

    private void maybeShow(MouseEvent e) {
        // The click point is stored before customizePopupMenu runs, so a subclass can read it
        // there through getLastMousePoint.
        if (!e.isPopupTrigger() || popup == null || !comp.isEnabled())
            return;
        lastMousePoint = e.getPoint();
        customizePopupMenu(popup, e);
        // An empty menu, for example one a subclass emptied for this click, is not shown.
        if (popup.getComponentCount() > 0)
            popup.show(comp, e.getX(), e.getY());
    }

    /**
     * Called before the popup shows; subclasses may add or remove items for the click.
     */
    protected void customizePopupMenu(JPopupMenu popupMenu, MouseEvent mouseEvent) {
    }

    public void registerAction(Action action, KeyStroke key) {
        registerAction(true, action, key);
    }

    public void registerAction(boolean inPopup, Action action, KeyStroke key) {
        registerAction(inPopup, -1, action, key);
    }

    /**
     * Binds the key (if any) to the action while the component is focused and, with inPopup,
     * puts the action in the popup menu at the index (at the end when the index is negative).
     */
    public void registerAction(boolean inPopup, int index, Action action, KeyStroke key) {
        if (key != null) {
            // The action's name is its action map key, and an unnamed action uses itself. Two
            // actions with the same name share one key, so the later one replaces the earlier in
            // the action map.
            Object name = action.getValue(Action.NAME);
            if (name == null)
                name = action;
            comp.getInputMap(JComponent.WHEN_FOCUSED).put(key, name);
            comp.getActionMap().put(name, action);
            keys.add(key);
            keyNames.add(name);
        }
        if (inPopup && popup != null) {
            JMenuItem mi = new JMenuItem(action);
            // A null key clears the accelerator, so the item shows none.
            mi.setAccelerator(key);
            // An index past the item count appends instead of failing.
            if (index < 0 || index > popup.getComponentCount())
                popup.add(mi);
            else
                popup.insert(mi, index);
        }
    }

    public void addPopupSeparator(int index) {
        if (popup == null)
            return;
        JPopupMenu.Separator sep = new JPopupMenu.Separator();
        if (index < 0 || index > popup.getComponentCount())
            popup.add(sep);
        else
            popup.insert(sep, index);
    }

    /**
     * Takes the action's item out of the popup menu.
     */
    public void removeMenuItem(Action action) {
        if (popup == null || action == null)
            return;
        for (Component c : popup.getComponents()) {
            // Clearing the action detaches the item from the action's property changes, so the
            // action keeps no reference to a removed item.
            if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action) {
                popup.remove(c);
                ((AbstractButton) c).setAction(null);
            }
        }
    }

    /**
     * Stops showing the popup menu.
     */
    public void unregisterMenu() {
        // Key bindings and menu items stay; only right clicks stop opening the menu.
        comp.removeMouseListener(popupTrigger);
    }

    /**
     * Whether the event came from an item of this manager's popup menu.
     */
    public boolean isEventFromPopup(ActionEvent e) {
        Object src = e.getSource();
        // True only for a direct child of this popup, not for items of submenus.
        return popup != null && src instanceof Component && ((Component) src).getParent() == popup;
    }

    /**
     * Where (in the component) the popup menu was last opened.
     */
    public Point getLastMousePoint() {
        return lastMousePoint;
    }

    /**
     * Removes the key bindings and the popup menu.
     */
    public void unregister() {
        for (int i = 0; i < keys.size(); i++) {
            comp.getInputMap(JComponent.WHEN_FOCUSED).remove(keys.get(i));
            comp.getActionMap().remove(keyNames.get(i));
        }
        keys.clear();
        keyNames.clear();
        unregisterMenu();
        if (popup != null) {
            for (Component c : popup.getComponents())
                if (c instanceof AbstractButton)
                    ((AbstractButton) c).setAction(null);
            popup.removeAll();
        }
    }

    /**
     * Removes what every action manager registered on the component and its children, so a
     * closed editor leaves no references behind.
     */
    public static void unregisterAll(Component c) {
        if (c instanceof JComponent) {
            JComponent jc = (JComponent) c;
            // Afterwards the property is cleared, so the component no longer references the
            // managers.
            for (ActionManager am : new ArrayList<ActionManager>(managers(jc)))
                am.unregister();
            jc.putClientProperty(MANAGERS, null);
        }
        if (c instanceof Container) {
            // The recursion covers children whether or not the parent itself is a JComponent.
            for (Component child : ((Container) c).getComponents())
                unregisterAll(child);
        }
    }

    /**
     * Empties the menu, detaching the actions of its items.
     */
    public static void clearMenu(JMenu menu) {
        for (Component c : menu.getMenuComponents()) {
            // A submenu is emptied first and then detached like any other button, since JMenu is
            // an AbstractButton.
            if (c instanceof JMenu)
                clearMenu((JMenu) c);
            if (c instanceof AbstractButton)
                ((AbstractButton) c).setAction(null);
        }
        menu.removeAll();
    }
}
