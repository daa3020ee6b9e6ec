/*
 * Turns the Step annotation of a class into a serializable record; shared values go to
 * TestObjectInfo, the two icon references stay here.
 */
package com.obvelor.lisa.annotations.processors.persistence;

import com.obvelor.lisa.annotations.Step;

/**
 * The information of a {@link Step} annotation, with the step's icons.
 */
public class StepInfo extends TestObjectInfo {
    private static final long serialVersionUID = 1L;

    private String iconSmall;
    private String iconLarge;

    public StepInfo(Class<?> annotated) {
        this(annotated, annotated.getAnnotation(Step.class));
    }

    private StepInfo(Class<?> annotated, Step a) {
        // With a null annotation this call throws, so the icon reads below only run when a is
        // present.
        super(annotated, a, a == null ? null : a.nameKey(), a == null ? null : a.descriptionKey(),
                a == null ? null : a.moduleKey(), a == null ? null : a.category(), a == null ? null : a.controller(),
                a == null ? null : a.editor(), a == null ? null : a.status());
        this.iconSmall = a.iconSmall();
        this.iconLarge = a.iconLarge();
    }

    /**
     * Either icon is MODULE_KEY#key or a resource path, empty when unset, which
     * Resources.getIcon(String) shows as the blank missing icon.
     */
    public String getIconSmall() {
        return iconSmall;
    }

    public String getIconLarge() {
        return iconLarge;
    }
}
