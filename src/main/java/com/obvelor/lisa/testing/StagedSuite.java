package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.TestRunner;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.SuiteCoordinatorClient;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.GUID;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.graph.CycleDetector;
import com.obvelor.util.graph.DirectedGraph;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Staged Suite runs the regressions of a suite.  It uses the regular
 * regression runner to stage the regressions, and runs them one after
 * another or, for the "concurrent" run type, in parallel.
 * <p>
 * From the command line, <code>main</code> will run the tests and exit
 * this VM with the number of failures.
 */
public class StagedSuite extends BaseCoordinator implements SuiteCoordinator, TestEventListener, MonitoredObject {
  @NonNls public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  // millis to stagger the execution start for each test
  private static final int PARALLEL_THREAD_STAGGER_START_DELAY_MS = StrUtil.safeIntValue(System.getProperty("lisa.parallel.thread.delay.ms"), 500);
  // a logger
  protected static Log cat = LogFactory.getLog(StagedSuite.class.getName());
  // sink for the suite events
  private GenericEventSink sink = new GenericEventSink();
  // the configuration file
  private String configFile = null;
  // run type, "serial" or "concurrent"
  private String runType = "serial";
  // preview only
  private boolean preview = false;
  // the main test suite
  private TestSuite tSuite = new TestSuite();
  // in junit mode only active tests are added to the suite
  private boolean jUnitMode;
  
  /**
   * This will be the MAR info if we are running as a MAR
   */
  private ModelArchiveInfo marInfo;
  // failures
  private List<RegressionRunner> failedTests = new LinkedList<>();
  // aborted tests
  private List<RegressionRunner> abortedTests = new LinkedList<>();
  // nested mars
  private Map<String, ModelArchive> nestedMARs = new LinkedHashMap<>();
  // record the original suite that is running
  private String primarySuitePath;
  // the main suite info
  private SuiteInfo si;
  // startup/teardown tests
  private String startupTest, teardownTest;
  // the stats
  private StatKeeper sk = null;
  // stats
  transient private int testsStaged, testsNotStaged;
  private volatile int completedTests, testsNotActive;
  // synchronized since the running tests can be read while tests end
  private List<RegressionRunner> runningTests = Collections.synchronizedList(new LinkedList<RegressionRunner>());
  // create a history of the Suite's execution
  private volatile SuiteExecHistory seh;
  // to avoid warning
  private static final long serialVersionUID = 6677732927770587830L;
  //SSO
  private String user;
  private String password;
//  Used to run test case myself.
  private boolean runLocally = false;
  
//Used to run with the coordinator of whatever.
  private boolean useWhateverCoordinator = false;
  // set when configured for load testing
  private boolean isLoadTesting;

  /* (non-Javadoc)
 * @see com.obvelor.lisa.coordinator.SuiteCoordinator#getClient()
 */
  @Override
public SuiteCoordinatorClient getClient() {
      // With no coordinator server the client gets a null service name.
      return new SuiteCoordinatorClient(cs==null?null:cs.getServiceName(), uniqueId);
  }
  
  /* (non-Javadoc)
 * @see com.obvelor.lisa.coordinator.SuiteCoordinator#getLocator()
 */
  @Override
public String getLocator() {
    return null;
  }
  
  // an event in the life of a test in this suite
  public static class SuiteEvent extends EventObject {
    private int ev;
    private Date timestamp;
    
    /**
     * Create a "suite level" test runner event
     */
    public SuiteEvent(RegressionRunner rr, int ev) {
      super(rr);
      this.ev = ev;
      timestamp = new Date(System.currentTimeMillis());
    }
    
    public SuiteEvent(StagedSuite ss, int ev) {
      super(ss);
      this.ev = ev;
      timestamp = new Date(System.currentTimeMillis());
    }
    
    
    /**
     * What is the event, see {@link com.obvelor.lisa.test.TestEvent}
     */
    public int getEvent() {
      return ev;
    }
    
    /**
     * When did this event happen
     */
    public Date getTimestamp() {
      return timestamp;
    }
  }
  
  /**
   * Default constructor
   */
  public StagedSuite() throws RemoteException {
    super(null, "suite");
    init();
  }
  
  /**
   * Create a suite with the given coordinator server and name
   */
  public StagedSuite(CoordinatorServerClient cs, String name) throws RemoteException {
    super(cs, name);
    init();
  }
  
  private void init() {
    sk = new StatKeeper();
    tem.addListener(sk, StatKeeper.useSuiteFilter());
  }
  
  /**
   * Return the object that keeps stats on this suite
   */
  public StatKeeper refreshStatKeeper() {
    return sk;
  }
  
  /**
   * Not implemented; always throws a RemoteException.
   * @see com.obvelor.lisa.coordinator.Coordinator#getFinalStats(String)
   */
  public StatKeeper getFinalStats(String uid) throws RemoteException {
    // This always throws and never returns stats.
    cat.warn("Not Implemented", new javax.help.UnsupportedOperationException());
    throw new RemoteException(ModuleCore.resources.get("autogen.testing.StagedSuite.str.0"));
  }
  
  /**
   * Allows you to get an event sink that gets *some* events from
   * the running suite.
   */
  public GenericEventSink getEventSink() {
    return sink;
  }
  
  /**
   * Get all of the RegressionRunner's that failed.  Probably 0 if not over yet.
   */
  public List<RegressionRunner> getFailedTests() {
    return failedTests;
  }
  
  /**
   * Get all of the RegressionRunner's that aborted.  Probably 0 if not over yet.
   */
  public List<RegressionRunner> getAbortedTests() {
    return abortedTests;
  }
  
  @Override
public void startTest() throws RemoteException, TestRunException {
    runNative();
  }
  
  /**
   * @see com.obvelor.lisa.coordinator.Coordinator#getEstimatedEndTime()
   */
  @Override
public long getEstimatedEndTime() throws RemoteException {
    return -1;
  }
  
  /**
   * The kill switch -> tell all of the regressions to end.
   * @see com.obvelor.lisa.coordinator.Coordinator#endTest(boolean)
   */
  @Override
public void endTest(boolean immediately) throws RemoteException {
    // 3: already stopped
    if(getStatus()==Coordinator.STATUS_ENDED) return;
    stopRunningNative();
  }
  
