/*
 * Assigns unique string prefixes to objects and finds objects by prefix.
 */
package com.obvelor.lisa.asset;

public interface PrefixRegistry<P extends Prefixable> {

	public abstract String getPrefix(AssetContext pContext, Object pTypeModel);
	
	public abstract Object getByPrefix(String pPrefix); 

}
