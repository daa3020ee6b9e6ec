package com.obvelor.util;

import com.obvelor.lisa.core.ModuleCore;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import java.util.Arrays;

/**
 * A table model over a {@link ParameterList}: one row per parameter, with the columns name
 * (description), key, value and encrypted, of which name, value and encrypted may be hidden.
 * <p>
 * When the list uses Unicode, values held with \\uXXXX escapes are shown unescaped; with URL
 * encoding on, values are shown URL decoded in the charset. Edited values are stored encoded again.
 */
public class ParametersTableModel extends AbstractTableModel {

    /**
     * Serialized form version of the model; only the class number is fixed here.
     */
    private static final long serialVersionUID = 1L;

    private ParameterList params;
    private boolean showNameColumn;
    private final boolean showValueColumn;
    private final boolean showEncryptedColumn;
    private final boolean usesUnicode;
    private String charset;

    private String[] columnNames;
    private boolean urlEncodeDecode;
    private boolean nameEditable = true;
    private boolean keyEditable = true;
    private boolean valueEditable = true;
    private boolean encryptedEditable = true;
    private boolean trimKeys;
    private String newKeyDefault = "";
    private String newValueDefault = "";

    public ParametersTableModel() {
        this(new ParameterList());
    }

    /**
     * Shows the key and value columns.
     */
    public ParametersTableModel(ParameterList params) {
        // Name and encrypted columns hidden, Unicode escaping off, and no charset.
        this(params, false, true, false, false, null);
    }

    public ParametersTableModel(ParameterList params, boolean showNameColumn, boolean showValueColumn,
                                boolean showEncryptedColumn, boolean usesUnicode, String charset) {
        // A null list becomes an empty one, so the row methods never see null.
        this.params = params == null ? new ParameterList() : params;
        this.showNameColumn = showNameColumn;
        this.showValueColumn = showValueColumn;
        this.showEncryptedColumn = showEncryptedColumn;
        this.usesUnicode = usesUnicode;
        this.charset = charset;
        // Titles are built from the visible columns, so they must be rebuilt whenever a column is
        // shown or hidden.
        columnNames = defaultColumnNames();
    }

    /**
     * The key column is always shown. The other titles go at the indexes the get...ColId methods
     * report for the current layout.
     */
    private String[] defaultColumnNames() {
        String[] names = new String[getColumnCount()];
        if (getNameColId() >= 0) {
            names[getNameColId()] = ModuleCore.resources.get("autogen.util.ParametersTableModel.str.1");
        }
        names[getKeyColId()] = ModuleCore.resources.get("autogen.util.license.License.str.29");
        if (getValueColId() >= 0) {
            names[getValueColId()] = ModuleCore.resources.get("autogen.util.ParametersTableModel.str.0");
        }
        if (getEncryptedColId() >= 0) {
            names[getEncryptedColId()] = ModuleCore.resources.get("autogen.util.ParametersTableModel.str.2");
        }
        return names;
    }

    // ------------------------------------------------------------------ settings

    public ParameterList getParameters() {
        return params;
    }

    public void setParameters(ParameterList params) {
        this.params = params == null ? new ParameterList() : params;
        fireTableDataChanged();
    }

    /**
     * Fires no event, so refresh() is needed to redraw values decoded with the new charset.
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Replaces the column titles, in the order of the visible columns.
     */
    public void setColumnNames(String... names) {
        // Extra names are ignored and missing ones keep their old title. For example, with three
        // columns setColumnNames("A") changes only the first.
        String[] n = columnNames.clone();
        for (int i = 0; i < names.length && i < n.length; i++) {
            n[i] = names[i];
        }
        columnNames = n;
        fireTableStructureChanged();
    }

    /**
     * Unlike the three-argument form, this also covers the encrypted column.
     */
    public void setEditable(boolean editable) {
        nameEditable = editable;
        keyEditable = editable;
        valueEditable = editable;
        encryptedEditable = editable;
    }

