package com.obvelor.lisa.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;

/**
 * Declares the annotated class as a filter that the editors offer. The name and description are
 * resource keys of the module named by moduleKey.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Filter {
    /** resource key of the display name */
    String nameKey();

    /** resource key of the description */
    String descriptionKey();

    /** key of the module whose bundle holds nameKey and descriptionKey */
    String moduleKey();

    /** the editor categories this type is listed under */
    String[] category() default {};

    /** class name of the controller */
    String controller();

    /** class name of the editor */
    String editor();

    /** whether the type is active, archived or experimental */
    TestObjectStatus status() default TestObjectStatus.ACTIVE;
}
