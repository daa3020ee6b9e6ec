package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.ui.AssetContextChangeListener;

/**
 * This interface defines a plugin for generating and persisting a payload.
 */
public interface PayloadEditorPlugin extends AssetContextChangeListener, PayloadViewerPlugin {

    /**
     * determine if the payload has changed
     *
     * @return true if the payload was edited
     */
    public boolean hasChanged();

    /**
     * update the payload from the editor
     */
    public void updatePayload();

    /**
     * determine if the payload editor is valid
     *
     * @return <code>null</code> if the payload is valid, otherwise the invalid message is returned
     */
    public String isEditorValid();
}
