package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * @see AssetClassEntry
 */
public interface AssetClassRegistry {
    /**
     * get the list of registered entries that support the provided type.
     *
     * @param assetClassType the type to look up
     * @return the registered <code>AssetClassEntry</code>'s that support the
     * specified type.
     */
    List<AssetClassEntry> getRegisteredEntriesForType(String assetClassType);

    /**
     * @param category
     * @param assetClassType
     * @return the registered <code>AssetClassEntry</code>'s for the specified
     * category and type.
     */
    Set<AssetClassEntry> getRegisteredEntriesForCategoryAndType(String category, String assetClassType);

    /**
     * Returns a {@link Map} of {@link AssetClassEntry} with the following hierarchy: 
     * <code>Category Type -> Category Name -> Set&lt;AssetClassEntry&gt;</code> 
     */
    Map<String, Map<String, Set<AssetClassEntry>>> getRegisteredTree();

    /**
     * getter for the registered entry associated with the specified asset
     * instance.
     *
     * @param asset
     * @return the registered entry for the asset.
     */
    AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset);

    /**
     * getter for the registered entry associated with the specified asset
     * class.
     *
     * @param clazz
     * @return the registered entry for the asset class.
     */
    AssetClassEntry getRegisteredEntryForAssetClass(String clazz);

    /**
     * Reads an asset without a type hint; a class named in the XML that cannot be loaded raises
     * ClassNotFoundException.
     */
    Asset<?> readAssetFromXml(AssetContext assetContext, Element root) throws SAXException, ClassNotFoundException;
    /**
     * Read the definition of an asset from XML.
     *
     * @param <C>     The root asset that this asset should represent. Not enforced and throws a
     *                <code>ClassCastException</code> if the wrong type of asset is returned.
     * @param context The {@link AssetContext} to use
     * @param root    XML definition
     * @param type    Type of the asset to read
     * @return Asset at the root of the definition.
     */
    <C> Asset<? extends C> readAssetFromXml(
            AssetContext context,
            Element root,
            String type);

    <C> Asset<? extends C> writeAssetToXml(
            AssetContext context, PrintWriter ps,
            Asset<C> disco);

    <C> Asset<? extends C> writeFullAssetToXml(
            AssetContext context, PrintWriter ps,
            Asset<C> disco);

    /**
     * Read the definition of an asset from a test node.
     *
     * @param <C>      The root asset that this asset should represent. Not enforced and throws a
     *                 <code>ClassCastException</code> if the wrong type of asset is returned.
     * @param context  The Asset context to use
     * @param tn       The testNode to get the definition from
     * @param te       Optional TestExec
     * @param type     Type of the asset to read
     * @return Asset at the root of the definition.
     */
    <C> PortableAsset<? extends C> readAssetFromNode(
            AssetContext context,
            TestNode tn,
            @Nullable TestExec te,
            String type);

    /**
     * Read the definition of an asset from a VSE body carrier.
     *
     * @param <C>
     *             The root asset that this asset should represent. Not enforced and throws a
     *             <code>ClassCastException</code> if the wrong type of asset is returned.
     * @param context
     *             The Asset context to use
     * @param ibc
     *             Body carrier
     * @param testExec
     *             The test exec
     * @param type
     *             Type of the asset to read
     * @return Asset at the root of the definition
     */
    <C> PortableAsset<? extends C> readAssetFromVseCarrier(
            AssetContext context,
            IBodyCarrier ibc,
            TestExec testExec,
            String type);
}
