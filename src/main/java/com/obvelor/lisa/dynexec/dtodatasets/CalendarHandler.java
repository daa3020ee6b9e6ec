/*
 * Builds and accesses calendar objects for the DTO data sets. makeOne creates a calendar set to
 * midnight today whenever a cell is present. getDTOProps exposes two pseudo-properties, date and
 * timeZone, whose setters write into such a calendar and whose getters read it back. Because it
 * reports no simple constructor, callers fill the calendar through these descriptors rather than
 * from a single value.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;

import java.beans.IntrospectionException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;

/**
 * Implement the CustomDTOHandler API.
 *
 */
public class CalendarHandler extends CustomDTOHandler
{
	// Constants:
	private static final Logger logger = Logger.getLogger(
			CalendarHandler.class);

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.dynexec.dtodatasets.CustomDTOHandler#getDTOProps()
	 */
	public CustomPropertyDescriptor[] getDTOProps(Class cls) throws IntrospectionException
	{
		// Index 0 maps a Date onto the calendar's instant, and index 1 maps a time-zone string
		// onto the calendar's zone.
		CustomPropertyDescriptor[] props = new CustomPropertyDescriptor[2];
		props[0] = new CustomPropertyDescriptor(cls, "date", Date.class, ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.1")) 
		{
			// A null value is ignored, which leaves the calendar as makeOne built it. The target
			// must be a GregorianCalendar and the value a Date, or the casts throw
			// ClassCastException.
			public void invokeSetter(Object target, String fieldName, Object value)
			{
				if (value == null)
					return;
				GregorianCalendar calendar = (GregorianCalendar) target;
				Date date = (Date) value;
				
				calendar.setTime(date);
				
				calendar.set(calendar.get(Calendar.YEAR), 
							 calendar.get(Calendar.MONTH), 
							 calendar.get(Calendar.DATE), 
							 calendar.get(Calendar.HOUR_OF_DAY), 
							 calendar.get(Calendar.MINUTE), 
							 calendar.get(Calendar.SECOND));
				
				calendar.set(Calendar.MILLISECOND, 
							 calendar.get(Calendar.MILLISECOND));
			}
			
			public Object invokeGetter(Object source)
			{
				// Any Calendar subclass is accepted here, although the setter requires a
				// GregorianCalendar; any other source is rejected.
				if (! (source instanceof Calendar))
					throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.2"));
				Calendar calendar = (Calendar) source;
				return calendar.getTime();
			}
		};
		
		// The declared type is String because that is what the setter receives. The getter instead
		// returns a TimeZone object, which format turns back into its ID; for example, a zone set
		// from "America/New_York" formats as "America/New_York".
		props[1] = new CustomPropertyDescriptor(cls, "timeZone", String.class, ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.4"))
		{
			public void invokeSetter(Object target, String fieldName, Object value)
			{
				if (value == null)
					return;
				
				GregorianCalendar gregorianCalendar = (GregorianCalendar) target;
				TimeZone timeZone = null;
				
				try
				{
					timeZone = TimeZoneHandler.getTimeZone(value.toString());
					// A null result is only logged, and the calendar keeps its current zone.
					if (timeZone == null)
						logger.warn("Invalid time zone, cell value=" + value.toString());
				} catch (Exception e)
				{
					logger.debug("Couldn't get time zone for string, cell value=" + value.toString(), e);
					// TimeZone.getTimeZone returns GMT for an unrecognized ID, so in this branch
					// the calendar's zone is always replaced.
					timeZone = TimeZone.getTimeZone(value.toString());
				}
				
				if (timeZone != null)
					gregorianCalendar.setTimeZone(timeZone);
			}
			
			public Object invokeGetter(Object source)
			{
				if (! (source instanceof Calendar))
					throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.2"));
				
				// the calendar's own time zone is returned
				return ((Calendar) source).getTimeZone();
			}
			
			/**
			 * Format a time zone as its ID.
			 */
			public String format(Object source)
			{
				// Anything that is not a TimeZone, including null, is rejected, whereas the base
				// format returns "" for null.
				if (! (source instanceof TimeZone))
					throw new IllegalArgumentException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.5"));
				
				TimeZone timeZone = (TimeZone) source;
				return timeZone.getID();
			}
		};
		
		return(props);
	}

	protected Object makeOne(Class cls, Cell cell)
	{
		// Only the presence of the cell matters; its content is never read. A null cell yields
		// null and no calendar.
		if (cell != null)
		{
			Calendar now = new GregorianCalendar();
			
			// Keeps today's date and zeroes the time. For example, 14:37:05.123 becomes 00:00:00
			// on the same day.
			now.set(now.get(Calendar.YEAR), 
					now.get(Calendar.MONTH), 
					now.get(Calendar.DATE), 
					0, 0, 0);
			
			// set(y, m, d, h, m, s) does not touch milliseconds, so without this line the .123
			// from the current time would remain.
			now.clear(Calendar.MILLISECOND);
			
			return now;
		}
		
		return null;	
	}

	protected boolean isASimpleCtor()
	{
		// With false, hasCustomSimpleCtor reports no simple constructor for the calendar classes,
		// which matches the nulls returned by getSimpleCtorType and ctorSimpleObj.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.dynexec.dtodatasets.CustomDTOHandler#getSimpleCtorType()
	 */
	public Class getSimpleCtorType()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.dynexec.dtodatasets.CustomDTOHandler#getDescription()
	 */
	public String getDescription()
	{
		return ModuleCore.resources.get("autogen.dynexec.dtodatasets.CalendarHandler.str.6");
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.dynexec.dtodatasets.CustomDTOHandler#ctorSimpleObj(java.lang.Object)
	 */
	public Object ctorSimpleObj(Object value)
	{
		return null;
	}
}
