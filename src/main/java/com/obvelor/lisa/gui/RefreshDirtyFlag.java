package com.obvelor.lisa.gui;

import com.obvelor.util.AutoRefreshObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Computes the dirty flag of a panel for {@link LisaGuiPanel#isDirty()}: whether the panel has
 * unsaved changes, or <code>null</code> while that can't be told yet (the panel is still being
 * built).
 */
class RefreshDirtyFlag implements AutoRefreshObject.Factory {

    private static final Log logger = LogFactory.getLog(RefreshDirtyFlag.class);

    private final LisaGuiPanel panel;

    RefreshDirtyFlag(LisaGuiPanel panel) {
        this.panel = panel;
    }

    public Object makeObject() {
        // A RuntimeException from hasChanged gives null ("can't tell yet") instead of reaching the
        // caller. It is logged only at debug level.
        try {
            return Boolean.valueOf(panel.hasChanged());
        } catch (RuntimeException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to check " + panel.getAppName() + " for changes: " + e.getMessage(), e);
            }
            return null;
        }
    }
}
