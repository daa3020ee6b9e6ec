package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

/**
 * The information common to the test object annotations (step, filter, assertion, companion,
 * data set): resource keys of the name and description, the module whose bundle holds them, the
 * categories, the controller and editor classes and the status.
 */
public abstract class TestObjectInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String nameKey;
    private String descriptionKey;
    private String moduleKey;
    private String[] category;
    private String controller;
    private String editor;
    private TestObjectStatus status;

    /**
     * annotation serves only the null check. The other values come from it through the subclass,
     * which passes nulls when it is missing.
     */
    protected TestObjectInfo(Class<?> annotated, Object annotation, String nameKey, String descriptionKey, String moduleKey,
            String[] category, String controller, String editor, TestObjectStatus status) {
        super(annotated.getName());
        if (annotation == null) {
            // getClass() is the subclass, so the message names it, e.g. "... lacks the annotation
            // of StepInfo".
            throw new IllegalArgumentException(annotated.getName() + " lacks the annotation of " + getClass().getSimpleName());
        }
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.moduleKey = moduleKey;
        this.category = category;
        this.controller = controller;
        this.editor = editor;
        this.status = status;
    }

    public String getNameKey() {
        return nameKey;
    }

    public String getDescriptionKey() {
        return descriptionKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getController() {
        return controller;
    }

    public TestObjectStatus getStatus() {
        return status;
    }
}
