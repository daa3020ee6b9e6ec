/*
 * Builds a payload class's info from its @PayloadClass annotation. The public constructor fetches
 * the annotation and passes it to a private one. That constructor checks it, hands the shared tag,
 * type, subtypes and I18N values to TypeModelClassInfo, and keeps the search order and usages
 * itself.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;

/**
 * The information of a {@link PayloadClass} annotation.
 */
public class PayloadClassInfo extends TypeModelClassInfo {
    private static final long serialVersionUID = 1L;

    private String[] searchThisAfter;
    private String[] searchThisBefore;
    private PayloadClassUsage[] usages;

    /**
     * Reads the {@link PayloadClass} annotation of the given class.
     *
     * @throws IllegalArgumentException when the class carries no such annotation
     */
    public PayloadClassInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(PayloadClass.class));
    }

    private PayloadClassInfo(Class<?> annotated, PayloadClass a) {
        // check wraps the first accessor call inside the super call, so a class without the
        // annotation fails with IllegalArgumentException before a.tag() could throw a
        // NullPointerException.
        super(annotated.getName(), check(annotated, a).tag(), a.type(), a.subTypes(), a.classI18N(), a.descriptionI18N(),
                a.typeI18N(), a.categoryI18N());
        this.searchThisAfter = a.searchThisAfter();
        this.searchThisBefore = a.searchThisBefore();
        this.usages = a.usages();
    }

    /**
     * Returns its argument so the check can run inside the super call, the only place code may run
     * before the superclass constructor.
     */
    private static PayloadClass check(Class<?> annotated, PayloadClass a) {
        if (a == null) {
            throw new IllegalArgumentException(annotated.getName() + " is not annotated with @PayloadClass");
        }
        return a;
    }

    public String[] getSearchThisAfter() {
        return searchThisAfter;
    }

    public String[] getSearchThisBefore() {
        return searchThisBefore;
    }

    public PayloadClassUsage[] getUsages() {
        return usages;
    }
}
