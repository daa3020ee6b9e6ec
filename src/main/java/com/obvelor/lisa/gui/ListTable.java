package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>The class <code>ListTable</code> is a panel that contains a {@link BrandedTable}
 * in a {@link BorderLayout}. It can manipulate the table and its data (add column,
 * add row, delete column, delete row, etc).
 * The class is abstracted from the data it is tracking, so anything can use this class.
 * The data structure is just lists of strings (declared <code>List</code> to avoid unneeded typing):
 *    <li>Column headers: <code>List</code> of <code>String</code></li>
 *    <li>Row data: <code>List</code> of <code>String</code></li>
 *    <li>Table data: <code>List</code> of rows</li>
 *
 *  The data is held in a {@link ListTableModel}. Columns whose names end in
 *  <code>_enc</code> hold encrypted values.
 */
public class ListTable extends JPanel {
    protected static Log    cat  = LogFactory.getLog("com.obvelor.lisa.gui.ListTable");

    private ListTableModel  pm;
    private BrandedTable    table;
    private JButton         addCol;
    private JButton         delCol;
    private boolean         allowDupes = false;
    private boolean         autoNameWithNumbers = false;
    private boolean         allowNameChange = false;
    private boolean  allowEncrypt = false;

    public ListTable() { setup(new ArrayList(), new ArrayList()); }
    public ListTable(List columns, List rows) { setup(columns, rows); }
    /**
     * Should it allow duplicate column names?
     * @param allowDupes boolean
     */
    public void setAllowDupes(boolean allowDupes) { this.allowDupes = allowDupes; }
    /**
     * Are duplicate column names allowed?
     * @return boolean
     */
    public boolean getAllowDupes() { return allowDupes; }
    /**
     * call to use just numbers for names of new columns typically (good for database editor)
     * @param b boolean
     */
    public void setAutoNameWithNumbers(boolean b) { this.autoNameWithNumbers = b; }
    /**
     * Sets up the GUI and the data for the table
     * @param columns List
     * @param rows List
     */
    private void setup(List columns, List rows) {
        pm = new ListTableModel();
        if (columns != null) pm.setColumnHeaders(columns);
        if (rows    != null) pm.setRowData(rows);

        SortedTableModel st = new SortedTableModel(pm);

        // Subclassed only to extend the header right-click menu. Both extras are checked each time
        // the menu is built, so enabling them after construction still takes effect.
        ITKOJTable t = new ITKOJTable(st) {

            @Override
            protected JPopupMenu buildTableHeaderRightClickMenu(MouseEvent e) {
                JPopupMenu pop = super.buildTableHeaderRightClickMenu(e);

                if (ListTable.this.allowNameChange) {
                    doPopupColNameChange(e, pop, getTableHeader());
                    getTableHeader().setToolTipText(ModuleLegacy.resources.get("lisa.gui.lt.changecolname.tt"));
                }

                if (allowEncrypt) {
                    doPopupColEncrypt(e, pop, getTableHeader());
                }

                return pop;
            }

        };
        // The branded table gets the raw model for its handler calls and the sorted wrapper for
        // display. The sorted wrapper must be the same one the inner table was built on.
        table = new BrandedTable(pm, st, false, null);
        table.setTable(t);

        // set up buttons
        addCol = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.addcol.b.tt"),
                                              ModuleLegacy.resources.getIcon("icon.list.colinsert", new Object[0]),
                                              "addcol");
        addCol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                String name = null;
                if (ListTable.this.autoNameWithNumbers) {
                    // With numeric naming the new column is named after the current view column
                    // count. For example, three columns give the new one the name "3".
                    name = ListTable.this.table.getTable().getColumnCount()+"";
                } else {
                    name = LisaGuiPanel.getTextField(ListTable.this.table.getTable(),
                            ModuleCore.resources.get("autogen.gui.ListTable.str.0"),
                            ModuleCore.resources.get("autogen.gui.ListTable.str.1"));
                }
                // An empty or cancelled dialog adds nothing.
                if (StrUtil.isEmpty(name)) {
                    return; // Cancel was clicked
                }

