package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.ResultSetCacheBase;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;

/**
 * Wrap a returned JDBC ResultSet to facilitate the display in a JTable
 */

public class JDBCResultSetCache extends ResultSetCacheBase {
	// instance vars
	private SQLWarning warning = null;
	private int maxRows;
	private int columnCount = 0;

	// constructor - load the wrapper from the result set
	public JDBCResultSetCache(ResultSet rs, int maxRows) throws SQLException {
		// getMetaData is outside the try, so its SQLException reaches the caller.
		ResultSetMetaData metaData = rs.getMetaData();
		
		// load up columns
		try {
			if(metaData != null) {
				columnCount = metaData.getColumnCount();
				for(int i = 1 ; i <= columnCount ; i++) {
					columns.add(metaData.getColumnName(i));
				}
			}	
		} catch (Exception e) {
			log.error("JDBCResultSetCache > " + ModuleLegacy.resources.get("jdbc.ressetcache.badcolcount"), e);
			// After a failure no columns are read, but each row is still added, empty.
			columnCount = 0;
		}
		
		// load warnings
		warning = rs.getWarnings();
	
		// get rows up to maxrows
		this.maxRows = maxRows;
		if(this.maxRows == -1) {
			// -1 means no limit.
			this.maxRows = Integer.MAX_VALUE;
		}
		getRowData(rs);
		// The result set is closed here, so callers must not use rs afterwards.
		rs.close();
	}	

	// load the row data, up to maxRows
	private void getRowData(ResultSet rs) throws SQLException {
		while(rs.next()) {
			ArrayList row = new ArrayList();
			
			// cycle through the columns
			for(int i = 0 ; i < columnCount ; i++) {
				// JDBC column indexes start at 1.
				row.add(rs.getString(i+1));
			}
			rows.add(row);
			
			// The check runs after the add, so one row is kept even when maxRows is 0.
			if(rows.size() >= maxRows) {
				break;
			}
		}
		dirty(); // mark the fact that we've been changed
	}
	
	/////////////////////////////////////////////////
	//
	// convenience methods
	//
	
	public SQLWarning getWarnings() {
		return warning;
	}
}
