package com.obvelor.util.copybook;

import com.obvelor.util.copybook.beans.mapping.PayloadMapping;

/**
 * Builds payload mappings.
 */
public final class MappingHelper {

    private MappingHelper() {
    }

    /** @return the mapping of a payload laid out by one copybook */
    public static PayloadMapping getSingleCopybookMapping(String copybookDefinitionFile) {
        // The mapping holds just this file, so one copybook lays out the whole payload.
        PayloadMapping mapping = new PayloadMapping();
        mapping.addCopybookDefinitionFile(copybookDefinitionFile);
        return mapping;
    }
}
