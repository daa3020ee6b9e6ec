package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.OperationClassRegistry;
import com.obvelor.lisa.asset.payload.PayloadClassRegistry;
import com.obvelor.lisa.asset.ui.EditorContext;

/**
 * Single object giving access to the registries, database, runtime and editor context used for assets.
 */
public interface AssetContext {
	/**
	 * @return the context's <code>AssetClassRegistry</code>.
	 */
	AssetClassRegistry getAssetClassRegistry();

	/**
	 * @return the context's <code>PayloadClassRegistry</code>.
	 */
	PayloadClassRegistry getPayloadClassRegistry();

	/**
	 * @return the context's <code>OperationClassRegistry</code>.
	 */
	OperationClassRegistry getOperationClassRegistry();

	/**
	 * @return the database associated with this context, may be <code>null</code>.
	 * @see #getAssetRuntime()
	 */
	AssetDatabase getAssetDatabase();

	/**
	 * @return the runtime context associated with this context, may be <code>null</code>.
	 * @see #getAssetDatabase()
	 */
	AssetRuntime getAssetRuntime();

	/**
	 * The asset prefix registry for this runtime
	 */
	PrefixRegistry<PortableAsset<?>> getAssetPrefixRegistry();

	/**
	 * The operation prefix registry for this runtime
	 */
	PrefixRegistry<PortableOperation<?>> getOperationPrefixRegistry();

	/**
	 * The editor context associated with this asset context
	 */
	EditorContext getEditorContext();
}
