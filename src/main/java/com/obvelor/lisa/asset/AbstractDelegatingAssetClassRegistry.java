/*
 * Forwards every AssetClassRegistry call unchanged to the wrapped AssetClassRegistryImpl and adds
 * no behavior of its own. It is package-private and not abstract. No method is final, so a
 * subclass can override a single call while all the others still reach the delegate. Results,
 * including collections and maps, are handed back exactly as the delegate returns them.
 */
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

class AbstractDelegatingAssetClassRegistry implements AssetClassRegistry {
    /**
     * Set only by the constructor and never checked for null. A null delegate fails on the first
     * forwarded call.
     */
    private AssetClassRegistryImpl delegate;
    
    AbstractDelegatingAssetClassRegistry(AssetClassRegistryImpl delegate){
        this.delegate = delegate;
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromNode(AssetContext context, TestNode node, @Nullable TestExec testExec, String type) {
        return delegate.readAssetFromNode(context, node, testExec, type);
    }

    @Override
    public <C> PortableAsset<? extends C> readAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec, String type) {
        return delegate.readAssetFromVseCarrier(context, carrier, testExec, type);
    }

    @Override
    public Asset<?> readAssetFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        return delegate.readAssetFromXml(context, parent);
    }

    /**
     * The unchecked warning on this generic forwarding is suppressed. No type check is added here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <C> Asset<? extends C> readAssetFromXml(AssetContext context, Element parent, String type) {
        return delegate.readAssetFromXml(context, parent, type);
    }

    @Override
    public List<AssetClassEntry> getRegisteredEntriesForType(String type) {
        // The result is the delegate's own list, with no copy made here.
        return delegate.getRegisteredEntriesForType(type);
    }

    @Override
    public Set<AssetClassEntry> getRegisteredEntriesForCategoryAndType(String category, String type) {
        return delegate.getRegisteredEntriesForCategoryAndType(category, type);
    }

    /**
     * The nested map goes from category to type to entries, and it is returned without copying.
     */
    @Override
    public Map<String, Map<String, Set<AssetClassEntry>>> getRegisteredTree() {
        return delegate.getRegisteredTree();
    }

    @Override
    public AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset) {
        return delegate.getRegisteredEntryForAsset(asset);
    }

    @Override
    public AssetClassEntry getRegisteredEntryForAssetClass(String assetClass) {
        return delegate.getRegisteredEntryForAssetClass(assetClass);
    }

    @Override
    public <C> Asset<? extends C> writeAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        return delegate.writeAssetToXml(context, ps, asset);
    }

    @Override
    public <C> Asset<? extends C> writeFullAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        // Differs from writeAssetToXml only in which delegate method it calls. Any difference in
        // output comes from the delegate.
        return delegate.writeFullAssetToXml(context, ps, asset);
    }

}
