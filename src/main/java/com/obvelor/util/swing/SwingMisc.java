package com.obvelor.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Static helpers shared by the Swing windows: dialogs, window placement and table column sizing.
 */
public final class SwingMisc {

    /**
     * Pixels added to measured column widths: once in resizeTableColumnWidth, twice in
     * resizeTableColumnToFit.
     */
    private static final int COLUMN_MARGIN = 10;

    private SwingMisc() {
    }

    /**
     * The window that owns the given component, or the active window when the component
     * is not in a window yet.
     */
    public static Window getOwnerWindow(Component c) {
        if (c == null)
            return getOwnerWindow();
        if (c instanceof Window)
            return (Window) c;
        Window w = SwingUtilities.getWindowAncestor(c);
        // A component not yet added to a window falls back to the active window rather than giving
        // null.
        return w != null ? w : getOwnerWindow();
    }

    /**
     * The active window, else the first visible frame, else null.
     */
    public static Window getOwnerWindow() {
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        if (w != null)
            return w;
        // Frame.getFrames also returns hidden frames, so only a visible one is taken.
        for (Frame f : Frame.getFrames()) {
            if (f.isVisible())
                return f;
        }
        return null;
    }

    /**
     * Revalidates and repaints a container after its children changed.
     */
    public static void repaintContainer(Container c) {
        if (c == null)
            return;
        // invalidate marks the container so validate lays it out again even when nothing else
        // marked it; repaint then draws the new layout.
        c.invalidate();
        c.validate();
        c.repaint();
    }

    public static void showDialogBox(Window dlg) {
        showDialogBox(dlg, true);
    }

    public static void showDialogBox(Window dlg, boolean modal) {
        // Centres on the dialog's own owner; a null owner centres it on the screen.
        showDialogBox(dlg.getOwner(), dlg, modal);
    }

    /**
     * Shows the dialog modally over the owner.
     */
    public static void showDialogBox(Component owner, Window dlg) {
        showDialogBox(owner, dlg, true);
    }

    public static void showDialogBox(Component owner, Window dlg, boolean modal) {
        showDialogBox(owner, dlg, modal, null);
    }

    /**
     * Packs the dialog (or gives it the size), centers it on the owner and shows it. A modal
     * dialog blocks until it is closed.
     */
    public static void showDialogBox(Component owner, Window dlg, boolean modal, Dimension size) {
        // Modality is set before setVisible, as it must be; a window that is not a Dialog ignores
        // the flag.
        if (dlg instanceof Dialog)
            ((Dialog) dlg).setModal(modal);
        if (size != null)
            dlg.setSize(size);
        else
            dlg.pack();
        // Sizing comes before centring so the position is computed from the final size.
        fitOnScreen(dlg);
        if (owner != null && owner.isShowing())
            centerIn(owner, dlg);
        else
            centerWindow(dlg);
        // For a modal dialog this call returns only after the dialog is closed.
        dlg.setVisible(true);
    }

