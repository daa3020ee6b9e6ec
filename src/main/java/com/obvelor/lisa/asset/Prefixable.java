/*
 * Object that supplies a base prefix for a context; registries key instances by equals and
 * hashCode.
 */
package com.obvelor.lisa.asset;

public interface Prefixable {

	public abstract String getPrefix(AssetContext pContext);

	public abstract boolean equals(Object pObj);
	
	public abstract int hashCode();
	
}
