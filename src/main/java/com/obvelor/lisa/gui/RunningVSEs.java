/*
 * Lists each virtual service environment the user may see, with the number of services it holds,
 * refreshing while the panel is visible. A background thread reads the registry's environment map
 * together with the granted VSE resources. Authorized entries become rows of a fresh array, which
 * the Swing event thread swaps into the single table made on the first call. That table is also
 * handed to the scroll pane and the service control panel in setup.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.LabUtils;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.StripedTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class RunningVSEs extends JPanel implements PulseCallback {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final long serialVersionUID = 1L;

    private static Log log = LogFactory.getLog(RunningVSEs.class.getName());

    /**
     * Every environment read on the latest refresh, authorized or not; buildVSETable resets it to
     * an empty list first.
     */
    private List<VirtualServiceEnvironment> environments;

    private JTable vseTable;

    /**
     * Create a new RunningVSEs component.
     *
     * @param manager the user interface manager
     */
    RunningVSEs(LisaUIManager manager) {
        setup();
        // Registered after setup, so the first pulse finds vseTable already built.
        Pulse.addSwingObject(this, 10);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void pulse() {
        if (isVisible()) {
            buildVSETable();
        }
    }

    private void buildVSETable() {
        environments = new ArrayList<>();
        String[] columns = {ModuleLegacy.resources.get("rvse.server.col"), ModuleLegacy.resources.get("rvse.services.col")};
        // environments is always empty here, so this array only seeds the table on the first call;
        // the thread sizes its own rows once the registry result is known.
        String[][] testData = new String[environments.size() + 100][columns.length];
        if (vseTable == null) {
            vseTable = new RunningVSEsJTable(new DefaultTableModel(testData, columns));
            StripedTableCellRenderer.installInTable(vseTable, ClientUtils.LISTCOLOR1, Color.black, new Color(240, 240, 163), Color.black);
            vseTable.setGridColor(Color.gray);
        }
        Thread t = new Thread() {
            public void run() {
                try {
                    TestRegistry tr = TestAdmin.getTestRegistry();
                    // Starts as an empty map, so without a registry the loop adds no rows, and the
                    // event-thread step, guarded by the same tr check, leaves the table unchanged.
                    Map<String, VirtualServiceEnvironment> vse = new HashMap<>();
                    if (tr != null) {
                        vse = tr.getVirtualServiceEnvironmentsWithLab();
                    }
                    List<IResource> vseResources = TestAdmin.getResourcesFromGrantedResourceGroups(IResource.ResourceTypes.RESOURCE_TYPE_VSE);
                    // 100 rows more than the map holds: 3 environments give 103 rows, filled from
                    // the top by authorized entries only.
                    String[][] testData = new String[vse.size() + 100][columns.length];
                    // Text of the last logged exception, so a run of identical failures is logged
                    // once. Failures A, A, B log twice, while A, B, A log three times, because
                    // only the previous text is compared.
                    String lastExStr = null;
                    int row = 0;

                    for (Map.Entry<String, VirtualServiceEnvironment> x : vse.entrySet()) {
                        VirtualServiceEnvironment env = x.getValue();
                        environments.add(env);
                        // The lab name for the check comes from the map key via
                        // LabUtils.getOrMakeLabName, not from the environment object.
                        if (LisaSecurityManager.isResourceAuthorized(env.getServiceName().getName(), LabUtils.getOrMakeLabName(x.getKey()), vseResources)) {
                            try {
                                testData[row][0] = env.getName();
                                testData[row][1] = String.valueOf(env.getServices().size());
                            } catch (Exception ex) {
                                // Both cells get placeholders when reading the name or the service
                                // count fails, replacing any name already written.
                                testData[row][0] = ModuleLegacy.resources.get("rvse.mia");
                                testData[row][1] = ModuleLegacy.resources.get("common.na");
                                String currExStr = ex.toString();
                                if (!currExStr.equals(lastExStr)) {
                                    log.error(ModuleLegacy.resources.get("gui.vses.badvsedata"), ex);
                                    lastExStr = currExStr;
                                }
                            }
                            row++;
                        }
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (tr != null) {
                                DefaultTableModel model = (DefaultTableModel) vseTable.getModel();
                                int currentSize = model.getRowCount();
                                // Taken before clearing, because replacing the rows drops the
                                // selection; it is restored only when the row count, which is map
                                // size plus 100, matches the previous one.
                                int selected = vseTable.getSelectedRow();
                                if (currentSize > 0) {
                                    model.getDataVector().removeAllElements();
                                }
                                if (testData.length > 0) {
                                    model.getDataVector().addAll(ClientUtils.convertToVector(testData));
                                }
                                model.fireTableDataChanged();
                                if ((selected != -1) && (currentSize == testData.length)) {
                                    vseTable.getSelectionModel().setSelectionInterval(selected, selected);
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    log.error(ModuleLegacy.resources.get("gui.vses.badvsedata"), ex);

                }

            }
        };
        t.start();
    }

    private void setup() {
        try {
            setLayout(new BorderLayout());
            // Must precede the scroll pane, since it creates vseTable synchronously before
            // starting its thread.
            buildVSETable();
            add(new JScrollPane(vseTable), BorderLayout.CENTER);
            add(new ServiceControlPanel(vseTable, 0, ServiceControlPanel.VIRTUALENVIRONMENT), BorderLayout.SOUTH);
        } catch (Exception ex) {
            String msg = ModuleLegacy.resources.get("rvse.init.errorex") + " " + ex.getMessage();
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("rvse.title"), msg, ex);
        }
    }
}
