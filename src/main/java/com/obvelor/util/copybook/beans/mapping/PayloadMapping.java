package com.obvelor.util.copybook.beans.mapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which copybook definitions lay out a payload, in payload order.
 */
public class PayloadMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Order matters: the files lay out consecutive parts of the payload in the order added.
     */
    private final List<String> copybookDefinitionFiles = new ArrayList<String>();

    public void addCopybookDefinitionFile(String file) {
        copybookDefinitionFiles.add(file);
    }

    /** @return the copybook definition files (file, class path or URL specs) */
    public List<String> getCopybookDefinitionFiles() {
        // A read-only view. Files are added only through addCopybookDefinitionFile.
        return Collections.unmodifiableList(copybookDefinitionFiles);
    }
}
