/*
 * Contract for a named, described and categorised spec, with two shared category labels read from
 * module resources.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.ModuleAsset;

public interface Spec {

    String CATEGORY_BASIC = ModuleAsset.resources.get("asset.field.spec.category.basic", new String[0]);
    String CATEGORY_ADVANCED = ModuleAsset.resources.get("asset.field.spec.category.advanced", new String[0]);

    String getName();

    String getDescription();

    String getCategory();
}
