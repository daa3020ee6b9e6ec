/*
 * Keeps a data sheet's table alongside the inherited data set settings, rebuilding it from the
 * encoded "ds.table" parameter on migration or type change and passing it to DataSheet when nested
 * XML is written.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSheet;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLTableModel;

import java.io.PrintWriter;

public class DataSheetController extends DataSetController {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DataSheetController";
    private XMLTableModel xt;
    
	public void migrate( Object obj ) {
    	super.migrate(obj); // read in the common data set parameters
    	
    	// Runs after the parent has loaded the parameters, so the table is decoded from the
    	// migrated values.
    	readTable();
    }

	public void setType( String typ ) {
		super.setType(typ);
    	readTable();
	}
    
    private void readTable() {
        try {
            ParameterList pl = getParameters();
            String s = pl.getParameterValue("ds.table");
            // A missing entry, or any decode or cast failure, yields an empty model, so this
            // method never leaves xt null.
            if (s == null)
                xt = new XMLTableModel();
            else
            	xt = (XMLTableModel)StrUtil.decodeStringToObject(s);
        } catch (Exception e) {
            cat.error("Problem in paradise: "+e.getMessage(),e); //$NON-NLS-1$
        	xt = new XMLTableModel();
        }    	
    }

    public XMLTableModel getTable() {
    	return xt;
    }

    public void setTable(XMLTableModel xt) {
    	this.xt = xt;
    }

	public void writeSubXML(PrintWriter ps) {
    	DataSheet.writeSubXML(ps, xt);
    }
}
