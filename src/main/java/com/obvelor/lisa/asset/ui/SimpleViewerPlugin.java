/*
 * Editor plugin that only displays fixed text in a read-only, transparent text field with an
 * optional tooltip. It reports false from hasChanged, returns null from isEditorValid, and ignores
 * context changes and payload updates.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class SimpleViewerPlugin implements PayloadEditorPlugin {

	private final String text;
	private final String tooltip;
	/**
	 * Built on the first getComponent call and returned on every later call, whatever compact is.
	 */
	private JComponent component;
	
	public SimpleViewerPlugin(String text) {
		this(text, null);
	}
	
	public SimpleViewerPlugin(String text, String tooltip) {
		this.text = text;
		this.tooltip = tooltip;
	}
	
	@Override
	public void assetContextChanged(AssetContext newContext) {
		// empty
	}

	@Override
	public JComponent getComponent(boolean compact) {
		if (component == null) {
			JTextField label = new JTextField(text);
			label.setEditable(false);
			label.setOpaque(false);
			label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// The tooltip is applied only when one was given; the one-argument constructor passes
			// null.
			if (tooltip != null) AssetEditorUtils.setToolTip(label, tooltip);
			component = label;
		}
		return component;
	}

	@Override
	public boolean hasChanged() {
		return false;
	}

	@Override
	public String isEditorValid() {
		return null;
	}

	@Override
	public void updatePayload() {
		// empty
	}

}
