package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Reports one bean field that was longer than its database column and was truncated by
 * checkLength. Lengths are kept as strings, like the other bean fields.
 */
public class BeanCheckLengthBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName = null;
	private String columnName = null;
	private String dataLength = null;
	private String schemaLength = null;

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public void setDataLength(String dataLength) {
		this.dataLength = dataLength;
	}

	public void setSchemaLength(String schemaLength) {
		this.schemaLength = schemaLength;
	}

	@Override
	public String toString() {
		// Fields never set print as "null", because all four start null and are joined by string
		// concatenation.
		return tableName + "." + columnName + ": data length " + dataLength + " > schema length " + schemaLength;
	}
}
