package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Filter controller whose editor is not shown in compact form.
 */
public final class LargeFilterController extends FilterController {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.LargeFilterController"; //$NON-NLS-1$

    @Override
    public boolean isEditorCompact() { return false; }
}
