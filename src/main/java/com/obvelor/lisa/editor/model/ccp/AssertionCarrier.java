/*
 * Moves one assertion editor through the clipboard as XML: the constructor serializes it under the
 * assertion flavor, and getAssertion rebuilds a new controller from that XML bound to the given
 * test case and node.
 */
package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Assertion;

import java.util.Arrays;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AssertionCarrier extends BaseCarrier {
    private static final Log log = LogFactory.getLog(AssertionCarrier.class.getName());

    public AssertionCarrier(AssertControllerBase assertion) {
        super(DataFlavors.AssertionFlavor, assertion);
	}

	public AssertControllerBase getAssertion(TestCaseInfo tci, TestNodeInfo parent) {
		Assertion assertion = null;
		AssertControllerBase controller = null;
        try {
            assertion = Assertion.resultFactory(getXMLDOM());
			// migrate works on lists, so the single assertion goes in a one-element Vector and the
			// first result is taken as the new controller.
			Vector<Controller> exists = AssertControllerBase.migrate(new Vector<Assertion>(Arrays.asList(assertion)), parent);
			controller = (AssertControllerBase) exists.get(0);
		} catch (Throwable ex) {
            log.error("Could not read companion XML document.", ex);
			return null;
		}
		controller.setEditorTarget(tci, parent);
		return controller;
	}
	
}
