package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SslCertInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SecurityUtils {

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  /** Log instance. */
  private static final Log log = LogFactory.getLog("com.obvelor.util.SecurityUtils"); //$NON-NLS-1$

  /**
   * Create a trust manager that trusts everyone... 
   * not good for real world client side usage.
   */
  public static final TrustManager[] TRUST_EVERYONE_MANAGERS = new TrustManager[] { new TrustEveryone() };

  /**
   * Will find the keystore type from the file by trying each known keystore type.
   * @param keyStore file to load
   * @param keyStorePassword password for keystore
   * @return the first keystore type that loads the file, or null
   */
  public static String getKeyStoreType(String keyStore, String keyStorePassword) {
    // Types are tried in enum order and the first one that loads wins; keyStorePassword must not
    // be null.
    for(SslCertInfo.KeystoreTypes type : SslCertInfo.KeystoreTypes.values()){
      if (loadKeyStore(type.getValue(), keyStore, keyStorePassword.toCharArray()) != null) {
        return type.getValue();
      }
    }
    return null;
  }

  /**
   * Load a keystore from the passed properties.
   *
   * @param keyStore the keystore to load
   * @param keyStorePassword password will all keys in the keystore is same
   * @return the loaded keystore as per properties
   */
  public static KeyStore loadKeyStore(String keyStore, char[] keyStorePassword) {
    KeyStore ks = null;
    
    // Same probing as getKeyStoreType but returns the store itself; null when no type loads or the
    // path is empty.
    for(int i=0; i <SslCertInfo.KeystoreTypes.values().length && ks == null; i++ ){
      ks = loadKeyStore(SslCertInfo.KeystoreTypes.values()[i].getValue(), keyStore, keyStorePassword);
    }
    return ks;  }

  /**
   * Load a keystore from the passed properties, saying what type of keystore it is.
   *
   * @param type the keystore type
   * @param keyStore the keystore to load
   * @param keyStorePassword password will all keys in the keystore is same
   * @return the loaded keystore as per properties
   */
  public static KeyStore loadKeyStore(String type, String keyStore, char[] keyStorePassword) {
    // A null or empty path returns null without trying any type.
    if ((keyStore != null) && (keyStore.length() > 0)) {
      KeyStore keyStores = null;
      try {
        keyStores = KeyStore.getInstance(type);
      } catch (KeyStoreException kse) {
        if (log.isDebugEnabled()) {
          log.debug("Unable to create keystore of type \"" + type + "\".", kse); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
      }
      // The stream is closed whether loading succeeds or fails. A wrong password or format
      // surfaces as IOException and is logged only at debug, since probing expects such failures.
      try (InputStream is = StreamHelp.fileOpener(keyStore)) {
        keyStores.load(is, keyStorePassword);
        return keyStores;
      } catch (IOException ioe) {
        if (log.isDebugEnabled()) {
          log.debug("Unable to load file into keystore: " + keyStore, ioe); //$NON-NLS-1$
        }
        return null;
      } catch (NoSuchAlgorithmException nsae) {
        // Unlike a failed load, these failures are logged as errors.
        log.error("Unable to build keystore due to missing algorithm.", nsae); //$NON-NLS-1$
        return null;
      } catch (CertificateException ce) {
        log.error("Unable to build keystore due to problem with certificate.", ce); //$NON-NLS-1$
        return null;
      }
    }
    return null;
  }

  /** Get the trust managers from the keystore.
   * @param keyStore the keystore.
   * @return an array of trust managers.
   */
  public static final TrustManager[] getTrustManagers(KeyStore keyStore) {
    try {
      // A null keyStore makes the factory use the platform default trust store. Any failure
      // returns null rather than throwing.
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      return tmf.getTrustManagers();
    } catch (Exception e) {
      log.warn("Cannot determine trust managers from keystore.", e); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Get the key managers from the keystore.
   * @param keyStore the keystore.
   * @param password password
   * @return an array of key managers.
   */
  public static final KeyManager[] getKeyManagers(KeyStore keyStore, char[] password) {
    
    try {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      // Every private key must share this password. Any failure returns null.
      kmf.init(keyStore, password);
      return kmf.getKeyManagers();
    } catch (Exception e) {
      log.warn("Cannot determine key managers from keystore.", e); //$NON-NLS-1$
      return null;
    }
  }

  /** Get a TLS context built from the given key and trust managers.
   * @param km the key managers.
   * @param tms the trust managers.
   * @return an SSL context, or null if it cannot be created.
   */
  public static final SSLContext getSSLContext(KeyManager[] km, TrustManager[] tms) {
    // Setup the SSL Context
    try {
      // Null key or trust manager arrays make the context use the platform defaults, and a null
      // SecureRandom uses the default source.
      SSLContext result = SSLContext.getInstance("TLS"); //$NON-NLS-1$
      result.init(km, tms, null);
      return result;
    } catch (Exception e) {
      log.warn("Cannot create or configure an SSL context.", e); //$NON-NLS-1$
    }
    return null;
  }

  private SecurityUtils() {
    super();
  }

  /**
   * Just a trust everybody trust manager.
   */
  private static final class TrustEveryone implements X509TrustManager {
    /**
     * trusts every client certificate.
     * @param c cert.
     * @param s as
     */
    public void checkClientTrusted(java.security.cert.X509Certificate[] c, String s) throws CertificateException {
      // Never throws, so every certificate chain is accepted.
      log.debug("checkClientTrusted: TRUST ALL"); //$NON-NLS-1$
    }
    /**
     * trusts every server certificate.
     * @param x509Certificates cert.
     * @param s as
     * @throws CertificateException  blown cert.
     */
    public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, java.lang.String s) throws CertificateException {
      log.debug("checkServerTrusted: TRUST ALL"); //$NON-NLS-1$
    }

    /**
     * accept everything.
     * @return them
     */
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
      // An empty array offers no issuer names to a peer.
      return new java.security.cert.X509Certificate[0];
    }
  }
  
  /** Look for a key entry in the key store with the given alias. If the passed
   *  alias is empty then consider all key entries, and only return a valid answer
   *  if a single key entry is found.
   * @param ks the key store.
   * @param alias the alias to search for.
   * @return the self-same alias if found or a valid alias if not passed in and only 1 possible.
   * @throws KeyStoreException if the alias cannot be determined.
   */
  public static String determineAlias(KeyStore ks, String alias) throws KeyStoreException {
    // With an alias given, it is returned only if it names a key entry; certificate-only entries
    // never count. With an empty alias, exactly one key entry must exist.
    String rc = null;
    if (ks != null) {
      boolean isFound = false;
      for (Enumeration<String> en = ks.aliases(); en.hasMoreElements();) {
        String a = en.nextElement();
        // Once a named alias is found the remaining entries are skipped, but with an empty alias
        // scanning goes on to detect a second key entry.
        if (ks.isKeyEntry(a) && (!isFound || StrUtil.isEmpty(alias))) {
          if (StrUtil.isEmpty(alias)) {
            if (isFound) {
              // throw exception
              StringBuilder buf = new StringBuilder("No alias provided and there are multiple aliases available: ").append(rc).append(", ").append(a); //$NON-NLS-1$ //$NON-NLS-2$
              // The message also lists all remaining aliases, including non-key entries.
              while (en.hasMoreElements()) {
                buf.append(", ").append(en.nextElement()); //$NON-NLS-1$
              }
              throw new KeyStoreException(buf.toString());
            }
            rc = a;
            isFound = true;
          } else if (alias.equals(a)) {
            rc = a;
            isFound = true;
          }
        }
      }
    }
    // Also reached when ks is null or holds no matching key entry.
    if (rc == null) {
      throw new KeyStoreException("Alias " + alias + " is not present in the KeyStore."); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return rc;
  }
}
