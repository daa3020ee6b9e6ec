package com.obvelor.lisa.coordinator;

/**
 * LoadOptimizerEventListener supports the
 * LoadOptimizer
 * 		
 */
public interface LoadOptimizerEventListener {
	// defines the abilities of something that wants to listen for events
	// from the load optimizer
	
	/**
	 * let that something know what the optimizer is up to
	 * @param statusMessage
	 */
	public void loadOptimizerStatusUpdate(String statusMessage);
}
