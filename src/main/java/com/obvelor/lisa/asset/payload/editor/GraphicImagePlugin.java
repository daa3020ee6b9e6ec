/*
 * Shows a GraphicImagePayload's bytes in an image editor created lazily on first display.
 * clearComponent discards the editor so the next display reloads it from the payload, and update
 * writes the editor's image bytes back. Images are never rejected, so validation always passes.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.GraphicImagePayload;
import com.obvelor.lisa.editor.GraphicImageEditor;

import javax.swing.JComponent;

public final class GraphicImagePlugin extends AbstractNoncompactEditorPlugin {

	private GraphicImagePayload payload;
	private GraphicImageEditor editor;

	public GraphicImagePlugin(AssetContext assetContext, GraphicImagePayload payload) {
		
		super(assetContext);
		this.payload = payload;
	}


	public JComponent getComponent() {
		if (editor == null) {
			editor = new GraphicImageEditor();
			editor.setImage(payload.getBytes());
		}
		return editor;
	}


	protected void clearComponent() {
		this.editor = null;
	}


	protected boolean doHasChanged() {
		return editor != null && editor.hasChanged();
	}


	protected void doUpdatePayload() {
		if (editor != null) {
			byte[] newImage = editor.getImage();
			payload.setBytes(newImage);
		}
	}


	protected String doIsEditorValid() {
		return null;
	}
}
