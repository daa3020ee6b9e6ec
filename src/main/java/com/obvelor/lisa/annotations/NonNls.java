package com.obvelor.lisa.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a string, or the element that holds it, as not to be localized: it is a key, a name or
 * some other text that is not shown to the user as a message.
 * It may stand on any declaration.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNls {
}
