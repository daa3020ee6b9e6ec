/*
 * Moves one companion editor through the clipboard as XML: the constructor serializes it under the
 * companion flavor, and getCompanion parses that XML into a companion and wraps it in a new
 * controller bound to the given test case and node.
 */
package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.CompanionSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public final class CompanionCarrier extends BaseCarrier {
    private static final Log log = LogFactory.getLog(CompanionCarrier.class.getName());

    public CompanionCarrier(CompanionController companion) {
        super(DataFlavors.CompanionFlavor, companion);
	}

	public CompanionController getCompanion(TestCaseInfo tci, TestNodeInfo parent) {
		CompanionInterface companion = null;
		try {
            Element xmlDOM = getXMLDOM();
            companion = CompanionSupport.factory(xmlDOM);
        } catch (Throwable ex) {
            log.error("Could not read companion XML document.", ex);
            return null;
        }
		CompanionController controller = new CompanionController(tci, companion);
		controller.setEditorTarget(tci, parent);
		return controller;
	}
	
}
