package com.obvelor.lisa.utils;

import com.obvelor.util.StrUtil;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.PrePersist;

/**
 * PersistentMap id. These ids are unique across the installation of LISA, so you are encouraged
 * to prefix the keys with some domain specific identifier (for example, you are storing customers,
 * you might prefix the customer id with "customer_%s" ). The goal is to avoid clashes, it's up to
 * you how you do that. Our main worry to protect product keys, all of which start with "lisa_".
 * <p/>
 * Keys are limited to 100 characters. Namespaces are limited to 100 characters.
 * <p/>
 * Namespaces should be significantly shorter that their particular keys. We own all keys that start
 * with "lisa_" and also the uses of "lisa." as the namespace prefix. Do not use these in anything
 * but official capacity.
 */
@Embeddable
public class PersistentMapPK implements Serializable {

    /**
     * Max length of namespace
     */
    public static final int MAX_NAMESPACE_LENGTH = 100;

    /**
     * Max length of key
     */
    public static final int MAX_KEY_LENGTH = 100;

    static final long serialVersionUID = -1249204104689054831L;


    /**
     * Make sure the namespace isn't empty or too long
     */
    private static void validateLegalNamespace(String namespace) {
        // StrUtil.isEmpty covers null as well as "", so a null namespace fails here before the
        // length check can dereference it.
        if (StrUtil.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace must not be empty or null");
        }
        if (namespace.length() > MAX_NAMESPACE_LENGTH) {
            throw new IllegalArgumentException("namespace '" + namespace + "' is longer than allowed " + MAX_NAMESPACE_LENGTH);
        }
    }

    /**
     * Make sure the key isn't empty or too long
     */
    private static void validateLegalKey(String key) {
        if (StrUtil.isEmpty(key)) {
            throw new IllegalArgumentException("key must not be empty or null");
        }
        if (key.length() > MAX_KEY_LENGTH) {
            throw new IllegalArgumentException("key '" + key + "' is longer than allowed " + MAX_KEY_LENGTH);
        }

    }

    private String namespace;

    private String key;

    /**
     * Left empty for JPA, which builds the key through this constructor and the protected setters,
     * so no validation runs on that path.
     */
    public PersistentMapPK() {
    }

    /**
     * Warning, do not change the namespace unless you know what you are doing.
     */
    public PersistentMapPK(String namespace, String key) {
        validateLegalNamespace(namespace);
        validateLegalKey(key);
        this.namespace = namespace;
        this.key = key;
    }

    @Column(name = "MAP_ENTRY_NAMESPACE", length = MAX_NAMESPACE_LENGTH)
    public String getNamespace() {
        return namespace;
    }

    protected void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Column(name = "MAP_ENTRY_KEY", length = MAX_KEY_LENGTH)
    public String getKey() {
        return key;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    /**
     * Cuts both fields to the column lengths before persisting, because the setters and JPA
     * loading bypass the constructor checks.
     */
    @PrePersist
    void prePersist(Object object){
        setKey(JpaUtil.MakeSafeLength(key, MAX_KEY_LENGTH));
        setNamespace(JpaUtil.MakeSafeLength(namespace, MAX_NAMESPACE_LENGTH));

    }

    @Override
    public String toString() {
        return "PersistentMapPK{" +
                "namespace='" + namespace + '\'' +
                ", key='" + key + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        PersistentMapPK that = (PersistentMapPK) obj;

        // Uses key and namespace directly, so a key built through the no-arg constructor and never
        // filled throws NullPointerException here and in hashCode.
        if (!key.equals(that.key)) { return false; }
        if (!namespace.equals(that.namespace)) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        // Must combine the same two fields that equals compares, so equal keys hash alike in maps
        // and the persistence context.
        int result = namespace.hashCode();
        result = 31 * result + key.hashCode();
        return result;
    }
}
