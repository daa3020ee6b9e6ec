/*
 * Builds an asset class's info from its @AssetClass annotation. The public constructor fetches the
 * annotation and passes it to a private one. That constructor checks it, hands the shared tag,
 * type, subtypes and I18N values to TypeModelClassInfo, and keeps the search order and usages
 * itself.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;

/**
 * The information of an {@link AssetClass} annotation.
 */
public class AssetClassInfo extends TypeModelClassInfo {
    private static final long serialVersionUID = 1L;

    private String[] searchThisAfter;
    private String[] searchThisBefore;
    private AssetClassUsage[] usages;

    /**
     * Reads the {@link AssetClass} annotation of the given class.
     *
     * @throws IllegalArgumentException when the class carries no such annotation
     */
    public AssetClassInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(AssetClass.class));
    }

    private AssetClassInfo(Class<?> annotated, AssetClass a) {
        // check runs inside the super call, before any accessor, so a missing annotation gives an
        // IllegalArgumentException rather than a NullPointerException from a.tag().
        super(annotated.getName(), check(annotated, a).tag(), a.type(), a.subTypes(), a.classI18N(), a.descriptionI18N(),
                a.typeI18N(), a.categoryI18N());
        this.searchThisAfter = a.searchThisAfter();
        this.searchThisBefore = a.searchThisBefore();
        this.usages = a.usages();
    }

    /**
     * Returns its argument so the check can sit inside the super call, where no separate statement
     * may come first.
     */
    private static AssetClass check(Class<?> annotated, AssetClass a) {
        if (a == null) {
            throw new IllegalArgumentException(annotated.getName() + " is not annotated with @AssetClass");
        }
        return a;
    }

    public String[] getSearchThisAfter() {
        return searchThisAfter;
    }

    public String[] getSearchThisBefore() {
        return searchThisBefore;
    }

    public AssetClassUsage[] getUsages() {
        return usages;
    }
}
