package com.obvelor.lisa.test;

import com.obvelor.util.CloneImplemented;
import com.obvelor.util.YouRL;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <code>LisaURL</code> is a URL whose text may contain test state references,
 * which are resolved against a <code>TestExec</code> when it is turned into a URL.
 */
public final class LisaURL extends YouRL implements Serializable, CloneImplemented
{
	private static final long	serialVersionUID	= 322982978371643703L;

	public LisaURL(URL url)
	{
		super(url);
	}
	public LisaURL(String protocol, String host, String file)
	{
		super(protocol, host, null, file);
	}
	public LisaURL(String protocol, String host, String port, String file)
	{
		super(protocol, host, port, file);
	}
	public LisaURL(String protocol, String userinfo, String host, String port, String path, String query, String ref)
	{
		super(protocol, userinfo, host, port, path, query, ref);
	}
	public LisaURL(String spec, boolean maybeRelative)
	{
		super(spec, maybeRelative);
	}
	public LisaURL(String spec)
	{
		// The single-argument form never treats the spec as relative.
		super(spec, false);
	}
	/**
     * transform the <code>LisaURL</code> object into a valid URL
     * @param ts the TestExec object that provides us where states are kept inside.
     * In case you want use state or variables. Could be null.
     * @return a valid URL object
     * @throws MalformedURLException
     */
	public URL toURL(TestExec ts) throws MalformedURLException
	{
		// State references are resolved on the text form first, because the unresolved text need
		// not be a valid URL.
		String s = toString();
		// With a null TestExec the text is used unresolved and must already be a complete URL, or
		// MalformedURLException is thrown.
		if (ts != null) s = ts.parseInState(s);
		return new URL(s);
	}
}
