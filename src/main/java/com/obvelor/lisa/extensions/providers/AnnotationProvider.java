/*
 * Reads persisted extension data through a LisaPersister and reshapes it into a SetMultimap of
 * ExtensionInfo beans, keyed the same way as the persister's map. The constructor tries to get the
 * persister. If that throws IOException, the error is only logged and the field stays null, and
 * getInfoMap then returns null instead of a map.
 */
package com.obvelor.lisa.extensions.providers;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.ExtensionInfoPersister;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.Persistable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationProvider implements ExtensionInfoProvider {
    private static final Logger log = LoggerFactory.getLogger(AnnotationProvider.class);

    /**
     * Stays null when the constructor's lookup fails, which is the state getInfoMap tests for.
     */
    private LisaPersister lisaPersister;

    public AnnotationProvider() {
        try {
            this.lisaPersister = LisaPersister.getPersister(true, ExtensionInfoPersister.class);
        } catch (final IOException e) {
            log.warn("Failed to retrieve a persister for reading annotation data.");
            log.warn(e.getMessage(), e);
        }
    }

    @Override
    public SetMultimap<String, ExtensionInfo> getInfoMap() {
        // A null result means the source could not be read, which is distinct from the empty
        // multimap returned when nothing is found.
        if (lisaPersister == null) {
            return null;
        }

        // HashMultimap keeps one copy of each equal key/value pair, so a bean listed twice under
        // key "a" ends up as a single "a" entry.
        final SetMultimap<String, ExtensionInfo> infoMap = HashMultimap.create();
        final Map<String, List<Persistable>> persisterInfo = lisaPersister.getAllInfo();
        for (final Map.Entry<String, List<Persistable>> entry : persisterInfo.entrySet()) {
            for (final Persistable persistable : entry.getValue()) {
                if (persistable instanceof ExtensionInfo) {
                    infoMap.put(entry.getKey(), (ExtensionInfo) persistable);
                } else {
                    // Other Persistable types are logged and left out rather than aborting the
                    // whole read.
                    log.warn("Found {} of type {} but expected an ExtensionInfo bean", persistable,
                            persistable.getClass());
                }
            }
        }
        return infoMap;
    }

}
