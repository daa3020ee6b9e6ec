/*
 * Wraps another asset class registry so that each non-null asset read through the four overridden
 * read methods is first read by the superclass, then saved to the context's asset database. The
 * object the database returns is handed back to the caller in place of the one that was read.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * {@link AssetClassRegistry} implementation which auto-saves all Assets as they are read.
 */
class AddingAssetClassRegistry extends AbstractDelegatingAssetClassRegistry {

    private static final Log logger = LogFactory.getLog(AddingAssetClassRegistry.class);

    AddingAssetClassRegistry(AssetClassRegistryImpl delegate) {
        super(delegate);
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromNode(AssetContext context, TestNode node,
        @Nullable TestExec testExec, String type) {
        return (PortableAsset<? extends C>) saveAsset(
            context,
            super.readAssetFromNode(context, node, testExec, type));
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier,
        TestExec testExec, String type) {
        return (PortableAsset<? extends C>) saveAsset(
            context,
            super.readAssetFromVseCarrier(context, carrier, testExec, type));
    }

    @Override
    public Asset<?> readAssetFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        return saveAsset(context, super.readAssetFromXml(context, parent));
    }

    @Override
    public <C> Asset<? extends C> readAssetFromXml(AssetContext context, Element parent, String type) {
        //noinspection unchecked
        return (Asset<? extends C>) saveAsset(context, super.readAssetFromXml(context, parent, type));
    }

    /**
     * A null asset means nothing could be read, so it is returned without a save attempt. If
     * saving throws LisaException, the error is logged and the asset is returned as read, so a
     * failed save does not fail the read but leaves the asset unsaved.
     */
    private static Asset<?> saveAsset(AssetContext context, Asset<?> asset) {
        if( asset != null ) {
            try {
                // The database's return value replaces the read asset, so callers get whatever
                // object saveAsset hands back.
                asset = context.getAssetDatabase().saveAsset(context, asset);
            } catch( LisaException e ) {
                logger.error("Unable to save asset " + asset.getInfo() + ": " + e.getMessage(), e);
            }
        }
        return asset;
    }
}
