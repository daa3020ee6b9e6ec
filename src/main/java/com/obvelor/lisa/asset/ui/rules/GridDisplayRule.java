package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;

import javax.annotation.Nullable;

/**
 * A display rule returns the display mode for a parameter or group of parameters. When parameters are displayed, the children of
 * each node in the display hierarchy are either handled by the node's editor plugin or shown if this method returns
 * COMPACT. If the method returns EMBEDDED, a child and its entire hierarchy are displayed. The process continues until a COMPACT node is reached.
 */
public interface GridDisplayRule {
	
	/**
	 * The default display mode for a parameter.
	 */
	public static final GridDisplayMode DEFAULT = GridDisplayMode.COMPACT;
	
	
	/**
	 * Determines how the specified parameter is displayed.
	 * 
	 * @param spec the parameter
	 * @param parentSpec the parent parameter
	 * @param previousDecision the previous decision or null if this is the first rule
	 * 
	 * @return the display mode or null if no decision
	 */
	public GridDisplayMode getDisplayMode(SpecParameter spec, SpecParameterContainer parentSpec, @Nullable GridDisplayMode previousDecision);

}
