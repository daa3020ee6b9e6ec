package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans;

import java.io.Serializable;

/**
 * A bean that a {@link com.obvelor.lisa.internal.api.annotations.processors.persistence.LisaPersister}
 * reads and keeps: the information gathered from one annotated class.
 */
public interface Persistable extends Serializable {

    /**
     * @return the fully qualified name of the class the information was gathered from
     */
    String getAnnotatedClass();

    /**
     * Combines this bean with another one describing the same class.
     *
     * @param other the bean read later
     * @return the bean to keep
     */
    Persistable merge(Persistable other);
}
