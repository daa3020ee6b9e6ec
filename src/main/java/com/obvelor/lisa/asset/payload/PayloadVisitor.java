package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.TypeModel;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.test.LisaException;

/**
 * Base class for visitors of Payload objects; other type models are descended into
 * through their parameters.
 * For more details see {@link TypeModelVisitor}.
 */
public abstract class PayloadVisitor implements TypeModelVisitor{
	//**************************************************************************
	//** implementation of the TypeModelVisitor interface

	public <T extends TypeModel>T visit(AssetContext context,T model) throws LisaException{
		// Payloads are handed to the abstract visit; every other model is walked through its
		// parameters, so nested payloads are still reached.
		if(model instanceof Payload<?>){
			visit((Payload<?>)model);
		}else{
			model.visitParameters(context,this);
		}
		// The model is returned unchanged.
		return model;
	}

	/**
	 * Visits the given {@link Payload} object
	 * @param payload
	 * @throws LisaException
	 */
	public abstract void visit(Payload<?> payload) throws LisaException;
}
