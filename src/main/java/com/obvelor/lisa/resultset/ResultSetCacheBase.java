package com.obvelor.lisa.resultset;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Most ResultSetCaches re-use a great deal of the same code, encapsulated in this class.
 *  
 * 
 */
public abstract class ResultSetCacheBase implements ResultSetCache, Serializable 
{
    protected static Log log = LogFactory.getLog(ResultSetCacheBase.class.getName());

    protected ArrayList rows = new ArrayList();
    protected ArrayList columns = new ArrayList();
    
    private transient volatile String toStringCachedValue;
    
    private static final long serialVersionUID = -1386088019539914406L;
    /**
     * Get the number of rows in the result set
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Get the columns as a java.sql.ResultSetMetaData.getColumnCount
     */
    public int getColumnCount() {
        return columns.size();
    }
    
    /**
     * Get data values returned in a row as a List.
     * @param row index to pull the result
     */
    public List getRow(int row) {
        // With no rows this returns null for any index; otherwise an index out of range throws.
        return rows.isEmpty() ? null : (List) rows.get(row);
    }
    
    /**
     * Get a value from the cache
     * @param row row number
     * @param col column number
     */
    public String getValue(int row, int col) {
        List r = getRow(row);
        // col is 1-based here, while getColumnNameFromIdx takes a 0-based index.
        return(r == null || r.isEmpty()? "" : (String) r.get(col-1));
    }
    

    /**
     * Find the index in the set for the specified column name, if not found return negative integer
     * @param col the column name to find
     */
    public int getColumnNamed(String col)
    {
    	try {
	        // Column numbers returned are 1-based; a null col throws and ends up as -1.
	        for ( int i=0; i < getColumnCount(); i++ )
	            if ( col.equalsIgnoreCase( (String) columns.get(i) ) )
	                return i+1;
    	} catch (Exception ex) {
    		//do nothing
    	}
        return -1;
    }
    
    /**
     * Get the column as an integer representing the columns in the result metadata from the specified column reference, this allows you
     * to specify an int or a string representing the int value or a string naming the column
     * @param col the column name or index
     * @return the column index on success or -1 on failure
     */
    public int getColumnIndexFromString(String col)
    {
    	try {
	        int colMaybe = -1;
	        boolean allDigits = true;
	        allDigits = true;
	        // An all-digit string is taken as a 1-based column number without checking the column
	        // count; an empty string also counts as all digits and gives 0.
	        for ( int i=0; i < col.length(); i++ )
	            if ( !Character.isDigit(col.charAt(i)) ) { 
	                allDigits = false;
	                break;
	            }
	        if ( allDigits )
	            colMaybe = TestExec.convertStateInt(col, 0);
	        
	        int useCol = -1;
	        if ( allDigits )
	            useCol = colMaybe;
	        else {
	            int colCount = getColumnCount();
	            for ( int i=0; i < colCount; i++ ) {
	                String thisCol = (String) columns.get(i);
	                if ( thisCol.equalsIgnoreCase(col) ) {
	                    useCol = i+1;
	                    break;
	                }
	            }
	        }
	        return useCol;
    	} catch (Exception ex) {
    		//do nothing
    		return -1;
    	}
    }
    
    /**
     * Find the row of a column value that contains the specified string. Use regular expression matches in this method, otherwise just
     * do a substring match
     * @param ts the test execution used to resolve properties
     * @param col the column name or index
     * @param str the string you want to find
     * @param isRegex use regular expressions
     * @return the row if found, negative integer if not found
     */
    public int getRowOfColValueContains(TestExec ts, String col, String str, boolean isRegex)
    {
        int col_Idx = getColumnIndexFromString(col);
        // Indexes below 1, including 0 from an empty string, are rejected.
        if ( col_Idx < 1 ) {
            log.info(ModuleLegacy.resources.get("resultsetcache.gotbadindex", new String[0]));
            return -1;
        }
        
        for ( int i=0; i < rows.size(); i++ ) {
            List list = (List) rows.get(i);
            String v = (String) list.get(col_Idx-1);
            // Null cells never match.
            if ( v == null ) continue;
            try {
                // When the regex does not match, a plain substring match is still tried, so a
                // regex search can also hit literal text.
                if ( isRegex && CheckResultRegEx.regEx(ts, str, v, false) )
                    return i;
                if ( v.indexOf(ts.parseInState(str)) != -1 )
                    return i;
            } catch (Exception e) {
                log.error(e,e);
                // Matching errors are rethrown unchecked and end the search.
                throw new RuntimeException(e);
            }
        }
        
        return -1;
    }
    
    /**
     * Use the column index if you have it and need the name
     * @param col the zero-based column index
     * @return name
     */
    public String getColumnNameFromIdx(int col)
    {
        return (String) columns.get(col);
    }
    
    /**
     * Serializes the rows to pretty-printed XML, caching the result until {@link #dirty()} is called.
     */
    public String toString() {
        // Double-checked locking; the volatile field lets other threads see a fully built string
        // without taking the lock.
        if ( toStringCachedValue == null ) {
            synchronized(this) {
                if ( toStringCachedValue == null ) {
                    toStringCachedValue = XMLObjectSerialization.safeObjectToXML(rows);
                    toStringCachedValue = XMLUtils.xmlPrettyFormatter(toStringCachedValue, false);
                }
            }
        }

        return toStringCachedValue;       
    }
    
    /**
     * Clears the cached string form.
     */
    protected void dirty() {
        // Subclasses must call this after changing rows, or toString keeps returning the old text.
        toStringCachedValue = null;
    }
}
