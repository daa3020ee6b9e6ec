package com.obvelor.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Encrypts values kept in property files, test documents and settings (passwords and the like)
 * with AES-128. The cipher text is written as hex. The key is fixed for the product, so this
 * keeps values out of plain sight in stored files; it is not a protection against someone who
 * has the product.
 */
public final class AESCrypto
{
   private static final String ALGORITHM = "AES";
   private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

   private static volatile SecretKeySpec key;

   private AESCrypto()
   {
   }

   /**
    * @return the hex cipher text of value, or null for null
    */
   public static String encrypt(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
         IllegalBlockSizeException, BadPaddingException
   {
      if (value == null)
         return null;
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.ENCRYPT_MODE, getKey());
      // Both directions use UTF-8, so non-ASCII text round-trips. Padding always adds up to a
      // whole block: a 5-byte value gives 32 hex digits, and a 16-byte value gives 64.
      byte[] enc = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
      return new String(Hex.encodeHex(enc));
   }

   /**
    * @return the plain text of hex cipher text made by encrypt, or null for null
    */
   public static String decrypt(String value) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
         IllegalBlockSizeException, BadPaddingException, DecoderException
   {
      if (value == null)
         return null;
      // Whitespace around the text is dropped before decoding. Text that is not hex throws
      // DecoderException.
      byte[] enc = Hex.decodeHex(value.trim().toCharArray());
      Cipher c = Cipher.getInstance(TRANSFORMATION);
      c.init(Cipher.DECRYPT_MODE, getKey());
      return new String(c.doFinal(enc), StandardCharsets.UTF_8);
   }

   private static SecretKeySpec getKey() throws NoSuchAlgorithmException
   {
      // Two threads may both build the key. They build equal keys, so either result serves.
      if (key == null)
      {
         MessageDigest md = MessageDigest.getInstance("SHA-256");
         // The key comes from this class's name. Renaming or moving the class changes the key, and
         // values stored earlier no longer decrypt.
         byte[] digest = md.digest(AESCrypto.class.getName().getBytes(StandardCharsets.UTF_8));
         // The first 16 of the 32 digest bytes make an AES-128 key.
         key = new SecretKeySpec(Arrays.copyOf(digest, 16), ALGORITHM);
      }
      return key;
   }
}
