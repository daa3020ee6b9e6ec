/*
 * Lets a payload report through isEmpty whether it holds no content.
 */
package com.obvelor.lisa.asset.payload;

public interface EmptyPayload
{
//methods

	boolean isEmpty();
}
