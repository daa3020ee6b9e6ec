package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;

import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Keeps the display and separator rules of a grid manager.  A decision is asked of our own rules
 * in order, each seeing the decision of those before it, and then of the parent manager's, so the
 * rules of a nested grid come before those of the grids around it.
 */
public abstract class AbstractMutableGridManager implements MutableGridManager {

	private final MutableGridManager parent;
	private final List<GridDisplayRule> displayRules = new LinkedList<GridDisplayRule>();
	private final List<GridSeparatorRule> separatorRules = new LinkedList<GridSeparatorRule>();

	protected AbstractMutableGridManager() {
		this(null);
	}

	/**
	 * @param parent the manager whose rules follow ours, or <code>null</code>
	 */
	protected AbstractMutableGridManager(MutableGridManager parent) {
		this.parent = parent;
	}

	@Override
	public GridDisplayMode getDisplayMode(SpecParameter spec, SpecParameterContainer parentSpec, @Nullable GridDisplayMode previousDecision) {
		// The incoming decision seeds the chain; each rule may keep it or replace it.
		GridDisplayMode decision = previousDecision;
		// Iterates a copy, so rules added meanwhile do not disturb the loop and the lock is not
		// held while rules run.
		for (GridDisplayRule rule : getDisplayRules()) {
			decision = rule.getDisplayMode(spec, parentSpec, decision);
		}
		// The parent's rules run last and so may override ours.
		if (parent != null) {
			decision = parent.getDisplayMode(spec, parentSpec, decision);
		}
		return decision;
	}

	@Override
	public GridSeparator getSeparator(SpecParameterContainer parentSpec, @Nullable SpecParameter spec, Position position,
			GridDisplayMode mode, @Nullable GridSeparator previousDecision) {
		GridSeparator decision = previousDecision;
		for (GridSeparatorRule rule : getSeparatorRules()) {
			decision = rule.getSeparator(parentSpec, spec, position, mode, decision);
		}
		if (parent != null) {
			decision = parent.getSeparator(parentSpec, spec, position, mode, decision);
		}
		return decision;
	}

	@Override
	public synchronized void prependDisplayRule(GridDisplayRule displayRule) {
		// A prepended rule runs before all existing ones.
		displayRules.add(0, displayRule);
	}

	@Override
	public synchronized void appendDisplayRule(GridDisplayRule displayRule) {
		displayRules.add(displayRule);
	}

	@Override
	public synchronized void prependSeparatorRule(GridSeparatorRule separatorRule) {
		separatorRules.add(0, separatorRule);
	}

	@Override
	public synchronized void appendSeparatorRule(GridSeparatorRule separatorRule) {
		separatorRules.add(separatorRule);
	}

	private synchronized List<GridDisplayRule> getDisplayRules() {
		// Copied under the lock that the add methods also hold.
		return new LinkedList<GridDisplayRule>(displayRules);
	}

	private synchronized List<GridSeparatorRule> getSeparatorRules() {
		return new LinkedList<GridSeparatorRule>(separatorRules);
	}
}
