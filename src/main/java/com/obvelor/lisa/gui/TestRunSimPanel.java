/*
 * Shows the simulators that a test coordinator currently runs, in a table, and lets the user
 * change their instance counts or add a new simulator. The constructor builds the layout through
 * setup, which also schedules the first table fill on the Swing event thread. fillSimsTable
 * fetches the simulator map on a background thread and hands finished rows back to the event
 * thread. The update button reads each row's pending change from column 2 and applies it through
 * processInstanceChange; the add button goes through processNewSim. Both paths then refill the
 * table. The simulators and simInstances arrays are shared by position with the table rows.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestDefException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestRunSimPanel extends JPanel implements ActionListener, CellEditorListener {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.TestRunSimPanel");

    /**
     * Coordinator that supplies the simulator map and receives instance changes and new
     * simulators.
     */
    TestCoordinator c;

    JPanel sjtp = null;

    /**
     * Rebuilt on each fill in the iteration order of the coordinator's map, so row i of the table
     * corresponds to simulators[i].
     */
    Simulator[] simulators = null;

    /**
     * Column 2 text per row, kept across a refill only when the row count has not changed.
     */
    String[] simInstances = null;

    JButton[] simChangeButtons = null;

    SimulatorJTable sjt = null;

    JComboBox simNewName;

    JTextField simNewInstances;

    JButton simNewConfirm;

    LisaGuiPanel owner = null;

    /**
     * If setup throws, the panel shows a label with the exception text instead of propagating it,
     * so construction itself does not fail.
     */
    public TestRunSimPanel(TestCoordinator c, LisaGuiPanel owner) {
        try {
            this.owner = owner;
            this.c=c;
            setup();
        } catch (Exception ex) {
            add(new JLabel(ModuleLegacy.resources.get("trsimp.errorbuilding.errorex", new String[0]) + " " + ex.toString()), "Center");
        }
    }

    private void setup() throws Exception {
        setLayout(new BorderLayout());
        JPanel simTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("trsimp.sims.l", new String[0]));
        add(simTitle, "North");
        JPanel simButtons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        // The action command of the update button is this resource string, and actionPerformed
        // recognises update clicks by comparing against the same string.
        JButton sbtn = ButtonManager.makeIconButton(ModuleLegacy.resources.get("trsimp.update.tt", new String[0]), ModuleLegacy.resources.getIcon("icon.up-arrow", new Object[0]), ModuleCore.resources.get("autogen.gui.TestRunSimPanel.str.0", new String[0]), this);
        simButtons.add(sbtn);
        JButton refresh = ButtonManager.makeIconButton(ModuleLegacy.resources.get("trsimp.refresh.tt", new String[0]), ModuleLegacy.resources.getIcon("icon.reset", new Object[0]), new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    TestRunSimPanel.this.fillSimsTable();
                } catch (Exception ex) {
                    TestRunSimPanel.cat.error(ModuleLegacy.resources.get("trsimp.refreshErr", new String[0]) + " " + ex.getMessage(), ex);
                }
            }
        });
        simButtons.add(refresh);
        this.sjtp = new JPanel(new BorderLayout());
        if (this.sjt == null)
            this.sjt = new SimulatorJTable(this);
        JScrollPane jp = new JScrollPane(this.sjt);
        this.sjtp.add(jp, "Center");
        this.sjtp.add(simButtons, "South");
        add(this.sjtp, "Center");
        JPanel nSTitle = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("trsimp.addsim.l", new String[0]));
        JPanel holdNewSims = new JPanel(new BorderLayout());
        holdNewSims.add(nSTitle, "North");
        JPanel newSim = new JPanel(new FlowLayout(FlowLayout.CENTER));
        this.simNewName = setupSimulatorDropDown();
        this.simNewName.setToolTipText(ModuleLegacy.resources.get("trsimp.addsim.newname", new String[0]));
        this.simNewInstances = new JTextField(3);
        this.simNewInstances.setToolTipText(ModuleLegacy.resources.get("trsimp.addsim.newinstance", new String[0]));
        // The add button is recognised in actionPerformed by its source object, not by its action
        // command.
        this.simNewConfirm = ButtonManager.makeIconButton(ModuleLegacy.resources.get("trsimp.addsim.tt", new String[0]), ModuleLegacy.resources.getIcon("icon.plus-light", new Object[0]), ModuleCore.resources.get("autogen.dynexec.callparamtree.DTArray.str.0", new String[0]), this);
        newSim.add(this.simNewConfirm);
        newSim.add(this.simNewInstances);
        newSim.add(this.simNewName);
        holdNewSims.add(newSim, "South");
        add(holdNewSims, "South");
        // Deferred to the event thread so the first fill runs after construction finishes. A
        // failure here gives an information message rather than an error dialog.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    TestRunSimPanel.this.fillSimsTable();
                } catch (Exception ex) {
                    TestRunSimPanel.cat.debug("Couldn't do first fill: " + ex.getMessage(), ex);
                    String msg = ModuleCore.resources.get("autogen.gui.TestRunSimPanel.str.1", new String[0]);
                    LisaGuiPanel.infoMsg(TestRunSimPanel.this.sjtp, ModuleCore.resources.get("autogen.gui.TestRunSimPanel.str.2", new String[0]), msg);
                }
            }
        });
    }

    /**
     * Does nothing while a cell is being edited, so a refill cannot overwrite the edit. The remote
     * call runs on a new thread so the GUI does not block, and the table is updated through
     * invokeLater. Failures inside the thread are only logged and do not reach the caller.
     */
    void fillSimsTable() throws Exception {
        if (this.sjt.isEditing())
            return;
        Thread t = new Thread() {
            @Override
			public void run() {
                try {
                    Map<String, Simulator> simHT = TestRunSimPanel.this.c.getSimulators();
                    Iterator<Simulator> e = simHT.values().iterator();
                    TestRunSimPanel.this.simulators = new Simulator[simHT.size()];
                    TestRunSimPanel.this.simInstances = new String[simHT.size()];
                    final Object[] rows = new Object[simHT.size()];
                    Object[] cols = null;
                    TableModel tm = TestRunSimPanel.this.sjt.getModel();
                    // Typed values are copied back by position only when the row count matches.
                    // For example, three rows and three simulators keep their column 2 text. If a
                    // fourth simulator appears, all typed values start empty.
                    if (tm.getRowCount() == TestRunSimPanel.this.simInstances.length)
                        for (int k = 0; k < TestRunSimPanel.this.simInstances.length; k++)
                            TestRunSimPanel.this.simInstances[k] = (String)tm.getValueAt(k, 2);
                    int i = 0;
                    while (e.hasNext()) {
                        cols = new Object[3];
                        TestRunSimPanel.this.simulators[i] = e.next();
                        String name = TestRunSimPanel.this.simulators[i].getName();
                        cols[0] = new String(name);
                        // Column 0 holds the name and column 1 the current instance count as text.
                        cols[1] = new String(String.valueOf(TestRunSimPanel.this.simulators[i].getNumInstances()));
                        // Column 2 is set to an empty string rather than null, so actionPerformed
                        // can trim it.
                        if (TestRunSimPanel.this.simInstances[i] == null)
                            TestRunSimPanel.this.simInstances[i] = "";
                        cols[2] = TestRunSimPanel.this.simInstances[i];
                        rows[i] = cols;
                        i++;
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            TestRunSimPanel.this.sjt.refresh(rows, TestRunSimPanel.this);
                        }
                    });
                } catch (Exception ex) {
                    TestRunSimPanel.cat.error("An error occured while trying refresh the Simulator panel for the test run. " + ex.getMessage(), ex);
                }
            }
        };
        t.start();
    }

    /**
     * Asks the test registry for simulator servers in the coordinator's lab; the lab name is null
     * when there is no coordinator server. Only servers the user is authorised for are kept, and
     * their full service URLs become the entries. The box is editable, so a name not in the list
     * can also be typed.
     */
    private JComboBox<String> setupSimulatorDropDown() {
        TestRegistry tr = TestAdmin.getTestRegistry();
        Map<String, SimulatorServer> sims = new Hashtable<String, SimulatorServer>();
        if (tr != null)
            try {
                String labName = null;
                if (this.c != null && this.c.getCoordinatorServer() != null)
                    labName = this.c.getCoordinatorServer().getLabName();
                sims = tr.getSimulators(labName);
            } catch (RemoteException e) {
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trp.title", new String[0]), ModuleLegacy.resources.get("trsim.getsims.errorex", new String[0]) + " " + e.getMessage(), e);
            }
        String[] names = new String[sims.size()];
        try {
            List<IResource> simResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR);
            int i = 0;
            for (SimulatorServer ss : sims.values()) {
                if (LisaSecurityManager.isResourceAuthorized(ss.getServiceName().getName(), ss.getLabName(), simResources))
                    names[i++] = ss.getServiceName().getFullURL();
            }
        } catch (RemoteException | TestDefException e) {
            // Only logged; the drop-down is still built from whatever names were filled before the
            // failure.
            cat.info(ModuleLegacy.resources.get("gui.testrunsim.simprob", new String[0]) + " " + e.getMessage(), e);
        }
        JComboBox<String> dd = new JComboBox<String>(names);
        dd.setEditable(true);
        return dd;
    }

    /**
     * change is a signed delta passed to addInstancesToSimulator, where a negative value reduces
     * the count. With 2 running instances, -3 is rejected, -2 is sent on, and 0 is rejected as no
     * change. Rejections and exceptions from the coordinator are shown in one error dialog.
     */
    private void processInstanceChange(int index, int change) {
        String msg = null;
        Simulator s = this.simulators[index];
        try {
            if (change < 0 && Math.abs(change) > s.getNumInstances()) {
                msg = ModuleLegacy.resources.get("trsimp.reducetoomuch.error", new String[0]);
            } else if (change == 0) {
                msg = ModuleLegacy.resources.get("trsimp.nochange.error", new String[0]);
            } else {
                this.c.addInstancesToSimulator(s.getName(), change);
            }
        } catch (Exception ex) {
            msg = ex.toString();
        }
        if (msg != null)
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trsimp.title", new String[0]), msg);
    }

    private void processNewSim() {
        String name = null;
        int inst = 0;
        try {
            name = (String)this.simNewName.getSelectedItem();
            if (name == null) {
                LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trsimp.title", new String[0]), ModuleLegacy.resources.get("trsimp.needname.error", new String[0]));
                return;
            }
            // A non-numeric or empty instance field raises NumberFormatException, which gets its
            // own message below.
            inst = Integer.parseInt(this.simNewInstances.getText());
            this.c.addSimulator(name, inst);
            fillSimsTable();
        } catch (NumberFormatException ex) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trsimp.title", new String[0]), ModuleLegacy.resources.get("trsimp.badvusernum.error", new String[0]));
        } catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("gui.testrunsim.erroradding", new String[0]), ex);
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trsimp.title", new String[0]), ModuleLegacy.resources.get("trsimp.addsimprob.error", new String[0]) + ex.getMessage(), ex);
        }
    }

    /**
     * For the update command, every row with a non-blank column 2 value is parsed as an integer
     * delta and applied. A parse failure on one row shows an error and moves on to the next row.
     * After all rows are handled, the table is refilled.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(ModuleCore.resources.get("autogen.gui.TestRunSimPanel.str.0", new String[0])) && this.simulators != null) {
            String value = null;
            for (int i = 0; i < this.simulators.length; i++) {
                try {
                    value = (String)this.sjt.getValueAt(i, 2);
                    if (value != null && !value.trim().equals("")) {
                        processInstanceChange(i, Integer.parseInt(value));
                        // The cell is cleared even when processInstanceChange reported an error,
                        // because that method handles its own failures. Clearing it keeps the next
                        // fill from carrying the delta over and applying it again.
                        this.sjt.setValueAt("", i, 2);
                    }
                } catch (Exception ex) {
                    LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("trsimp.title", new String[0]), ModuleLegacy.resources.get("trsimp.badinstancenum.error", new String[0]));
                }
            }
            try {
                fillSimsTable();
            } catch (Exception e2) {
                cat.error(ModuleLegacy.resources.get("gui.testrunsim.failed", new String[0]), e2);
            }
        }
        // This is a separate check rather than an else branch, so it runs for every action event.
        if (this.simNewConfirm != null && e.getSource().equals(this.simNewConfirm))
            processNewSim();
    }

    /**
     * Copies a committed, non-blank editor value into column 2 of the selected row. Edits whose
     * selected column is 0 or 1 are ignored. The value is cast to String, so the editor must
     * return text.
     */
    @Override
    public void editingStopped(ChangeEvent e) {
        CellEditor ce = (CellEditor)e.getSource();
        DefaultTableModel dtm = (DefaultTableModel)this.sjt.getModel();
        Object o = ce.getCellEditorValue();
        if (o == null)
            return;
        if (((String)o).trim().equals(""))
            return;
        int c = this.sjt.getSelectedColumn();
        int r = this.sjt.getSelectedRow();
        // A missing selection gives -1 here, which ends the handler.
        if (c < 0 || c > dtm.getColumnCount() || r < 0 || r > dtm.getRowCount())
            return;
        if (c != 0 && c != 1) {
            this.sjt.setValueAt(o, r, 2);
            return;
        }
    }

    @Override
    public void editingCanceled(ChangeEvent changeEvent) {}
}
