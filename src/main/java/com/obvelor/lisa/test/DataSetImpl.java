package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.net.DataSetClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This is the base class for data sets, created from the DataSet elements
 * of a test case document.
 */
public abstract class DataSetImpl extends LisaServerObjectImpl implements DataSet, LisaServerObject, NameGenerator {
    /* WSXMLHelper2 instance shared by all DataSetImpl instances */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

    /* properties of the testcase, copied here when the data set is created */
    protected ConcurrentHashMap<String, Object> tcProps;

    /* the name of the dataset */
    protected String name;

    /* special value handling at end of data. Left null if not special */
    protected String atend;

    /* The complete name of the data set type that created this instance. */
    protected String type;

    /* Is this dataset is a global resource or local to the testcase's thread */
    private boolean local;

    /* Who processes this datasets commands. This may be something connected over RMI */
    private DataSetClient client;

    /* This DataSet returns a record picked at random from the first getDSMaxItems() records */
    private boolean random;

    /* The index of the current row; -1 is before the first row */
    private int currentRow = -1;

    /* Assistance logger */
    private static final Logger logger = Logger.getLogger(DataSetImpl.class);

    /* Use this to cache the status of debug. Save time and space */
    private static final boolean DEBUG = logger.isDebugEnabled();

    private Integer dsMaxItems; // the number of rows that should be considered

    protected HashMap<Object, Object> sampleProps; // properties set when user samples the dataset via the editor

    public synchronized void baseInit(Element dataset) throws RemoteException, TestDefException {
        this.setName(dataset.getAttribute("name"));
        this.setAtend(dataset.getAttribute("atend"));
        this.setLocal(StrUtil.safeBooleanValue(dataset.getAttribute("local"), false));
        this.setRandom(StrUtil.safeBooleanValue(dataset.getAttribute("random"), false));
        this.setDSMaxItems(StrUtil.safeIntValue(dataset.getAttribute("maxItemsToFetch"), 1));
        Element sampleE = XMLUtils.findChildElement(dataset, "sample");
        try {
            this.sampleProps = (HashMap) decodeSampleProps(StrUtil.trimBoth(XMLUtils.getChildText(sampleE)));
        }
        // if read fails, we'd still want to try read data source, can try to save out corrected
        catch (Exception e) {
            this.sampleProps = new HashMap<Object, Object>();
        }
        this.initialize(dataset, this.tcProps);
    }

    /**
     * Reads back the encoded sample properties of a data set; only the java classes and the
     * project's own ones that data set records hold are read, any other class is refused.
     */
    public static Object decodeSampleProps(String s) throws IOException, ClassNotFoundException {
        return StrUtil.decodeStringToObject(s, info -> {
            Class<?> c = info.serialClass();
            while (c != null && c.isArray()) {
                c = c.getComponentType();
            }
            if (c == null || c.isPrimitive()) {
                return ObjectInputFilter.Status.UNDECIDED;
            }
            String n = c.getName();
            return n.startsWith("java.") || n.startsWith("com.obvelor.") || n.startsWith("com.ca.")
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        });
    }

    /**
     * The abstract methods for DataSet
     */
    public abstract void initialize(Element dataset, Map<String, ?> tcProps) throws RemoteException, TestDefException;

    public abstract Map<String, ?> getRecord(Map<Serializable, Serializable> execState) throws RemoteException,
            TestRunException;

    protected abstract Map<String, ?> getNextRecord(Map<Serializable, Serializable> execState) throws RemoteException,
            TestRunException;

    // *** CONSTRUCTION AND INITIALIZING ***
    public DataSetImpl() throws RemoteException {
        super();
    }

    public final synchronized String getName() throws RemoteException {
        return name;
    }

    @NonNls
    protected static final String ROW_NUM_SUFFIX = "_RowNum";

    /* Name of the property that holds the row number of this data set */
    public String getRowNumPropertyName() {
        return name + ROW_NUM_SUFFIX;
    }

    public final synchronized void setName(String name) throws RemoteException {
        this.name = name;
    }

    public String generateName() { // from NameGenerator iface
        try {
            return getTypeName();
        } catch (Exception e) {
            return "DataSet";
        }
    }

