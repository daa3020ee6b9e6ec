package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.List;

/**
 * An asset that has special hints from the user to generate parameters based on the siblings in the AssetEditor. This
 * should only be implemented with workflow assets that use their siblings' parameters in background operations
 * on siblings. This should be used sparingly.
 *
 */
public interface AutoConfigurableAsset<C> extends Asset<C>
{
    /**
     * Parameters are guarenteed to be empty for the operation.
     *
     * @param context   The context of execution
     * @param itemsToDo the assets that are sibling to this (same types and parent, both not in workflow)
     *
     * @return <code>true</code> if the params were generated as sub-params of this asset
     *
     * @throws LisaException generic problem
     */
    boolean autoConfigure(AssetContext context, List<Asset<?>> itemsToDo)
        throws LisaException;
}
