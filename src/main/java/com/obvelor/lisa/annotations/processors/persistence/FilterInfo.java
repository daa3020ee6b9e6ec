/*
 * Turns the Filter annotation of a class into a serializable record whose keys, categories,
 * controller, editor and status go to TestObjectInfo.
 */
package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.annotations.Filter;

/**
 * The information of a {@link Filter} annotation.
 */
public class FilterInfo extends TestObjectInfo {
    private static final long serialVersionUID = 1L;

    public FilterInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(Filter.class));
    }

    /**
     * The null checks let a missing annotation reach TestObjectInfo's constructor, which throws
     * IllegalArgumentException naming the class.
     */
    private FilterInfo(Class<?> annotated, Filter a) {
        super(annotated, a, a == null ? null : a.nameKey(), a == null ? null : a.descriptionKey(),
                a == null ? null : a.moduleKey(), a == null ? null : a.category(), a == null ? null : a.controller(),
                a == null ? null : a.editor(), a == null ? null : a.status());
    }
}