  /**
   * @see com.obvelor.lisa.coordinator.Coordinator#setRunName(String)
   */
  @Override
public void setRunName(String runName) throws RemoteException {
    this.runName = runName;
  }
  
  /**
   * @see com.obvelor.lisa.coordinator.Coordinator#getRunName()
   */
  @Override
public String getRunName() throws RemoteException {
    return _getRunName();
  }
  private String _getRunName() {
    if(runName!=null) return runName;
    // The name is cached on first use, taken from the suite info or from a default when none is
    // loaded yet.
    if(si==null) runName = ModuleCore.resources.get("autogen.testing.StagedSuite.str.1");
    else runName = si.getName();
    return runName;
  }
  
  /**
   * @see com.obvelor.lisa.coordinator.Coordinator#getRunInfo()
   */
  @Override
public com.obvelor.lisa.coordinator.RunInfo getRunInfo() throws RemoteException {
    if(ri!=null) return ri;
    // The run info is cached after the first lookup. It stays null until suite info exists.
    if(si!=null) ri = si.getRunInfo();
    return ri;
  }
  
  /**
   * Pass the event filter on to the running tests
   */
  protected void updateDependentFilters() throws RemoteException {
    // The lock stops runners from being added or removed while the filter is pushed to them.
    synchronized(runningTests) {
      for(RegressionRunner rr : runningTests) {
        rr.updateEventListener(getEventFilter());
      }
    }
  }
  
  /**
   * Destructor to clean up the remote test -> delete tmp files as applicable
   */
  public void destroy() throws RemoteException {
    // delete any nested mars
    for(Map.Entry<String, ModelArchive> entry : nestedMARs.entrySet()) {
      // Each nested archive is removed using the same GUID it was extracted under in
      // queueMARExecution.
      String guid = entry.getKey();
      ModelArchive archive = entry.getValue();
      archive.removeFromTmp(guid);
    }
    nestedMARs.clear();
    
    // common call
    destroyCommon();
    
    // clear up any archives
    doArchiveCleanup();
  }
  
  
  /**
   * Should we run JUnit Style.
   */
  public boolean isJUnitMode() {
    return jUnitMode;
  }
  
  /**
   * Set JUnit mode on or not.  JUnit mode will only add active regressions to the suite.
   */
  public void setJUnitMode(boolean on) {
    jUnitMode = on;
  }

  public String getConfigFile() {
    return configFile;
  }

  public void setConfigFile(String configFile) {
    this.configFile = configFile;
  }
  

  public String getRunType() {
    return runType;
  }

  public void setRunType(String runType) {
    this.runType = runType;
  }

  public boolean isPreview() {
    return preview;
  }

  public void setPreview(boolean preview) {
    this.preview = preview;
  }

  public TestSuite getSuite() {
    if(cat.isDebugEnabled()) cat.debug("Going to run " + tSuite.countTestCases() + " tests.");
    return tSuite;
  }
  
  public SuiteInfo getSuiteInfo() {
    return si;
  }
  
  /**
   * Set a model archive to run along with its configuration and whatever
   * @param mar          the MAR to use
   * @throws Exception
   */  
  public void setModelArchive(ModelArchive mar) throws Exception {
    // create the fixture to run
    setModelArchive(mar, ModelArchiveInfoType.SUITE, null);
  }
  
  /**
   * Set a model archive to run along with its configuration and whatever
   * @param mar          the MAR to use
   * @throws Exception
   */  
  public void setMonitorArchive(ModelArchive mar) throws Exception {
    // create the fixture to run
    setModelArchive(mar, ModelArchiveInfoType.SUITE_MONITOR, null);
  }
  
