package com.obvelor.lisa.gui;

/**
 * Identifies something as able to respond to a trigger to redraw itself for zooming
 * 
 */
public interface Zoomable {

	/**
	 * called when components should sleep/stop recalculating (use a bool)
	 */
	public void aboutToZoom();

	/**
	 * called when zooming is done
	 */
	public void finishedZoom();
}
