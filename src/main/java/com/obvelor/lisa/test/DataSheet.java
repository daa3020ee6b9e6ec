/*
 * A table-backed data set that hands out one row per call as a map from column name to cell value.
 * The rows come from an XMLTableModel, loaded either from the single table element in the data set
 * XML or from a serialized copy kept under TABLE_KEY, which getParameters writes. A row cursor
 * that starts at -1 moves forward on each sequential read. Past the last row it either ends the
 * data set or wraps to the first row. Property references in cells are resolved against the
 * caller's test state, and each record also carries a one-based row number.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLTableModel;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Standard, everday, default Data Source implementation.
 * 
 */
@com.obvelor.lisa.annotations.DataSet(nameKey = "com.obvelor.lisa.test.DataSheet.name",
         descriptionKey = "com.obvelor.lisa.test.DataSheet.description",
         moduleKey = "com.obvelor.lisa.core.ModuleCore",
         category = "knowndatasets",
         controller = "com.obvelor.lisa.editor.DataSheetController", 
         editor = "com.obvelor.lisa.editor.DataSheetEditor")
public class DataSheet
    extends DataSetImpl
{
    protected static Log    cat       = LogFactory.getLog("com.obvelor.lisa.test.DataSheet");

    /** Parameter key for table model how data is stored internally. */
    public static final String TABLE_KEY = "ds.table";

    /** The main data structure */
    private XMLTableModel   xt;

    /** The row we are on */
    private int             row       = -1;

    /**
     * Constructor for DataSheet.
     * 
     * @throws RemoteException
     */
    public DataSheet()
        throws RemoteException
    {
        super();
        if (cat.isDebugEnabled()) cat.debug("DataSheet::new");
    }

    /**
     * @see com.obvelor.lisa.test.DataSource#getTypeName()
     */
    public String getTypeName()
    {
        return ModuleLegacy.resources.get("test.datasheet.typeNameMsg");
    }

    /**
     * @see com.obvelor.lisa.test.DataSource#getParameters()
     */
    public ParameterList getParameters()
        throws RemoteException
    {
        ParameterList p = super.getParameters();
        // The table is created lazily, so parameters can be listed before any initialize call.
        if (xt == null) xt = new XMLTableModel();
        try {
            // If serialization throws, TABLE_KEY is left out of the list with no error.
            p.addParameter(new Parameter(TABLE_KEY, StrUtil.serializeToEncodedString(xt)));
        } catch (Exception ex) {
        }
        return p;
    }

    /**
     * Gets the value for xt.
     * 
     * @return table contents.
     */
    public XMLTableModel getTable()
    {
        // creates an empty table if none has been set yet
        if (xt == null) xt = new XMLTableModel();
        return xt;
    }

    /**
     * @see com.obvelor.lisa.test.DataSetImpl#getRecord(java.util.Map)
     */
    public synchronized Map<String, String> getRecord(Map testState)
        throws TestRunException, RemoteException
    {
        // Random reads go to the base class, and only sequential reads move the row cursor.
        if (isRandom()) return (Map<String, String>) getRandomRecord(testState);
        return getNextRecord(testState);
    }

    /**
     * @see com.obvelor.lisa.test.DataSetImpl#getNextRecord(java.util.Map)
     */
    protected Map<String, String> getNextRecord(Map testState)
        throws RemoteException
    {
        Map<String , String> newState = null;
        // A null state is replaced by an empty map so that the TestExec below can be seeded
        // without a null check.
        if (null == testState) testState = Collections.EMPTY_MAP;
        // A throwaway TestExec is built only to resolve property references in cell values against
        // the supplied test state.
        TestExec testExec = new TestExec(new TestCase(),
        		ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"),
                null,
                -1,
                -1);
        testExec.setStateValues(testState, false, false);
        // When nextRecord reports the end, a configured at-end setting stops the data set with
        // null. Otherwise the cursor resets to -1 and advances again, so a 3-row sheet yields rows
        // 1, 2, 3, 1, 2 and so on.
        if (!nextRecord())
        {
            // ought to roll over
            if (getAtend() != null) {
                return null;
            }
            row = -1;
            nextRecord();
        }
        newState = new HashMap<String, String>();
        for (int ci = 0; ci < xt.getColumnCount(); ci++)
        {
            String t = xt.getColumnName(ci);
            String c = StrUtil.safeString(xt.getValueAt(row, ci));
            c = testExec.parseInState(c);
            // A warning is logged when TestExec.hasState still reports a reference after parsing.
            // The unresolved text is stored anyway.
            if (TestExec.hasState(c)) {
                cat.warn("Couldn't find value in current test state parsing LISA property, data set=" + getName() +
                         ", row=" + row + ", column=" +
                         xt.getColumnName(ci) + ", value=" + c);
            }
            newState.put(t, c);
        }
        // The row number is one-based: the cursor at 0 gives "<name>_RowNum" = "1".
        newState.put(getName()+"_RowNum", String.valueOf(row+1));
        return newState;
    }

    /**
     * Advances to the next row.
     * 
     * @return false once past the last row
     */
    private boolean nextRecord()
    {
        // The cursor moves even past the end, so row equals the row count when this returns false.
        row++;
        if (row >= xt.getRowCount()) return false;
        return true;
    }

    /**
     * Reads the single table contained in the data set element.
     */
    public void initialize(Element dataset, Map<String, ?> tcProps)
        throws TestDefException
    {
        List<?> tables = XMLTableModel.getListOfChildTables(dataset);
        // Zero tables and more than one table are both rejected with the same error.
        if (tables.size() != 1) throw new TestDefException(ModuleCore.resources.get("autogen.test.DataSheet.str.0"), null);
        Element te = (Element) tables.get(0);
        xt = new XMLTableModel(te);
    }

    /**
     * Restores the table from its encoded parameter.
     */
    public void initialize(ParameterList pl, final TestExec ts)
        throws TestDefException
    {
        Parameter p = pl.getParameter(TABLE_KEY);
        if (p == null) throw new TestDefException(ModuleCore.resources.get("autogen.test.DataSheet.str.0"), null);
        try {
            // This is the counterpart of the encoding in getParameters. A missing parameter or a
            // decode failure becomes a TestDefException carrying the cause's message.
            xt = (XMLTableModel) StrUtil.decodeStringToObject(p.getValue());
        } catch (Exception ex) {
            throw new TestDefException(ModuleCore.resources.get("autogen.test.DataSheet.str.1",ex.getMessage()), ex);
        }
        
    }

    /**
     * @see com.obvelor.lisa.test.DataSource#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter ps)
    {
        writeSubXML(ps, xt);
    }

    /**
     * Writes out a sheet XML.
     * 
     * @param ps
     *            - place to write
     * @param xt
     *            - the table
     */
    public static void writeSubXML(PrintWriter ps, XMLTableModel xt)
    {
        // The static form lets a table be written out without a DataSheet instance.
        xt.writeTable(ps);
    }

    /**
     * Nothing to validate for a data sheet.
     */
    public void validateData(Map<Serializable, Serializable> testState)
        throws RemoteException, TestRunException
    {
    }

}
