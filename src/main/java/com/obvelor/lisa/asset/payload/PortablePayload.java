/*
 * Payload that can move its content to and from test nodes and VSE body carriers; writes may throw
 * a LisaException, while reads return a boolean and never declare one.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

public interface PortablePayload<C> extends Payload<C>{
//methods

	void writeToTestNode (AssetContext context,String prefix, TestNode node, ParameterList config, ParameterList nodePropertyList) throws LisaException;
	boolean readFromTestNode (AssetContext context,TestNode node, TestExec exec);

	void writeToVseCarrier(AssetContext context,IBodyCarrier portal,ParameterList lisaConfiguration) throws LisaException;
	boolean readFromVseCarrier(AssetContext context,IBodyCarrier portal, TestExec exec);
}
