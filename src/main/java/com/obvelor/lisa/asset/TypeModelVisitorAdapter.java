/*
 * A default visitor that sends each model to a typed hook by kind, checking Asset, then Payload,
 * then Operation, and otherwise just visits its parameters. Each hook by default asks the model to
 * visit its own parameters with this visitor, which recurses into nested models, and then returns
 * the same model. Subclasses override hooks to inspect or replace models.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.test.LisaException;

import java.util.List;

public class TypeModelVisitorAdapter implements TypeModelVisitor {

    @Override
    public <T extends TypeModel> T visit(AssetContext runtimeContext, T typeModel) throws LisaException {
        // The order of checks matters: a model that is both an Asset and a Payload goes only to
        // the Asset hook.
        if (typeModel instanceof Asset) {
            typeModel = (T) visit(runtimeContext, (Asset) typeModel);

        } else if (typeModel instanceof Payload) {
            typeModel = (T) visit(runtimeContext, (Payload) typeModel);

        } else if (typeModel instanceof Operation) {
            typeModel = (T) visit(runtimeContext, (Operation) typeModel);

        } else {
            typeModel = visitParameters(runtimeContext, typeModel);
        }

        return typeModel;
    }

    /**
     * Hands this visitor to each spec parameter in list order; an empty list does nothing.
     */
    public void visit(AssetContext runtimeContext, List<? extends SpecParameter<?, ?>> specParameterList) throws LisaException {

        for (SpecParameter<?, ?> specParameter : specParameterList) {
            specParameter.visit(runtimeContext, this);
        }
    }

    /**
     * Returns the model itself; any replacement happens inside it, as when a model stores the
     * visitor's result for a nested model.
     */
    protected <T extends TypeModel> T visitParameters(AssetContext runtimeContext, T typeModel) throws LisaException {
        typeModel.visitParameters(runtimeContext, this);
        return typeModel;
    }

    public <C> Asset<C> visit(AssetContext runtimeContext, Asset<C> asset) throws LisaException {
        return visitParameters(runtimeContext, asset);
    }

    public <C> Payload<C> visit(AssetContext runtimeContext, Payload<C> payload) throws LisaException {
        return visitParameters(runtimeContext, payload);
    }

    public <C> Operation<C> visit(AssetContext runtimeContext, Operation<C> operation) throws LisaException {
        return visitParameters(runtimeContext, operation);
    }
}
