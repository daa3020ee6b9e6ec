/*
 * Data set that reads DTO objects, one per spreadsheet row, and hands them out as test state.
 * Configuration comes from initialize, from either an XML element or a parameter list, and both
 * paths end in verify, which checks that the location and DTO class expand to non-empty values and
 * that the class loads. The reader is opened lazily on the first sequential read and kept with the
 * nextRow counter; getRecord is synchronized so callers share that position. When the rows run out
 * the set either reports the end or reopens the file and starts over.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.DataSet;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

@DataSet(nameKey = "com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSet.name", descriptionKey = "com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSet.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "knowndatasets", controller = "com.obvelor.lisa.editor.DataSetController", editor = "com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSetEditor")
public class XLSDTODataSet extends DataSetImpl {
    /**
     * These names are the XML child elements read by initialize(Element); all but BUNDLE are also
     * parameter keys.
     */
    public static final String LOCATION = "location";
    public static final String DTOCLASS = "dto";
    public static final String BUNDLE = "bundle";
    public static final String USE_NEW_EMPTY_CELL_SEMANTICS = "useNewEmptyCellSemantics";

    /**
     * dtoClass and loc hold raw text that may contain state references; they are expanded against
     * the test case properties each time they are used.
     */
    private String dtoClass;
    private String loc; // location of the spreadsheet file
    private boolean bundle;
    /**
     * Helpful for Version 2 spreadsheets (where you have flattened groups of fields).
     */
    private boolean useNewEmptyCellSemanticsForFlattenedProperties = true;
    /**
     * Null until openLocation succeeds; a fresh reader replaces it each time the set is reopened.
     */
    private DTOXLSReader reader;
    /**
     * Count of rows handed out since the last open, -1 before the first open; getNextRecord
     * reports it plus one as the row number.
     */
    private int nextRow = -1;

    private static final long serialVersionUID = -1347929477528932366L;


    /**
     * Builds a template workbook for class2DTO and writes it to os; the flatten setting is applied
     * before the workbook is generated.
     */
    public static void generateTemplateXLS(OutputStream os, Class class2DTO, boolean flattenChildProperties) throws IntrospectionException, IOException {
        DTOXLSWriter writer = new DTOXLSWriter(class2DTO);
        writer.setFlattenChildProperties(flattenChildProperties);
        writer.generateWorkBook();
        writer.writeWorkbook(os);
    }

    public XLSDTODataSet() throws RemoteException {
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.dtoxls.typeNameMsg");
    }

    public ParameterList getParameters() throws RemoteException {
        ParameterList p = super.getParameters();
        // safeString makes an unset location or class show as empty; the empty-cell flag is passed
        // in its string form with type Boolean.
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dtoxls.fileparam"), LOCATION, StrUtil.safeString(loc), InputStream.class));
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dtoxls.dtoclass"), DTOCLASS, StrUtil.safeString(dtoClass), Class.class));
        p.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.11"),
                                     USE_NEW_EMPTY_CELL_SEMANTICS,
                                     String.valueOf(useNewEmptyCellSemanticsForFlattenedProperties),
                                     Boolean.class));
        return p;
    }


    public void setLocation(String loc) {
        this.loc = loc;
    }


    public String getLocation() {
        return loc;
    }


    public String getDtoClass() {
        return dtoClass;
    }


    public void setDtoClass(String dtoClass) {
        this.dtoClass = dtoClass;
    }


    public boolean isBundle() {
        return bundle;
    }


    private void setBundle(boolean bundle) {
        this.bundle = bundle;
    }


    public boolean isUseNewEmptyCellSemanticsForFlattenedProperties() {
		return useNewEmptyCellSemanticsForFlattenedProperties;
	}


	public void setUseNewEmptyCellSemanticsForFlattenedProperties(
			boolean useNewEmptyCellSemanticsForFlattenedProperties) {
		this.useNewEmptyCellSemanticsForFlattenedProperties = useNewEmptyCellSemanticsForFlattenedProperties;
	}


	/**
     * Parses the chosen location and open a file.
     * @throws TestRunException
     */
    private void openLocation() throws TestRunException {
        // The location is expanded on every open, so a property change takes effect the next time
        // the set is reopened.
        String file = TestExec.parseInState(loc, getTestCaseProps());
        try {
            // The stream is closed when this block ends, after the reader has been built and its
            // DTO class set.
            try (InputStream is = StreamHelp.fileOpener(file)) {
    			reader = new DTOXLSReader(is, getName(), isUseNewEmptyCellSemanticsForFlattenedProperties());
    			// The class name is expanded and loaded through the environment's class loader,
    			// the same loader verify checks against.
    			reader.setClassToFactory(Environment.getClassLoader().loadClass(TestExec.parseInState(dtoClass, getTestCaseProps())));
    			// Resets the count, so row numbers restart from 1 after each reopen.
    			nextRow = 0;
            }
        }
        catch (Exception ex) {
            // Any failure, whether opening the file, building the reader or loading the class, is
            // wrapped with the raw location and the host name.
            throw new TestRunException(ModuleLegacy.resources.get("test.dtoxls.initprop", new String[]{
                    loc, getHostName()
            }), ex);
        }
    }

    /**
     * Random sets delegate to getRandomRecord; others move through the rows in order. Synchronized
     * because the reader and nextRow are shared between callers.
     */
    public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
        if (isRandom())
            return getRandomRecord(testState);
        else
            return getNextRecord(testState);
    }

    /**
     * Conditionally reacquires the set and returns the sequential state values in a new map.
     */
    protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException {
        /* ensure that we at least have a reason to do something--verify might bomb */
        try {
            // Runs on every call, so a location or class that expands to nothing under the current
            // properties fails here, as a TestRunException, before any read.
            verify();
        }
        catch (TestDefException e) {
            throw new TestRunException(e.getMessage(),e);
        }
        /* set up testExec on the fly wherein we have the given test state */
        if (testState == null)
            testState = Collections.emptyMap();
        // A throwaway TestExec holding the caller's state is what readNext receives; a null state
        // has already been replaced by an empty map.
        TestExec testExec = new TestExec(new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"), null, -1, -1);
        testExec.setStateValues(testState, false, false);
        if (reader == null)
            openLocation();
  	    Object nextObj = nextRecord(testExec);
        if (nextObj == null) {
            // With an at-end action set, running out of rows returns null instead of wrapping
            // around.
            if (getAtend() != null) // don't bother to renew
                return null;
            else {
                // Without one, the file is reopened and the first row read again; a sheet with no
                // data rows still yields null here.
                openLocation();
                nextObj = nextRecord(testExec);
            }
        }
        // in any case, we have to set the values in the returned state
        Map<String, Object> newState = new HashMap<String, Object>();
        // If nothing was read, the map comes back empty rather than null.
        if (nextObj != null) {
            newState.put(getName(), nextObj);
            // Row number is nextRow plus one: the first record after an open is reported as "1",
            // the third as "3"; the counter then advances.
            newState.put(getName() + "_RowNum", String.valueOf(nextRow + 1));
            nextRow++;
        }
        return newState;
    }


	/**
	 * Wraps any read failure with the location, the DTO class and the cause's message.
	 */
	private Object nextRecord(TestExec testExec) throws TestRunException {
		try {
            return reader.readNext(testExec);
        }
        catch (Exception ex) {
            throw new TestRunException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.5", new String[]{
                    loc, dtoClass, ex.getMessage()
            }), ex);
        }
	}

    /**
     * bundle and the empty-cell flag default to false when their elements are absent.
     */
    public void initialize(Element dataset, Map tcProps) throws TestDefException {
        setLocation(XMLUtils.findChildGetItsText(dataset, LOCATION));
        setDtoClass(XMLUtils.findChildGetItsText(dataset, DTOCLASS));
        setBundle(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(dataset, BUNDLE), false));
        setUseNewEmptyCellSemanticsForFlattenedProperties(
        		StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(dataset, USE_NEW_EMPTY_CELL_SEMANTICS), false));

        verify();
    }

    /**
     * Values are expanded against the state of ts at initialization time; bundle is left as it
     * was.
     */
    public void initialize(ParameterList pl, TestExec ts) throws TestDefException {
	    setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
	    setDtoClass(ts.parseInState(pl.getParameterValue(DTOCLASS)));
	    setUseNewEmptyCellSemanticsForFlattenedProperties(
	    		StrUtil.safeBooleanValue(ts.parseInState(pl.getParameterValue(USE_NEW_EMPTY_CELL_SEMANTICS)), false));

	    verify();
    }

    private void verify() throws TestDefException {
        // Both values are expanded against the test case properties before the emptiness checks.
        String sLocation = TestExec.parseInState(loc, getTestCaseProps());
        String sDtoClass = TestExec.parseInState(dtoClass, getTestCaseProps());
        if (StrUtil.isEmpty(sLocation))
            throw new TestDefException(name, ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.6"), null);
        if (StrUtil.isEmpty(sDtoClass))
            throw new TestDefException(name, ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.7"), null);
        try {
            // forName with initialize true also runs the class's static initializers; only
            // ClassNotFoundException becomes a TestDefException.
            Class.forName(sDtoClass, true, Environment.getClassLoader());
        }
        catch (ClassNotFoundException cnfe) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.8", new String[]{
                    StrUtil.safeString(sDtoClass)
            }), null);
        }
    }


	/**
	 * Validation reads a record through getRecord; for a sequential set this consumes a row and
	 * advances nextRow.
	 */
	public void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
		getRecord(testState);
	}

}
