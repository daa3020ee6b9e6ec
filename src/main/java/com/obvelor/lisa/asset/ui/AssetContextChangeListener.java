package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;

/**
 * Implemented by editors that must follow a change of the asset context they edit in (for
 * example when the active configuration changes).
 */
public interface AssetContextChangeListener {

    /**
     * @param newContext the asset context now in use
     */
    void assetContextChanged(AssetContext newContext);
}
