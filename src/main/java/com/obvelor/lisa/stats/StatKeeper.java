/*
 * Collects run statistics for one test by listening to test events. The first qualifying event
 * fixes the test name and binds the TestRunInfo, and later events feed counts and timings into it.
 * Node-finished events also add a timing sample to a per-node PerfInfo. Access to the node map
 * goes through a ReentrantLock. mergeStatKeepers builds a fresh keeper: it clones the first run
 * info and node infos it meets, then merges the rest into those clones.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.perfmgr.PerfInfo;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performance stat keeper.  Keeps info tied to a particular test.
 */

@edu.umd.cs.findbugs.annotations.SuppressWarnings("IS")
public class StatKeeper implements TestEventListener, Serializable {

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.StatKeeper");
	
	@NonNls public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc.  All rights reserved"; //$NON-NLS-1$
	
    private String testName;
    private TestRunInfo tri = new TestRunInfo(null);
    /**
     * Keyed by the short description of NODE_EXEC_FINISHED events. It is read and written only
     * while nodesLock is held.
     */
    private Map<String,PerfInfo> nodes = new HashMap<String,PerfInfo>();   // node name to node performance
    private ReentrantLock nodesLock = new ReentrantLock();

    public StatKeeper() {
    }

    @Deprecated
	public StatKeeper(boolean usePerfmon) {
    }

    @Deprecated
    public static void initPerfmon() {
    }
    
    private static final int[] filter;
    private static final int[] suiteFilter;
    static {
        // The event ids this listener handles. The suite variant omits the two unit-instance
        // events, so a keeper using it never counts instances.
        filter = TestEvent.makeFilterGetOnly(new int[]{
        			TestEvent.TEST_STARTED, 
        			TestEvent.TEST_ABORTED, 
        			TestEvent.TEST_ERROR, 
        			TestEvent.TEST_ENDED, 
        			TestEvent.NODE_EXEC_FINISHED, 
        			TestEvent.NODE_EXEC_ERROR, 
        			TestEvent.TEST_RUNNER_INSTANCE_FINISHED, 
        			TestEvent.UNIT_INSTANCE_STARTED, 
        			TestEvent.UNIT_INSTANCE_FINISHED});
        
        suiteFilter = TestEvent.makeFilterGetOnly(new int[]{
					TestEvent.TEST_STARTED, 
					TestEvent.TEST_ABORTED, 
					TestEvent.TEST_ERROR, 
					TestEvent.TEST_ENDED, 
					TestEvent.NODE_EXEC_FINISHED, 
					TestEvent.NODE_EXEC_ERROR, 
					TestEvent.TEST_RUNNER_INSTANCE_FINISHED});
    }

    public static int[] useThisFilter() {
        return filter;
    }

    public static int[] useSuiteFilter() {
    	return suiteFilter;
    }
    
    public String getTestName(){
        return testName;
    }

    public TestRunInfo getTestRunInfo() {
        return tri;
    }
    
    public Map<String,PerfInfo> getNodePerfs() {
        return nodes;
    }
    
    public void testEvent(TestEvent e)  {
        // Unit-instance events cannot bind, so only a test-level event names the test. Once
        // testName is set, later events never rebind it.
        if (testName == null 
        		&& e.getTestName() != null 
        		&& e.getEventId() != TestEvent.UNIT_INSTANCE_FINISHED 
        		&& e.getEventId() != TestEvent.UNIT_INSTANCE_STARTED) {
            testName = e.getTestName();
            tri.bind(e.getTestRun());
        }
        
        boolean normal = true;
        switch (e.getEventId()) {
        case TestEvent.NODE_EXEC_FINISHED:
            // The elapsed time arrives as text in the long description. A non-numeric value makes
            // parseInt throw NumberFormatException out of this method.
            int howLong = Integer.parseInt(e.getLongDesc());
            tri.nodeExecTime(howLong);
            handleNodePerf(e.getShortDesc(), howLong);
            break;
        case TestEvent.NODE_EXEC_ERROR:
            tri.nodeFailed();
            break;
        case TestEvent.TEST_STARTED:
            tri.testStarted();
            break;
        case TestEvent.TEST_ABORTED:
        // Aborted and errored tests clear normal and fall through, so they end the run as
        // abnormal, while TEST_ENDED ends it as normal.
        case TestEvent.TEST_ERROR:
            normal=false;
            //Fall through...
        case TestEvent.TEST_ENDED:
            tri.testEnded(normal);
            break;
        case TestEvent.TEST_RUNNER_INSTANCE_FINISHED:
            // normal is still true on this path, so a finished runner instance always records a
            // normal end.
            if (tri != null) tri.testEnded(normal);
            break;
        case TestEvent.UNIT_INSTANCE_STARTED:
            tri.instanceStarted();
            break;
        case TestEvent.UNIT_INSTANCE_FINISHED:
            tri.instanceEnded();
            break;
        default:
            break;
        }
    }

