package com.obvelor.lisa.extensions.providers;

import com.google.common.collect.SetMultimap;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

/**
 * Source of ExtensionInfo beans grouped under string keys; callers must tell apart "unreadable"
 * (null) from "nothing found" (empty).
 */
public interface ExtensionInfoProvider {

    /**
     * Creates and returns a multi-map of ExtensionInfo beans.
     * 
     * @return a SetMultimap whose values are ExtensionInfo beans. Returns NULL if the ExtensionInfo cannot be read
     *         from the source. If there are no ExtensionInfo beans, then returns an empty multi-map.
     */
    SetMultimap<String, ExtensionInfo> getInfoMap();

}
