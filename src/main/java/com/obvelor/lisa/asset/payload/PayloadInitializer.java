/*
 * Hook that initializes a given payload within an asset context and may fail with a LisaException.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;

public interface PayloadInitializer{
	void initialize(AssetContext context,Payload<?> payload) throws LisaException;
}
