/*
 * Base Asset that holds an AssetInfo and supplies empty defaults: no editor plugin, no viewer
 * plugin, and no parameters visited. Subclasses call copyTo so that a copy gets its own AssetInfo
 * object.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * An abstract base class for the common implementation of an Asset.
 */
public abstract class AbstractAsset<C> implements Asset<C> {
    private AssetInfo info;

    public void setInfo(AssetInfo info) {
        this.info = info;
    }

    public AssetInfo getInfo() {
        return info;
    }

    protected AbstractAsset<C> copyTo(AbstractAsset<C> copy) {
        // The copy receives a new AssetInfo built from this one, so changes to the copy's info do
        // not alter the original's. A null info stays null.
        copy.setInfo(this.info == null ? null : new AssetInfo(this.info));
        return copy;
    }

    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return null;
    }

    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return null;
    }

    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // NOOP
    }
    
    @Override
    public String toString() {
        // The string form is the generated name with a null argument.
        return generateName(null);
    }
}