    /**
     * Sets which of the name (description), key and value columns can be edited.
     */
    public void setEditable(boolean name, boolean key, boolean value) {
        nameEditable = name;
        keyEditable = key;
        valueEditable = value;
    }

    /**
     * Shows or hides the name (description) column.
     */
    public void setDescriptionCol(boolean show) {
        if (show != showNameColumn) {
            showNameColumn = show;
            // The column count changes, so titles set through setColumnNames are replaced by the
            // defaults.
            columnNames = defaultColumnNames();
            fireTableStructureChanged();
        }
    }

    /**
     * @param urlEncodeDecode when true, values are shown URL decoded and stored URL encoded
     */
    public void setUrlEncodeDecode(boolean urlEncodeDecode) {
        this.urlEncodeDecode = urlEncodeDecode;
        fireTableDataChanged();
    }

    /**
     * @param trimKeys when true, keys typed into the table are trimmed
     */
    public void setTrimKeys(boolean trimKeys) {
        // Only later edits are trimmed; keys already in the list are left as they are.
        this.trimKeys = trimKeys;
    }

    /**
     * Sets the key and value a row added without a parameter starts with.
     */
    public void setNewKeyValueDefaults(String key, String value) {
        newKeyDefault = key;
        newValueDefault = value;
    }

    public void refresh() {
        fireTableDataChanged();
    }

    // ------------------------------------------------------------------ columns

    /** @return the index of the name column, or -1 when it is hidden */
    public int getNameColId() {
        // The columns run name, key, value, encrypted, and hidden ones are left out. With the name
        // column hidden and the rest shown, key is 0, value 1 and encrypted 2.
        return showNameColumn ? 0 : -1;
    }

    public int getKeyColId() {
        return showNameColumn ? 1 : 0;
    }

    /** @return the index of the value column, or -1 when it is hidden */
    public int getValueColId() {
        return showValueColumn ? getKeyColId() + 1 : -1;
    }

    /** @return the index of the encrypted column, or -1 when it is hidden */
    public int getEncryptedColId() {
        if (!showEncryptedColumn) {
            return -1;
        }
        return (showValueColumn ? getValueColId() : getKeyColId()) + 1;
    }

    public int getColumnCount() {
        return 1 + (showNameColumn ? 1 : 0) + (showValueColumn ? 1 : 0) + (showEncryptedColumn ? 1 : 0);
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Hidden columns report -1, which never equals a real column, so they cannot make a column
        // Boolean.
        return col == getEncryptedColId() ? Boolean.class : String.class;
    }

    public int getRowCount() {
        return params.size();
    }

