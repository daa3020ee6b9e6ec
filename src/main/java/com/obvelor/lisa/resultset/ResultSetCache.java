package com.obvelor.lisa.resultset;

import com.obvelor.lisa.test.TestExec;

import java.util.List;

/**
 * <code>ResultSetCache</code> is a snapshot of a result set from a query.
 */
public interface ResultSetCache
{
    /**
     * Get the number of rows in the result set
     */
    public int getRowCount();

    /**
     * Get the columns as a <code>java.sql.ResultSetMetaData.getColumnCount()</code>
     * 
     * @return the column count of this set
     */
    public int getColumnCount();

    /**
     * Get data values returned in a row as a List.
     * 
     * @param idx index of the row to pull the result
     * @return the values of the row
     */
    public List getRow(int idx);

    /**
     * Get a value from the cache
     * 
     * @param row row number
     * @param col column number
     * @return the data that is saved in the specified row, column
     */
    public String getValue(int row, int col);

    /**
     * Find the index in the set for the specified column name, if not found return negative integer
     * @param col name to find
     * @return the index to the column
     */
    public int getColumnNamed(String col);

    /**
     * Get the column as an integer representing the columns in the result metadata from the specified column reference, this allows you
     * to specify an int or a string representing the int value or a string naming the column
     * @param col column name
     * @return the column index on success or -1 on failure
     */
    public int getColumnIndexFromString(String col);

    /**
     * Find the row of a column value that contains the specified string. Use regular expression matches in this method, otherwise just
     * do a substring match
     * @param ts the test execution used to resolve properties
     * @param col column name or index
     * @param str the string you want to find
     * @param isRegex use regular expressions
     * @return the row if found, negative integer if not found
     */
    public int getRowOfColValueContains(TestExec ts, String col, String str, boolean isRegex);

    /**
     * Use the column index if you have it and need the name
     * @param colIdx the index you need
     * @return name of that index
     */
    public String getColumnNameFromIdx(int colIdx);
}
