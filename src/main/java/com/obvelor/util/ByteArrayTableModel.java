/*
 * Read-only Swing table model that lays a byte array out in rows of a fixed width. It shows each
 * byte as two uppercase hex digits or, in char mode, as that single byte decoded in UTF-8. setData
 * stores the bytes, precomputes their hex and notifies listeners.
 */
package com.obvelor.util;

import java.io.UnsupportedEncodingException;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.codec.binary.Hex;

public class ByteArrayTableModel extends AbstractTableModel {

	private byte[] data = new byte[0];
	private char[] hex = new char[0];
	private static final int NUM_COLUMNS = 32;
	private boolean asChar=false;
	private String charsetName = "UTF-8";
	private int numColumns;

	public ByteArrayTableModel() {
		this(NUM_COLUMNS);
	}

	public ByteArrayTableModel(int numColumns) {
		this.numColumns = numColumns;
	}

	public void setAsChar(boolean asChar) {
		this.asChar = asChar;

	}

	public boolean isAsChar() {
		return asChar;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class getColumnClass(int columnIndex) {
		return String.class;
	}

	public void setData(byte[] data) {
		this.data = data;
		// The hex array holds two chars per byte, so byte i is at hex[2i] and hex[2i+1].
		hex = Hex.encodeHex(this.data);
		fireTableDataChanged();
	}

	@Override
	public String getColumnName(int column) {
		return String.valueOf(column);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	public int getRowCount() {
		// Rounds up, so 70 bytes in 32 columns gives 2 full rows plus 1 partial row, which is 3
		// rows.
		return data.length / numColumns + (data.length % numColumns > 0 ? 1 : 0);
	}

	public int getColumnCount() {
		return numColumns;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		int i = rowIndex * numColumns + columnIndex;
		// Cells past the end of the last partial row show as empty.
		if (i >= data.length)
			return "";

		if (asChar) {
			try {
				return new String(new byte[] { data[i] }, charsetName );
			} catch (UnsupportedEncodingException e) {
				//fall through to hex
			}
		} 
		return new String(new char[] { hex[i * 2], hex[i * 2 + 1] }).toUpperCase();

	}


}
