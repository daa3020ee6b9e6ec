package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.annotation.Nullable;

/**
 * An asset that can be written to and read back from both test nodes and VSE carriers.
 */
public interface PortableAsset<C> extends Asset<C>, Prefixable {

	/**
	 * Creates a TestNode in the right format for this asset.
	 * @param pContext asset context
	 * @return newly created node
	 */
	public abstract TestNode createTestNode(AssetContext pContext);
	
	/**
	 * Writes this asset to the given test node
	 * @param pContext asset context
	 * @param pNode node to write to
	 * @param pDefinedParams defined parameters
	 * @param pIgnoreParams parameters to ignore
	 * @throws LisaException unable to write
	 */
	public abstract void writeToTestNode(AssetContext pContext, TestNode pNode, ParameterList pDefinedParams, ParameterList pIgnoreParams) throws LisaException;
	
	/**
	 * Tries to read from the given test node
	 * @param pContext asset context
	 * @param pNode test node
	 * @param pTestExec test exec instance
	 * @return true if successful
	 */
	public abstract boolean readFromTestNode(AssetContext pContext, TestNode pNode, @Nullable TestExec pTestExec);
	
	/**
	 * Writes this asset to the Vse Carrier
	 * @param pContext asset context
	 * @param pCarrier Vse Carrier to write to
	 * @param pIgnoreParams parameters to ignore
	 * @throws LisaException unable to write
	 */
	public abstract void writeToVseCarrier(AssetContext pContext, IBodyCarrier pCarrier, ParameterList pIgnoreParams) throws LisaException;
	
	/**
	 * Tries to read from the given Vse Carrier
	 * @param pContext asset context
	 * @param pCarrier Vse Carrier
	 * @param pTestExec test exec instance
	 * @return true if successful
	 */
    public abstract boolean readFromVseCarrier(AssetContext pContext, IBodyCarrier pCarrier, TestExec pTestExec);
	
}