  private void setModelArchive(ModelArchive mar, ModelArchiveInfoType type, String marName) throws Exception {
    marInfo = mar.getMARInfo();
    // The archive's type must equal the requested type, otherwise this throws before anything is
    // staged.
    if(marInfo.getType() != type) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.testing.StagedSuite.str.2", new String[]{type.toString().toLowerCase()}));
    }
    else if (marInfo.getType() ==  ModelArchiveInfoType.TEST || marInfo.getType() ==  ModelArchiveInfoType.TEST_MONITOR ) {
        String csName = marInfo.getDeploymentParameter("CoordinatorServerName");
        cat.debug("Adding " + marName + " " + csName + " " + marInfo.getType().toString());
        // add the test MAR to the suite
        addTestToSuite(new RegressionRunner(this, marName , csName, null, null));
    }
    else {
      // start by setting up the staging documents
      stageModelArchive(mar);
      // to scope
      String projectRoot = ModelArchive.asProjectRoot(getUniqueId(), marInfo.getProjectRoot());
      // get the suite doc
      String suiteDoc = ModelArchiveUtils.asFileName(projectRoot, marInfo.getDeploymentParameter("PrimaryAsset"));
      // any config?
      String cfg = marInfo.getDeploymentParameter("Configuration");
      if(cfg!=null) setConfigFile( ModelArchiveUtils.asFileName(projectRoot, cfg));
      // finally, run the regressions
      addRegressions(suiteDoc);
    }
  }
  
  public ModelArchiveInfo getMARInfo() {
    return marInfo;
  }

  String queueMARExecution(ModelArchive archive) throws Exception {
    String guid = GUID.newGUID();
    nestedMARs.put(guid, archive);
    // The GUID key lets destroy() remove each extracted copy from the temporary area.
    return archive.extractToTmp(guid);
  }
  
  /**
   * Add regressions from a suite (.ste) file.  Use this method to build the 
   * regression runners.
   */
  public void addRegressions(String suiteDoc)  throws Exception {
    try {
      
      List<RegressionRunner> l = new ArrayList<RegressionRunner>(128);
      // a relative path on the file system is made absolute
      StreamHelp.Info info = StreamHelp.fileOpenerWithInfo(suiteDoc);
      // 1: the file system
      if(info.getType()==StreamHelp.TYPE_FILE  &&  StreamHelp.isRelativeOnFileSystem(suiteDoc)) {
        // A leading "./" is stripped before the path is made absolute, so the stored path does not
        // depend on the current directory.
        File f = new File(StreamHelp.stripStartingDotSlash(suiteDoc));
        suiteDoc = f.getAbsolutePath();
      }
      StreamHelp.close(info.getStream());
      // Only the first suite document added is recorded as the primary path. Later calls still
      // replace si.
      if(primarySuitePath==null) primarySuitePath = suiteDoc;
      
      // the master suite info
      si = new SuiteInfo(new LisaDocument(suiteDoc, ".ste"));
      // Set the default runType
      setRunType(si.getRunType());
      // set the main suite stuff
      si.setSuiteDocPath(suiteDoc);
      si.setDefaultBasePathFrom(suiteDoc);
      
      // parse out the startup and teardown tests
      startupTest = fullyQualify(si.getSetupTest(), startupTest);
      teardownTest = fullyQualify(si.getTeardownTest(), teardownTest);
      
      DirectedGraph<SuiteInfo> visited = new DirectedGraph<SuiteInfo>();
      visited.addVertex(si);
      
      addRegressions(l, si, getConfigFile(), visited);
      String sep = System.getProperty("file.separator");
      String projRoot = si.getProjectRoot() + sep;
      // Setup and teardown use fixed documents under the project. For example, a root of "/p"
      // gives "/p/StagingDocs/Run1User1Cycle.stg".
      String stagingDocForSetupTearDown = "" + projRoot + "StagingDocs" + sep + "Run1User1Cycle.stg";
      String auditDocForSetupTearDown = "" + projRoot + "AuditDocs" + sep + "DefaultAudit.aud";

      // note the setup/teardown is for junit ONLY!
      if (this.isJUnitMode() && ! StrUtil.isEmpty(si.getSetupTest()) )
      {
          // setup must be done before all other tests
          addSingleRegression(stagingDocForSetupTearDown, getTestCaseFromTestAsset(startupTest), si.getDefCS(), auditDocForSetupTearDown);
      }

      // and now, finally, add all of the regressions to the run queue
      for(RegressionRunner rr : l) {
        addTestToSuite(rr);
      }
      
      if(this.isJUnitMode() && ! StrUtil.isEmpty(si.getTeardownTest()))
      {
          // teardown must be done after all other tests
          addSingleRegression(stagingDocForSetupTearDown, getTestCaseFromTestAsset(teardownTest), si.getDefCS(), auditDocForSetupTearDown);
      }
    }
    catch(TestDefException ted) {
      cat.warn(ted.getMessage(),ted);
      throw ted;
    }
    catch(Exception ex) {
      String msg = ModuleLegacy.resources.get("testing.rr.badread");
      cat.warn(msg, ex);
      throw ex;
    }
  }

  private String getTestCaseFromTestAsset ( String testAsset )
  {
      File testFile = new File( testAsset );
      File project = new File( ProjectManager.getProjectRoot( testAsset ) );
      boolean isMari = ProjectManager.isValidProjectMARIFile( testFile, project );
      boolean isMar = ProjectManager.isValidProjectMARFile( testFile, project );

      if ( isMari ) {
          testFile = ModelArchiveUtils.asFile( project, ModelArchiveInfo.getPrimaryAsset( testFile.getPath() ) );
      }
      else if ( isMar ) {
          ModelArchive mar = new ModelArchive( testFile );
          testFile = ModelArchiveUtils.asFile( project, mar.getMARInfo().getPrimaryAsset() );
      }

      return testFile.getPath();
  }
  
  private void addTestToSuite(RegressionRunner rr) {
    // in junit mode only active tests are added
    if(!jUnitMode ||
        rr.isActive()) {
      tSuite.addTest(rr);
    }
  }
  
  private String fullyQualify(String testPath, String defaultPath) {
    if(StrUtil.isEmpty(testPath)) return defaultPath;
    testPath = TestExec.parseInState(testPath, si.getLaunchState());
    return SuiteEntry.applyBasePath(si.getBasePath(), testPath);
  }
  
  /**
   * Add all of the regressions for this subsuite.
   */
  void addRegressions(List<RegressionRunner> l, String subSuiteDoc, String configFile, SuiteInfo parent, DirectedGraph<SuiteInfo> visited)   throws TestDefException, Exception {
    try {
      SuiteInfo si = new SuiteInfo(new LisaDocument(subSuiteDoc, ".ste"));
      si.setSuiteDocPath(subSuiteDoc);
      si.setDefaultBasePathFrom(subSuiteDoc);
      
      visited.addVertex(si);
      visited.addEdge(parent, si);
      
      addRegressions(l, si, configFile, visited);
    }
    catch(TestDefException tde) {
      throw tde;
    }
    catch(Exception ex) {
      String msg = ModuleLegacy.resources.get("testing.rr.badread");
      cat.warn(msg, ex);
      throw ex;
    }
  }
  
  /**
   * Add all of the regressions for this suite.
   */
  private void addRegressions(List<RegressionRunner> l, SuiteInfo si, String configFile, DirectedGraph<SuiteInfo> visited)   throws TestDefException, Exception {
    // now build up this list
    List<RegressionRunner> thisList = new ArrayList<RegressionRunner>();
    // check for circular dependency in visited
    CycleDetector<SuiteInfo> checker = new CycleDetector<SuiteInfo>(visited);
    // The graph holds every suite reached so far, with an edge from each parent to each subsuite.
    // A suite that includes itself, directly or through others, is rejected here before any
    // runners are built. Without this check the nested expansion would recurse.
    if (checker.hasCycles()) {
        checker.logError(cat, SuiteInfoToStringConverter.buildSuiteInfoConverter());
        throw new TestDefException(ModuleCore.resources.get("error.circularDependency"), new Exception(ModuleCore.resources.get("error.circularDependency")));
    }
    // This may recurse into addRegressions for subsuites, passing the same visited graph, so
    // cycles across levels are detected.
    si.makeRegressionRunners(thisList, this, configFile, visited);
    // do we need to strip
    if(!si.isAllowDuplicates()) {
      // Duplicates are decided by test case name, and the first runner for each name wins. Order
      // is kept. For example, runners for A, B, A, C become A, B, C.
      List<String> temp = new ArrayList<String>(thisList.size());
      List<RegressionRunner> realList = new ArrayList<RegressionRunner>(thisList.size());
      for(RegressionRunner rr : thisList) {
        String tc = rr.getTestCase();
        if(temp.contains(tc)) continue;
        realList.add(rr);
        temp.add(tc);
      }
      thisList.clear();
      thisList.addAll(realList);
    }
    // all done
    l.addAll(thisList);
    
  }
  /**
   * Add a single regression to the list from a staging doc, test case and audit doc.
   */
  public void addSingleRegression(String stagingDoc, String testCase, String coordServer, String auditDoc) {
      cat.debug("Adding " + stagingDoc + " " + testCase + " " + coordServer + " " + auditDoc);
    addTestToSuite(new RegressionRunner(this, stagingDoc , testCase, null, coordServer, auditDoc, null, true));
  }
  
  
  /**
   * Add a single regression to the list from a test case file.
   */
  public void addSingleRegression(String testCaseFilename) throws TestDefException {
    SuiteEntry se = SuiteInfo.parseRegressionFromString("testCase="+testCaseFilename);
    List<RegressionRunner> l = new ArrayList<RegressionRunner>();
    // With no suite loaded, an empty SuiteInfo supplies the defaults.
    se.addRegressionRunners(l, this, si==null?new SuiteInfo():si, getConfigFile(), sink, new DirectedGraph<SuiteInfo>());
    for(int i=0;i<l.size();i++) {
        addTestToSuite(l.get(i));
    }
  }
  
  
  /**
   * Adding tests to a suite by adding the Marinfo object.  Include tests for mari 
   * staging.  
   * @param marInfoFileName - the MAR info file
   */
  public void addTestByMARInfo(String marInfoFileName) throws TestDefException{
    
    List<RegressionRunner> l = new ArrayList<>();
     
    SuiteEntry se = new SuiteEntry();
    
    
    se.setType("mari");
    se.setSpec(marInfoFileName);
    
    
    se.addRegressionRunners(l, this, si==null?new SuiteInfo():si, getConfigFile(), sink, new DirectedGraph<SuiteInfo>());
    
    for(RegressionRunner rr: l){
      addTestToSuite(rr);
    }
    
    
  }

  /**
   * Returns a list of all the registered tests
   */
  public List<Test> getAllTests() {
    List<Test> all = new ArrayList<Test>();
    // This always returns a new list, so callers can iterate over it while tests are added to the
    // suite.
    if(tSuite==null) return all;
    Enumeration<Test> e = tSuite.tests();
    while(e.hasMoreElements()) {
      Test o = e.nextElement();
      all.add(o);
    }
    return all;
  }
  
  @Override
  public void configureForLoadTest() throws RemoteException {
      super.configureForLoadTest();
      cat.info( "Staged Suite configured for load testing" );
      isLoadTesting = true;
  }

