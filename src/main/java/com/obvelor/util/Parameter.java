package com.obvelor.util;

import java.io.Serializable;

/**
 * One key/value pair of a {@link ParameterList}, with what an editor needs to show it: a
 * description (the name), the type of the value (a Class, a String[] of choices, or a custom
 * editor), and whether it is encrypted, validated, or a key without a value (single).
 */
public class Parameter implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String key;
    private String value;
    private Object type;
    private boolean single;
    private boolean encrypted;
    private boolean enableValidation;

    /**
     * A key without a value, as "key" in "key&amp;other=value".
     */
    public Parameter(String key) {
        this(key, key, null, null, false);
        this.single = true;
    }

    public Parameter(String key, String value) {
        this(key, key, value, null, false);
    }

    public Parameter(String name, String key, String value) {
        this(name, key, value, null, false);
    }

    /**
     * A parameter of a type, described by its key.
     */
    public Parameter(String key, String value, Object type) {
        this(key, key, value, type, false);
    }

    public Parameter(String name, String key, String value, Object type) {
        this(name, key, value, type, false);
    }

    /**
     * @param enableValidation when true an editor refuses an empty value
     */
    public Parameter(String name, String key, String value, Object type, boolean enableValidation) {
        this.name = name;
        this.key = key;
        this.value = value;
        this.type = type;
        this.enableValidation = enableValidation;
    }

    public String getName() {
        return name == null ? key : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Setting a value makes the parameter a key/value pair again.
     */
    public void setValue(String value) {
        this.value = value;
        if (value != null) {
            single = false;
        }
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public boolean isSingle() {
        return single;
    }

    public void setSingle(boolean single) {
        this.single = single;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEnableValidation() {
        return enableValidation;
    }

    public void setEnableValidation(boolean enableValidation) {
        this.enableValidation = enableValidation;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parameters are equal when their keys and values are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Parameter)) {
            return false;
        }
        Parameter p = (Parameter) o;
        return StrUtil.safeEquals(key, p.key) && StrUtil.safeEquals(value, p.value) && single == p.single;
    }

    @Override
    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }

    /**
     * @return "key=value", or just the key for a single parameter
     */
    @Override
    public String toString() {
        if (single || value == null) {
            return StrUtil.safeString(key);
        }
        return StrUtil.safeString(key) + "=" + value;
    }
}
