/*
 * Edits a bandwidth configuration as a two-column table of bytes per second and weight. The rows
 * are stored as a list in the companion controller's custom parameters. When the controller has no
 * parameters yet, setCompanionInfo loads defaults from a file under the LISA home through
 * BandwidthConfig and stores them on the controller. display builds the table on first use and
 * hands it the controller's list. isEditorValid checks that every cell is a non-negative int, and
 * save writes nothing.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ListTable;
import com.obvelor.lisa.test.BandwidthConfig;
import com.obvelor.lisa.test.BrowserSelection;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Editor for Bandwidth configuration definition.
 * 
 *
 */
public class BandwidthEditor extends CustomCompanionEditor {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.BandwidthEditor";
    
    static final long serialVersionUID = 6049865536377240907L;
    protected static Log cat = LogFactory.getLog(CLASS);

    /**
     * Set by setCompanionInfo and cleared by unplug; display reads it without a null check, so
     * display must be called between the two.
     */
    private CompanionController companionController;
    public static final String NAME = ModuleLegacy.resources.get("editor.bandwed.title");
    private static final String invalidNumMsg = ModuleLegacy.resources.get("editor.bandwed.badnum");
    private static final String[] colNames = { ModuleLegacy.resources.get("editor.bandwed.bytespersec"), ModuleLegacy.resources.get("editor.bandwed.weight") };
    private ListTable listTable;

    public BandwidthEditor() {
        if (cat.isDebugEnabled()) cat.debug("constructing non-UI");
    }
    
    /**
     * The TestCaseInfo argument is not used.
     */
    public BandwidthEditor(TestCaseInfo ignored, CompanionController companionController) {
        if (cat.isDebugEnabled()) cat.debug("constructing for " + companionController.toString());
        setCompanionInfo(ignored, companionController);
    }

    public void setCompanionInfo(TestCaseInfo ignored, CompanionController companionController) {
        this.companionController = companionController;
        // The custom parameters are cast to a List, so they must be a List or null; null triggers
        // loading the defaults.
        List bands = (List)companionController.getCustomParameters();
        if (bands == null) {
        	bands = loadDefaultBands();
            companionController.setCustomParams(bands);
        }
    }

    public void eventReceipt(Object ev) {
    }

    public void unplug() {
        companionController = null;
    }

    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.bandwidthConfig");
    }

    public String getEditorName() {
        return NAME;
    }

    private void setup() {
        setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("editor.bandwed.configattribsT")));
        
        listTable = new ListTable();
        List<String> columnNames = new ArrayList<String>();
        for (int i = 0; i < colNames.length; i++)
            columnNames.add(colNames[i]);
        if (cat.isDebugEnabled()) cat.debug("setting TM columns to:" + columnNames.toString());
        listTable.getTableModel().setColumnHeaders(columnNames);
        setLayout(new BorderLayout());
        add(listTable, BorderLayout.CENTER);
        
    }

    public void display() {
        // The table is built once, on the first display call.
        if (listTable == null)
            setup();
        if (cat.isDebugEnabled()) cat.debug("setting TM rowData to:" + companionController.getCustomParameters().toString());
        listTable.getTableModel().setRowData((List)companionController.getCustomParameters());
    }

    public String isEditorValid() {
        // Stops any cell edit that is in progress before the rows are read.
        BrandedTable.cancelEditMode(listTable.getTable());
        List rowData = listTable.getTableModel().getRowData();
        Iterator rowIterator = rowData.iterator();
        
        // Each cell must parse as an int of zero or more. A negative value, text that is not a
        // number or is out of int range, or a cell that is not a String each select the offending
        // row and return invalidNumMsg; for example, the row ["56000", "-5"] fails on its second
        // cell. Returns null when every row passes, which includes an empty table.
        int rowIndex = 0;
        while (rowIterator.hasNext()) {
            List row = (List)rowIterator.next();
            Object[] band = row.toArray();
            try {
                for (int i = 0; i < band.length; i++) {
                    cat.debug("isEditorValid() parseInt of: " + band[i]);
                    int val = Integer.parseInt((String)band[i]);
                    if (val < 0) {
                        listTable.getTable().getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                        return invalidNumMsg;
                    }
                }
            }
            catch (Exception ex) {
                listTable.getTable().getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
                return invalidNumMsg;
            }
            // Keeps rowIndex equal to the row's position in rowData, so the selection above marks
            // the failing row.
            rowIndex++;
        }
        return null;
    }

    public void save() { /* nothing */
    }

    /**
     * Appends the parameter list directly after the class name with no separator, and only while a
     * controller is attached.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(256);
        sb.append("BandwidthEditor");
        if (companionController != null)
            sb.append(companionController.getCustomParameters().toString());
        return sb.toString();
    }
    
    /**
     * Reads the BrowserSelection.BROWSERS_FILE document under the LISA home and converts its bands
     * with getConvertedBands. Any exception is logged and yields an empty list, which
     * setCompanionInfo then stores, so the table starts empty.
     */
    private List<List<String>> loadDefaultBands() {
        try {
            Document doc = XMLUtils.openXMLDoc(Environment.getLisaHomeFile(BrowserSelection.BROWSERS_FILE));
            Element bandEl = doc.getDocumentElement();
            BandwidthConfig bc = new BandwidthConfig();
            bc.initialize(bandEl);
            bc.getBands();
            return bc.getConvertedBands();
        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("editor.bandwed.badread") + " " + BrowserSelection.BROWSERS_FILE, ex);
            return new ArrayList<List<String>>();
        }    	
    }
}
