package com.obvelor.lisa.api.annotations.asset;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the annotated class as an asset class. The I18N values are MODULE_KEY#key or plain text.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssetClass {
    String tag();

    String type();

    String[] subTypes() default {};

    AssetClassUsage[] usages() default {};

    String[] searchThisAfter() default {};

    String[] searchThisBefore() default {};

    /**
     * In the MODULE_KEY#key form the module key must be non-empty. Resources.get returns text
     * starting with '#' as plain text.
     */
    String classI18N();

    String descriptionI18N();

    String typeI18N();

    String categoryI18N();
}
