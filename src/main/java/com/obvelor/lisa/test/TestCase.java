package com.obvelor.lisa.test;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.IPSpoofingInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.ConvertTestCaseToVersion5;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SerialBox;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A class that models the definition of a test but has no GUI knowledge.
 *
 */
public class TestCase extends LisaDocInfo implements IWriteXML {

  private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  /** logging category */
  static Log cat = LogFactory.getLog(TestCase.class.getName());

  // keys for hash tables
  @NonNls
  public static final String END_NODE = "end";
  @NonNls
  public static final String FAIL_NODE = "fail";
  @NonNls
  public static final String ABORT_NODE = "abort";
  @NonNls
  public static final String CONTINUE_NODE = "continue";
  @NonNls
  public static final String CONTINUE_NODE_QUIET = "continue (quiet)";

  // label values for the hashtables
  public static final String END_NODE_LABEL = ModuleCore.resources.get("autogen.test.TestCase.str.0");
  public static final String FAIL_NODE_LABEL = ModuleCore.resources.get("autogen.test.TestCase.str.1");
  public static final String ABORT_NODE_LABEL = ModuleCore.resources.get("autogen.test.TestCase.str.2");
  public static final String CONTINUE_NODE_LABEL = ModuleCore.resources.get("autogen.test.TestCase.str.3");
  public static final String CONTINUE_NODE_QUIET_LABEL = ModuleCore.resources.get("autogen.test.TestCase.str.4");

  //xml tags
  @NonNls
  public static final String TESTDOCTAGNAME = "TestCase";

  public static final int CURRENT_VERSION = 5;
  public static final String ID_TAG = "id";
  public static final String DOC_TAG = "Documentation";
  public static final String SUBPROCESS_TAG = "subprocess";
  public static final String SIG_TAG = "sig";
  public static final String IS_CBT_TAG = "consolidatedBaseline";

  public static final String INIT_STATE_TAG = "initState";

  public static final String RESULT_STATE_TAG = "resultState";

  public static final String ASSOC_RES_TAG = "associatedResources";
  public static final String ASSOC_FILE_TAG = "file";
  public static final String ASSOC_RES_TYPE_ATTR = "type";

  @NonNls
  public static final String DELETED_PROPS = "deletedProps";
  public static final String PROP_KEY = "key";

  @NonNls
  public static final String SOURCE_PATH = "LISA_TC_PATH";
  @NonNls
  public static final String SOURCE_URL = "LISA_TC_URL";

  /** Our XML root element */
  private transient SoftReference<Element> docRootRef = new SoftReference<Element>(null);
  private transient byte[] compressedDocXML;

  private String name = null;
  private int version = -1;
  private String id;
  private String docs = null;
  private String finalNode = null;
  private int thinking = 100;
  private int pathfinderVersion = 0;
  private List<TestNode> nodes = new ArrayList<TestNode>();
  private boolean subProcess;
  public Hashtable<String, Object> auxData = new Hashtable<String, Object>();
  private ParameterList initstate = new ParameterList(false);
  private ParameterList resultState = new ParameterList(false);
  private Set<String> deletedProps = new HashSet<String>();
  private List<Configuration> configs;
  private Configuration config;
  private transient ListMultimap<String, String> associatedResources = ArrayListMultimap.create();
  private transient Map<String, DataSet> _dataSets = new LinkedHashMap<String, DataSet>();
  private Map<String, Element> localDataSetElements = new LinkedHashMap<String, Element>(); 
  private transient IDataSetManager dataSetManager;
  private Map<String, RandSet> randSets = new HashMap<String, RandSet>();
  private Vector<FilterInterface> filters = new Vector<FilterInterface>();
  private Vector<Assertion> assertions = new Vector<Assertion>();
  private List<CompanionInterface> companions = new LinkedList<CompanionInterface>();
  private Meta _meta;
  private Signature _signature;
  private boolean needsVersionUpdate;
  private boolean consolidatedBaseline;
  private transient Boolean prepared;
  private transient String conversionMessage;
  private transient Map<String, String> webServiceJarsChecked = new HashMap<String, String>();
  //runner level settings
  private IPSpoofingInfo ipSpoofingInfo;
  private TransactionLicensingManager transactionLicensingManager;
  private static final long serialVersionUID = -7156282082734658404L;

  //constructor
  public TestCase() {
  }

  public TestCase(String name) {
    this.name = name;
    seedTestCase();
  }

  /**
   * A new test starts with one configuration and end, fail and abort steps in that order, so steps
   * added with a negative index land before "end".
   */
  public void seedTestCase() {
    version = CURRENT_VERSION;

    id = GUID.newGUID();
    configs = new ArrayList<Configuration>();
    configs.add(config = new Configuration());

    NormalEnd normalEnd = new NormalEnd();
    normalEnd.setUid(GUID.newGUID());
    nodes.add(normalEnd);

    Abend abend = new Abend();      // fail
    abend.setUid(GUID.newGUID());
    nodes.add(abend);

    AbortStep abortStep = new AbortStep();
    abortStep.setUid(GUID.newGUID());
    nodes.add(abortStep);
  }

  /**
   * See if the test needs an update (e.g: in a conversion method)
   * @return boolean
   */
  public boolean isNeedsVersionUpdate() {
    return needsVersionUpdate;
  }

  /**
   * get the name of the test model
   *
   * @return the name of the test model
   */
  public String getName() {
    return name;
  }

  /**
   * get the first node of the test model
   * Note: can be more than one root node and is not necc. the first on the list
   *
   * @return get the first node on the list or null
   */
  public String getRootNode() {
    // Returns the first node in list order, which may not be the start of execution.
    if (nodes.size() == 0)
      return null;
    return (nodes.get(0)).getName();
  }

  public Meta getMeta() {
    if (_meta == null) {
      _meta = MetaUtils.getInstance().createNewMeta();
    }
    return _meta;
  }

  public void setSource(String source) {
    getMeta().getCreateVersion().setSource(source);

  }

  public void setMeta(Meta meta) {
    _meta = meta;
  }

  /**
   * get the node to execute after all but fail nodes have executed
   *
   * @return the node to execute after all but fail nodes have executed
   */
  public String getFinalNode() {
    return finalNode;
  }

  /**
   * set the node to execute after all but fail nodes have executed
   *
   * @param node current node
   */
  public void setFinalNode(String node) {
    finalNode = node;
  }

  /**
   * get the XML portion of this Test Case
   *
   * @return this Test Cases XML Document element
   */
  public Element getTestCaseDocElement() {
    return getDocRoot();
  }

