/*
 * Describes a keystore file through type, provider, file name and password spec parameters, and
 * builds a loaded java.security.KeyStore from them. createInstance chooses how to create the
 * KeyStore from which of type and provider are set, then loads the file with the password.
 * Progress is marked at 0.25 before the file is opened and at 0.5 before loading. runDiscovery
 * saves a KeyStoreKeyManagerAsset for each key-entry alias, pointing back to this asset and
 * reusing its password. toSslProps and fromSslProps map the file, type and password to and from
 * the javax.net.ssl key store or trust store property names.
 */
package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DiscoveryAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecFileNamePayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPasswordPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.SimpleFileFilter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides a way for the user select a keystore file to use for encrypted network communications (SSL).
 */
@AssetClass(
        tag = KeyStoreAsset.TAG,
        type = "java.security.KeyStore",
        usages = {AssetClassUsage.SELECTABLE, AssetClassUsage.EXPERIMENTAL},
        classI18N = "Key Store File",
        descriptionI18N = "Defines a key store file for SSL connections",
        typeI18N = "Key Store",
        categoryI18N = "SSL"
)
public class KeyStoreAsset extends AbstractSpecRuntimeAsset<KeyStore> implements DiscoveryAsset<KeyStore> {
    public static final String TAG = "KeyStore";

    // The "Default" choice carries a null value, and createInstance treats a null type as a
    // request for KeyStore.getDefaultType().
    private static final SpecEnumPayload.StringSpec SPEC_TYPE = new SpecEnumPayload.StringSpec(
            "Type",
            "Type",
            "Specifies the Key Store type. If not specified then the default type and provider will be used",
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(
                    new FieldValueSpecImpl<>(
                            "Default",
                            "Selects the default Key Store type",
                            null),
                    new FieldValueSpecImpl<>(
                            "jks",
                            "The proprietary keystore implementation provided by the SUN provider.",
                            "jks"),
                    new FieldValueSpecImpl<>(
                            "pkcs12",
                            "The transfer syntax for personal identity information as defined in PKCS #12.",
                            "pkcs12"),
                    new FieldValueSpecImpl<>(
                            "jceks",
                            "The proprietary keystore implementation provided by the SunJCE provider.",
                            "jceks")));

    // The file chooser filter offers the jks and p12 extensions.
    private static final SpecPayload<String> SPEC_FILENAME = new SpecFileNamePayload(
            "FileName",
            "File Name",
            "Specifies the name of the Key Store file.",
            Spec.CATEGORY_BASIC,
            true,
            "KeyStoreAsset",
            new SimpleFileFilter(new String[]{"jks", "p12"},
                    "Common Key Store file extensions"));

    private static final SpecPayload<String> SPEC_PASSWORD = new SpecPasswordPayload(
            "Password",
            "Password",
            "Specifies the password for the Key Store.",
            Spec.CATEGORY_BASIC
    );
    // Per-instance copies of the static specs, so that values set on one asset do not leak into
    // another.
    private final SpecPayload<String> keystoreType = SPEC_TYPE.cloneMetaData();
    private final SpecPayload<String> provider = SslAssetConstants.SPEC_PROVIDER.cloneMetaData();
    private final SpecPayload<String> fileName = SPEC_FILENAME.cloneMetaData();
    private final SpecPayload<String> password = SPEC_PASSWORD.cloneMetaData();

