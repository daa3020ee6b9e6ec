/*
 * Builds a javax.net.ssl.SSLContext as a configurable asset from protocol, provider, trust
 * manager, key manager, hostname-verification and secure-random parameters. The constructor gives
 * each instance its own parameter fields from static specs, and createSpecParameterList hands all
 * six to the base class. At runtime createInstance picks how to obtain the context from protocol
 * and provider. It then opens the key manager, trust manager and secure random child assets
 * through the asset runtime, and calls init only if at least one of them is present. autoConfigure
 * fills the two managers from a positional list, and generateName builds a label from whichever of
 * provider and managers are set.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The AutoConfigurableAssetClass parameter types list a trust manager array and then a key manager
 * array, and that order is the positional order autoConfigure reads from its list.
 */
@AssetClass(
    tag = SslContextAsset.TAG,
    type = "javax.net.ssl.SSLContext",
    usages = { AssetClassUsage.SELECTABLE, AssetClassUsage.EXPERIMENTAL },
    classI18N = "SSL Context",
    descriptionI18N = "Defines a context for making SSL Connections",
    typeI18N = "SSL Context", categoryI18N = "SSL"
)
@AutoConfigurableAssetClass(parameterTypes = { "[javax.net.ssl.TrustManager", "[javax.net.ssl.KeyManager" })
public class SslContextAsset extends AbstractSpecRuntimeAsset<SSLContext> implements AutoConfigurableAsset<SSLContext> {
    // Referenced by the AssetClass annotation as this asset's tag, so it has to be a compile-time
    // constant.
    public static final String TAG = "SslContext";

    // A null protocol, the value of the Default enum entry, sends createInstance to its
    // default-context branch, and a null provider lets the JCA choose any installed provider.
    private final SpecPayload<String> protocol;
    private final SpecPayload<String> provider;
    // These hold child assets rather than finished objects; createInstance opens them through the
    // asset runtime, and each stays null when not configured.
    private final SpecAsset<TrustManager[]> trustManager;
    private final SpecAsset<KeyManager[]> keyManager;
    private final SpecPayload<Boolean> verifyHostname;
    private final SpecAsset<SecureRandom> secureRandom;


    // The static SPEC_ fields used here are declared at the end of the class, but static
    // initialization finishes before any constructor runs, so they are already set.
    public SslContextAsset() {
        protocol = SPEC_PROTOCOL.cloneMetaData();
        provider = SslAssetConstants.SPEC_PROVIDER.cloneMetaData();
        trustManager = SslAssetConstants.SPEC_TRUSTMANAGER.cloneMetaData();
        keyManager = SslAssetConstants.SPEC_KEYMANAGER.cloneMetaData();
        verifyHostname = SPEC_VERIFYHOSTNAME.cloneMetaData();

        secureRandom = SPEC_SECURERANDOM.cloneMetaData();
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Lists every parameter field, including secureRandom, which has no public setter here and
        // can only be set through the spec parameter machinery.
        return Arrays.asList(protocol, provider, trustManager, keyManager, verifyHostname, secureRandom);
    }

    public void setTrustManager(final Asset<? extends TrustManager[]> trustManager) {
        this.trustManager.setValue(trustManager);
    }

    public Asset<? extends TrustManager[]> getTrustManager() {
        return trustManager.getValue();
    }

    public void setKeyManager(final Asset<? extends KeyManager[]> keyManager) {
        this.keyManager.setValue(keyManager);
    }

    public Asset<? extends KeyManager[]> getKeyManager() {
        return keyManager.getValue();
    }


    // Reads and writes the flag through the verifyHostname parameter's value instance; the method
    // names keep their spelling as declared.
    public void setVerifyHostnme(final boolean verifyHostname) {
        this.verifyHostname.setValueInstance(verifyHostname);
    }

    public boolean isVerifyHostnme() {
        return verifyHostname.getValueInstance();
    }

    @Override
    public String getType() {
        return "javax.net.ssl.SSLContext";
    }

    @Override
    public Asset<SSLContext> deepClone() {
        // copyTo from the base class fills a freshly constructed instance, which starts with its
        // own parameter fields.
        return copyTo(new SslContextAsset());
    }

