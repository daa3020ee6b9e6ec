package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;

/**
 * Interface for an asset class
 */
public interface Asset<C> extends TypeModel<C,Asset<C>> {

    /**
     * Set the asset info
     *
     * @param info the new asset info
     */
    void setInfo( AssetInfo info );

    /**
     * Return the asset info
     *
     * @return the asset info
     */
    AssetInfo getInfo();

    /**
     * Return the correct editor for this request
     *
     * @param context current AssetContext
     * @return the editor
     */
    PayloadEditorPlugin getEditorPlugin(AssetContext context);

    /**
     * Return the correct viewer for this response
     *
     * @param context current AssetContext
     * @return the viewer
     */
    PayloadViewerPlugin getViewerPlugin(AssetContext context);

    /**
     * Generate a default name for this request
     * @param context current AssetContext
     * @return a default name for this request
     */
    String generateName( AssetContext context );
    
    /** should implement equals and hashCode */
    @Override
    boolean equals(Object obj);
    /**
     * Declaring these here doesn't force implementing classes to override them, since Object
     * already supplies both. Assets that are equal must return equal hash codes.
     */
    @Override
    int hashCode();
}
