package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.TypeModelInfo;
import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Type information for a payload; it has no inner XML content of its own.
 */
public class PayloadInfo extends TypeModelInfo<PayloadClassEntry>
{
//constructors

	/**
	 * Creates a blank instance.
	 */
	public PayloadInfo ()
	{
	}
	/**
	 * Creates an instance for the given payload type.
	 */
	public PayloadInfo (String payloadType)
	{
		super.setType(payloadType);
	}

//methods

	protected String getTag ()
	{
		// XML element name used for this info.
		return "PayloadInfo";
	}

	protected void readInnerFromXml (Element pe) throws LisaException
	{
	}
	protected void writeInnerToXml (PrintWriter ps)
	{
	}
}
