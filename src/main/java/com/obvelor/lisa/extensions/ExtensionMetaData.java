package com.obvelor.lisa.extensions;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.obvelor.lisa.extensions.providers.AnnotationProvider;
import com.obvelor.lisa.extensions.providers.ExtensionInfoProvider;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds information about all of the extensions.  This should be used outside of
 * the extension implementations as the dynamic instance data from elsewhere can leak
 * into probe instances at odd times.
 */
public class ExtensionMetaData {
	// When adding list of ExtensionInfoProviders inject here while leaving existing
	// providers.
	private static final List<ExtensionInfoProvider> providers = new ArrayList<ExtensionInfoProvider>();
	private static ExtensionMetaData extMetaData;
	
	/**
	 * Built once under the class lock; providers added to the list after the first call are never
	 * read.
	 */
	public static synchronized ExtensionMetaData getExtensionMetaData() {
		if (extMetaData == null) {
			extMetaData = new ExtensionMetaData();

			for (ExtensionInfoProvider provider : providers) {
				extMetaData.populateFrom(provider);
			}
			
		}
		return extMetaData;
	}
	
	static {
		// Add providers here, do not remove existing providers...
		providers.add(new AnnotationProvider());
	}
	
	
	// There can be multiple implementation types per extension type.
	// The Merge method should be used to combine them such that 
	// the last or max or some combination results i a single instance per type.
	// The map will then contain the fully merged data.
	private SetMultimap<String, ExtensionInfo> infoObjects = HashMultimap.create();
	
	// Maintained as a subset of the above objects for fast lookup.
	// Maintained by setupTypeToInfoMap and not directly by the
	// caller
	private Map<String, Map<String, ExtensionInfo>> typeToInfoMap = 
					new HashMap<String, Map<String,ExtensionInfo>>();
	
	// Prevent direct instantiation;
	private ExtensionMetaData() {
	}
	
	
	public <T extends ExtensionInfo> Set<T> getInfosForType(Class<? extends T> type) {
		
		// Backed by the multimap view, so later changes to infoObjects show through; an unknown
		// type gives an empty set, not null.
		Set<ExtensionInfo> infoSet = getInfosForType(type.getName());
		
		Set<T> outputSet = new HashSet<T>();
		
		for (ExtensionInfo extensionInfo : infoSet) {
			// Unchecked cast: entries stored under type's name are assumed to be of that class,
			// and a wrong entry fails only when the caller uses it.
			outputSet.add((T)extensionInfo);
		}
		
		return outputSet;
	}
	
	public Set<ExtensionInfo> getInfosForType(String type) {
		return infoObjects.get(type);
	}
	
	/**
	 * Gets an info object back given its Type and the Class in which it was defined, if any
	 * @param <T> the Type of info to return
	 * @param infoType a Class descending from ExtensionInfo
	 * @param extensionClass a Class descending from the Class that was defined with an ExtensionInfo object
	 * @return the ExtensionInfo of the type made, passed in for the extensionClass
	 */
	public <T extends ExtensionInfo> T getInfoForExtensionClass(
					Class<T> infoType, 
					Class<?> extensionClass) {
		return getInfoForExtensionClassName(infoType, extensionClass.getName());
	}
	
	/**
	 * Gets an info object back given its Type and the Class in which it was defined, if any
	 * @param infoType a Class descending from ExtensionInfo
	 * @param extensionClassName a String name of a Class descending from the Class that was defined with an ExtensionInfo object
	 * @return the ExtensionInfo of the type made, passed in for the extensionClass
	 */
	public <T extends ExtensionInfo> T getInfoForExtensionClassName(
					Class<T> infoType, 
					String extensionClassName){
		
		// Throws NullPointerException when no info of infoType was loaded; an unknown class name
		// gives null.
		return (T)typeToInfoMap.get(infoType.getName()).get(extensionClassName);
	}
	
	public Set<String> getInfoTypes() {
		return infoObjects.keySet();
	}
	
	
	private void populateFrom(ExtensionInfoProvider provider) {
		fillMapFrom(provider);
		setupTypeToInfoMap();
	}

	private void fillMapFrom(ExtensionInfoProvider provider) {
		SetMultimap<String, ExtensionInfo> providerInfoMap = provider.getInfoMap();
		// A provider with no map adds nothing and is not an error.
		if (providerInfoMap == null) {
			return;
		}
		for (Map.Entry<String, ExtensionInfo> entry : providerInfoMap.entries()) {
			addToMap(entry.getKey(), entry.getValue());
		}
	}
	
	
	private ExtensionInfo mergeInfos(ExtensionInfo currInfo,
			ExtensionInfo newInfo) {
		// Currently no anticipated multiple annotation types.  If this happens
		// then one must add the merge code specific to the two annotation types passed in.
		// The generic method should at least log an error and simply preserve the new info returned.
		return (ExtensionInfo) currInfo.merge(newInfo);
	}

	private void setupTypeToInfoMap() {
		// Rescans every entry after each provider, so the map also covers entries merged in by
		// earlier providers.
		for (Map.Entry<String,ExtensionInfo> entry : infoObjects.entries()) {
			Map<String,ExtensionInfo> typeMap =
					typeToInfoMap.get(entry.getKey());
			if (typeMap == null) {
				typeMap = new HashMap<String,ExtensionInfo>();
				typeToInfoMap.put(entry.getKey(), typeMap);
			}
			
			// Keyed by annotated class name, so among infos of one type with the same class, the
			// last one iterated wins.
			typeMap.put(entry.getValue().getAnnotatedClass(), entry.getValue());
		}
	}

	private void addToMap(String key, ExtensionInfo value) {
		// Merging only happens for an entry equal to one already held; unequal infos under the
		// same key are all kept.
		if (infoObjects.containsEntry(key, value)) {
			
			
			// Null here is unexpected since containsEntry just succeeded; the new value is then
			// used as it stands.
			ExtensionInfo currInfo = getMatchingEntry(key, value);
			
			ExtensionInfo merged = 
							(currInfo == null ? value :
									mergeInfos(currInfo, value));
			
			// An identity check: if merge returns the current object, the set is left alone.
			// Otherwise the equal entry is replaced by the merged one.
			if (merged != currInfo) {
				infoObjects.remove(key, value);
				infoObjects.put(key, merged);
			}
			
		} else {
			infoObjects.put(key,value);
		}
	}

	
	private ExtensionInfo getMatchingEntry(String type, ExtensionInfo template) {
		for (ExtensionInfo testInfo : infoObjects.get(type)) {
			if (testInfo.equals(template)) {
				return testInfo;
			}
		}
		return null;
	}
}
