package com.obvelor.lisa.asset.ui.rules;

/**
 * A interface for handling a linked list of rules.
 */
public interface GridRuleSet {
	/**
	 * Prepended rules always come before appended ones; within each side the implementation
	 * decides the order.
	 */
	public void prependDisplayRule(GridDisplayRule displayRule);
	
	public void appendDisplayRule(GridDisplayRule displayRule);
	

	public void prependSeparatorRule(GridSeparatorRule separatorRule);
	
	public void appendSeparatorRule(GridSeparatorRule separatorRule);

}
