package com.obvelor.lisa.api.annotations.asset.payload;

/**
 * How a payload class may be used. PORTABLE and CONVERTIBLE are detected from the interfaces the
 * class implements, the others are declared on the {@link PayloadClass} annotation.
 */
public enum PayloadClassUsage {
    /** tried when the payload type of a value is detected */
    AUTODETECT,
    /** can be converted to other payload types */
    CONVERTIBLE,
    /** offered only when experimental features are enabled */
    EXPERIMENTAL,
    /** can be moved between environments */
    PORTABLE,
    /** offered for selection inside another payload */
    SELECT_INLINE,
    /** offered only where asked for by name */
    SELECT_SPECIFIC,
    /** offered for selection at the top level */
    SELECT_TOP,
    /** offered for selection in service images */
    SELECT_VSI
}