    // Exposes the four parameters in this order: type, provider, file, password.
    @Override protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(keystoreType, provider, fileName, password);
    }

    @Override
    public String getType() {
        return "java.security.KeyStore";
    }

    @Override
    public Asset<KeyStore> deepClone() {
        // copyTo copies this asset's parameter values into the fresh instance.
        return copyTo(new KeyStoreAsset());
    }

    @Override
    public String generateName(AssetContext context) {
        return "Key Store: " + fileName;
    }

    public void setKeystoreType(String type) {
        keystoreType.setValueInstance(type);
    }

    public String getKeystoreType() {
        return keystoreType.getValueInstance();
    }

    public void setProvider(String type) {
        provider.setValueInstance(type);
    }

    public String getProvider() {
        return provider.getValueInstance();
    }
    
    public void setFileName(String type) {
        fileName.setValueInstance(type);
    }

    public String getFilename() {
        return fileName.getValueInstance();
    }
    
    public void setPassword(String type) {
        password.setValueInstance(type);
    }
    
    public String getPassword() {
        return password.getValueInstance();
    }

    @Override
    public KeyStore createInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        // These values are resolved against the context, unlike the plain getters used by the
        // property mapping methods.
        String keystoreType = this.keystoreType.getValueInstance(context);
        String provider = this.provider.getValueInstance(context);

        KeyStore keystore;
        // With no type, any provider setting is ignored and the platform default type is used.
        if (keystoreType == null) {
            if (progress != null) {
                progress.setStatus("Creating default keystore");
            }
            try {
                keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (KeyStoreException e) {
                throw new LisaException("Error creating a default keystore: " + e.getMessage(), e);
            }
        } else if (provider == null) {
            if (progress != null) {
                progress.setStatus("Creating Key Store with type: " + keystoreType);
            }
            try {
                keystore = KeyStore.getInstance(keystoreType);
            } catch (KeyStoreException e) {
                throw new LisaException(
                        "Error creating keystore with type \"" + keystoreType + "\": " + e.getMessage(), e);
            }
        } else {
            if (progress != null) {
                progress.setStatus("Creating Key Store with type " + keystoreType + " and provider " + provider);
            }
            try {
                // Both type and provider are needed here; an unknown provider name gives
                // NoSuchProviderException, reported separately from an unsupported type.
                keystore = KeyStore.getInstance(keystoreType, provider);
            } catch (KeyStoreException e) {
                throw new LisaException(
                        "Error creating a Key Store with type \"" + keystoreType + "\": " + e.getMessage(), e);
            } catch (NoSuchProviderException e) {
                throw new LisaException(
                        "Error creating a Key Store with the provider \"" + provider + "\": " + e.getMessage(), e);
            }
        }

        String fileName = this.fileName.getValueInstance(context);
        String password = this.password.getValueInstance(context);

        if (progress != null) {
            progress.setDeterminate(0.25);
            progress.setStatus("Loading Key Store " + fileName);
        }
        // Declared outside the try so that the finally block can close it; an error from close is
        // ignored, leaving any earlier exception to propagate.
        FileInputStream inputStream = null;
        try {
            // FileInputStream resolves a relative name against the process working directory.
            inputStream = new FileInputStream(fileName);
            if (progress != null) {
                progress.setDeterminate(0.5);
                progress.setStatus("Initializing Key Store");
            }
            // A missing password is passed as null rather than as an empty char array.
            keystore.load(inputStream, password == null ? null : password.toCharArray());
        } catch (FileNotFoundException e) {
            // This catch must stay before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            throw new LisaException("Key Store file not found: " + fileName, e);
        } catch (IOException e) {
            throw new LisaException("Error loading Key Store file " + fileName + ": " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new LisaException("Algorithm error loading Key Store file " + fileName + ": " + e.getMessage(), e);
        } catch (CertificateException e) {
            throw new LisaException("Certificate error loading Key Store file " + fileName + ": " + e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        return keystore;
    }

    @Override
    public void runDiscovery(AssetContext context, ProgressCallback progress, KeyStore instance) throws LisaException,
            InterruptedException {
        Enumeration<String> aliases;
        try {
            // Reads the aliases of the instance that was passed in, so the caller must supply a
            // keystore that is already loaded.
            aliases = instance.aliases();
        } catch (KeyStoreException e) {
            throw new LisaException("Error while listing aliases in keystore: " + e.getMessage(), e);
        }

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            try {
                // Only key entries become manager assets; trusted certificate entries are skipped.
                if (instance.isKeyEntry(alias)) {
                    KeyStoreKeyManagerAsset asset = new KeyStoreKeyManagerAsset();
                    // Each new asset refers back to this KeyStoreAsset and reuses its password as
                    // the key password.
                    asset.setKeystore(this);
                    asset.setAlias(alias);
                    asset.setPassword(this.getPassword());

                    // Each asset is saved as soon as it is found, so a failure on a later alias
                    // still leaves the earlier ones saved.
                    context.getAssetDatabase().saveAsset(context, asset);
                }
            } catch (KeyStoreException e) {
                throw new LisaException("Error with alias " + alias + " in keystore: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Convert this configuration to the set of corresponding system properties.
     * @param isTrustStore Boolean if using key or trust properties
     * @return Map<String, String>
     */
    public Map<String, String> toSslProps(boolean isTrustStore) {
        // The file key is always added, even when the file name is null; type and password are
        // added only when they are set, and the provider is never included.
        Map<String, String> props = new HashMap<>();
        props.put(fileProp(isTrustStore), getFilename());

        String keystoreType = getKeystoreType();
        if (keystoreType != null) {
            props.put(typeProp(isTrustStore), keystoreType);
        }
        String password = getPassword();
        if (password != null) {
            props.put(passProp(isTrustStore), password);
        }

        return props;
    }

    /**
     * Create a new KeyStoreAsset configuration from the provided props if they exist at the proper keys.
     * @param props - Map<String, String>
     * @param isTrustStore Boolean if using key or trust properties
     * @return KeyStoreAsset or null
     */
    public static KeyStoreAsset fromSslProps(Map<String, String> props, boolean isTrustStore) {
        String file = props.get(fileProp(isTrustStore));
        // The file property decides whether any configuration exists; for example, with
        // isTrustStore true and no javax.net.ssl.trustStore entry, null is returned even if a type
        // or password is present.
        if (file == null) return null;


        KeyStoreAsset asset = new KeyStoreAsset();
        asset.setFileName(file);

        String type = props.get(typeProp(isTrustStore));
        if (type != null) {
            asset.setKeystoreType(type);
        }
        String pass = props.get(passProp(isTrustStore));
        if (pass != null) {
            asset.setPassword(pass);
        }

        return asset;
    }

    // The isTrustStore flag selects between the javax.net.ssl trustStore and keyStore property
    // names, and the type and password helpers below follow the same pattern.
    private static String fileProp(boolean isTrustStore) {
        return isTrustStore ? "javax.net.ssl.trustStore" : "javax.net.ssl.keyStore";
    }

    private static String typeProp(boolean isTrustStore) {
        return isTrustStore ? "javax.net.ssl.trustStoreType" : "javax.net.ssl.keyStoreType";
    }

    private static String passProp(boolean isTrustStore) {
        return isTrustStore ? "javax.net.ssl.trustStorePassword" : "javax.net.ssl.keyStorePassword";
    }
}