    public boolean isGeneratedName(String name) {
        String typeName = "";
        try {
            typeName = getTypeName();
        } catch (Exception e) {
            // no-op
        }
        return generateName().equals(name) || typeName.equals(name) || "DataSet".equals(name);
    }

    public final synchronized void setAtend(String atend) throws RemoteException {
        this.atend = atend;
        if (StrUtil.isEmpty(atend) || atend.equalsIgnoreCase("null")) this.atend = null;
    }

    public final synchronized String getAtend() throws RemoteException {
        return atend;
    }

    /**
     * Used to set properties from some data type sample system. This may be a process that asks
     * for the first few records to preview the contents, may be field mapping for a DB system,
     * or many other things. The props set here are used ONLY IN the editor to give the user
     * an easy start to setting up datasets.
     * 
     * @param props the properties to set
     */
    public synchronized void setSampleProps(HashMap<Object, Object> props) {
        this.sampleProps = props;
    }

    /**
     * Get the sample properties of this data set
     * 
     * @return java.util.HashMap - the saved props
     */
    public synchronized HashMap<Object, Object> getPropsSet() {
        return this.sampleProps;
    }

    /* The complete name of the data set type */
    public final synchronized String getType() throws RemoteException {
        return type;
    }

    /* Set the complete name of the data set type */
    protected final synchronized void setType(String t) {
        this.type = t;
    }

    /* Is this dataset is a local resource or global to the virtual Lisa server */
    public final boolean isLocal() {
        return local;
    }

    /* Set from the local attribute in baseInit() */
    public final void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Fetch the interface connection to the datasource object
     */
    public DataSetClient getClient() throws RemoteException {
        return client;
    }

    /**
     * @see LisaServerObject#getServiceName
     */
    public ServiceName getServiceName() throws RemoteException {
        if (client != null) return client.getServiceName();
        return null;
    }

    /* This DataSet returns records picked at random */
    public final boolean isRandom() {
        return random;
    }

    public final void setRandom(boolean random) {
        this.random = random;
    }

    /* The maximum number of records to fetch */
    public final synchronized int getDSMaxItems() {
        return dsMaxItems.intValue();
    }

    /* Set the maximum number of records to fetch */
    public final synchronized void setDSMaxItems(int maxItems) {
        dsMaxItems = Integer.valueOf(maxItems);
    }

