package com.obvelor.lisa.asset.ui.rules;

import java.util.LinkedList;
import java.util.List;

/**
 * A utility class for handling a linked list of rules.
 */
public class GridRuleSetImpl implements GridRuleSet {
	
	/**
	 * Both lists are created lazily and, once created, always hold one null entry separating
	 * prepended rules (before it) from appended rules (after it).
	 */
	private List<GridDisplayRule>	displayRules;
	private List<GridSeparatorRule> separatorRules;
	
	//--------------------------------------------------------------------------------------------
	
	@Override
	public void prependDisplayRule(GridDisplayRule displayRule) {
		displayRules = getList(displayRules);
		
		// Index 0 places the rule ahead of the marker and ahead of earlier prepends, so the last
		// rule prepended is consulted first.
		displayRules.add(0, displayRule);
		return;
	}

	
	@Override
	public void appendDisplayRule(GridDisplayRule displayRule) {
		displayRules = getList(displayRules);

		// Appending lands after the marker, so appended rules keep the order of the calls.
		displayRules.add(displayRule);
		return;
	}
	
	//--------------------------------------------------------------------------------------------
	
	public void prependSeparatorRule(GridSeparatorRule separatorRule) {
		separatorRules = getList(separatorRules);
		
		separatorRules.add(0, separatorRule);
		return;
	}

	
	public void appendSeparatorRule(GridSeparatorRule separatorRule) {
		separatorRules = getList(separatorRules);

		separatorRules.add(separatorRule);
		return;
	}
	
	//--------------------------------------------------------------------------------------------
	
	/**
	 * Adds the rules into the specified rule set. Rules before the null marker are prepended to the corresponding list,
	 * rules after it are appended.
	 * 
	 * @param ruleSet the rule set to which these rules should be added
	 */
	public void addRulesTo(GridRuleSet ruleSet) {
		// A null list means no display rule was ever added here, so the target set gets none.
		if (displayRules != null) {
			boolean append = false;
			List<GridDisplayRule> prepended = new LinkedList<GridDisplayRule>();
			for (GridDisplayRule rule : displayRules) {
				if (rule == null) {
					// The marker itself is never passed on; it only switches from prepending to
					// appending.
					append = true;
				}
				else if (!append) {
					// Each call goes to the front of the target, so these rules are held back in
					// reverse and prepended afterwards, keeping the order they hold here.
					prepended.add(0, rule);
				}
				else {
					ruleSet.appendDisplayRule(rule);
				}
			}
			for (GridDisplayRule rule : prepended) {
				ruleSet.prependDisplayRule(rule);
			}
		}
		
		
		if (separatorRules != null) {
			boolean append = false;
			List<GridSeparatorRule> prepended = new LinkedList<GridSeparatorRule>();
			for (GridSeparatorRule rule : separatorRules) {
				if (rule == null) {
					append = true;
				}
				else if (!append) {
					prepended.add(0, rule);
				}
				else {
					ruleSet.appendSeparatorRule(rule);
				}
			}
			for (GridSeparatorRule rule : prepended) {
				ruleSet.prependSeparatorRule(rule);
			}
		}
		
		return;
	}
	
	
	// The null entry marks where prepended rules end and appended rules begin
	private static <E> List<E> getList(List<E> list) {
		if (list == null) {
			list = new LinkedList<E>();
			list.add(null);
		}
		
		return list;
	}

}
