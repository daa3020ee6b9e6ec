package com.obvelor.lisa.api.annotations.asset.payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the annotated class as a payload class. The I18N values are MODULE_KEY#key or plain
 * text; searchThisAfter / searchThisBefore name the payload classes this one is tried after or
 * before during detection.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PayloadClass {
    String tag();

    String type();

    String[] subTypes() default {};

    /**
     * Only declared usages go here. PORTABLE and CONVERTIBLE come from the interfaces the class
     * implements.
     */
    PayloadClassUsage[] usages() default {};

    /**
     * Names of other payload classes; together they fix the order in which classes are tried
     * during detection.
     */
    String[] searchThisAfter() default {};

    String[] searchThisBefore() default {};

    String classI18N();

    String descriptionI18N();

    String typeI18N();

    String categoryI18N();
}
