/*
 * Keeps a list of asset specs for a parameter whose entries hold assets of a common base type.
 * Templates are registered under their tag. A value fits a template when its type equals the
 * spec's type, or when the value's registered asset class lists the spec's type among its
 * subtypes. visit passes a context and visitor on to every spec in the list, and does nothing when
 * the list was never created.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.test.LisaException;

public class SpecAssetList<T, A extends Asset<T>> extends SpecList<SpecAssetList<T, A>, SpecAsset<T>, Asset<? extends T>> {

    /**
     * Construct a spec list with the given tag, name and description.
     */
    public SpecAssetList(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    /**
     * Copy constructor.
     */
    public SpecAssetList(SpecAssetList<T, A> template) {
        super(template);
    }

    /** {@inheritDoc} */
    @Override
    boolean specMatchesValue(SpecAsset<T> spec, Asset<? extends T> value) {
        // An exact type match is accepted without consulting the registry.
        if (spec.getType().equals(value.getType())) return true;

        // Otherwise the value's class entry is looked up in the root context's registry. An
        // unregistered asset gives null, so it does not match.
        final AssetContext rootContext = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        AssetClassEntry classEntry =rootContext.getAssetClassRegistry().getRegisteredEntryForAsset(value);
        return classEntry!=null && classEntry.getSubTypes().contains(spec.getType());
    }

    public void addTemplate(SpecAsset<T> template) {
        // The template is keyed by its own tag, so two templates with the same tag share one key.
        super.addTemplate(template.getTag(), template);
    }

    public void visit(AssetContext context, AssetVisitor visitor) throws LisaException {
        if (list != null) {
            // Each entry's spec visits in turn with the same context and visitor, and an exception
            // from any of them stops the walk.
            for (ListEntry<SpecAsset<T>> spec : list) {
                spec.getValue().visit(context, visitor);
            }
        }
    }
}