//  This method will run the staged suite tests.
  public void runNative() {
      notifySuiteStarted();
      
      // handle startup test, bail if it dies
      boolean passed = runSetupTeardownTest( startupTest, ModuleCore.resources.get( "autogen.testing.StagedSuite.str.5" ), true );
      if ( !passed ) {
          // The first registered test is reused to carry the failure. It is renamed and reported
          // as failed, so the suite must hold at least one test when setup fails.
          RegressionRunner rr = (RegressionRunner)tSuite.testAt( 0 );
          String newName = ModuleCore.resources.get( "autogen.testing.StagedSuite.str.6", new String[] { startupTest } );
          rr.setName( newName );
          rr.setTestCase( newName );
          notifyTestFailed( rr );
          failedTests.add( rr );
          cat.info( "Startup test FAILED" );
          return;
      }
      else {
          cat.info( "Ran startup test and it passed" );
      }
      
      List<Test> all = getAllTests();
      completedTests = 0;
      testsNotActive = 0;

      cat.info ("Executing " + all.size() + " tests");
      
      // 3: stopped
      for ( Iterator<Test> i = all.iterator();
            i.hasNext() && getStatus() != Coordinator.STATUS_ENDED;
            /* Increment manually at the bottom */
          ) {
          final RegressionRunner rr = (RegressionRunner)i.next();

          if ( !rr.isActive() ) {
              notifyTestNotActive( rr );
          }
          else {
              if ( getRunType().equals( "concurrent" ) ) {
                  cat.info( "Starting test in new thread: " + rr );
                  Thread t = new Thread( new Runnable() { @Override
                      public void run() { rr.runTest(); } } );
                  // Test threads are daemons, so they do not keep the VM alive after main exits.
                  t.setDaemon( true );
                  t.setName( ModuleCore.resources.get("autogen.testing.StagedSuite.str.7", new String[] {rr.getName()}) );
                  try {
                      // Thread starts are staggered by the configured delay, 500 ms by default.
                      // With 4 active tests, the last one starts about 2 s after the first.
                      Thread.currentThread();
                      Thread.sleep( PARALLEL_THREAD_STAGGER_START_DELAY_MS );
                  } catch ( InterruptedException e ) {
                      cat.warn( e, e );
                  }
                  t.start();
              }
              else {
                  cat.info( "Starting test " + rr.getName() );
                  // Serial tests get the load-test configuration. Concurrent tests are started
                  // without it.
                  if (isLoadTesting) {
                      rr.configureForLoadTest();
                  }
                  rr.runTest();
              }
          }
      }
      
      // In concurrent mode the loop above only starts threads, so this poll is what holds teardown
      // back until every test has ended or the suite has stopped.
      while ( stillRunning() ) {
          try {
              Thread.sleep( 500 );
          } catch ( InterruptedException e ) {
              e.printStackTrace();
          }
      }
      
      // handle teardown, bail if it dies
      passed = runSetupTeardownTest( teardownTest, ModuleCore.resources.get( "autogen.testing.StagedSuite.str.8" ), false );
      if ( !passed ) {
          // Teardown failure is reported the same way, by renaming the first registered test. That
          // test may already have run and reported its own result.
          RegressionRunner rr = (RegressionRunner)tSuite.testAt( 0 );
          String newName = ModuleCore.resources.get( "autogen.testing.StagedSuite.str.9", new String[] { teardownTest } );
          rr.setName( newName );
          rr.setTestCase( newName );
          notifyTestFailed( rr );
          failedTests.add( rr );
          cat.info( "Teardown test FAILED" );
      }
      
      try {
          notifySuiteFinished();
      } catch ( RemoteException e ) {
          throw new RuntimeException( e );
      }
  }

  private boolean stillRunning() {
      // 2: running
      if ( getStatus() != Coordinator.STATUS_RUNNING )
          return false;
      // Inactive tests never complete, so they are counted beside completed ones. Both counters
      // count only active or inactive tests, so together they reach getTestCount() exactly once
      // every listed test has been handled.
      return completedTests + testsNotActive != getTestCount();
  }
  
  private boolean runSetupTeardownTest(String testAsset, String onFailedMsg, boolean setup) {
    String output = null;
    try {
      // A missing setup or teardown counts as passed, so the suite simply continues.
      if(StrUtil.isEmpty(testAsset)) {
        cat.debug("Either setup or teardown was not provided so we'll pass");
        return true; // all good
      }
      
      String name = getTestCaseFromTestAsset( testAsset );
      int p = name.lastIndexOf('.');
      // The extension and the directory are stripped to get a short name for messages.
      if(p>=0) name = name.substring(0, p);
      
      int p1 = name.lastIndexOf('/');
      int p2 = name.lastIndexOf(File.separator);
      if(p1>=0 || p2>=0) {
        // Keep whichever separator comes last, since the path may mix '/' and the platform
        // separator. The separator itself is kept, so "proj/Tests/login.tst" becomes
        // "proj/Tests/login" and then "/login".
        p = (p1<0) ? p2 : ((p2<0) ? p1 : Math.max(p1,p2));
        name = name.substring(p);
      }
      
      // Informational event with the startup test result
      String msg = ModuleCore.resources.get("autogen.testing.StagedSuite.str.12", new String[]{name, 
          (setup ? ModuleCore.resources.get("autogen.testing.StagedSuite.str.10") : ModuleCore.resources.get("autogen.testing.StagedSuite.str.11"))});
          cat.info(msg);
      // make a new test event to send up (35: setup/teardown)
      TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_SETUPTEARDOWN, null);
      te.setLongDesc(msg);
      tem.pushEvent(te);

      RunInfo riNoReporting = RunInfo.makeRunInfoForSetupTearDown();
      // The setup or teardown run uses no think time and no sampling.
      riNoReporting.setThinking(0);
      riNoReporting.setSampleRate(0);
      
      String csName = (cs==null) ? null : cs.getName();
      
      ModelArchive mar = null;
      
      // do we have a mar
      Project project = Project.loadProject(new File(ProjectManager.getProjectRoot(testAsset)));
      boolean isMari = ProjectManager.isValidProjectMARIFile(testAsset, project);
      boolean isMar = ProjectManager.isValidProjectMARFile(testAsset, project);
      if (isMar) {
          mar = new ModelArchive (new File (testAsset));
      }
      else { // we do not have a mar
		  // This local variable shadows the field. The suite's own MAR info is not changed here.
		  ModelArchiveInfo marInfo = null;
		  if(isMari) {
		    marInfo = ModelArchiveInfo.load(new File(testAsset));
		  }
		  else {
		    // A plain test file is wrapped in a built MAR info, using the suite config and the
		    // no-reporting run document.
		    marInfo = TestMariBuilder.newBuilder().testCase(testAsset).configFile(getConfigFile()).stagingDoc(riNoReporting.asRunDocument(), project.getName()).build();
		  }
		  // A deployment coordinator name is set only when this suite has a coordinator server.
		  if(!StrUtil.isEmpty(csName)) marInfo.setDeploymentParameter("CoordinatorServerName", csName);
		  mar = new ModelArchive(project, marInfo);
      }
      
      // the report generators only get the GET events
      for(ReportGenerator rg : riNoReporting.getReportGenerators()) {
        // Report generators for the setup or teardown run receive only GET events.
        rg.setFilter(TestEvent.makeFilterGetOnly(TestEvent.noFilter));
      }
      Coordinator c = TestRunner.stageTest(this, mar, project);
      
      // temp file for the test output
      File f = File.createTempFile(ModuleCore.resources.get("autogen.testing.StagedSuite.str.13"), "tmp");
      // The output file is removed when the VM exits.
      f.deleteOnExit();
      FileOutputStream fos = new FileOutputStream(f);
      PrintStream ps = new PrintStream(fos);
      
      TestAuditor ta = new TestAuditor(c, "com.obvelor.lisa.files.DefaultAudit.aud");
      
      int exit = TestRunner.runThisTest(c, 1, ps);
      
      ta.performPostAudit();
      ps.close();
      
      try {
        SuiteExecHistory history = getSuiteExecHistory();
        if(setup) history.setStartupTest(c.getRunName());
        else history.setTeardownTest(c.getRunName()); 
      }
      catch (java.rmi.RemoteException re) {
        cat.info("Problem tracking with SuiteExecHistory: " + re.getMessage(), re);
      }
      
      
      try {
        // 0: done
        if(exit==0 && !ta.failed()) {
          te = testEventFactory(TestEvent.EVENT_SUITE_SETUPTEARDOWN, null);
          te.setLongDesc(ModuleCore.resources.get("autogen.testing.StagedSuite.str.14", new String[]{name})); 
          tem.pushEvent(te);
          return true;
        }
      }
      finally {
        // The auditor is detached in every case, including the early return on success.
        ta.detach();
      }
      
      // An audit failure reports the failed term. Otherwise the message is built from the term and
      // the saved events.
      if(ta.failed()) {
        output = ta.getFailedTerm().toString();
      }
      else {
        output = TestAuditor.makeFailedTermMsg(name, ta.getFailedTerm(), ta.getSavedEvents());
      }
    }
    catch(LisaException le) {
      output = ModuleCore.resources.get("autogen.testing.StagedSuite.str.15", new String[]{_getRunName(), le.getMessage()});
    }
    catch(IOException ioe) {
      output = ModuleCore.resources.get("autogen.testing.StagedSuite.str.15", new String[]{_getRunName(), ioe.getMessage()});
    }
    
    
    try {
      getSuiteExecHistory().setSuiteSkippedMsg(output);
    }
    catch (RemoteException re) {
      cat.info("Problem tracking with SuiteExecHistory: " + re.getMessage(), re);
    }
    
    // make a new test event to send up (34: suite skipped)
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_SKIPPED, null);
    te.setLongDesc(output);
    tem.pushEvent(te);
    
    // lets log this, and end!!!!
    cat.info(onFailedMsg);
    cat.info(output);
    
    // A failed setup or teardown ends the whole suite.
    try {
      endTest(true);
    }
    catch (RemoteException e) {
      cat.debug("Can't even stop ourselves: "+e.getMessage(), e); //$NON-NLS-1$
    }
    return false;
  }
  
  /**
   * Create a history of the Suite's execution
   * @exclude doc
   */
  public synchronized SuiteExecHistory getSuiteExecHistory() throws RemoteException {
    // The history is created lazily, once, under the object lock. It is then kept in sync by a
    // listener on this suite's own events.
    if(seh==null) {
      try {
        seh = new SuiteExecHistory(this);
        // we need to listen for events from THIS puppy
        tem.addListener(new TestEventListener() {
          public void testEvent(TestEvent e) throws Exception {
            seh.notifyEventFired(e);
          };
        }, SuiteExecHistory.getEventFilter());
      }
      catch (RemoteException e) {
        // ignored
      }
    }
    return seh;
  }
  
  // get the "main" suite path
  public String getPath() {
    return primarySuitePath;
  }
  
  public void stopRunningNative() throws RemoteException {
    // finish the suite, this will add to the timing events
    notifySuiteFinished();
    
    // The lock is taken on the synchronized list itself so that iteration cannot interleave with
    // add or remove calls from ending tests.
    synchronized(runningTests) {
      // Runners can be added from other threads between passes, so the outer loop repeats until
      // the list is empty. Each pass asks every running coordinator to end and removes the runner
      // through the iterator, so no ConcurrentModificationException is thrown.
      while(runningTests.size()>0) {
        for(Iterator<RegressionRunner> i=runningTests.iterator();i.hasNext();) {
          RegressionRunner rr = i.next();
          Coordinator c = rr.getRunningCoordinator();
          if(c!=null) c.endTest(false);
          // remove through the iterator
          i.remove();
        }
      }
    }
  }
  
  public void notifySuiteStarted() {
    onSuiteStart();
    // 29: suite start
    SuiteEvent se = new SuiteEvent(this, TestEvent.EVENT_SUITE_STARTING);
    sink.pushEvent(se);
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_STARTING, null);
    tem.pushEvent(te);
  }
  
  public void notifySuiteFinished() throws RemoteException {
    // notify seh that we are done
    getSuiteExecHistory().setDone(true);
    // add to the live list of events to see the change (54: history)
    TestEvent ee = new HistoryEvent(getUniqueId(), 54, getSuiteExecHistory());
    tem.pushEvent(ee);
    
    // 33: suite end
    SuiteEvent se = new SuiteEvent(this, TestEvent.EVENT_SUITE_FINISHED);
    sink.pushEvent(se);
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_FINISHED, null);
    tem.pushEvent(te);
    endTestCommon(false, System.currentTimeMillis());
    onSuiteEnd();
  }
  
  public void notifyTestNotActive(RegressionRunner rr) {
    // Each notification sends a pair of events, both to the suite sink and to the test event
    // manager.
    testsNotActive++;
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_TEST_NOT_ACTIVE);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_TEST_NOT_ACTIVE, rr);
    tem.pushEvent(te);
    
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_TEST_NOT_ACTIVE_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_TEST_NOT_ACTIVE_AND_COMPLETE, rr);
    tem.pushEvent(te2);
  }
  
  public void notifyTestStaged(RegressionRunner rr) {
    testsStaged++;
    // Runners join the running list at staging. They leave it in notifyTestEndCommon or when the
    // suite is stopped.
    runningTests.add(rr);
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTSTAGED);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_TESTSTAGED, rr);
    tem.pushEvent(te);
    
    // join staged and prepped
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTSTAGED_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_SUITE_TESTSTAGED_AND_COMPLETE, rr);
    tem.pushEvent(te2);

    // notify interested parties
    this.onTestStart(rr.getRunningCoordinator());
  }
  
  
  public void notifyTestNotStaged(RegressionRunner rr) {
    testsNotStaged++;
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTNOTSTAGED);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_TESTNOTSTAGED, rr);
    tem.pushEvent(te);
    
    // staging failed
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_SUITE_TESTNOTSTAGED_AND_COMPLETE, rr);
    tem.pushEvent(te2);
  }
  public void notifyTestFailed(RegressionRunner rr) {
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTFAILED);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_TESTFAILED, rr);
    tem.pushEvent(te);
    
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTFAILED_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_SUITE_TESTFAILED_AND_COMPLETE, rr);
    tem.pushEvent(te2);
    
    notifyTestEndCommon(rr);
  }
  public void notifyTestAborted(RegressionRunner rr) {
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTABORTED);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_TESTABORTED, rr);
    tem.pushEvent(te);
    
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTABORTED_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_SUITE_TESTABORTED_AND_COMPLETE, rr);
    tem.pushEvent(te2);
    notifyTestEndCommon(rr);
  }
  public void notifyTestPassed(RegressionRunner rr) {
    SuiteEvent se = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTPASSED);
    sink.pushEvent(se);
    // notify
    TestEvent te = testEventFactory(TestEvent.EVENT_SUITE_TESTPASSED, rr);
    tem.pushEvent(te);
    
    SuiteEvent se2 = new SuiteEvent(rr, TestEvent.EVENT_SUITE_TESTPASSED_AND_COMPLETE);
    sink.pushEvent(se2);
    // notify
    TestEvent te2 = testEventFactory(TestEvent.EVENT_SUITE_TESTPASSED_AND_COMPLETE, rr);
    tem.pushEvent(te2);
    notifyTestEndCommon(rr);
  }
  
  private void notifyTestEndCommon(RegressionRunner rr) {
    try {
      if(rr!=null) {
        //Assign results to the SuiteExecHistory
          Coordinator c = rr.getRunningCoordinator();
          // Any failure to record the result, including a missing coordinator, is ignored so that
          // the counters below are still updated.
          getSuiteExecHistory().addTestCompleted(c);
      }
    }
    catch(Throwable t) {
      // ignored if the running coordinator can't be had
    }
    // The runner is removed even when recording failed, so stopRunningNative does not wait on it.
    runningTests.remove(rr);
    // Only active runners are counted, which matches the accounting in stillRunning.
    if(rr!=null && rr.isActive()) {  // count only active tests
      synchronized(this) {
        completedTests++;
      }
    }
    onTestEnd();
  }
  
  private TestEvent testEventFactory(int event, RegressionRunner rr) {
    return new TestEvent(ModuleCore.resources.get("autogen.testing.StagedSuite.str.16"), 
        _getRunName(), "", -1,
        -1,
        event,
        uniqueId,
        (rr==null) ? "" : rr.getName(), null, null);
  }
  
  private void onSuiteStart() {
    // Without loaded suite info there is no run info, so reporting setup is skipped.
    if(si==null) return;
    ri = si.getRunInfo();
    try {
            runDocSetupCommon();
            startTestCommon();
    }
    catch(Throwable tw) {
      // A reporting setup error is logged and does not stop the suite from starting.
      cat.error("Could not setup reporting for the suite "+_getRunName()+" due to error: "+tw.getMessage(), tw);
    }
  }
  
  private void onTestStart(Coordinator c) {
  }
  
  private void onTestEnd() {
  }

  private void onSuiteEnd() {
    try {
      destroyCommon();
    }
    catch(Throwable tw) {
      cat.error("Error shutting down the Suite execution: "+tw.getMessage(), tw);
    }
  }
  
  /**
   * Uses the filter of the base coordinator.
   * @see com.obvelor.lisa.coordinator.BaseCoordinator#getEventFilter()
   */
  public int[] getEventFilter() {
    return super.getEventFilter();
  }
  /**
   * Get an event from one of the regressions (note we allow public here as we allow other
   * coordinators to be declared as an event listener)
   */
  @Override
