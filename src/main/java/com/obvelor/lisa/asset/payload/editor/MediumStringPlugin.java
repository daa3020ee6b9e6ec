/*
 * Edits a StringPayload in a NetBeansEditorPanel whose syntax type is read once, per class, from a
 * system property. The panel is created lazily in getComponent and dropped by clearComponent, and
 * its editability follows its enabled state. Unlike the sibling string plugins, doUpdatePayload
 * stores empty text as null, not "".
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

public final class MediumStringPlugin extends AbstractNoncompactEditorPlugin {

	@NonNls
	private static final String defaultEditorType = System.getProperty("lisa.editor.default.string.format", "xml").toUpperCase();
	private static final EditorType DEFAULT_EDITOR_TYPE;

	static {
		EditorType type;
		try {
			// Any name with no matching EditorType constant throws IllegalArgumentException and
			// falls back to PLAIN instead of failing class loading.
			type = EditorType.valueOf(defaultEditorType);
		} catch (IllegalArgumentException iae) {
			type = EditorType.PLAIN;
		}
		DEFAULT_EDITOR_TYPE = type;
	}

	private StringPayload payload;
	private NetBeansEditorPanel editor;

	public MediumStringPlugin(AssetContext assetContext, StringPayload payload) {
		super(assetContext);
		this.payload = payload;
	}

	@Override
	public JComponent getComponent() {
		if (editor == null) {
			editor = new NetBeansEditorPanel(DEFAULT_EDITOR_TYPE);
			editor.setEditable(true);
			editor.setText(payload.getString());
			editor.setCaretPosition(0);
			
			editor.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("enabled".equals(evt.getPropertyName())) {
						Boolean enabled = (Boolean) evt.getNewValue();
						// Disabling the panel also makes it read-only, and re-enabling restores
						// editing.
						editor.setEditable(enabled);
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
		return editor != null && StringPlugin.areDifferent(payload.getString(), editor.getText());
	}

	@Override
	protected void doUpdatePayload() {
		if (editor != null) {
			String text = editor.getText();
			if (StrUtil.isEmpty(text))
				text = null;
			payload.setString(text);
		}
	}

	@Override
	protected String doIsEditorValid() {
		return null;
	}

}
