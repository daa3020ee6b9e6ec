package com.obvelor.lisa.asset.payload;

/**
 * Indicates that the given payload type accepts multiple instances but they must be differentiated
 * by something other than type/name combination.  Payloads of this type will use "equalsInstance" to
 * differentiate instances rather than just "equals" because it is possible the contents might be
 * different but the payload can still be considered the same.  An example is a URI payload
 * whose content type might have changed yet it still represents the same URI.
 */
public interface InstanceDifferentiatedPayload<C> extends Payload<C>{
	/**
	 * Decides whether two payloads are the same instance even when their contents differ.
	 */
	boolean equalsInstance (Payload<?> obj);
}
