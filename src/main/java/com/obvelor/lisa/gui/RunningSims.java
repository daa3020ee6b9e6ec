/*
 * Lists each simulator the current user may see, with its available capacity, refreshed on each
 * pulse while the panel is visible. A background thread gets the running simulators and the
 * granted simulator resources and fills a row array. It passes that array to the Swing event
 * thread, which replaces the rows of the one table created on the first call. That table is shared
 * with the scroll pane and the service control panel built in setup.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunningSims extends JPanel implements PulseCallback {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    protected static Log cat = LogFactory.getLog(
            RunningSims.class.getName());

    LisaUIManager manager = null;

    /**
     * Simulators from the latest refresh; buildSimsTable resets it to an empty vector, and the
     * thread replaces it with the registry's list only when a registry is present.
     */
    private Vector allSims;

    private JTable simsTable;

    public RunningSims(LisaUIManager manager) {
        this.manager = manager;
        setup();
        Pulse.addSwingObject(this, 10);
    }

    public void pulse() {
        if (isVisible()) {
            buildSimsTable();
        }
    }

    private void buildSimsTable() {
        allSims = new Vector();
        String[] columns = {
            ModuleLegacy.resources.get("rsim.simulator.col"),
            ModuleLegacy.resources.get("rsim.availinstances.col"),};

        // allSims is always empty here, so this array only seeds the table on the first call; the
        // thread sizes its own rows once the registry result is known.
        String[][] testData = new String[allSims.size() + 100][columns.length];

        // Created on the first call only, so the scroll pane and ServiceControlPanel keep the same
        // table across refreshes.
        if (simsTable == null) {
            simsTable = new RunningSimsJTable(new DefaultTableModel(testData,
                    columns));
            StripedTableCellRenderer.installInTable(simsTable, ClientUtils.LISTCOLOR1,
                    Color.black, new Color(220, 250, 195), Color.black);
            simsTable.setGridColor(Color.gray);
        }
        Thread t = new Thread() {
            public void run() {
                TestRegistry tr = TestAdmin.getTestRegistry();
                try {
                    if (tr != null) {
                        allSims = TestAdmin.allRunningSims();
                    }
                    // Always 100 rows more than the simulators read. With 5 simulators the model
                    // gets 105 rows, of which at most the first 5 are filled and the rest render
                    // blank.
                    String[][] testData = new String[allSims.size() + 100][columns.length];
                    List<IResource> simResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_SIMULATOR);
                    // row advances only for authorized simulators, so those shown fill the top
                    // rows in list order with no gaps.
                    int row = 0;

                    for (int i = 0; i < allSims.size(); i++) {
                        SimulatorServer s = (SimulatorServer) allSims
                                .elementAt(i);
                        if (LisaSecurityManager.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), simResources)) {
                            try {
                                testData[row][0] = s.getName();
                                testData[row][1] = String.valueOf(s
                                        .getAvailableCapacity());
                            } catch (Exception ex) {
                                // A failure is logged at info level, then only the cells still
                                // empty are filled. If the name was written and the capacity read
                                // threw, the row keeps the name and shows the placeholder beside
                                // it.
                                cat.info(ModuleLegacy.resources.get("gui.sims.simsprob"),
                                        ex);
                                if (testData[row][0] == null) {
                                    testData[row][0] = ModuleLegacy.resources.get("rsim.miasim");
                                }
                                if (testData[row][1] == null) {
                                    testData[row][1] = ModuleLegacy.resources.get("common.na");
                                }
                            }
                            row++;
                        }
                    }

                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            if (tr != null) {
                                DefaultTableModel dm = (DefaultTableModel) simsTable
                                        .getModel();
                                int currSize = dm.getRowCount();
                                // Read before the rows are cleared, because replacing the data and
                                // firing the change loses the selection.
                                int cr = simsTable.getSelectedRow();

                                // All old rows are replaced by the rows of testData, so unused
                                // rows show as blanks.
                                if (currSize > 0) {
                                    dm.getDataVector().removeAllElements();
                                }
                                if (testData.length > 0) {
                                    Vector v = dm.getDataVector();
                                    v.addAll(ClientUtils
                                            .convertToVector(testData));
                                }

                                dm.fireTableDataChanged();
                                // Since the row count is the simulator count plus 100, the
                                // selection returns only when the same number of simulators is
                                // listed as before; after the 100-row seed, that means none.
                                if ((cr != -1) && (currSize == testData.length)) {
                                    simsTable.getSelectionModel()
                                            .setSelectionInterval(cr, cr);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // On failure the error is logged, and the table keeps its earlier rows.
                    cat.error(ModuleLegacy.resources.get("gui.sims.simsprob")
                            + " " + ex.getMessage(), ex);

                }

            }
        };
        t.start();
    }

    private void setup() {
        try {
            setLayout(new BorderLayout());
            // Runs before the scroll pane is built because it creates simsTable synchronously; its
            // thread only refills the rows later.
            buildSimsTable();

            JScrollPane jp = new JScrollPane(simsTable);

            add(jp, BorderLayout.CENTER);
            add(new ServiceControlPanel(simsTable,
                    0,
                    ServiceControlPanel.SIMULATOR), BorderLayout.SOUTH);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("rsim.init.errorex")
                    + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("rsim.title"), msg, ex);
        }

    }

}
