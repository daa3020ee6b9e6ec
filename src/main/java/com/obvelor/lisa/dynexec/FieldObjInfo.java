/*
 * Read-only property info for one field read by reflection; the name, type name and a string form
 * of the value are taken once at construction. The initial and current values are the same string,
 * and there is no setter.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.util.StrUtil;

import java.lang.reflect.Field;

class FieldObjInfo implements DynObjectPropertyInfo {
    private String fieldName;
    private String typeName;
    private String value;

    public FieldObjInfo(Object target, Field field) {
        fieldName = field.getName();
        typeName = field.getType().getName();
        try {
            // setAccessible allows private fields to be read; any error while doing so or reading
            // leaves the value as "((error))".
            field.setAccessible(true);
            value = StrUtil.safeString(field.get(target)); 
        } catch (Throwable tw) {
            value = "((error))";
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isWriteable() {
        return false;
    }

    public String getInitialValue() {
        return value;
    }

    public String getCurrentValue() {
        return value;
    }

    public boolean hasWriteMethod() {
        return false;
    }

    public Call getSetter() {
        return null;
    }
}
