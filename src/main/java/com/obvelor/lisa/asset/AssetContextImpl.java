/*
 * Holds the set of services one asset context exposes: database, asset, payload and operation
 * class registries, runtime, two prefix registries and an editor context. All are fixed at
 * construction and returned by plain getters. Two constructors take a base context and copy from
 * it each service passed as null, so a derived context overrides only what it supplies. Three
 * constructors take no base and store their arguments as given. Fields those constructors lack get
 * fixed defaults: a null editor context or shared prefix registries.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.OperationClassRegistry;
import com.obvelor.lisa.asset.payload.PayloadClassRegistry;
import com.obvelor.lisa.asset.ui.EditorContext;

class AssetContextImpl implements AssetContext {
	/**
	 * Shared by every instance built with the five-argument constructor. They are
	 * NoopPrefixRegistryImpl objects labelled "asset" and "operation".
	 */
	private static final PrefixRegistry<PortableAsset<?>> defaultAssetPrefixRegistry = new NoopPrefixRegistryImpl<PortableAsset<?>>("asset");
	private static final PrefixRegistry<PortableOperation<?>> defaultOperationPrefixRegistry = new NoopPrefixRegistryImpl<PortableOperation<?>>("operation");


	/**
	 * All fields are final, so a context's services never change after construction. A different
	 * set needs a new context.
	 */
	private final AssetDatabase assetDatabase;
	private final AssetClassRegistry assetClassRegistry;
    private final PayloadClassRegistry payloadClassRegistry;
    private final OperationClassRegistry operationClassRegistry;
    private final AssetRuntime assetRuntime;
    private final PrefixRegistry<PortableAsset<?>> assetPrefixRegistry;
    private final PrefixRegistry<PortableOperation<?>> operationPrefixRegistry;
    private final EditorContext editorContext;

    /**
     * Each null argument is replaced by the matching getter on base. base is dereferenced only for
     * those nulls, so it may be null only when every argument is non-null.
     */
    AssetContextImpl(AssetContext base,
                     AssetDatabase assetDatabase,
                     AssetClassRegistry assetClassRegistry,
                     PayloadClassRegistry payloadClassRegistry,
                     OperationClassRegistry operationClassRegistry,
                     AssetRuntime assetRuntime,
                     PrefixRegistry<PortableAsset<?>> assetPrefixRegistry,
                     PrefixRegistry<PortableOperation<?>> operationPrefixRegistry,
                     EditorContext editorContext) {
        // For example, passing null for everything except assetRuntime yields a context that
        // shares base's database, registries and editor context but uses the new runtime.
        this.assetDatabase = assetDatabase != null ? assetDatabase : base.getAssetDatabase();
        this.assetClassRegistry = assetClassRegistry != null ? assetClassRegistry : base.getAssetClassRegistry();
        this.payloadClassRegistry = payloadClassRegistry != null ? payloadClassRegistry : base.getPayloadClassRegistry();
        this.operationClassRegistry = operationClassRegistry != null ? operationClassRegistry
        		: base.getOperationClassRegistry();
        this.assetRuntime = assetRuntime != null ? assetRuntime : base.getAssetRuntime();
        this.assetPrefixRegistry = assetPrefixRegistry != null ? assetPrefixRegistry : base.getAssetPrefixRegistry();
        this.operationPrefixRegistry = operationPrefixRegistry != null ? operationPrefixRegistry : base
                .getOperationPrefixRegistry();
        this.editorContext = editorContext != null ? editorContext : base.getEditorContext();
    }

    /**
     * Same fallback rule as the constructor above, except for the editor context, which has no
     * parameter here.
     */
    AssetContextImpl(AssetContext base,
                     AssetDatabase assetDatabase,
                     AssetClassRegistry assetClassRegistry,
                     PayloadClassRegistry payloadClassRegistry,
                     OperationClassRegistry operationClassRegistry,
                     AssetRuntime assetRuntime,
                     PrefixRegistry<PortableAsset<?>> assetPrefixRegistry,
                     PrefixRegistry<PortableOperation<?>> operationPrefixRegistry) {
        this.assetDatabase = assetDatabase != null ? assetDatabase : base.getAssetDatabase();
        this.assetClassRegistry = assetClassRegistry != null ? assetClassRegistry : base.getAssetClassRegistry();
        this.payloadClassRegistry = payloadClassRegistry != null ? payloadClassRegistry : base.getPayloadClassRegistry();
        this.operationClassRegistry = operationClassRegistry != null ? operationClassRegistry
                : base.getOperationClassRegistry();
        this.assetRuntime = assetRuntime != null ? assetRuntime : base.getAssetRuntime();
        this.assetPrefixRegistry = assetPrefixRegistry != null ? assetPrefixRegistry : base.getAssetPrefixRegistry();
        this.operationPrefixRegistry = operationPrefixRegistry != null ? operationPrefixRegistry : base
                .getOperationPrefixRegistry();
        // The editor context is set to null, not copied from base, even when base has one.
        this.editorContext = null;
    }
    
	/**
	 * No base to fall back on: a null argument stays null and the matching getter returns null.
	 */
	AssetContextImpl(AssetDatabase assetDatabase,
			AssetClassRegistry assetClassRegistry,
			PayloadClassRegistry payloadClassRegistry,
			OperationClassRegistry operationClassRegistry,
			AssetRuntime assetRuntime,
			PrefixRegistry<PortableAsset<?>> assetPrefixRegistry,
			PrefixRegistry<PortableOperation<?>> operationPrefixRegistry,
			EditorContext editorContext) {
		this.assetDatabase = assetDatabase;
		this.assetClassRegistry = assetClassRegistry;
        this.payloadClassRegistry = payloadClassRegistry;
        this.operationClassRegistry = operationClassRegistry;
        this.assetRuntime = assetRuntime;
        this.assetPrefixRegistry = assetPrefixRegistry;
        this.operationPrefixRegistry = operationPrefixRegistry;
        this.editorContext = editorContext;
	}

	/**
	 * Like the constructor above but without an editor context, which is left null.
	 */
	AssetContextImpl(AssetDatabase assetDatabase,
			AssetClassRegistry assetClassRegistry,
			PayloadClassRegistry payloadClassRegistry,
			OperationClassRegistry operationClassRegistry,
			AssetRuntime assetRuntime,
			PrefixRegistry<PortableAsset<?>> assetPrefixRegistry,
			PrefixRegistry<PortableOperation<?>> operationPrefixRegistry) {
		this.assetDatabase = assetDatabase;
		this.assetClassRegistry = assetClassRegistry;
        this.payloadClassRegistry = payloadClassRegistry;
        this.operationClassRegistry = operationClassRegistry;
        this.assetRuntime = assetRuntime;
        this.assetPrefixRegistry = assetPrefixRegistry;
        this.operationPrefixRegistry = operationPrefixRegistry;
        this.editorContext = null;
	}
	
	/**
	 * Substitutes the shared default prefix registries, so getAssetPrefixRegistry and
	 * getOperationPrefixRegistry never return null for contexts built this way. The editor context
	 * is null.
	 */
	AssetContextImpl(AssetDatabase assetDatabase,
					AssetClassRegistry assetClassRegistry,
					PayloadClassRegistry payloadClassRegistry,
					OperationClassRegistry operationClassRegistry,
					AssetRuntime assetRuntime) {
		this.assetDatabase = assetDatabase;
		this.assetClassRegistry = assetClassRegistry;
        this.payloadClassRegistry = payloadClassRegistry;
        this.operationClassRegistry = operationClassRegistry;
        this.assetRuntime = assetRuntime;
        this.assetPrefixRegistry = defaultAssetPrefixRegistry;
        this.operationPrefixRegistry = defaultOperationPrefixRegistry;
        this.editorContext = null;
	}


    /**
     * Each getter returns the stored reference as is, with no copying or lazy creation. Whether it
     * can be null depends on the constructor used.
     */
    @Override
    public PayloadClassRegistry getPayloadClassRegistry() {
		return payloadClassRegistry;
	}
	

    @Override
    public AssetClassRegistry getAssetClassRegistry() {
		return assetClassRegistry;
	}

    @Override
	public OperationClassRegistry getOperationClassRegistry() {
		return operationClassRegistry;
	}

    @Override
    public PrefixRegistry<PortableAsset<?>> getAssetPrefixRegistry() {
        return assetPrefixRegistry;
    }

    @Override
    public PrefixRegistry<PortableOperation<?>> getOperationPrefixRegistry() {
        return operationPrefixRegistry;
    }

    @Override
    public AssetDatabase getAssetDatabase() {
		return assetDatabase;
	}

    @Override
    public AssetRuntime getAssetRuntime() {
		return assetRuntime;
	}

    @Override
    public EditorContext getEditorContext() {
		return editorContext;
	}

}
