/*
 * Holds one statement parameter for the JDBC step: its position, its type and mode enums, and its
 * value as a string. toArray turns it into a four-element row, and clone builds an independent
 * copy.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.util.CloneImplemented;

import java.io.Serializable;

public class JDBCNodeParam implements CloneImplemented, Serializable {

	private int index;
	private JDBCType type;
	private JDBCMode mode;
	private String value;

	public JDBCNodeParam(int index, JDBCType type, JDBCMode mode, String value) {
		this.index = index;
		this.type = type;
		this.mode = mode;
		this.value = value;

	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public JDBCType getType() {
		return type;
	}

	public void setType(JDBCType type) {
		this.type = type;
	}

	public JDBCMode getMode() {
		return mode;
	}

	public void setMode(JDBCMode mode) {
		this.mode = mode;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Elements come in order index (boxed as Integer), type, mode, value.
	 */
	public Object[] toArray() {
		return new Object[] { index, type, mode, value };
	}

	/**
	 * Copies each enum by name through valueOf, and copies the value string; type, mode and value
	 * must all be non-null or this throws NullPointerException.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return new JDBCNodeParam(index, JDBCType.valueOf(type.toString()), JDBCMode.valueOf(mode.toString()),
				new String(value));
	}
}
