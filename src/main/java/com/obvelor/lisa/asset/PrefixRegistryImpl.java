/*
 * Hands out unique string prefixes per object and remembers both directions in two maps kept in
 * step under one lock. A prefix starts from the object's own Prefixable.getPrefix when it is an
 * instance of the configured class, otherwise from defaultPrefix, and gets a numeric suffix until
 * it is unused. An object keeps its prefix on later calls, matched through equals and hashCode.
 */
package com.obvelor.lisa.asset;

import java.util.HashMap;
import java.util.Map;

class PrefixRegistryImpl<P extends Prefixable> implements PrefixRegistry<P> {
	
	private final Map<Object, String> objectToPrefix = new HashMap<Object, String>();
	private final Map<String, Object> prefixToObject = new HashMap<String, Object>();
	private final Class<? extends Prefixable> prefixableClass;
	private final Object lock = new Object();
	private final boolean useIndexForOne;
	private final String defaultPrefix;

	public PrefixRegistryImpl(Class<? extends Prefixable> pPrefixableClass, String pDefaultPrefix, boolean pUseIndexForOne) {
		prefixableClass = pPrefixableClass;
		defaultPrefix = pDefaultPrefix;
		useIndexForOne = pUseIndexForOne;
	}

	@Override
	public String getPrefix(AssetContext pContext, Object pObject) {
		
		if (pObject == null) {
			return null;
		}
		synchronized (lock) {
			// Equal objects share a map key, so an object equal to one already registered gets the
			// existing prefix.
			String prefix = objectToPrefix.get(pObject);
			if (prefix != null) {
				return prefix;
			}
			// This cast is reached only after the isAssignableFrom check on prefixableClass.
			String base = prefixableClass.isAssignableFrom(pObject.getClass())? 
					((Prefixable)pObject).getPrefix(pContext) : defaultPrefix;
			StringBuilder buffer = new StringBuilder(base.length() + 3);
			buffer.append(base);
			int i = 1;
			// Tries base, then base2, base3 and so on, or base1, base2 when useIndexForOne is set.
			// Example: base "op" already holds "op", so the next distinct object gets "op2".
			while (prefix == null) {
				buffer.setLength(base.length());
				if (i > 1 || useIndexForOne) {
					buffer.append(i);
				}
				String tempPrefix = buffer.toString();
				if (!prefixToObject.containsKey(tempPrefix)) {
					prefix = tempPrefix;
				}
				++i;
			}
			// Both maps are updated together inside the lock so a prefix and its object always map
			// to each other.
			prefixToObject.put(prefix, pObject);
			objectToPrefix.put(pObject, prefix);
			return prefix;
		}
	}

	@Override
	public Object getByPrefix(String pPrefix) {
		synchronized (lock) {
			// An unknown prefix returns null.
			return prefixToObject.get(pPrefix);
		}
	}

}