    // Tests six cases in order: provider with both managers, both managers alone, provider with
    // one manager, one manager alone, provider alone, and nothing. In the single-manager cases the
    // trust manager's name wins. For example, provider P with only a key manager named K gives
    // "SSLContext (P): K". The provider is read without the asset context here, unlike in
    // createInstance.
    @Override
    public String generateName(final AssetContext assetContext) {
        final String provider = this.provider.getValueInstance();
        final Asset<?> keyMgr = keyManager.getValue();
        final Asset<?> trustMgr = trustManager.getValue();

        if (provider != null && trustMgr != null && keyMgr != null) {
            return "SSLContext (" + provider + "): " + AssetUtils.getAssetName(assetContext, trustMgr) + ", " + AssetUtils.getAssetName(assetContext, keyMgr);
        } else if (provider == null && trustMgr != null && keyMgr != null) {
            return "SSLContext: " + AssetUtils.getAssetName(assetContext, trustMgr) + ", " + AssetUtils.getAssetName(assetContext, keyMgr);
        } else if (provider != null && (trustMgr != null || keyMgr != null)) {
            return "SSLContext (" + provider + "): " + (trustMgr != null ? AssetUtils.getAssetName(assetContext, trustMgr) : AssetUtils.getAssetName(assetContext, keyMgr));
        } else if (provider == null && (trustMgr != null || keyMgr != null)) {
            return "SSLContext: " +(trustMgr != null ? AssetUtils.getAssetName(assetContext, trustMgr) : AssetUtils.getAssetName(assetContext, keyMgr));
        } else if (provider != null) {
            return "SSLContext (" + provider + ")";
        } else {
            return "SSLContext";
        }
    }

