/*
 * Single-constant enum pairing VSE_PERFORMANCE with its display text, which getName returns.
 */
package com.obvelor.lisa.dradis.client;

public enum AttributeKeyEnum {
	VSE_PERFORMANCE("VSE Performance");  
	
	private final String name;
	
	private AttributeKeyEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
}
