package com.obvelor.lisa.test;

/**
 * Supplies the type name of a step.
 */
public interface NamedType
{
	/**
	 * @return name for this step
	 */
	String getTypeName() throws Exception;
}
