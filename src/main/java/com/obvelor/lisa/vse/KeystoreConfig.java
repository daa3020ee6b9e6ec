/*
 * Describes one keystore held as base64 text with encrypted passwords and an optional alias, and
 * checks or exports it through java.security.KeyStore. validate and writeKeystoreBytes both decode
 * the bytes and try each SslCertInfo.KeystoreTypes value in order until one loads; passwords are
 * decrypted with AESCrypto along the way. validate records success by storing hashCode in
 * savedHash, which is serialized and restored with the other fields, so an unchanged configuration
 * is not checked again. writeKeystoreBytes copies the alias's key into a new single-entry keystore
 * on disk and records its path in localFilename, and cleanKeystoreBytes deletes that file.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the information about a keystore, stored either in a filename, in base64 bytes, or both.
 *
 */
public class KeystoreConfig implements Serializable {

    private static final Log log = LogFactory.getLog(HttpGatewayProtocolConfig.class.getName());

    @NonNls
    private static final String KEYSTORE_HASH = "hash";
    @NonNls
    private static final String KEYSTORE_FILENAME = "filename";
    @NonNls
    private static final String KEYSTORE_BYTES = "bytes";
    @NonNls
    private static final String KEYSTORE_PASSWORD = "password";
    @NonNls
    private static final String ALIAS = "alias";
    @NonNls
    private static final String ALIAS_PASSWORD = "aliasPassword";
    @NonNls
    private static final String LOCAL_FILENAME = "localFilename";

    /**
     * Hash from the last validation run that passed; initialize can also load it from JSON.
     */
    private int savedHash;
    private String filename;
    /**
     * Base64 text of the keystore; it is decoded again on every load.
     */
    private String bytes;
    /**
     * Held in the form AESCrypto.decrypt accepts; makePassword decrypts it before every KeyStore
     * call.
     */
    private String password;
    private String alias;
    private String aliasPassword;
    /**
     * Path of the single-entry keystore written by writeKeystoreBytes; it is not part of equals or
     * hashCode.
     */
    private String localKeystoreFilename;

    public KeystoreConfig() {
    }

    public int getSavedHash() {
        return savedHash;
    }

    private void setSavedHash(int val) {
        this.savedHash = val;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String val) {
        this.filename = val;
    }

    public String getBytes() {
        return bytes;
    }

    public void setBytes(String val) {
        this.bytes = val;
    }

    public String getPassword() {
        return password;
    }

    public void setKeystorePassword(String val) {
        this.password = val;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String val) {
        this.alias = val;
    }

    public String getAliasPassword() {
        return aliasPassword;
    }

    public void setAliasPassword(String val) {
        this.aliasPassword = val;
    }

    public String getLocalFilename() {
        return localKeystoreFilename;
    }

    public void setLocalFilename(String val) {
        this.localKeystoreFilename = val;
    }

    /**
     * Performs some pre-validation checks of the attributes
     * @return messages describing the problems found with the connection.
     */
    public List<VSRecordingValidationMessage> validate() {
        // Skips the check when nothing has changed since the last run that passed and returns no
        // messages; an earlier failure is checked and reported again.
        if (this.hashCode() == getSavedHash()) {
            // A new instance has savedHash 0, and with all five hashed fields null, hashCode is
            // also 0, so such an instance returns here without any check.
            return new ArrayList<>();
        }

        List<VSRecordingValidationMessage> msgs = new ArrayList<>();
        KeyStore ks;

        try {
            // The type is found by a full trial load of each candidate type. A wrong password or
            // corrupt bytes therefore surface here as "Unable to determine KeyStore type" rather
            // than as a load error.
            String type = determineKeystoreTypeFromBytes();
            if (type == null) {
                throw new KeyStoreException("Unable to determine KeyStore type");
            }
            ks = KeyStore.getInstance(type);
        } catch (KeyStoreException e) {
            msgs.add(new VSRecordingValidationMessage("ERROR", "initKeystore", e.getMessage()));
            return msgs;
        }

        try {
            // The bytes are loaded again into the chosen type with the decrypted store password.
            // Any failure, including bad base64, is reported as loadKeystore.
            try (InputStream bis = new ByteArrayInputStream(Base64.decode(this.getBytes()))) {
                ks.load(bis, makePassword(this.getPassword()));
            }
        } catch (Exception e) {
            msgs.add(new VSRecordingValidationMessage("ERROR", "loadKeystore", e.getMessage()));
            return msgs;
        }

        // With no alias, a keystore that loads is enough to pass. With an alias, the alias must
        // exist and its key must be readable with the decrypted alias password before the hash is
        // saved.
        if (getAlias() != null) {
            try {
                if (ks.containsAlias(getAlias())) {
                    ks.getKey(getAlias(), makePassword(getAliasPassword()));
                    setSavedHash(hashCode());
                    return msgs;
                } else {
                    msgs.add(new VSRecordingValidationMessage("ERROR", "loadAlias", "Alias does not exist: " + getAlias()));
                    return msgs;
                }
            } catch (Exception e) {
                msgs.add(new VSRecordingValidationMessage("ERROR", "loadAlias", e.getMessage()));
                return msgs;
            }
        }

        // Only a configuration that passes counts as validated.
        setSavedHash(hashCode());
        return msgs;
    }

