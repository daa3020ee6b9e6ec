package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridRuleSet;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Abstract layer that allows us to manage a mutable grid layout
 */
public interface MutableGridManager extends GridDisplayRule, GridSeparatorRule, GridRuleSet {
	
	/**
	 * Get the default grid.  If a specific grid is defined then you have to ask for a particular grid 
	 * @return the default grid, or null if we have no specialized grids
	 */
	public MutableGrid<Component> getGrid();
	
	/**
	 * Get a grid for a specific grid manager.
	 * @param parameter the supporting parameter
	 * @return the grid, or null if none available
	 */
	public MutableGrid<Component> getGrid(SpecParameter parameter);
	
	/**
	 * Clear any managed grid
	 */
	public void clear();
	
	/**
	 * Enable or disable any managed grid
	 * @param enabled the new enabled value
	 */
	public void setEnabled(boolean enabled);
	
	/**
	 * Get the grid panel
	 * @return the panel
	 */
	public JPanel getPanel();
}