    private void handleNodePerf(String nodeName, int execTime) {
        lockNodes();
        PerfInfo npi;
        try {
            // The lock covers only map access. The new entry gets its key, type and creation-time
            // ordinal before it is put, and the sample itself is recorded after the lock is
            // released.
            npi = nodes.get(nodeName);    
        } finally {
            unlockNodes();
        }
        
        if (npi == null) {
            npi = new PerfInfo();
            npi.setKey(nodeName);
            npi.setType("node");
            npi.setOrdinal(System.currentTimeMillis());
            lockNodes();
            try {
                nodes.put(nodeName, npi);
            } finally {
                unlockNodes();
            }
        }
        npi.sample(execTime);
    }

    private void unlockNodes() {
        nodesLock.unlock();
    }

    private void lockNodes() {
        nodesLock.lock();
    }

    public static StatKeeper mergeStatKeepers(Set<StatKeeper> stats) {
        StatKeeper sk = new StatKeeper();
    		synchronized(sk) {
			// An empty set yields a keeper with no test name, an unbound run info and no nodes.
			if (stats.size() == 0) return sk;
			
			// The name comes from whichever keeper the iterator returns first, so it is only
			// meaningful when all keepers belong to the same test.
			sk.testName = stats.iterator().next().testName;
			sk.tri = mergeTestRunInfos(stats);
			sk.nodes = mergePerfInfosByNode(stats);
			return sk;
    		}
    }

    private static TestRunInfo mergeTestRunInfos(Set<StatKeeper> stats) {
        // Clones the first non-null run info and merges the rest into that clone, so no source
        // keeper's own object is merged into. Returns null when no keeper has a run info.
        TestRunInfo summ = null;
        
        for(StatKeeper sk : stats) {
            TestRunInfo tri = sk.getTestRunInfo(); 
            if (tri != null) {
                if (summ == null) {
                    summ = (TestRunInfo)tri.clone();
                } else { 
                    summ.mergeIn(tri);
                }
            }
        }
        
        return summ;
    }

    private static Map<String,PerfInfo> mergePerfInfosByNode(Set<StatKeeper> stats) {
        Map<String,PerfInfo> summByNode = new HashMap<String,PerfInfo>();
        
        for(StatKeeper sk : stats) {
            // Each source keeper's lock is held while its map is walked, so its handleNodePerf
            // cannot change the map mid-iteration.
            sk.lockNodes();
            try {
                for(PerfInfo perfInfo : sk.getNodePerfs().values()) {
                    // Groups by PerfInfo.getName(). The first info for a name is cloned and later
                    // ones are merged into the clone, e.g. two keepers that both timed node A give
                    // one merged entry for A.
                    PerfInfo summPI = summByNode.get(perfInfo.getName());
                    if (summPI == null) {
                        summPI = (PerfInfo) perfInfo.clone();
                        summByNode.put(perfInfo.getName(),summPI);
                    } else {
                        summPI.mergeIn(perfInfo);
                    }
                }
            } finally {
                sk.unlockNodes();
            }
        }
        
        return summByNode;
    }

    @Override
    public String toString() {
    	// Formats the test name, run info and node map through a resource template.
    	return ModuleLegacy.resources.get("autogen.stats.StatKeeper.str.0", new Object[] { testName, tri, nodes }); //$NON-NLS-1$ //$NON-NLS-2$
    }

	private static final long serialVersionUID = -1160317594516447849L;
}
