package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.test.LisaException;

/**
 * A visitor that takes an {@link Operation} or a {@link TypeModel} that may
 * contain Operations as parameters. This class passes anything that is not an
 * instance of Operation down the the {@link TypeModel#visitParameters} method.
 *
 */
public abstract class OperationVisitor implements TypeModelVisitor {

    /**
     * @see com.obvelor.lisa.asset.TypeModelVisitor#visit(com.obvelor.lisa.asset.AssetContext,
     *      com.obvelor.lisa.asset.TypeModel)
     */
    @SuppressWarnings("unchecked")
    public <T extends TypeModel> T visit(AssetContext context, T typeModel)
            throws LisaException {
        // Operations go to the abstract overload, which may return a replacement; the cast back to
        // T is unchecked.
        if (typeModel instanceof Operation) {
            return (T) visit(context, (Operation) typeModel);
        } else {
            // Any other model is not replaced; the visitor descends into its parameters and the
            // same instance is returned.
            typeModel.visitParameters(context, this);
            return typeModel;
        }
    }

    /**
     * If the visitor changes the content of the operation, it must create a new
     * one with its changes and return that operation from this function.
     */
    public abstract <C> Operation<C> visit(AssetContext context,
            Operation<C> co) throws LisaException;

}
