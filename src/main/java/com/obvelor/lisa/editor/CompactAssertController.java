/*
 * Assertion controller variant that reports its editor as compact and otherwise inherits
 * everything from DefaultAssertController.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Compact editor form for assertor
 */
public final class CompactAssertController extends DefaultAssertController {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.CompactAssertController";

    @Override
    public boolean isEditorCompact() {
	return true;
    }

}
