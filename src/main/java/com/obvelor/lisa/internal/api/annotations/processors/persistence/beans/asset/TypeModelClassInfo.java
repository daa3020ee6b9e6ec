package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

/**
 * Information common to the type model classes (assets, payloads, operations): the tag and type
 * they stand for and the I18N keys of their names. An I18N value is either MODULE_KEY#key or plain
 * text.
 */
public abstract class TypeModelClassInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String tag;
    private String type;
    private String[] subTypes;
    private String classI18N;
    private String descriptionI18N;
    private String typeI18N;
    private String categoryI18N;

    /**
     * Leaves every field null.
     */
    protected TypeModelClassInfo() {
    }

    /**
     * Values are stored as given, with no null checks. The getters return the stored arrays
     * themselves, so changes made through them show in this info.
     */
    protected TypeModelClassInfo(String annotatedClass, String tag, String type, String[] subTypes, String classI18N,
            String descriptionI18N, String typeI18N, String categoryI18N) {
        super(annotatedClass);
        this.tag = tag;
        this.type = type;
        this.subTypes = subTypes;
        this.classI18N = classI18N;
        this.descriptionI18N = descriptionI18N;
        this.typeI18N = typeI18N;
        this.categoryI18N = categoryI18N;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public String[] getSubTypes() {
        return subTypes;
    }

    public String getClassI18N() {
        return classI18N;
    }

    public String getDescriptionI18N() {
        return descriptionI18N;
    }

    public String getTypeI18N() {
        return typeI18N;
    }

    public String getCategoryI18N() {
        return categoryI18N;
    }
}
