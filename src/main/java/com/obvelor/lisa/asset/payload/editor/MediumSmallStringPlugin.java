/*
 * Edits a StringPayload in a 3-row, 25-column LisaTextArea that is built eagerly. A readOnly flag
 * makes it non-editable. Any document insert, remove or attribute change calls fireChange once
 * registerFireChange has run. The area's scroll pane is what gets shown, and updatePayload saves
 * empty text as "".
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaTextArea;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class MediumSmallStringPlugin extends AbstractEditorPluginState {

	private StringPayload payload;
	private LisaTextArea editor;

	public MediumSmallStringPlugin(AssetContext assetContext, StringPayload payload, boolean readOnly) {
		super(assetContext);
		this.payload = payload;
		editor = new LisaTextArea(3, 25);
		// Read-only mode only blocks editing. The payload text is still loaded and displayed.
		editor.setEditable(!readOnly);
		editor.setText(payload.getString());
		// Puts the caret at the start so the view opens at the top of the text.
		editor.setCaretPosition(0);
	}

	@Override
	public Object getValue() {
		return editor.getText();
	}

	@Override
	protected void registerFireChange() {
		// All three document callbacks fire a change, so typing, deleting and attribute edits all
		// mark the plugin as changed.
		editor.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				fireChange();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				fireChange();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				fireChange();
			}
		});
	}

	@Override
	public JComponent getComponent() {
		return editor.getScrollPane();
	}

	@Override
	public boolean hasChanged() {
		return StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	public void updatePayload() {
		// A null editor is treated like empty text and ends up stored as "".
		String text = editor == null ? null : editor.getText();
		if (StrUtil.isEmpty(text))
			text = "";
		payload.setString(text);
	}

}
