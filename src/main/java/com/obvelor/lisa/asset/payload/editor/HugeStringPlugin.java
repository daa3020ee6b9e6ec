/*
 * Edits a StringPayload in a ReallyLargeTextEditor that getComponent builds on first call and
 * clearComponent discards, so the next call builds a fresh one from the payload. While no editor
 * exists, doHasChanged reports false and doUpdatePayload leaves the payload untouched. Saving
 * writes the editor text back, with empty text stored as "".
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.editor.ReallyLargeTextEditor;
import com.obvelor.util.StrUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public final class HugeStringPlugin extends AbstractNoncompactEditorPlugin {

	private StringPayload payload;
	private ReallyLargeTextEditor editor;

	public HugeStringPlugin(AssetContext assetContext, StringPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	@Override
	public JComponent getComponent() {
		if (editor == null) {
			editor = new ReallyLargeTextEditor();
			editor.setText(payload.getString());
			// Whenever the editor fires an "enabled" property change, the new Boolean is applied
			// again through the editor's own setEnabled.
			editor.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("enabled".equals(evt.getPropertyName())) {
						Boolean enabled = (Boolean) evt.getNewValue();
						editor.setEnabled(enabled);
					}
				}
			});
		}
		
		return editor;
	}

	@Override
	protected void clearComponent() {
		editor = null;
	}

	@Override
	protected boolean doHasChanged() {
		// False until getComponent has built an editor, so an untouched plugin never reports a
		// change.
		return editor != null && StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	protected void doUpdatePayload() {
		if (editor != null) {
			String text = editor.getText();
			// Text that StrUtil.isEmpty reports as empty is stored as "" rather than passed
			// through as is.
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
