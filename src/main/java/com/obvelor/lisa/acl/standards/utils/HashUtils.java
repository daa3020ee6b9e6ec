package com.obvelor.lisa.acl.standards.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing of passwords, so that only hashes are kept and compared.
 */
public final class HashUtils {

    private static final String HASH_ALGORITHM = "SHA-256";

    private HashUtils() {
    }

    /**
     * Hashes a password.
     *
     * @param password the plain password
     * @return the SHA-256 hash of the UTF-8 bytes of the password, as lower case hex
     * @throws NoSuchAlgorithmException if SHA-256 is not available
     * @throws UnsupportedEncodingException if UTF-8 is not supported
     */
    public static String hashPassword(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md = MessageDigest.getInstance(HASH_ALGORITHM);
        // A null password throws NullPointerException.
        byte[] digest = md.digest(password.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The mask drops the sign extension of the byte; forDigit gives lower case. Example:
            // byte 0xA3 gives a then 3, so 32 digest bytes give 64 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
