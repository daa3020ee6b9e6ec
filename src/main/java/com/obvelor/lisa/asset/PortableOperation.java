/*
 * Operation that can also be written to and read from test nodes and Vse carriers. The operation
 * registry chooses only classes of this type when reading from either source, and treats a true
 * result from readFromTestNode or readFromVseCarrier as a successful load.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

public interface PortableOperation<M> extends Operation<M>, Prefixable {

	public abstract TestNode createTestNode(AssetContext pContext);
	
	public abstract void writeToTestNode(AssetContext pContext, TestNode pNode, ParameterList pDefinedParams, ParameterList pIgnoreParams) throws LisaException;
	
	public abstract boolean readFromTestNode(AssetContext pContext, TestNode pNode, TestExec pTestExec);
	
	public abstract void writeToVseCarrier(AssetContext pContext, IBodyCarrier pCarrier, ParameterList pIgnoreParams) throws LisaException;
	
	public abstract boolean readFromVseCarrier(AssetContext pContext, IBodyCarrier pCarrier, TestExec pTestExec);
	
}
