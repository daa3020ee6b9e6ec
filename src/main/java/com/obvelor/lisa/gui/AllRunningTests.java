/*
 * Shows the running tests in a table, refreshing it on a repeating Pulse timer, and offers stop,
 * kill, optimize and view buttons that act on the selected row. Each pulse with the panel showing
 * calls buildTestTable, which reads the registry on a background thread and then, on the event
 * dispatch thread, swaps the table rows and allTests together so that a row index also indexes
 * allTests. The action handlers use that shared index. The buttons are shown only when the current
 * user has each permission, and a "user" change from LisaSecurityManager rechecks them.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A panel for showing a list of all the tests running.
 */
class AllRunningTests extends JPanel implements ActionListener, PulseCallback, PropertyChangeListener {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.AllRunningTests");
    /**
     * Title used for every info, error and confirm dialog this panel shows.
     */
    private static final String title = ModuleLegacy.resources.get("rtest.title",new String[]{});

    private JButton stopButton, killButton, optimizeButton, viewButton;
    /**
     * Coordinators behind the rows last shown, in row order; replaced only on the event dispatch
     * thread, in the same task that replaces the rows.
     */
    private Vector allTests = new Vector();
    /**
     * Created once, by the first buildTestTable call; later calls only replace its model rows.
     */
    private JTable testsTable;
    private JPanel buttonPanel;

    /**
     * Create a new all running tests panel
     *
     * @param lgp manager for the panels, but not used...
     */
    public AllRunningTests(LisaUIManager lgp) {
        // setup must run first: it builds testsTable, which the scroll pane and the pulse refresh
        // depend on.
        setup();


        // Starts the refresh cycle; each pulse schedules the next one.
        Pulse.addOneTimer(10, this);
    }

    /**
     * Pulse callback
     */
    public void pulse() {
        // The finally block reschedules the timer even if the refresh throws, so one failure does
        // not stop later refreshes.
        try {
            if (isShowing()) {
                buildTestTable();
            }
            else {
                // While the panel is hidden the table is not rebuilt; the registry is fetched and
                // the result is not used here.
                TestAdmin.getTestRegistry();
            }
        }
        finally {
            Pulse.addOneTimer(10, this);
        }
    }

