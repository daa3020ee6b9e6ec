/*
 * Forwards grid requests to a parent grid manager, optionally fixing its own default grid, and
 * remembers every parameter-specific grid it hands out so that clear and setEnabled can reach them
 * later. The panel and the specific grids come from gridParent. The default grid comes from the
 * fixed grid when one was given, and otherwise from gridParent.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

public class DelegateMutableGridManager extends AbstractMutableGridManager {
	private final MutableGridManager gridParent;
	private final MutableGrid<Component> grid;
	/**
	 * Filled only by getGrid(SpecParameter); a grid requested twice is stored once because this is
	 * a set.
	 */
	private final Set<MutableGrid<Component>> specificGrids = new HashSet<MutableGrid<Component>>(2);
	
	public DelegateMutableGridManager(MutableGridManager parent) {
		// With no fixed grid, getGrid falls through to the parent's default grid.
		this(parent, (MutableGrid<Component>) null);
	}

	public DelegateMutableGridManager(MutableGridManager parent, MutableGrid<Component> grid) {
		this(parent, parent, grid);
	}
	
	public DelegateMutableGridManager(MutableGridManager parent, MutableGridManager gridParent, MutableGrid<Component> grid) {
		super(parent);
		this.gridParent = gridParent;
		this.grid = grid;
	}

	@Override
	public JPanel getPanel() {
		return (gridParent == null) ? null : gridParent.getPanel();
	}

	@Override
	public MutableGrid<Component> getGrid() {
		return (grid != null) ? grid : gridParent.getGrid();
	}

	@Override
	public MutableGrid<Component> getGrid(SpecParameter parameter) {
		// With no gridParent there is nothing to ask, so the result is null and nothing is
		// recorded.
		MutableGrid<Component> grid = (gridParent == null) ? null : gridParent.getGrid(parameter);
		if (grid != null) specificGrids.add(grid);
		return grid; 
	}

	@Override
	public void clear() {
		if (getGrid() != null) getGrid().clear();
		if (!specificGrids.isEmpty()) {
			for (MutableGrid<Component> specificGrid : specificGrids) specificGrid.clear();
			// Forgetting the grids here means later clear or setEnabled calls only touch grids
			// requested after this clear; setEnabled keeps the set as it is.
			specificGrids.clear();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (getGrid() != null) getGrid().setEnabled(enabled);
		if (!specificGrids.isEmpty()) {
			for (MutableGrid<Component> specificGrid : specificGrids) specificGrid.setEnabled(enabled);
		}
	}
}
