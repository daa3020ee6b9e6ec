/*
 * Checks a candidate value for a spec parameter against editor state and reports the result as a
 * String.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;

public interface SpecParameterValidator {
    String isValueValid(SpecParameter<?, ?> spec, PayloadEditorPluginState state, Object value);
}
