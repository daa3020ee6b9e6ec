package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

/**
 * <p>Title: CorrelationIDDataSetController</p>
 * <p>Description: Controller for CorrelationIDDataSetEditor</p>
 */
public final class CorrelationIDDataSetController extends DataSetController 
{

    // ---Static
     @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.CorrelationIDDataSetController";
	

    /**
     * Indicate this is a compact editor
     *
     * @return boolean always true
     */
    @Override
    public boolean isEditorCompact()
    {
        // Compact, so the containing dialog does not expand itself for this editor.
        return true;
    }
}
