/*
 * Payload whose conversion moves through a plain object: writeToObject produces one for a
 * requested type, readFromObject loads one, and a callback may cancel.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;

public interface ConvertiblePayload<C> extends Payload<C>,Convertible<Payload<?>>
{
//methods

	Object writeToObject (AssetContext context,String type,ConvertibleCallback callback) throws ConversionCanceledException;
	String readFromObject (AssetContext context,Object obj,ConvertibleCallback callback) throws ConversionCanceledException;
}