    @Override
    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.GLOBAL;
    }

    // Progress comes in two halves: creating the context reports status on the caller's callback,
    // and everything after that reports through rpc, mapped onto 0.5 to 1 of the caller's range.
    @Override
    public SSLContext createInstance(final AssetContext assetContext,
                                     @Nullable final ProgressCallback progressCallback) throws LisaException {
        final String protocol = this.protocol.getValueInstance(assetContext);
        final String provider = this.provider.getValueInstance(assetContext);
        final SSLContext context;

        if (protocol == null) {
            if (progressCallback != null) {
                progressCallback.setStatus("Creating default SSL Context");
            }
            try {
                // This checks the same three children that decide later whether init is called.
                // SSLContext.getDefault, the platform's already initialized context, is therefore
                // used only when init will be skipped. Any child present gets a fresh "TLS"
                // context instead.
                context = this.keyManager.getValue() != null || this.trustManager.getValue() != null || this.secureRandom.getValue() != null
                    ? SSLContext.getInstance("TLS") : SSLContext.getDefault();
            } catch (final NoSuchAlgorithmException e) {
                throw new LisaException("Error creating a default SSL Context: " + e.getMessage(), e);
            }
        } else {
            if (provider == null) {
                if (progressCallback != null) {
                    progressCallback.setStatus("Creating SSL Context with protocol: " + protocol);
                }
                try {
                    // Without a provider the JCA returns the context from the first installed
                    // provider that supports the protocol name.
                    context = SSLContext.getInstance(protocol);
                } catch (final NoSuchAlgorithmException e) {
                    throw new LisaException("Error creating an SSL Context with the protocol \"" + protocol + "\": " + e.getMessage(), e);
                }
            } else {
                if (progressCallback != null) {
                    progressCallback.setStatus("Creating SSL Context with protocol " + protocol + " and provider " + provider);
                }
                try {
                    // A provider name that is not installed raises NoSuchProviderException, which
                    // is reported separately from an unsupported protocol.
                    context = SSLContext.getInstance(protocol, provider);
                } catch (final NoSuchAlgorithmException e) {
                    throw new LisaException("Error creating an SSL Context with the protocol \"" + protocol + "\": " + e.getMessage(), e);
                } catch (final NoSuchProviderException e) {
                    throw new LisaException("Error creating an SSL Context with the provider \"" + provider + "\": " + e.getMessage(), e);
                }
            }
        }

        // A null caller callback keeps rpc null, and the status calls below are guarded on that.
        final ProgressCallback rpc = progressCallback == null ? null : ProgressUtils.wrap(progressCallback, 0.5, 1);

        final Asset<? extends KeyManager[]> keyManagerAsset = this.keyManager.getValue();
        // Each child gets a quarter of rpc's range: key managers 0 to 0.25, trust managers 0.25 to
        // 0.5, secure random 0.5 to 0.75, leaving 0.75 to 1 for init.
        final KeyManager[] keyManagers = keyManagerAsset != null ? assetContext.getAssetRuntime().openAsset(assetContext, keyManagerAsset, ProgressUtils.wrap(rpc, 0, 0.25)) : null;

        final Asset<? extends TrustManager[]> trustMgrAsset = this.trustManager.getValue();
        final TrustManager[] trustManagers = trustMgrAsset != null ? assetContext.getAssetRuntime().openAsset(assetContext, trustMgrAsset, ProgressUtils.wrap(rpc, 0.25, 0.5)) : null;

        final Asset<? extends SecureRandom> secureRandomAsset = this.secureRandom.getValue();
        final SecureRandom secureRandom = secureRandomAsset != null ? assetContext.getAssetRuntime().openAsset(assetContext, secureRandomAsset, ProgressUtils.wrap(rpc, 0.5, 0.75)) : null;

        // When none of the three is present, init is not called and the context is returned
        // exactly as obtained above.
        if (keyManagers != null || trustManagers != null || secureRandom != null) {
            if (rpc != null) {
                rpc.setDeterminate(0.75);
                rpc.setStatus("Initializing SSL Context");
            }

            try {
                // Any null argument lets init fall back to the installed default for that part, so
                // a trust manager alone still gets the default key managers and random source.
                context.init(keyManagers, trustManagers, secureRandom);
            } catch (final KeyManagementException e) {
                throw new LisaException("Error initializing SSL Context: " + e.getMessage(), e);
            }
        }

        return context;
    }

    @Override
    public boolean autoConfigure(final AssetContext assetContext,
                                 final List<Asset<?>> assetParameters) throws LisaException {
        // The list must hold at least one entry. The casts are unchecked because of generic
        // erasure, so a wrongly typed asset is not caught here, only where its value is later used
        // as an array.
        setTrustManager((Asset<? extends TrustManager[]>) assetParameters.get(0));
        // parameters follow the order of parameterTypes: trust manager, then key manager
        if (assetParameters.size() > 1) {
            setKeyManager((Asset<? extends KeyManager[]>) assetParameters.get(1));
        }
        // Always reports success once the trust manager is set.
        return true;
    }


    // Every entry except Default has as its value the standard algorithm name passed unchanged to
    // SSLContext.getInstance; Default carries null.
    private static final SpecEnumPayload.StringSpec SPEC_PROTOCOL = new SpecEnumPayload.StringSpec(
        "Protocol",
        "Protocol",
        "Specifies the standard name of the security protocol to use",
        Spec.CATEGORY_ADVANCED,
        Arrays.asList(
            new FieldValueSpecImpl<String>("Default", "Selects the default SSL protocol", null),
            new FieldValueSpecImpl<String>("SSL", "Supports some version of SSL; may support other versions", "SSL"),
            new FieldValueSpecImpl<String>("SSLv2", "Supports SSL version 2 or later; may support other versions", "SSLv2"),
            new FieldValueSpecImpl<String>("SSLv3", "Supports SSL version 3; may support other versions", "SSLv3"),
            new FieldValueSpecImpl<String>("TLS", "Supports some version of TLS; may support other versions", "TLS"),
            new FieldValueSpecImpl<String>("TLSv1", "Supports RFC 2246: TLS version 1.0 ; may support other versions", "TLSv1"),
            new FieldValueSpecImpl<String>("TLSv1.1", "Supports RFC 4346: TLS version 1.1 ; may support other versions", "TLSv1.1"),
            new FieldValueSpecImpl<String>("TLSv1.2", "Supports RFC 5246: TLS version 1.2 ; may support other versions", "TLSv1.2")
        )
    );


    // When left unset, secureRandom reaches init as null, so the default random source is used.
    private static final SpecAsset<SecureRandom> SPEC_SECURERANDOM = new SpecAsset<SecureRandom>(
        "SecureRandom",
        "Secure Random",
        "Specifies a secure random number generator.  If left blank then the default random number generator will be used.",
        Spec.CATEGORY_ADVANCED,
        false,
        "java.security.SecureRandom");

    // Backs the verifyHostname field read and written by setVerifyHostnme and isVerifyHostnme.
    private static final SpecPayload<Boolean> SPEC_VERIFYHOSTNAME = new SpecSimplePayload.BooleanSpec(
        "VerifyHostname",
        "Verify Hostname",
        "Specifies whether to enable strict hostname checking against the SSL certificate presented by the server",
        Spec.CATEGORY_ADVANCED
    );
}
