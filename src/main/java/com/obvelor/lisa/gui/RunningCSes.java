/*
 * Shows, in a two-column table, each coordinator server the current user may see, with its
 * coordinator count, and keeps that list current. Setup builds the table and then registers the
 * panel with Pulse. Each pulse while visible starts a background thread that reads the registry
 * and the granted resources and fills a fresh row array. It then hands the array to the Swing
 * event thread, which swaps the rows into the existing model. The one table object is shared with
 * the scroll pane and the service control panel, so a refresh changes its model data rather than
 * replacing it.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.CoordinatorServer;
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

public class RunningCSes extends JPanel implements PulseCallback {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    protected static Log cat = LogFactory.getLog(RunningCSes.class
            .getName());

    /**
     * Servers read on the latest refresh; each buildCSTable call replaces it with an empty vector
     * before the thread fills it.
     */
    private Vector allCSes;

    private JTable csTable;

    public RunningCSes(LisaUIManager manager) {
        setup();
        // Registered after setup, so the first callback arrives once the table has been built.
        Pulse.addSwingObject(this, 10);
    }

    public void pulse() {
        // Hidden panels skip the refresh, so no registry thread starts for a tab that is not
        // shown.
        if (isVisible()) {
            buildCSTable();
        }
    }

    private void buildCSTable() {
        allCSes = new Vector();
        String[] columns = {
                ModuleLegacy.resources.get("rcs.server.col"),
                ModuleLegacy.resources.get("rcs.cs.col"), };

        // allCSes is always empty here, so this first table gets 100 blank rows. The refresh below
        // sizes its own rows once allCSes is filled, so no authorized server overflows them.
        String[][] testData = new String[allCSes.size() + 100][columns.length];

        // Only the first call creates the table; later calls keep the same JTable, so the scroll
        // pane and ServiceControlPanel given it in setup stay bound to it.
        if (csTable == null) {
            csTable = new RunningCsesJTable(new DefaultTableModel(testData, columns));
            StripedTableCellRenderer.installInTable(csTable,
                    ClientUtils.LISTCOLOR1, Color.black, new Color(240, 208,
                            163), Color.black);
            csTable.setGridColor(Color.gray);
        }
        Thread t = new Thread() {
            public void run() {
                // With no registry, allCSes stays empty, and the event-thread step below leaves
                // the table as it is because its update is guarded by the same tr check.
                TestRegistry tr = TestAdmin.getTestRegistry();
                try {
                    if (tr != null) {
                        allCSes.addAll(TestAdmin.getTestRegistry()
                                .getCoordinatorServers(null).values());
                    }
                    List<IResource> csResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_COORDINATOR);
                    // Sized now that allCSes is filled: at least 100 rows, and one for every server.
                    String[][] testData = new String[Math.max(allCSes.size(), 100)][columns.length];
                    // row advances only for authorized servers, and col goes back to 0 after every
                    // server. If only A and C of A, B, C are authorized, rows 0 and 1 hold A and
                    // C, and rows 2 to 99 stay null and render blank.
                    int row = 0, col = 0;
                    for (int i = 0; i < allCSes.size(); i++) {
                        CoordinatorServer s = (CoordinatorServer) allCSes
                                .elementAt(i);
                        if (LisaSecurityManager.isResourceAuthorized(s.getServiceName().getName(), s.getLabName(), csResources)) {
                            try {
                                testData[row][col++] = s.getName();
                                testData[row][col++] = String.valueOf(s
                                        .getCoordinators().size());
                            } catch (Exception ex) {
                                // If reading the name or the coordinators fails, both cells get
                                // placeholder text, so a name written before the failure is not
                                // kept.
                                testData[row][0] = ModuleLegacy.resources.get("rcs.miacs");
                                testData[row][1] = ModuleLegacy.resources.get("common.na");
                            }
                            row++;
                        }
                        col = 0;
                    }

                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (csTable == null) {
                                csTable = new RunningCsesJTable(new DefaultTableModel(testData, columns));
                                StripedTableCellRenderer.installInTable(csTable,
                                        ClientUtils.LISTCOLOR1, Color.black,
                                        new Color(240, 208, 163), Color.black);
                                csTable.setGridColor(Color.gray);
                            } else {
                                if (tr != null) {
                                    DefaultTableModel dm = (DefaultTableModel) csTable
                                            .getModel();

                                    int currSize = dm.getRowCount();
                                    // Read before the rows are cleared, because replacing the data
                                    // and firing the change drops the selection.
                                    int cr = csTable.getSelectedRow();
                                    // The old rows are removed and replaced by all rows of
                                    // testData, so unused rows show as blanks.
                                    if (currSize > 0) {
                                        dm.getDataVector().removeAllElements();
                                    }
                                    if (testData.length > 0) {
                                        Vector v = dm.getDataVector();
                                        v.addAll(ClientUtils
                                                .convertToVector(testData));
                                    }

                                    // The data vector was edited directly, which sends no events,
                                    // so the whole table is told its data changed.
                                    dm.fireTableDataChanged();
                                    // The earlier selection is restored only when the row count is
                                    // unchanged, which holds while at most 100 servers or the same
                                    // number of servers are listed.
                                    if ((cr != -1)
                                            && (currSize == testData.length)) {
                                        csTable.getSelectionModel()
                                                .setSelectionInterval(cr, cr);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // Any failure in the refresh is logged, and the table keeps its previous rows.
                    cat.error(ModuleLegacy.resources.get("gui.cses.badcsdata"),
                            ex);
                    cat.error(
                            "An error occured while trying refresh the Simulator panel for the test run. "
                                    + ex.getMessage(), ex);
                }
            }
        };
        t.start();
    }

    private void setup() {
        try {
            setLayout(new BorderLayout());

            // Must come first: it creates csTable synchronously, before its thread starts, and the
            // scroll pane and ServiceControlPanel below are built around that object.
            buildCSTable();
            JScrollPane jp = new JScrollPane(csTable);

            add(jp, BorderLayout.CENTER);

            add(new ServiceControlPanel(csTable,
                    0, ServiceControlPanel.COORDINATORSERVER),
                    BorderLayout.SOUTH);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("rcs.init.errorex")
                    + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("rcs.title"), msg, ex);

        }
    }

}
