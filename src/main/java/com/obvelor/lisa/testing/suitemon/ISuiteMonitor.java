package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.GenericEventSink;

import javax.swing.JPanel;

/**
 * Interface for run monitors.
 * 
 */
public interface ISuiteMonitor extends GenericEventSink.Listener {
    /**
     * cleanup
     */
    public void done();

    /**
     * We get events here.
     * 
     * @param te test event
     * @throws Exception on error
     */
    public void testEvent(TestEvent te) throws Exception;

    /**
     * @return render in this panel
     */
    public JPanel getPanel();
}