public void testEvent(TestEvent event) {
    tem.pushEvent(event);
  }
  
public void testEvent(TestEvent[] events) throws Exception {
      for ( int i = 0; i < events.length; i++ ) {
          tem.pushEvent( events[i] );
      }
  }
  
  /**
   * Get the list of tests currently running.  This is the live list, not a clone.
   */
  @Override
public List<RegressionRunner> getCurrentTests() {
    // This is the live synchronized list. Callers must lock it while iterating.
    return runningTests;
  }
  
  /**
   * How many tests are we going to run
   */
  public int getTestCount() {
    return tSuite.countTestCases();
  }
  
  /**
   * How many tests were not active
   */
  public int getTestsNotActive() {
    return testsNotActive;
  }
  
  /**
   * How many tests completed (either pass, fail, or abort)
   */
  public int getCompletedTests() {
    return completedTests;
  }
  
  /**
   * How many tests were staged
   */
  public int getTestsStaged() {
    return testsStaged;
  }
  
  /**
   * How many tests were not staged
   */
  public int getTestsNotStaged() {
    return testsNotStaged;
  }
  

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return super.toString();
  }

  private static void usage() {
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage1"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage2"));
    System.out.println();
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage3"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage4"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage5"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage6"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage7"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage8"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage9"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage10"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage11"));
    System.out.println(ModuleLegacy.resources.get("testing.rr.usage12"));
  }
  
  /**
   * @param args     the command line arguments:
   * <dl>
   * <dt>-s, -f        <dd>SuiteDef file that lists what to execute
   * <dt>-config       <dd>Configuration file to use
   * <dt>-1            <dd>Individual regression to run
   * <dt>-spec         <dd>Same as "-1"
   * <dt>-m            <dd>Test Registry URL
   * <dt>-u            <dd>User Id
   * <dt>-p            <dd>Password
   * <dt>-preview      <dd>Set preview mode
   * <dt>-mar          <dd>use a Model Archive
   * <dt>-mari         <dd>use a Model Archive info file
   * </dl>
   */
  public boolean setupRegression(String[] args) throws RuntimeException {
    
    if(args.length==0) {
      usage();
      return false;
    }
    
    try {
      
      // first pass, get the config file, make sure that it in there
      for(int i=0;i<args.length;i++) {
        if(args[i].equalsIgnoreCase("-config")) { // do we have this variable //$NON-NLS-1$
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            setConfigFile(TestExec.lookupLisaPropsValue(args[++i]));
            break;
          }
        }
      }
      
      // second pass, get the registry and the user credentials
      String trName = null;
      // The second pass gathers the registry name and credentials, so the registry can be
      // connected and authenticated before any tests are built.
      for(int i=0;i<args.length;i++) {
        if(args[i].equalsIgnoreCase("-m")) {
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            trName = args[++i];
            trName = TestExec.lookupLisaPropsValue(trName);
            // "local" is replaced by the default registry URL.
            if ("local".equals(trName)) {
              System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.17")); 
              trName = NetConstants.getDefaultRegistryUrl();
            }
          }
        }
        else if(args[i].equalsIgnoreCase("-u"))
      	{
        	user = args[++i];
        	
        }
      	else if(args[i].equalsIgnoreCase("-p"))
      	{
        	password = args[++i];
      	}
      }
      
      try {
        TestRegistry tr = Environment.getTestRegistry();
        // An existing registry connection is kept. A different -m is then only logged, not used.
        if(tr==null) tr = Environment.setTestRegistry(trName);
        else if(trName!=null && !trName.equals(tr.getName())) {
          cat.warn("Cannot connect to Registry "+trName+", already connected to Registry "+tr.getName());
        }
        if(tr.isSecurityEnabled()){     
          if(user != null && password != null) {
            System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.19"));
            // Credentials are read again from the raw arguments. The fields only decide whether
            // both were supplied.
            Map<String,String> credentials = LisaSecurityManager.getCredentials(args);
            if(LisaSecurityManager.authenticateUser(credentials)==null){
              throw new Exception(ModuleCore.resources.get("autogen.testing.StagedSuite.str.20"));
            }
            else {
              System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.21")); 
            }
          }
          else{          
            if(LisaSecurityManager.authenticateDefaultRuntimeUser()==null){ //Can't authenticate
              System.out.println(ModuleCore.resources.get("autogen.testing.StagedSuite.str.18"));
              usage();
              return false;
            } else {
              System.out.println("Warning:: Security is enabled but no user credentials were supplied.");
              System.out.println("Warning:: Using default runtime user credentials");
            }
          }
        }//end if security enabled
      }
      catch(Exception ex) {
          System.out.println(ModuleLegacy.resources.get("testing.rr.badtr") + " " + ex.getMessage());
          ex.printStackTrace( System.out );
          return false;
      }
      
      // In the third pass, switches already handled above still have to skip their value with i++.
      // Without that, the value would be taken as an unknown switch and end parsing with usage.
      for(int i=0;i<args.length;i++) {
        String sw = args[i];
        if(sw.equalsIgnoreCase("-1"  ) || sw.equalsIgnoreCase("-spec")) {
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            String sing = args[++i];            
            sing = TestExec.lookupLisaPropsValue(sing);
            addSingleRegression(sing);
          }
        }
        else if(sw.equalsIgnoreCase("-m")) {
          // parsed above
          i++;
        }
        else if(sw.equalsIgnoreCase("-mari")){
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            String marInfoName = args[++i];
            marInfoName = TestExec.lookupLisaPropsValue(marInfoName);
            addTestByMARInfo(marInfoName);         
          }
        }
        else if(sw.equalsIgnoreCase("-mar")) {
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            String marName = args[++i];
            marName = TestExec.lookupLisaPropsValue(marName);
            ModelArchive mar = new ModelArchive(new File(marName));
            ModelArchiveInfo marInfo = mar.getMARInfo();

            // a test MAR keeps its own type
            if (marInfo.getType() == ModelArchiveInfoType.TEST || marInfo.getType() == ModelArchiveInfoType.TEST_MONITOR) {
                setModelArchive(mar, marInfo.getType(), marName);
            }
            else {
                setModelArchive(mar);
            }
          }
        }
        else if(sw.equalsIgnoreCase("-s") || sw.equalsIgnoreCase("-f")) { //$NON-NLS-1$ //$NON-NLS-2$
          if((i+1)==args.length) {
            usage();
            return false;
          }
          else {
            addRegressions(TestExec.lookupLisaPropsValue(args[++i]));
          }
        }
        else if(sw.equalsIgnoreCase("-preview")) {
          setPreview(true);
        }
        else if(sw.equalsIgnoreCase("-config")) { // done above //$NON-NLS-1$
          i++;
        }
        else if(sw.equalsIgnoreCase("-u")) { //done above
      	  i++;
        }
        else if(sw.equalsIgnoreCase("-p")) //$NON-NLS-1$
        {
      	  i++;
        }
        else {
          usage();
          return false;
        }
      }
      return true;
    }
    catch(Exception ex) {
      cat.info(ModuleLegacy.resources.get("testing.rr.badparam") + " " + ex.toString(),ex);
      System.out.println(ModuleLegacy.resources.get("testing.rr.badparam")+" "+ex.toString());
      usage();
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Run the regression runner in this same jvm and return the number of failures.
   * @exclude doc
   */
  public int runTextRegression(PrintStream ps) {
    notifySuiteStarted();
    junit.textui.TestRunner.run(getSuite());
    // The failure summary is printed only when something failed.
    if(failedTests.size()>0) {
      PrintWriter o = new PrintWriter(ps);
      o.println();
      buildFailureSummary(o);
    }
    try {
        notifySuiteFinished();
    } catch ( RemoteException e ) {
        throw new RuntimeException( e );
    }
    return failedTests.size();
  }
  
  /**
   * builds a failure summary, sending the output to o.
   * @exclude doc
   * @param o  The PrintWriter to send the output to
   */
  public void buildFailureSummary(PrintWriter o) {
    // Each failure prints the failed audit term and the exception, when either one is present.
    if(failedTests.size()==0) return;
    
    o.print(ModuleLegacy.resources.get("testing.rr.failuresummary"));
    for(RegressionRunner rr : failedTests) {
      o.print(" "+rr.getTestCase()+" : ");
      if(rr.getTestAuditor()!=null && rr.getTestAuditor().getFailedTerm()!=null) {
        o.print(ModuleLegacy.resources.get("testing.rr.failedterm")+" ");
        o.println(rr.getTestAuditor().getFailedTerm().toString());
      }
      if(rr.getFailException()!=null) {
        o.print(ModuleLegacy.resources.get("testing.rr.ex")+" ");
        o.print(rr.getFailException().toString());
        rr.getFailException().printStackTrace(o);
      }
    }
    o.flush();
  }
  
  
  /**
   * The auto run interface.  Pass in args (that are listed in the usage function
   * above).  The VM exits with the number of failures, so a successful run exits with zero.
   */
  public static void main(String[] args) {
    // 5: the environment mode
    new Environment(ModuleLegacy.resources.get("testing.rr.title"), 5);
    Environment.banner(ModuleLegacy.resources.get("testing.rr.banner"));
    
    try {
      // set up stuff
      StagedSuite ss = new StagedSuite();
      // parse the arguments
      boolean setup = ss.setupRegression(args);
      if (!setup)
      {
          // If we were unable to setup the regression successfully, we can't very well
          // run it so get out with an error status here.
          System.exit(1);
      }
      int failed = ss.runTextRegression(System.out);
      // exit with the number of failures
      System.exit(failed);
    }
    catch (Throwable tw) {
      tw.printStackTrace();
      // Any unexpected throwable exits with 255.
      System.exit(255);
    }
    
  }

  //Used to run test case myself.
  public void setRunLocally(boolean runLocally) {
	    this.runLocally = runLocally;
	}
	
  //Used to run test case myself.
	public boolean isRunLocally() {
	    return runLocally;
	}

  //Allow test to run with whatever coordinator assigned.
  public boolean isUseWhateverCoordinator() {
    return useWhateverCoordinator;
  }

  public void setUseWhateverCoordinator(boolean useWhateverCoordinator) {
    this.useWhateverCoordinator = useWhateverCoordinator;
  }
}