                pm.addColumn(name, ListTable.this.table.getTable());
            }
        });
        addCol.setVisible(false);
        delCol = ButtonManager.makeIconButton(ModuleLegacy.resources.get("common.delcol.b.tt"),
            ModuleLegacy.resources.getIcon("icon.list.coldelete", new Object[0]),
            "delcol");
        delCol.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { pm.delColumn(ListTable.this.table.getTable()); }
        });
        delCol.setVisible(false);
        table.getButtonPanel().add(addCol);
        table.getButtonPanel().add(delCol);
        // Renderers can only be swapped once render has created the view columns, so the
        // encrypted-column pass must come after this call.
        table.render(true);
        TableColumnModel tcm = table.getTable().getColumnModel();
        // Any column whose header ends in "_enc" gets the encrypted renderer and editor. This
        // covers columns passed in at construction.
        for (Enumeration en = tcm.getColumns(); en.hasMoreElements();) {
            TableColumn col = (TableColumn)en.nextElement();
            String headerName = (String)col.getHeaderValue();
            if (headerName.endsWith("_enc")) {
                setupRenderers(tcm, col.getModelIndex(), true);
            }
        }
        setLayout(new BorderLayout());
        add(table, BorderLayout.CENTER);
    }

    /**
     * Lets the user rename columns from the header popup menu.
     */
    public void allowColumnNameChanges() {
    	allowNameChange = true;
    }
    
    /**
     * Lets the user toggle column encryption from the header popup menu.
     */
    public void allowEncrypt() {
    	allowEncrypt = true;
    }

    private void doPopupColNameChange(MouseEvent e, JPopupMenu pop, final JTableHeader hdr) {
        // columnAtPoint returns -1 when the click misses every column. In that case no rename item
        // is added.
        final int col = hdr.columnAtPoint(e.getPoint());
        if (col != -1) {
            JMenuItem mi = new JMenuItem(ModuleLegacy.resources.get("lisa.gui.lt.changecolname.mi"));
            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    String ncn =
                    LisaGuiPanel.getTextField(hdr,
                                              ModuleLegacy.resources.get("lisa.gui.lt.changecolname.title"),
                                              ModuleLegacy.resources.get("lisa.gui.lt.changecolname.prompt"));
                    // An empty or cancelled name leaves the header unchanged.
                    if (StrUtil.isEmpty(ncn)) return;

                    // First print out the current state of the columns.
                    if (cat.isDebugEnabled()) dumpColHeaders();
                    if (pm != null) {
                        if (!pm.confirmNoDupe(table.getTable(), ncn)) return;
                    }

                    // Update the GUI columns
                    TableColumnModel tcm = table.getTable().getColumnModel();
                    // The "_enc" suffix follows the column's encryption state, not what the user
                    // typed. Renaming an encrypted column "pwd" gives "pwd_enc". Typing "pwd_enc"
                    // on a plain column gives "pwd", so a rename can never switch encryption on or
                    // off.
                    if (pm != null && pm.getColumnHeaders().get(col).toString().endsWith("_enc")) { // column is encrypted, keep the _enc suffix
                    	if (!ncn.endsWith("_enc")) ncn = ncn + "_enc";
                    } else if (ncn.endsWith("_enc")) { // NOT doing encryption, so strip off trailing _enc from the column name
                    	ncn = ncn.substring(0, ncn.length()- "_enc".length());
                    }
                    // The view header and the model's header list are both updated. getColumnName
                    // reads from the list, so they must stay equal.
                    tcm.getColumn(col).setHeaderValue(ncn);

                    // Update the table model
                    assert (pm != null);
                    pm.getColumnHeaders().set(col, ncn);

                    table.getTable().getTableHeader().repaint();
                    // Dump the columns for debug
                    if (cat.isDebugEnabled()) dumpColHeaders();
                }
            });
            // Inserting at index 0 puts the item above the separator, at the top of the inherited
            // menu.
            pop.add(new JPopupMenu.Separator(), 0);
            pop.add(mi, 0);
        }
    }

    private void doPopupColEncrypt(MouseEvent e, JPopupMenu pop, final JTableHeader hdr) {
        // As with renaming, a click outside any column adds no encrypt item.
        final int col = hdr.columnAtPoint(e.getPoint());
        if (col != -1) {
            final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(ModuleLegacy.resources.get("lisa.gui.lt.encrypt.col"));
            TableColumnModel tcm = table.getTable().getColumnModel();
            String headerName = (String)tcm.getColumn(col).getHeaderValue();
            // The check mark shows the column's current state, taken from its "_enc" suffix.
            if (headerName.endsWith("_enc")) {
                mi.setSelected(true);
            } else {
                mi.setSelected(false);
            }

            mi.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {

                 // Update the table model
                    TableColumnModel tcm = table.getTable().getColumnModel();
                    String headerName = (String)tcm.getColumn(col).getHeaderValue();
                    // The column is encrypted, so it is being turned off. Every cell is decrypted
                    // in place. A cell that fails to decrypt is logged and keeps its stored text,
                    // so the column can end up with mixed contents.
                    if (headerName.endsWith("_enc")) {
                    	for (int i=0;i<pm.getRowCount();i++) {
                    		try {
								pm.setValueAt(AESCrypto.decrypt((String)pm.getValueAt(i, col)), i, col);
							} catch (InvalidKeyException | BadPaddingException
									| IllegalBlockSizeException
									| NoSuchAlgorithmException
									| NoSuchPaddingException
									| DecoderException e) {
								cat.error(e.getMessage(), e);
							}
                    	}
                    	((JCheckBoxMenuItem)ae.getSource()).setSelected(true);
                    	// Only the last "_enc" is removed. For example, "a_enc_enc" becomes
                    	// "a_enc".
                    	headerName= headerName.substring(0, headerName.lastIndexOf("_enc"));
                    	setupRenderers(tcm, col, false);
                    } 
                    else {
                    	// The column is plain, so it is being turned on. Every cell is replaced by
                    	// its ciphertext. A failed cell is logged and keeps its plain text.
                    	for (int i=0;i<pm.getRowCount();i++) {
                    		try {
								pm.setValueAt(AESCrypto.encrypt((String)pm.getValueAt(i, col)), i, col);
							} catch (InvalidKeyException | BadPaddingException
									| IllegalBlockSizeException
									| NoSuchAlgorithmException
									| NoSuchPaddingException e) {
								cat.error(e.getMessage(), e);
							}
                    	}
                    	((JCheckBoxMenuItem)ae.getSource()).setSelected(false);
                    	// The suffix itself is what marks the column as encrypted. Setup, renaming
                    	// and this toggle all read it.
                    	headerName = headerName+"_enc";
                    	setupRenderers(tcm, col, true);
                    }
                    // The header is written back to both the view and the model list so the two
                    // stay matched.
                    tcm.getColumn(col).setHeaderValue(headerName);
                    assert (pm != null);
                    pm.getColumnHeaders().set(col, headerName);
                    table.repaint();
                    // Dump the columns for debug
                    if (cat.isDebugEnabled()) dumpColHeaders();
                }
            });
            pop.add(new JPopupMenu.Separator(), 0);
            pop.add(mi, 0);
        }
    }

    /**
     * Swaps the cell renderer and cell editor between encrypted and plain forms. The header
     * renderer is kept so that sorting stays visible; only its delegate changes.
     */
    private void setupRenderers(final TableColumnModel tcm, int col, boolean encrypted) {
        TableColumn tCol = tcm.getColumn(col);
        tCol.setCellRenderer(encrypted ? new ITKOJTable.EncryptedRenderer() : new ITKOJTable.DefaultTableCellRenderer());
        // set editor
        tCol.setCellEditor(encrypted ? new EncryptingEditor(new ITKOEncryptedTextField()) : new DefaultCellEditor(new JTextField()));
        ITKOSortedTableHeaderRenderer sRenderer = (ITKOSortedTableHeaderRenderer)tCol.getHeaderRenderer();
        // A header renderer is created only on first use, then reused. Setting a new one each time
        // would replace the sort-indicator wrapper.
        if (sRenderer == null) {
        	sRenderer = new ITKOSortedTableHeaderRenderer(table.getTable());
        	tCol.setHeaderRenderer(sRenderer);
        }
        sRenderer.setDelegateRenderer(encrypted ? new ITKOJTable.EncryptedHeaderRenderer() : table.getTable().getTableHeader().getDefaultRenderer());
    }

    
    /**
     * Gives every view column whose header ends in "_enc" the encrypted renderer and editor.
     */
    private void restoreEncryptedColumns() {
        TableColumnModel tcm = table.getTable().getColumnModel();
        for (Enumeration en = tcm.getColumns(); en.hasMoreElements();) {
            TableColumn col = (TableColumn)en.nextElement();
            if (((String)col.getHeaderValue()).endsWith("_enc")) {
                setupRenderers(tcm, col.getModelIndex(), true);
            }
        }
    }

    /**
     * Dump all the column headers to the catagory
     */
    private void dumpColHeaders() {
        // Logs the header list in list order, then in view order, then looked up through each view
        // column's model index. When the three disagree, view and model are out of step.
        List cols = pm.getColumnHeaders();
        cat.debug("Columns in list order: ");
        for (int nci=0; nci < cols.size(); nci++) {
            cat.debug(cols.get(nci));
        }

        TableColumnModel tcm = table.getTable().getColumnModel();
        cat.debug("Columns in model order hdr: ");
        for (int nci=0; nci < tcm.getColumnCount(); nci ++) {
            cat.debug(tcm.getColumn(nci).getHeaderValue());
        }

        cat.debug("Columns in model order list: ");
        // This runs over the list size but indexes view columns, so it expects the two counts to
        // be equal.
        for (int nci=0; nci < cols.size(); nci++) {
            cat.debug(cols.get(tcm.getColumn(nci).getModelIndex()));
        }

    }

    /**
     * Gets the Add Column {@link JButton}
     * @return {@link JButton}
     */
    public JButton getAddColButton() { return addCol; }

    /**
     * Gets the del Column {@link JButton}
     *
     * @return {@link JButton}
     */
    public JButton getDelColButton() { return delCol; }

    /**
     * Return the underlying table.
     *
     * @return <code>JTable</code>
     */
    public JTable getTable() { return table.getTable(); }

    /**
     * Return the {@link ListTableModel} that we use for managing the table.
     *
     * @return {@link ListTableModel}
     */
    public ListTableModel getTableModel() { return pm; }


    /**
     * Just a test method.
     * @param args the command line args
     */
    @NonNls
    public static void main(String[] args) {
        final JFrame f = new JFrame("ListTableModel tester");
        f.setSize(300,200);

        // The model holds this same list, so the toString button shows edits made in the table.
        final List l = new ArrayList();
        ArrayList row1 = new ArrayList();
        row1.add("row1E1");
        row1.add("row1E2");
        row1.add("row1E3");
        l.add(row1);

        ArrayList cols = new ArrayList();
        cols.add("Column 1");
        cols.add("Column 2");
        cols.add("Column 3");

        ListTable lt = new ListTable();
        f.getContentPane().add(lt, BorderLayout.CENTER);

        // This replaces the empty data given to the constructor. Setting headers fires a structure
        // change, and then the rows are loaded.
        lt.getTableModel().setColumnHeaders(cols);
        lt.getTableModel().setRowData(l);

        JButton str = new JButton("toString");
        str.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JOptionPane.showMessageDialog(f, l.toString());
            }
        });
        f.getContentPane().add(str, BorderLayout.SOUTH);

        f.setVisible(true);
    }

    /**
     * The class <code>ListTableModel</code> extends {@link AbstractTableModel}
     * and implements a table model for this particular table, backed by a
     * list of column names and a list of row lists. See the {@link BrandedTable}
     * JavaDoc on how the innards work with this table model.
     */
    public class ListTableModel extends AbstractTableModel implements BrandedTableHandler {
        /**
         * Each row is a List whose position i matches header i. Every structural change below
         * keeps the rows and headers the same length.
         */
        private List rows;
        private List columns;
        private boolean editable = true;



        /**
         * Creates the table model w/out data
         */
        public ListTableModel() {
            // Rows are set before headers so the structure change fired next already sees a valid
            // row list.
            setRowData(new ArrayList());
            setColumnHeaders(new ArrayList());
        }

        /**
         * Creates the table model with data
         * @param columns List
         * @param rows List
         */
        public ListTableModel(List columns, List rows) {
            setRowData(rows);
            setColumnHeaders(columns);
        }


        public void setEditable(boolean editable) {
            this.editable = editable;
        }

                /**
         * Optionally, the system might require a ColumnMovementListener that
         * aligns the columns when they move.
         */
        public class ColumnMovementListener implements TableColumnModelListener {
            JTable table;

            public ColumnMovementListener(JTable t) {
                table = t;
            }
            public void columnAdded(TableColumnModelEvent e) {}
            public void columnRemoved(TableColumnModelEvent e) {}
            public void columnMarginChanged(ChangeEvent e) {}
            /**
             * This mirrors a view drag in the data. The header and each row's cell move from
             * fromIndex to toIndex. Then every view column is renumbered so that view index equals
             * model index. For example, dragging column 0 to 2 in a, b, c gives b, c, a in both
             * view and model.
             */
            public void columnMoved(TableColumnModelEvent e) {
                int fromIndex = e.getFromIndex();
                int toIndex = e.getToIndex();
                Object fromColumn = columns.get(fromIndex);
                columns.remove(fromIndex);
                List fromCells = new ArrayList();
                for (int i=0; i<rows.size(); i++) {
                    List r = (List)rows.get(i);
                    fromCells.add(r.get(fromIndex)); // save the cell
                    r.remove(fromIndex);
                }
                columns.add(toIndex, fromColumn); // insert the column
                for (int i=0; i<rows.size(); i++) { // add each cell
                    List rd = (List)rows.get(i);
                    rd.add(toIndex, fromCells.get(i));
                }

                // need to rebuild the model column indexes
                for (int i=0; i<columns.size(); i++) {
                    // Without this renumbering the moved view columns would still point at the old
                    // model positions and show the wrong data.
                    table.getColumnModel().getColumn(i).setModelIndex(i);
                }
            }
            public void columnSelectionChanged(ListSelectionEvent e) {}
        }

        /**
         * Set the data into the model and refresh.
         * @param rows List
         */
        public void setRowData(List rows) { this.rows = rows; refresh(); }

        /**
         * Set the column headers. This will force a structure change.
         * @param columns List
         */
        public void setColumnHeaders(List columns) {
            this.columns = columns; fireTableStructureChanged();
        }
        /**
         * Returns all rows
         * @return List
         */
        public List getRowData() { return rows; }

        /**
         * Get the col headers (list of string cols)
         * @return List
         */
        public List getColumnHeaders() { return columns; }

        /**
         * Something changed in the underlying model (or in edit mode)
         * Force a redraw
         */
        public void refresh() { fireTableDataChanged(); }


        /**
         * List from that instance of this table's view.
         * (each view _could_ have a different selection!)
         * @param curOfThisView JTable
         * @return List
         */
        public List getCurrentRow(JTable curOfThisView) {
                int row = curOfThisView.getSelectedRow();
                // With no selection, getSelectedRow is -1 and this get throws.
                return (List)rows.get(curOfThisView.convertRowIndexToModel(row));
        }


        /**
         * Get the row at the given index, or null for a negative index
         * @param atThisRow int
         * @return List
         */
        public List getCurrentTerm(int atThisRow) {
            // A negative index means nothing is selected, and null is returned instead of
            // throwing.
            if (atThisRow < 0) return null;
            return (List)rows.get(atThisRow);
        }

        // ************************************
        // methods to satisfy jtable impl
        //*************************************
        public int getRowCount() { return rows.size(); }
        public int getColumnCount() { return columns.size(); }

        /**
         * for use when adding complete row of data from another view, we want to contain selection types
         *
         * @param updateThisView JTable
         * @param t List
         */
        public void addRow(JTable updateThisView, List t) {
                addRow(t);
                // The new row is at index getRowCount()-1, which is the row selected next.
                updateThisView.setEditingRow(getRowCount());
                updateThisView.setRowSelectionInterval(getRowCount()-1, getRowCount()-1);
        }

        public void addRow(JTable currentOfTable) { addRow((List)null); }

        /**
         * Add a row - this will default to blanks.
         */
        public void addRow() { addRow((List)null); }

        /**
         * Add the given row, or a row of blanks if it is null
         * @param t List
         */
        public void addRow(List t) {
            // A null row becomes one blank string per current column, so it matches the header
            // count.
            if (t == null) {
                t = new ArrayList();
                int c = getColumnCount();
                for (int i = 0; i < c; i++) {
                    t.add("");
                }
            }
            rows.add(t);
            fireTableDataChanged();
        }

        /**
         * like addRow, only we add what column name and then add all the rows with blanks at that column.
         * If we select a cell, add in that column name and add blanks in that position.
         * Otherwise, we add at the end.
         *
         * @param name String
         */
        public void addColumn(String name) { addColumn(name, null); }

        /**
         * Verify that the name doesn't exist as a current column
         * @param fromThisView JTable
         * @param name String
         * @return boolean - if false, will post error message
         */
        private boolean confirmNoDupe(JTable fromThisView, String name) {
            // When duplicates are allowed every name passes. Otherwise an exact, case-sensitive
            // match shows an error and refuses the name.
            if (allowDupes) return true;
            for (int i=0; i<columns.size(); i++) {
                if (name.equals(columns.get(i).toString())) {
                    LisaGuiPanel.errorMsg(fromThisView,
                                          ModuleLegacy.resources.get("lisa.gui.lt.duplicatecolname"),
                                          ModuleLegacy.resources.get("lisa.gui.lt.colalreadyexists"));
                    return false;
                }
            }
            return true;
        }

        public void addColumn(String name, JTable fromThisView) {
                // -1 means no view or no selected column, and the column is then appended at the
                // end.
                int index = -1;
                if (fromThisView != null)
                        index = fromThisView.getSelectedColumn();

                if (!confirmNoDupe(fromThisView, name)) return;

                if (index < 0) {
                        columns.add(name);
                }
                else {
                        // This inserts before the selected column. The blank cell goes at the same
                        // index in every row so the rows stay aligned with the headers.
                        columns.add(index, name);
                }
                for (int i=0; i<rows.size(); i++) {
                        List rd = (List)rows.get(i);
                        if (index < 0) rd.add("");
                      else rd.add(index, "");
                }
                // A structure change is needed because the column count changed. A data change
                // would leave the view with old columns.
                fireTableStructureChanged();
                restoreEncryptedColumns();

        }

        /**
         * Set the current row and it's alignment if applicable. We use this after
         * adds of rows so the arrow keys work properly and things are coordinated
         * @param t JTable
         */
        private void setCurRowInView(JTable t, int row) {
                // The row is clamped to the range 0 to count-1, so a row of -1 or one past the end
                // selects the nearest row. When the table is empty the clamp gives -1, and the
                // selection call then receives -1.
                if (row < 0) {
                        row = 0;
                }
                if (row > getRowCount() - 1) {
                        row = getRowCount() -1;
                }
                t.setEditingRow(row);
                t.setRowSelectionInterval(row, row);
        }

        /**
         * Delete a row
         */
        public void delRow(JTable curOfThisView) {
                int row = curOfThisView.getSelectedRow(); // -1 if none
                // The selected view rows are turned into model rows and sorted ascending.
                // delMultipleRows depends on that order when it shifts indexes.
                int rowCount = curOfThisView.getSelectedRows().length;
                int[] rownums = curOfThisView.getSelectedRows();
                for (int i = 0; i < rowCount; i++) {
                        rownums[i] = curOfThisView.convertRowIndexToModel(rownums[i]);
                }
                Arrays.sort(rownums);

                if (rowCount > 1) {
                        delMultipleRows(rowCount, rownums, curOfThisView);
                        fireTableDataChanged();
                }
                else {
                        if (row > -1) {
                          delRow(curOfThisView.convertRowIndexToModel(row));

                        }

                        // Deleting the last row moves the selection to the new last row. An empty
                        // table leaves nothing to select.
                        if (row == getRowCount()) row--;
                        if (row < 0) return;
                        setCurRowInView(curOfThisView, row);
                }
        }


        public void delRow(int row) {
            rows.remove(row);
            fireTableDataChanged();
        }

        // when multiple rows are selected
        public void delMultipleRows(int rowCount, int[] rownums, JTable curOfThisView) {
          // Each removal shifts later indexes down by one, so the next index is reduced by the
          // number of rows already removed. For example, selected rows 2, 5 and 7 are removed at
          // 2, then 4, then 5.
          int count = 1;
          for (int i = 0; i < rowCount; i++) {
            rows.remove(rownums[i]);
            // This compares against the view's row count, which has not yet been refreshed. It
            // stops early once an index runs past it.
            if (rownums[i] > curOfThisView.getRowCount() - 1) {
              fireTableDataChanged();
              return;
            }
            if (i != rowCount -1) {
              rownums[i + 1] = rownums[i + 1] - count;
              count = count + 1;

            }
          }
        }


        /**
         * Delete the selected column via the meta (fire structure change). If no column is
         * selected, nothing is deleted.
         */
        public void delColumn(JTable curOfThisView) {
                int row = curOfThisView.getSelectedRow(); // -1 if none
                int col = curOfThisView.getSelectedColumn();

                if (col > -1)
                    delColumn(col);

                // After deleting the last column the index is pulled back one. With no selection
                // nothing is reselected. The selected row is restored, clamped.
                if (col == getColumnCount()) col --;
                if (col < 0) return;
                setCurRowInView(curOfThisView, row);
        }

        /**
         * Removes the column at the given index from every row and from the headers
         * @param c int
         */
        public void delColumn(int c) {
                for (int i=0; i<rows.size(); i++) {
                        List r = (List)rows.get(i);
                        // The cell is removed from every row before the header is removed, so the
                        // counts match again when the structure event fires.
                        r.remove(c);
                }
                columns.remove(c);
                fireTableStructureChanged(); // otherwise the view keeps the old structure
                restoreEncryptedColumns();
        }


        /**
         * Move a row up and select it afterwords
         * @param curOfThisView JTable
         */
        public void moveRowUp(JTable curOfThisView) {
                int row = curOfThisView.getSelectedRow();
                moveRowUp(row < 0 ? row : curOfThisView.convertRowIndexToModel(row));
                setCurRowInView(curOfThisView, row - 1);
        }

        public void moveRowUp(int row) {
                // Nothing happens with no selection or at the top row. setCurRowInView still
                // clamps the target, so row 0 stays selected.
                if (row == -1 || row == 0) return;
                Object o = rows.get(row);
                rows.remove(row);
                rows.add(row -1, o);
                fireTableDataChanged();
        }


        /**
         * Move a row down and select it afterwords
         * @param curOfThisView JTable
         */
        public void moveRowDown(JTable curOfThisView) {
                int row = curOfThisView.getSelectedRow();
                moveRowDown(row < 0 ? row : curOfThisView.convertRowIndexToModel(row));
                setCurRowInView(curOfThisView, row + 1);

        }

        public void moveRowDown(int row) {
                // Nothing happens with no selection or at the last row. The clamp keeps the
                // selection on the last row.
                if (row == -1 || row == rows.size() -1) return;
                Object o = rows.get(row);
                rows.remove(row);
                rows.add(row +1, o);
                fireTableDataChanged();

        }

        // *******************************
        // base methods we must override
        //********************************

        /**
         * Return the value at the cell
         * @param row int
         * @param col int
         * @return Object
         */
        public Object getValueAt(int row, int col) {
            // A missing row, or a row shorter than the headers, reads as an empty string instead
            // of failing the paint.
            try {
                List t = (List)rows.get(row);
                return t.get(col);
            }
            catch (Exception ex) { return ""; }
        }

        /**
         * Set the value at the cell
         */
        public void setValueAt(Object aValue, int row, int col) {
          // A failing set is logged and dropped, and no update event fires.
          try {
        	  List t = (List)rows.get(row);
        	  t.set(col, aValue);
        	  fireTableCellUpdated(row, col);
          } catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("gui.listtbl.setvalprob"), tw);
          }
        }

        /**
         * All columns are strings
         * @param col int
         * @return Class
         */
        public Class getColumnClass(int col) { return "testme".getClass(); }
        /**
         * All cells are editable unless editing was turned off
         * @param row int
         * @param col int
         * @return boolean
         */
        public boolean isCellEditable(int row, int col) { return editable; }

        /**
         * Return the indicated column name. This works off the columns collection
         * Note that this collection must always be in sync w/the view else mismatches
         * will occur!!
         * @param col int
         * @return String
         */
        public String getColumnName(int col) {
                try {
                  // An index outside the header list shows the not-available text instead of
                  // throwing.
                  return (String)columns.get(col);
                }
                catch (Exception ex) { return ModuleLegacy.resources.get("common.na"); }
        }

        /**
         * When a row is doubled clicked
         * @param onTable JTable
         * @param row int
         * @param col int
         */
        public void dblClick(JTable onTable, int row, int col) {}


    }

    /**
     * The stored cell value is ciphertext. On edit start it is decrypted into the field so the
     * user sees plain text. A value that fails to decrypt opens as an empty field.
     */
    class EncryptingEditor extends DefaultCellEditor {

    	public EncryptingEditor(JTextField textField) {
    		super(textField);
    	}

    	private static final long serialVersionUID = 1L;

    	@Override
    	public Component getTableCellEditorComponent(JTable table, Object value,
    			boolean isSelected, int row, int column) {
    		Component c = super.getTableCellEditorComponent(table, value, isSelected,
    				row, column);
    		if (c instanceof ITKOEncryptedTextField) {
    			ITKOEncryptedTextField encryptedTextField = (ITKOEncryptedTextField)c;
    			// The delegate has just put the stored ciphertext into the field. getText would
    			// encrypt it again, so the raw text is read here.
    			String text = encryptedTextField.getRawText();
    			if (text != null) {
    				try {
    					encryptedTextField.setText(AESCrypto.decrypt(text));
    				} catch (InvalidKeyException | BadPaddingException
    						| IllegalBlockSizeException | NoSuchAlgorithmException
    						| NoSuchPaddingException | DecoderException e) {
    					encryptedTextField.setText("");
    				}
    			}
    		}
    		return c;
    	}


    }

    /**
     * getText returns the encrypted field contents, so the editor's committed value, which
     * DefaultCellEditor reads through getText, is stored as ciphertext. On encryption failure it
     * logs the error and returns the plain text.
     */
    public class ITKOEncryptedTextField extends JTextField {

        private static final long serialVersionUID = 1L;

        public ITKOEncryptedTextField() {
            super();
        }

        @Override
        public String getText() {
            String text =  super.getText();
            try {
                if (text != null) {
                    text = AESCrypto.encrypt(text);
                }
            } catch (InvalidKeyException | BadPaddingException
                    | IllegalBlockSizeException | NoSuchAlgorithmException
                    | NoSuchPaddingException e) {
                ListTable.cat.error(e.getMessage(), e);
            }
            return text;
        }

        /**
         * This returns the field contents without encryption.
         */
        protected String getRawText() {
            return super.getText();
        }

    }

}
