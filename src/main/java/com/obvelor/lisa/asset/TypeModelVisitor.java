package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Used to walk an {@link AssetContext} and visit every asset running in that context.
 * Every visit includes the context so that the visitor can know the exact context for
 * which instances are about to be created.
 *
 */
public interface TypeModelVisitor {
    /**
     * Visit a {@link TypeModel}.
     *
     * @param runtimeContext the {@link AssetContext} for the run
     * @param typeModel      the {@link TypeModel}
     * @return the new model
     * @throws LisaException if a problem occurs
     */
    <T extends TypeModel> T visit(AssetContext runtimeContext, T typeModel) throws LisaException;
}
