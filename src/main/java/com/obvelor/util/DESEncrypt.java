package com.obvelor.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of text with a key given as a string (its first eight bytes are the key). The
 * cipher text travels as Base64.
 */
public class DESEncrypt
{
   /**
    * With PKCS5 padding the cipher text is always a whole number of 8-byte blocks. For example, 5
    * bytes of text give 8 bytes and 8 bytes give 16, before Base64.
    */
   private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

   /**
    * @param text the plain text
    * @param keyString the key; at least eight characters
    * @param chunked true to break the Base64 output into 76-character lines
    * @return the Base64 cipher text
    */
   public String Encrypt(String text, String keyString, boolean chunked) throws Exception
   {
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.ENCRYPT_MODE, makeKey(keyString));
      byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
      return new String(org.apache.commons.codec.binary.Base64.encodeBase64(enc, chunked), StandardCharsets.US_ASCII);
   }

   /**
    * @param base64 cipher text made by Encrypt with the same key
    * @param keyString the key
    * @return the plain text
    */
   public String DecryptToString(String base64, String keyString) throws Exception
   {
      // Decoded as UTF-8, the charset Encrypt uses to encode.
      return new String(Decrypt(base64, keyString), StandardCharsets.UTF_8);
   }

   private static byte[] Decrypt(String base64, String keyString) throws Exception
   {
      // trim drops the whitespace or line break that may surround the text, for example around
      // chunked output.
      byte[] enc = org.apache.commons.codec.binary.Base64.decodeBase64(base64.trim().getBytes(StandardCharsets.US_ASCII));
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.DECRYPT_MODE, makeKey(keyString));
      return c.doFinal(enc);
   }

   private static SecretKey makeKey(String keyString) throws Exception
   {
      // DESKeySpec takes the first 8 bytes and throws InvalidKeyException when there are fewer.
      // These are UTF-8 bytes: four two-byte characters already make 8.
      DESKeySpec spec = new DESKeySpec(keyString.getBytes(StandardCharsets.UTF_8));
      return SecretKeyFactory.getInstance("DES").generateSecret(spec);
   }
}
