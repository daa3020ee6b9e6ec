package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.gui.EventFilterPanel;
import com.obvelor.lisa.gui.EventPanel;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.awt.BorderLayout;
import java.rmi.RemoteException;

import javax.swing.JPanel;

/**
 * Panel showing the event table of a staged suite run together with its event filter.
 * 
 */
public class SuiteEventTablePanel extends JPanel implements PulseCallback {

    private static final long serialVersionUID = 1L;
    private StageRegressionRun srr;
    private StagedSuite ss;
    private EventPanel ep;
    private EventFilterPanel efp;
    private int pulseCount = 0;

    public SuiteEventTablePanel(StageRegressionRun srr) {
        this.srr = srr;
        ss = srr.getStagedSuite();
        setup();
    }

    private void setup() {
        setLayout(new BorderLayout());
        ep = new EventPanel(ss, srr);
        ep.setAutoRefresh(true);
        efp = new EventFilterPanel(ep.getEventModel());
        add(efp, BorderLayout.WEST);
        add(ep, BorderLayout.CENTER);
        // Registers the panel for pulse() callbacks; pulse() removes it again.
        Pulse.addObject(this, 1);
    }

    public void done() {
        if (ep != null) ep.done();
    }

    public void pulse() {
        try {
            pulseCount++;
            // the goofy part of this is that you dont know a test is LISA Load until you see some evidence. LISA load doesnt have an event or
            // directive for this so this is our only shot to convert a set default filter to something that makes
            // sense for LISA load.
            if (ss.isLoadTesting()) {
                efp.configureForLoadTest(true);
                Pulse.removeObject(this);
            }
            // Gives up after 16 pulses if no load test has been seen, leaving the default filter
            // in place.
            if (pulseCount > 15) Pulse.removeObject(this);
        } catch (RemoteException e) {
            // On a remote failure polling stops for good and the filter stays unchanged.
            Pulse.removeObject(this);
        }
    }
}
