/*
 * Declares accessors for two property keys and a prefix, all supplied by implementers.
 */
package com.obvelor.lisa.core.helpers.esb;

public interface AutoMessagePropertyProvider {

	public String getValueToFilterPropKey();

	public String getPayloadPropertyKey();

	public String getPropertyPrefix();
	
}