    /* Return the parameters describing this data set; also used by writeXML() */
    public synchronized ParameterList getParameters() throws RemoteException {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter("name", name == null ? "" : name));
        p.addParameter(new Parameter("type", type == null ? this.getClass().getName() : type));
        p.addParameter(new Parameter("atend", atend == null ? "" : atend));
        p.addParameter(new Parameter("local", local ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
        p.addParameter(new Parameter("random", random ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
        p.addParameter(new Parameter("maxItemsToFetch", dsMaxItems == null ? "" : dsMaxItems.toString()));
        try {
            String list = sampleProps == null ? "" : StrUtil.serializeToEncodedString(sampleProps);
            p.addParameter(new Parameter("sample", list));
        }
        // not really concerned if fails, the sample parameter is then left out
        catch (IOException ie) {
        }
        return p;
    }

    /* The properties of the testcase, copied when the data set was created */
    public final Map<String, ?> getTestCaseProps() {
        return tcProps;
    }

    // *** GETTING STUFF ***

    List<Map<String, ?>> values;

    /**
     * Builds up the list of records to pick from at random, then returns one of them.
     * The index of the picked record is put under the name of the data set.
     * 
     * @param execState the state from the testcase
     * @return a map of randomized row.
     */
    protected Map<String, ?> getRandomRecord(Map<Serializable, Serializable> execState) throws RemoteException,
        TestRunException {

        if (values == null) {
            values = new ArrayList<Map<String, ?>>();
            for (int i = 0; i < getDSMaxItems(); i++) {
                Map<String, ?> m = getNextRecord(execState);
                if (m == null) break;

                values.add(m);
            }
        }
        if (values.size() == 0) {
            logger.info("test.rand.novalues");
            return new HashMap<String, Object>();
        }
        int c = ran.nextInt(Integer.MAX_VALUE) % values.size();
        Map<String, Object> map = new HashMap<String, Object>();

        map.put(getName(), String.valueOf(c));
        map.putAll(values.get(c));
        return map;
    }

    protected static Random ran = new Random();

    public void destroy() throws RemoteException {
        if (DEBUG) {
            logger.debug("DataSet " + this + " destroy");
        }

        if (!isLocal()) {
            deregister();
        }
    }

    //
    // *** TOTAL VECTOR OF ALL READRECS
    //

    public static Vector<String> getNodeDataSets(Element node) {
        Vector<String> results = new Vector<String>();
        results.addAll(XMLUtils.readAllSubElementText(node, "readrec"));
        return results;
    }

    //
    // *** RESET THE DATASET
    //
    public synchronized void reset() throws RemoteException {
        if (DEBUG) {
            logger.debug("reset");
        }
    }
    // Number of rows in the data set; the base class has none
    public synchronized int getSize() {
        return 0;
    }

    protected synchronized void setSizeInRecord(Map<String, Object> record) {
        if (record != null) {
            record.put("lisa." + name + ".size", getSize());
        }
    }

    public synchronized int getCurrentRow() {
        return currentRow;
    }

    /**
     * Move to the given row in the record set. This method throws an
     * <code>IllegalArgumentException</code> if the specified row number is less
     * than -1 or not less than the total size of the dataset.
     * 
     * @param currentRow the row number that should be moved to.
     * @exception IllegalArgumentException occurs if row number is invalid
     *                according to <code>isCurrentRowValid(int)</code>.
     * @see #isCurrentRowValid(int)
     */
    public synchronized void setCurrentRow(int currentRow) {
        if (!isCurrentRowValid(currentRow)) { throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.DataSetImpl.str.5", new Object[] {Integer.valueOf(currentRow)})); }

        this.currentRow = currentRow;
    }

    /**
     * Determine if the given row <code>row</code> is in the valid range of
     * rows, from <code>-1</code> (before the first row) to the end of the
     * dataset. The value <code>-1</code> is valid so that
     * <code>moveBeforeFirst()</code> can be invoked.
     * 
     * @param row the row to be checked.
     * @return <code>true</code> is the row is valid, <code>false</code>
     *         otherwise.
     */
    protected boolean isCurrentRowValid(int row) {
        return (row >= -1) && (row < getSize());
    }

    /**
     * Determine if the given row <code>row</code> number is valid. This method
     * differs from <code>isCurrentRowValid()</code> in that the value
     * <code>-1</code> (before the first row) is not allowed.
     * 
     * @param nextRow the row to check
     * @return <code>true</code> if the row is valid, <code>false</code>
     *         otherwise
     */
    protected boolean isNextRowValid(int nextRow) {
        return (nextRow >= 0) && (nextRow < getSize());
    }

    public synchronized boolean isAfterLastRow() {
        return isAfterLastRow(getCurrentRow());
    }
    public synchronized boolean isBeforeFirstRow() {
        return isBeforeFirstRow(getCurrentRow());
    }
    protected boolean isAfterLastRow(int row) {
        return row >= getSize();
    }
    protected boolean isBeforeFirstRow(int row) {
        return row < 0;
    }
    /**
     * Move to the row that is just before the first row of the record set.
     */
    public synchronized void moveBeforeFirst() {
        setCurrentRow(-1);
    }
    /**
     * Calculate the number of the next row in the record set. If the test state
     * holds a value under the key <code>lisa.{name}.nextRow</code>, that value
     * minus 1 is returned; otherwise the current row plus 1.
     * 
     * @param testState test state, of course
     * @return the number of the next row
     */
    public synchronized int getNextRow(Map<Serializable, Serializable> testState) {
        if (DEBUG) {
            logger.debug("getNextRow() - enter ");
        }
        // Get the next row value from the test state
        String key = "lisa." + name + ".nextRow";
        int nextRow = getCurrentRow() + 1; // set the default value
        Object nextRowObject = null;
        try {
            nextRowObject = testState.get(key);
            if (nextRowObject instanceof Integer) {
                nextRow = ((Integer) nextRowObject).intValue();
                nextRow--;
            } else if (nextRowObject instanceof String) {
                nextRow = Integer.parseInt((String) nextRowObject);
                nextRow--;
            }
        } catch (NumberFormatException e) {
            if (DEBUG) {
                logger.debug("Couldn't process next row, key='" + key + "', value='"
                    + (nextRowObject != null ? nextRowObject.toString() : null));
            }
        }
        logger.debug("Next row value=" + nextRow);
        if (DEBUG) {
            logger.debug("getNextRow() - exit");
        }
        return nextRow;
    }
    
    /**
     * Checks if the given row is valid; if not, return either {@link #getCurrentRow()}
     * plus 1 if that is valid, or 0 otherwise. This method is provided as
     * a convenience to fixup an invalid next row.
     * 
     * @param nextRow the next row to check
     * @return the validated next row
     */
    protected int makeValidNextRow(int nextRow) {
        if (!isNextRowValid(nextRow)) {
            if (DEBUG) {
                logger.debug("Next row value '" + nextRow + "' isn't valid; trying '" + (getCurrentRow() + 1) + "'");
            }
            // if current row value was valid, move on to the next
            // row
            nextRow = getCurrentRow() + 1;
            if (!isNextRowValid(nextRow)) {
                if (DEBUG) {
                    logger.debug("Next row value '" + nextRow + "' isn't valid; using '0'");
                }
                // if current row value wasn't valid, start at the
                // beginning
                nextRow = 0;
            }
        }
        return nextRow;
    }

    /**
     * Cancel whatever method is running on this data set. there is no need to
     * over-ride this method, as the flag is set and the data set should check
     * for this during processing.
     */
    public void cancelProcessing() throws RemoteException {
        canceled = true;
    }

    /**
     * Answers true if <code>cancelProcessing()</code> has been called.
     */
    public final boolean isCanceled() throws RemoteException {
        return canceled;
    }

    /** flag for canceled */
    private boolean canceled;

    /**
     * Writes the data set specific parameters. The default writes every
     * parameter from <code>getParameters()</code> except the base ones,
     * which are written by <code>writeXMLStart()</code>.
     */
    public void writeSubXML(PrintWriter ps) throws RemoteException {
        ParameterList params = getParameters();
        // Base elements and locals are explicitly written
        params.removeParameter("name");
        params.removeParameter("type");
        params.removeParameter("atend");
        params.removeParameter("local");
        params.removeParameter("random");
        params.removeParameter("maxItemsToFetch");
        params.removeParameter("sample");
        // write the remaining values with default XML writer
        params.writeSimpleUnsafeXML(ps, 4);
    }

    public final void writeXML(PrintWriter ps) throws RemoteException {
        ParameterList params = getParameters();
        String name = params.getParameterValue("name");
        String type = params.getParameterValue("type");
        String atend = params.getParameterValue("atend");
        boolean local = StrUtil.safeBooleanValue(params.getParameterValue("local"), false);
        boolean random = StrUtil.safeBooleanValue(params.getParameterValue("random"), false);
        int dsMaxItems = StrUtil.safeIntValue(params.getParameterValue("maxItemsToFetch"), 0);
        if (dsMaxItems == 0) {
            dsMaxItems = 100;
        }
        Serializable sampleProps;
        try {
            String l = params.getParameterValue("sample");
            if (StrUtil.isEmpty(l)) {
                sampleProps = new HashMap<Object, Object>();
            } else {
                sampleProps = (Serializable) decodeSampleProps(l);
            }
        } catch (IOException e) {
            logger.info("Could not read sample properties from test case: " + e.getMessage(), e);
            sampleProps = new HashMap<Object, Object>();
        } catch (ClassNotFoundException e) {
            logger.info("Could not read sample properties from test case: " + e.getMessage(), e);
            sampleProps = new HashMap<Object, Object>();
        }
        writeXMLStart(ps, type, name, atend, local, random, dsMaxItems, sampleProps);
        writeSubXML(ps);
        writeXMLEnd(ps);
    }

    /**
     * write the header XML for XML dataset. Header is:
     * <code>&lt;DataSet type="{type}" name="{name}" atend="{atend}" local="{local}" random="{random}" maxItemsToFetch="{dsMaxItems}" &gt;</code>
     * followed by the sample properties, if any.
     * 
     * @param ps the writer to write this to
     * @param type
     * @param name
     * @param atend
     * @param local
     * @param random
     * @param dsMaxItems
     * @param sampleProps
     */

    public static void writeXMLStart(PrintWriter ps, String type, String name, String atend, boolean local,
        boolean random, int dsMaxItems, Serializable sampleProps) {
        ps.print("    <DataSet type=\"");
        ps.print(type);
        ps.print("\" name=\"");
        ps.print(XMLUtils.encodeString(name));
        ps.print("\" atend=\"");
        ps.print(XMLUtils.encodeString(StrUtil.safeString(atend)));
        ps.print("\" local=\"");
        ps.print(local ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        ps.print("\" random=\"");
        ps.print(random ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        ps.print("\" maxItemsToFetch=\"");
        ps.print(dsMaxItems);
        ps.println("\" >");
        if (sampleProps != null) {
            try {
                XMLUtils.streamObject(ps, "sample", sampleProps);
            } catch (IOException e) {
                logger.debug("Could not save sample properties. You have "
                    + "un-Serializable objects in this data set.");
            }
        }
    }

    /**
     * write the footer XML for XML dataset. Footer is:
     * <code>&lt;/DataSet&gt;</code> along with a line feed.
     * 
     * @param ps the writer to write this to
     */
    public static void writeXMLEnd(PrintWriter ps) {
        ps.println("    </DataSet>");
        ps.println();
    }

    //dataset node is an Element instance
    public static void verifyDataSets(Element docRoot, Map<String, Object> props) throws TestDefException {
        String dsname = "";
        try {
            Map<String, Element> dsMap = collectDataSetElements(docRoot);
            Collection<Element> dsElements = dsMap.values();
            for (Element element : dsElements) {
                dsname = element.getAttribute("name");
                String type = element.getAttribute("type");
                Class<?> dataSetClass = Environment.getClassLoader().loadClass(type);
                Object object = dataSetClass.newInstance();
                DataSetImpl dsImpl = (DataSetImpl) object;
                dsImpl.tcProps = new ConcurrentHashMap<String, Object>();
                if (props != null) dsImpl.tcProps.putAll(props);
                dsImpl.setType(type);
                dsImpl.baseInit(element);
            }
        } catch (Exception e) {
            String msg = ModuleLegacy.resources.get("test.dataset.invalid", new String[] {dsname});           
            logger.error(msg);
            throw new TestDefException(msg, e);
        }
    }

    public static enum DataType {

        /* Kinds of generated random data */
        Alphanumeric(ModuleCore.resources.get("editor.randomdataset.type.alphanumeric", new String[0])), Hyphenated(ModuleCore.resources
            .get("editor.randomdataset.type.hyphenated", new String[0])), Number(ModuleCore.resources.get("editor.randomdataset.type.numeric", new String[0]));

        private String displayName;

        DataType(String anyString) {
            displayName = anyString;
        }

        public String toString() {
            return displayName;
        }
    }
    @NonNls
    protected static final String NUMERIC = "Numeric";
    /* The loadFileAsBundled facility below loads a file into memory so it
     * can be opened as a stream later on.
     */
    private byte[] bundledBuffer;

    protected void loadFileAsBundled(String location) throws IOException {
        String fname = TestExec.parseInState(location, this.getTestCaseProps());
        bundledBuffer = StreamHelp.readFileAsBytes(fname);
    }

    protected InputStream openBundledStream() {
        return new ByteArrayInputStream(bundledBuffer);
    }

    protected void clearBundledBuffer() {
        bundledBuffer = null;
    }

    //
    // *** STATIC METHODS TO MANAGE THE DATASETS
    //

    /**
     * Collects the local data set elements from the test case node.
     * 
     * @param testCaseNode the test case XML element.
     * @return a Map of data set elements - name to Node
     */
    public static Map<String, Element> collectLocalDataSetElements(Element testCaseNode) {
        Map<String, Element> m = new LinkedHashMap<String, Element>();
        List<Element> nl = XMLUtils.getChildNodeList(testCaseNode, "DataSet", true);
        if (nl != null) {
            for (Element n : nl) {
                if (n == null) { return m; }
                boolean islocal = StrUtil.safeBooleanValue(n.getAttribute("local"), false);
                if (islocal) {
                    m.put(n.getAttribute("name"), n);
                }
            }
            return m;
        } else {
            return m;
        }
    }
    /**
     * Collects all data set elements from the test case node.
     * 
     * @param testCaseNode the test case XML element.
     * @return a Map of data set elements - name to Node
     */
    public static Map<String, Element> collectDataSetElements(Element testCaseNode) {
        Map<String, Element> map = new LinkedHashMap<String, Element>();
        List<Element> nl = XMLUtils.getChildNodeList(testCaseNode, "DataSet", true);
        if (nl != null) {
            for (Element n : nl) {
                if (n == null) { return map; }
                map.put(n.getAttribute("name"), n);
            }
            return map;
        } else {
            return map;
        }
    }

    /**
     * Creates a local data set from its element, using the state of the given test execution.
     * 
     * @param dataSetElement the data set XML element.
     * @param ts the test execution
     * @return the local DataSet
     */
    public static DataSet makeLocalDataSet(Element dataSetElement, TestExec ts) throws TestDefException {
        try {
            return dataSetFactory(true, dataSetElement, ts.getAllState());
        } catch (TestDefException def) {
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(ModuleLegacy.resources.get("test.dsi.badread", new String[0]), ex);
        }
    }

    /**
     * Creates the non-local data sets from the test case node.
     * 
     * @param testCaseNode the test case XML element.
     * @return a Map of DataSet objects - name to DataSet
     * @see #getNodeDataSets(Element)
     */
    public static Map<String, DataSet> loadDataSets(Element testCaseNode, Map<String, ?> tcProps) throws TestDefException {
        Map<String, DataSet> map = new LinkedHashMap<String, DataSet>();
        if (testCaseNode == null) { return map; }
        try {
            List<Element> nl = XMLUtils.getChildNodeList(testCaseNode, "DataSet", true);
            if (nl != null) {
                for (Element n : nl) {
                    if (n == null) { return map; }
                    // local data sets are skipped here
                    boolean islocal = StrUtil.safeBooleanValue(n.getAttribute("local"), false);
                    if (!islocal) {
                        map.put(n.getAttribute("name"), dataSetFactory(false, n, tcProps));
                    }
                }
                return map;
            } else {
                return map;
            }
        } catch (TestDefException def) {
            throw def;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new TestDefException(ModuleLegacy.resources.get("test.dsi.badread", new String[0]), ex);
        }
    }

    /*
     * Creates the implementing DataSet class named in the type attribute.
     * The tcProps are passed in and copied into the new data set.
     * A local data set is returned itself; otherwise it is registered and its client is returned.
     */
    public static synchronized DataSet dataSetFactory(boolean local, Element dataset, Map<String, ?> tcProps)
        throws TestDefException {
        String name = dataset.getAttribute("name");
        try {
            // Get the DataSourceInterface name and sent it to Environment to create it.
            String c = dataset.getAttribute("type");
            if (c == null) return null;
            Class<?> dataSetClass = Environment.getClassLoader().loadClass(c);
            Object object = dataSetClass.newInstance();
            DataSetImpl tds = (DataSetImpl) object;
            // Low cost copy, it's covering, not changing
            tds.tcProps = new ConcurrentHashMap<String, Object>();
            tds.tcProps.putAll(tcProps);
            tds.setType(c);
            tds.baseInit(dataset);
            // if we're local, run local and return the actual
            if (local) return tds;
            // MUST create client first, so we can jam it with register call below!
            tds.client = makeClient(object);
            // The instance is registered here and the client is returned
            tds.register();
            return tds.client;
        } catch (TestDefException e) {
            String more = ModuleCore.resources.get("autogen.test.DataSetImpl.str.2", new String[] {getHostName()});
            TestDefException ne = new TestDefException(e.getNode(), e.getMessage() + more, e);
            throw ne;
        } catch (Exception ex) {
            if (DEBUG) ex.printStackTrace();
            throw new TestDefException(name, ModuleLegacy.resources.get("test.dsi.badcreate", new String[0]) + " ", ex);
        }
    }

    /**
     * Wrap object in a DataSetClient
     * 
     * @param object
     * @return the wrapped object
     */
    private static DataSetClient makeClient(Object object) {
        return WSXML_HELPER2.getDataSetClient(object);
    }
    /* Return the host name */
    protected static synchronized String getHostName() {
        return OSUtils.getHostName();
    }
}
