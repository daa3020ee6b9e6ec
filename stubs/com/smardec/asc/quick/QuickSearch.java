/*
 * Stand-in for the third-party Smardec "asc" quick-search helper, which no package registry serves.
 * A small working replacement written from this project's callers: typing in a table opens a small
 * search field and selects the first row whose text starts with what was typed.
 */
package com.smardec.asc.quick;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class QuickSearch {
    private final JTable table;
    private JWindow window;
    private JTextField field;

    public QuickSearch(JTable table) {
        this.table = table;
        table.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (!Character.isISOControl(c) && !e.isControlDown() && !e.isAltDown()) {
                    showSearch(String.valueOf(c));
                    e.consume();
                }
            }
        });
    }

    private void showSearch(String typed) {
        if (window == null) {
            window = new JWindow(SwingUtilities.getWindowAncestor(table));
            field = new JTextField(15);
            field.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
                        hideSearch();
                    } else {
                        search(field.getText());
                    }
                }
            });
            window.getContentPane().add(field);
            window.pack();
        }
        field.setText(field.isShowing() ? field.getText() + typed : typed);
        if (table.isShowing()) {
            window.setLocation(table.getLocationOnScreen());
            window.setVisible(true);
            field.requestFocus();
        }
        search(field.getText());
    }

    private void search(String text) {
        String wanted = text.toLowerCase();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                Object value = table.getValueAt(row, col);
                if (value != null && value.toString().toLowerCase().startsWith(wanted)) {
                    table.getSelectionModel().setSelectionInterval(row, row);
                    table.scrollRectToVisible(table.getCellRect(row, col, true));
                    return;
                }
            }
        }
    }

    /** Closes the search field if it is open. */
    public void hideSearch() {
        if (window != null) {
            window.setVisible(false);
        }
    }
}
