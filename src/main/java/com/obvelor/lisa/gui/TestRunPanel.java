/*
 * Monitors a single test run held by a Coordinator, either staged fresh from a registry and model
 * archive or attached read-only to an existing coordinator. setup builds the tabs: metrics, an
 * optional consolidated-baseline tab, and an events tab with a filter and simulator panel; a
 * failures tab is added later once errors appear. After setup the panel registers with Pulse, and
 * each pulse() reads status and error count from the coordinator. It then queues a Swing refresh
 * of the command menu, toolbar button, failures tab, simulator table and end-of-run handling. The
 * shared fields lastStatus, lastErrorCount, doneTEP and c drive every menu state; closePanel and
 * endItAll stop polling and release the sub-panels.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.platform.IPlatformAdapter;
import com.obvelor.lisa.platform.LisaPlatformAdapter;
import com.obvelor.lisa.stats.MetricsPanel;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestRunPanel extends LisaGuiPanel implements ActionListener,
        PulseCallback {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";

    private static final long serialVersionUID = -6081550470949484729L;

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.TestRunPanel");

    public static final String title = ModuleLegacy.resources.get("trp.title");

    public static final int AUTO_REFRESH_RATE = 3000;

    /**
     * Static, so every panel shares one adapter and setPlatformAdapter replaces it for all of them
     * at once.
     */
    private static IPlatformAdapter platformAdapter = LisaPlatformAdapter.getInstance();

    /**
     * Held so anonymous actions can pass the panel as a dialog parent, where this would mean the
     * action itself.
     */
    private TestRunPanel me = this;

    /**
     * Coordinator of the current run; becomes null after endItAll, after a restart destroys it, or
     * when staging fails, and pulse treats null as an ended run.
     */
    private Coordinator c = null;

    private String runName = "";

    /**
     * Starts at 0 and is refreshed from the coordinator on every pulse; updateCommands,
     * updateToolbar, setupFileMenu and actionPerformed all branch on it.
     */
    private int lastStatus = 0;

    /**
     * Stays -1 until the first pulse; the failures tab is added only once this exceeds zero.
     */
    private int lastErrorCount = -1;

    /**
     * Filled only when a pulse sees the run ended; a non-null value makes testEndedProcessing
     * select the last tab.
     */
    private List errorList = null;

    private JTabbedPane jt;

    /**
     * Tab count right after setup; a count above it means the failures tab has already been
     * appended as the last tab.
     */
    private int originalTabCount;

    private ConsolidatedBaselineMonitor monitor;

    private EventPanel ep = null;

    private MetricsPanel pp = null;

    private FailuresListPanel flp = null;

    /**
     * False only for the read-only constructor, which hides the restart action and shows a
     * disabled stop button instead of replay.
     */
    private boolean allowDoOvers = true;

    /**
     * Set once end-of-run processing has run; startTest clears it, and in actionPerformed an ended
     * run with this set is restarted rather than closed.
     */
    private boolean doneTEP;

    private boolean isVirtualService;

    private TestRegistry tr;

    private String coordServer;

    private ModelArchive mar;

    /**
     * The first stop request ends the test without asking; any later one asks the user, then
     * forces the end with endTest(true).
     */
    private boolean triedStopOnce = false;

    private String fileName = "";

    /**
     * Latched true so the event filter is switched to load-test mode only once per panel.
     */
    boolean loadTesting = false;

    /**
     * These actions are built on the first add2CommandsMenu call and then reused each time the
     * menu is rebuilt.
     */
    private Action pause;

    private Action unpause;

    private Action saver2xml;

    private Action saver2csv;

    private Action save2csv;

    private Action save2xml;

    private Action saveecsv;

    private Action start;

    private Action stop;

    private Action restart;

    private boolean keepRunning;

    private EventFilterPanel efp;

    private TestRunSimPanel simPanel;

    public TestRunPanel(TestRegistry tr, String coordServer, ModelArchive mar) throws Exception {
        this.tr = tr;
        this.coordServer = coordServer;
        this.mar = mar;
        // Staging errors escape the constructor, while errors after staging are logged inside
        // commonInit.
        crankUpTest();
    }

    /**
     * Used to create a read-only version of the monitor for existing coordinators
     * <br>
     * Tests run from here cannot be restarted.
     */
    public TestRunPanel(Coordinator c) {
        // Cleared before commonInit so the first menu and toolbar builds already treat the panel
        // as read-only.
        allowDoOvers = false;
        commonInit(c);
    }

    public static IPlatformAdapter getPlatformAdapter() {
        return platformAdapter;
    }

    public static void setPlatformAdapter(IPlatformAdapter platformAdapter) {
        TestRunPanel.platformAdapter = platformAdapter;
    }

    private void crankUpTest() throws Exception {
        // Also used by restart: each call stages a new coordinator, rebuilds every tab through
        // setup, and registers with Pulse again.
        Coordinator c = TestAdmin.stageNewTest(tr, coordServer, mar);
        commonInit(c);
    }

    private void commonInit(Coordinator c) {
        try {
            this.c = c;
            runName = c.getRunName();
            // Rather hackish way to determine if its a Virtual Service coming along
            isVirtualService = false;
            // Example: run name "Order [VS_Order_Run]" gives p = 6, tcName "Order", test
            // "VS_Order_Run", fileName "Order.tst" and a virtual service. The name must have text
            // before the bracket, since p > 0; otherwise fileName stays empty and the run counts
            // as an ordinary test.
            int p = runName.indexOf('[');
            if (p > 0 && runName.endsWith("]")) {
                String tcName = runName.substring(0, p).trim();
                String test = runName.substring(p + 1, runName.length() - 1);
                fileName = "" + tcName + ".tst";
                isVirtualService = test.equals("VS_" + tcName + "_Run");
            }
            // setup catches everything itself, so only a failure reading or parsing the run name
            // skips both setup and Pulse registration. Registering last means pulse never runs
            // before efp and the other tabs exist.
            setup();
            Pulse.addObject(this, 1);
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testrunp.setupprob"), ex);
        }
    }

    @Override
    public String getAppName() {
        return ModuleLegacy.resources.get("trp.title");
    }

    public String getRunName() {
        return runName;
    }

    @Override
    public boolean hasChanged() {
        return false;
    }

    @Override
    public String getContextHelpPage() {
        return ModuleLegacy.resources.get("gui.help.monitor.page");
    }

    @Override
    public boolean isRegistryDependent() {
        // The read-only constructor never sets coordServer, so such a panel reports false unless
        // setCoordServer is called.
        return (coordServer != null);
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.monitor");
    }

    @Override
    public void setupFileMenu(JMenuItem open, JMenuItem save,
            JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
        // These delays are set on the shared ToolTipManager, so they apply to tooltips across the
        // whole application, not just this panel.
        ToolTipManager.sharedInstance().setReshowDelay(10);
        ToolTipManager.sharedInstance().setInitialDelay(5);

        String closePlain = ModuleLegacy.resources.get("trp.menu.close-plain");
        String closeLeaveRunning = ModuleLegacy.resources.get("trp.menu.close-leaverunning");
        String closeTestEnded = ModuleLegacy.resources.get("trp.menu.close-testended");
        // close and close all
        if (lastStatus == Coordinator.STATUS_RUNNING) {
            close.setText(isVirtualService ? closePlain : closeLeaveRunning);
            close.setEnabled(true);
            close.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    closePanel(false);
                }
            });
        } else if (lastStatus == Coordinator.STATUS_ENDED) {
            close.setText(isVirtualService ? closePlain : closeTestEnded);
            close.setEnabled(true);
            close.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    endItAll();
                }
            });
        } else {
            close.setText(ModuleLegacy.resources.get("trp.menu.close-plain"));
            close.setEnabled(true);
            // The status is checked again at click time, because the run may have ended after the
            // menu was built.
            close.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (lastStatus == Coordinator.STATUS_ENDED) {
                        endItAll();
                    } else {
                        closePanel(false);
                    }
                }
            });
        }
        // hasChanged is always false, so the panel has nothing to save.
        save.setEnabled(false);
        saveAs.setEnabled(false);
        closeAll.setEnabled(true);
        updateToolbar();
    }

    /**
     * Refreshes the start/stop toolbar button for the current test status.
     */
    private synchronized void updateToolbar() {
        // master is null until the panel is attached to the main frame, and then there is no
        // toolbar to update.
        if (master == null) {
            return;
        }
        if (master.getCurrentActiveAppPanel() != this) {
            return; // If this is false, then we are hidden behind some other tab.
        }
        // Claims the shared start/stop button for this panel; endItAll releases it by registering
        // null.
        JButton startStopButton = LisaFrame.getLisaMainPanel().registerTestRunStartStop(this);
        LisaFrame.getLisaMainPanel().setTestRunStartStopEnabled(true);
        ImageIcon playIcon = ModuleLegacy.resources.getIcon("icon.toolbar.play-test" + LisaFrame.iconNameAppender);
        ImageIcon rePlayIcon = ModuleLegacy.resources.getIcon("icon.toolbar.reset-test" + LisaFrame.iconNameAppender);
        ImageIcon stopIcon = ModuleLegacy.resources.getIcon("icon.toolbar.stop-test" + LisaFrame.iconNameAppender);
        boolean enable;
        String tt;
        ImageIcon icon;
        String label;
        // Maps status to the button: before start it is play, while running it is stop, and in any
        // other status it is replay. A read-only panel shows a disabled stop instead of replay,
        // and a virtual service always gets a disabled button. The label is null unless toolbar
        // labels are on, which leaves the button icon-only.
        switch (lastStatus) {
            case Coordinator.STATUS_NOINIT:
            case Coordinator.STATUS_INIT:
                enable = !isVirtualService;
                tt = ModuleLegacy.resources.get("trp.startTest.tt");
                icon = playIcon;
                label = (LisaFrame.addToolbarLabels)?ModuleLegacy.resources.get("common.play.b"):null;
                break;
            case Coordinator.STATUS_RUNNING:
                enable = !isVirtualService;
                tt = ModuleLegacy.resources.get("trp.stop.tt");
                icon = stopIcon;
                label = (LisaFrame.addToolbarLabels)?ModuleLegacy.resources.get("common.stop.b"):null;
                break;
            default:
                if (allowDoOvers) {
                    enable = !isVirtualService;
                    tt = ModuleLegacy.resources.get("trp.reStartTest.tt");
                    icon = rePlayIcon;
                    label = (LisaFrame.addToolbarLabels)?ModuleLegacy.resources.get("common.replay.b"):null;
                } else {
                    enable = false;
                    tt = ModuleLegacy.resources.get("trp.stop.tt");
                    icon = stopIcon;
                    label = (LisaFrame.addToolbarLabels)?ModuleLegacy.resources.get("common.stop.b"):null;
                }
                break;
        }

        if (startStopButton != null) {
            startStopButton.setEnabled(enable);
            startStopButton.setToolTipText(tt);
            startStopButton.setIcon(icon);
            // The button becomes the image observer so an animated icon repaints on it.
            icon.setImageObserver(startStopButton);
            startStopButton.setText(label);
        }
    }

    @Override
    public void add2CommandsMenu(JMenu commandsMenu) {
        // A null pause marks actions that are not built yet; updateCommands uses the same test to
        // skip work before then.
        if (pause == null) {
            pause = new AbstractAction(ModuleLegacy.resources.get("trp.menu.pausemetrics")) {

                private static final long serialVersionUID = 2107410097313950310L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Every metrics action does nothing while the metrics panel is missing, which
                    // happens when setup failed before creating it.
                    if (pp == null) {
                        return;
                    }
                    pp.pauseCollection();
                }
            };
            unpause = new AbstractAction(ModuleLegacy.resources.get("trp.menu.unpausemetrics")) {

                private static final long serialVersionUID = 1060105421537292370L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pp == null) {
                        return;
                    }
                    pp.reStartCollection();
                }
            };
            saver2xml = new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecent2xml")) {

                private static final long serialVersionUID = -2908695565847463934L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pp == null) {
                        return;
                    }
                    // true for the XML entries and false for the CSV ones, the same pairing used
                    // by saveIntervals below.
                    pp.saveMetrics(true);
                }
            };
            saver2csv = new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecent2csv")) {

                private static final long serialVersionUID = 3484870158227744832L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pp == null) {
                        return;
                    }
                    pp.saveMetrics(false);
                }
            };
            save2csv = new AbstractAction(ModuleLegacy.resources.get("trp.menu.saveall2csv")) {

                private static final long serialVersionUID = 182038472569203639L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pp == null) {
                        return;
                    }
                    pp.saveIntervals(false);
                }
            };
            save2xml = new AbstractAction(ModuleLegacy.resources.get("trp.menu.saveall2xml")) {

                private static final long serialVersionUID = -8746103566343180102L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (pp == null) {
                        return;
                    }
                    pp.saveIntervals(true);
                }
            };
            saveecsv = new AbstractAction(ModuleLegacy.resources.get("trp.menu.saverecentevents2csv")) {

                private static final long serialVersionUID = 8255383969583528498L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (ep == null) {
                        return;
                    }
                    ep.writeEventsAsCSV();
                }
            };
            start = new AbstractAction(ModuleLegacy.resources.get("trp.menu.startTest")) {

                private static final long serialVersionUID = -7099886190521827617L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    startTest();
                }
            };
            stop = new AbstractAction(ModuleLegacy.resources.get("trp.menu.stopTest")) {

                private static final long serialVersionUID = 5770789169092748982L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    stopTest();
                }
            };
            restart = new AbstractAction(ModuleLegacy.resources.get("trp.menu.restartTest")) {

                private static final long serialVersionUID = -5305205119712942341L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The old coordinator is destroyed before a new one is staged, and c is
                    // cleared first so a failed staging leaves no stale coordinator behind.
                    try {
                        if (c != null) {
                            c.destroy();
                            c = null;
                        }
                        crankUpTest();
                    } catch (Exception ex) {
                        LisaGuiPanel.errorMsg(me, ModuleLegacy.resources.get("std.title"), ModuleLegacy.resources.get(
                                "std.errorStaging.errorex") + " " + ex.getMessage(), ex);
                    }
                }
            };
        }
        commandsMenu.add(pause);
        commandsMenu.add(unpause);
        commandsMenu.add(saver2xml);
        commandsMenu.add(saver2csv);
        commandsMenu.addSeparator();
        commandsMenu.add(save2csv);
        commandsMenu.add(save2xml);
        commandsMenu.addSeparator();
        commandsMenu.add(saveecsv);
        commandsMenu.addSeparator();
        commandsMenu.add(start);
        commandsMenu.add(stop);
        if (allowDoOvers) {
            commandsMenu.add(restart);
        }
        updateCommands();
    }

    public void updateCommands() {
        if (pause == null) {
            return;
        }
        // With no metrics panel, collection counts as paused, so only unpause can be enabled while
        // running.
        boolean isPaused = true;
        if (pp != null) {
            isPaused = pp.isPaused();
        }
        // Rules: pause and unpause follow the pause state while running; recent saves need a
        // running test; full interval saves need a running or ended one. Start needs an
        // initialised test, stop a running one and restart an ended one. A virtual service can
        // never start, stop or restart here.
        pause.setEnabled(lastStatus == Coordinator.STATUS_RUNNING && !isPaused);
        unpause.setEnabled(lastStatus == Coordinator.STATUS_RUNNING && isPaused);
        saver2xml.setEnabled(lastStatus == Coordinator.STATUS_RUNNING);
        saver2csv.setEnabled(lastStatus == Coordinator.STATUS_RUNNING);
        save2csv.setEnabled(lastStatus == Coordinator.STATUS_RUNNING || lastStatus == Coordinator.STATUS_ENDED);
        save2xml.setEnabled(lastStatus == Coordinator.STATUS_RUNNING  || lastStatus == Coordinator.STATUS_ENDED);
        boolean b = ep != null && ep.areThereEventsToSave();
        saveecsv.setEnabled(b);
        start.setEnabled(lastStatus == Coordinator.STATUS_INIT && !isVirtualService);
        stop.setEnabled(lastStatus == Coordinator.STATUS_RUNNING && !isVirtualService);
        if (allowDoOvers) {
            restart.setEnabled(lastStatus == Coordinator.STATUS_ENDED && !isVirtualService);
        }
    }

    private void setup() {
        try {
            // setup runs again on each restart, so it clears every old tab and drops the old
            // baseline monitor before rebuilding.
            removeAll();
            monitor = null;
            setLayout(new BorderLayout(0, 0));
            setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jt = new JTabbedPane(JTabbedPane.BOTTOM);
            add(jt, BorderLayout.CENTER);
            pp = new MetricsPanel(TestManager.getLisaFrame(), c);
            jt.add(ModuleLegacy.resources.get("trp.metricGraphs.tab"), pp);
            // The baseline tab appears only for a test coordinator whose test case is a
            // consolidated baseline. If the monitor rejects its arguments, the error is shown and
            // the rest of the panel is still built.
            if (c instanceof TestCoordinator) {
                TestCase testCase = ((TestCoordinator) c).getTestCase();
                if(testCase != null && testCase.isConsolidatedBaseline()){
                    try {
                        monitor = new ConsolidatedBaselineMonitor(this, c, testCase);
                        jt.add(ModuleCore.resources.get("gui.TestRunPanel.consolidated.baseline"), monitor);
                    } catch (IllegalArgumentException iae) {
                        errorMsg((JFrame) manager, title, iae.getMessage());
                    }
                }
            }
            JSplitPane jsp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
            JSplitPane jsp2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            ep = new EventPanel(c, this);
            efp = new EventFilterPanel(ep.getEventModel());
            jsp2.add(efp);
            if (c instanceof TestCoordinator) {
                simPanel = new TestRunSimPanel((TestCoordinator) c, this);
                jsp2.add(simPanel);
            } else {
                jsp2.add(new JLabel());
            }
            jsp1.add(jsp2);
            jsp1.add(ep);
            // Fixed pixel positions for the dividers: 245 across for the filter column and 350
            // down for the filter above the simulator table.
            jsp1.setDividerLocation(245);
            jsp2.setDividerLocation(350);
            jt.add(ModuleLegacy.resources.get("trp.eventPanel.tab"), jsp1);
            // Recorded after every fixed tab, the baseline tab included, so updateFailureEvents
            // can tell whether its tab is already present.
            originalTabCount = jt.getTabCount();
            SwingMisc.repaintContainer(this);
            // The first-time help is shown only for a run that has not started yet.
            if (c.getStatus() == Coordinator.STATUS_INIT) {
                doFirstTimeHelpMsgDlg((Frame) this.manager, "TestRunPanel.help", title, ModuleLegacy.resources.get(
                        "trp.firstTimeHelp"));
            }
        } catch (Throwable ex) {
            String msg = ModuleLegacy.resources.get("trp.badinittest.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // "Close" closes the panel; any other command is treated as the start/stop button and
            // acts on the current status.
            if (e.getActionCommand().equals("Close")) {
                if (getLastStatus() == Coordinator.STATUS_ENDED) {
                    endItAll();
                } else {
                    this.closePanel(false);
                }
            } else {
                switch (getLastStatus()) {
                    case Coordinator.STATUS_INIT:
                        startTest();
                        break;
                    case Coordinator.STATUS_RUNNING:
                        stopTest();
                        break;
                    case Coordinator.STATUS_ENDED:
                        // An ended run whose end processing has finished is restarted with a fresh
                        // coordinator. If that processing has not run yet, the panel is closed
                        // instead.
                        if (doneTEP) {
                            if(monitor != null){
	                            monitor.cleanup();
	                            monitor = null;
                            }
							if (c != null) {
								c.destroy(); 
								c = null;
							}
                            crankUpTest();
                            break;
                        }
                        endItAll();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Any failure here, including a failed restart, tears the panel down.
            endItAll();
        }
    }

    public void pulse() {
        if (c != null) {
            try {
                setLastStatus(c.getStatus());
                // The load-test switch is latched, so the filter panel is reconfigured only on the
                // first pulse that reports load testing.
                if (!loadTesting && c.isLoadTesting()) {
                    loadTesting = true;
                    efp.configureForLoadTest(false);
                }
                lastErrorCount = c.getErrorEventListSize();
                // When the run ends, the full error list is fetched once and polling stops, so
                // later refreshes come only from explicit calls.
                if (lastStatus == Coordinator.STATUS_ENDED) {
                    errorList = c.getErrorEvents();
                    Pulse.removeObject(this);
                }
            } catch (Exception ex) {
                LisaGuiPanel.errorMsg(this, title,
                        ModuleLegacy.resources.get("trp.coordcommfailed.errorex") + " " + ex.getMessage(), ex);
                endItAll();
            }
        } else {
            Pulse.removeObject(this);
            c = null;
            setLastStatus(Coordinator.STATUS_ENDED);
        }
        // The widget updates are queued on the Swing event thread, because pulse can also be
        // called directly, as stopTest does.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                updateCommands();
                updateToolbar();
                updateFailureEvents();
                if (simPanel != null) {
                    try {
                        simPanel.fillSimsTable();
                    } catch (Exception ex) {
                        cat.error(ModuleLegacy.resources.get("trsimp.refreshErr") + " " + ex.getMessage(), ex);
                    }
                }
                // testEndedProcessing may be reached more than once, for example through
                // stopTest's direct pulse, and its doneTEP guard keeps the work to one pass.
                if (lastStatus == Coordinator.STATUS_ENDED) {
                    testEndedProcessing();
                }
            }
        });
    }

    public void startTest() {
        try {
            c.startTest();
            // Clearing doneTEP lets end processing and failure updates run again for the new run,
            // and clearing triedStopOnce makes the next stop graceful again.
            doneTEP = false;
            // Set to the initialised state locally rather than running; the next pulse replaces it
            // with the coordinator's real status.
            setLastStatus(Coordinator.STATUS_INIT);
            triedStopOnce = false;
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("trp.start.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, ex);
        }
    }

    private void testEndedProcessing() {
        // Called before doneTEP is set, because updateFailureEvents returns early afterwards, so
        // the failures tab gets its final count first.
        updateFailureEvents();
        if (doneTEP) {
            return;
        }
        doneTEP = true;
        // the events tab takes the run's last events, its end among them
        ep.done();
        try {
            if (errorList != null) {
                // The last tab is the failures tab if one was added, otherwise the events tab.
                jt.setSelectedIndex(jt.getTabCount() - 1);
            }
        } catch (Exception ex) {
            cat.error("Couldn't collect test error message.", ex);
        }
    }

    private void updateFailureEvents() {
        try {
            if (doneTEP) {
                return;
            }
            // Example: with 2 fixed tabs and 3 errors, the tab count 2 equals originalTabCount, so
            // a red failures tab titled with 3 is appended. A later pulse with 5 errors sees 3
            // tabs, retitles the last tab and refreshes the list.
            if (lastErrorCount > 0) {
                String text = ModuleLegacy.resources.get("trp.errorPanel.tab",
                        new Object[] { new Integer(lastErrorCount) });
                if (jt.getTabCount() == originalTabCount) {
                    // After a restart, setup has rebuilt the tabs, so the existing failures panel
                    // is emptied and refilled before being re-added.
                    if (flp == null) {
                        flp = new FailuresListPanel(c, this);
                    } else {
                        flp.clearAll();
                        flp.updateFailureEvents(c);
                    }
                    jt.add(text, flp);
                    jt.setForegroundAt(jt.getTabCount() - 1, Color.RED);
                } else {
                    jt.setTitleAt(jt.getTabCount() - 1, text);
                    flp.updateFailureEvents(c);
                }
            }
        } catch (Exception ex) {
            cat.error("Couldn't collect test error message.", ex);
        }
    }

    public void stopTest() {
        if (c == null) {
            return;
        }
        try {
            // The first request ends the test gently with no prompt; later requests ask, then
            // force it. The flag is set only after the request succeeds.
            if (!triedStopOnce || LisaGuiPanel.askYesNo(this, title,
                    ModuleLegacy.resources.get("trp.killNotStop.ask"))) {
                c.endTest(triedStopOnce);
                // Polled at once so status and widgets update without waiting for the next pulse.
                pulse();
                triedStopOnce = true;
            }
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("trp.stop.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, ex);
        }
    }

    @Override
    public boolean closePanel(boolean mustClose) {
        // Closing a running test needs confirmation; a refusal keeps the panel open and returns
        // false.
        if (getLastStatus() == Coordinator.STATUS_RUNNING) {
            if (c != null) {
                if (!LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("trp.closeLeaveRunning.ask"))) {
                    return false;
                }
            }
        }
        // A test that was staged but never started is ended before the panel goes away.
        shutdownUnstartedTests();
        Pulse.removeObject(this);
        if (ep != null) {
            ep.done();
        }
        if (pp != null) {
            pp.stopMonitoring();
        }
        if (monitor != null) {
            monitor.cleanup();
        }
        // Only mustClose destroys the coordinator through endItAll; otherwise only destroy() runs
        // and c is left as it is, so a running test keeps running.
        if (mustClose) {
            endItAll();
        } else {
            destroy();
        }
        return true;
    }

    public void endItAll() {
        try {
            Pulse.removeObject(this);
            if (monitor != null) {
                monitor.cleanup();
            }
            ep.done();
            if (c != null) {
                try {
                    // Only BaseCoordinator instances are destroyed; any other coordinator is just
                    // dropped. A RemoteException means the remote coordinator is already gone, so
                    // it is logged at debug level and ignored.
                    if (c instanceof BaseCoordinator) {
                        c.destroy();
                    }
                } catch (RemoteException e) {
                    cat.debug("The remote instance of the coordinator does not exist. Ignoring the NoSuchObjectException.");
                }
                c = null;
            }
            // Releases the shared start/stop button and resets the actions menu, since this panel
            // no longer drives them.
            LisaFrame.getLisaMainPanel().registerTestRunStartStop(null);
            GuiMenuBar.resetActionsMenu();
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("trp.erroratend.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, ex);
            cat.error(ModuleLegacy.resources.get("gui.testrunp.error"), ex);
        }
        // Runs even when cleanup failed, so the panel is always disposed.
        destroy();
    }

    public Coordinator getC() {
        return c;
    }

    public boolean isDoneTEP() {
        return doneTEP;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public void setLastStatus(int lastStatus) {
        this.lastStatus = lastStatus;
    }

    public MetricsPanel getPp() {
        return pp;
    }

    public void setPp(MetricsPanel pp) {
        this.pp = pp;
    }

    public EventPanel getEp() {
        return ep;
    }

    public void setEp(EventPanel ep) {
        this.ep = ep;
    }

    public TestRegistry getTr() {
        return tr;
    }

    public void setTr(TestRegistry tr) {
        this.tr = tr;
    }

    public String getCoordServer() {
        return coordServer;
    }

    public void setCoordServer(String coordServer) {
        this.coordServer = coordServer;
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public ModelArchive getMAR() {
        return mar;
    }

    public void setMAR(ModelArchive MAR) {
        mar = MAR;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isAllowDoOvers() {
        return allowDoOvers;
    }

    public void refreshModelArchive() {
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
        // Rebuilds the archive from the current project with the same archive info. mar must be
        // set, which the read-only constructor does not do unless setMAR is called.
        ModelArchiveInfo marInfo = mar.getMARInfo();
        mar = new ModelArchive(project, marInfo);
    }

    public boolean isVirtualService() {
        return isVirtualService;
    }

    public void setKeepRunning(boolean b) {
        this.keepRunning = b;
    }

    public boolean isKeepRunning() {
        return this.keepRunning;
    }

    private void shutdownUnstartedTests() {
        if (this.c != null) {
            try {
                // Only a test still in the initialised state is ended, and gently; a
                // RemoteException is logged as a warning so closing continues.
                if (this.c.getStatus() == Coordinator.STATUS_INIT) {
                    this.c.endTest(false);
                }
            } catch (RemoteException e) {
                cat.warn("Couldn't tell the coord to end the test", e);
            }
        }
    }
}