  /**
   * Get the doc root and cache it with a soft reference.
   * @return the doc root, rebuilt from the compressed XML if it has been collected
   */
  private Element getDocRoot() {
    // A null here means either the reference was cleared or no DOM was ever set; the rebuild then
    // needs compressedDocXML, which is only filled during loadTestCase.
    Element e = docRootRef.get();
    if (e == null) {
      long t0 = System.currentTimeMillis();
      Profiler profiler = Profiler.start(this, "Reconstructing xml");
      try {
        // Parse and IO failures become unchecked exceptions, so callers of getTestCaseDocElement
        // never see a checked exception from a rebuild.
        e = XMLUtils.openXMLDoc(StrUtil.decompressZlib(compressedDocXML)).getDocumentElement();
      } catch (IOException ex) {
        throw new RuntimeException(ex);
      } catch (SAXException ex) {
        throw new RuntimeException(ex);
      }
      finally {
        if (profiler != null) profiler.finish(null);
      }
      long ms = System.currentTimeMillis() - t0;
      cat.info("Reconstructing XML Document took " + ms + " ms");
      // Re-caches the rebuilt element so later calls skip the decompress and parse until memory
      // pressure clears it again.
      setDocRoot(e);
    }
    return e;
  }

  /**
   * Set the doc root for this test.  Also cache it with a soft reference
   * @param e
   */
  private void setDocRoot(Element e) {
    docRootRef = new SoftReference<Element>(e);
  }

  /**
   * Set the XML from this document subtree.  Save it in memory since we may page
   * out the XML dom element
   * @param docXML the DOM element of this XML subtree
   */
  private void setDocXML(Element docXML) throws IOException {
    //convert to a buffer for manipulation
    ByteArrayOutputStream baos = new ByteArrayOutputStream(640*1024);
    // Everything written through this writer is zlib-compressed into baos; getDocXML and
    // getDocRoot must decompress with the matching zlib routine.
    Writer zlibWriter = BinaryUtil.compressZlibToOutputStream(baos);
    XMLUtils.toXML(docXML,true, zlibWriter);
    zlibWriter.close();
    // Holds only the compressed bytes; the initial 640 KB buffer size is a capacity hint, not a
    // limit.
    compressedDocXML = baos.toByteArray();
  }

  /**
   * Get the XML string for this document.
   *
   * @return the XML string for this document
   */
  public String getDocXML() {
    return StrUtil.decompressZlib(compressedDocXML);
  }

  /**
   * Get the current RT configuration for this TC.  This should
   * be represented in the UI for the user to see.
   *
   * @return the real time configuration for this TestCase
   */
  public Configuration getRealTimeConfig() {
    return config;
  }

  /**
   * Set the current configuration
   * @param configuration
   */
  public void setRealTimeConfig(Configuration configuration) {
    config = configuration;
  }

  /**
   * Return the configurations for this TestCase
   * @return configurations
   */
  public List<Configuration> getConfigurations() {
    return configs;
  }

  /**
   * Return a map containing all of the associated resources for this test keyed on their type. The returned map will be unmodifiable.
   * @return map with all of the associated resources for this test keyed on their type
   */
  public Map<String, List<String>> getAssociatedResources() {
    // we will not allow modifications to the collection already returned to users
    return Collections.unmodifiableMap(Multimaps.asMap(associatedResources));
  }

  /**
   * Set the true on disk locations of associated resources for this test keyed on their type.
   * @param associatedResources map with all of the associated resources for this test keyed on their type
   */
  public void setAssociatedResources(Map<String, List<String>> associatedResources) {
    this.associatedResources.clear();
    for (String key : associatedResources.keySet()) {
      addAssociatedResources(key, associatedResources.get(key));
    }
  }

  /**
   * Get the true on disk location of the associated resources for this test of a specific type.
   * @param type the type of associated resource you are looking for
   * @return list of the true on disk locations of the associated resources for this test of a specific type
   */
  public List<String> getAssociatedResourcesOfType(String type) {
    return associatedResources.get(type);
  }

  /** A single associated resource of a specific type.
   * @param type the type of the associated resource
   * @param path the location of the associated resource on disk
   */
  public void addAssociatedResource(String type, String path) {
    associatedResources.put(type, path);
  }

  /** A list of associated resources of a specific type.
   * @param type the type of the associated resources
   * @param paths the locations of the associated resources on disk
   */
  public void addAssociatedResources(String type, Iterable<String> paths) {
    associatedResources.putAll(type, paths);
  }

  /**
   * get the map of random data sets for this test definition
   *
   * @return the map of random data sets for this test definition
   */
  public Map<String, RandSet> getRandSets() {
    if (randSets == null)
      randSets = new HashMap<String, RandSet>();
    return randSets;
  }

  public void setRandSets(Hashtable<String, RandSet> ht) {
    randSets = ht;
  }

  public Map<String, DataSet> getGlobalDataSets() {
    if (_dataSets == null)
      _dataSets = new LinkedHashMap<String, DataSet>();
    return _dataSets;
  }

  public IDataSetManager getDataSetManager() {
    return dataSetManager;
  }

  public void addGlobalDataSet(DataSet ds) throws RemoteException {
    getGlobalDataSets().put(ds.getName(), ds);
  }

  public void removeGlobalDataSet(String name) {
    getGlobalDataSets().remove(name);
  }

  public Map<String, Element> getLocalDataSetElements() {
    return localDataSetElements;
  }

  /**
   * get the map of test nodes for this test definition
   *
   * @return the map of test nodes for this test definition
   */
  public Map<String, TestNode> getNodes() {
    // A fresh map is built on every call in list order; if two nodes share a name, the later one
    // wins.
    Map<String, TestNode> m = new LinkedHashMap<String, TestNode>();
    for (TestNode node : nodes) {
      m.put(node.getName(), node);
    }
    return m;
  }

  /**
   * get a node
   *
   * @param name the node to locate
   * @return the requested node or null if it is not found
   */
  public TestNode getNode(String name) {
    for (TestNode node : nodes) {
      if (name.equals(node.getName())) {
        return node;
      }
    }
    return null;
  }

  public boolean containsNode(TestNode tn) {
    return nodes.contains(tn);
  }

  public TestNode getNodeWithBackwardCompatibleNames(String name) {
    for (TestNode node : nodes) {
      // Maps legacy display names to the fixed "fail", "abort" and "end" node names; any other
      // input returns null.
      if ("Fail the Test".equals(name) && node.getName().equals("fail")) {
        return node;
      }
      if ("Abort the Test".equals(name) && node.getName().equals("abort")) {
        return node;
      }
      if ("End the Test".equals(name) && node.getName().equals("end")) {
        return node;
      }
    }
    return null;
  }

