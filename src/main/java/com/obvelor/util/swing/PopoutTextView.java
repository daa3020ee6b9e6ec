/*
 * Shows a text in a monospaced text area inside a dialog, either read-only with only OK, or
 * editable with OK and Cancel. Static helpers attach it to a JTable through a mouse gesture or an
 * Action. popCell reads the cell, opens a view and writes an edited text back. It makes the view
 * modal whenever editing, so the view has closed before currentViewer.isChanged is read. The
 * dialog size is stored in the session state under one key that every view shares.
 */
package com.obvelor.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.obvelor.util.ISessionState;

/**
 * A window showing a long text (a table cell, a property value) whole, optionally for editing.
 * Its size is remembered in the session state when one is given.
 */
public class PopoutTextView extends JDialog {

    /**
     * One key for all views, so the size of the view closed last is the starting size of the next.
     */
    private static final String SIZE_KEY = "PopoutTextView.size";

    /**
     * Overwritten by every launch; popCell reads it straight after launchExtendedView returns.
     */
    private static PopoutTextView currentViewer;

    private final JTextArea editor;
    /**
     * The starting text, with null taken as empty; OK compares the edited text against it.
     */
    private final String original;
    private final ISessionState state;
    /**
     * Stays false unless OK is pressed in an editable view whose text differs from the original.
     */
    private boolean changed;

    private PopoutTextView(Window owner, String title, String text, boolean modal, boolean editable,
            ISessionState state, boolean wrap, int columns) {
        super(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        this.original = text == null ? "" : text;
        this.state = state;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        editor = new JTextArea(original, 20, columns);
        editor.setEditable(editable);
        editor.setLineWrap(wrap);
        editor.setWrapStyleWord(wrap);
        // Keeps the area's current font size but switches to a monospaced face.
        editor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, editor.getFont().getSize()));
        // The caret is put at the start so the scroll pane opens at the beginning of the text.
        editor.setCaretPosition(0);
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        p.add(new JScrollPane(editor), BorderLayout.CENTER);
        final OkCancelPanel okc = new OkCancelPanel();
        // A read-only view shows only OK.
        okc.getCancel().setVisible(editable);
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cancel and closing the window leave changed false; only OK compares the texts.
                changed = editor.isEditable() && !original.equals(editor.getText());
                dispose();
            }
        });
        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        p.add(okc, BorderLayout.SOUTH);
        // Passes Cancel for an editable view and OK for a read-only one, the only visible button
        // in that case.
        ITKODialog.assignEnterEscButtons(p, null, editable ? okc.getCancel() : okc.getOk());
        setContentPane(p);
        // pack sizes the dialog from the area's 20 rows and the given columns; a stored Dimension
        // then replaces that size.
        pack();
        Object size = state == null ? null : state.getObjectFromState(SIZE_KEY);
        if (size instanceof Dimension)
            setSize((Dimension) size);
        addWindowListener(new WindowAdapter() {
            // windowClosed fires after dispose, so OK, Cancel and closing the window all store the
            // size.
            public void windowClosed(WindowEvent e) {
                if (PopoutTextView.this.state != null)
                    PopoutTextView.this.state.putObjectInState(SIZE_KEY, getSize());
            }
        });
    }

    /**
     * Opens a view of the text. A modal view returns when it is closed, and getCurrentViewer
     * then tells whether the user changed the text.
     */
    public static void launchExtendedView(Component owner, String title, String text, boolean modal,
            boolean editable, ISessionState state, boolean wrap, int columns) {
        PopoutTextView v = new PopoutTextView(SwingMisc.getOwnerWindow(owner), title, text, modal, editable, state,
                wrap, columns);
        // Set before showing, so for a modal view it is the view just closed when the show call
        // returns.
        currentViewer = v;
        SwingMisc.showDialogBox(owner, v, modal, v.getSize());
    }

    /**
     * The view opened last.
     */
    public static PopoutTextView getCurrentViewer() {
        return currentViewer;
    }

    /**
     * Whether the user changed the text and closed the view with OK.
     */
    public boolean isChanged() {
        return changed;
    }

    public JTextArea getEditor() {
        return editor;
    }

    /**
     * The mouse gesture that opens a view: a double click with Shift held, or a middle-button click.
     */
    public static boolean isCorrectMouseEvent(MouseEvent e) {
        // Only completed clicks count. A middle click of any count matches, while the left button
        // needs exactly two clicks with Shift held: a Shift double-click returns true and a plain
        // double-click false.
        if (e.getID() != MouseEvent.MOUSE_CLICKED)
            return false;
        if (SwingUtilities.isMiddleMouseButton(e))
            return true;
        return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
    }

    /**
     * Lets the user open a view of the table cell under the mouse with the view gesture. An
     * editable view writes a changed text back to the cell.
     */
    public static void addPopoutTextViewerJTable(final Component owner, final String title, final JTable table,
            final boolean modal, final boolean editable, final ISessionState state, final boolean wrap,
            final int columns) {
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (!isCorrectMouseEvent(e))
                    return;
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                // Points outside any cell give -1 and are ignored; editing also requires the cell
                // itself to be editable.
                if (row >= 0 && col >= 0)
                    popCell(owner, title, table, row, col, modal, editable && table.isCellEditable(row, col), state,
                            wrap, columns);
            }
        });
    }

    /**
     * An action opening a view of the selected cell (or the cell right-clicked when it comes
     * from the popup menu); the view is editable where the cell is.
     */
    public static Action makePopoutTextViewerJTableAction(ActionManager am, Component owner, JTable table,
            ISessionState state, boolean wrap, int columns) {
        // Without a title the action is named "Extended View" and each view takes the clicked
        // column's name as its title.
        return makeAction(am, owner, null, table, true, state, wrap, columns);
    }

    public static Action makePopoutTextViewerJTableAction(ActionManager am, Component owner, String title, JTable table,
            boolean editable, ISessionState state, boolean wrap, int columns) {
        return makeAction(am, owner, title, table, editable, state, wrap, columns);
    }

    private static Action makeAction(final ActionManager am, final Component owner, final String title,
            final JTable table, final boolean editable, final ISessionState state, final boolean wrap,
            final int columns) {
        String name = title != null ? title : "Extended View";
        return new AbstractAction(name) {
            public void actionPerformed(ActionEvent e) {
                int row = table.getSelectedRow(), col = table.getSelectedColumn();
                // An event from the popup menu uses the last mouse point instead of the selection,
                // so the right-clicked cell is shown.
                if (am != null && am.isEventFromPopup(e) && am.getLastMousePoint() != null) {
                    Point p = am.getLastMousePoint();
                    row = table.rowAtPoint(p);
                    col = table.columnAtPoint(p);
                }
                // Nothing happens when no cell is selected or found under the point.
                if (row < 0 || col < 0)
                    return;
                String t = title != null ? title : table.getColumnName(col);
                // Views opened from the action are always modal.
                popCell(owner, t, table, row, col, true, editable && table.isCellEditable(row, col), state, wrap,
                        columns);
            }
        };
    }

    private static void popCell(Component owner, String title, JTable table, int row, int col, boolean modal,
            boolean editable, ISessionState state, boolean wrap, int columns) {
        Object v = table.getValueAt(row, col);
        // Editing forces modality so the view has closed before isChanged is read; a null cell
        // value is shown as empty text.
        launchExtendedView(owner, title, v == null ? "" : v.toString(), modal || editable, editable, state, wrap,
                columns);
        // The cell receives the edited String, whatever type its value had before.
        if (editable && currentViewer.isChanged())
            table.setValueAt(currentViewer.getEditor().getText(), row, col);
    }
}
