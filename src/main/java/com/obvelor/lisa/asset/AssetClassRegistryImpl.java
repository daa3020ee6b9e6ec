/*
 * Adapts the generic type-model registry to assets by supplying the asset-specific pieces it calls
 * back into: how to create, read and attach AssetInfo metadata, how to turn an AssetClassInfo into
 * an AssetClassEntry, and how to place an entry in an ordered list. The public AssetClassRegistry
 * methods mostly delegate to inherited lookups and XML readers and writers. The two portable-asset
 * readers each build an anonymous CustomReader and hand it to the inherited readCustom. One
 * filters entries to PortableAsset classes and one asks each candidate asset to read itself from a
 * test node or a VSE body carrier.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.GraphUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class AssetClassRegistryImpl extends
        AbstractTypeModelClassRegistry<Asset<?>, AssetInfo,
                AssetClassInfo, AssetClassEntry> implements
        AssetClassRegistry {
    /**
     * Used only for the debug messages in the two custom readers below.
     */
    private static final Log logger = LogFactory.getLog(AssetClassRegistryImpl.class);
    private static final String TYPE_MODEL_NAME = "Asset";

    /**
     * Single entry for RefAsset, shared as the first element of every ordered list built by
     * addTypeModelToList.
     */
    private static final AssetClassEntry refEntry;

    static {
        try {
            refEntry = new AssetClassEntry(new AssetClassInfo(RefAsset.class));
        } catch (LisaException e) {
            // A failure here becomes an ExceptionInInitializerError when the class loads, so no
            // registry instance can exist without a valid reference entry.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public AssetClassRegistryImpl() {
        super(TYPE_MODEL_NAME);
        // Runs after the base constructor has stored the type model name.
        initialize();
    }

    @Override
    protected AssetInfo createInfo() {
        return new AssetInfo();
    }

    /**
     * getInfo and setInfo let the base class read and attach the AssetInfo on an asset instance
     * without knowing the asset type.
     */
    @Override
    protected AssetInfo getInfo(Asset<?> typeModel) {
        return typeModel.getInfo();
    }

    @Override
    protected void setInfo(Asset<?> typeModel, AssetInfo info) {
        typeModel.setInfo(info);
    }

    @Override
    protected Class<? extends AssetClassInfo> getClassInfoClass() {
        return AssetClassInfo.class;
    }

    @Override
    protected AssetClassEntry toEntry(AssetClassInfo classInfo
    ) throws LisaException {
        // The AssetClassEntry constructor copies the ordering sets and usages from the class info
        // and adds usages it detects from the class itself, such as PORTABLE or JSON.
        return new AssetClassEntry(classInfo);
    }

    @Override
    protected void addTypeModelToList(AssetClassEntry typeEntry,
        List<AssetClassEntry> orderedList) {
        // every ordered list starts with the reference entry
        if (orderedList.isEmpty()) {
            orderedList.add(refEntry);
        }
        GraphUtils.addBeforeAfter(orderedList, typeEntry);
    }

    @Override
    public List<AssetClassEntry> getRegisteredEntriesForType(
            String typeModelType) {
        // Leaves out entries the base class counts as internal. For AssetClassEntry an entry is
        // internal unless it has both the RUNTIME and SELECTABLE usages.
        return super.getNonInternalRegistryEntriesForType(typeModelType);
    }

    @Override
    public AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset) {
        return super.getEntryForTypeModel(asset);
    }

    @Override
    public AssetClassEntry getRegisteredEntryForAssetClass(String clazz) {
        // The key is the asset class's fully qualified name, the same value AssetClassEntry writes
        // as its "class" JSON property and reads back in readFromJson.
        return super.getEntryForTypeModelClass(clazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Asset<?> readAssetFromXml(AssetContext context,
            Element root) throws SAXException, ClassNotFoundException {
        return readFromXml(context, root);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C> Asset<? extends C> readAssetFromXml(
            AssetContext context,
            Element root,
            String type
    ) {
        // The cast to the caller's C is unchecked at runtime because of erasure. A mismatch shows
        // up later as a ClassCastException where the caller uses the asset.
        return (Asset<? extends C>) readFromXml(context, root, type);
    }

    @Override
    public <C> Asset<? extends C> writeAssetToXml(
            AssetContext context, PrintWriter ps,
            Asset<C> disco) {
        writeToXml(context, ps, disco);
        // Returns the very asset that was passed in, after it has been written to the PrintWriter.
        return disco;
    }

    @Override
    public <C> Asset<? extends C> writeFullAssetToXml(
            AssetContext context, PrintWriter ps, Asset<C> disco) {
        writeFullToXml(context, ps, disco);
        return disco;
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromNode(
            AssetContext context, final TestNode tn,
            @Nullable final TestExec te, String type
    ) {
        // tn and te are final so the anonymous reader can capture them. acceptClass limits
        // candidates to entries whose class is a PortableAsset.
        CustomReader<Asset<?>, AssetClassEntry> cre = new CustomReader<Asset<?>, AssetClassEntry>() {
            @Override
            public boolean acceptClass(
                    AssetContext context, String type, AssetClassEntry entry) {
                return PortableAsset.class.isAssignableFrom(entry.getTypeModelClass());
            }
            @Override
            public boolean read(AssetContext context, String type, Asset<?> asset) {
                // Returns true only when the asset reports that it read itself from the test node.
                if (((PortableAsset<?>) asset).readFromTestNode(context, tn,
                        te)) {
                    // The guard avoids building the message string when debug logging is off.
                    if (logger.isDebugEnabled()) {
                        logger.debug("Read asset for " + type + ": " +
                                asset.getClass().getName() +
                                " from test node");
                    }
                    return true;
                }
                return false;
            }
        };
        @SuppressWarnings("unchecked")
        PortableAsset<? extends C> asset =
                (PortableAsset<? extends C>) readCustom(context, type, cre);
        return asset;
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromVseCarrier(
            AssetContext context,
            final IBodyCarrier carrier,
            final TestExec te, String type
    ) {
        CustomReader<Asset<?>, AssetClassEntry> cre = new CustomReader<Asset<?>, AssetClassEntry>() {
            @Override
            public boolean acceptClass(
                    AssetContext context, String type, AssetClassEntry entry) {
                return PortableAsset.class.isAssignableFrom(entry.getTypeModelClass());
            }
            @Override
            public boolean read(AssetContext context, String type, Asset<?> asset) {
                // The read succeeds only when the asset is a PortableAsset and readFromVseCarrier
                // returns true. Otherwise false is returned.
                if (asset instanceof PortableAsset  &&
                        ((PortableAsset<?>) asset).readFromVseCarrier(context, carrier, te)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Read asset for " + type + ": " +
                                asset.getClass().getName() +
                                " from Vse Carrier");
                    }
                    return true;
                }
                return false;
            }
        };
        @SuppressWarnings("unchecked")
        PortableAsset<? extends C> asset =
                (PortableAsset<? extends C>) readCustom(context, type, cre);
        return asset;
    }

}
