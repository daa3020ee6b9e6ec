/*
 * Base for assets that depend on a keystore asset, held in a spec parameter cloned from the shared
 * keystore spec. Subclasses open that keystore through createKeystoreInstance, which reports
 * progress only on the first quarter of the callback's range. The generated name is the name of
 * the referenced keystore asset.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.test.LisaException;

import java.security.KeyStore;

import javax.annotation.Nullable;

abstract class AbstractManagerAsset<C> extends AbstractSpecRuntimeAsset<C> {
    /**
     * Cloned per instance so that each manager holds its own keystore reference rather than
     * sharing the constant's value.
     */
    protected final SpecAsset<KeyStore> keystore = SslAssetConstants.SPEC_KEYSTORE.cloneMetaData();

    /**
     * Initializer
     * 
     * @param keystore Asset&lt;KeyStore>
     */
    public void setKeystore(Asset<? extends KeyStore> keystore) {
        this.keystore.setValue(keystore);
    }

    /**
     * Accessor
     * 
     * @return a keystore asset
     */
    public Asset<? extends KeyStore> getKeystore() {
        return keystore.getValue();
    }

    @Override public String generateName(AssetContext context) {
        return AssetUtils.getAssetName(context, keystore.getValue());
    }

    protected KeyStore createKeystoreInstance(AssetContext context, @Nullable ProgressCallback progress)
          throws LisaException {
        Asset<? extends KeyStore> keyStoreAsset = keystore.getValue();
        // The progress callback is wrapped to the 0.0 to 0.25 range, which leaves the rest of the
        // range for the subclass's own work.
        return context.getAssetRuntime()
                .openAsset(context, keyStoreAsset, ProgressUtils.wrap(progress, 0.0, 0.25));
    }

}
