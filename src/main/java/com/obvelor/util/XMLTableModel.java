/*
 * Holds a table of column names and rows for a Swing table model, read from a Table element and
 * written back in the same Columns, Row and Cell shape through XMLUtils. The Element constructor
 * reads the Column texts, then each Row's Cell texts, padding short rows with empty strings up to
 * the column count. Each row is a List in rowData that getValueAt reads and setValueAt grows in
 * place. The setters swap in new lists and fire the matching table events.
 */
package com.obvelor.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Element;

/**
 * A table of strings (column names and rows) that is read from and written to XML:
 * <pre>
 * &lt;Table&gt;
 *     &lt;Columns&gt;&lt;Column&gt;name&lt;/Column&gt;...&lt;/Columns&gt;
 *     &lt;Row&gt;&lt;Cell&gt;value&lt;/Cell&gt;...&lt;/Row&gt;
 * &lt;/Table&gt;
 * </pre>
 */
public class XMLTableModel extends AbstractTableModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TABLE_TAG = "Table";
    public static final String COLUMNS_TAG = "Columns";
    public static final String COLUMN_TAG = "Column";
    public static final String ROW_TAG = "Row";
    public static final String CELL_TAG = "Cell";

    private List columnNames = new ArrayList();
    private List rowData = new ArrayList();

    public XMLTableModel() {
    }

    /**
     * @param columnNames the column names
     * @param rowData     the rows, each a List of values
     */
    public XMLTableModel(List columnNames, List rowData) {
        // The lists are kept as given, not copied, so a caller that changes them later changes the
        // table without firing any event.
        this.columnNames = columnNames;
        this.rowData = rowData;
    }

    /**
     * Reads a table element as written by writeTable.
     */
    @SuppressWarnings("unchecked")
    public XMLTableModel(Element table) {
        // With no Columns child this is null, and readChildStrings of null gives an empty list, so
        // the table has no columns.
        Element cols = XMLUtils.findChildElement(table, COLUMNS_TAG);
        columnNames.addAll(XMLUtils.readChildStrings(cols, COLUMN_TAG));
        for (Element r : XMLUtils.getChildNodeList(table, ROW_TAG)) {
            List row = new ArrayList();
            row.addAll(XMLUtils.readChildStrings(r, CELL_TAG));
            // For example, with 3 columns a row holding one Cell gets two "" added; rows longer
            // than the column count are kept whole.
            while (row.size() < columnNames.size()) {
                row.add("");
            }
            rowData.add(row);
        }
    }

    /**
     * @return the table elements directly under the element
     */
    public static List<Element> getListOfChildTables(Element parent) {
        return XMLUtils.getChildNodeList(parent, TABLE_TAG);
    }

    public List getColumnNames() {
        return columnNames;
    }

    public void setColumnNames(List columnNames) {
        this.columnNames = columnNames;
        // A structure event is fired because the column count may change; the rows are left as
        // they are.
        fireTableStructureChanged();
    }

    public List getRowData() {
        return rowData;
    }

    public void setRowData(List rowData) {
        this.rowData = rowData;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return rowData.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return StrUtil.safeString(columnNames.get(col));
    }

    public Object getValueAt(int row, int col) {
        List r = (List) rowData.get(row);
        // Rows set through the constructor or setRowData may be shorter than the column count, so
        // a missing cell reads as null.
        return col < r.size() ? r.get(col) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValueAt(Object value, int row, int col) {
        List r = (List) rowData.get(row);
        // Setting column 4 of a two-cell row first adds "" at 2, 3 and 4, then sets 4; the row
        // list must accept add.
        while (r.size() <= col) {
            r.add("");
        }
        r.set(col, value);
        fireTableCellUpdated(row, col);
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return true;
    }

    /**
     * Writes the table as XML.
     */
    public void writeTable(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, TABLE_TAG);
        XMLUtils.streamOpenTag(pw, COLUMNS_TAG);
        for (Object c : columnNames) {
            XMLUtils.streamTagAndChild(pw, COLUMN_TAG, StrUtil.safeString(c));
        }
        XMLUtils.streamCloseTag(pw, COLUMNS_TAG);
        for (Object r : rowData) {
            XMLUtils.streamOpenTag(pw, ROW_TAG);
            // A row writes only the cells it has, not padded to the column count; reading it back
            // pads it again.
            for (Object v : (List) r) {
                XMLUtils.streamTagAndChild(pw, CELL_TAG, StrUtil.safeString(v));
            }
            XMLUtils.streamCloseTag(pw, ROW_TAG);
        }
        XMLUtils.streamCloseTag(pw, TABLE_TAG);
    }
}
