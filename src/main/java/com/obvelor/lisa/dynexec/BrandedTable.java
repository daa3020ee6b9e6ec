/*
 * Builds a Swing panel around a JTable with an optional title strip, a scroll pane and, when
 * requested, a button bar with add, delete, up and down actions plus a find field. The first two
 * constructors show the bar only when a handler is given, while the third takes an explicit flag;
 * all of them call init to build the actions and bar, and render then creates or re-models the
 * table, installs renderers, creates the ActionManager with key bindings, and lays out the panel.
 * Button presses, popup items and double-clicks are forwarded to the BrandedTableHandler.
 * Selection changes drive crossVerify to enable the actions, and find-text changes disable adding
 * and reordering while a filter is active. The code that touches am, such as the popup-menu
 * actions and the disable methods, needs render to have run first.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrandedTable extends JPanel {

    // logging
    protected static Log cat = LogFactory.getLog("com.obvelor.util.BrandedTable");

    private JScrollPane scrollPane;
    private ITKOJTable table;
    private TableModel model;
    private String title;
    private BrandedTableHandler bth;
    private boolean showButtonBar;
    /**
     * Created in init only when showButtonBar is true; render and crossVerify use it only on paths
     * reached with that flag set.
     */
    private TableButtonBar buttons;
    private boolean editable = true;
    private boolean allowAdd = true;
    private boolean allowDelete = true;
    /**
     * When true, registerActions builds the popout viewer through the overload that takes no title
     * and no editable flag.
     */
    private boolean variableEditability;
    /**
     * Read by render and registerActions, so it must be set before render; afterwards selection,
     * enabling and reordering follow columns instead of rows.
     */
    private boolean columnCentric;
    protected ActionManager am;
    protected AbstractAction addAction;
    protected AbstractAction delAction;
    protected AbstractAction upAction;
    protected AbstractAction downAction;
    private Action extendedViewAction;
    /**
     * Enabled states of add, up and down (indexes 0, 1, 2) saved when filtering starts; null means
     * no filter text is active.
     */
    private boolean[] saveEnabled;

    /**
     * Creates a panel capable of showing <code>m</code> in a branded way with
     * the option of allowing the user to perform row-oriented operations.
     */
    public BrandedTable(BrandedTableHandler bth, TableModel m, boolean autoRender, String title) {
        this.bth = bth;
        // the model may be null; the button bar is still shown
        this.model = m;
        this.title = title;
        // A non-null handler is what turns on the button bar in this constructor.
        this.showButtonBar = (bth != null);
        init();
        // Passing autoRender false lets the caller adjust the setup, such as setColumnCentric or
        // setTable, before calling render itself.
        if (autoRender) {
            render(true);
        }
    }

    public BrandedTable(BrandedTableHandler bth, TableModel m, boolean autoRender, String title,
            boolean variableEditability) {
        this.bth = bth;
        // the model may be null; the button bar is still shown
        this.model = m;
        this.title = title;
        this.variableEditability = variableEditability;
        this.showButtonBar = (bth != null);
        init();
        if (autoRender) {
            render(true);
        }
    }

    /**
     * Creates the table without a handler.
     */
    public BrandedTable(TableModel m, boolean autoRender, String title, boolean showButtonBar) {
        this.model = m;
        this.title = title;
        // No handler is stored here, so the bar's actions only adjust the selection until setBth
        // supplies one.
        this.showButtonBar = showButtonBar;
        init();
        if (autoRender) {
            render(true);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Read only in registerActions to pick the popout title and editability, so a change after
     * render has no effect on them.
     */
    public void setEditable(boolean b) {
        editable = b;
    }

    public boolean isAllowAdd() {
        return allowAdd;
    }

    /**
     * Affects only whether registerActions binds the shortcut key; the add action itself is still
     * created and shown.
     */
    public void setAllowAdd(boolean b) {
        allowAdd = b;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean b) {
        allowDelete = b;
    }

    /**
     * A table set before render is reused, and render swaps in the model if it differs.
     */
    public void setTable(ITKOJTable t) {
        table = t;
    }

    public TableModel getModel() {
        return model;
    }

    public ITKOJTable getTable() {
        return table;
    }

    public TableButtonBar getButtonPanel() {
        return buttons;
    }

    public AbstractAction getAddAction() {
        return addAction;
    }

    public AbstractAction getDelAction() {
        return delAction;
    }

    public AbstractAction getUpAction() {
        return upAction;
    }

    public AbstractAction getDownAction() {
        return downAction;
    }

    public BrandedTableHandler getBth() {
        return bth;
    }

    public void setBth(BrandedTableHandler bth) {
        this.bth = bth;
    }

    /**
     * Set this <code>BrandedTable</code> into "column centric" mode, where
     * moving rows up or down implies moving each elemental value to the left or
     * right, respectively.
     */
    public void setColumnCentric(boolean v) {
        this.columnCentric = v;
    }

    /**
     * Creates the ActionManager for the table and registers the default key
     * bindings.
     */
    protected void registerActions(boolean doDefault) {
        am = createActionManager(this.table);
        if (!doDefault) {
            return;
        }

        // Adding 1 sets the InputEvent.SHIFT_MASK bit, so where the menu shortcut key is Ctrl the
        // add binding becomes Ctrl+Shift+A.
        int mods = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + 1;
        if (addAction != null && allowAdd) {
            am.registerAction(addAction, KeyStroke.getKeyStroke(KeyEvent.VK_A, mods));
        }
        if (delAction != null && allowDelete) {
            // Delete is bound in addition to shortcut+D below; both keys fire the same delAction.
            am.registerAction(false, delAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        }
        if (delAction != null && allowDelete) {
            am.registerAction(delAction, KeyStroke.getKeyStroke(KeyEvent.VK_D, mods));
        }
        // In column-centric mode, left and right arrows replace up and down, which matches the
        // relabelled buttons set in render.
        if (upAction != null) {
            am.registerAction(upAction,
                    KeyStroke.getKeyStroke(this.columnCentric ? KeyEvent.VK_LEFT : KeyEvent.VK_UP, mods));
        }
        if (downAction != null) {
            am.registerAction(downAction,
                    KeyStroke.getKeyStroke(this.columnCentric ? KeyEvent.VK_RIGHT : KeyEvent.VK_DOWN, mods));
        }
        // Ctrl+Enter mirrors the double-click listener in render, but it uses the selected cell
        // instead of the mouse position; with no row selected it does nothing.
        Action ctrlenter = new AbstractAction("dbl") {
            public void actionPerformed(ActionEvent e) {
                JTable tbl = getTable();
                int row = tbl.getSelectedRow();
                if (row < 0) {
                    return;
                }
                int col = tbl.getSelectedColumn();
                if (bth != null) {
                    bth.dblClick(tbl, row, col);
                }
            }
        };
        am.registerAction(false, ctrlenter, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK));

        // popout data editor
        String tit = ModuleLegacy.resources.get("lisa.branded.popout.edit");
        if (!editable) {
            tit = ModuleLegacy.resources.get("lisa.branded.popout.view");
        }

        // The variable-editability variant gets no title or editable flag; the other variant uses
        // the edit or view title picked above.
        if (variableEditability) {
            extendedViewAction = PopoutTextView.makePopoutTextViewerJTableAction(this.am, LisaFrame.getMe(),
                    this.table, LisaPrefs.getLisaPrefsObj(), true, 80);
        } else {
            extendedViewAction = PopoutTextView.makePopoutTextViewerJTableAction(this.am, LisaFrame.getMe(), tit,
                    this.table, this.editable, LisaPrefs.getLisaPrefsObj(), true, 80);
        }
        am.registerAction(true, extendedViewAction, KeyStroke.getKeyStroke(KeyEvent.VK_L, mods));

    }

    /**
     * Answer with the <code>ActionManager</code> so that code can perform
     * advanced actions like injecting items into the popup menu...
     */
    public ActionManager getActionManager() {
        return this.am;
    }

    /**
     * Call this method if you do not want this <code>BrandedTable</code> to
     * allow rows or columns to be moved.
     */
    public void disableOrderingActions() {
        // Clearing the fields makes crossVerify and findTextChanged skip these actions; am must
        // already exist, so call this only after render.
        am.removeMenuItem(this.downAction);
        this.downAction = null;
        am.removeMenuItem(this.upAction);
        this.upAction = null;
    }

    /**
     * Call this method if you do not want this <code>BrandedTable</code> to
     * have a popup menu.
     */
    public void disablePopupMenu() {
        // Removes every popup item this class added, including ordering and the popout viewer, and
        // then unregisters the menu itself.
        am.removeMenuItem(this.addAction);
        this.addAction = null;
        am.removeMenuItem(this.delAction);
        this.delAction = null;
        disableOrderingActions();
        am.removeMenuItem(this.extendedViewAction);
        am.unregisterMenu();
    }

    // initialize
    protected void init() {
        // Every action first drops any in-progress cell editor and then delegates to the handler;
        // the popup-selection helpers they call use am, which render creates.
        addAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.0")) {
            public void actionPerformed(ActionEvent e) {
                setRowFromActionEvent(e);
                if (bth != null) {
                    // JTable.removeEditor discards the open editor, so the handler never sees an
                    // editor bound to a row it is about to change.
                    table.removeEditor();
                    bth.addRow(BrandedTable.this.table);
                }
            }
        };
        delAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.BrandedTable.str.1")) {
            public void actionPerformed(ActionEvent e) {
                // Unlike the other actions, delete keeps an existing multi-row selection when the
                // right-clicked row is already part of it.
                checkRightClickFromActionEvent(e);
                if (bth != null) {
                    table.removeEditor();
                    bth.delRow(BrandedTable.this.table);
                }
            }
        };
        // Delete, up and down start disabled because nothing is selected yet; crossVerify enables
        // them once a selection exists.
        delAction.setEnabled(false);
        upAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.BrandedTable.str.2")) {
            public void actionPerformed(ActionEvent e) {
                setRowFromActionEvent(e);
                if (bth != null) {
                    table.removeEditor();
                    bth.moveRowUp(BrandedTable.this.table);
                }
            }
        };
        upAction.setEnabled(false);
        downAction = new AbstractAction(ModuleCore.resources.get("autogen.dynexec.BrandedTable.str.3")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                setRowFromActionEvent(e);
                if (bth != null) {
                    table.removeEditor();
                    bth.moveRowDown(BrandedTable.this.table);
                }
            }
        };
        downAction.setEnabled(false);

        if (showButtonBar) {
            buttons = new TableButtonBar(addAction, delAction, upAction, downAction, true);
            buttons.addFindListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }

                // Insertions report textGrew true and removals false, and the flag is passed on to
                // FilterTableModel.setFilterText.
                public void insertUpdate(DocumentEvent e) {
                    Document doc = e.getDocument();
                    try {
                        findTextChanged(doc.getText(0, doc.getLength()), true);
                    } catch (BadLocationException ble) {
                        cat.warn("Should never happen!", ble);
                    }
                }

                public void removeUpdate(DocumentEvent e) {
                    Document doc = e.getDocument();
                    try {
                        findTextChanged(doc.getText(0, doc.getLength()), false);
                    } catch (BadLocationException ble) {
                        cat.warn("Should never happen!", ble);
                    }
                }
            });
        }
    }

    /**
     * Selects the table row indicated by <code>ae</code> if <code>ae</code>
     * was caused by a right-mouse-click on the table.
     */
    public void setRowFromActionEvent(ActionEvent ae) {
        // Only popup-menu events move the selection; shortcut keys and the bar buttons act on the
        // current selection.
        if (!am.isEventFromPopup(ae)) {
            return;
        }

        Point p = am.getLastMousePoint();
        int row = table.rowAtPoint(p);
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    /**
     * If <code>ae</code> was caused by a right-mouse-click on the table this
     * method will make sure that the row that was clicked is part of the
     * selected rows, if it isn't then the selected rows will become only that
     * row.
     */
    public void checkRightClickFromActionEvent(ActionEvent ae) {
        if (!am.isEventFromPopup(ae)) {
            return;
        }

        Point p = am.getLastMousePoint();
        int row = table.rowAtPoint(p);
        int[] selectedRows = table.getSelectedRows();
        // If the clicked row is already selected, the multi-row selection is left as it is, so
        // delete applies to all selected rows.
        for (int i = 0; i < selectedRows.length; i++) {
            if (row == selectedRows[i]) {
                // clicked row is already part of selection
                return;
            }
        }
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    public void render(boolean doBuiltinActions) {
        if (table == null) {
            // A null model yields a table with JTable's default empty model, so the panel can
            // still render.
            if (model == null) {
                table = new ITKOJTable();
            } else {
                table = new ITKOJTable(model);
            }
        } else {
            if (model != table.getModel()) {
                table.setModel(model);
            }
        }
        if (showButtonBar) {
            // findTextChanged filters only when the table's model is a FilterTableModel, which
            // this object is given the table to set up.
            FilterTableModel ftm = new FilterTableModel();
            ftm.setTable(table);
            // In column-centric mode the column selection model is watched, since the selected
            // column drives the enabled state of the actions.
            ListSelectionModel lsm = columnCentric ? table.getColumnModel().getSelectionModel()
                    : table.getSelectionModel();
            lsm.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Intermediate events fired while a selection is being dragged are ignored, so
                    // crossVerify runs once per settled change.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    crossVerify();
                }
            });
        }

        // make any columns that have names in NON-HTML tag columns not render
        // as html
        ArrayList cols = new ArrayList();
        // Columns whose header matches this resource string are rendered as plain text rather than
        // HTML.
        cols.add(ModuleCore.resources.get("autogen.util.license.License.str.30"));
        NonHTMLTableCellRenderer.installInTable(table, cols);

        // striped renderer
        StripedTableCellRenderer.installInTable(table);

        // Creates am here, so anything that uses am, such as the popup-selection helpers and the
        // disable methods, needs render to have run.
        registerActions(doBuiltinActions);
        // The scroll pane is built once and reused if render is called again on the same panel.
        if (scrollPane == null) {
            scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only left-button clicks count; a double-click on an empty area below the rows
                // gives row -1 and is ignored.
                if ((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
                    return;
                }
                if (e.getClickCount() == 2) {
                    JTable tbl = getTable();
                    int row = tbl.rowAtPoint(e.getPoint());
                    if (row < 0) {
                        return;
                    }
                    int col = tbl.columnAtPoint(e.getPoint());
                    if (bth != null) {
                        bth.dblClick(tbl, row, col);
                    }
                }
            }
        });
        // if an editor does not have focus then terminate editing
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setLayout(new BorderLayout());
        // if title is specified, add a title panel
        if (title != null && title.length() > 0) {
            JPanel tp = ClientUtils.getTitlePanel(title);
            add(tp, BorderLayout.NORTH);
        }
        add(scrollPane, BorderLayout.CENTER);

        // set up table buttonbar
        if (showButtonBar) {
            // Column-centric mode relabels up and down as left and right: the icons, tooltips and
            // action names all change.
            if (columnCentric) {
                Icon left = ModuleLegacy.resources.getIcon("icon.move-left");
                Icon right = ModuleLegacy.resources.getIcon("icon.move-right");
                buttons.setUpIcon(left);
                buttons.setUpTT(ModuleLegacy.resources.get("brandedtable.leftTT"));
                buttons.setDownIcon(right);
                buttons.setDownTT(ModuleLegacy.resources.get("brandedtable.rightTT"));
                upAction.putValue(Action.NAME, ModuleLegacy.resources.get("brandedtable.leftTT"));
                downAction.putValue(Action.NAME, ModuleLegacy.resources.get("brandedtable.rightTT"));
            }
            add(buttons, BorderLayout.SOUTH);

        }

    } // end render

    public JScrollPane getScrollPane() {
        return this.scrollPane;
    }

    // should be called by selection change events within the table
    protected void crossVerify() {
        // Example: with 5 rows and row 4 selected, delete and up are enabled but down is not (4 <
        // 4 fails); with row 0 selected, up is disabled; with nothing selected (-1), only add
        // follows the bar's state.
        boolean enabled = buttons.isEnabled();

        int selected = (this.columnCentric ? table.getSelectedColumn() : table.getSelectedRow());
        // A null model counts as zero rows or columns, which keeps down disabled.
        int max = model == null ? 0 : (this.columnCentric ? model.getColumnCount() : model.getRowCount());
        if (addAction != null) {
            addAction.setEnabled(enabled);
        }
        if (delAction != null) {
            delAction.setEnabled(selected >= 0 && enabled);
        }
        if (upAction != null) {
            upAction.setEnabled(selected > 0 && enabled);
        }
        if (downAction != null) {
            downAction.setEnabled(selected >= 0 && selected < (max - 1) && enabled);
        }
    }

    /**
     * If the table is in cell-edit mode, the edit is stopped there and then.
     * Call this before accessing the model from an action.
     */
    public static void cancelEditMode(JTable t) {
        // Unlike removeEditor in the actions, stopCellEditing tries to commit the edited value,
        // which is why callers run this before reading the model.
        if (!t.isEditing()) {
            return;
        }
        TableCellEditor tce = t.getCellEditor();
        if (tce == null) {
            return;
        }
        cat.debug("stopping editing...");
        tce.stopCellEditing();
    }

    private void findTextChanged(String text, boolean textGrew) {
        // Reads the table's current model, not the model field, because it must check for a
        // FilterTableModel.
        TableModel model = table.getModel();
        if (!(model instanceof FilterTableModel)) {
            return;
        }

        boolean empty = StrUtil.isEmpty(text);
        // The states are saved only on the change from empty to non-empty text and restored on the
        // change back. Example: typing "a" saves and disables, "ab" changes nothing, and clearing
        // the field restores the saved states.
        if (saveEnabled == null && !empty) {
            // filtering started: remember and disable the add/reorder actions
            saveEnabled = new boolean[3];
            if (addAction != null) {
                saveEnabled[0] = addAction.isEnabled();
                addAction.setEnabled(false);
            }
            if (upAction != null) {
                saveEnabled[1] = upAction.isEnabled();
                upAction.setEnabled(false);
            }
            if (downAction != null) {
                saveEnabled[2] = downAction.isEnabled();
                downAction.setEnabled(false);
            }
        } else if (saveEnabled != null && empty) {
            // old state back.
            if (addAction != null) {
                addAction.setEnabled(saveEnabled[0]);
            }
            if (upAction != null) {
                upAction.setEnabled(saveEnabled[1]);
            }
            if (downAction != null) {
                downAction.setEnabled(saveEnabled[2]);
            }
            saveEnabled = null;
        }

        FilterTableModel ftm = (FilterTableModel) model;
        // The filter text is passed on for every change, including the change back to empty text.
        ftm.setFilterText(text, textGrew);
    }

    /**
     * Overridable factory so subclasses can supply their own ActionManager for the table.
     */
    protected ActionManager createActionManager(JTable aTable) {
        return new ActionManager(aTable, true);
    }

    @NonNls
    public static void main(String[] args) {
        JFrame f = new JFrame("BrandedTable tester");
        f.setSize(300, 200);
        List l = new ArrayList();
        OneColTableModel m = new OneColTableModel("One Column Only, Please", l);
        BrandedTable lt = new BrandedTable(m, m, false, "test");
        // The delete action is disabled before render, which creates the table and key bindings.
        lt.getDelAction().setEnabled(false);
        lt.render(true);
        f.getContentPane().add(lt, BorderLayout.CENTER);
        JButton str = new JButton("toString");
        str.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(f, l.toString());
            }
        });
        f.getContentPane().add(str, BorderLayout.SOUTH);
        f.setVisible(true);
    }

}