  /**
   * Add a new node.
   *
   * @param index Index
   * @param node  Node
   * @throws TestDefException could not add node due to an error
   */
  public void addNode(final int index, final TestNode node) throws TestDefException, IndexOutOfBoundsException {

    // Names must be non-empty and unique because every lookup is by name and getNodes keys its map
    // by name.
    if (StrUtil.isEmpty(node.getName()) || getNode(node.getName()) != null) {
      throw new TestDefException(ModuleCore.resources.get("autogen.test.TestCase.str.10", node.getName()), null);
    }

    int insertAt;

    // A negative index inserts before the "end" node, or at the front when there is none; other
    // indexes go to List.add and may throw IndexOutOfBoundsException.
    if (index < 0) {
      TestNode ne = getNode(END_NODE);
      if (ne == null) {
        insertAt = 0;
      } else {
        insertAt = nodes.indexOf(ne);
      }
    } else {
      insertAt = index;
    }

    nodes.add(insertAt, node);
    node.setTest(this);
  }

  /**
   * Delete a node by name
   * @param name The name of the node
   */
  public void deleteNode(String name) {
    // Removing an unknown name calls remove(null), which leaves the list unchanged.
    nodes.remove(getNode(name));
  }

  /**
   * set how long a test should sleep between each step...
   *
   * @param thinking the time to sleep mills
   */
  public void setThinking(int thinking) {
    this.thinking = thinking;
  }

  /**
   * get how long a test should sleep between each step...
   *
   * @return the time to sleep milsec
   */
  public int getThinking() {
    return thinking;
  }

  public int getPathfinderVersion() { return pathfinderVersion; }

  public void setPathfinderVersion(int pathfinderVersion) {
    // Only versions 0, 1 and 2 are accepted.
    if (!(pathfinderVersion >= 0 && pathfinderVersion <=2))
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.TestCase.str.11"));

    this.pathfinderVersion = pathfinderVersion;
  }

  /**
   * fill in the specified initstate and resultstate param lists with the info in the doc root node
   *
   * @param docEl      Doc element
   * @param initstate  init state
   * @param resultState result state
   * @return true if sub process
   */
  public static boolean fillInitAndResultState(Element docEl, ParameterList initstate, ParameterList resultState) {
    return fillInitAndResultState(docEl, initstate, resultState, null);
  }
  /**
   * Reads the subprocess flag, the init state, the result state and the deleted keys from the
   * document; the return value is the subprocess flag, which is false when absent.
   */
  public static boolean fillInitAndResultState(Element docEl, ParameterList initstate, ParameterList resultState, Set<String> deletedProps) {
    // first glance to see if we are a sub process
    boolean workflow = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(docEl, SUBPROCESS_TAG), false);

    // now take a closer look at our initial state config...
    Element initEl = XMLUtils.findChildElement(docEl, INIT_STATE_TAG);
    if (initEl == null) {
      cat.debug("No initial state found");
    } else {
      initstate.addChildNodes(initEl);
    }

    // now take a closer look at our result props state
    Element resEl = XMLUtils.findChildElement(docEl, RESULT_STATE_TAG);
    if (resEl != null) {
      resultState.addChildNodes(resEl);
    }

    Element deletedEl = XMLUtils.findChildElement(docEl, DELETED_PROPS);
    if (deletedEl != null) {
      for (String deletedProp : XMLUtils.findChildrenGetTheirText(deletedEl, PROP_KEY)) {
        // When no set is passed in, a local set is made and then dropped, so with null the deleted
        // props are read and lost.
        if (deletedProps == null)
          deletedProps = new HashSet<String>();
        deletedProps.add(deletedProp);
      }
    }