    private static void fitOnScreen(Window w) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension d = w.getSize();
        // Shrinks only the dimension that overflows, e.g. 1200x900 on a 1920x800 screen becomes
        // 1200x800.
        if (d.width > screen.width || d.height > screen.height)
            w.setSize(Math.min(d.width, screen.width), Math.min(d.height, screen.height));
    }

    /**
     * Centers the window on the screen.
     */
    public static void centerWindow(Window w) {
        if (w != null)
            w.setLocationRelativeTo(null);
    }

    /**
     * Centers the window over the given component, keeping it on screen.
     */
    public static void centerIn(Component over, Window w) {
        if (over == null || !over.isShowing()) {
            centerWindow(w);
            return;
        }
        Point p = over.getLocationOnScreen();
        Dimension od = over.getSize();
        Dimension wd = w.getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // e.g. owner at x=100 with width 800 and a dialog 400 wide: x = 100 + 200 = 300.
        int x = p.x + (od.width - wd.width) / 2;
        int y = p.y + (od.height - wd.height) / 2;
        // Clamped to the default screen size; max is applied last, so a window wider than the
        // screen sits at 0 rather than at a negative x.
        x = Math.max(0, Math.min(x, screen.width - wd.width));
        y = Math.max(0, Math.min(y, screen.height - wd.height));
        w.setLocation(x, y);
    }

    /**
     * A size a bit smaller than the given component (or the screen when it is null).
     */
    public static Dimension getAlmostAsBigAs(Component c) {
        // A component not yet laid out has width 0, so the screen size is used instead.
        Dimension d = (c != null && c.getWidth() > 0) ? c.getSize() : Toolkit.getDefaultToolkit().getScreenSize();
        // 90 percent each way, rounded down, e.g. 1000x800 gives 900x720.
        return new Dimension(d.width * 9 / 10, d.height * 9 / 10);
    }

    /**
     * The index of the component in its parent, -1 when it has none.
     */
    public static int getComponentIndex(Component c) {
        // c must not be null.
        Container parent = c.getParent();
        if (parent == null)
            return -1;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            // Compared by identity, not equals.
            if (parent.getComponent(i) == c)
                return i;
        }
        return -1;
    }

    /**
     * Stops (commits) the editing of the table's current cell, if any.
     */
    public static void endTableCellEditing(JTable table) {
        if (table == null || !table.isEditing())
            return;
        TableCellEditor ed = table.getCellEditor();
        // stopCellEditing returns false when the editor refuses the value; the edit is then
        // cancelled so the table still leaves editing mode.
        if (ed != null && !ed.stopCellEditing())
            ed.cancelCellEditing();
    }

    /**
     * Makes the combo the cell editor of the given column.
     */
    public static void insertComboAsColumn(JTable table, int col, JComboBox<?> combo) {
        // col is a view column index.
        TableColumn tc = table.getColumnModel().getColumn(col);
        tc.setCellEditor(new DefaultCellEditor(combo));
    }

    /**
     * Sizes every column to its content.
     */
    public static void autoResize(JTable table) {
        autoResize(table, false);
    }

    public static void autoResize(JTable table, boolean includeHeader) {
        for (int i = 0; i < table.getColumnCount(); i++)
            resizeTableColumnWidth(table, i, includeHeader);
    }

    public static void resizeTableColumnWidth(JTable table, int col, boolean includeHeader) {
        resizeTableColumnWidth(table, col, includeHeader, false);
    }

    /**
     * Sizes the column to its widest cell (and its header when asked); with fixed set, the
     * column keeps that width.
     */
    public static void resizeTableColumnWidth(JTable table, int col, boolean includeHeader, boolean fixed) {
        // An out-of-range column is ignored rather than thrown.
        if (col < 0 || col >= table.getColumnCount())
            return;
        TableColumn tc = table.getColumnModel().getColumn(col);
        int width = 0;
        if (includeHeader) {
            TableCellRenderer hr = tc.getHeaderRenderer();
            if (hr == null && table.getTableHeader() != null)
                hr = table.getTableHeader().getDefaultRenderer();
            if (hr != null)
                width = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, col).getPreferredSize().width;
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            // prepareRenderer applies each cell's value and styling so the measured width matches
            // what is drawn; every row is visited, so cost grows with the row count.
            Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
            width = Math.max(width, c.getPreferredSize().width);
        }
        // e.g. a widest cell of 80 gives 90.
        width += COLUMN_MARGIN;
        tc.setPreferredWidth(width);
        // Equal min and max keep the column at this width against user drags and the table's
        // auto-resize.
        if (fixed) {
            tc.setMinWidth(width);
            tc.setMaxWidth(width);
        }
    }

    /**
     * Fixes the column width to fit the given text (the widest value the column shows).
     */
    public static void resizeTableColumnToFit(JTable table, int col, String text) {
        // Uses the table's font, not the renderer's; e.g. text 60 pixels wide gives 80, null text
        // gives 20.
        int width = table.getFontMetrics(table.getFont()).stringWidth(text == null ? "" : text) + COLUMN_MARGIN * 2;
        TableColumn tc = table.getColumnModel().getColumn(col);
        tc.setPreferredWidth(width);
        tc.setMinWidth(width);
        tc.setMaxWidth(width);
    }

    /**
     * Lets the user resize the table's columns.
     */
    public static void setAsResizable(JTable table) {
        // With auto-resize off the table keeps the set column widths instead of spreading them to
        // fill its width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        if (table.getTableHeader() != null)
            table.getTableHeader().setResizingAllowed(true);
        // Columns fixed by resizeTableColumnWidth still have min equal to max, so they stay fixed
        // despite this flag.
        for (int i = 0; i < table.getColumnCount(); i++)
            table.getColumnModel().getColumn(i).setResizable(true);
    }

    /**
     * Shows the wait cursor over the component's window while busy.
     */
    public static void setBusy(Component c, boolean busy) {
        Window w = getOwnerWindow(c);
        // Set on the whole window so the cursor shows over every child; with no window it goes on
        // the component alone.
        Component target = w != null ? w : c;
        if (target != null)
            target.setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
    }

    /**
     * Gives the component the focus once it can take it.
     */
    public static void setFocusWhenPossible(final JComponent c) {
        // requestFocusInWindow fails for a component that is not showing, hence the wait for a
        // hierarchy change.
        if (c.isShowing()) {
            c.requestFocusInWindow();
            return;
        }
        c.addHierarchyListener(new java.awt.event.HierarchyListener() {
            public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
                if (c.isShowing()) {
                    // Removed first so the request is made once, on the first change that shows
                    // the component.
                    c.removeHierarchyListener(this);
                    // Deferred until the current hierarchy event has been handled.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            c.requestFocusInWindow();
                        }
                    });
                }
            }
        });
    }

    /**
     * Drops the focus owner's references held by Swing after a window or panel is closed,
     * and asks the VM to collect.
     */
    public static void forceSwingGC(Component c) {
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component focus = kfm.getPermanentFocusOwner();
        // Cleared only when the focus owner lies inside c; focus elsewhere is left alone.
        if (c instanceof Container && focus != null && ((Container) c).isAncestorOf(focus))
            kfm.clearGlobalFocusOwner();
        // Only a request; the VM may ignore it.
        System.gc();
    }
}
