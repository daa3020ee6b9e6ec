package com.obvelor.lisa.asset.ui.rules;

/**
 * The display mode for an editor group.
 */
public enum GridDisplayMode {
	/**
	 * COMPACT is also the default mode, exposed as GridDisplayRule.DEFAULT.
	 */
	COMPACT,
	EMBEDDED,
	EMBEDDED_FULLHEIGHT,
	NONE
}