    public Object getValueAt(int row, int col) {
        Parameter p = params.get(row);
        // The checks can run in any order, because a hidden column's -1 never matches.
        if (col == getNameColId()) {
            return p.getName();
        }
        if (col == getKeyColId()) {
            return p.getKey();
        }
        if (col == getValueColId()) {
            String v = p.getValue();
            // URL decoding runs before unescaping, the reverse of setValueAt, so an unedited value
            // goes back in exactly as it was stored.
            if (v != null && urlEncodeDecode) {
                v = HtmlUtils.encodeDecodeString(v, HtmlUtils.DECODE, charset);
            }
            if (v != null && usesUnicode) {
                v = ParameterList.fromUnicodeEscapes(v);
            }
            return v;
        }
        if (col == getEncryptedColId()) {
            return Boolean.valueOf(p.isEncrypted());
        }
        return null;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == getNameColId()) {
            return nameEditable;
        }
        if (col == getKeyColId()) {
            return keyEditable;
        }
        if (col == getValueColId()) {
            return valueEditable;
        }
        if (col == getEncryptedColId()) {
            return encryptedEditable;
        }
        return false;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        Parameter p = params.get(row);
        if (col == getNameColId()) {
            p.setName(value == null ? null : value.toString());
        } else if (col == getKeyColId()) {
            // A null key is stored as "", while null names and values stay null.
            String k = value == null ? "" : value.toString();
            p.setKey(trimKeys ? k.trim() : k);
        } else if (col == getValueColId()) {
            String v = value == null ? null : value.toString();
            if (v != null && usesUnicode) {
                v = ParameterList.toUnicodeEscapes(v);
            }
            if (v != null && urlEncodeDecode) {
                v = HtmlUtils.encodeDecodeString(v, HtmlUtils.ENCODE, charset);
            }
            p.setValue(v);
        } else if (col == getEncryptedColId()) {
            // Values that are not Boolean are converted from their text, with false passed as the
            // default.
            p.setEncrypted(value instanceof Boolean ? ((Boolean) value).booleanValue() : StrUtil.safeBooleanValue(StrUtil.safeString(value), false));
        }
        fireTableCellUpdated(row, col);
    }

    // ------------------------------------------------------------------ rows

    /**
     * @return the parameter of the table's selected row, or null
     */
    public Parameter getCurrentTerm(JTable jt) {
        int row = jt.getSelectedRow();
        if (row < 0) {
            return null;
        }
        // The selected row is a view index; it is mapped to the model before indexing the list.
        return getCurrentTerm(jt.convertRowIndexToModel(row));
    }

    /**
     * @return the parameter of the row, or null when there is no such row
     */
    public Parameter getCurrentTerm(int row) {
        if (row < 0 || row >= params.size()) {
            return null;
        }
        return params.get(row);
    }

    /**
     * Adds the parameter (or a new one with the default key and value) after the selected row,
     * or at the end, and selects it.
     */
    public void addRow(JTable jt, Parameter p) {
        if (p == null) {
            p = new Parameter(newKeyDefault, newValueDefault);
        }
        // The parameter is appended, then moved up one place at a time until it sits just under
        // the selected row. With 5 rows and row 1 selected, it is added at 5 and moved to 4, 3 and
        // then 2.
        int sel = jt == null ? -1 : jt.getSelectedRow();
        params.add(p);
        int at = params.size() - 1;
        // When the last row is selected, the new row is already in place and stays at the end.
        if (sel >= 0 && sel < at - 1) {
            for (int i = at; i > sel + 1; i--) {
                params.moveUp(i);
            }
            at = sel + 1;
        }
        fireTableDataChanged();
        if (jt != null) {
            jt.getSelectionModel().setSelectionInterval(at, at);
        }
    }

    /**
     * Adds the parameter at the end.
     */
    public void addRow(Parameter p) {
        addRow(null, p);
    }

    /**
     * Removes the row; nothing happens for a row that is not there.
     */
    public void delRow(int row) {
        if (row >= 0 && row < params.size()) {
            params.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Removes the selected rows.
     */
    public void delRow(JTable jt) {
        // Editing is cancelled first, so an open editor cannot write into a row that moves or is
        // gone.
        if (jt.isEditing()) {
            jt.getCellEditor().cancelCellEditing();
        }
        int[] rows = jt.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = jt.convertRowIndexToModel(rows[i]);
        }
        // Rows are removed from the highest index down, so each removal leaves the lower indexes
        // still to go unchanged. For {1, 3}, 3 goes first.
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            int r = rows[i];
            if (r >= 0 && r < params.size()) {
                params.remove(r);
            }
        }
        fireTableDataChanged();
    }

    public void moveRowUp(JTable jt) {
        int row = jt.getSelectedRow();
        // The event and the new selection depend on moveUp reporting that the rows changed.
        if (row > 0 && params.moveUp(row)) {
            // Only the two swapped rows change.
            fireTableRowsUpdated(row - 1, row);
            jt.getSelectionModel().setSelectionInterval(row - 1, row - 1);
        }
    }

    public void moveRowDown(JTable jt) {
        int row = jt.getSelectedRow();
        // At the last row, moveDown decides whether anything moves.
        if (row >= 0 && params.moveDown(row)) {
            fireTableRowsUpdated(row, row + 1);
            jt.getSelectionModel().setSelectionInterval(row + 1, row + 1);
        }
    }
}
