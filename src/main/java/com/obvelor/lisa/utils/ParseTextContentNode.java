package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Base64;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * This node takes a string of text and optionally stores its results under a state property
 * key. The return of this code is the resolved version of the text.
 * 
 */
@Step(
	nameKey			= "com.obvelor.lisa.utils.ParseTextContentNode.name",
	descriptionKey	= "com.obvelor.lisa.utils.ParseTextContentNode.description",
	moduleKey  		= "com.obvelor.lisa.core.ModuleCore",
	category		= "utilNodes",
	controller		= "com.obvelor.lisa.utils.ParseTextContentNodeController",
	editor			= "com.obvelor.lisa.utils.ParseTextContentNodeEditor",
	iconSmall		= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.parsetext",
	iconLarge		= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.parsetext.lg")
public class ParseTextContentNode extends TestNode implements PropertyUser {
	public static final String TEXT_TAG = "text";
	public static final String PROPKEY_TAG = "propKey";

	protected String propKey;
	protected String text;

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.ptcn.typeNameMsg");
	}

	/**
	 * @return the text to parse
	 */
	public String getText() {
		return text;
	}
	/**
	 * Sets the text to parse.
	 * 
	 * @param text
	 *            The text to set.
	 */
	public void setText(String text) {
		this.text = text;
	}
	/**
	 * 
	 * @param key the key in the state repository where the results of this node will be stored.
	 */
	public void setPropKey(String key) {
		propKey = key;
	}
	/**
	 * 
	 * @return the key in the state repository where the results of this node will be stored.
	 */
	public String getPropKey() {
		return propKey;
	}
	/**
	 * Parses the text into state and returns the resolved string.
	 * 
	 * @param ts the state exec instances
	 */
	@Override
	public void execute(TestExec ts) {
		long s = System.currentTimeMillis();
		// Resolving state references is timed as the step's execution time.
		String res = ts.parseInState(text);
		long exec = System.currentTimeMillis() - s;
		ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
		ts.setLastResponse(res);
		// A null or empty key means the result is only returned, not stored in state.
		if (propKey != null && propKey.length() > 0)
			ts.setStateValue(propKey, res, true);
		ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res, false);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		sb.append(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.22"));
		sb.append(name);
		sb.append(ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.23"));
		sb.append(type);
		return sb.toString();
	}
	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		String tmp = XMLUtils.findChildGetItsText(node, TEXT_TAG);
		// The text is stored base64-encoded in XML; an absent or empty tag gives empty text, not
		// null.
		if (StrUtil.isEmpty(tmp))
			tmp = "";
		else
			tmp = new String(Base64.decode(tmp));
		// Decoding and encoding use the platform default charset, so non-ASCII text only
		// round-trips between machines with the same default.
		setText(tmp);
		setPropKey(XMLUtils.findChildGetItsText(node, PROPKEY_TAG));
	}
	@Override
	public void writeSubXML(PrintWriter pw) {
        String enc = text;
		if (StrUtil.isEmpty(enc))
			enc = "";
		else
		    enc = Base64.encodeBytes(enc.getBytes());
		XMLUtils.streamTagAndChild(pw, TEXT_TAG, enc);
		XMLUtils.streamTagAndChild(pw, PROPKEY_TAG, propKey);
	}
	@Override
	public void fillAllPropertiesReferenced(Collection c) {
		// Properties this step reads are the state references found in its text.
		PropertyUserUtils.fillGettersFromString(c, getText());
	}
	@Override
	public void fillAllPropertiesSet(Collection c) {
		String p = getPropKey();
		// The property key counts as set only when it is non-empty, matching when execute actually
		// stores it.
		if (!StrUtil.isEmpty(p))
			c.add(p);
	}
}
