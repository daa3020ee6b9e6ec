/*
 * Turns the Assertion annotation of a class into a serializable record whose keys, categories,
 * controller, editor and status go to TestObjectInfo.
 */
package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.annotations.Assertion;

/**
 * The information of a {@link Assertion} annotation.
 */
public class AssertionInfo extends TestObjectInfo {
    private static final long serialVersionUID = 1L;

    public AssertionInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(Assertion.class));
    }

    /**
     * Each value is read only when the annotation is present; with none, TestObjectInfo's
     * constructor throws IllegalArgumentException naming the class.
     */
    private AssertionInfo(Class<?> annotated, Assertion a) {
        super(annotated, a, a == null ? null : a.nameKey(), a == null ? null : a.descriptionKey(),
                a == null ? null : a.moduleKey(), a == null ? null : a.category(), a == null ? null : a.controller(),
                a == null ? null : a.editor(), a == null ? null : a.status());
    }
}