    private void buildTestTable() {
        final Vector tests = new Vector();
        String columns[] = new String[]{ModuleLegacy.resources.get("rtest.col.test",new String[]{}),
                ModuleLegacy.resources.get("rtest.col.status",new String[]{}),
                ModuleLegacy.resources.get("rtest.col.start",new String[]{}),
                ModuleLegacy.resources.get("rtest.col.instances",new String[]{}),
                ModuleLegacy.resources.get("rtest.col.avgTime",new String[]{}),
                ModuleLegacy.resources.get("rtest.col.timeLeft",new String[]{})};
        // The table model always gets 50 rows here, because tests is a new empty
        // Vector; rows past the running tests stay null and show blank.
        final String[][] testData = new String[tests.size() + 50][columns.length];

        // On the first call the model starts with the 50 empty rows; the thread below fills the
        // same testData array and then pushes it into the model.
        if (testsTable == null) {
            testsTable = new RunningTestsJTable(new DefaultTableModel(testData, columns));
            StripedTableCellRenderer.installInTable(testsTable);
        }

        // Registry reads can throw RemoteException, so they run on their own thread rather than
        // the event dispatch thread; a new thread is started on each call.
        Thread t = new Thread("Refresh Registry Tables") {
            public void run() {
                try {
                    final TestRegistry treg = TestAdmin.getTestRegistry();
                    String s;
                    TestRunInfo tr;
                    Vector running = tests;
                    if (treg != null) {
                        // If the registry is null, running stays the empty Vector set above and
                        // the loop fills no rows.
                        running = TestAdmin.allRunningTests();
                    }
                    // Copy into a final local so the Swing task below can publish the same list
                    // that filled the rows.
                    final Vector shown = running;

                    int col = 0;
                    int size = running.size();
                    // Stops at the shorter of the running list and the 50 table rows, and resets
                    // col to 0 for each row. With 3 running tests, rows 0 to 2 get all six columns
                    // and rows 3 to 49 stay null; with 60 tests only the first 50 are shown.
                    for (int i = 0; i < size && i < testData.length; i++, col = 0) {
                        Coordinator c = (Coordinator)running.elementAt(i);
                        testData[i][col++] = c.getRunName();
                        // Only a running test fetches stats; every other status leaves tr null, so
                        // its instances and average time cells are blank.
                        switch (c.getStatus()) {
                        case Coordinator.STATUS_INIT:
                            s = ModuleLegacy.resources.get("rtest.col.2.value.init",new String[]{});
                            tr = null;
                            break;
                        case Coordinator.STATUS_RUNNING:
                            s = ModuleLegacy.resources.get("rtest.col.2.value.running",new String[]{});
                            tr = c.getTestStats();
                            break;
                        case Coordinator.STATUS_ENDED:
                            s = ModuleLegacy.resources.get("rtest.col.2.value.ended",new String[]{});
                            tr = null;
                            break;
                        default:
                            s = ModuleLegacy.resources.get("rtest.col.2.value.unknown",new String[]{});
                            tr = null;
                            break;
                        }
                        testData[i][col++] = s;
                        long start = c.getStartTime();
                        // A start time of zero or less shows the "n/a" text instead of a date.
                        if (start <= 0l) {
                            testData[i][col++] = ModuleLegacy.resources.get("rtest.col.6.value.na",new String[]{});
                        }
                        else {
                            testData[i][col++] = new Date(start).toString();
                        }
                        if (tr == null) {
                            testData[i][col++] = "";
                            testData[i][col++] = "";
                        }
                        else {
                            testData[i][col++] = String.valueOf(tr.getInstances());
                            testData[i][col++] = String.valueOf(tr.getAvgTime());
                        }
                        long end = c.getEstimatedEndTime();
                        // The estimated end follows the same rule as the start: zero or less shows
                        // "n/a".
                        if (end <= 0l) {
                            testData[i][col++] = ModuleLegacy.resources.get("rtest.col.6.value.na",new String[]{});
                        }
                        else {
                            testData[i][col++] = new Date(end).toString();
                        }
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // With no registry nothing is replaced, so the table and allTests keep
                            // the previous refresh.
                            if (treg != null) {
                                // Set together with the rows so the selected row index keeps
                                // pointing at the matching coordinator.
                                allTests = shown;
                                DefaultTableModel dm = (DefaultTableModel)testsTable.getModel();
                                int currSize = dm.getRowCount();
                                // The selection is read before the rows are cleared, because
                                // fireTableDataChanged drops it.
                                int selected = testsTable.getSelectedRow();
                                if (currSize > 0) {
                                    dm.getDataVector().removeAllElements();
                                }
                                if (testData.length > 0) {
                                    Vector v = dm.getDataVector();
                                    v.addAll(convertToVector(testData));
                                }
                                dm.fireTableDataChanged();
                                /* makes sure that if the data hasn't changed, we keep any selections */
                                if (selected > -1 && testData.length == currSize) {
                                    testsTable.setRowSelectionInterval(selected, selected);
                                }
                            }
                        }
                    });
                }
                catch (RemoteException re) {
                    //IGNORE
                }
                catch (Exception ex) {
                    cat.error(ModuleLegacy.resources.get("rtest.runningtestsdata.error",new String[]{}), ex);
                }
            }
        };
        t.start();
    }

    /**
     * Create all the GUI elements and layout
     */
    private void setup() {
        // Registers for security changes so propertyChange can update the buttons when the user
        // changes.
        LisaSecurityManager.addPropertyChangeListener(this);
        setLayout(new BorderLayout());
        // Must run before the scroll pane is built, since this call creates testsTable.
        buildTestTable();

        JScrollPane jp = new JScrollPane(testsTable);
        add(jp, BorderLayout.CENTER);
        testsTable.setGridColor(Color.gray);

        buttonPanel = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
        // The panel itself listens to all four buttons; actionPerformed tells them apart by
        // source.
        stopButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.stopTest.tt",new String[]{}),
                                                           ModuleLegacy.resources.getIcon("icon.red-stop",new Object[]{}),
                                                           this);
        killButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.killTest.tt",new String[]{}),
                                                           ModuleLegacy.resources.getIcon("icon.circle-slash",new Object[]{}),
                                                           this);
        optimizeButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.optimizeTest.tt",new String[]{}),
                                                               ModuleLegacy.resources.getIcon("icon.graph",new Object[]{}),
                                                               this);
        viewButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.viewTest.tt",new String[]{}),
                                                           ModuleLegacy.resources.getIcon("icon.magnifier",new Object[]{}),
                                                           this);
        boolean hasStopTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_TEST, false);
        // Each button is added only with its permission; updateButtonPanel may later add or
        // remove them.
        if (hasStopTestPermission) buttonPanel.add(stopButton);
        boolean hasKillTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.KILL_TEST, false);
        if (hasKillTestPermission) buttonPanel.add(killButton);
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.OPTIMIZE_TEST, false)) buttonPanel.add(optimizeButton);
        if (LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST, false)) buttonPanel.add(viewButton);

        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the selected row, or a negative value after telling the user to pick a test; callers
     * act only on 0 or more.
     */
    private int getSelTest() {
        int i = testsTable.getSelectedRow();
        if (i < 0) {
            LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("rtest.selecttestfirst.msg",new String[]{}));
        }
        return i;
    }

    /**
     * Handle events
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        // Stop and kill share doStopTest; the kill flag is true only when the source is
        // killButton.
        int i = -1;
        if (e.getSource().equals(stopButton) || e.getSource().equals(killButton)) {
            if ((i = getSelTest()) >= 0) {
                doStopTest(i, e.getSource() == killButton);
            }
        }
        else if (e.getSource().equals(optimizeButton)) {
            if ((i = getSelTest()) >= 0) {
                doOptimizer(i);
            }
        }
        else if (e.getSource().equals(viewButton)) {
            if ((i = getSelTest()) >= 0) {
                doTestRunPanel(i);
            }
        }
    }

    /**
     * A selected blank row past the end of allTests makes elementAt throw, which is reported as an
     * invalid selection. Any other failure shows an error dialog with the exception message.
     */
    private void doStopTest(int test, boolean kill) {
        try {
            Coordinator c = (Coordinator)allTests.elementAt(test);

            // The confirm text is filled with the kill or stop word and the test's run name; the
            // test ends only if the user answers yes.
            Object fill[] = new Object[]{(kill ? ModuleLegacy.resources.get("rtest.kill.word",new String[]{}) : ModuleLegacy.resources.get("rtest.stop.word",new String[]{})),
                                         c.getRunName()};
            if (!LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("rtest.confirmstop",fill))) {
                return;
            }
            c.endTest(kill);
        }
        catch (ArrayIndexOutOfBoundsException aoe) {
            String msg = ModuleLegacy.resources.get("rtest.testselectnotvalid.error",new String[]{});
            LisaGuiPanel.errorMsg(this, title, msg);
        }
        catch (Exception e) {
            String msg = ModuleLegacy.resources.get("rtest.stoping.errorex",new String[]{})+e.getMessage();
            LisaGuiPanel.errorMsg(this, title, msg, e);
        }
    }

    /**
     * Opens an optimizer tab only for a TestCoordinator; any other coordinator gets an info
     * message. Failures here are logged and no dialog is shown.
     */
    private void doOptimizer(int test) {
        try {
            Coordinator c = (Coordinator)allTests.elementAt(test);
            if (!(c instanceof TestCoordinator)) {
                LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.gui.AllRunningTests.str.0",new String[]{}));
                return;

            }
            TestCoordinator tc = (TestCoordinator)c;

            LisaFrame.getLisaMainPanel().addOptimizerPanelTab(c.getRunName(), ModuleLegacy.resources.getIcon("icon.graph",new Object[]{}), new LoadOptimizerFrame(tc), null);
        }
        catch (ArrayIndexOutOfBoundsException aoe) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badtest",new String[]{}));
        }
        catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badloadop",new String[]{}), e);
        }
    }

    /**
     * Shows the selected coordinator in the main panel, then refreshes the registry label; a blank
     * row or other failure is only logged.
     */
    private void doTestRunPanel(int test) {
        try {
            Coordinator c = (Coordinator)allTests.elementAt(test);
            LisaFrame.getLisaMainPanel().showCoordinator(c, false);
            LisaFrame.getLisaMainPanel().setTestRegistryLabel();
        }
        catch (ArrayIndexOutOfBoundsException aoe) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.badtest",new String[]{}));
        }
        catch (Exception e) {
            cat.error(ModuleLegacy.resources.get("gui.runningtests.loadtestprob",new String[]{}), e);
        }
    }

    /**
     * Turns each row into its own Vector, giving the Vector-of-Vectors layout a DefaultTableModel
     * data vector uses. A null array gives null and a null row becomes a null element.
     */
    private static Vector convertToVector(Object[][] anArray) {
        if (anArray == null) {
            return null;
        }
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++) {
            v.addElement(convertToVector(anArray[i]));
        }
        return v;
    }

    /**
     * Copies the elements in order into a new Vector sized to the array.
     */
    protected static Vector convertToVector(Object[] anArray) {
        if (anArray == null) {
            return null;
        }
        Vector v = new Vector(anArray.length);
        for (int i = 0; i < anArray.length; i++) {
            v.addElement(anArray[i]);
        }
        return v;
    }


    /** 
     * Based on current permissions, shows or hides the buttons.
     */
    private void updateButtonPanel() {
        boolean hasStopTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.STOP_TEST, false);
        boolean hasKillTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.KILL_TEST, false);
        boolean hasOptimizeTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.OPTIMIZE_TEST, false);
        boolean hasViewTestPermission = LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST, false);
    
        // Tracks whether any button was added or removed, so layout and repaint run only on a real
        // change.
        boolean componentAddedOrRemoved = false;
        if (hasStopTestPermission) {
            if (!buttonPanel.isAncestorOf(stopButton)) {
                buttonPanel.add(stopButton, 0);
                componentAddedOrRemoved = true;
            }
        } else {
            if (buttonPanel.isAncestorOf(stopButton)) {
                buttonPanel.remove(stopButton);
                componentAddedOrRemoved = true;
            }
        }

        if (hasKillTestPermission) {
            if (!buttonPanel.isAncestorOf(killButton)) {
                buttonPanel.add(killButton, SwingMisc.getComponentIndex(stopButton)+1);
                componentAddedOrRemoved = true;
            }
        } else {
            if (buttonPanel.isAncestorOf(killButton)) {
                buttonPanel.remove(killButton);
                componentAddedOrRemoved = true;
            }
        }

        if (hasOptimizeTestPermission) {
            if (!buttonPanel.isAncestorOf(optimizeButton)) {
                // Taking the larger of the two indexes puts optimize after whichever of stop and
                // kill comes last in the panel.
                int addIndex = Math.max(SwingMisc.getComponentIndex(stopButton),SwingMisc.getComponentIndex(killButton))+1;
                buttonPanel.add(optimizeButton, addIndex);
                componentAddedOrRemoved = true;
            }
        } else {
            if (buttonPanel.isAncestorOf(optimizeButton)) {
                buttonPanel.remove(optimizeButton);
                componentAddedOrRemoved = true;
            }
        }

        if (hasViewTestPermission) {
            if (!buttonPanel.isAncestorOf(viewButton)) {
                buttonPanel.add(viewButton);
                componentAddedOrRemoved = true;
            }
        } else {
            if (buttonPanel.isAncestorOf(viewButton)) {
                buttonPanel.remove(viewButton);
                componentAddedOrRemoved = true;
            }
        }
        
        // revalidate relays out the flow panel and repaint clears any removed buttons from the
        // screen.
        if (componentAddedOrRemoved) {
            buttonPanel.revalidate();
            buttonPanel.repaint();
        }
    }


    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Only a "user" change whose source is the LisaSecurityManager class object itself is
        // handled; any other event, or null, is ignored.
        if (propertyChangeEvent != null && LisaSecurityManager.class == propertyChangeEvent.getSource() && 
            "user".equals(propertyChangeEvent.getPropertyName())) {

            // The button update runs later on the event dispatch thread, where Swing components
            // are meant to be changed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateButtonPanel();
                }
            });
        }
    }

}
