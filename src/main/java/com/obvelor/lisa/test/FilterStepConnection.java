package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Collection;

/**
 * Connection between editor steps based upon a parameter present on a
 * filter; the parameter's value names the connected step.
 */
public final class FilterStepConnection extends StepConnection {
	private ParameterList parameterList;

	private String parameterName;

	/**
	 * Adds a new alternate parameter connection.
	 * 
	 * @param sourceStep
	 *            The step name.
	 * @param filter
	 *            The post- or pre-filter.
	 * @param parameterList
	 *            The parameter list for the filter.
	 * @param parameterName
	 *            The name of the parameter to get.
	 * @param description
	 *            A description for the step connection.
	 * @param collection
	 *            The collection to add to.
	 */
	public static void alternate(String sourceStep, FilterInterface filter,
			ParameterList parameterList, String parameterName,
			String description, Collection<StepConnection> collection) {
		addConnection(sourceStep, StepConnectionType.ALTERNATE, filter,
				parameterList, parameterName, description, collection);
	}

	/**
	 * Adds a new on-error parameter connection.
	 * 
	 * @param sourceStep
	 *            The step name.
	 * @param filter
	 *            The post- or pre-filter.
	 * @param parameterList
	 *            The parameter list for the filter.
	 * @param parameterName
	 *            The name of the parameter to get.
	 * @param description
	 *            A description for the step connection.
	 * @param collection
	 *            The collection to add to.
	 */
	public static void onError(String sourceStep, FilterInterface filter,
			ParameterList parameterList, String parameterName,
			String description, Collection<StepConnection> collection) {
		addConnection(sourceStep, StepConnectionType.ON_ERROR, filter,
				parameterList, parameterName, description, collection);
	}

	/**
	 * Adds a new parameter connection of the given type.
	 * 
	 * @param sourceStep
	 *            The step name.
	 * @param type
	 *            The connection type.
	 * @param filter
	 *            The post- or pre-filter.
	 * @param parameterList
	 *            The parameter list for the filter.
	 * @param parameterName
	 *            The name of the parameter to get.
	 * @param description
	 *            A description for the step connection.
	 * @param collection
	 *            The collection to add to.
	 */
	public static void addConnection(String sourceStep,
			StepConnectionType type, FilterInterface filter,
			ParameterList parameterList, String parameterName,
			String description, Collection<StepConnection> collection) {
		// The connection is named after the filter's prop parameter, then its type name, then its
		// simple class name, in that order.
		Parameter nameParameter = parameterList.getParameter("prop"); //$NON-NLS-1$
		String name = nameParameter == null ? null : nameParameter
				.getValue();
		if (StrUtil.isEmpty(name)) {
			if (filter instanceof FilterBaseImpl) {
				// A getTypeName that throws is treated like an empty name, so the class name is
				// used.
				try {
					name = ((FilterBaseImpl) filter).getTypeName();
				} catch (Exception e) {
					// ignored: falls back to the class name
				}
			}
			if (StrUtil.isEmpty(name)) {
				name = filter.getClass().getName();
				// For a class name without a dot, lastIndexOf gives -1, so position is 0 and the
				// whole name is kept.
				int position = name.lastIndexOf('.') + 1;
				name = name.substring(position);
			}
		}
		new FilterStepConnection(sourceStep, type, name, parameterList,
				parameterName, description, collection);
	}

	/**
	 * Creates a new filter parameter step connection.
	 * 
	 * @param sourceStep
	 *            The step name.
	 * @param type
	 *            The connection type.
	 * @param sourceElement
	 *            The source element of the connection (i.e. the filter name).
	 * @param parameterList
	 *            The parameter list for the filter.
	 * @param parameterName
	 *            The name of the parameter to get.
	 * @param description
	 *            A description for the step connection.
	 * @param collection
	 *            The collection to add to.
	 */
	public FilterStepConnection(String sourceStep, StepConnectionType type,
			String sourceElement, ParameterList parameterList,
			String parameterName, String description, Collection<StepConnection> collection) {
		// The target step is the current value of the named parameter, and the filter name serves
		// as both the source element and the label.
		super(sourceStep, type, sourceElement, parameterList
				.getParameterValue(parameterName), sourceElement, description,
				null, collection);
		this.parameterList = parameterList;
		this.parameterName = parameterName;
	}

	/**
	 * Updates step name.
	 * 
	 * @see StepConnection#stepNameChanged(java.lang.String, java.lang.String)
	 */
	public void stepNameChanged(String oldName, String newName) {
		Parameter parameter = parameterList
				.getParameter(parameterName);
		// Only a parameter that pointed at the renamed step is changed, so a parameter naming a
		// different step is left alone.
		if (parameter != null && oldName.equals(parameter.getValue())) {
			parameter.setValue(newName);
		}
		// The base class is updated after the parameter, so the stored parameter and the
		// connection end up with the same new name.
		super.stepNameChanged(oldName, newName);
	}
}
