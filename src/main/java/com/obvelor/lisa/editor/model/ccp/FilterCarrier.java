/*
 * Moves one filter editor through the clipboard as XML: the constructor serializes it under the
 * filter flavor, and getFilter parses that XML into a filter and rebuilds a controller for the
 * given parent through migration.
 */
package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class FilterCarrier extends BaseCarrier {
    private static final Log log = LogFactory.getLog(FilterCarrier.class.getName());

    public FilterCarrier(FilterController filter) {
        super(DataFlavors.FilterFlavor, filter);
	}

	public FilterController getFilter(TestCaseInfo tci, TestNodeInfo parent) {
		FilterInterface filter = null;
		try {
            filter = FilterBaseImpl.filterFactory(getXMLDOM());
			Vector<FilterInterface> fil = new Vector<FilterInterface>();
			fil.add(filter);
			// migrate works on lists, so the filter goes in a one-element Vector and the first
			// controller is returned.
			Vector<Controller> exists = FilterController.migrate(fil, parent);
			return (FilterController) exists.get(0);
		} catch (Throwable ex) {
            log.error("Could not read filter XML document.", ex);
		}
		return null;
	}
	
}