    return workflow;
  }

  /**
   * Return if this is a sub process workflow Test Case
   *
   * @return if this is a sub process workflow Test Case
   */
  public boolean isSubProcess() {
    return subProcess;
  }

  /**
   * Set the sub process flag for this test case
   *
   * @param subProcess set the flag for this test case
   */
  public void setSubProcess(boolean subProcess) {
    this.subProcess = subProcess;
  }

  /**
   * see if every node of the test definition can be deployed to CS
   *
   * @return true if the test definition can be deployed to CS
   */
  public boolean canDeployToCS() {
    for (TestNode node : nodes) {
      if (!node.canDeployToCS()) {
        return false;
      }
    }
    return true;
  }

  public boolean canDeployToVSE() {
    // True as soon as any one step can deploy to VSE, unlike canDeployToCS, which needs all of
    // them; writeXML uses this to choose the document tag.
    for (TestNode node : nodes) {
      if (node.canDeployToVSE()) {
        return true;
      }
    }
    return false;
  }

  public String getVSResourceName() throws LisaException {
    String totalName = null;
    for (TestNode node : nodes) {
      String name = node instanceof IVSNode ? ((IVSNode) node).getVSResourceName(this) : null;
      if (name != null) {
        if (totalName == null) {
          totalName = name;
        } else {
          // Names are joined through the localized list.appender pattern, for example a then b
          // then c gives appender(appender(a,b),c).
          totalName = ModuleCore.resources.get("list.appender", totalName, name);
        }
      }
    }
    return totalName;
  }

  public ParameterList getExtraInfo() {
    ParameterList result = new ParameterList();
    for (TestNode step : nodes) {
      ParameterList extras = step.getEvaluatedExtras();
      if (extras != null) {
        result.addAll(extras);
      }
    }
    // Returns null rather than an empty list when no step adds extras.
    return result.size() == 0 ? null : result;
  }

  public ParameterList getInitState() {
    return initstate;
  }

  public ParameterList getResultState() {
    return resultState;
  }

  /**
   * set the list of filters
   *
   * @param filters filter list
   */
  public synchronized void setFilters(Vector<FilterInterface> filters) {
    if (filters == null)
      throw new NullPointerException(ModuleCore.resources.get("autogen.test.TestCase.str.12"));
    this.filters = filters;
  }

  /**
   * get the list of filters
   *
   * @return filter list
   */
  public synchronized Vector<FilterInterface> getFilters() {
    if (filters == null)
      filters = new Vector<FilterInterface>();
    return filters;
  }

  /**
   * set the list of assertions
   *
   * @param assertions result list
   */
  public synchronized void setAssertions(Vector<Assertion> assertions) {
    this.assertions = assertions;
  }

  /**
   * get the list of assertions
   *
   * @return result list
   */
  public synchronized Vector<Assertion> getAssertions() {
    return assertions;
  }

  /**
   * @return a List version of the filters
   */
  public List<FilterInterface> getFiltersAsList() {
    return Collections.unmodifiableList(new ArrayList<FilterInterface>(getFilters()));
  }

  /**
   * @return a List version of the assertions
   */
  public List<Assertion> getAssertionsAsList() {
    return Collections.unmodifiableList(new ArrayList<Assertion>(getAssertions()));
  }

  public List<CompanionInterface> getCompanions() {
    return companions;
  }

  public void setCompanions(List<CompanionInterface> companions) {
    this.companions = companions;
  }

  /**
   * prepare this test so it can be used at test time
   *
   * @throws TestDefException if this definition is not sane
   */
  public void prepareToStage() throws TestDefException {
    cat.debug("prepareToStage() - enter");

    // A non-null data set manager marks the test as already staged, so a second call returns
    // without preparing steps or loading data sets again.
    if (dataSetManager != null) {
      cat.debug("Tried to prepareToStage() twice and we shouldn't do that...");
      return;
    }

    try {
      prepare();
    } catch (TestDefException ted) {
      // pass these puppies right up as they are already formatted correctly
      throw ted;
    } catch (LisaException le) {
      // convert LisaExceptions to other Exception types here
      throw new TestDefException(ModuleCore.resources.get("autogen.test.TestCase.str.13", le.getMessage()), le);
    }

    // data set maintenance
    dataSetManager = DataSetManager.getInstance();
    // Global data sets load only after every step has prepared, and entries with the same name
    // replace ones already in the map.
    getGlobalDataSets().putAll(DataSetImpl.loadDataSets(getDocRoot(), getLaunchState()));

    cat.debug("prepareToStage() - exit");
  }

  /**
   * Destroy the global data sets of this test
   */
  public void prepareToUnStage() {
    for (DataSet ds : getGlobalDataSets().values()) {
      try {
        ds.destroy();
      } catch (Throwable tw) {
        cat.info("Error doing destroy() on data set: " + tw.getMessage(), tw);
      }
    }
  }

  /**
   * Prepare each step in the playback of the test case.
   *
   * @throws LisaException difficult to make this resolvable
   */
  public void prepare() throws LisaException {
    for (TestNode tn : nodes) {
      tn.prepare(this);
    }
    prepared = Boolean.TRUE;
  }

  public synchronized void fixupRemoteReferences(Coordinator c) {
    try {
      // Remote references are bound once; after a manager is set, later calls keep the existing
      // data sets.
      if (dataSetManager == null) {
        dataSetManager = c.getDataSetManager();
        _dataSets = c.getDataSets();
      }
    } catch (RemoteException rex) {
      cat.error("We could not lookup our own Coordinator: " + rex.getMessage(), rex);
    }
  }

  /**
   * destroy test nodes in a way that they can no longer be used
   *
   * @param ts the calling test being stopped
   */
  public void destroy(TestExec ts) {
    long startTime = System.currentTimeMillis();
    try {
      for (TestNode tn : nodes) {
        try {
          tn.destroy(ts);
        } catch (Throwable tw) {
          cat.info("Error doing destroy() on Step " + tn.getName() + ": " + tw.getMessage(), tw);
        }
      }
    } finally {
      if (cat.isDebugEnabled()) {
        cat.debug("Destroying all test nodes took " + (System.currentTimeMillis() - startTime) + "ms");
      }
    }

    startTime = System.currentTimeMillis();
    ts.destroyLocalDataSets();
    if (cat.isDebugEnabled()) {
      cat.debug("Destroying all local data sets took " + (System.currentTimeMillis() - startTime) + "ms");
    }
  }

  /**
   * execute this test, the ui should be done by now
   *
   * @param ts the running test
   */
  public void executeTest(final TestExec ts) {
    // A test that was never prepared, or whose prepare threw, raises event 25 and fails at once
    // instead of running steps that have no setup.
    if (prepared == null || !prepared) {
      String shortMsg = ModuleLegacy.resources.get("test.tc.testnoprep1");
      String longMsg = ModuleLegacy.resources.get("test.tc.testnoprep2");
      cat.error(shortMsg + " " + longMsg);
      ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, shortMsg, longMsg);
      Abend.failTest(ts, shortMsg);
      return;
    }

    try {
      ts.startupTest();

      boolean cont = true;

      while (cont) {
        cont = executeNextNode(ts);
        // HACK if only running one step, end the test after this step -- HACK
        if (cont && ts.oneStepOnlyMode()) {
          TestNode last = ts.getCurrentNode();
          if (last != null && last.isEndNode()) {
            // HACK breaks out if previous node was an end step - HACK
            break;
          }
          String n = ts.getNextNode();
          TestNode tn = null;
          if (n != null)
            tn = getNode(ts.parseInState(n));
          if (tn != null && !tn.isEndNode()) {
            // If there is no "end" node, one-step mode cannot be applied and the run simply
            // continues with a warning.
            if (getNode(END_NODE) == null) {
              ts.warn("This model does not have an end step type so one-step mode is not supported.");
            } else {
              ts.setNextNode(END_NODE);
            }
          }
        }
      }
      ts.endTest();
    } catch (Throwable tw) {
      TestRunException tre = null;
      if (tw instanceof TestRunException) {
        tre = (TestRunException) tw;
      } else {
        tre = new TestRunException(ts.getTestCase().getName(), tw);
      }
      cat.error("Caught a throwable; raising EVENT_TESTRUNERROR ", tre);
      ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, tre.getMessage(), tre.toString());
      cat.error("Caught a throwable; failing the test with message '" + tre.getMessage() + "'", tre);
      Abend.failTest(ts, ModuleLegacy.resources.get("test.tc.testfailedex") + " " + tre.getMessage());
    }
  }

  /**
   * update stats and execute the next node
   *
   * @param ts the running test
   * @return false if there are no more nodes
   * @throws TestRunException if an error occured
   */
  public boolean executeNextNode(TestExec ts) throws TestRunException {
    return execute(ts, ts.getNextNode());
  }

  /**
   * update stats and execute the specified node
   *
   * @param ts       the running test
   * @param nodeName node name to execute
   * @return false if there are no more nodes
   * @throws TestRunException if an error occurred
   */
  public boolean execute(TestExec ts, String nodeName) throws TestRunException {
    return execute(ts, nodeName, true);
  }

  /**
   * update stats and execute the specified node
   *
   * @param ts           the running test
   * @param nodeName     node name to execute
   * @param enableRemote true if a coordinator is being used
   * @return false if there are no more nodes
   * @throws TestRunException if an error occurred
   */
  boolean execute(TestExec ts, String nodeName, final boolean enableRemote) throws TestRunException {
    try {
      if (cat.isDebugEnabled()) {
        cat.debug("executing step '" + ts.getNextNode() + "' loaded from " + Utilities.getCodeSourceLocation(ts.getClass()) + " by " + ts.getClass().getClassLoader());
      }

      TestNode c;

      // first check for special end of test node names
      if (nodeName == null || nodeName.equals(CONTINUE_NODE_QUIET) || nodeName.equals(CONTINUE_NODE)) {
        if (nodeName != null && (nodeName.equals(CONTINUE_NODE_QUIET) || nodeName.equals(CONTINUE_NODE))) {
          ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, nodeName, ModuleCore.resources.get("autogen.test.TestCase.str.14"));
        }
        ts.endTest();
        return false;
      }

      // see if we need to handle states...
      String actNode;
      // Names with state references are expanded first; if the expanded name matches nothing, the
      // raw name and then the legacy display names are tried in that order.
      if (TestExec.hasState(nodeName)) {
        // we may not have top level yet, but it may have states
        StringBuilder tNode = new StringBuilder(nodeName);
        ts.parseInState(tNode);
        actNode = tNode.toString();
      } else {
        actNode = nodeName;
      }

      // next, see if this is what we are looking for...
      c = getNode(actNode);

      // try the old way
      if (c == null) {
        TestNode genNode = getNode(nodeName);
        if (genNode != null) {
          c = genNode;
        }
      }

      // ok, time to check for backward compatible names
      if (c == null) {
        TestNode genNode = getNodeWithBackwardCompatibleNames(actNode);
        if (genNode != null) {
          c = genNode;
        }
      }

      // hmm... might not exist...
      if (c == null) {
        ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, nodeName, ModuleLegacy.resources.get("test.tc.notexist"));
        return false;
      }

      final String targetName = c == null ? null : c.getName();
      final boolean ending = END_NODE.equals(targetName) || FAIL_NODE.equals(targetName) || ABORT_NODE.equals(targetName);

      // Licensing is told about a loop when the target step appears earlier in the node list than
      // the previous step, and about the end of a run on end, fail or abort; with no manager set,
      // nothing is reported.
      if ((nodeComesBefore(c, ts.getLastNode()) || ending) && transactionLicensingManager != null) {
        transactionLicensingManager.onTestLooping(ts, ending);
      }


      // see if this is going to run locally or not
      boolean isRemoteServer = false;
      String remoteServer = c.getRemoteServer();
      if (!StrUtil.isEmpty(remoteServer)) {
        remoteServer = ts.parseInState(remoteServer);
        // Any non-empty server other than "local", compared without case, runs the step remotely;
        // a value that expands to an empty string also counts as remote.
        isRemoteServer = !remoteServer.toLowerCase().equals("local");
      }

      ts.setCurrentNode(c);

      if (enableRemote && isRemoteServer) {
        NodeExecClient client = new NodeExecClient(ts, c);
        client.execute();
      } else {
        // The next node is cleared before a local run so that, if the step does not choose a
        // successor, the next call sees null and ends the test.
        ts.setNextNode(null);
        c.executeNode(ts);
      }

      return true;
    } catch (TestRunException tre) {
      throw tre;
    } catch (Throwable ex) {
      cat.warn("Got throwable in TestCase.execute(): " + ex.getMessage(), ex);
      throw new TestRunException(ModuleLegacy.resources.get("test.tc.stopdue2ex"), ex);
    }
  }

  /**
   * Returns true only when next is found before previous in list order; equal steps, nulls and VS
   * tracking or live-invocation previous steps never count as looping.
   */
  private boolean nodeComesBefore(TestNode next, TestNode previous) {
    if (next == null || previous == null) { // safety
      return false;
    } else if (next == previous) {
      return false;
    } else if (VSE_HELPER.isVSTrackingStepOrBaseLiveInvocationStep(previous)) {
      // a VS tracking or live invocation step is not tracked as looping
      return false;
    } else {
      for (TestNode node : nodes) {
        if (node == next) {
          return true;
        } else if (node == previous) {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Load a test case
   *
   * @param testCaseDoc Test Case Document
   * @param configSpec  configuration specified name
   * @return a created test case
   * @throws TestDefException if the file was not a valid test case
   */
  public static TestCase loadTestCase(TestCaseDocument testCaseDoc, String configSpec) throws TestDefException {
    return loadTestCase(testCaseDoc, configSpec, null, TestCaseTypeData.Type.TEST_CASE);
  }

  public static TestCase loadTestCase(TestCaseDocument testCaseDoc, String configSpec, TestCaseTypeData.Type tcType) throws TestDefException {
    return loadTestCase(testCaseDoc, configSpec, null, tcType);
  }

  public static TestCase loadTestCase(TestCaseDocument testCaseDoc, String configSpec, Map<String, Object> additionalConfigState)
          throws TestDefException {
    return loadTestCase(testCaseDoc, configSpec, additionalConfigState, TestCaseTypeData.Type.TEST_CASE);
  }

  /**
   * @param testCaseDoc
   * @param configSpec
   * @param additionalConfigState may be null
   * @return a loaded test case
   * @throws TestDefException fail during loading
   */
  @SuppressWarnings({"unchecked"})
  public static TestCase loadTestCase(TestCaseDocument testCaseDoc, String configSpec, Map<String, Object> additionalConfigState
          , TestCaseTypeData.Type tcType) throws TestDefException {
    if (!DocTypes.isValidTestCaseDoc(testCaseDoc.getDoc(), tcType)) {
      throw new TestDefException(DocTypes.getWrongTypeMsg(testCaseDoc.getDoc(), TestCaseTypeData.getTestCaseTypeData(tcType).getDisplayName()), null);
    }
    TestCase c = new TestCase();

    // Older documents are rewritten to the current format in place before anything is read from
    // them; a non-null message is kept so callers can report what the conversion changed.
    String conversionMsg = makeTestCaseConversionsForVersion5(testCaseDoc);
    						if (conversionMsg != null) {
                	c.setConversionMessage(conversionMsg);
                }
    // do this before creating the XML doc reference!
    ConvertTestCaseToVersion5.transformDataProtocolFilter(testCaseDoc.getDoc());

    Element docRoot = testCaseDoc.getDoc().getDocumentElement();
    // The DOM is cached only through a soft reference, so the compressed copy made next is what
    // lets getDocRoot rebuild it after the collector clears the reference.
    c.setDocRoot(docRoot);
    try {
      // If compression fails the load stops here rather than leaving a test whose DOM could later
      // be collected with nothing to rebuild it from.
      c.setDocXML(docRoot);
    } catch (IOException e) {
      throw new TestDefException("Cannot save xml string internally", e);
    }
    c.setMeta(MetaUtils.getInstance().readMetaTag(c.getDocRoot()));
    c.setDocumentation(XMLUtils.findChildGetItsText(docRoot, DOC_TAG));
    String id = XMLUtils.findChildGetItsText(docRoot, ID_TAG);
    // An empty or missing id gets a fresh GUID, so two loads of an id-less document produce
    // different ids.
    if (StrUtil.isEmpty(id)) {
      id = GUID.newGUID();
    }
    c.setId(id);

    c.name = docRoot.getAttribute("name");

    String isInProject = XMLUtils.findChildGetItsText(docRoot, "IsInProject");
    // The project root is set only when IsInProject reads as true; any other text leaves it null,
    // which later changes how configurations are loaded and written.
    if (isInProject != null && Boolean.parseBoolean(isInProject)) {
      c.setProjectRoot(testCaseDoc.getProjectRoot());
    }

    c.consolidatedBaseline = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(docRoot, IS_CBT_TAG), false);

    // record the version & upgrade
    c.version = TestExec.convertStateInt(docRoot.getAttribute("version"), -1);
    // A newer version is only logged; the load still goes on with the current reader.
    if (c.version > CURRENT_VERSION) {
      cat.warn(ModuleLegacy.resources.get("test.version.mismatch"));
    }
    if (c.version < CURRENT_VERSION) {
      c.needsVersionUpdate = true;
    }

    // set source and source url in launch state
    testCaseDoc.addSourceInfoToLaunchState(c.getLaunchState());

    Element assocResEl = XMLUtils.findChildElement(docRoot, ASSOC_RES_TAG);
    if (assocResEl != null) {
      loadAssocatedResources(assocResEl, c);
    }

    c.setFilters(FilterBaseImpl.loadFilters(docRoot));
    c.setAssertions(Assertion.loadResults(c, docRoot));

    // load the deleted, init, and result props; only a modular test case adds its init state to the launch state
    c.subProcess = fillInitAndResultState(docRoot, c.initstate, c.resultState, c.deletedProps);
    // Only a subprocess pushes its init state into the launch state, and this happens before
    // configurations load so those values can be bound.
    if (c.subProcess) {
      c.addToLaunchState(c.initstate);
    }

    // after subProcess - it helps with binding values
    if (c.getProjectRoot() != null) {
      // Inside a project, configurations come from the project, and a requested configSpec is kept
      // only if some project config path ends with it; otherwise null selects the default.
      c.configs = Configuration.loadConfigurations(c.getProjectRoot(), c.getLaunchState());
      // check to make sure this config actually exists, if not, null it out
      if (configSpec != null) {
        boolean exists = false;
        String[] allConfigs = ProjectManager.getAllConfigs(c.getProjectRoot());
        if (allConfigs != null && allConfigs.length > 0) {
          for (String aConfig : allConfigs) {
            if (aConfig.endsWith(configSpec)) {
              exists = true;
            }
          }
        }
        if (!exists) {
          configSpec = null;
        }

      }
    } else {
      // Outside a project, configurations are read from the test document itself, matching
      // writeXML, which writes them only when there is no project root.
      c.configs = Configuration.loadConfigurations(docRoot, c.getLaunchState());
    }
    c.config = Configuration.setConfiguration(c, configSpec);
    if (additionalConfigState != null) {
      c.addToLaunchState(additionalConfigState);
    }
    // KEEP NODES AFTER CONFIGURATIONS HERE - STEPS MAY NEED THE CONFIGURATIONS LATER ON
    c.setCompanions(CompanionSupport.loadCompanions(docRoot, c.getLaunchState()));
    // Steps are loaded after configurations, companions and the launch state are in place because
    // step loading may read them; moving this line earlier changes what steps see.
    c.nodes = TestNode.loadNodes(docRoot, c);
    c.randSets = RandSet.loadRandSets(docRoot);
    c.localDataSetElements = DataSetImpl.collectLocalDataSetElements(docRoot);
    c._signature = Signature.readSignature(docRoot);
    // check to see the product level can do this license
    Signature sig = c.getSignature();
    // Runs after the signature is read because the check takes it as input; a refusal aborts the
    // whole load with no partial test returned.
    if (!FeatureMatrix.canOpenThisTestcase(c, sig)) {
      throw new TestDefException(ModuleLegacy.resources.get("test.lic.problem"), null);
    }

    // make sure we end with an 'abort' step
    String abortName = ABORT_NODE;
    // Every loaded test ends up with an abort step; one is appended only when the document did not
    // already define a node named "abort".
    if (c.getNode(abortName) == null) {
      AbortStep abort = new AbortStep(c);
      c.nodes.add(abort);
    }

    cat.info("Name: " + c.name + " Version: " + sig.getTestcaseVersion() + " created with LISA " + sig.getLisaVersion());
    return c;
  }

  private static void loadAssocatedResources(Element assocResEl, TestCase c) {
    Element[] assocResources = XMLUtils.findChildElements(assocResEl, ASSOC_FILE_TAG);
    for (Element assocResource : assocResources) {
      String type = XMLUtils.getAttributeOrChildText(assocResource, ASSOC_RES_TYPE_ATTR);
      String path = XMLUtils.getChildText(assocResource);
      c.addAssociatedResource(type, path);
    }
  }

  private static String makeTestCaseConversionsForVersion5(
          TestCaseDocument testCaseDoc) {
  	String conversionMsg = null;
  	String name = testCaseDoc.getDoc().getDocumentElement().getAttribute("name");
    int version = TestExec.convertStateInt(testCaseDoc.getDoc().getDocumentElement().getAttribute("version"), -1);
    if (version < CURRENT_VERSION) {
      cat.info(name + " " + ModuleLegacy.resources.get("test.version.needs.update"));
      conversionMsg = ConvertTestCaseToVersion5.transformTCToVersion5(testCaseDoc.getDoc(), testCaseDoc.getProjectRoot());
    }
    return conversionMsg;
  }

  /**
   * @param fileSpec file/path to get documentation from
   * @return documentation text
   * @throws IOException  open fail
   * @throws SAXException fail during parsing
   */
  public static String loadTestCaseDocumentation(String fileSpec) throws IOException, SAXException {
    fileSpec = TestExec.lookupLisaPropsValue(fileSpec);
    TestCaseDocument testCaseDoc = openTestCaseDoc(fileSpec);
    Element docRoot = testCaseDoc.getDoc().getDocumentElement();
    String documentation = XMLUtils.findChildGetItsText(docRoot, DOC_TAG);
    if (documentation == null) {
      documentation = ModuleCore.resources.get("autogen.test.TestCase.str.15");
    }
    return documentation;

  }

  /**
   * Returns the "magic name" attribute for the Test Case top node.
   *
   * @param fileSpec file/path to get the name from
   * @return the name found there
   * @throws IOException  open fail
   * @throws SAXException fail during parse
   */
  public static String loadTestCaseName(String fileSpec) throws IOException, SAXException {
    fileSpec = TestExec.lookupLisaPropsValue(fileSpec);
    TestCaseDocument testCaseDoc = openTestCaseDoc(fileSpec);
    Element docRoot = testCaseDoc.getDoc().getDocumentElement();
    String name = docRoot.getAttribute("name");
    // a missing attribute comes back as an empty string
    if (StrUtil.isEmpty(name)) {
      name = ModuleCore.resources.get("autogen.test.TestCase.str.16");
    }
    return name;
  }

  /**
   * get the XML string for this test definition
   *
   * @return the XML string for this test definition
   */
  public String toXMLString() {
    StringWriter writer = new StringWriter();
    PrintWriter out = new PrintWriter(writer);
    writeXML(out);
    out.close();
    return writer.toString();
  }

  /**
   * set this test definition in XML to the specified writer
   *
   * @param os the output stream to write this test definition to
   */
  public void writeXML(PrintWriter os) {
    if (StrUtil.isEmpty(id)) {
      id = GUID.newGUID();
    }
    // The signature is rebuilt on each write so it reflects the current steps.
    refreshSignature();
    // The root tag depends on the steps, so adding or removing a VSE-capable step changes the
    // document type that is written.
    TestCaseTypeData.Type tp = canDeployToVSE() ? TestCaseTypeData.Type.VS_MODEL : TestCaseTypeData.Type.TEST_CASE;
    String docTypeTag = TestCaseTypeData.getTestCaseTypeData(tp).getXmlDocTagName();
    writeHeader(os, docTypeTag, name, getMeta(), id, docs, getSignature(), getProjectRoot(), isConsolidatedBaseline());
    writeInitState(os, isSubProcess(), initstate, resultState, deletedProps);
    // Configurations are written into the document only outside a project, matching how
    // loadTestCase reads them.
    if (getProjectRoot() == null) {
      Configuration.writeConfigurations(os, configs);
    }
    if (!associatedResources.isEmpty()) {
      writeAssociatedResources(os, associatedResources);
    }
    writeList(os, companions);
    writeList(os, getFilters());
    writeList(os, getAssertions());
    writeList(os, nodes);
    writeDataSets(os, getGlobalDataSets().values());
    writeLocalDataSets(os, getLocalDataSetElements().values());
    writeFooter(os, docTypeTag);
  }

  /**
   * @param ps         stream to write header to
   * @param name
   * @param docs
   * @param sig
   * @param cbt        if the TC is a consolidated baseline
   */
  public static void writeHeader(PrintWriter ps, String docTagName, String name, Meta meta, String id, String docs,
                                 Signature sig, String projectLoc, boolean cbt) {
    ps.println("<?xml version=\"1.0\" ?>");
    ps.println();
    ps.println("<" + docTagName + " name=\"" + XMLUtils.encodeString(name) + "\" version=\"" + TestCase.CURRENT_VERSION + "\">");
    MetaUtils.getInstance().writeMetaTag(ps, meta);
    // Uses the hex form of GUID here, while writeXML and loading use newGUID, so callers that pass
    // no id get a different format.
    if (StrUtil.isEmpty(id)) {
      id = GUID.newGUIDHex();
    }
    XMLUtils.streamTagAndChild(ps, ID_TAG, id);
    if (docs != null) {
      XMLUtils.streamTagAndChild(ps, DOC_TAG, docs);
    }
    if (projectLoc != null) {
      XMLUtils.streamTagAndChild(ps, "IsInProject", Boolean.toString(true));
    }
    if (cbt) {
      XMLUtils.streamTagAndChild(ps, IS_CBT_TAG, Boolean.toString(true));
    }
    sig.writeXML(ps);
    ps.flush();
  }

  private static void writeAssociatedResources(PrintWriter pw, ListMultimap<String, String> assocRes) {
    XMLUtils.streamOpenTag(pw, ASSOC_RES_TAG);
    for (Map.Entry<String, String> resource : assocRes.entries()) {
      XMLUtils.streamOpenTag(pw, ASSOC_FILE_TAG, Collections.singletonMap(ASSOC_RES_TYPE_ATTR, resource.getKey()));
      pw.write(XMLUtils.encodeString(resource.getValue()));
      XMLUtils.streamCloseTag(pw, ASSOC_FILE_TAG);
    }
    XMLUtils.streamCloseTag(pw, ASSOC_RES_TAG);
  }

  /**
   * write this IWriteXML list to the specified PrintWriter
   *
   * @param ps the PrintWriter to write this
   * @param l  the IWriteXML list
   */
  public static void writeList(PrintWriter ps, Collection<?> l) {
    // copy the list in case its changed during this iteration
    List<?> copy = new ArrayList<Object>(l);
    for (Object aL : copy) {
      IWriteXML xml = (IWriteXML) aL;
      xml.writeXML(ps);
    }
  }

  /**
   * write data sets to the specified print writer
   *
   * @param ps   the print writer
   * @param dsList a Collection of DataSets
   */
  private static void writeDataSets(PrintWriter ps, Collection<?> dsList) {
    // A RemoteException from one data set is logged and the remaining sets are still written.
    for (Object aL : dsList) {
      DataSet ds = (DataSet) aL;
      try {
        ds.writeXML(ps);
      } catch (RemoteException re) {
        cat.error("Unexpected error writing data set XML", re);
      }
    }
  }

  @NonNls
  private static final Map<String, Map<String, String>> DS_ATTR_INFO = XMLUtils.parseAttrInfo("DataSet:type,name,atend,local,random,maxItemsToFetch: ");

  private void writeLocalDataSets(PrintWriter out, Collection<Element> elements) {
    // No attributes are excluded when writing; only the DataSet attribute ordering from
    // DS_ATTR_INFO is applied.
    List<String> empty = Collections.emptyList();
    for (Element element : elements) {
      out.print("    ");
      XMLUtils.writeElement(out, element, empty, DS_ATTR_INFO);
      out.println();
      out.println();
    }
  }

  /**
   * write the footer to the specified test definition
   *
   * @param ps the output stream to write this test definition to
   */
  public static void writeFooter(PrintWriter ps, String docTagName) {
    ps.println("</" + docTagName + '>');
    ps.flush();
  }

  public static void writeInitState(PrintWriter ps, boolean subProcess, ParameterList initstate, ParameterList resultState) {
    writeInitState(ps, subProcess, initstate, resultState, null);
  }

  public static void writeInitState(PrintWriter ps
                        , boolean subProcess
                        , ParameterList initstate
                        , ParameterList resultState
                        , Set<String> deletedProps
  ) {
    XMLUtils.streamTagAndChild(ps, SUBPROCESS_TAG, String.valueOf(subProcess));

    ps.println();

    XMLUtils.streamOpenTag(ps, INIT_STATE_TAG);
    initstate.writeXML(ps, 4);
    XMLUtils.streamCloseTag(ps, INIT_STATE_TAG);
    ps.println();

    XMLUtils.streamOpenTag(ps, RESULT_STATE_TAG);
    resultState.writeXML(ps, 4);
    XMLUtils.streamCloseTag(ps, RESULT_STATE_TAG);
    ps.println();

    // deleted props
    if (deletedProps != null) {
      XMLUtils.streamOpenTag(ps, DELETED_PROPS);
      for (String deletedProp : deletedProps) {
        XMLUtils.streamIndent(ps, 4);
        XMLUtils.streamTagAndChild(ps, PROP_KEY, deletedProp);
      }
      XMLUtils.streamCloseTag(ps, DELETED_PROPS);
      ps.println();
    }
  }

  /**
   * set the name of this test definition
   *
   * @param name the name of this test definition
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * set the documentation for this test definition
   *
   * @param docs the documentation for this test definition
   */
  public void setDocumentation(String docs) {
    this.docs = docs;
  }

  public String getDocumentation() {
    return docs;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Signature getSignature() {
    if (_signature == null) {
      refreshSignature();
    }
    return _signature;
  }

  public Signature refreshSignature() {
    _signature = new Signature(this);
    return _signature;
  }

  public boolean isConsolidatedBaseline() {
    return consolidatedBaseline;
  }

  public void setConsolidatedBaseline(boolean consolidatedBaseline) {
    this.consolidatedBaseline = consolidatedBaseline;
  }

  /**
   * @return the version of this test case
   */
  public int getVersion() {
    return version;
  }

  public boolean hasClientJarBeenCheckedForWSDLDiffs(String jarname) {
    // Transient maps are null after deserialization, so they are recreated on first use; a freshly
    // recreated map means nothing has been checked yet.
    if (webServiceJarsChecked == null) {
      webServiceJarsChecked = new HashMap<String, String>();
      return false;
    }
    return webServiceJarsChecked.containsKey(jarname);
  }

  public void registerClientJarAsCheckedForWSDLDiffs(String jarname) {
    if (webServiceJarsChecked == null) {
      webServiceJarsChecked = new HashMap<String, String>();
    }
    webServiceJarsChecked.put(jarname, jarname);
  }

  /**
   * Open the specified lisa document and return the test case document for it.
   *
   * @param pathToDoc the path to the lisa document
   * @return the test case document
   * @throws IOException  on an IO error
   * @throws SAXException on a parse error
   */
  public static TestCaseDocument openTestCaseDoc(String pathToDoc) throws IOException, SAXException {
    try {
      TestCaseDocument doc = new TestCaseDocument(pathToDoc, ".tst");
      makeTestCaseConversionsForVersion5(doc);
      return doc;
    } catch (SAXException e) {
      cat.error("Unable to open XML file: " + pathToDoc + ". error: " + e.getMessage());
      throw e;
    }
  }

  public static TestCaseDocument openTestCaseDoc(String pathToDoc, TestCaseTypeData.Type tcType) throws IOException, SAXException {
    try {
      TestCaseDocument doc = new TestCaseDocument(pathToDoc, TestCaseTypeData.getTestCaseTypeData(tcType).getTestCaseFileExtension());
      makeTestCaseConversionsForVersion5(doc);
      return doc;
    } catch (SAXException e) {
      cat.error("Unable to open XML file: " + pathToDoc + ". error: " + e.getMessage());
      throw e;
    }
  }

  /**
   * @param is      open lisa document
   * @param pathToDoc path to the lisa document
   * @return the test case document
   * @throws IOException  on an IO error
   * @throws SAXException on a parse error
   */
  public static TestCaseDocument openTestCaseDoc(InputStream is, String pathToDoc) throws IOException, SAXException {
    try {
      Document doc = XMLUtils.openXMLDoc(is, false);
      TestCaseDocument tcd = new TestCaseDocument(doc, pathToDoc, ".tst"); //$NON-NLS-1$
      makeTestCaseConversionsForVersion5(tcd);
      return tcd;
    } catch (SAXException e) {
      cat.error("Unable to open test case file: " + pathToDoc + ". error: " + e.getMessage());
      throw e;

    }
  }

  /**
   * Takes a string representation of an XML document and returns a document representation of it.
   * Sets the name of the document as listed.
   *
   * @param xml       the string to use to build the XML document
   * @param pathToDoc the name of the document
   * @return the test case document
   * @throws IOException  on an IO error
   * @throws SAXException on a parse error
   */
  public static TestCaseDocument openTestCaseDocFromStringBuffer(String xml, String pathToDoc) throws IOException, SAXException {
    try {
      Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
      TestCaseDocument tcd = new TestCaseDocument(doc, pathToDoc, ".tst"); //$NON-NLS-1$
      makeTestCaseConversionsForVersion5(tcd);
      return tcd;
    } catch (SAXException e) {
      cat.error("Unable to open XML file: " + pathToDoc + ". error: " + e.getMessage());
      throw e;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(1024);
    sb.append(ModuleCore.resources.get("autogen.test.TestCase.str.19"));
    sb.append(name);
    return sb.toString();
  }

  /**
   * Serialization writes a SerialBox in place of this object.
   */
  private Object writeReplace() {
    return new SerialBox(this);
  }

  public void setConversionMessage(String conversionMessage) {
    this.conversionMessage = conversionMessage;
  }

  /**
   * @return the conversionMessage
   */
  public String getConversionMessage() {
    return conversionMessage;
  }

  public Configuration getDefaultConfig() {
    if (getProjectRoot() == null) {
      // Outside a project, the first configuration is the default, so configs must not be empty.
      return configs.get(0);
    } else {
      for (Configuration config : configs) {
        if (config.isProjectDefault()) {
          return config;
        }
      }

      // project default doesn't exist, make it
      Configuration config = Configuration.loadConfig(getProjectRoot(), ProjectManager.addDefaultConfigToProject(getProjectRoot()).getPath(), getLaunchState());
      configs.add(config);
      return config;
    }
  }

  public void setDeletedProps(Set<String> deleted) {
    deletedProps = deleted;
  }

  public Set<String> getDeletedProps() {
    return deletedProps;
  }

  public void setTransactionLicensingManager(TransactionLicensingManager transactionLicensingManager) {
    this.transactionLicensingManager = transactionLicensingManager;
  }

  public IPSpoofingInfo getIPSpoofingInfo() {
    return ipSpoofingInfo;
  }

  public void setIPSpoofingInfo(IPSpoofingInfo ipSpoofingInfo) {
    this.ipSpoofingInfo = ipSpoofingInfo;
  }

  public void setUIDs() {
    // only add uid's to step types that do not have one
    Map<String, TestNode> testNodes = getNodes();
    for (Map.Entry<String, TestNode> entry : testNodes.entrySet()) {
      TestNode node = entry.getValue();
      // Existing UIDs are kept; only steps with none get new ones.
      if (node.getUid() == null) {
        node.setUid(GUID.newGUID());
      }
    }
  }
}
