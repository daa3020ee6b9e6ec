/*
 * Lists the assets of one configuration file in a three-column table and keeps that list current.
 * refreshParams builds an asset context from the project's default configuration plus the
 * configuration loaded from fileName. It registers the panel as a listener on that context's asset
 * database and reloads the sorted asset infos into the table model. Add, edit and delete work
 * through AssetEditorWindow or the database directly and never reload the table themselves. Each
 * database callback schedules a full reload on the Swing event thread. Each refreshParams moves
 * the listener to the new context; destroy must be called to remove the last one.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetDatabase;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists the assets stored with a configuration file (and those it inherits from the project's
 * default configuration) and lets the user add, edit and delete them.  The list follows changes
 * of the asset database.
 */
public class AssetListPanel extends JPanel implements AssetDatabase.Listener {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(AssetListPanel.class);

    /**
     * Column indices shared by getColumnName and getValueAt; getColumnCount returns 3, so they
     * must stay 0, 1 and 2.
     */
    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_TYPE = 1;
    private static final int COLUMN_CLASS = 2;

    private final String fileName;
    /**
     * Replaced on each refreshParams; the panel is registered as a listener on exactly this
     * context's database.
     */
    private AssetContext assetContext;
    private final AssetTableModel model = new AssetTableModel();
    private final JTable table = new JTable(model);
    private final JButton add = new JButton(ModuleAsset.resources.get("asset.selector.add", new String[0]));
    private final JButton edit = new JButton(ModuleAsset.resources.get("asset.selector.edit", new String[0]));
    private final JButton delete = new JButton(ModuleAsset.resources.get("autogen.asset.ui.AssetListPanel.str.15"));

    // ////////////////////////////////////////////////////////////////////
    // Asset contexts of configurations
    // ////////////////////////////////////////////////////////////////////

    /**
     * @param project the project, may be <code>null</code>
     * @return the asset context of the project's default and active configurations
     */
    public static AssetContext getConfigAssetContext(Project project) {
        // With no project both arguments are null, so an empty configuration array is passed to
        // the factory.
        return getConfigAssetContext(project, project == null ? null : project.getActiveConfig());
    }

    /**
     * @param project the project, may be <code>null</code>
     * @param config the configuration that is (or becomes) active, may be <code>null</code>
     * @return the asset context of the project's default configuration and the given one
     */
    public static AssetContext getConfigAssetContext(Project project, Configuration config) {
        // The default configuration goes first, then the given one: the same root-first order the
        // TestCase overload gets from getConfigListRootToLeaf.
        List<Configuration> configs = new ArrayList<Configuration>(2);
        Configuration defaultConfig = project == null ? null : project.getDefaultConfig();
        if (defaultConfig != null) {
            configs.add(defaultConfig);
        }
        // The given configuration is skipped when it is the default file itself. For example, if
        // the active config is the default config, the array has one element, not the same file
        // twice.
        if (config != null && (defaultConfig == null || !sameLocation(defaultConfig, config))) {
            configs.add(config);
        }
        return DefaultAssetContextFactory.getInstance().getConfigAssetContext(configs.toArray(new Configuration[configs.size()]));
    }

    /**
     * @param test the test case
     * @return the asset context of the configurations the test case runs with
     */
    public static AssetContext getConfigAssetContext(TestCase test) {
        List<Configuration> configs = AssetUtils.getConfigListRootToLeaf(test);
        return DefaultAssetContextFactory.getInstance().getConfigAssetContext(configs.toArray(new Configuration[configs.size()]));
    }

    /**
     * If either location is null, only the same object counts as the same configuration. Otherwise
     * the absolute paths are compared as text, so a relative and an absolute path to one file
     * match, but paths are not resolved to canonical form.
     */
    private static boolean sameLocation(Configuration a, Configuration b) {
        if (a.getLocation() == null || b.getLocation() == null) {
            return a == b;
        }
        return new File(a.getLocation()).getAbsoluteFile().equals(new File(b.getLocation()).getAbsoluteFile());
    }

