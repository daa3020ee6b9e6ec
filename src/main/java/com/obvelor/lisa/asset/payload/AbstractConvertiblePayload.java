/*
 * Lets a payload convert to or from another payload by passing a plain object between them.
 * copyParametersFrom builds an instance from the source payload and feeds it to readFromObject.
 * copyParametersTo asks writeToObject for an object of the target's type and hands it to the
 * target's readFromObject. A cancel raised through the callback reaches the caller, while other
 * LisaExceptions become a returned message or a null object.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.test.LisaException;

public abstract class AbstractConvertiblePayload<C> extends AbstractPayload<C> implements ConvertiblePayload<C>
{
//methods

	//**************************************************************************
	//** implementation of the Convertible interface

	public String copyParametersFrom(AssetContext context,Payload<?> originalObject,ConvertibleCallback callback) throws ConversionCanceledException
	{
		try
		{
			// treat plain convertibles
			Object obj = originalObject.createInstance(context,null);
			// Passing null for the progress callback is allowed, since createInstance marks that
			// parameter @Nullable.
			return readFromObject(context,obj,callback);
		}
		catch(ConversionCanceledException e)
		{
			throw e;
		}
		catch(LisaException e)
		{
			// A creation failure does not throw here; its message becomes the result string.
			return e.getMessage();
		}
	}
	public String copyParametersTo(AssetContext context,Payload<?> newObject,ConvertibleCallback callback) throws ConversionCanceledException
	{
		// treat plain convertibles
		Object obj = writeToObject(context,newObject.getType(),callback);
		// If the types differ, writeToObject returns null, and the target's readFromObject
		// receives that null.
		return newObject.readFromObject(context,obj);
	}

	//**************************************************************************
	//** implementation of the ConvertiblePayload interface

	public Object writeToObject(AssetContext context,String type,ConvertibleCallback callback) throws ConversionCanceledException
	{
		// An object is produced only on an exact type match; any other type returns null without
		// asking the callback.
		if(!getType().equals(type))
		{
			return null;
		}
		// treat plain convertibles
		try
		{
			return createInstance(context,null);
		}
		catch(ConversionCanceledException e)
		{
			throw e;
		}
		catch(LisaException e)
		{
			// The callback decides whether a creation failure aborts the conversion; if it
			// declines, null is returned and the conversion goes on.
			if(callback.shouldCancel(context,this,e.getMessage()))
			{
				throw new ConversionCanceledException(e.getMessage(),e);
			}
			return null;
		}
	}
	public String readFromObject(AssetContext context,Object obj,ConvertibleCallback callback) throws ConversionCanceledException
	{
		return readFromObject(context,obj);
	}

}
