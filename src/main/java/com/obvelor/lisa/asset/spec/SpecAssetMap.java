/*
 * Keyed collection of asset specs built on SpecMap, whose templates wrap a SpecAsset in a
 * TemplateEntry. A value fits a spec only when its type is one of the spec's selectable types,
 * with no subtype lookup through the registry.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;

public class SpecAssetMap<T> extends SpecMap<SpecAssetMap<T>, SpecAsset<T>, Asset<? extends T>, SpecAssetMap.TemplateEntry<T>> {

    public SpecAssetMap(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    /**
     * Copy constructor.
     */
    public SpecAssetMap(SpecAssetMap<T> template) {
        super(template);
    }

    public void addTemplate(SpecAsset<T> specAsset) {
        // Wraps the spec in a TemplateEntry built from the spec alone, leaving key and template
        // key to that constructor.
        addTemplate(new TemplateEntry<>(specAsset));
    }

    @Override
    boolean specMatchesValue(SpecAsset<T> spec, Asset<? extends T> value) {
        // Unlike SpecAssetList there is no registry fallback, so a subtype that is not listed as
        // selectable does not match.
        return spec.getSelectableTypes().contains(value.getType());
    }

    public static class TemplateEntry<T> extends SpecMap.TemplateEntry<SpecAsset<T>, Asset<? extends T>, TemplateEntry<T>> {

        public TemplateEntry(SpecAsset<T> templateParameter) {
            super(templateParameter);
        }

        /**
         * Entry with an explicit key and template key that share one template spec.
         */
        public TemplateEntry(String key, String templateKey, SpecAsset<T> templateParameter) {
            super(key, templateKey, templateParameter);
        }

        @Override
        public void setKey(String key) {
            super.setKey(key);
        }
    }
}