    // ////////////////////////////////////////////////////////////////////
    // Panel
    // ////////////////////////////////////////////////////////////////////

    /**
     * @param fileName the absolute path of the configuration file
     */
    public AssetListPanel(String fileName) {
        super(new BorderLayout());
        this.fileName = fileName;

        // Single selection keeps getSelectedInfo, edit and delete working on exactly one row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Edit and delete are enabled only while a row is selected.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click does the same as the Edit button.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    editSelected();
                }
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(add);
        buttons.add(edit);
        buttons.add(delete);
        add(buttons, BorderLayout.SOUTH);

        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addAsset();
            }
        });
        edit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editSelected();
            }
        });
        delete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteSelected();
            }
        });

        // Loads the first list and registers the listener, so every constructed panel needs a
        // matching destroy call.
        refreshParams();
    }

    /**
     * Rebuilds the asset context of the configuration file (whose inheritance may have changed)
     * and reloads the list.
     */
    public void refreshParams() {
        // The old database listener is removed first; otherwise a refresh would leave the panel
        // reacting to a context it no longer shows.
        AssetContext oldContext = assetContext;
        if (oldContext != null) {
            oldContext.getAssetDatabase().removeListener(oldContext, this);
        }
        Project project = null;
        // Without a main panel there is no project, so the configuration is loaded with a null
        // project root and only that file's context is built.
        LisaMainPanel mainPanel = LisaFrame.getLisaMainPanel();
        if (mainPanel != null) {
            project = mainPanel.getCurrentProject();
        }
        String projectRoot = project == null ? null : project.getProjectDir().getPath();
        Configuration config = Configuration.loadConfig(projectRoot, fileName, null);
        assetContext = getConfigAssetContext(project, config);
        // Registered before the reload, so no change made after the listing is missed.
        assetContext.getAssetDatabase().addListener(assetContext, this);
        reload();
    }

    /**
     * Stops following the asset database; call when the panel is closed.
     */
    public void destroy() {
        if (assetContext != null) {
            assetContext.getAssetDatabase().removeListener(assetContext, this);
        }
    }

    private void reload() {
        // Copied so that sorting never touches the collection the database returned; the order is
        // AssetInfo's natural order.
        List<AssetInfo> infos = new ArrayList<AssetInfo>(assetContext.getAssetDatabase().listAssets(assetContext));
        Collections.sort(infos);
        model.setInfos(infos);
        updateButtons();
    }

    /**
     * Database callbacks post the reload to the Swing event thread, so the table model is only
     * changed there, whatever thread delivers the event.
     */
    private void reloadLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                reload();
            }
        });
    }

    private void updateButtons() {
        // getSelectedRow is -1 when nothing is selected.
        boolean selected = table.getSelectedRow() >= 0;
        edit.setEnabled(selected);
        delete.setEnabled(selected);
    }

    private AssetInfo getSelectedInfo() {
        int row = table.getSelectedRow();
        // Maps the view row to the model row; without a row sorter the two are equal.
        return row < 0 ? null : model.getInfo(table.convertRowIndexToModel(row));
    }

    private Window getWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
    }

    /**
     * Gathers every asset type key from all branches of the registry tree. The LinkedHashSet drops
     * duplicates and keeps first-seen order.
     */
    private void addAsset() {
        Set<String> types = new LinkedHashSet<String>();
        for (Map<String, Set<AssetClassEntry>> typeToEntries : assetContext.getAssetClassRegistry().getRegisteredTree().values()) {
            types.addAll(typeToEntries.keySet());
        }
        // No current class and no required usage, so every class is enabled and offered except the
        // hidden and experimental ones, which showAssetClassMenu always skips.
        AssetEditorUtils.showAssetClassMenu(assetContext, add, new AssetEditorUtils.SpecSelectAction<AssetClassEntry>() {
            public void specSelected(AssetContext context, AssetClassEntry entry) {
                try {
                    // The new asset opens in edit mode, and OK saves it to the database. The table
                    // is not reloaded here; the new row appears through the assetAdded callback.
                    Asset<?> asset = entry.newInstance();
                    new AssetEditorWindow().show(getWindow(), context, asset, null);
                } catch (Exception e) {
                    LisaGuiPanel.errorMsg(AssetListPanel.this, add.getText(), e.getMessage(), e);
                }
            }
        }, null, null, types);
    }

    private void editSelected() {
        AssetInfo info = getSelectedInfo();
        if (info == null) {
            return;
        }
        try {
            // The asset is loaded again by URL, so the editor starts from the stored state. A null
            // result silently opens nothing.
            Asset<?> asset = assetContext.getAssetDatabase().loadAsset(assetContext, info.getUrl());
            if (asset != null) {
                new AssetEditorWindow().show(getWindow(), assetContext, asset, null);
            }
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, edit.getText(), e.getMessage(), e);
        }
    }

    private void deleteSelected() {
        AssetInfo info = getSelectedInfo();
        if (info == null) {
            return;
        }
        // The question shown is the asset name followed by a question mark; answering no leaves
        // everything unchanged.
        if (!LisaGuiPanel.askYesNo(this, delete.getText(), AssetUtils.getAssetName(assetContext, info) + "?")) {
            return;
        }
        try {
            // No reload here either; the row disappears once the database reports assetDeleted.
            assetContext.getAssetDatabase().removeAsset(assetContext, info.getUrl());
        } catch (Exception e) {
            LisaGuiPanel.errorMsg(this, delete.getText(), e.getMessage(), e);
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // AssetDatabase.Listener
    // ////////////////////////////////////////////////////////////////////

    public void assetAdded(AssetContext context, AssetInfo info) {
        // All four callbacks ignore the context and info they receive and reload the whole list.
        reloadLater();
    }

    public void assetModified(AssetContext context, AssetInfo info) {
        reloadLater();
    }

    public void assetParameterModified(AssetContext context, AssetInfo oldInfo, AssetInfo updatedInfo) {
        reloadLater();
    }

    public void assetDeleted(AssetContext context, AssetInfo info) {
        reloadLater();
    }

    /**
     * The assets, by name.
     */
    private final class AssetTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Starts empty, so the table shows zero rows until the first setInfos.
         */
        private List<AssetInfo> infos = Collections.emptyList();

        private void setInfos(List<AssetInfo> infos) {
            this.infos = infos;
            // A full data change also clears the JTable selection, which is why reload calls
            // updateButtons afterwards.
            fireTableDataChanged();
        }

        private AssetInfo getInfo(int row) {
            return infos.get(row);
        }

        public int getRowCount() {
            return infos.size();
        }

        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Any column other than name or type gets the class header, which is column 2.
            switch (column) {
                case COLUMN_NAME: return ModuleAsset.resources.get("autogen.asset.ui.AssetListPanel.str.0");
                case COLUMN_TYPE: return ModuleAsset.resources.get("autogen.asset.ui.AssetListPanel.str.1");
                default: return ModuleAsset.resources.get("autogen.asset.ui.AssetListPanel.str.2");
            }
        }

        public Object getValueAt(int row, int column) {
            AssetInfo info = infos.get(row);
            switch (column) {
                // Cell text is computed on every call from the panel's current assetContext, so
                // after a refresh the names follow the new context.
                case COLUMN_NAME: return AssetUtils.getAssetName(assetContext, info);
                case COLUMN_TYPE: return AssetUtils.getAssetTypeName(assetContext, info);
                case COLUMN_CLASS: return AssetUtils.getAssetClassName(assetContext, info);
                default: return null;
            }
        }
    }
}
