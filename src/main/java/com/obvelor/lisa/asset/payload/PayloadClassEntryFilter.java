/*
 * Predicate that decides whether a payload class entry is kept.
 */
package com.obvelor.lisa.asset.payload;

public interface PayloadClassEntryFilter
{
//methods

	boolean accept (PayloadClassEntry pce);
}
