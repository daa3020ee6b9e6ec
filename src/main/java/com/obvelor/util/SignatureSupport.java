package com.obvelor.util;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Digital signatures over text, with the keys taken from a key store shipped as a class path
 * resource. The resource is named like a class ("com.example.keys.res" is read from
 * com/example/keys.res). Verifying needs only the certificate under the alias; signing needs the
 * private key under the alias as well. When the key store or the entry is missing, nothing
 * verifies and nothing is signed.
 */
public final class SignatureSupport
{
   private static final Log log = LogFactory.getLog(SignatureSupport.class.getName());

   private SignatureSupport()
   {
   }

   /**
    * @param keyStoreResource the key store resource
    * @param storePassword the key store password
    * @param alias the entry whose certificate checks the signature
    * @param signature the Base64 signature
    * @param data the text that was signed
    * @return true only if the signature is a valid signature of data by the alias's key
    */
   public static boolean verifyDataSigned(String keyStoreResource, String storePassword, String alias, String signature, String data)
   {
      // Null input fails before the key store is read.
      if (signature == null || data == null)
         return false;
      try
      {
         KeyStore ks = loadKeyStore(keyStoreResource, storePassword);
         if (ks == null)
            return false;
         Certificate cert = ks.getCertificate(alias);
         if (cert == null)
         {
            log.debug("No certificate " + alias + " in " + keyStoreResource);
            return false;
         }
         PublicKey pub = cert.getPublicKey();
         Signature sig = Signature.getInstance(algorithmFor(pub.getAlgorithm()));
         sig.initVerify(pub);
         // Both signing and verifying use UTF-8, so the same text gives the same bytes whatever
         // the platform default is.
         sig.update(data.getBytes(StandardCharsets.UTF_8));
         // Trimming allows a signature with surrounding whitespace or line breaks.
         byte[] raw = org.apache.commons.codec.binary.Base64.decodeBase64(signature.trim().getBytes(StandardCharsets.US_ASCII));
         return sig.verify(raw);
      }
      catch (Exception e)
      {
         log.debug("Signature check failed: " + e.getMessage(), e);
         return false;
      }
   }

   /**
    * @param keyStoreResource the key store resource
    * @param storePassword the key store password
    * @param alias the entry whose private key signs
    * @param keyPassword the private key password
    * @param data the text to sign
    * @return the Base64 signature, or null when the key store holds no private key for the alias
    */
   public static String generateSignature(String keyStoreResource, String storePassword, String alias, String keyPassword, String data)
   {
      try
      {
         KeyStore ks = loadKeyStore(keyStoreResource, storePassword);
         if (ks == null)
            return null;
         Key k = ks.getKey(alias, keyPassword == null ? null : keyPassword.toCharArray());
         // Also false when the alias is missing (null) or holds a key that is not private.
         if (!(k instanceof PrivateKey))
         {
            log.warn("No private key " + alias + " in " + keyStoreResource + "; nothing signed");
            return null;
         }
         Signature sig = Signature.getInstance(algorithmFor(k.getAlgorithm()));
         sig.initSign((PrivateKey) k);
         // Null data throws here; the exception is caught below, so the result is null.
         sig.update(data.getBytes(StandardCharsets.UTF_8));
         return new String(org.apache.commons.codec.binary.Base64.encodeBase64(sig.sign()), StandardCharsets.US_ASCII);
      }
      catch (Exception e)
      {
         log.warn("Unable to sign: " + e.getMessage(), e);
         return null;
      }
   }

   /**
    * The signer and verifier both pick the digest from the key's algorithm, so they must share
    * this mapping. Any key not RSA or EC is treated as DSA.
    */
   private static String algorithmFor(String keyAlgorithm)
   {
      if ("RSA".equalsIgnoreCase(keyAlgorithm))
         return "SHA1withRSA";
      if ("EC".equalsIgnoreCase(keyAlgorithm))
         return "SHA1withECDSA";
      return "SHA1withDSA";
   }

   private static KeyStore loadKeyStore(String resource, String storePassword) throws Exception
   {
      // Only the part before the last dot becomes a path: "com.example.keys.res" gives
      // com/example/keys.res. A name with no dot, or only a leading one, is used as is.
      int dot = resource.lastIndexOf('.');
      String path = (dot > 0) ? resource.substring(0, dot).replace('.', '/') + resource.substring(dot) : resource;
      // Class loader paths have no leading slash.
      InputStream in = SignatureSupport.class.getClassLoader().getResourceAsStream(path);
      if (in == null)
      {
         log.debug("Key store resource " + path + " not found");
         return null;
      }
      try
      {
         KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
         // With a null password the store loads without its integrity check.
         ks.load(in, storePassword == null ? null : storePassword.toCharArray());
         return ks;
      }
      finally
      {
         // The stream is closed even when loading fails.
         in.close();
      }
   }
}
