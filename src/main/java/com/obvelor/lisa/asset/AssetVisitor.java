package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Base visitor for {@link Asset}-compatible {@link TypeModel} classes.
 *
 *
 */
public abstract class AssetVisitor implements TypeModelVisitor
{


    /**
     * <p>
     * Override of {@link TypeModelVisitor#visit(com.obvelor.lisa.asset.AssetContext, TypeModel)} which returns an {@link
     * Asset} or nested parameter which was checked.  The types of the input and result should be the same as well.
     * </p>
     * <p>
     * The default implementation of this method takes care of redirecting a <code>visit()</code> call to the more
     * specific {@link #visit(com.obvelor.lisa.asset.AssetContext, Asset)} if the object is an <code>Asset</code>, as well
     * as re-directing nested parameters to the visitor.
     * </p>
     *
     * @param context Current context
     * @param model   The model to check
     *
     * @return A potentially different object if the {@code model} parameter was an {@link Asset} and was converted by
     * {@link #visit(com.obvelor.lisa.asset.AssetContext, Asset)}
     *
     * @throws LisaException If anything goes wrong
     */
    @Override
    public <T extends TypeModel> T visit(AssetContext context, T model) throws LisaException
    {
        // An asset is handed whole to the abstract visit, and its parameters are not walked here;
        // that visit must recurse if nested assets are to be seen.
        if( model instanceof Asset<?> )
        {
            // The unchecked cast relies on the abstract visit returning the same type it was
            // given; if it returns another kind of asset, the caller fails later with a
            // ClassCastException.
            model = (T)visit( context, (Asset<?>)model );
        }
        else
        {
            // Models that are not assets only pass the visitor on to their parameters, so the
            // object returned is always the input itself.
            model.visitParameters( context, this );
        }

        return model;
    }

    /**
     * Specific implementation for {@link Asset}s to be checked.
     *
     * @param context Execution context
     * @param asset   Asset to be referenced
     *
     * @return A potentially different {@link Asset} than was passed in
     *
     * @throws LisaException If anything goes wrong
     */
    public abstract <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException;
}
