package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.asset.payload.editor.VariablePayloadEditorPlugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Meta data for a parameter whose payload may be of any of several types.  Its editor lets the
 * user pick the payload class among those registered for the types, as the optional extra filter
 * allows.
 *
 * @param <T> the common value type
 */
public class SpecVariablePayload<T> extends SpecPayload<T> {

    private final Set<String> types;
    private PayloadClassEntryFilter extraFilter;

    /**
     * @param types the payload types the value may have; the first is the spec's type
     */
    public SpecVariablePayload(@NonNls String... types) {
        // No tag, name, description or default. With no types at all, the spec's type is null.
        super(null, types.length > 0 ? types[0] : null, null, null, CATEGORY_BASIC, false, null, null);
        // Keeps the given order and drops duplicates: ("a", "b", "a") gives [a, b]. The set cannot
        // be changed afterwards.
        this.types = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(types)));
    }

    /**
     * All the types the value may have.
     */
    @Override
    public Set<String> getTypeSet() {
        return types;
    }

    /**
     * @param extraFilter limits the payload classes offered, or <code>null</code> for all
     */
    public void setExtraFilter(PayloadClassEntryFilter extraFilter) {
        this.extraFilter = extraFilter;
    }

    @Override
    public VariablePayloadEditorPlugin<T> getEditorPlugin(AssetContext context) {
        // The filter is read when the editor is built; a later setExtraFilter only affects editors
        // built after it.
        return new VariablePayloadEditorPlugin<T>(context, this, extraFilter);
    }
}
