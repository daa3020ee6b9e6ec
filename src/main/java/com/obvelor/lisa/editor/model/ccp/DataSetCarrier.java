package com.obvelor.lisa.editor.model.ccp;

import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An instance of this class is used for converting between dataSets edited via LISA and XML
 * representation used by the clipboard in CCP support for dataSets in the GUI.
 */
public final class DataSetCarrier extends BaseCarrier {
    private static final Log log = LogFactory.getLog(DataSetCarrier.class.getName());

    public DataSetCarrier(DataSetController dataSet) {
		super(DataFlavors.DataSetFlavor, dataSet);
	}

    /**
     * Transplant a dataSets copied to the clipboard into a new instance of a dataSets editor. The
     * dataSets itself is new, but it has the same definition (name, xml, etc.) as what exists on
     * the clipboard.
     *
     * @param tci target test case
     * @param parent parents to the editor
     * @return a new editor instance
     */
    public DataSetController getDataSet(TestCaseInfo tci, TestNodeInfo parent) {
		// A paste with no parent is rejected before any parsing work.
		if (parent == null) {
			return null;
		}
		DataSet dataSet = null;
		try {
            Element xmlDOM = getXMLDOM();
            // Building the data set needs the target test's full execution state, so the test case
            // must already have an executor.
            dataSet = DataSetImpl.dataSetFactory(true, xmlDOM, tci.getTestExec().getAllState());
		} catch (Throwable ex) {
            log.error("Could not read data set XML document.", ex);
			return null;
		}
		// The editor is chosen by the parsed data set's concrete class name, then filled from the
		// data set and attached.
		DataSetController dsc = DataSetController.factory(tci, dataSet.getClass().getName());
		dsc.migrate(dataSet);
		dsc.setEditorTarget(tci, parent);
		return dsc;
	}
}
