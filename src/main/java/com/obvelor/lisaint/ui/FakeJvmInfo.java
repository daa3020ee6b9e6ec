package com.obvelor.lisaint.ui;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.JvmInfo;

/**
 * JVM info that is started and finished at once and only carries a wall
 * clock time.
 * 
 */
class FakeJvmInfo extends JvmInfo {

    /**
     * ts must be non-null; its last node response time becomes the wall clock time.
     */
    public FakeJvmInfo(final TestExec ts) {
	start();
	finished();
	setWallclockMillis(ts.getLastNodeResponseTime());
    }
    
    /**
     * Start and finish at once, so only the given wall clock time carries meaning.
     */
    public FakeJvmInfo(long responseTime) {
	start();
	finished();
	setWallclockMillis(responseTime);
    }
}
