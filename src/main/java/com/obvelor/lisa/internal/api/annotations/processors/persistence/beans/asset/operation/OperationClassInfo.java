/*
 * Holds an operation class's info, given value by value rather than read from an annotation. The
 * shared tag, type, subtypes and I18N values go to TypeModelClassInfo; the plugin types, listing
 * order and usages are kept here.
 */
package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClassUsage;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;

/**
 * The information of an operation class: the plugin types it applies to, its place in listings
 * and its usages.
 */
public class OperationClassInfo extends TypeModelClassInfo {
    private static final long serialVersionUID = 1L;

    private String[] pluginTypes;
    private String[] listThisAfter;
    private String[] listThisBefore;
    private OperationClassUsage[] usages;

    public OperationClassInfo(String annotatedClass, String tag, String type, String[] subTypes, String classI18N,
            String descriptionI18N, String typeI18N, String categoryI18N, String[] pluginTypes, String[] listThisAfter,
            String[] listThisBefore, OperationClassUsage[] usages) {
        super(annotatedClass, tag, type, subTypes, classI18N, descriptionI18N, typeI18N, categoryI18N);
        // Only the plugin types are defaulted: null becomes an empty array, so getPluginTypes
        // never returns null. The listing arrays and usages are kept as given, null included.
        this.pluginTypes = pluginTypes == null ? new String[0] : pluginTypes;
        this.listThisAfter = listThisAfter;
        this.listThisBefore = listThisBefore;
        this.usages = usages;
    }

    public String[] getPluginTypes() {
        return pluginTypes;
    }

    public String[] getListThisAfter() {
        return listThisAfter;
    }

    public String[] getListThisBefore() {
        return listThisBefore;
    }

    public OperationClassUsage[] getUsages() {
        return usages;
    }
}
