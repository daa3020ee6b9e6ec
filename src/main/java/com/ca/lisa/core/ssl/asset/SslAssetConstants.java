/*
 * Holds the parameter specs shared by the SSL assets: a security provider name, a key store, a
 * trust manager and a key manager. Only the provider is an advanced, free-text parameter; the
 * other three refer to assets by type string.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;

import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Parameter specs shared by the SSL assets. Each asset clones the ones it uses
 * (cloneMetaData), so the constants themselves never hold values.
 */
final class SslAssetConstants {

    /**
     * Only static specs live here, so no instance is needed.
     */
    private SslAssetConstants() {
    }

    /**
     * Not required, so an empty value is allowed.
     */
    static final SpecPayload<String> SPEC_PROVIDER = new SpecSimplePayload<String>(
        "Provider",
        "java.lang.String",
        "Provider",
        "Specifies the name of the security provider to use. If not specified then the first provider supporting the type will be used.",
        Spec.CATEGORY_ADVANCED,
        false,
        StringPayload.class,
        null
    );

    /**
     * Required, unlike the trust and key manager specs.
     */
    static final SpecAsset<KeyStore> SPEC_KEYSTORE = new SpecAsset<KeyStore>(
        "KeyStore",
        "Key Store",
        "Specifies the Key Store to use.",
        Spec.CATEGORY_BASIC,
        true,
        "java.security.KeyStore");

    static final SpecAsset<TrustManager[]> SPEC_TRUSTMANAGER = new SpecAsset<TrustManager[]>(
        "TrustManager",
        "Trust Manager",
        "Specifies the trust manager deciding which remote certificates are trusted. If left blank then the default trust managers will be used.",
        Spec.CATEGORY_BASIC,
        false,
        "[javax.net.ssl.TrustManager");

    /**
     * The type string matches the one KeyStoreKeyManagerAsset reports from getType.
     */
    static final SpecAsset<KeyManager[]> SPEC_KEYMANAGER = new SpecAsset<KeyManager[]>(
        "KeyManager",
        "Key Manager",
        "Specifies the key manager choosing the local key presented to the remote side. If left blank then no key is presented.",
        Spec.CATEGORY_BASIC,
        false,
        "[javax.net.ssl.KeyManager");
}
