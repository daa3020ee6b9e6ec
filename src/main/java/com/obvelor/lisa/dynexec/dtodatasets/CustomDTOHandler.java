package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Enables custom handling for DTO objects that have specific characteristics
 * or generation / access patterns and can not be handled by direct bean 
 * introspection and access.
 *
 */
abstract class CustomDTOHandler
{
	// Constants:
	static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.dtodatasets.CustomDTOHandler");
	
	/**
	 * Specification of the built-in special handlers, overridable by system property.
	 */
	public static final String CUSTOMSPEC = System.getProperty("lisa.dto.iTKOCustomHandlers", "java.util.Calendar=com.obvelor.lisa.dynexec.dtodatasets.CalendarHandler&java.util.GregorianCalendar=com.obvelor.lisa.dynexec.dtodatasets.CalendarHandler&java.util.TimeZone=com.obvelor.lisa.dynexec.dtodatasets.TimeZoneHandler&[Lorg.apache.axis.message.MessageElement;=com.obvelor.lisa.dynexec.dtodatasets.MessageElementArrayHandler");

	// Class attributes:
    public static final ParameterList customHandlers = new ParameterList(CUSTOMSPEC);
    
    /**
     * User-supplied handlers are appended after the built-in spec.
     */
    static
    {
    	// add any user-supplied custom handlers
    	String addme = System.getProperty("lisa.dto.customHandlers");
    	// Without the lisa.dto.customHandlers property, only the built-in handlers apply.
    	if (addme != null)
    	{
    		ParameterList pl = new ParameterList(addme);
    		customHandlers.addAll(pl);
    	}
    }
    
    // Class methods:
	/**
	 * A quick check
	 * 
	 * @param cls - what to check
	 * @return (new) true if available
	 */
	public static boolean hasSpecialHandler(Class<?> cls)
	{
		if (cls == null)
			return(false);
		// A handler exists only when the class's exact name is listed; subclasses of a listed
		// class are not matched.
		return(CustomDTOHandler.customHandlers.getParameter(cls.getName()) != null);
	}
		
	/**
	 * Return whether this class has a "simple type" custom constructor.  
	 * 
	 * @param dtoClass - what to check
	 * @return (new) true if yes
	 */
	public static boolean hasCustomSimpleCtor(Class<?> dtoClass)
	{
		if (!hasSpecialHandler(dtoClass))
			return(false);
		// getHandler can return null if loading fails, in which case this line throws
		// NullPointerException.
		CustomDTOHandler h = getHandler(dtoClass);
		return(h.isASimpleCtor());
	}
	
	/**
	 * Return the properties descriptor for the DTO.
	 * 
	 * @param cls - the DTO
	 * @return (new) the property descriptor list
	 * @throws IntrospectionException - when
	 */
	public static PropertyDescriptor[] getCustomProps(Class<?> cls) throws IntrospectionException
	{
		try
		{
			CustomDTOHandler h = CustomDTOHandler.getHandler(cls);
			return(h.getDTOProps(cls));
		}
		catch (Throwable tw)
		{
			// An IntrospectionException is passed through as-is; any other failure, including the
			// NullPointerException from a null handler, is wrapped with its text in the message.
			if (tw instanceof IntrospectionException)
				throw (IntrospectionException) tw;
			IntrospectionException ie = new IntrospectionException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CustomDTOHandler.str.0", new String[]{tw.toString()}));
			throw ie;
		}
	}
	
	/**
	 * Process the special DTO via its class and description in the Excel file.
	 * 
	 * @param cls - the DTO
	 * @param cell - its description
	 * @return (new) the DTO
	 * @throws IntrospectionException - whens
	 */
	public static Object makeYourDTO(Class<?> cls, Cell cell) throws IntrospectionException
	{
		try
		{
			CustomDTOHandler h = CustomDTOHandler.getHandler(cls);
			return(h.makeOne(cls, cell));
		}
		catch (Throwable tw)
		{
			// Every failure, including one from makeOne, is wrapped as an IntrospectionException.
			IntrospectionException ie = new IntrospectionException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CustomDTOHandler.str.0", new String[]{tw.toString()}));
			throw ie;
		}
	}
	
	/**
	 * Convert the actual handling class of the DTO into its handler.
	 * 
	 * @param cls - what to convert
	 * @return (new) a handler instance
	 */
	public static CustomDTOHandler getHandler(Class<?> cls)
	{
		try
		{
			// The handler class is looked up by the DTO class name and loaded through the
			// Environment class loader, so handlers may live on the test's classpath.
			String hclsnm = CustomDTOHandler.customHandlers.get(cls.getName());
			Class<?> hcls = Environment.getClassLoader().loadClass(hclsnm);
			// A fresh handler is created on every call; handlers need a public no-argument
			// constructor.
			return((CustomDTOHandler) hcls.newInstance());
		}
		catch (Throwable tw)
		{
			// Failures are logged and turned into null, so callers must check the result.
			cat.error("Could not construct our CustomDTOHandler: " + tw.getMessage(), tw);
			return null;
		}
	}
	
	// SPI:
	/**
	 * Get the "property descriptor" for the DTO.
	 * 
	 * @param cls - the class in question
	 * @return prop descr for it
	 * @throws IntrospectionException when
	 */
	protected abstract CustomPropertyDescriptor[] getDTOProps(Class<?> cls) throws IntrospectionException;
	
	/**
	 * Create the actual DTO from the Excel description.
	 * 
	 * @param cls - dto class
	 * @param cell - excel
	 * @return (new) the actual
	 */
	protected abstract Object makeOne(Class<?> cls, Cell cell);
	
	/**
	 * Is the DTO a simple format?
	 * 
	 * @return true if simple
	 */
	protected abstract boolean isASimpleCtor();
	
	/**
	 * How the Web Service will know how to ctor the DTO.
	 * 
	 * @return how it is ctor'd
	 */
	public abstract Class<?> getSimpleCtorType();
	
	/**
	 * How Excel will know how to interpret the DTO.
	 * 
	 * @return what it is to us
	 */
	public abstract String getDescription();
	
	/**
	 * Mapping for the DTO once it is constructed and handled.
	 * 
	 * @param value - the data 
	 * @return the type needed by the webservice
	 */
	public abstract Object ctorSimpleObj(Object value);
}
