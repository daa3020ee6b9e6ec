package com.obvelor.lisa.asset.ui.rules;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;

import javax.annotation.Nullable;

/**
 * A rule for determining what type of separator should appear before a property.
 */
public interface GridSeparatorRule {
	/**
	 * Shared instances with no custom plugin that rules can return directly instead of building a
	 * new separator.
	 */
	public static final GridSeparator NONE =  new GridSeparator(GridSeparatorType.NONE,  null);
	public static final GridSeparator LINE =  new GridSeparator(GridSeparatorType.LINE,  null);
	public static final GridSeparator TITLE_BAR =  new GridSeparator(GridSeparatorType.TITLE_BAR,  null);
	public static final GridSeparator HIDE = new GridSeparator(GridSeparatorType.HIDE, null);
	
	/**
	 * The default separator for a parameter.
	 */
	public static final GridSeparator DEFAULT = NONE;
	
	/**
	 * Determines which separator appears before the specified parameter.
	 * 
	 * @param parentSpec the parent parameter
	 * @param spec the parameter
	 * @param position the position of the display component within the group
	 * @param mode the display mode of the parameter
	 * @param previousDecision the previous decision or null if this is the first rule
	 * 
	 * @return the separator
	 */
	public GridSeparator getSeparator(SpecParameterContainer parentSpec, @Nullable SpecParameter spec, Position position, GridDisplayMode mode, @Nullable GridSeparator previousDecision);

	
	/**
	 * A position in the display container.
	 */
	public static enum Position {
		/**
		 * Where the component sits within its group, passed so a rule can decide differently for
		 * the first or last entry.
		 */
		FIRST,
		MIDDLE,
		LAST
	}
	
}
