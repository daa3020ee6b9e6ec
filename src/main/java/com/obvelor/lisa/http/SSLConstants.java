/*
 * Tag names for SSL keystore settings: keystore file, keystore password, key alias and key
 * password, with each password tag also having a variant ending in -enc.
 */
package com.obvelor.lisa.http;

public interface SSLConstants {

    public static final String SSL_KEYSTORE_FILE_TAG = "ssl-keystore-file";
    public static final String SSL_KEYSTORE_PASSWORD_TAG = "ssl-keystore-password";
    public static final String SSL_ALIAS_TAG = "ssl-alias";
    public static final String SSL_KEY_PASSWORD_TAG_NEW = "ssl-key-password-enc";
    public static final String SSL_KEYSTORE_PASSWORD_TAG_NEW = "ssl-keystore-password-enc";
    public static final String SSL_KEY_PASSWORD_TAG = "ssl-key-password";
}
