package com.obvelor.lisa.dynexec;

/**
 * One row of the object state table: a field or bean property of an object, with its value and
 * whether (and how) it can be set.
 */
interface DynObjectPropertyInfo {

    /**
     * @return the name of the field or property
     */
    String getFieldName();

    /**
     * @return the class name of its type
     */
    String getTypeName();

    /**
     * @return true when the value may be edited in the table
     */
    boolean isWriteable();

    /**
     * @return the value to show, which reflects a setter recorded since
     */
    String getCurrentValue();

    /**
     * @return true when the property has a write method
     */
    boolean hasWriteMethod();

    /**
     * @return the call recorded to set the value, or <code>null</code>
     */
    Call getSetter();
}
