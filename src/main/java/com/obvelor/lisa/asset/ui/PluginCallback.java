package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

/**
 * Abstract interface for the callback to be used in the plugin system
 */
public interface PluginCallback {
	/**
	 * Run an editor plugin.  Errors should have been handled here and any 
	 * UI or user communication as well.  We presume the plugin is in charge at this point
	 * @param context the asset context
	 * @param plugin the plugin to execute
	 * @return true if the asset was updated, false if not
	 */
	public boolean runEditorPlugin(AssetContext context, PayloadEditorPlugin plugin);
}
