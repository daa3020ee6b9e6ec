package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.RandSet;
import com.obvelor.lisa.test.Signature;
import com.obvelor.lisa.test.StartStopNodeCompanion;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.util.GUID;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.event.EventListenerList;

import org.apache.axis.message.Text;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestCaseInfo {
    @NonNls
    public static final String copyrightNotice =  "Copyright 2013 Example Software Ltd. All rights reserved";

    private static final String HIDDEN_PREFIX = "lisa.hidden";
    private static final String SELENIUM_STRING = "selenium";
    private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.TestCaseInfo");

    /**
     * Checked by both the save and load byte[] paths, so files must be read with the same setting
     * they were written with.
     */
    private static final boolean encodeResults = true; // results are written Base64 encoded
    /**
     * Shared across instances. Each unnamed construction appends the current value and then
     * increments it, giving the prefix plus 0, then 1.
     */
    private static int num = 0;
    public String name;
    private String id;
    private String projectLocation; // iff a project based TC
    private boolean subProcess;
    private boolean consolidatedBaseline;
    private ParameterList initState;
    private ParameterList resultState;
    private Set<String> deletedProps;
    private String docs = null;
    private Signature sig;
    private Vector<TestNodeInfo> nodes;
    public List<Configuration> configs;
    private Configuration config;
    public Vector<Controller> randSets;
    public Vector<Controller> dataSets;
    /**
     * -1 until a test case read from disk supplies its version.
     */
    private int savedTCVersion = -1; // if it was opened from disk
    /**
     * -1 until the three-argument addNode first runs. It then holds the real index of the last
     * insert.
     */
    private int placeNode = -1; // tracks last added node for continuity
    public String tcDesc;
    private boolean hasVersionConverted;
    private boolean treatDatasetsAsReadOnly = false;
    private String finalNode = null;
    public Vector<Controller> filters;
    public Vector<Controller> assertions;
    public Vector<Controller> companions;
    
    // ////////////////////////////////////////
    //
    // fields NOT serialized.
    //
    // ////////////////////////////////////////

    private HashMap<Object, Object> assocObjCache = new HashMap<Object, Object>();
    private String testCaseFileName;
    private String responseFileName;

    // contains ids of active iteration breakpoints
    public List itrList = new ArrayList();

    /**
     * the TestExec of this testcaseInfo. Logically this isn't part of the
     * object, but it so vital that it has this convenience link
     */
    private TestExec ts = new TestExec(getNewTestCase(), ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.0"), null, 0, 0);

    /**
     * an event sink to allow listeners for changes on {@link DataSetController}
     * that try to set changes on {@link RandSetEditor}s .It is fired when a
     * dataset is added/deleted/reselected.
     */
    private GenericEventSink dsrandChanges = new GenericEventSink();

    /**
     * State key under which this TestCaseInfo is registered in its TestExec for
     * design time evaluation.
     */
    public static final String DESIGNTIME_INFO = "lisa.designtime.testcaseinfo";

    private ParameterList removedParams;

    /**
     * Serializes destroy, node add/remove, step deletion and writeXML against one another. The
     * lookups and getters do not take it.
     */
    private final Object writeLock = new Object();

    private TestCaseTypeData.Type tcType=TestCaseTypeData.Type.TEST_CASE;

    private Meta meta=null;

    /**
     * Not written by writeXML.
     */
    private transient EventListenerList configListeners = new EventListenerList();

    public TestCaseInfo() {
        this(ModuleLegacy.resources.get("editor.tcinfo.inittcname") + num++, false);
    }

    /**
     * @param tcName
     */
    public TestCaseInfo(String tcName) {
        this(tcName, true);
    }

    public TestCaseInfo(boolean prefill) {
        this(ModuleLegacy.resources.get("editor.tcinfo.inittcname") + num++, prefill);
    }

    public TestCaseInfo(String tcName, boolean prefill) {
        // setName relies on ts, which is built by its field initializer before this body runs.
        setName(tcName);
        id = GUID.newGUIDHex();
        docs = ModuleLegacy.resources.get("editor.tcinfo.defaultdoco");
        consolidatedBaseline = false;
        nodes = new Vector<TestNodeInfo>();
        configs = new Vector<Configuration>();
        dataSets = new Vector<Controller>();
        companions = new Vector<Controller>();
        randSets = new Vector<Controller>();
        filters = new Vector<Controller>();
        assertions = new Vector<Controller>();

        TestCase tc = getNewTestCase();
        sig = tc.getSignature();
        initState = new ParameterList();
        resultState = new ParameterList();
        if (prefill) {
            // Only a prefilled test case gets the starting steps. The continue node is always
            // added.
            TestNodeInfo.primeTestCase(this);
        }
        TestNodeInfo.makeContinueNode(this);

        // Now add just 1 configuration and make it the current.
        config = new Configuration();
        // The single configuration is both current and first, so config and configs.get(0) are the
        // same object.
        configs.add(config);

        // Save a new checkpoint to be sure that we detect if anything about this initial setup changes.
        saveCheckpoint();
    }

    private void setName(String tcName) {
        name = tcName;
        ts.getTestCase().setName(name);
    }
    
    public Meta getMeta(){
        return meta;
    }

    public void setMeta(Meta meta){
        this.meta=meta;
    }

    public void setTestCaseType(TestCaseTypeData.Type tcType) {
        this.tcType = tcType;

        // the default documentation is converted to the wording of the new type
        if (docs != null && docs.equals(ModuleLegacy.resources.get("editor.tcinfo.defaultdoco"))) {
            docs = TestCaseTypeData.getTestCaseTypeData(tcType).convertTCString(docs);
        }
    }

    public TestCaseTypeData.Type getTestCaseType() {
        return tcType;
    }

    public TestCaseTypeData getTestCaseTypeData() {
       return getTC_TypeData();
    }

    /**
     * Returns a new test case. This method exists mainly so that subclasses may
     * override what kind of test case is created. 
     * @return TestCase
     */
    TestCase getNewTestCase(){
        return new TestCase();
    }

    /**
     * Constructs a TestCaseInfo based on an on-disk TestCase representation. This will open
     * and read a test case.
     * @param is
     * @param path
     * @throws TestDefException
     */
    public TestCaseInfo(InputStream is, String path) throws TestDefException {
        // Loads with the default tcType, which initFromTestCase then replaces from the document's
        // root tag. Datasets are treated as writable.
        load(is, path);
    }

    /**
     * An internal constructor used by the static factory methods.
     * @param tc
     * @param treatDatasetsAsReadyOnly
     * @throws TestDefException
     */
    private TestCaseInfo(TestCase tc, boolean treatDatasetsAsReadyOnly) throws TestDefException {
        // treatDatasetsAsReadOnly must be set before initFromScratchTestCase reads it. A
        // TestDefException is rethrown as is, and other exceptions are wrapped with the load
        // message.
        try {
            this.treatDatasetsAsReadOnly = treatDatasetsAsReadyOnly;
            this.hasVersionConverted = tc.getConversionMessage() != null;

            setMeta(tc.getMeta());
            initFromScratchTestCase(tc);
            // Uses the launch state held by tc, not the one derived from testCaseFileName, which
            // is still null here.
            refreshInitStateIntoTestExec(tc);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tcinfo.badload", new String[] {tc.getName()});
            cat.error(msg, ex);
            if (ex instanceof TestDefException) {
                throw (TestDefException) ex;
            }
            throw new TestDefException(msg, ex);
        }
    }

    /**
     * 
     * @return <code>String</code>
     */
    public String getTestCaseFileName() {
        return testCaseFileName;
    }

    /**
     * 
     * @return <code>String</code>
     */
    public String getResponseFileName() {
        return responseFileName;
    }

    /**
     * 
     * @param responseFileName
     */
    public void setResponseFileName(String responseFileName) {
        this.responseFileName = responseFileName;
    }

    /**
     * 
     * @param testCaseFileName
     */
    public void setTestCaseFileName(String testCaseFileName) {
        this.testCaseFileName = testCaseFileName;
        // set this new name in there so we can use tc.getLaunchState() etc.
        // and always get accurate values
        ParameterList list = TestCaseDocument.getInjectedLaunchState(this.testCaseFileName, ".tst");
        list.removeParameter("LISA_LAST_STEP");
        ts.setStateValues(list, true);
    }

    /**
     * Creates the test case. Handles the case of reading old TC types.
     *
     * @param is the stream to read
     * @param pathToDoc used for setting default resolutions.
     * @param tctData the test case type data for this typ of test case.
     * @return created <code>TestCase</code>
     * @throws TestDefException
     */
    public static TestCase createTestCase(InputStream is, String pathToDoc, TestCaseTypeData tctData) throws TestDefException {
        try {
            if (cat.isDebugEnabled()) cat.debug("Opening TC");
            Document doc = com.obvelor.util.XMLUtils.openXMLDoc(is);
            // Unlike load, the extension and type come from tctData.
            return com.obvelor.lisa.test.TestCase.loadTestCase(new TestCaseDocument(doc, pathToDoc, tctData.getTestCaseFileExtension()), null, tctData.getTestCaseType());
        } catch (Exception ex) {
            String msg = tctData.convertTCString(ModuleLegacy.resources.get("editor.tcinfo.badload", new String[] {pathToDoc}));
            cat.error(msg, ex);
            if (ex instanceof TestDefException) {
                throw (TestDefException) ex;
            }
            throw new TestDefException(msg, ex);
        }
    }

    /**
     * Creates a test case info tree from a TestCase instance.
     * @param tc
     * @return created <code>TestCaseInfo</code>
     * @throws TestDefException
     */
    public static TestCaseInfo createTestCaseInfo(TestCase tc) throws TestDefException {
        return new TestCaseInfo(tc, false);
    }

    /**
     * Creates a test case info tree from a TestCase instance.
     * @param tc
     * @return created <code>TestCaseInfo</code>
     * @throws TestDefException
     */
    public static TestCaseInfo createTestCaseInfoReadOnlyDatasets(TestCase tc) throws TestDefException {
        return new TestCaseInfo(tc, true);
    }

    /**
     * Loads from a test case object. Basically, this converts the test case into a string
     * and reads the string. This is an expensive way to serialize, so it isn't supported
     * on the base methods.
     *
     * @param testCase to load
     * @throws TestDefException
     */
    public void loadFromTestCase(TestCase testCase) throws TestDefException {
        try {
            if (cat.isDebugEnabled()) cat.debug("Opening TC");
            // Round-trips through XML, so the model is rebuilt from the serialized form of
            // testCase and uses the current testCaseFileName and tcType.
            Document doc = com.obvelor.util.XMLUtils.openXMLDocFromStrBuffer(testCase.toXMLString(), false);
            TestCase tc = com.obvelor.lisa.test.TestCase.loadTestCase(new TestCaseDocument(doc, testCaseFileName, ".tst"), null, tcType);
            initFromScratchTestCase(tc);

            // This set to force a save because the XML has changed.
            lastSavedXMLBlob = null;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tcinfo.badload", new String[] {testCaseFileName});
            cat.error(msg, ex);
            if (ex instanceof TestDefException){
                throw (TestDefException) ex;
            }
            throw new TestDefException(msg, ex);
        }
    }

    public void load(InputStream is, String path) throws TestDefException {
        try {
            if (cat.isDebugEnabled()) cat.debug("Opening TC");
            Document doc = com.obvelor.util.XMLUtils.openXMLDoc(is);
            // The current tcType is used for loading, before initFromTestCase replaces it.
            TestCase tc = com.obvelor.lisa.test.TestCase.loadTestCase(new TestCaseDocument(doc, path, ".tst"), null, tcType);
            initFromScratchTestCase(tc);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("editor.tcinfo.badload", new String[] {path});
            cat.error(msg, ex);
            if (ex instanceof TestDefException) {
                throw (TestDefException) ex;
            }
            throw new TestDefException(msg, ex);
        }
    }
    
    /**
     * Staging brackets the read only when datasets are writable. If readInitState or
     * initFromTestCase throws, prepareToUnStage is not reached.
     */
    private void initFromScratchTestCase(TestCase tc) throws Exception {
        if (!treatDatasetsAsReadOnly) {
            tc.prepareToStage(); // needed for datasets
        }
        readInitState(tc);
        initFromTestCase(tc);
        if (!treatDatasetsAsReadOnly) {
            tc.prepareToUnStage(); // needed for datasets
        }
    }
    
    /**
     * Initializes the state of the TestCaseInfo using a TestCase.  This
     * is how an open of a 'scratch' test case is done.
     * @param tc
     * @throws TestDefException
     */
    public void initFromTestCase(TestCase tc) throws TestDefException {
        // The type comes from the root element's tag name, overriding whatever tcType the load
        // used.
        this.tcType = TestCaseTypeData.getTestCaseTypeForXMLDocTag(tc.getTestCaseDocElement().getNodeName());
        setName(tc.getName());
        // setName above renamed the previous TestExec test case. The TestExec is switched to tc
        // here, before the data sets are migrated with this.ts.
        ts.setTestCase(tc);
        id = tc.getId();
        consolidatedBaseline = tc.isConsolidatedBaseline();
        projectLocation = tc.getProjectRoot();
        docs = tc.getDocumentation();
        savedTCVersion = tc.getVersion();
        sig = tc.refreshSignature();
        nodes = new Vector<TestNodeInfo>();
        // Init state is read again here, after the TestExec got the new test case, so its values
        // are pushed into the TestExec a second time.
        readInitState(tc);

        configs = tc.getConfigurations();
        this.config = tc.getRealTimeConfig();
        // Launch state goes in first, then the realtime configuration's properties resolved
        // against that launch state.
        ts.setStateValues(tc.getLaunchState(), false);
        ts.setStateValues(this.config.getProps(tc.getLaunchState()), true);

        dataSets = DataSetController.migrateTestDataSets(this, tc, this.ts,treatDatasetsAsReadOnly);
        companions = CompanionController.migrate(this, tc);
        randSets = migrateRandSets(tc.getRandSets());
        filters = FilterController.migrate(tc.getFilters(), this);
        assertions = AssertControllerBase.migrate(tc.getAssertions(), this);
        // Reads the "final" parameter of a StartStopNodeCompanion. The last matching companion
        // wins, and finalNode keeps its previous value when none matches.
        for(Controller companion : companions) {
    		if(companion instanceof CompanionController) {	
    			CompanionController cc = (CompanionController)companion;
    			if(cc.getType().equals(StartStopNodeCompanion.class.getName())) {
	    			if(cc.getCustomParameters() != null) {
	    				if(cc.getCustomParameters() instanceof ParameterList) {
		    				ParameterList pl = (ParameterList)cc.getCustomParameters();
		    				if(pl.getParameter("final") != null) {
		    					finalNode = pl.getParameter("final").getValue();
		    				}
	    				}
	    			}
    			}
    		}
    	}
        TestNodeInfo.migrate(tc.getNodes(), this);
        // Guarantees an abort node, found by case-insensitive name. A negative placement puts it
        // at the end of the normal steps.
        TestNodeInfo abortNode = findNode("abort");
        	if (abortNode == null) {
        		abortNode = TestNodeInfo.makeAbortNode(this);
        		addNode(abortNode, -1);
        	}
        // The continue node is recreated on every initialization.
        TestNodeInfo.makeContinueNode(this);
        // And save a checkpoint, because the migrate() calls may have modified the model.
        saveCheckpoint();
    }

    public void setSavedTCVersion(int savedTCVersion) {
        this.savedTCVersion = savedTCVersion;
    }

    /**
     * 
     * @return <code>int</code>
     */
    public int getSavedTCVersion() {
        return savedTCVersion;
    }

    public void setProjectRoot(String projectLoc) {
        projectLocation = projectLoc;
    }

    /**
     * Destroys this info. This basically makes all controllers destroy themselves and it destroys its subviews
     * by nulling out the renderer etc.
     */
    public void destroy() {
        // Controllers are destroyed before the plain collections are cleared. After this, configs
        // is empty.
        synchronized (writeLock) {
            ControllerBase.destroy(nodes);
            ControllerBase.destroy(filters);
            ControllerBase.destroy(assertions);
            ControllerBase.destroy(companions);

            // ---------------------------------------
            // not a controller, breaks connections between the other items
            // ---------------------------------------
            dataSets.clear();
            configs.clear();
            randSets.clear();

            // ---------------------------------
            // kill breakpoint rendering
            // ---------------------------------
            itrList.clear();
        }
    }

    /**
     * Returns a node by name (case insensitive).
     * @param name
     * @return <code>TestNodeInfo</code>
     */
    public TestNodeInfo findNode(String name) {
        Iterator<TestNodeInfo> e = nodes.iterator();
        while (e.hasNext()) {
            TestNodeInfo n = e.next();
            if (n.getName().equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns a node by uid (case insensitive).
     * @param uid
     * @return <code>TestNodeInfo</code>
     */
    public TestNodeInfo findNodeByUid(String uid) {
        Iterator<TestNodeInfo> e = nodes.iterator();
        while (e.hasNext()) {
            TestNodeInfo n = e.next();
            if (n.getUid().equalsIgnoreCase(uid)) {
                return n;
            }
        }
        return null;
    }

    /**
     * 
     * @param name
     * @return <code>DataSetController</code>
     */
    public DataSetController findDataSet(String name) {
        Iterator e = dataSets.iterator();
        while (e.hasNext()) {
            // Every entry must be a DataSetController and name must not be null. The first
            // case-insensitive match wins.
            DataSetController dd = (DataSetController) e.next();
            if (name.equalsIgnoreCase(dd.getName())) {
                return dd;
            }
        }
        return null;
    }

    /**
     * 
     * @param name
     * @return <code>RandSetEditor</code>
     */
    public RandSetEditor findRandDataSet(String name) {
        Iterator<Controller> e = randSets.iterator();
        while (e.hasNext()) {
            // Every entry must be a RandSetEditor and name must not be null.
            RandSetEditor rd = (RandSetEditor) e.next();
            if (name.equalsIgnoreCase(rd.getName())) {
                return rd;
            }
        }
        return null;
    }

    /**
     * 
     * @return <code>TestNodeInfo</code>
     */
    public TestNodeInfo findAnErrorNode() {
        Iterator e = nodes.iterator();
        while (e.hasNext()) {
            TestNodeInfo n = (TestNodeInfo) e.next();
            // Matched by the step's type class name; the first match wins.
            if (n.getType().equals(Abend.class.getName())) {
                return n;
            }
        }
        return null;
    }

    /**
     * 
     * @return <code>TestNodeInfo</code>
     */
    public TestNodeInfo findAbortNode() {
        Iterator e = nodes.iterator();
        while (e.hasNext()) {
            TestNodeInfo n = (TestNodeInfo) e.next();
            if (n.getType().equals(AbortStep.class.getName())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Each init-state parameter is also written into the TestExec state as it is read.
     */
    private void readInitState(TestCase tc) {
        subProcess = tc.isSubProcess();
        initState = tc.getInitState();
        Enumeration e = initState.terms();
        while (e.hasMoreElements()) {
            Parameter p = (Parameter) e.nextElement();
            ts.setStateValue(p.getKey(), p.getValue());
        }
        resultState = tc.getResultState();
        deletedProps = tc.getDeletedProps();
    }

    /**
     * 
     * @return <code>boolean</code>
     */
    public boolean isSubProcess() {
        return subProcess;
    }

    public void setSubProcess(boolean subProcess) {
        this.subProcess = subProcess;
    }

    /**
     * 
     * @return <code>String</code>
     */
    public String getDocs() {
        return docs;
    }

    public void setDocs(String docs) {
        this.docs = docs;
    }

    public List<TestNodeInfo> getNodes() {
        return nodes;
    }

    public List<TestNodeInfo> getVisibleNodes(){
        Vector<TestNodeInfo> newList=new Vector<TestNodeInfo>();
        if(nodes!=null){
            Iterator<TestNodeInfo> i=nodes.iterator();
            while(i.hasNext()){
                TestNodeInfo n = i.next();
                String nodeName = n.getName();
                boolean skip = isInvisibleNode(nodeName);
                if(!skip){
                    newList.add(n);
                }
            }
        }
        return newList;
    }

    /**
     * 
     * @param nodeName
     * @return <code>boolean</code>
     */
    public static boolean isInvisibleNode(String nodeName) {
        // A null name counts as invisible. Matching is exact and case-sensitive, unlike findNode,
        // so "Abort" stays visible.
        if(nodeName == null ) return true;
        return(
            nodeName.equals("continue (quiet)") || 
            nodeName.equals("continue") || 
            nodeName.equals("end") ||
            nodeName.equals("fail") ||
            nodeName.equals("abort")
        );
    }

    /**
     * 
     * @return <code>Vector</code>
     */
    public Vector<Controller> getFilters() {
        return this.filters;
    }

    /**
     * 
     * @return <code>Vector</code>
     */
    public Vector<Controller> getAssertions() {
        return this.assertions;
    }

    /**
     * 
     * @return <code>List</code>
     */
    public List getNodes4TCTreeRenderrer() {
        // Only continue nodes are left out; end, fail and abort are kept.
        Vector out = new Vector();
        Iterator<TestNodeInfo> e = nodes.iterator();
        while (e.hasNext()) {
            Object o = e.next();
            if (o instanceof TestNodeInfo) {
                TestNodeInfo tne = (TestNodeInfo) o;
                if(tne.getName().equals("continue")||tne.getName().equals("continue (quiet)")){
                    continue;
                }
                out.add(tne);
            } else {
                out.add(o);
            }
        }
        return out;
    }

    public String[] getNodeNames() {
        String[] allNodes = new String[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            TestNodeInfo x = nodes.get(i);
            allNodes[i] = x.name;
        }

        return allNodes;
    }

    /**
     * TestNodeInfo based method to remove a node.
     * @param n
     */
    public void removeNode(TestNodeInfo n) {
    	synchronized(writeLock) {
    		nodes.remove(n);
    	}
    }

    /**
     * breaks nodes into sections.  Normal nodes occur first, followed by
     * the group containing fail,abort and continue nodes.  The 'placement' variable
     * given is adjusted based on the sections -- ie, its the index of where it goes
     * in the user viewable section of the test case.
     * @param n
     * @param placement
     * @return the real location of the node placement
     */
    public int addNode(TestNodeInfo n, int placement) {
    	// Inserts into the normal-step section, which ends at the first node whose isNodeEndType()
    	// is true. A non-negative placement means "after the node at that visible index": with [A,
    	// B, C, end, fail, abort], lastIndex is 3, placement 0 inserts at 1 (after A), placement 5
    	// is clamped to 3 (after C), and a negative placement also inserts at 3. Returns the real
    	// index used.
    	synchronized(writeLock) {
	        // find the last normal nodes
	        int lastIndex = 0;
	        for (; lastIndex < nodes.size(); lastIndex++) {
	            TestNodeInfo c = nodes.get(lastIndex);
	            if (c.isNodeEndType()) {
	                break;
	            }
	        }
	
	        // compute the real location to place the node
	        int index;
	        if (placement < 0) {
	            index = lastIndex;
	
	        } else {
	
	            placement = Math.min(placement + 1, lastIndex);
	            index = placement;
	        }
	
	        nodes.add(index, n);
	
	        //or if beginning
	        if (placement == 0) {
	
	            if (nodes.size() > 1) {
	                
	                TestNodeInfo next = nodes.get(1);
	                if (!next.isNodeEndType()) {
	                    n.setNextNode(next);
	                }
	            }
	
	        // adjust links if in middle
	        } else if ((placement > 0) && (placement < (nodes.size() - 1))) {
	
	            TestNodeInfo prev = nodes.get(index - 1);
	            TestNodeInfo next = nodes.get(index + 1);
	
	            if (((prev.getNextNode() != null) && prev.getNextNode().getName().equals(next.getName()))
	                || next.isNodeEndType()) {
	
	                // adjust links
	            	String name = next.getName();
	            	// A new node placed just before a continue node is linked to a freshly made
	            	// final node rather than to the continue node.
	            	if("continue".equals(name) || "continue (quiet)".equals(name)) {
	            		n.setNextNode(TestNodeInfo.makeFinalNode(this));
	            	}else { 
	            		n.setNextNode(next);
	            	}
    	            prev.setNextNode(n);
	            	
	            }
	        }
	
	        return index;
    	}
    }

    /**
     * 
     * @param n
     * @param placement
     * @param addNew
     * @return <code>int</code>
     */
    public int addNode(TestNodeInfo n, int placement, boolean addNew) {
        // A negative placement reuses the real index of the previous add. The returned value is
        // the placement used, not the real index, which is kept in placeNode.
        if (placement < 0) {
            placement = placeNode;
        }

        placeNode = addNode(n, placement);
        return placement;
    }

    /**
     * Each TestCaseInfo has a TestExecutor attached to it as part of editing.
     * @return <code>TestExec</code>
     */
    public TestExec getTestExec() {
        // TestCaseInfo does not override equals, so this is an identity check. The TestExec is
        // re-pointed at this info whenever it names another one or none.
        if (ts != null) {
            TestCaseInfo current = ts.getDesignTimeInfo();
            if (current == null || ! this.equals(current)) {
                ts.setStateValue(DESIGNTIME_INFO, this);
            }
        }
        return ts;
    }

    /**
     * 
     * @param ts
     */
    public void setTestExec(TestExec ts) {
        this.ts = ts;
    }

    /**
     * Convenience method to get LS key/values from the TestExec
     * 
     * @return <code>Map</code>
     */
    public Map<String, Object> getLaunchState() {
        // Recomputed from the file name on every call. A null file name is passed through
        // safeString.
        ParameterList source = TestCaseDocument.getInjectedLaunchState(StrUtil.safeString(testCaseFileName), ".tst");
        return source.getAllKeyValuePairs();
    }
    
    /**
     * Gets the initial settings for the TestCaseInfo. At this time, this doesn't provide
     * the settings with any launch state app,environment resolved states.
     *
     * @return the initial state
     */
    public ParameterList getInitialState() {
        return initState;
    }

    /**
     * The set of parameters that have been removed, typically by the Parameters window
     * @return ParameterList
     */
    public ParameterList getRemovedParams() {
        return removedParams;
    }

    /**
     * Sets the set of parameters that have been removed, typically by the Parameters window
     * @param removedParams
     */
    public void setRemovedParams(ParameterList removedParams) {
        this.removedParams = removedParams;
    }

    private ParameterList resultParamTemp;

    public ParameterList getResultParamTemp() {
		return resultParamTemp;
	}

	public void setResultParamTemp(ParameterList resultParamTemp) {
		this.resultParamTemp = resultParamTemp;
	}

	/**
     * Replaces the result state parameter list.
     * 
     * @param resultState paramList.
     * @return the given <code>ParameterList</code>
     */
    public ParameterList setResultState(ParameterList resultState) {
        this.resultState = resultState;
        return resultState;
    }

    /**
     * 
     * @return <code>ParameterList</code>
     */
    public ParameterList getResultState() {
        return resultState;
    }

    /**
     * 
     * @param tc
     */
    private void refreshInitStateIntoTestExec(TestCase tc) {
        Map<String, Object> launchState = tc.getLaunchState();
        refreshWithLaunchState(launchState);
    }

    public void refreshInitStateIntoTestExec() {
        Map<String, Object> launchState = getLaunchState();
        refreshWithLaunchState(launchState);
    }

    /**
     * State is applied in this order: launch state, init state, default configuration, the
     * realtime configuration if it differs, then each data set's sample properties. Each later
     * step is written after the earlier ones.
     */
    private void refreshWithLaunchState(Map<String, Object> launchState) {
        ts.setStateValues(launchState, false);
        Enumeration enumeration = initState.terms();
        // overwrite original
        while (enumeration.hasMoreElements()) {
            Parameter p = (Parameter) enumeration.nextElement();
            ts.setStateValue(p.getKey(), p.getValue());
        }
        // For a project-based test case getDefaultConfig may load a configuration and append it to
        // configs.
        if (configs.size() > 0) {
            // Take the default properties first.
            Configuration cfg1 = getDefaultConfig();
            try {
                ts.setStateValues(cfg1.getProps(launchState), false);
            } catch (Exception e) {
                cat.error("Could not refresh default configuration: " + e.getMessage(), e);
            }
            // Then the realtime properties overwrite them, because 'config'
            //is the currently selected one.
            if (configs.size() > 1 && this.config != null && !this.config.equals(cfg1)) {
                try {
                    ts.setStateValues(this.config.getProps(launchState), false);
                } catch (Exception e) {
                    cat.error("Could not refresh realtime configuration: " + e.getMessage(), e);
                }
            }
        }
        if (this.dataSets != null) {
            for (Controller dataSet : dataSets) {
                DataSetController dsc = (DataSetController) dataSet;
                HashMap hm = dsc.getSampleProps();
                if (hm != null) {
                    ts.setStateValues(hm, false);
                }
            }
        }
    }

    /**
     * @return Used to tell Data Set Controllers that RandSetEditor's have changed
     */
    public GenericEventSink getDSRandEventSink() {
        return this.dsrandChanges;
    }

    /**
     * 
     * @param randSets
     * @return <code>Vector</code>
     */
    private Vector<Controller> migrateRandSets(Map randSets) {
        Vector<Controller> v = new Vector<Controller>();
        // The resulting order follows the map's iteration order, and every value must be a
        // RandSet.
        for (Object object : randSets.values()) {
        	RandSet rs = (RandSet) object;
            RandSetEditor c = new RandSetEditor();
            c.setEditorTarget(this, null);
            c.migrate(rs);
            v.add(c);
        }
        return v;
    }

    /**
     * 
     * @param ev
     */
    public void pushAllNodesAnEvent(Object ev) {
        for (TestNodeInfo node : nodes) {
            try {
                // A failing node does not stop delivery to the others, and the failure is logged
                // only at debug level.
                node.evMgr.pushEvent(ev);
            } catch (Exception ex) {
                cat.debug("Exception delivering event", ex);
            }
        }
    }

    /**
     * 
     * @return <code>ParameterList</code>
     */
    public ParameterList getAllStateVariables() {
        // Precedence is built up as: default configuration, then the realtime configuration if
        // different, node, filter and random-set entries, the init state, and finally TestExec
        // values for missing keys.
        Map<String, Object> launchState = getLaunchState();
        ParameterList state = new ParameterList(false);
        if (this.configs.size() > 0) {
            // Take the default properties first.
            Configuration cfg1 = this.configs.get(0);
            try {
                state.addAll((ParameterList)cfg1.getProps(launchState).clone(), false);
            } catch (Exception e) {
                cat.error("Could not refresh default configuration: " + e.getMessage(), e);
            }
            // Then the realtime properties overwrite them, because 'config'
            // is the currently selected one.
            if (this.configs.size() > 1 && this.config != null && !this.config.equals(cfg1)) {
                try {
                    state.addAll((ParameterList)config.getProps(launchState).clone(), false);
                } catch (Exception e) {
                    cat.error("Could not refresh realtime configuration: " + e.getMessage(), e);
                }
            }
        }

        if (nodes != null) {
            Iterator i = nodes.iterator();
            while (i.hasNext()) {
                TestNodeInfo n = (TestNodeInfo) i.next();
                n.getStateParameters(state);
            }
        }

        // Add the filter properties.
        if (filters != null) {
            Iterator i = filters.iterator();
            while (i.hasNext()) {
                FilterController fi = (FilterController) i.next();
                fi.getStateParameters(state);
            }
        }

        // Add the rand set properties
        if (randSets != null) {
            Iterator i = randSets.iterator();
            while (i.hasNext()) {
                RandSetEditor rse = (RandSetEditor) i.next();
                RandSet rs = rse.getRandSet();
                Parameter r = new Parameter(rs.getName(), "<RandSet>");
                state.addParameter(r);
            }
        }

        state.addAll(initState);

        // put in the state from the testexec
        Iterator i = ts.getAllState().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = entry.getKey().toString();

            // TestExec values only fill keys that are still absent. They never replace values from
            // configurations, nodes, filters or the init state.
            if (!state.containsKey(key)) {
                state.addParameter(new Parameter(key, StrUtil.safeString(entry.getValue())));
            }
        }

        // Delete out randsets that aren't included
        if (randSets != null && !randSets.isEmpty()) {
            i = randSets.iterator();

            while (i.hasNext()) {
                RandSetEditor rse = (RandSetEditor) i.next();
                RandSet rs = rse.getRandSet();
                if (!rse.isStaticSelected()) {
                    state.removeParameter(rs.getName());
                }
            }
        }

        return cleanState(state);
    }

    /**
     *  Returns the values of NVPs used to determine the test run itself such
     *  as instance, testcase, e.tc
     *
     *  @return ParameterList
     */
    public ParameterList getTestRunProperties() {
        ParameterList state = new ParameterList(false);

        // put in the state from the testexec
        Iterator i = ts.getAllState().entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = entry.getKey().toString();

            // Exact names plus any key starting with the case-sensitive prefix LISA_.
            if (    key.equals("instance") ||
                    key.equals("robot") ||
                    key.equals("testCase") ||
                    key.equals("testCaseId") ||
                    key.startsWith("LISA_")) {
                if (!state.containsKey(key)) {
                    state.addParameter(new Parameter(key, StrUtil.safeString(entry.getValue())));
                }
            }
        }

        return cleanState(state);
    }

    /**
     * Returns the set of properties which are associated with the Configuration tab
     * @return ParameterList
     */
    public ParameterList getConfigurationProperties() {
        Map<String, Object> launchState = getLaunchState();
        ParameterList state = new ParameterList(false);
        if (this.configs.size() > 0) {
            // Take the default properties first.
            Configuration cfg1 = this.configs.get(0);
            try {
                state.addAll((ParameterList)cfg1.getProps(launchState).clone(), false);
            } catch (Exception e) {
                cat.error("Could not refresh default configuration: " + e.getMessage(), e);
            }
            // Then the realtime properties overwrite them, because 'config'
            // is the currently selected one.
            if (this.configs.size() > 1 && this.config != null && !this.config.equals(cfg1)) {
                try {
                    state.addAll((ParameterList)this.config.getProps(launchState).clone(), false);
                } catch (Exception e) {
                    cat.error("Could not refresh realtime configuration: " + e.getMessage(), e);
                }
            }
        }
        return cleanState(state);
    }

    /**
     * Returns a list of properties used as part of all of the visible nodes, with their
     * current values from the TestExec.
     *
     * @return ParameterList
     */
    public ParameterList getTestStepProperties() {
        ParameterList state = new ParameterList(false);

        // put in the state from the testexec
        Map<String, Object> tsprops = ts.getAllState();
        if (nodes != null) {
            Iterator i = nodes.iterator();
            while (i.hasNext()) {
                TestNodeInfo n = (TestNodeInfo) i.next();
                String nodeName = n.getName();
                boolean skip = isInvisibleNode(nodeName);
                if(!skip){
                    Collection<String> properties = n.getPropertiesSet();
                    for(String s:properties){
                        if(tsprops.containsKey(s)){
                            state.addParameter(new Parameter(s, StrUtil.safeString(tsprops.get(s).toString())));
                        }
                    }
                }
            }
        }
        return cleanState(state);
    }

    /**
     * Returns the property set from any enabled Data Sets.
     * @return ParameterList
     */
    public ParameterList getDataSetProperties() {
        ParameterList state = new ParameterList(false);
        // Add the values from any currently enabled data sets.
        if (this.dataSets != null) {
            for (Controller dataSet : dataSets) {
                DataSetController dsc = (DataSetController) dataSet;
                HashMap hm = dsc.getSampleProps();
                if (hm != null) {
                    Iterator<?> i = hm.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry<?,?> me = (Map.Entry)i.next();
                        String key = me.getKey().toString();
                        Object value = me.getValue();
                        // The value may have embedded state values, so resolve it in the state.
                        if (value instanceof String) {
                            // Only String values are resolved against the TestExec state. Keys are
                            // always resolved.
                            value = ts.parseInState(value.toString());
                        }
                        // Keys are resolved as well, in case a row value references a state property.
                        key = ts.parseInState(key);
                        state.addParameter(new Parameter(key, StrUtil.safeString(value)));
                    }
                }
            }
        }
        return cleanState(state);
    }



    /**
     * Returns a list of properties that begin with {@link TestCaseInfo#HIDDEN_PREFIX}.
     * @return ParameterList
     */
    public ParameterList getHiddenProperties() {
        // Parameter List to return
        ParameterList hiddenList = new ParameterList();
        Parameter pm = null;
        Map<String, Object> propMap = getAllStateVariables().getAllKeyValuePairs();
        Iterator i = propMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry)i.next();
            // The key is lowercased first, so "LISA.HIDDEN.x" matches too. HIDDEN_PREFIX must
            // therefore stay lowercase.
            if (e.getKey().toLowerCase().startsWith(HIDDEN_PREFIX)) {
                pm = new Parameter(e.getKey(), (String) e.getValue());
                hiddenList.addParameter(pm);
            }
        }
        return hiddenList;
    }
    
     /**
     * Returns a list of properties that contain {@link TestCaseInfo#SELENIUM_STRING}.
     * @return ParameterList
     */
    public ParameterList getSeleniumProperties() {
        // Parameter List to return
        ParameterList seleniumList = new ParameterList();
        Parameter pm = null;
        Map<String, Object> propMap = getAllStateVariables().getAllKeyValuePairs();
        Iterator i = propMap.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<String, Object> e = (Map.Entry)i.next();
            // Case-insensitive substring match, e.g. "mySeleniumPort" matches.
            if (e.getKey().toLowerCase().contains(SELENIUM_STRING)) {
                pm = new Parameter(e.getKey(), (String) e.getValue());
                seleniumList.addParameter(pm);
            }
        }
        return seleniumList;
    }

    /** 
     * reloads the properties on the configuration, so duplicates are overwritten, 
     * but ones that haven't changed will be kept the same. 
     */
    public void refreshProperties() {
        // Reloads the configurations' external properties only. Nothing is pushed into the
        // TestExec here.
        Map<String, Object> launchState = getLaunchState();
        if (this.configs.size() > 0) {
            // Take the default properties first.
            Configuration cfg1 = this.configs.get(0);
            try {
                cfg1.reloadExternalProps(launchState);
            } catch (Exception e) {
                cat.error("Could not refresh default configuration: " + e.getMessage(), e);
            }
            // Then the realtime properties overwrite them, because 'config'
            // is the currently selected one.
            if (this.configs.size() > 1 && this.config != null && !this.config.equals(cfg1)) {
                try {
                    this.config.reloadExternalProps(launchState);
                } catch (Exception e) {
                    cat.error("Could not refresh realtime configuration: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Trims the keys and drops parameters whose key is empty.
     * @param pl
     * @return <code>ParameterList</code>
     */
    private static ParameterList cleanState(ParameterList pl) {
        // Parameters are moved, not copied. setKey trims the key on the input Parameter object
        // itself, e.g. " host " becomes "host", and a key of only blanks is dropped.
        ParameterList clean = new ParameterList(false);
        Enumeration e = pl.terms();
        while (e.hasMoreElements()) {
            Parameter p = (Parameter) e.nextElement();
            String key = p.getKey();
            key = key.trim();
            if (key.length() == 0) {
                continue;
            }
            p.setKey(key);
            clean.addParameter(p);
        }

        return clean;
    }

    // ////////////////////////////////////////////
    //
    // output methods
    //
    // ////////////////////////////////////////////

    /**
     * Writes out an XML serialization of the test case to a file.
     * @param os
     * @throws IOException
     */
    public void writeXML(PrintWriter os) throws IOException {
        // id is filled in here when empty, and the signature is refreshed from the current node
        // names. So every getTestCaseXML call, including hasChanged and saveCheckpoint, can update
        // both.
        synchronized(writeLock) {
            if(StrUtil.isEmpty(id)){
                id = GUID.newGUID();
            }

            String[] nodeNames = makeNodeNames();
            sig.refresh(nodeNames);
            String docTag = getTC_TypeData().getXmlDocTagName();
            TestCase.writeHeader(os, docTag, name, this.meta, id, docs, sig, projectLocation, consolidatedBaseline);
            TestCase.writeInitState(os, subProcess, initState, resultState, deletedProps);
            // don't write config if project based tc
            if (projectLocation == null) {
                Configuration.writeConfigurations(os, configs);
            }
            // Sections are written in this order, and that is the order they appear in the file.
            TestCase.writeList(os, companions);
            TestCase.writeList(os, filters);
            TestCase.writeList(os, assertions);
            TestCase.writeList(os, nodes);
            TestCase.writeList(os, dataSets);
            TestCase.writeFooter(os, docTag);
        }
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // test result serialization code
    //
    // ////////////////////////////////////////////////////////////////////

    private InputStream tryToOpenRespFile(String respFile) {
        // Any failure, including Errors, is treated as "no response file" and yields null.
        InputStream is = null;
        try {
            is = StreamHelp.fileOpener(respFile);

        } catch (Throwable t) {

            // there was a problem
            if (cat.isDebugEnabled()) {
                cat.debug("Could not find a response file called " + respFile);
            }
        }
        return is;
    }

    /**
     * 
     * @param respFile
     */
    public void loadResults(String respFile) {
        // A null resource from tryToOpenRespFile is allowed. Try-with-resources skips close() for
        // it, and the method then does nothing.
        try (InputStream is = tryToOpenRespFile(respFile)) {
            if (is != null) {

                Document docRoot = com.obvelor.util.XMLUtils.openXMLDoc(is);
                Element testCaseNode = docRoot.getDocumentElement();

                String resultTagName = "Result";

                NodeList resultNodes = testCaseNode.getElementsByTagName(resultTagName);
                // Stops at the first index where item() returns null, i.e. past the last Result.
                for (int i = 0; true; i++) {

                    Node n = resultNodes.item(i);

                    if (n == null) {
                        break;
                    }
                    if (n.getNodeType() == Node.ELEMENT_NODE) {
                        Element nodeElement = (Element) n;
                        // Results are matched to steps by case-insensitive name. Results for
                        // unknown steps are skipped.
                        String nName = nodeElement.getAttribute("node");
                        TestNodeInfo testNode = findNode(nName);
                        if (testNode == null) {
                            cat.debug("Couldn't find step " + nName + " to associate a result");
                        } else {

                            String type = XMLUtils.findChildGetAttribute(nodeElement, "content", "type");
                            String charset = XMLUtils.findChildGetAttribute(nodeElement, "content", "charset");
                            try {
                                String s = XMLUtils.findChildGetItsText(nodeElement, "content");
                                Object ret = null;

                                // byte[].class.getName() is "[B". This comparison is written with
                                // the constant first, so a missing type attribute falls through to
                                // the later branches.
                                if (byte[].class.getName().equals(type)) {
                                    if (encodeResults) {
                                        ret = Base64.decodeBase64(s.getBytes());
                                    } else {
                                        ret = s.getBytes();
                                    }
                                    
                                } else if (type.equals(ESB_HELPER.getIDataWrapperClass().getName())) {
                                    String idata = XMLUtils.decodeString(XMLUtils.findChildGetItsText(
                                                                             nodeElement, "content"));
                                    try {
                                        // On failure the stack trace is printed and ret stays
                                        // null, so the step keeps its previous value.
                                        ret = ESB_HELPER.processXMLToIDataWrapper(idata);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                } else if (type.equals(WSXML_HELPER2.getMessageElementClass().getName())) {

                                    String xml = XMLUtils.decodeString(XMLUtils.findChildGetItsText(nodeElement, "content"));
                                    try {
                                        Element element = XMLUtils.openXMLDocFromStrBuffer(xml, false).getDocumentElement();
                                        ret = WSXML_HELPER2.createMessageElement(element);
                                    } catch (Exception ex) {
                                        // If the text does not parse as XML, the raw text is
                                        // wrapped in a Text node instead.
                                        cat.warn("Unable to process Message Element Response", ex);
                                        ret = WSXML_HELPER2.createMessageElement(new Text(xml));
                                    }
                                    
                                } else if (type.equals(WSXML_HELPER2.getMessageElementArrayClass().getName())) {
                                    String xml = XMLUtils.decodeString(XMLUtils.findChildGetItsText(nodeElement, "content"));
                                    try {
                                        Element element = XMLUtils.openXMLDocFromStrBuffer(xml, false).getDocumentElement();
                                        ret = WSXML_HELPER2.createMessageElementArray(element);
                                    } catch (Exception ex) {
                                        cat.warn("Unable to process Message Element[] Response", ex);
                                        ret = WSXML_HELPER2.createMessageElementArray(new Text(xml));
                                    }
                                } else if(type.equals(String.class.getName()) || type.equals(HtmlResponseWrapper.class.getName())) {
                                    s = new String(Base64.decodeBase64(s.getBytes()), "UTF-8");
                                    HtmlResponseWrapper wrapper = new HtmlResponseWrapper();
                                    if(wrapper.setFullResponse(s)) {
                                        ret = wrapper;
                                    } else {// falls back to the plain string
                                        ret = s;
                                    }
                                } else if (type.equals("payload")) {
                                    try {
                                        ret = AssetUtils.xmlToPayload(DefaultAssetContextFactory.getInstance().getRootAssetContext(), s);
                                    } catch (ClassNotFoundException ex) {
                                        cat.error("Error reading response payload: " + ex.getMessage());
                                        ret = null;
                                    }
                                } else if (type.equals("xstream")) {
                                    ret = XMLObjectSerialization.xmlToObject(s);
                                    
                                } else {

                                    s = new String(Base64.decodeBase64(s.getBytes()), "UTF-8");
                                    ret = s;
                                }

                                // A null result never clears a value the step already holds.
                                if (ret != null) {
                                    testNode.setRet(ret);
                                }

                                if(charset != null) testNode.setResponseCharset(charset);

                            } catch (OutOfMemoryError ex) {
                                cat.warn("Unable to read result - results too large", ex);
                            }

                        }

                    }
                }

            }
        } catch (SAXException esax) {
            cat.warn("Error reading response file: " + respFile + ". error: " + esax.getMessage(), esax);
            esax.printStackTrace();
        } catch (IOException e) {
            cat.warn("Error reading response file: " + e.getMessage(), e);
            e.printStackTrace();
        }

    }

    /**
     * 
     * @param ps
     * @throws IOException
     */
    public void saveResults(final PrintWriter ps) throws IOException {
        // Three parallel lists in node order, with one entry per node.
        List<Object> retValues = new ArrayList<Object>();
        List<String> nodeNames = new ArrayList<String>();
        List<String> charsets = new ArrayList<String>();
        for (TestNodeInfo n : nodes) {
            nodeNames.add(n.getName());
            retValues.add(n.getRet());
            charsets.add(n.getResponseCharset());
        }

        saveResults(ps, name, nodeNames, retValues, charsets);
    }

    /**
     * 
     * @param ps
     * @param testName
     * @param nodeNames
     * @param retValues
     * @throws IOException
     */
    public static void saveResults(final PrintWriter ps, String testName, List<String> nodeNames, List<Object> retValues) throws IOException {
        saveResults(ps, testName, nodeNames, retValues, null);
    }

    /**
     * 
     * @param ps
     * @param testName
     * @param nodeNames
     * @param retValues
     * @param charsets
     * @throws IOException
     */
    public static void saveResults(final PrintWriter ps, String testName, List<String> nodeNames, List<Object> retValues,
                                   List<String> charsets) throws IOException {

        ps.println("<?xml version=\"1.0\" ?>");
        ps.println();
        ps.println();
        ps.println("<!-- TestCase Results Document created by LISA Test Editor -->");
        ps.println("<!-- On: " + new Date().toString() + " -->");
        ps.println();
        ps.println();
        ps.println("<Results name=\"" + XMLUtils.encodeString(testName) + "\">");
        ps.println();
        ps.println();

        ps.flush();
        

        // retValues, and charsets when given, must have at least nodeNames.size() entries, and
        // they are matched by index.
        for (int i = 0; i < nodeNames.size(); i++) {

            Object retVal = retValues.get(i);
            String nodeName = nodeNames.get(i);
            // With no charset list, every result is tagged with the platform default charset name.
            String charset = charsets == null ? Charset.defaultCharset().displayName() : charsets.get(i); 

            // Null or empty results are not written at all, so a later loadResults leaves those
            // nodes' existing return values in place.
            if ((retVal == null) || (retVal.toString() == null) || (retVal.toString().length() == 0)) {
                continue;
            }
            ps.println("    <Result node=\"" + XMLUtils.encodeString(nodeName) + "\">");

            String r = null;
            String type;

            // The type name chosen here must match a branch in loadResults. MessageElementArray is
            // tested before MessageElement, and String is matched before HtmlResponseWrapper, so a
            // plain String is written through the final Base64 branch.
            if (retVal instanceof byte[]) {
                type = byte[].class.getName();
            } else if (retVal instanceof IDataWrapperBase) {
                type = ESB_HELPER.getIDataWrapperClass().getName();
            } else if (retVal instanceof String) {
                type = String.class.getName();
            } else if (WSXML_HELPER2.isMessageElementArray(retVal)) {
                type = WSXML_HELPER2.getMessageElementArrayClass().getName();
            } else if (WSXML_HELPER2.isMessageElement(retVal)) {
                type = WSXML_HELPER2.getMessageElementClass().getName();
            } else if (retVal instanceof HtmlResponseWrapper) {
                type = HtmlResponseWrapper.class.getName();
            } else if (retVal instanceof Payload) {
                type = "payload";
            } else {
                type = "xstream";
            }

            // A null charset is concatenated into the attribute as the text null.
            ps.print("      <content type=\"" + type + "\" charset=\"" + charset + "\"><![CDATA[");

            BufferedOutputStream out = null;
            try {
                if (type.equals(byte[].class.getName())) {

                    if (encodeResults) {
                        // This adapter hands each byte to ps.write(int). Base64 output is ASCII,
                        // so each byte becomes exactly one character. The 10 KiB buffer is flushed
                        // by close() in the finally block, which must run before the closing CDATA
                        // is printed. Closing the adapter does not close ps.
                        out = new BufferedOutputStream(new OutputStream() {

                            public void write(int b) throws IOException {
                                ps.write(b);
                            };

                        }, 10 * 1024);
                        byte[] bytes = Base64.encodeBase64((byte[]) retVal);
                        out.write(bytes);
                        
                    } else {
                        ps.print(XMLUtils.encodeString(new String((byte[]) retVal)));
                    }
                } else if (retVal instanceof IDataWrapperBase) {
                    try {
                        String xml = ESB_HELPER.getXMLFromIData((IDataWrapperBase)retVal);
                        ps.print(XMLUtils.encodeString(xml));
                    }  catch (Exception e) {
                        cat.debug("ERROR Saving IDATA: ", e);
                    }
                } else if (WSXML_HELPER2.isMessageElementArray(retVal)) {
                    try {
                        String xml = WSXML_HELPER2.getMessageElementArrayAsString(retVal);
                        ps.print(XMLUtils.encodeString(xml));
                   }  catch (Exception e) {
                       cat.debug("ERROR Saving IDATA: ", e);
                   }
                } else if (WSXML_HELPER2.isMessageElement(retVal)) {
                     try {
                         String xml = WSXML_HELPER2.getMessageElementAsString(retVal);
                         ps.print(XMLUtils.encodeString(xml));
                     }  catch (Exception e) {
                         cat.debug("ERROR Saving IDATA: ", e);
                     }
                } else if (retVal instanceof HtmlResponseWrapper) {
                	out = new BufferedOutputStream(new OutputStream() {
                	 public void write(int b) throws IOException {
                	 	ps.write(b);
                	 };
                		}, 10 * 1024);
                    byte[] bytes = Base64.encodeBase64(((HtmlResponseWrapper)retVal).getFullResponse().getBytes("UTF-8"));
                    out.write(bytes);
                } else if (type.equals("payload")) {
                    String s = AssetUtils.payloadToXml(DefaultAssetContextFactory.getInstance().getRootAssetContext(), (Payload) retVal);
                    ps.print(s);
                } else if (type.equals("xstream")) {
                    String s = XMLObjectSerialization.safeObjectToXML(retVal);
                    ps.print(s);
                    
                } else {
                    out = new BufferedOutputStream(new OutputStream() {

                        public void write(int b) throws IOException {
                            ps.write(b);
                        };

                    }, 10 * 1024);
                    byte[] bytes = Base64.encodeBase64(retVal.toString().getBytes("UTF-8"));
                    out.write(bytes);
                }
            } catch (OutOfMemoryError e){
                cat.warn("Unable to save results - results are too large");
            } finally {
                if(out!=null){
                    out.close();
                }
            }
            ps.println("]]></content>");
            ps.println("    </Result>");
            ps.println();
            ps.println();
        }

        ps.println("</Results>");
        ps.flush();
    }

    // ////////////////////////////////////////////////////////////////////
    //
    // private test case code....
    //
    // ////////////////////////////////////////////////////////////////////
    private TestCaseTypeData getTC_TypeData() {
        return TestCaseTypeData.getTestCaseTypeData(this.tcType);
    }

    private String[] makeNodeNames() {
        String[] names = new String[nodes.size()];
        Iterator i = nodes.iterator();
        int index = 0;
        while (i.hasNext()) {
            TestNodeInfo ni = (TestNodeInfo) i.next();
            names[index] = ni.getName();
            index++;

        }
        return names;
    }


    // ////////////////////////////////////////////////////////////////////
    //
    // methods to see if the tc has changed from the last saved copy
    //
    // ////////////////////////////////////////////////////////////////////


    private String lastSavedXMLBlob = null;

    /**
     * Should always be called on save and directly after load.
     */
    public void saveCheckpoint() {
        // Stores the full XML. Because writeXML has side effects, this may also assign id and
        // refresh the signature.
        lastSavedXMLBlob = getTestCaseXML();
    }

    /**
     * Uses the last known xml copy to compare the current xml from this
     * TestCaseInfo. Not very efficient, but seems to be OK timewise
     * @return <code>boolean</code> True if the current xml is different than the last saved, the test case was
     * version converted, or no checkpoint exists and there are nodes.  False otherwise.
     */
    public boolean hasChanged() {
        // With no checkpoint, the result depends only on whether there are nodes. loadFromTestCase
        // clears the checkpoint, so a loaded model with any steps reports a change.
        if (lastSavedXMLBlob == null) {
            return nodes.size() > 0;
        }
        String check = getTestCaseXML();
        // only compare the part between the document start and end tags
        int startoff = check.indexOf("<" + getTC_TypeData().getXmlDocTagName());
        int endoff = check.indexOf("</" + getTC_TypeData().getXmlDocTagName() + "");
        return !check.regionMatches(startoff, lastSavedXMLBlob, startoff, endoff - startoff) ||  this.hasVersionConverted;
    }

    /**
     * Returns the test case xml. This is used to quickly determine if the tc model has changed at all.
     *
     * @return <code>String</code>
     */
    public String getTestCaseXML() {
        try {
            // On failure this returns the empty string. hasChanged then finds no root tag and
            // reports a change.
            StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(8192,null);
            this.writeXML(bw.getPW());
            return bw.close();
        } catch (Exception ex) {
            cat.error(getTC_TypeData().convertTCString(ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.13")) + ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Confirms that a test case info is valid. If there are issues on loading, a test case
     * is written to disk called TEST_CASE_FILE_NAME.invalid. TEST_CASE_FILE_NAME is either
     * the local tst file, or the tc name acted on within the TEMP directory for the test
     * @throws Exception
     */
    public void confirmValid() throws Exception {
        // On failure the generated XML is written beside the file as NAME.invalid, e.g. a.tst
        // becomes a.tst.invalid, or into the temp directory under the test case name. The original
        // exception is then rethrown.
        String xml = getTestCaseXML();
        try {
            // just try to open the test case
            TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, testCaseFileName), null, this.tcType);
        } catch (Exception e) {
            cat.error(getTC_TypeData().convertTCString(ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.14")) + e.getMessage(), e);
            String badTC;
            if (StrUtil.isEmpty(testCaseFileName)) {
                badTC = ""+Environment.getTempDir().toString()+""+StrUtil.safeString(name)+".invalid";
            } else {
                badTC = ""+testCaseFileName+".invalid";
            }
            StreamHelp.writeFileOfString(badTC,xml);
            cat.info(getTC_TypeData().convertTCString("The test case file '"+badTC+"' is invalid"));
            throw e;
        }
    }


    /**
     * Creates a testcase from a string of xml
     * @param xml
     * @return created <code>TestCase</code>
     * @throws TestDefException
     */
    public TestCase makeTestCase(String xml) throws TestDefException {
        try {
            // Non-project test cases select the configuration by name, project-based ones by
            // location. config must not be null.
            String configSpec = getProjectRoot() == null ? config.getName() : config.getLocation();
            return TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, testCaseFileName), configSpec, this.tcType);
        } catch (IOException io) {
            throw new TestDefException(ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.18"), io);
        } catch (Exception sax) {
            throw new TestDefException(getTC_TypeData().convertTCString(ModuleCore.resources.get("autogen.editor.TestCaseInfo.str.19")), sax);
        }
    }

    // ///////////////////////////////////////////////////////////////////
    //
    // Provide an object mapping mechanism.
    //
    // ///////////////////////////////////////////////////////////////////

    /**
     * 
     * @param key
     * @return <code>Object</code>
     */
    public Object getAssociatedObject(Object key) {
        // Keyed by equals/hashCode. The cache is never written to XML.
        return assocObjCache.get(key);
    }

    /**
     * 
     * @param key
     * @param val
     * @return <code>Object</code>
     */
    public Object setAssociatedObject(Object key, Object val) {
        return assocObjCache.put(key, val);
    }

    /**
     * 
     * @param key
     * @return <code>Object</code>
     */
    public Object removeAssociatedObject(Object key) {
        return assocObjCache.remove(key);
    }

    /**
     * Fixes up connections that might point to a deleted node.
     * The deleter gets the connections of the deleted node.
     * @param ni
     */
    public void notifyNodeDelete(TestNodeInfo ni) {
        // Relinks only when exactly one node points at the deleted one, matching by exact,
        // case-sensitive name. With zero or several predecessors nothing is changed.
        String myName = ni.getName();
        TestNodeInfo nodeInfo;
        int point2Me = 0;
        TestNodeInfo points2Me = null;

        Iterator i = nodes.iterator();
        while (i.hasNext()) {
            nodeInfo = (TestNodeInfo) i.next();
            if (nodeInfo.getNextNode() != null && (myName.equals(nodeInfo.getNextNode().getName()))) {
                point2Me++;
                points2Me = nodeInfo;
            }
        }

        if (point2Me == 1) {
            // if only 1 name pointed to me, then get my next name.
            // no transitive stuff needed.
            points2Me.setNextNode(ni.getNextNode());
        }
    }

    /**
     * delete ts from the info
     *
     * @param tni
     */
    public void deleteStepInformation(TestNodeInfo tni) {
    	// Holds writeLock for the whole deletion. The deleted step's responses and response times
    	// are removed from the TestExec by name.
    	synchronized(writeLock) {
	        this.ts.removeNodeResponse(tni.getName());
            this.ts.removeNodeResponseTime(tni.getName());
	
            // Must do this part before actually removing tni from the nodes
            // list.
            TestNodeInfo next = tni.getNextNode();
            // next is read before removal. Step connections are gathered after removal, so only
            // the remaining nodes and assertions are renamed from the deleted step's name to
            // next's name. With no next step, connections keep the old name.
            this.nodes.remove(tni);
            if (next != null) {
                String oldName = tni.getName();
                String newName = next.getName();
                Iterator iter = getAllStepConnections().iterator();
                while (iter.hasNext()) {
                    StepConnection stepConnection = (StepConnection) iter.next();
                    stepConnection.stepNameChanged(oldName, newName);
                }
            }
	
            // Every remaining node that pointed at the deleted node now points at its successor,
            // which may be null.
            for (TestNodeInfo node : this.nodes) {
                // Previous target now points to deleted target's target.
                if (tni.equals(node.getNextNode())) {
                    node.setNextNode(next);
                }
            }
    	}
    }

    /**
     * Only nodes and assertions contribute connections; filters and companions do not.
     */
    public Collection<StepConnection> getAllStepConnections() {
        LinkedList<StepConnection> result = new LinkedList<StepConnection>();
        ControllerBase.gatherStepConnections(nodes, result);
        ControllerBase.gatherStepConnections(this.assertions, result);
        return result;
    }

    /**
     * 
     * @return <code>String</code>
     */
    public String getId() {
        return id;
    }


    /**
     * 
     * @return <code>String</code>
     */
    public String getProjectRoot() {
        return projectLocation;
    }

    /**
     * 
     * @return <code>boolean</code>
     */
    public boolean hasVersionConverted() {
        return hasVersionConverted;
    }

    public void setHasVersionConverted(boolean hasVersionConverted) {
        this.hasVersionConverted = hasVersionConverted;
    }

    /**
     * Without a project root the default is always configs.get(0), which throws once configs is
     * empty, e.g. after destroy(). With a project root the project-default entry is used, or one
     * is loaded and appended to configs.
     */
    public Configuration getDefaultConfig(){
        if (this.getProjectRoot()==null) {
            return this.configs.get(0);
        }
        for(Configuration config:this.configs) {
            if(config.isProjectDefault()) {
                return config;
            }
        }
        // Else this must be a project based test case, but we don't have the default config loaded yet
        Configuration config = Configuration.loadConfig(this.getProjectRoot(), ProjectManager.addDefaultConfigToProject(this.getProjectRoot()).getPath(), this.getLaunchState());
        this.configs.add(config);
        return config;
    }

    public void setDeletedProps(Set<String> deleted){
        deletedProps=deleted;
    }

    public Set<String> getDeletedProps(){
        return deletedProps;
    }
    
    
	public String getFinalNode() {
		return finalNode;
	}

	public void setFinalNode(String node) {
		this.finalNode = node;
	}

    /**
     * Gets the currently set real time configuration.
     * @return Realtime configuration
     */
    public Configuration getConfig() {
        return this.config;
    }

    /**
     * Sets the realtime configuration
     * @param config Configuration
     */
    public void setConfig(Configuration config) {
        // The TestExec's test case receives the same configuration. Listeners are then called
        // synchronously, in the order EventListenerList returns them.
        this.config = config;
        this.ts.getTestCase().setRealTimeConfig(config);
        // Fire the configevent
        ConfigListener[] listeners = configListeners.getListeners(ConfigListener.class);
        if (listeners != null && listeners.length > 0) {
            for(ConfigListener listener : listeners) {
                listener.configChanged(config);
            }
        }
    }

    /**
     * Adds a config listener
     * @param listener ConfigListener
     */
    public void addConfigListener(ConfigListener listener) {
        configListeners.add(ConfigListener.class, listener);
    }

    /**
     * Removes a config listener
     * @param listener ConfigListener
     */
    public void removeConfigListener(ConfigListener listener) {
        configListeners.remove(ConfigListener.class, listener);
    }
}
