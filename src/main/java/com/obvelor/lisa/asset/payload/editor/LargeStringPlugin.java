/*
 * Edits a StringPayload in an 8-row, 40-column JTextArea inside a JScrollPane. getComponent builds
 * both on first call and clearComponent drops both. The text area's enabled state drives whether
 * it can be edited. Empty text is saved as "", and nothing is written while no editor exists.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class LargeStringPlugin extends AbstractNoncompactEditorPlugin {

	private StringPayload payload;
	private JTextArea editor;
	private JScrollPane scrollPane;

	public LargeStringPlugin(AssetContext assetContext, StringPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	@Override
	public JComponent getComponent() {
		// The scroll pane is the laziness guard. Editor and scroll pane are always created
		// together, so one check covers both.
		if (scrollPane == null) {
			editor = new JTextArea(8, 40);
			editor.setText(payload.getString());
			// Putting the caret at offset 0 makes a long text open scrolled to its start rather
			// than its end.
			editor.getCaret().setDot(0);
			editor.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("enabled".equals(evt.getPropertyName())) {
						Boolean enabled = (Boolean) evt.getNewValue();
						// Ties editability to the enabled flag, so disabling the area also makes
						// it read-only.
						editor.setEditable(enabled);

					}
				}
			});
			
			scrollPane = new JScrollPane(editor);
		}
		return scrollPane;
	}

	@Override
	protected void clearComponent() {
		// Both references are cleared together so that the next getComponent call rebuilds the
		// pair, keeping the guard on scrollPane consistent.
		editor = null;
		scrollPane = null;
	}

	@Override
	protected boolean doHasChanged() {
		return editor != null && StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	protected void doUpdatePayload() {
		if (editor != null) {
			String text = editor.getText();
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
