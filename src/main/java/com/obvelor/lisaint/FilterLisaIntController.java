/*
 * Controller for the FilterLisaInt editor whose only change is that isEditorCompact returns false,
 * reporting the editor as not compact.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;

public class FilterLisaIntController extends FilterController {

    @NonNls
    public static final String CLASS = "com.obvelor.lisaint.FilterLisaIntController";

    @Override
    public boolean isEditorCompact() {
    	return false;
    }
}
