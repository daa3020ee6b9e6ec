package com.obvelor.lisa.api.annotations.asset;

/**
 * How an asset class may be used. Some usages are declared on the {@link AssetClass} annotation,
 * the others are detected from the interfaces the class implements.
 */
public enum AssetClassUsage {
    /** offered for selection in the editors */
    SELECTABLE,
    /** offered only when experimental features are enabled */
    EXPERIMENTAL,
    /** never shown in the editors */
    HIDDEN,
    /** can be read from JSON */
    JSON,
    /** can be moved between environments */
    PORTABLE,
    /** yields a runtime object */
    RUNTIME,
    /** can configure itself from other assets */
    AUTOCONFIGURABLE
}
