/*
 * Edits a PasswordStringPayload in a JPasswordField created eagerly and seeded with the payload's
 * string. hasChanged compares the field's text with the stored string, and updatePayload writes
 * the text back, storing null when it is empty.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.PasswordStringPayload;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;
import javax.swing.JPasswordField;

public final class PasswordPlugin extends AbstractEditorPlugin {

	private PasswordStringPayload payload;
	private JPasswordField editor;

	public PasswordPlugin(AssetContext assetContext, PasswordStringPayload payload) {
		super(assetContext);
		this.payload = payload;
		editor = new JPasswordField();
		editor.setEditable(true);
		editor.setText(payload.getString());
		// Puts the caret at the start of the seeded text.
		editor.setCaretPosition(0);
	}

	@Override
	public JComponent getComponent() {
		return editor;
	}

	@Override
	public boolean hasChanged() {
		return StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	public void updatePayload() {
		String text = editor == null ? null : editor.getText();
		// Empty or missing text clears the stored string to null instead of saving "".
		if (StrUtil.isEmpty(text))
			text = null;
		payload.setString(text);
	}

}
