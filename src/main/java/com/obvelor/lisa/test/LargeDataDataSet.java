package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Represents a datadrive file containing test case records.
 */
@com.obvelor.lisa.annotations.DataSet(
        nameKey = "com.obvelor.lisa.test.LargeDataDataSet.name",
        descriptionKey = "com.obvelor.lisa.test.LargeDataDataSet.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "knowndatasets",
        controller = "com.obvelor.lisa.editor.DataSetController",
        editor = "com.obvelor.lisa.editor.LargeDataDataSetEditor"
)
public class LargeDataDataSet extends DataSetImpl {

    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.largedatadataset.typeNameMsg", new String[0]);
	
    private static Log LOG = LogFactory.getLog(LargeDataDataSet.class.getName());
    static final long serialVersionUID = -7453051068188501490L;
    /**
     * the tag for getting the file name back from persist file
     */
    public static final String FILE_NAME_TAG = "fileName";
    /**
     * the preferred extension used for data files
     */
    public static final String PREFERRED_EXT = ".lds";
    private String fileName;
    private transient LargeDataTableFile dataFile;
    private transient boolean verificationNeeded;

    /**
     * creates an empty dataset with no columns and rows. This will complain if it is used without
     * setting the file name
     * @throws RemoteException upon remote communications error
     */
    public LargeDataDataSet() throws RemoteException {
        super();
        if (LOG.isDebugEnabled()) {
            LOG.debug("LargeDataDataSet::<init>");
        }
        setFileName(null);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#initialize(org.w3c.dom.Element, java.util.Map)
     */
    public void initialize(Element persistInfo, Map<String, ?> props) throws RemoteException {
        setFileName(XMLUtils.getChildText(XMLUtils.findChildElement(persistInfo, FILE_NAME_TAG)));
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#initialize(com.obvelor.util.ParameterList, com.obvelor.lisa.test.TestExec)
     */
    public void initialize(ParameterList parms, TestExec caller) throws RemoteException {
        setFileName(caller.parseInState(parms.getParameterValue(FILE_NAME_TAG)));
    }

    /**
     * gets the file name we use
     * @return the file name we use
     */
    public String getFileName() { return fileName; }

    /**
     * sets the name of the file we use
     * @param fileName the name of the file we use
     */
    public void setFileName(String fileName) {
        // An empty name is normalized to null, so getParameters and verifyState treat the two the
        // same way.
        this.fileName = StrUtil.isEmpty(fileName) ? null : fileName;
        // Any name change forces a new existence check before the next record is read.
        verificationNeeded = true;
        // Any open table belongs to the previous name, so it is closed and reopened on next use.
        if (dataFile != null) {
            dataFile.close();
            dataFile = null;
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#getParameters()
     */
    public ParameterList getParameters() throws RemoteException {
        ParameterList parms = super.getParameters();
        parms.addParameter(new Parameter(
            ModuleCore.resources.get("autogen.test.LargeDataDataSet.str.0", new String[0]), 
            FILE_NAME_TAG, fileName == null ? "" : fileName, InputStream.class));
        return parms;
    }

    /**
     * verifies the state of the operation
     * @param inState test-run state where you can extract extra parms
     * @throws RemoteException upon remote communication error
     * @throws TestRunException upon validation error
     */
    public synchronized void validateData(Map<Serializable, Serializable> inState) throws RemoteException, TestRunException {
        verifyState();
    }

    /**
     * gets a valid data record (populates by looking at the necessary
     * values so that we can use them in other parts of the test
     * @param inState test-run state where you can extract extra parms
     * @return a data record
     * @throws RemoteException upon uable to get or generate the value
     * @throws TestRunException upon invalid parms or missing data or ...
     */
    public Map<String, ?> getRecord(Map<Serializable, Serializable> inState) throws RemoteException, TestRunException {
        // Random or sequential access is chosen on each call from the base class setting.
        return isRandom() ? getRandomRecord(inState) : getNextRecord(inState);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#getNextRecord(java.util.Map)
     */
    protected synchronized Map<String, ?> getNextRecord(Map<Serializable,Serializable> inState) throws RemoteException, TestRunException {
        Map<String, String> rec = null;
        // just for logging
        int row = 0, col = 0;
        // Checks the file name before touching the file, so a missing or blank name fails as a
        // TestRunException and not from ensureOpen.
        verifyState();
        try {
            row = findNextRow(inState);
            // No more rows: the caller gets null rather than an empty map, and the current row is
            // left unchanged.
            if (row < 0) { return null; }
            rec = new LinkedHashMap<String, String>();
            // If the row is beyond the row count, the map holds only the row-number entry and no
            // column values.
            if (getSize() > 0 && row < getSize()) {
                for (col = 0; col < dataFile.getColumnCount(); col++) {
                    String colName = dataFile.getColumnName(col);
                    String value = dataFile.getCellValue(row, col);
                    // Each cell value goes through property substitution against the test case
                    // properties, so cells can reference state values.
                    value = TestExec.parseInState(value, getTestCaseProps());
                    rec.put(colName, value);
                }
            }
        }
        catch (Throwable th) {
            // row and col hold the position reached when the failure occurred, for the message;
            // both stay 0 if findNextRow itself threw.
            throw new TestRunException(ModuleCore.resources.get("autogen.test.LargeDataDataSet.str.1",
                        new Object[]{Integer.valueOf(row), Integer.valueOf(col)}
                     ), th);
        }
        // The stored row number is one-based, so internal row 0 is reported as "1".
        rec.put(getRowNumPropertyName(), String.valueOf(row + 1));
        return rec;
    }

    private int findNextRow(Map<Serializable, Serializable> inState) throws RemoteException, IOException {
        int row = getNextRow(inState);
        ensureOpen();
        // Disabled rows are skipped before the end-of-data check, so a file whose remaining rows
        // are all disabled counts as exhausted and returns -1 when an at-end action is set.
        while (!isAfterLastRow(row) && !dataFile.isEnabled(row)) { row++; }
        if (isAfterLastRow(row) && getAtend() != null) { return -1; }
        // The base class may adjust the row, for example by wrapping back to the start when no
        // at-end action is set, so disabled rows are skipped a second time from the adjusted
        // position.
        row = makeValidNextRow(row);
        // skip any disabled rows following the adjusted row
        while (!isAfterLastRow(row) && !dataFile.isEnabled(row)) { row++; }
        // A -1 result makes getNextRecord return null instead of a record.
        if (isAfterLastRow(row)) { return -1; }
        setCurrentRow(row);
        return row;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#getSize()
     */
    public synchronized int getSize() {
        ensureOpen();
        return dataFile.getRowCount();
    }

    /**
     * Opens the table lazily on first use. The field is transient, so a deserialized dataset
     * reopens the file here. Open failures are turned into unchecked exceptions because getSize
     * declares none.
     */
    private void ensureOpen() {
        if (dataFile == null) {
            // The file name may contain property references, so it is expanded on each open and
            // not stored expanded.
            String fullDataFileName = TestExec.parseInState(fileName, getTestCaseProps());
            try {
                dataFile = new LargeDataTableFile(fullDataFileName);
            }
            catch (Throwable th) {
                LOG.error("Unable to open our data file: " + fullDataFileName, th);
                throw new RuntimeException(ModuleCore.resources.get("autogen.test.LargeDataDataSet.str.2", new String[]{fullDataFileName}), th);
            }
        }
    }

    /**
     * The check runs once after each setFileName. The flag is cleared only when both the name and
     * the file are valid, so a failed check is repeated on the next call.
     */
    private void verifyState() throws TestRunException {
        if (verificationNeeded) {
            String ourName = name == null ? "<no-name>" : name;
            if (StrUtil.isEmpty(fileName)) {
                String msg = ModuleCore.resources.get("autogen.test.LargeDataDataSet.str.4", new String[]{ourName});
                LOG.warn(msg);
                throw new TestRunException(msg, null);
            }
            String fullName = TestExec.parseInState(fileName, getTestCaseProps());
            // The existence check uses the expanded name, the same one ensureOpen opens.
            if (!StreamHelp.checkFileStreamExists(fullName)) {
                String msg = ModuleCore.resources.get("autogen.test.LargeDataDataSet.str.5", new String[]{ourName});
                LOG.warn(msg);
                throw new TestRunException(msg, null);
            }
            verificationNeeded = false;
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.DataSetImpl#destroy()
     */
    public synchronized void destroy() throws RemoteException {
        if (dataFile != null) {
            dataFile.close();
            // Clearing the handle lets a later call reopen the file through ensureOpen.
            dataFile = null;
        }
        super.destroy();
    }

    public String getTypeName() {
    	return TYPE_NAME;
    }

}
