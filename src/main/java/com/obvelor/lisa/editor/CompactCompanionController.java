/*
 * Companion controller variant that reports its editor as compact and otherwise inherits
 * everything from CompanionController.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Compact editor form for companion
 */
public final class CompactCompanionController extends CompanionController {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.CompactCompanionController";

    @Override
    public boolean isEditorCompact() {
	return true;
    }

}
