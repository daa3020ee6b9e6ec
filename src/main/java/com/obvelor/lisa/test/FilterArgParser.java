/*
 * Runs after a step to pull one named value out of a state string of parameters and store it in
 * another state entry. initialize reads the settings from the filter's XML, subPostFilter hands
 * them to the static executeArgParser, and subPreFilter does nothing. With the URL option on, only
 * the query and any ';' part of the path are parsed, so a whole URL can serve as the source. When
 * the name is not found, the configured default is stored instead.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Parse a string into parameters
 */
@Filter(nameKey = "com.obvelor.lisa.test.FilterArgParser.name"
		, descriptionKey = "com.obvelor.lisa.test.FilterArgParser.description"
		, moduleKey = "com.obvelor.lisa.core.ModuleCore"
		, category = "util"
		, controller = "com.obvelor.lisa.editor.FilterController"
		, editor = "com.obvelor.lisa.editor.DefaultFilterEditor")

public class FilterArgParser extends FilterBaseImpl {
	private static Log cat =  LogFactory.getLog("com.obvelor.lisa.test.FilterArgParser");

	@NonNls  public static String PROPKEY_PARAM = "propkey";
	public static String PROPKEY_PARAM_DESC = ModuleCore.resources.get("autogen.test.FilterArgParser.str.1");

	/**
	 * Name of the parameter to extract; required by initialize.
	 */
	private String attrib;
	/**
	 * State key that receives the extracted value; defaults to attrib.
	 */
	private String prop;
	private boolean isurl;
	private String defValue;

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.fargp.typeNameMsg");
	}

	@Override
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();
		// Exposes the four editable settings; the source state key is not among them.
		p.addParameter(new Parameter(ISURL_PARAM_DESC, ISURL_PARAM, (new Boolean(isurl)).toString(), Boolean.class));
		p.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE));
		p.addParameter(new Parameter(PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE));
		p.addParameter(new Parameter(DEFAULT_PARAM_DESC, DEFAULT_PARAM, defValue, String.class));
		return p;
	}

	@Override
	public void initialize(Element e) throws TestDefException {
		String propkey = XMLUtils.getAttributeOrChildText(e, PROPKEY_PARAM);
		if (!StrUtil.isEmpty(propkey))
			setValueToFilterPropKey(propkey);
		try {
			// Only the first letter counts, case-insensitively: "Yes" or "true" turn URL mode on;
			// a missing or empty value throws here and is caught as false.
			String s = XMLUtils.getAttributeOrChildText(e, ISURL_PARAM).toLowerCase();
			if (s.charAt(0) == 'y' || s.charAt(0) == 't')
				isurl = true;
			else
				isurl = false;
		} catch (Exception ex) {
			isurl = false;
		}
		attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM);
		prop = XMLUtils.getAttributeOrChildText(e, "prop");
		if (prop == null || prop.length() == 0)
			prop = attrib;
		defValue = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, DEFAULT_PARAM));

		// Checked after the other fields are read, so a missing attribute name rejects the whole
		// definition.
		if (StrUtil.isEmpty(attrib))
			throw new TestDefException(ModuleLegacy.resources.get("test.fargp.needstuff"), null);
	}

	@Override
	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	@Override
	public boolean subPostFilter(TestExec ts) throws TestRunException {
		return executeArgParser(ts, getValueToFilterPropKey(), isurl, attrib, prop, defValue);
	}

	/**
	 * Reads the string under propkey, optionally reduces it to its URL parameter text, parses it
	 * and writes the value named attrib (or defValue) under prop; it returns false whenever it
	 * finishes without throwing.
	 */
	public static boolean executeArgParser(TestExec ts, String propkey, boolean isurl, String attrib, String prop, String defValue) throws TestRunException {
		try {
			// A missing source key reads as empty, which yields no parameters and so the default.
			String val = ts.getStateString(propkey, "");
			if (isurl) {
				String s = "";
				try {
					URL url = new URL(val);
					s = url.getFile();
				} catch (Exception ex) {
					s = val;
				}
				
				int i;
				if ((i = s.indexOf('?')) != -1) {
					val = s.substring(i + 1, s.length());
				} else {
					val = "";
				}
				// Text between the first ';' and the '?' (or the end) is put before the query, so
				// "/p;a=1?b=2" gives "a=1&b=2", and "/p;a=1" gives "a=1".
				int semi = s.indexOf(';');
				int qust = s.indexOf('?');
				if (qust==-1) qust = s.length();
				if (semi!=-1 && qust!=-1 && semi<qust) {
					//params on directory
					String morevals = s.substring(semi+1,qust);
					if (val.length()>0) {
						val = morevals + "&" + val + "";
					} else val = morevals;
				}
			}
			ParameterList p = new ParameterList(val);
			String newval = p.getParameterValue(attrib);
			// A missing name is logged at info level and the default, or empty when none, is
			// stored so prop is always written.
			if (newval != null) {
				ts.setStateValue(prop, newval);
			} else {
				cat.info(ModuleLegacy.resources.get("test.fargp.attribnotfound")+" "+attrib);
				ts.setStateValue(prop, StrUtil.safeString(defValue));
			}

		} catch (Exception e) {
			// Any failure, including from the state or parsing, is wrapped as a run error.
			throw new TestRunException(ModuleLegacy.resources.get("test.fargp.badexec"), e);
		}

		return false;
	}

	public String getAttrib() {
		return attrib;
	}

	public void setAttrib(String attrib) {
		this.attrib = attrib;
	}

	public String getProp() {
		return prop;
	}

	public void setProp(String prop) {
		this.prop = prop;
	}

	public boolean isIsurl() {
		return isurl;
	}

	public void setIsurl(boolean isurl) {
		this.isurl = isurl;
	}
	
	@Override
	public boolean supportsDynamicResponseToFilter() {
		return true;
	}
}
