/*
 * Ordered runtime scopes from NONE up to GLOBAL, each carrying a localized display name that
 * toString returns. There is also an enum spec that offers them in a combo box. maximum and
 * minimum compare by declaration order, so reordering the constants changes their results and the
 * MINUMUM and MAXIMUM aliases.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.EnumPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;

import java.util.Arrays;

/**
 * Runtime Scope
 */
public enum RuntimeScope {

    /**
     * Declaration order is the ordering used by compareTo: NONE is lowest and GLOBAL highest.
     * Display names are looked up once, when the class initializes.
     */
    NONE   (ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0]))
    , STEP   (ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.0", new String[0]))
    , MODEL  (ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.1", new String[0]))
    , STAGED (ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.2", new String[0]))
    , GLOBAL (ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.3", new String[0]))
    ;

    /**
     * These aliases name the ends of the declaration order and must follow it if constants are
     * added.
     */
    public static final RuntimeScope MINUMUM = NONE;
    public static final RuntimeScope MAXIMUM = GLOBAL;

    // ================================================================
    //
    // SPEC
    //
    // ================================================================

    public static final SpecPayload<RuntimeScope> SPEC = new SpecEnumPayload.EnumSpec<>(
        "RuntimeScope", ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.4", new String[0]),
        ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.5", new String[0]), Spec.CATEGORY_ADVANCED, RuntimeScope.class,
        Arrays.asList(
            new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.0", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.6", new String[0]), RuntimeScope.STEP)
            , new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.1", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.7", new String[0]), RuntimeScope.MODEL)
            , new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.2", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.8", new String[0]), RuntimeScope.STAGED)
            , new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.3", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.9", new String[0]), RuntimeScope.GLOBAL)
            , new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.11", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.10", new String[0]), RuntimeScope.NONE)
        ), null, EnumPlugin.DisplayType.COMBO);

    private final String displayName;

    RuntimeScope(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the localized name, not the constant name, so valueOf(toString()) does not
     * round-trip.
     */
    @Override
    public String toString() {
        return displayName;
    }

    /**
     * Example: maximum(STEP, MODEL) gives MODEL, because MODEL comes later. Equal scopes return b,
     * and a null argument throws NullPointerException.
     */
    public static RuntimeScope maximum(RuntimeScope a, RuntimeScope b) {
        return a.compareTo(b) > 0 ? a : b;
    }

    /**
     * Example: minimum(STAGED, MODEL) gives MODEL. Equal scopes return b, and a null argument
     * throws NullPointerException.
     */
    public static RuntimeScope minimum(RuntimeScope a, RuntimeScope b) {
        return a.compareTo(b) < 0 ? a : b;
    }

}
