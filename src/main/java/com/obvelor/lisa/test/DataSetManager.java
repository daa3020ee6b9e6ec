package com.obvelor.lisa.test;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.properties.PropertyUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DataSetManager implements IDataSetManager {
  private static final Logger   logger         = LogManager.getLogger(DataSetManager.class);

  private static final DataSetManager instance;

  private static Class[]
    classesInRemoteStateTransfers = {
      String.class, Boolean.class, Byte.class, Double.class, Float.class,
      Integer.class, Long.class, Short.class, BigDecimal.class,
      BigInteger.class, URI.class, Calendar.class, Date.class
    };

  private static Set<Class> 
    classSetInRemoteStateTransfers = new HashSet<Class>(
      Arrays.asList( classesInRemoteStateTransfers ) );
  
  private static boolean serializeAll = Boolean.getBoolean("lisa.dataset.serialize.all");
    
  private static boolean serializeLisaInternalProps = 
    Boolean.getBoolean("lisa.dataset.serialize.internalLisaProps");

  public static final String DATA_SET_MANAGER_TEMPORARY_TEST_EXEC =
    ModuleCore.resources.get("autogen.test.DataSetManager.str.0", new String[0]);
  
  static {
    // If the constructor throws, the instance stays null and getInstance returns null.
    DataSetManager dataSetManager = null;
    try {
      dataSetManager = new DataSetManager();
    } catch (RemoteException e) {
      logger.error("Failed to create the DataSetManager.", e);
    }
    instance = dataSetManager;
  }

  public static DataSetManager getInstance() {
    return instance;
  }

  private DataSetManager() throws RemoteException {
  }
  
  /**
   * Result of processing a list of data sets: the new properties, the events
   * to raise and, if a data set changed the workflow, the next node.
   */
  public static class ProcessDatasetsDTO implements Serializable {
    private final Map<?, ?>     newProps             = new HashMap<Object, Object>();
    private String              nextNode;
    private String              dsThatChangedWF;
    private final List<TestEvent> events             = new LinkedList<TestEvent>();
    private static final long serialVersionUID = -3335634205439972814L;

    public String getNextNode() {
      return nextNode;
    }

    public void setNextNode(String nextNode) {
      this.nextNode = nextNode;
    }

    public Map<?, ?> getNewProps() {
      return newProps;
    }

    public void addMoreProps(Map newProps) {
      this.newProps.putAll(newProps);
    }

    public String getDsThatChangedWF() {
      return dsThatChangedWF;
    }

    public void setDsThatChangedWF(String dsThatChangedWF) {
      this.dsThatChangedWF = dsThatChangedWF;
    }

    public List<TestEvent> getEvents() {
      return events;
    }

    public void addEvent(TestEvent te) {
      events.add(te);
    }
  }

  /**
   * Reads data sets (as requested) and puts data in registers.
   * 
   * @param ts -
   *          Test Executive instance
   * @param dataSets -
   *          list of data set names
   * @return next node to execute as a result of data set data
   * @throws Exception
   */
  public static String processDataSetList(TestExec ts, List<String> dataSets) throws Exception {
    // first, check to see if we're stopping soon --  then any ds at-end's that
    // point to an exit trump all else..
    if (ts.isStopSoon()) {
      // When the test is stopping soon, the first data set that has any at-end wins, even if other
      // data sets could still supply rows.
      String nn = findExitStep(ts, dataSets);
      if (nn != null) {
    	// we return a nn of an exit block, and here we are stopping early,
    	// we intend to leave this node regardless of any transition.
        ts.getModelExecHistory().setEndedByDSM(true);
    	return nn;
      }
    }


    // synchronize the data sets when more than one non-local data set is involved
    if (needToSync(ts, dataSets))
      return processSynchronizedDataSets(ts, dataSets);
    else
      return processUnsynchedDataSets(ts, dataSets);

  }


  /**
   * Returns the at-end of the first data set found that has one, raising an event for it; returns
   * null if no data set has an at-end. Missing data sets only raise their own event and are
   * skipped.
   */
  private static String findExitStep(TestExec ts, List<String> dataSets) throws TestDefException, RemoteException {
    for ( int i = 0; i < dataSets.size(); i++ ) {
    	String dsn = dataSets.get(i);
        DataSet d  = findDataSet(ts, dsn);
        if ( d != null ) {
            String atend = d.getAtend();
            if (!StrUtil.isEmpty(atend)) {
                ts.raiseEvent(TestEvent.EVENT_LOGMSG, // type
                        ModuleCore.resources.get("autogen.test.DataSetManager.str.1", new String[0]), // help context
                        ModuleCore.resources.get("autogen.test.DataSetManager.str.2", new String[]{atend, d.getName()}));
                // we need to go to a particular atEnd -- this atEnd will terminate the DS -- this also 
                // overrides other atEnd operations (since we have been shutdown).
                return atend;
            }
        }
    }
    return null;
  }


  /**
   * Only more than one data set with at least one of them not local calls for the synchronized
   * path; a single data set, or all local ones, are processed one by one.
   */
  private static boolean needToSync(TestExec ts, List<String> dataSets) throws TestDefException {
    // local data sets are only present on this half of the workflow -- so
    // this does not synch them into the master's new state.
    if (dataSets.size() <= 1)
      return false;

    for (String dsName : dataSets) {
      DataSet maybeLocal = ts.getLocalDataSet(dsName);
      if (maybeLocal == null)
        return true;
    }

    return false;
  }

  private static String processSynchronizedDataSets(TestExec ts, List<String> dataSets) throws Exception {
    LinkedList<DataSet> dsList = new LinkedList<DataSet>();

    for (int i = 0; i < dataSets.size(); i++) {
      String dsn = dataSets.get(i);
      DataSet d = findDataSet(ts, dsn);
      if (d == null)
        continue;
      dsList.add(d);
    }

    // Returns null when every named data set was missing, leaving the caller on its normal
    // transition.
    if (dsList.size() == 0)
      return null;

    IDataSetManager dsm = ts.getTestCase().getDataSetManager();
    ProcessDatasetsDTO resp;
    if ( serializeAll ) {
      Map<Serializable, Serializable> state = 
        ts.getAllSerializableState( false );
      // The first attempt passes false to getAllSerializableState; if the call fails for any
      // reason, it is retried once with true, and a second failure is logged and rethrown.
      try {
        resp = dsm.processDataSets(dsList, state);
      } catch( Exception me ) {
        logger.debug("Test state contains serializable object that enclose non-serializable objects. Trying the hard way to get around this (this is a performance hit)");
        try {
          state = ts.getAllSerializableState( true );
          resp = dsm.processDataSets(dsList, state);
        } catch (Exception me2) {
          logger.error("We tried really hard to send the test state back to the remote data set but it couldn't be serialized.");
          throw me2;
        }
      }
    } else {
      Map<String, Object> allState = ts.getAllState();
      Set<String> keySet = new HashSet<String>(dataSets.size());
      for (String dataSet : dataSets) {
        // The returnedProps set holds every key a data set has sent back before; those keys are
        // always passed to the remote call, even when they would be filtered out as "lisa." keys
        // or non-transferable types.
        Set<String> returnedKeys = (Set<String>) allState.get("lisa." + dataSet + ".returnedProps");
        if (returnedKeys != null) {
          keySet.addAll(returnedKeys);
        }
        keySet.add("lisa." + dataSet + ".returnedProps");
      }
      
      // In this branch only keys from earlier responses, non-"lisa." entries (unless internal
      // props are enabled) and values of the listed simple types are sent, which keeps the payload
      // serializable.
      resp = dsm.processDataSets(dsList, stateForDataSet(allState, keySet));
      if (resp.getNewProps() != null) {
        for (Object newKey : resp.getNewProps().keySet()) {
          keySet.add((String) newKey);
        }
        for (String dataSet : dataSets) {
          Set<String> returnedKeys = (Set<String>) allState.get("lisa." + dataSet + ".returnedProps");
          if (returnedKeys == null) {
            returnedKeys = new HashSet<String>();
          }
          // Every data set in the group gets the union of all returned keys, so the next
          // synchronized call sends back whatever any member produced.
          returnedKeys.addAll(keySet);
          ts.setStateValue("lisa." + dataSet + ".returnedProps", returnedKeys, false);
        }
      }
    }
    // New properties are applied with the second argument true, whereas a single data set's
    // response in processDataSet is applied with false.
    if (resp.getNewProps() != null && resp.getNewProps().size() > 0)
      ts.setStateValues(resp.getNewProps(), true);

    if (resp.getEvents() != null && resp.getEvents().size() > 0) {
      Iterator<?> i = resp.getEvents().iterator();
      while (i.hasNext()) {
        TestEvent re = (TestEvent) i.next();
        ts.raiseEvent(re.getEventId(), re.getShortDesc(), re.getLongDesc());
      }
    }

    if (resp.getNextNode() != null) {
      // make it look nice -- don't handle nodes name vs. node title, just be
      // sure to prepend a message consistently
      ts.raiseEvent(TestEvent.EVENT_NODEMSG,
           ts.getCurrentNodeName(),
                    ModuleCore.resources.get("autogen.test.DataSetManager.str.4", new String[]{StrUtil.safeString(resp.getDsThatChangedWF()), resp.getNextNode()}));
      
      // A next node comes back only together with the name of the data set that set it, so this
      // lookup is expected to find a data set.
      String dsName = resp.getDsThatChangedWF();
      DataSet ds = findDataSet(ts, dsName);
      
      if ((ds != null) && (!ds.isLocal())) {
              String nn = resp.getNextNode();
              processEndStagingCondition(nn, ts, ds.getName());
      }
      
      // reset the data set when the next node is the current node
      if (ts.getCurrentNodeName().equals(resp.getNextNode()) && (ds != null)) {
        // we are moving to next node, and it is the same as current node, aka loop closure
        ds.reset();
      } else if (ds != null && ds.isLocal() && isLocalDataSetDynamic(ts, ds)) {
        ts.removeLocalDataSet(dsName);
      }
    }
    // return next node (if specified)
    return resp.getNextNode();
  }

  /**
   * Entries already returned by a data set are kept regardless of type; any other entry is kept
   * only if its key does not start with "lisa." (unless internal props are enabled) and its
   * value's exact class is in the transfer set. A Calendar subclass such as GregorianCalendar
   * fails that exact-class test and is dropped.
   */
  private static Map<Serializable, Serializable> stateForDataSet(Map<String, Object> allState, Set<String> previousDataSetReturn) {
    Map<Serializable, Serializable> m = 
      new HashMap<Serializable, Serializable>(allState.size());
    for (Map.Entry<String,Object> e: allState.entrySet()) {
      if(  ! previousDataSetReturn.contains(e.getKey()) ) {
        if( ! serializeLisaInternalProps && e.getKey().startsWith("lisa.") ) {
          continue;
        }
        // A null value makes getClass() throw here, so state handed to this method must hold no
        // null values.
        if( ! classSetInRemoteStateTransfers.contains( e.getValue().getClass() ) ) {
          continue;
        }
      }
      m.put(e.getKey(), (Serializable) e.getValue());
    }
    return m;
  }

  /**
   * Ends the whole test through the coordinator only when the next node is "end", the current node
   * is the test case's root node and a coordinator exists; returns true only then. Synchronized so
   * concurrent executions do not both process the end.
   */
  private static synchronized boolean processEndStagingCondition(String nn, TestExec ts, String dsName) throws RemoteException {
      if (nn.equals("end")) {
          String cn = StrUtil.safeString(ts.getCurrentNodeName());
          String first = ts.getTestCase() == null ? "" : StrUtil.safeString(ts.getTestCase().getRootNode());
    	  // An empty current node name never matches, even if the root node name is also empty.
    	  if((cn.length()>0) && cn.equals(first)){
    		  Coordinator c = ts.getCoordinator();
    	          if (c != null) {
    	              String msg =
    	                  ModuleCore.resources.get("autogen.test.DataSetManager.str.5", new String[]{dsName});
    	            ts.getModelExecHistory().setEndedByDSM(true);
    	            ts.raiseEvent(TestEvent.EVENT_NODEMSG,
    	                ModuleCore.resources.get("autogen.test.DataSetManager.str.6", new String[0]),
    	                msg);
    	            
    		    c.endTest(false);
    		    logger.info(msg);
                return true;    		    
      	          } 
    		 }
          }
      return false;
  }

  /**
   * The first data set that names a next node stops the loop; data sets after it are not read in
   * this pass.
   */
  private static String processUnsynchedDataSets(TestExec ts, List<String> dataSets) throws Exception {
    // work on a copy of the data set list
    List<String> localCopyOfDataSets = new ArrayList<String>(dataSets);

    int size = localCopyOfDataSets.size();
    for (int i = 0; i < size; i++) {
      String dsn = localCopyOfDataSets.get(i);
      DataSet d = findDataSet(ts, dsn);
      if (d == null) {
        continue;
      }
      String nn = processDataSet(ts, d);
      // if returned node is not null then we are done
      if (nn != null) {
        // reset the data set when the next node is the current node
        if (ts.getCurrentNodeName().equals(nn) && (d != null)) {
          // we are moving to next node, and it is the same as current node, aka loop closure
          d.reset();
        } else if (d != null && d.isLocal() && isLocalDataSetDynamic(ts, d)) {
          ts.removeLocalDataSet(dsn);
        }
        return nn;
      }
    }
    return null;
  }

  /**
   * Given a DataSet name (string), this checks for it in local test data sets,
   * and failing that, in the global data sets.
   * 
   * @param ts -
   *          test executive object
   * @param dsn -
   *          data set name
   * @return DataSet object (or null upon failure to find)
   * @throws TestDefException
   */
  public static DataSet findDataSet(final TestExec ts, final String dsn) throws TestDefException {
    DataSet d;
    logger.debug("findDataSet(): dataSet.name=" + dsn);
    d = ts.getLocalDataSet(dsn);
    // Local data sets take precedence over global ones with the same name.
    if (d == null)
      d = ts.getTestCase().getGlobalDataSets().get(dsn);
    // if all look-ups failed, raise an event instead of throwing so the model
    // can move ahead without the data set
    if (d == null) {
      ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, // type
          dsn, // help context
          ModuleLegacy.resources.get("test.tn.randds.missing", // MessageKey Res
              new String[] { ts.getCurrentNodeName() } ));
    }

    return d;
  }
  
  /**
   * Look for pattern <code>{{...}}</code> in list of local dataset
   * parameters.
   * 
   * @return true if we identify a dynamic local dataset.
   */
  private static boolean isLocalDataSetDynamic(TestExec ts, DataSet ds) {
    Map<String, Object> m = ts.getTestCase().getLaunchState();
    try {
      for (int k = 0; k < ds.getParameters().size(); k++) {
        Parameter p = ds.getParameters().get(k);
        if (p.getValue() == null || p.getValue().contains("{{") == false)
          continue;
        if (p.getKey().equals("name")  || p.getKey().equals("type")
         || p.getKey().equals("atend") || p.getKey().equals("local")
         || p.getKey().equals("random") || p.getKey().equals("maxItemsToFetch")
         || p.getKey().equals("sample"))
          continue;

        String resolved = TestExec.parseInState(p.getValue(), m);
        // parseInState leaves an unresolved reference unchanged, so an unchanged value means at
        // least one reference could not be resolved.
        if (resolved.equals(p.getValue())) // unresolved variable still
        {
           logger.debug("Data set '" + ds.getName() +"' has reference to dynamic/runtime property '" + p.getName() + "' with value '" + p.getValue() +"'");
           return true;
        }
      }
       return false;
    } catch (RemoteException e) {
        // A remote failure is treated as not dynamic, so the local data set is kept.
        return false;
    }
  }

  private static Map<String,?> getDataSetResponse( DataSet ds, TestExec ts ) 
      throws RemoteException, TestRunException 
    {
    Profiler p = Profiler.start(ds, "dataset " + ds.getName() + "");
    // do it
     try {
      // check to see if we had been reset..
      String resetKey = "lisa."+ds.getName()+".reset";
      // A "lisa.<name>.reset" state value that parses to true resets the data set before it is
      // read; the flag is then cleared so the reset happens once.
      boolean reset = StrUtil.safeBooleanValue( // convenient way to force case
          ts.parseInState( ts.getStateString(resetKey, "false") ), // get value 
          Boolean.FALSE // default value
          );
      
      if ( reset ) {
        ds.reset();
        // turn it off so we don't continually reset...
        ts.setStateObject(resetKey, "false");
      }
 
      Map<String,?> dataSetResponse;
      if ( serializeAll ) {
        Map<Serializable, Serializable> state = 
          ts.getAllSerializableState( false );
        try {
          dataSetResponse = ds.getRecord(state);
        } catch( Exception me ) {
          logger.debug("Test state contains serializable object that enclose non-serializable objects. Trying the hard way to get around this (this is a performance hit)");
          try {
            state = ts.getAllSerializableState( true );
            dataSetResponse = ds.getRecord(state);
          } catch (Exception me2) {
            String msg = ModuleCore.resources.get(
                "autogen.test.DataSetManager.str.9", new String[0]);
            logger.error(msg);
            // RemoteException and TestRunException are rethrown as they are; any other failure is
            // wrapped so the method keeps its declared exceptions.
            if( me2 instanceof RemoteException ) {
              throw (RemoteException) me2;
            } else if( me2 instanceof TestRunException ) {
              throw (TestRunException) me2;
            } else {
              throw new TestRunException(msg, me2);
            }
          }
        }
      } else {
        Map<String, Object> allState = ts.getAllState();
        // Keys this data set returned before are always sent back to it, along with the filtered
        // rest of the state.
        Set<String> returnedKeys = (Set<String>) allState.get("lisa." + ds.getName() + ".returnedProps");
        if (returnedKeys == null) {
          returnedKeys = new HashSet<String>();
        }
        returnedKeys.add("lisa." + ds.getName() + ".returnedProps");
        
        dataSetResponse = ds.getRecord(stateForDataSet(allState, returnedKeys));
        if (dataSetResponse != null) {
          for (Object newKey: dataSetResponse.keySet()) {
            returnedKeys.add((String) newKey);
          }
          ts.setStateValue("lisa." + ds.getName() + ".returnedProps", returnedKeys, false);
        }
      }

      return dataSetResponse;
    } finally {
      if ( p != null ) {
        p.finish(ts);
      }
    }
  }
  
  public static String processDataSet(TestExec ts, DataSet dataSet) throws Exception {
    // do it
    Map<String,?> dataSetResponse = getDataSetResponse( dataSet, ts );
    // did it respond?
    if (dataSetResponse != null) {
      // yes -- put data in registers and return null (no explict next node)
      ts.setStateValues(dataSetResponse, false);

      String nm = dataSet.getName();
      ts.raiseEvent(TestEvent.EVENT_DATA_SET_READ,  // type
          nm, // short desc
          makeLongMsg(ts, dataSet, dataSetResponse));// long desc
      return null;
      // no -- check atEnd to see what to do next
    } else {
      // No record was returned, so the data set is exhausted and its at-end decides what happens
      // next.
      String nn = dataSet.getAtend();
      // stringEmpty would not disambiguate between "no matter what else..." and
      // "continue", aka none specified, so we have to explicitly look for either
      if (StrUtil.isEmpty(nn) || nn.equalsIgnoreCase("continue") || nn.equalsIgnoreCase("continue (quiet)")) { 
          ts.raiseEvent(TestEvent.EVENT_NODEMSG, // type
              ts.getCurrentNodeName(), // short desc
              ModuleCore.resources.get("autogen.test.DataSetManager.str.10",  new String[] { dataSet.getName() }) ); // long desc
          return null;
      } 
      else // a next node was specified
      {
    	// Only non-local data sets can end the test through the coordinator when they run out.
    	if (!dataSet.isLocal()) {
    		// we have walked off the end of the data - notify that we are stopping this stage of the test
    		processEndStagingCondition(nn, ts, dataSet.getName()); 
    	}
      }
    return nn;
    }
  }

  public static enum DATASET_TYPE { GLOBAL, LOCAL };
	  
  /*
   * Return a decent, parseable log message for the dataset.
   */
  private static String makeLongMsg(final TestExec testExec, final DataSet dataSet, final Map<String,?> dataSetResponse) 
      throws RemoteException 
  {
    Map<String,Object> modResp = new HashMap<String,Object>();
    modResp.putAll(dataSetResponse);
    String datasetName = dataSet.getName();
    String rowNumMsg = " ";
    String key = datasetName + "_RowNum";
    // The "<name>_RowNum" entry is shown once as a row number and removed so it is not listed
    // again among the properties.
    if(modResp.containsKey(key)){
       rowNumMsg = ModuleCore.resources.get("autogen.test.DataSetManager.str.11", new Object[] {modResp.get(key)});
       modResp.remove(key);
    }
    // `!{name label}: {prop}`^{value label}: {value}

    String nameLabel= ModuleCore.resources.get("autogen.test.Property.nameLabel", new String[0]);
    String valueLabel = ModuleCore.resources.get("autogen.test.Property.valLabel", new String[0]);

    StringBuilder sb = new StringBuilder();
    // The backquote markers frame each property as a name label and a value label inside one
    // block, as in the format line above.
    sb.append("`{");
    for(Iterator<?> it=modResp.entrySet().iterator();it.hasNext();) {
      Map.Entry<String,Object> e = (Map.Entry<String, Object>) it.next();
      
      String propName = e.getKey().toString();
      Object valueObj = e.getValue();
      
      propName = testExec.parseInState(propName);
      
      if (valueObj instanceof String)
        valueObj = testExec.parseInState(valueObj.toString());
      
      String value = 
        StrUtil.getEventDataInMaxLen( PropertyUtils.getStringForProperty( valueObj ));
      sb.append("`!").append(nameLabel).append(": ").append(propName)
        .append("`^").append(valueLabel).append(": ").append(value);

    }
    sb.append("`}");
    // For example a local data set "users" with row 3 yields a message that begins "[LOCAL] users"
    // followed by the row text.
    String prefix = "[" + (dataSet.isLocal() ? DATASET_TYPE.LOCAL : DATASET_TYPE.GLOBAL) + "] ";
    String log = datasetName + rowNumMsg + StrUtil.getEventDataInMaxLen(modResp.toString()) + sb.toString();
    return prefix + log;
  }
  
  /**
   * Reads a record from each of the given data sets against the given test
   * state, stopping at the first data set whose at-end names a next node.
   * 
   * @param dsList
   *          data sets to process
   * @param testState
   *          test state to resolve the data sets against
   * @return the new properties, events and next node, if any
   * @throws RemoteException
   * @throws TestRunException
   */
  @Override
  public synchronized ProcessDatasetsDTO processDataSets(
      List<DataSet> dsList, Map<Serializable, Serializable> testState) 
        throws RemoteException, TestRunException 
      {
    ProcessDatasetsDTO response = new ProcessDatasetsDTO();
    
    if (testState == null) {
      testState = Collections.emptyMap();
    }

    // Records are read against a throwaway TestExec built from the caller's state, so several
    // executions can share this manager without touching each other's properties.
    TestExec testExec = 
      new TestExec(
          new TestCase(), 
          DATA_SET_MANAGER_TEMPORARY_TEST_EXEC, 
          null, 
          -1, 
          -1);
    
    // load the caller's state
    testExec.setStateValues(testState, false, false);

    if ((dsList == null) || (dsList.size() == 0)) {
      return response;
    }


    // Each data set sees properties set by the data sets before it in the same call, since every
    // response is also loaded into the temporary state.
    for (DataSet dataSet : dsList) {
      String resetKey = "lisa." + dataSet.getName() + ".reset";
      String resetBefore = testExec.getStateString(resetKey, "false");
      Map<String,?> dataSetResponse = getDataSetResponse( dataSet, testExec ); 
      String resetAfter = testExec.getStateString(resetKey, "false");
      if (!resetAfter.equals(resetBefore)) {
        // carry the cleared reset flag back to the caller's state
        response.addMoreProps(Collections.singletonMap(resetKey, resetAfter));
      }
      if (dataSetResponse != null) {
        // Don't push into local props since this method may be called from multiple ts execs.
        // All props must be synchronized at a higher level.
        testExec.setStateValues(dataSetResponse, false, false);

        // Events have to be sent explicitly later
        response.addMoreProps(dataSetResponse);
        // Events cannot be raised on the temporary TestExec, so they are collected in the response
        // for the caller to raise in order.
        TestEvent te = new TestEvent("", "", "", 0, 0, TestEvent.EVENT_DATA_SET_READ, // type
            dataSet.getName(), // short desc
            makeLongMsg(testExec, dataSet, dataSetResponse),                  // long desc
            "", "");
        
        response.addEvent(te); 
      } else {
        String nn = dataSet.getAtend();
        if (StrUtil.isEmpty(nn) || nn.equalsIgnoreCase("continue") || nn.equalsIgnoreCase("continue (quiet)")) {
            TestEvent te = new TestEvent(null, null, null, 0, 0, TestEvent.EVENT_NODEMSG, dataSet.getName(),
                    ModuleCore.resources.get("autogen.test.DataSetManager.str.10", new String[]{dataSet.getName()}), null, null);
            response.addEvent(te);
        } else {
          // Processing stops at the first data set with a next node; properties and events from
          // earlier data sets stay in the response.
          response.setDsThatChangedWF(dataSet.getName());
          response.setNextNode(nn);
          return response;
        }
      }
    }
    return response;
  }
}
