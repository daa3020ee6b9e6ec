/*
 * Edits a JSONPayload's string in a JSONEditor that getComponent builds lazily and clearComponent
 * drops. Change checks and payload updates apply only while an editor exists. Empty text is saved
 * as "".
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;

public final class JSONPlugin extends AbstractNoncompactEditorPlugin {

	private JSONPayload payload;
	private JSONEditor editor;

	public JSONPlugin(AssetContext assetContext, JSONPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	@Override
	public JComponent getComponent() {
		if (editor == null) {
			editor = new JSONEditor();
			// The editor is seeded once from the payload. Later calls return the same instance
			// until clearComponent resets it.
			editor.setText(payload.getString());
		}
		
		return editor;
	}

	@Override
	protected void clearComponent() {
		editor = null;
	}

	@Override
	protected boolean doHasChanged() {
		return editor != null && StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	protected void doUpdatePayload() {
		if (editor != null) {
			String text = editor.getText();
			// Empty editor text is normalised to "" before it is stored.
			if (StrUtil.isEmpty(text))
				text = "";
			payload.setString(text);
		}
	}

	@Override
	protected String doIsEditorValid() {
		return null;
	}

}
