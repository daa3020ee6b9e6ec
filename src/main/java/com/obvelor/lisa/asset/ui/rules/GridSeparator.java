/*
 * Pairs a separator type with an optional editor plugin, and prints as the type's name.
 * GridSeparatorRule keeps one shared instance for each of NONE, LINE, TITLE_BAR and HIDE, all
 * built with a null plugin.
 */
package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

/**
 * A separator before a particular property in the grid editor.
 */
public class GridSeparator {
	
	private final GridSeparatorType type;
	private final PayloadEditorPlugin customPlugin;
	
	//--------------------------------------------------------------------------------------------
	
	public GridSeparator(GridSeparatorType type) {
		// The one-argument form leaves customPlugin null.
		this(type, null);
		return;
	}
	
	public GridSeparator(GridSeparatorType type, PayloadEditorPlugin customPlugin) {
		this.type = type;
		this.customPlugin = customPlugin;
		return;
	}
	
	//--------------------------------------------------------------------------------------------
	
	public GridSeparatorType getType() {
		return type;
	}
	
	public PayloadEditorPlugin getCustomPlugin() {
		return customPlugin;
	}
	
	//--------------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		// Uses only the type, so two separators with different plugins print the same.
		return type.toString();
	}

}
