package com.obvelor.lisa.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a module: its key (the module class name), the resource bundle that holds its messages,
 * and the keys of the modules it must come after.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Module {
    /** the module key, by convention the fully qualified name of the module class */
    String key();

    /** the base name of the module's resource bundle, e.g. com.obvelor.lisa.resources.core */
    String bundle();

    /** keys of the modules this one depends on */
    String[] depends() default {};
}
