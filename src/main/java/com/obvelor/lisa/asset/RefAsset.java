/*
 * Stands in for another asset named by the URL in its info: it loads that asset lazily from the
 * context's asset database, then forwards evaluation and parameter visiting to it. getAsset caches
 * the loaded asset together with a weak reference to the context it was loaded for, and loads
 * again whenever a different context arrives. Only the type, URL, hashcode and source of the
 * incoming info are kept, and equality and hashing rest on the URL alone. Reading and writing XML
 * do nothing for this class itself.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A reference to another asset.
 *
 * @param <C> the context class
 */
@AssetClass(
    tag = "Ref",
    type = "Ref",
    usages = AssetClassUsage.HIDDEN,
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#asset.category.general",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#asset.type.ref",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#asset.class.ref",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#asset.desc.ref"
)
public class RefAsset<C> extends AbstractAsset<C> {

    /**
     * Used only when generateName cannot get a name from the asset database.
     */
    private static final Log logger = LogFactory.getLog(RefAsset.class);

    /*
     * Referenced asset
     */
    private Asset<C> asset;

    /*
     * Context use to load asset.
     */
    private WeakReference<AssetContext> currentContext;

    /**
     * Empty constructor
     */
    public RefAsset() {
        super();
    }

    /**
     * @param info the {@link AssetInfo}
     */
    public RefAsset(AssetInfo info) {
        super();
        setInfo(info);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.AbstractAsset#setInfo(com.obvelor.lisa.asset.AssetInfo)
     * FIXME: Why do we reduce the info to just a few parts of the incoming one?
     */
    @Override
    public void setInfo(AssetInfo info) {
        // A null URL is rejected because getAsset, equals and hashCode all dereference it.
        if (info == null) {
            throw new IllegalArgumentException("Info cannot be null");
        }

        if (info.getUrl() == null) {
            throw new IllegalArgumentException("Info's URL cannot be null");
        }

        // Only these four values are carried over; name and max runtime scope are not copied from
        // the incoming info.
        AssetInfo reducedInfo = new AssetInfo(info.getType());
        reducedInfo.setUrl(info.getUrl());
        reducedInfo.setHashcode(info.getHashcode());
        reducedInfo.setSource(info.getSource());

        super.setInfo(reducedInfo);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.TypeModel#getType()
     */
    @Override
    public String getType() {
        return getInfo().getType();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.AbstractAsset#deepClone()
     */
    @Override
    public Asset<C> deepClone() {
        // The copy goes through the constructor, so setInfo's checks and reduction run again; it
        // shares the loaded asset and context reference, so it reuses that asset while the same
        // context is passed in.
        RefAsset<C> copy = new RefAsset<C>(getInfo());
        copy.asset = this.asset;
        copy.currentContext = this.currentContext;
        return copy;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.TypeModel#evaluate(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.test.TestExec, ProgressCallback)
     */
    @Override
    public void evaluate(AssetContext context, final TestExec testExec, @Nullable ProgressCallback progressCallback) throws LisaException {
        // May trigger a load; a failed load is thrown by getAsset as a LisaException instead of
        // being returned.
        Asset<C> asset = getAsset(context);
        if (asset != null) {
            asset.evaluate(context, testExec, progressCallback);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.TypeModel#visitParameters(AssetContext, TypeModelVisitor)
     */
    @Override
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // The visitor's result replaces the cached asset, so a visitor can substitute the target;
        // the context reference is unchanged, so the substitute stays cached while that same
        // context is used.
        this.asset = visitor.visit(context, getAsset(context));
    }

    /**
     * @param context the {@link AssetContext}
     * @return asset pointed to
     * @throws LisaException if a problem occurs
     */
    public synchronized Asset<C> getAsset(AssetContext context) throws LisaException {
        // The context is compared by identity. Example: a first call with context A loads, a
        // second call with A returns the cache, a call with B reloads, and a later call with A
        // reloads again. A cleared weak reference also forces a reload.
        if (asset == null || currentContext == null || currentContext.get() != context) {
            // A weak reference keeps the cache from holding the context alive. It is set before
            // loading; if the load fails, asset stays null, so the next call retries.
            currentContext = new WeakReference<AssetContext>(context);
            asset = (Asset<C>) context.getAssetDatabase().loadAsset(context, getInfo().getUrl());
            if (asset == null) {
                // The message names the asset by its info name, falling back to its URL when no
                // name is set.
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.RefAsset.str.0", getInfo().getName() != null ? getInfo().getName()
                                                                                                               : getInfo().getUrl()), null);
            }
        }
        // Runs on every call, cache hits included, so the loaded asset always carries this
        // reference's max runtime scope.
        asset.getInfo().setMaxRuntimeScope(getInfo().getMaxRuntimeScope());
        return asset;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.AbstractAsset#readFromXml(com.obvelor.lisa.asset.AssetContext, org.w3c.dom.Element)
     */
    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.AbstractAsset#writeToXml(com.obvelor.lisa.asset.AssetContext, java.io.PrintWriter)
     */
    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.Asset#generateName(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public String generateName(AssetContext context) {
        // With a null context, or when the database lookup throws, the name comes from AssetUtils
        // using only the reduced info.
        AssetInfo info = getInfo();
        if (context != null) {
            try {
                return context.getAssetDatabase().getAssetName(context, info.getUrl());
            } catch (LisaException e) {
                logger.error("Error getting asset name: " + e.getMessage());
            }
        }
        return AssetUtils.getAssetName(info);
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // The loaded asset and context are ignored; two references are equal when they are the
        // same concrete class and have equal URLs.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefAsset<?> refAsset = (RefAsset<?>) o;

        return getInfo().getUrl().equals(refAsset.getInfo().getUrl());
    }

    @Override
    public int hashCode() {
        // Hashes the URL alone, matching equals.
        return getInfo().getUrl().hashCode();
    }
}
