package com.obvelor.lisa.stats;

/**
 * This is implemented by something that knows how to display an IObjectNode in some form or another
 */
public interface IObjectNodeViewer {

	/**
	 * Shows the given stats item in whatever form the implementer chooses.
	 */
	public void showObjectNode(StatsNodeItem item);
	
}
