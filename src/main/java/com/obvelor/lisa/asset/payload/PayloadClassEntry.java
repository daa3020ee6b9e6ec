/*
 * Registry record for one payload class, which adds ordering hints and usage flags taken from its
 * class info to the generic type model entry. The after and before name sets feed GraphUtils'
 * before/after ordering under the payload class name, and null arrays become empty sets. Usages
 * are the declared ones, followed by detectUsage calls for PORTABLE against PortablePayload and
 * for CONVERTIBLE against ConvertiblePayload; they drive the internal and experimental checks. The
 * copy constructor shares the same set instances with its source.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.TypeModelClassEntry;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.payload.PayloadClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PayloadClassEntry extends TypeModelClassEntry<Payload<?>> implements GraphUtils.BeforeAfter
{
//variables

	private final Set<String> searchThisAfter;
	private final Set<String> searchThisBefore;

	private final Set<PayloadClassUsage> usages;

//constructors

	public PayloadClassEntry (PayloadClassInfo pci) throws LisaException
	{
		super(pci);
		this.searchThisAfter = (pci.getSearchThisAfter() == null)
			? Collections.<String>emptySet()
			: new HashSet<String>(Arrays.asList(pci.getSearchThisAfter()));
		this.searchThisBefore = (pci.getSearchThisBefore() == null)
			? Collections.<String>emptySet()
			: new HashSet<String>(Arrays.asList(pci.getSearchThisBefore()));

		// Unlike the search sets, this is always a mutable HashSet, since it is passed to
		// detectUsage below.
		this.usages = (pci.getUsages() == null)
			? new HashSet<PayloadClassUsage>(2)
			: new HashSet<PayloadClassUsage>(Arrays.asList(pci.getUsages()));
		detectUsage(this.usages,PayloadClassUsage.PORTABLE,PortablePayload.class);
		detectUsage(this.usages,PayloadClassUsage.CONVERTIBLE,ConvertiblePayload.class);
	}
	/**
	 * Shares the source's sets instead of copying them, so a change through one entry shows in the
	 * other.
	 */
	public PayloadClassEntry (PayloadClassEntry pce)
	{
		super(pce);

		this.searchThisAfter = pce.searchThisAfter;
		this.searchThisBefore = pce.searchThisBefore;

		this.usages = pce.usages;
	}

//methods

	public boolean isInternal ()
	{
		// An entry with no usages counts as internal, just like one marked SELECT_SPECIFIC.
		return usages.contains(PayloadClassUsage.SELECT_SPECIFIC) || usages.isEmpty();
	}
	public boolean isExperimental ()
	{
		return usages.contains(PayloadClassUsage.EXPERIMENTAL);
	}

	public Set<String> getSearchThisAfter ()
	{
		return searchThisAfter;
	}
	public Set<String> getSearchThisBefore ()
	{
		return searchThisBefore;
	}
	public Set<PayloadClassUsage> getUsages () {
		return usages;
	}

	//**************************************************************************
	//** implementation of the BeforeAfter interface

	public String getOrderName ()
	{
		// Ordering entries are named by the payload class's binary name from Class.getName.
		return this.getTypeModelClass().getName();
	}
	public Set<String> getOrderThisAfter ()
	{
		return searchThisAfter;
	}
	public Set<String> getOrderThisBefore ()
	{
		return searchThisBefore;
	}

	//**************************************************************************
	//** overrides of the Object interface

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
