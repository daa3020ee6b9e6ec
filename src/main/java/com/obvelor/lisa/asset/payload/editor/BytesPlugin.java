/*
 * Wraps a byte-array editor around a BytesPayload. The editor is built lazily with the payload's
 * bytes and charset, and both are written back on update. clearComponent drops the editor, so the
 * next display rebuilds it from the payload.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.lisa.editor.ByteArrayEditor;

import javax.swing.JComponent;

public final class BytesPlugin extends AbstractNoncompactEditorPlugin {

    private BytesPayload payload;
    private ByteArrayEditor editor;

    public BytesPlugin(AssetContext assetContext, BytesPayload payload, boolean readOnly) {
        super(assetContext);
        this.payload = payload;
    }

    public JComponent getComponent() {
        if (editor == null) {
            editor = new ByteArrayEditor();
            editor.setBody(payload.getBytes());
            editor.setCharset(payload.getCharset());
            // isReadOnly comes from the superclass state; otherwise the editor keeps its default
            // editability.
            if (isReadOnly()) {
                editor.setEditable(false);
            }
        }
        return editor;
    }

    protected void clearComponent() {
        editor = null;
    }

    protected boolean doHasChanged() {
        return editor != null && editor.hasChanged();
    }

    protected void doUpdatePayload() {
        if (editor != null) {
            payload.setBytes(editor.getBody());
            payload.setCharset(editor.getCharset());
        }
    }

    protected String doIsEditorValid() {
        // Byte content is never rejected, so this editor always reports valid.
        return null;
    }
}
