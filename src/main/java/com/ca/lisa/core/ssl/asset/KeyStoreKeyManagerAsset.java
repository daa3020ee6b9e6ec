/*
 * Builds an array of JSSE key managers that offers a single key taken from a key store asset. The
 * key store, alias and key password are held as spec parameters, set through the accessors or the
 * asset editor. createInstance loads the source key store and copies the aliased key and its
 * certificate chain into a new in-memory key store. It then hands that store to the platform's
 * default KeyManagerFactory, so the managers see no other entry.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.test.LisaException;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * A key manager presenting one key (by alias) of a key store asset.
 */
@AssetClass(
    tag = KeyStoreKeyManagerAsset.TAG,
    type = "[javax.net.ssl.KeyManager",
    usages = { AssetClassUsage.SELECTABLE, AssetClassUsage.EXPERIMENTAL },
    classI18N = "Key Store Key Manager",
    descriptionI18N = "Defines a key manager using a key from a key store.",
    typeI18N = "Key Manager", categoryI18N = "SSL"
)
public class KeyStoreKeyManagerAsset extends AbstractManagerAsset<KeyManager[]> {

    public static final String TAG = "KeyStoreKeyManager";

    // The alias is a required basic parameter (the true argument) with no default value.
    private static final SpecPayload<String> SPEC_ALIAS = new SpecSimplePayload<String>(
        "Alias",
        "java.lang.String",
        "Alias",
        "Specifies the alias of the key in the Key Store.",
        Spec.CATEGORY_BASIC,
        true,
        StringPayload.class,
        null
    );

    private static final SpecPayload<String> SPEC_PASSWORD = new SpecPasswordPayload(
        "Password",
        "Password",
        "Specifies the password of the key.",
        Spec.CATEGORY_BASIC
    );

    // Each instance works on its own copies made by cloneMetaData, so values set here do not land
    // in the static specs.
    private final SpecPayload<String> alias = SPEC_ALIAS.cloneMetaData();
    private final SpecPayload<String> password = SPEC_PASSWORD.cloneMetaData();

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The keystore spec comes first, so the key store is chosen before the alias and password.
        return Arrays.asList(keystore, alias, password);
    }

    @Override
    public Asset<KeyManager[]> deepClone() {
        return copyTo(new KeyStoreKeyManagerAsset());
    }

    @Override
    public String getType() {
        // Must stay equal to the type in the @AssetClass annotation and to the type string of
        // SslAssetConstants.SPEC_KEYMANAGER.
        return "[javax.net.ssl.KeyManager";
    }

    @Override
    public String generateName(AssetContext context) {
        // For a key store asset named Server and alias tomcat this yields "Server: tomcat".
        return AssetUtils.getAssetName(context, keystore.getValue()) + ": " + alias.getValueInstance();
    }

    public void setAlias(String alias) {
        this.alias.setValueInstance(alias);
    }

    public String getAlias() {
        return alias.getValueInstance();
    }

    public void setPassword(String password) {
        this.password.setValueInstance(password);
    }

    public String getPassword() {
        return password.getValueInstance();
    }

    /**
     * Copies the aliased key (with its certificate chain) into a key store of its own, so the
     * key manager presents only that key.
     */
    @Override
    public KeyManager[] createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        KeyStore source = createKeystoreInstance(context, progress);
        String alias = this.alias.getValueInstance(context);
        String password = this.password.getValueInstance(context);
        // A missing password becomes an empty array, so a key stored without a password can still
        // be read.
        char[] pw = password == null ? new char[0] : password.toCharArray();

        if (progress != null) {
            progress.setDeterminate(0.5);
            progress.setStatus("Loading key " + alias);
        }
        try {
            Key key = source.getKey(alias, pw);
            // KeyStore.getKey returns null when no key entry has this alias, so the miss is
            // reported here rather than as a later failure.
            if (key == null) {
                throw new LisaException("No key with alias " + alias + " in the Key Store", null);
            }
            Certificate[] chain = source.getCertificateChain(alias);

            KeyStore single = KeyStore.getInstance(KeyStore.getDefaultType());
            // An empty key store must be initialised by load before setKeyEntry will accept
            // entries.
            single.load(null, null);
            // The copy is stored under the same password, so the factory below can recover it with
            // pw.
            single.setKeyEntry(alias, key, pw, chain);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(single, pw);
            return kmf.getKeyManagers();
        } catch (GeneralSecurityException e) {
            throw new LisaException("Error loading key " + alias + " from the Key Store: " + e.getMessage(), e);
        } catch (java.io.IOException e) {
            throw new LisaException("Error creating the key manager for " + alias + ": " + e.getMessage(), e);
        }
    }
}
