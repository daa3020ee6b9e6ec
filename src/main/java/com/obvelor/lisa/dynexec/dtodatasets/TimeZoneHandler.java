/*
 * Turns a spreadsheet cell value into a java.util.TimeZone for DTO data sets, building the object
 * whole from a string (a simple constructor) instead of setting properties on it. ctorSimpleObj
 * does the conversion, and the single descriptor from getDTOProps reads the zone back and formats
 * it as its ID.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;

public class TimeZoneHandler extends CustomDTOHandler {

	private static final Logger logger = Logger.getLogger(TimeZoneHandler.class);

	
	protected boolean isASimpleCtor() {
		return true;
	}


	public Class<?> getSimpleCtorType() {
		return String.class;
	}


	public String getDescription() {
		return ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.4");
	}


	public Object ctorSimpleObj(Object value) {
		// A null or empty cell yields the JVM default zone, with no lookup at all.
		if (StrUtil.isEmpty(StrUtil.safeString(value)))
			return TimeZone.getDefault();
		TimeZone timeZone;
		try {
			// The strict lookup gives null for an unrecognized ID; that null is logged and
			// returned as is.
			timeZone = getTimeZone(value.toString());
			if (timeZone == null) {
				logger.warn("Invalid time zone, cell value=" + value.toString());
			}
		}
		catch (Exception e) {
            logger.debug("Couldn't get time zone for string, cell value=" + value.toString(), e);
			// If the reflective call fails, the public lookup is used, which maps an unknown ID to
			// GMT rather than null.
			timeZone = TimeZone.getTimeZone(value.toString());
		}
		return timeZone;
	}


	public CustomPropertyDescriptor[] getDTOProps(Class<?> dtoClass) throws IntrospectionException {
		CustomPropertyDescriptor[] props = new CustomPropertyDescriptor[1];
		props[0] = new CustomPropertyDescriptor(dtoClass, "timeZone", String.class, getDescription()) {
			
			// Nothing to do: the zone is made whole by ctorSimpleObj, so no property is set
			// afterwards.
			public void invokeSetter(Object on, String field, Object param) {
				/* this is a simple ctor */
			}
			
			
			public Object invokeGetter(Object source) {
				if (!(source instanceof TimeZone))
					throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.2"));
				return source;
			}
			
			
			public String format(Object source) {
				if (!(source instanceof TimeZone))
					throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.5"));
				TimeZone timeZone = (TimeZone) source;
				return timeZone.getID();
			}
		};
		return props;
	}


	protected Object makeOne(Class<?> dtoClass, Cell cell) {
		/* this is a simple ctor--this method should never be called! */
		return null;
	}

	
    /**
     * Calls TimeZone's non-public getTimeZone(String, boolean) with fallback false, so an unknown
     * ID gives null instead of GMT; any reflection failure reaches the caller as a checked
     * exception.
     */
    public static TimeZone getTimeZone(String timeZoneString) throws NoSuchMethodException,
    		InvocationTargetException, IllegalAccessException {
        Method method = TimeZone.class.getDeclaredMethod("getTimeZone", String.class, boolean.class);
        method.setAccessible(true);
        return (TimeZone) method.invoke(null, timeZoneString, false);
    }

}
