package com.obvelor.lisa.dynexec.dtodatasets;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * DTO describer.
 * 
 */
public abstract class CustomPropertyDescriptor extends PropertyDescriptor
{
	// Attributes:
	private String name, paramDoc;
	private Class propType;
	
	//	 Ctor:
	public CustomPropertyDescriptor(Class beanClass, String name, Class propType, String paramDoc) throws java.beans.IntrospectionException
	{
		// The null read and write method names keep the base class from looking for bean
		// accessors; access goes through invokeGetter and invokeSetter.
		super(name, beanClass, null, null);
		// The name and type are kept here and returned by the overrides below, in place of the
		// values stored by the base class.
		this.name = name;
		this.propType = propType;
		this.paramDoc = paramDoc;
	}
	
	// Java Bean Compliance:
	public String getName()
	{
		return name;
	}
	
	public Class getPropertyType()
	{
		return propType;
	}
	
	public String getParamDoc()
	{
		return paramDoc;
	}

	// Abstracts:
	/**
	 * Set the DTO's contents.
	 * 
	 * @param target - dto
	 * @param fieldName - on it
	 * @param value - value to set
	 * @throws IntrospectionException - whens
	 */
	public abstract void invokeSetter(Object target, String fieldName, Object value) throws IntrospectionException;
	
	/**
	 * Read the content out of the DTO.
	 * 
	 * @param source - dto
	 * @return the values
	 */
	public Object invokeGetter(Object source)
	{
		return null;
	}
	
	/**
	 * Setup the formatter for the DTO.
	 * 
	 * @param source - dto
	 * @return the formatted text
	 */
	public String format(Object source)
	{
		// A null source is formatted as an empty string.
		return source != null ? source.toString() : "";
	}
}