    public String getPathTail(String path) {
        // Keeps the text after the last File.separator in the normalized path, or the whole
        // normalized path when there is none. With "/" as the separator, a normalized
        // "certs/server.jks" gives "server.jks".
        String s = StrUtil.normalizeFileSeparators(path);
        int i = s.lastIndexOf(File.separator);
        if (i >= 0) {
            s = s.substring(i + 1);
        }
        return s;
    }

    private char[] makePassword(String val) {
        // Returns null for null input. It also returns null, after printing the stack trace, when
        // decryption throws one of the caught exceptions. Callers hand that null straight to
        // KeyStore.
        if (val == null) {
            return null;
        }
        // decrypt here
        char[] ret;
        try {
            String decrypt = AESCrypto.decrypt(val);
            ret = new char[decrypt.length()];
            // KeyStore takes passwords as char arrays, so the decrypted text is copied into one.
            decrypt.getChars(0, decrypt.length(), ret, 0);
        } catch (BadPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | DecoderException | NoSuchPaddingException | InvalidKeyException e) {
            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    public JSONObject asJSONObject() throws JSONException {
        // Writes the saved hash and all six string fields. org.json removes a key when it is put
        // with null, so unset fields are absent, and initialize then leaves them unchanged.
        JSONObject json = new JSONObject();
        json.put(KEYSTORE_HASH, getSavedHash());
        json.put(KEYSTORE_FILENAME, getFilename());
        json.put(KEYSTORE_BYTES, getBytes());
        json.put(KEYSTORE_PASSWORD, getPassword());
        json.put(ALIAS, getAlias());
        json.put(ALIAS_PASSWORD, getAliasPassword());
        json.put(LOCAL_FILENAME, getLocalFilename());
        return json;
    }

    public void initialize(JSONObject json) throws JSONException {
        // Only keys that are present are applied. Restoring savedHash here lets validate skip a
        // configuration that had already passed before it was serialized.
        if (json == null) {
            return;
        }

        if (json.has(KEYSTORE_HASH)) {
            setSavedHash(json.optInt(KEYSTORE_HASH));
        }
        if (json.has(KEYSTORE_FILENAME)) {
            setFilename(json.optString(KEYSTORE_FILENAME));
        }
        if (json.has(KEYSTORE_BYTES)) {
            setBytes(json.optString(KEYSTORE_BYTES));
        }
        if (json.has(KEYSTORE_PASSWORD)) {
            setKeystorePassword(json.optString(KEYSTORE_PASSWORD));
        }
        if (json.has(ALIAS)) {
            setAlias(json.optString(ALIAS));
        }
        if (json.has(ALIAS_PASSWORD)) {
            setAliasPassword(json.optString(ALIAS_PASSWORD));
        }
        if (json.has(LOCAL_FILENAME)) {
            setLocalFilename(json.optString(LOCAL_FILENAME));
        }
    }

    public void cleanKeystoreBytes(File tmpDir) {
        // If the file exists, delete it
        if (getLocalFilename() != null) {
            File ksFile = new File(getLocalFilename());
            if (ksFile.exists()) {
                if (!ksFile.delete()) {
                    log.info("Unable to cleanup temporary keystore file: " + ksFile.getAbsolutePath());
                }
            }
        }
    }

    public void writeKeystoreBytes(File tmpDir) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Tries each keystore type until one loads. If none loads and filename is empty, there is
        // nothing to export and the method returns quietly; if filename is set, it throws
        // IOException.
        KeyStore masterKeyStore = createFromBytes();
        if (masterKeyStore == null) {
            if (StringUtils.isEmpty(this.filename)) {
                return;
            }
            throw new IOException("Unable to recreate KeyStore from bytes");
        }

        // Nothing is written unless the alias names a key entry; with a null alias or a
        // certificate-only alias, the file and localFilename stay untouched.
        if (getAlias() != null && masterKeyStore.isKeyEntry(getAlias())) {
            String type = masterKeyStore.getType();

            String alias = getAlias();
            char[] keystorePass = makePassword(getPassword());
            char[] aliasPass = makePassword(getAliasPassword());
            if ((getPassword() != null) && (keystorePass == null)) {
            }
            if ((getAliasPassword() != null) && (aliasPass == null)) {
            }
            KeyStore tmpKeyStore = KeyStore.getInstance(type);
            // The new keystore has the same type as the loaded one; loading a null stream starts
            // it empty.
            tmpKeyStore.load(null, keystorePass);

            Key key = masterKeyStore.getKey(alias, aliasPass);
            Certificate[] certChain = masterKeyStore.getCertificateChain(alias);
            // The key is re-protected with the store password rather than the alias password, so
            // the written file opens both the store and its single entry with one password.
            tmpKeyStore.setKeyEntry(alias, key, keystorePass, certChain);

            String fn = getLocalFilename();
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
            }

            File outFile;
            // Without a localFilename, a new file is created in tmpDir, named from the lower-cased
            // alias and type. For example, alias "Server" and type "JKS" give "server-", then
            // random characters, then ".jks". With a localFilename, that path is overwritten.
            if (fn == null) {
                String prefix = alias.toLowerCase() + "-";
                String suffix = "." + type.toLowerCase();
                outFile = File.createTempFile(prefix, suffix, tmpDir);
            } else {
                outFile = new File(fn);
            }

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                tmpKeyStore.store(fos, keystorePass);
                // The canonical path is recorded only after store succeeds, so later calls and
                // cleanKeystoreBytes target the same file.
                setLocalFilename(outFile.getCanonicalPath());
            }
        }
    }

    private String determineKeystoreTypeFromBytes() {
        // Returns the first type, in SslCertInfo.KeystoreTypes declaration order, whose trial load
        // succeeds, or null when every type throws. The loaded keystore is discarded.
        SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        for (SslCertInfo.KeystoreTypes t : types) {
            try {
                if (createFromBytes(t.getValue()) != null) {
                    return t.getValue();
                }
            } catch (Exception e) {
                // Ignore and try next
            }
        }
        return null;
    }

    private KeyStore createFromBytes() {
        // Same search as determineKeystoreTypeFromBytes, but it returns the loaded keystore
        // itself, or null.
        SslCertInfo.KeystoreTypes[] types = SslCertInfo.KeystoreTypes.values();
        for (SslCertInfo.KeystoreTypes t : types) {
            try {
                KeyStore ks = createFromBytes(t.getValue());
                if (ks != null) {
                    return ks;
                }
            } catch (Exception e) {
                // Ignore and try next
            }
        }
        return null;
    }

    private KeyStore createFromBytes(String keyStoreType)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException,
            BadPaddingException, DecoderException {
        // Decodes the bytes and loads them as the given type with the decrypted store password; it
        // either returns a loaded keystore or throws, and never returns null.
        KeyStore k = KeyStore.getInstance(keyStoreType);
        InputStream bis = new ByteArrayInputStream(Base64.decode(getBytes()));
        k.load(bis, makePassword(getPassword()));
        return k;
    }

    public JSONObject toJSONObject() throws JSONException {
        // Writes the same seven keys as asJSONObject, and the same removal of null-valued keys
        // applies.
        JSONObject json = new JSONObject();
        json.put(KEYSTORE_HASH, getSavedHash());
        json.put(KEYSTORE_FILENAME, getFilename());
        json.put(KEYSTORE_PASSWORD, getPassword());
        json.put(KEYSTORE_BYTES, getBytes());

        json.put(ALIAS, getAlias());
        json.put(ALIAS_PASSWORD, getAliasPassword());
        json.put(LOCAL_FILENAME, getLocalFilename());
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the five hashed fields. savedHash and localFilename are ignored, so a copy that
        // has been validated or exported still equals one that has not.
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        KeystoreConfig that = (KeystoreConfig) o;

        if (alias != null ? !alias.equals(that.alias) : that.alias != null) {
            return false;
        }
        if (aliasPassword != null ? !aliasPassword.equals(that.aliasPassword) : that.aliasPassword != null) {
            return false;
        }
        if (bytes != null ? !bytes.equals(that.bytes) : that.bytes != null) {
            return false;
        }
        if (filename != null ? !filename.equals(that.filename) : that.filename != null) {
            return false;
        }
        return password != null ? password.equals(that.password) : that.password == null;
    }

    @Override
    public int hashCode() {
        // This value is also the fingerprint stored in savedHash, so changing which fields are
        // hashed changes which configurations validate treats as already checked.
        int result = filename != null ? filename.hashCode() : 0;
        result = 31 * result + (bytes != null ? bytes.hashCode() : 0);
        result = 31 * result + (password != null ? password.hashCode() : 0);
        result = 31 * result + (alias != null ? alias.hashCode() : 0);
        result = 31 * result + (aliasPassword != null ? aliasPassword.hashCode() : 0);
        return result;
    }
}
