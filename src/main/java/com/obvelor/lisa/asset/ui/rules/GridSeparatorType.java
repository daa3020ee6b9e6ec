/*
 * Kinds of separator a GridSeparator carries, returned by its getType.
 */
package com.obvelor.lisa.asset.ui.rules;

public enum GridSeparatorType {
    LINE,
    TITLE_BAR,
    NONE,
    HIDE,
    CUSTOM
}
