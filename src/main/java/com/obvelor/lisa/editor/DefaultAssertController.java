/*
 * Controller for a default assertion: it supplies a help text, writes its custom parameters as
 * sub-XML through Assertion.defaultWriteSubXML, and prints those parameters in its string form.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Assertion;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultAssertController extends AssertControllerBase {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DefaultAssertController";
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.DefaultAssertController");

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.nodes.resultParam");
	}

	public void writeSubXML(PrintWriter ps) {
		Assertion.defaultWriteSubXML(ps, getCustomParameters());
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("DefaultAssertController");

		// Without custom parameters the string is just the bare class label.
		if (getCustomParameters() != null) {
			sb.append(getCustomParameters().toString());
		}

		return sb.toString();
	}
}
