package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;

/**
 * Operation.
 *
 */
public interface Operation<M> extends TypeModel<M, Operation<M>> {

    /**
     * Get description.
     *
     * @return description
     */
    String getDescription();

    /**
     * Set description.
     *
     * @param description
     *            description
     */
    void setDescription(String description);

    /**
     * Get name of the operation.
     *
     * @return name
     */
    String getName();

    /**
     * Set name of the operation. A default value should be set when the name is null.
     *
     * @param name
     *            name of the operation
     */
    void setName(String name);

    /**
     * Get the editor plug-in for this operation.
     *
     * @param assetContext
     *            asset context
     * @return PayloadEditorPlugin
     */
    PayloadEditorPlugin getEditorPlugin(AssetContext assetContext);

    /**
     * Get the viewer plug-in for this operation.
     *
     * @param assetContext
     *            asset context
     * @return PayloadViewerPlugin
     */
    PayloadViewerPlugin getViewerPlugin(AssetContext assetContext);

    /**
     * Equality is redeclared here so implementations give it value semantics together with
     * hashCode.
     */
    @Override
    boolean equals(Object thatObject);

    @Override
    int hashCode();

}
