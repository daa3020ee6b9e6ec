/*
 * Turns the Companion annotation of a class into a serializable record whose keys, categories,
 * controller, editor and status go to TestObjectInfo.
 */
package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.annotations.Companion;

/**
 * The information of a {@link Companion} annotation.
 */
public class CompanionInfo extends TestObjectInfo {
    private static final long serialVersionUID = 1L;

    public CompanionInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(Companion.class));
    }

    /**
     * The null checks keep a missing annotation from failing here, so TestObjectInfo's constructor
     * can throw IllegalArgumentException naming the class.
     */
    private CompanionInfo(Class<?> annotated, Companion a) {
        super(annotated, a, a == null ? null : a.nameKey(), a == null ? null : a.descriptionKey(),
                a == null ? null : a.moduleKey(), a == null ? null : a.category(), a == null ? null : a.controller(),
                a == null ? null : a.editor(), a == null ? null : a.status());
    }
}
