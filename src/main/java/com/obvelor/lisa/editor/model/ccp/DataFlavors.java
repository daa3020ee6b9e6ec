/*
 * Defines six clipboard flavors, one per carrier class; each constant builds its DataFlavor once,
 * from a localized display name and the carrier class, and BaseCarrier and CCPActions use it to
 * label and match clipboard contents.
 */
package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.core.ModuleCore;

import java.awt.datatransfer.DataFlavor;

/**
 * A static class that define the various types of LISA Cut/Copy/Paste data flavors.
 */
public enum DataFlavors {
	CompanionFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.0"), CompanionCarrier.class), //$NON-NLS-1$
	ConfigurationFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.1"), ConfigurationCarrier.class), //$NON-NLS-1$
	StepFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.2"), StepCarrier.class), //$NON-NLS-1$
	AssertionFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.3"), AssertionCarrier.class), //$NON-NLS-1$
	FilterFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.4"), FilterCarrier.class), //$NON-NLS-1$
	DataSetFlavor(ModuleCore.resources.get("autogen.editor.model.ccp.DataFlavors.str.5"), DataSetCarrier.class);
	private DataFlavor flavor;

	DataFlavors(final String displayName, final Class<? extends BaseCarrier> clzz) {
        // DataFlavor equality compares MIME type and representation class, not the display name,
        // so the carrier class alone keeps the flavors apart.
        flavor = new DataFlavor(clzz, displayName);
	}

    DataFlavor getFlavor() {
        return flavor;
    }
}
