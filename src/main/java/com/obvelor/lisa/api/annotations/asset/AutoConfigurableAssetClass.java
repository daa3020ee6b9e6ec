package com.obvelor.lisa.api.annotations.asset;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an asset class that configures itself from other assets, naming the types of the assets
 * it takes, in order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoConfigurableAssetClass {
    /**
     * Order matters: the types list the assets taken in order, so reordering changes the matching.
     */
    String[] parameterTypes();
}
