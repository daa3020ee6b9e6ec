package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Provides a GUI that allows the user to setup a model archive information
 * object, which describes and points to the asset that will be placed within a
 * model archive. This builds on the MARInfoPanel base class, by allowing the
 * selection of a primary and configuration asset. The primary asset may be a
 * test, test suite, or virtual service, depending on the MAR to deploy.
 *
 */
public abstract class BaseMARInfoPanel
        extends MARInfoPanel
        implements ActionListener {

    /** A reference to the primary asset to lay out. */
    protected File primaryAsset;
    /** The primary asset's name label. */
    private JLabel assetName;
    /** A selector component for the primary asset. */
    private ProjectAssetComboBox asset;
    /** A selector component for this asset's configuration. */
    protected ProjectAssetComboBox configuration;

    /**
     * Constructor takes a reference to the primary asset to setup with. The
     * primary asset may be null, in which case the GUI will allow selection of
     * one.
     *
     * @param project where to find
     * @param primaryAsset which is used
     */
    public BaseMARInfoPanel(Project project, final File primaryAsset) {
        super(project);
        this.primaryAsset = primaryAsset;
        setup();
    }

    /**
     * Creates and lays out the display.
     */
    private void setup() {
        // create the primary asset
        JComponent aComp;
        // Exactly one of asset and assetName is created; the other stays null, and later methods
        // branch on which one exists.
        if (primaryAsset == null) {
            ProjectAssetComboBox c;
            aComp = c = new ProjectAssetComboBox(project,
                                                 getPrimaryAssetType(), null,
                                                 false);
            this.asset = c;
        } else {
            JLabel label;
            aComp = label = new JLabel(ModelArchiveUtils.asAsset(project,
                                                                 primaryAsset));
            this.assetName = label;
        }
        // create the configuration
        this.configuration = new ProjectAssetComboBox(project, ".config", null,
                                                      false);
        // Preselects the project's active configuration so an untouched panel still names one.
        configuration.setSelectedFileName(project.getActiveConfig()
                .getLocation());
        // set it up
        add(new LisaLabel(ModuleLegacy.resources.get(getPrimaryAssetLabelKey())),
            "name = 'paLabel'; w = max('.*Label', 'w'); h = max(h, pa.h)");
        // The layout constraints refer to paLabel, so the label must be added before the component
        // named pa.
        add(aComp,
            "name = 'pa'; x = paLabel.rx + 4; h = paLabel.h; place: rx = parent.rx");
        add(new LisaLabel(ModuleLegacy.resources.get("mar.config")),
            "name = 'cfgLabel'; y = paLabel.by + 4; w = paLabel.w; h = max(h, cfg.h)");
        add(configuration,
            "name = 'cfg'; x = cfgLabel.rx + 4; y = cfgLabel.y; h = cfgLabel.h; place: rx = parent.rx");
        // add the action listeners
        if (asset != null) {
            asset.addActionListener(this);
        }
        configuration.addActionListener(this);
    }

    /**
     * Pushes the deployment parameters of the given ModelArchiveInfo into the
     * components.
     *
     * @param marInfo where gets params from
     * @see com.obvelor.lisa.model.mar.ui.MARInfoPanel#display(com.obvelor.lisa.model.mar.ModelArchiveInfo)
     */
    @Override
    public void display(final ModelArchiveInfo marInfo) {
        String primaryAsset = marInfo.getDeploymentParameter("PrimaryAsset");
        String config = marInfo.getDeploymentParameter("Configuration");
        if (assetName != null) {
            assetName.setText(primaryAsset);
        } else if (asset != null) {
            asset.setSelectedItem(primaryAsset);
        }
        configuration.setSelectedItem(config);
    }

    /**
     * Determine the primary asset type.
     *
     * @return a string that indicates the primary asset type
     */
    private final String getPrimaryAssetType() {
        // Any info type other than these three is an internal error, not a user error.
        switch (getMARInfoType()) {
            case TEST:
                return ".tst";
            case SUITE:
                return ".ste";
            case VIRTUAL_SERVICE:
                return ".vsm";
        }
        throw new InternalError(ModuleCore.resources.get("autogen.util.swing.controls.CronEditor.str.25"));
    }

    /**
     * This gets the key used for the primary asset label.
     *
     * @return key
     */
    protected abstract String getPrimaryAssetLabelKey();

    /**
     * Checks to make sure that the GUI settings allow for editing to stop with
     * out any problems.
     *
     * @return an error message, or null if the settings are valid
     * @see com.obvelor.lisa.model.mar.ui.MARInfoPanel#isEditorValid()
     */
    @Override
    public String isEditorValid() {
        String ret = null;
        if (asset != null) {
            String name = (String)asset.getSelectedItem();
            // A fixed primary asset never fails here; only an empty selection in the combo box
            // does.
            if (name == null) {
                String type = ModuleLegacy.resources.get(getPrimaryAssetLabelKey())
                        .toLowerCase().replace(":", "");
                ret = ModuleLegacy.resources.get("mar.missing.asset.name", type);
            }
        }
        return ret;
    }

    /**
     * This returns the name of the primary asset that this set up. It checks to
     * see what type of component is used, and gets the correct string
     * representation from that.
     *
     * @return the name of the primary asset
     */
    @Override
    protected final String getPrimaryAssetName() {
        String name;
        if (asset == null) {
            // When no combo box exists the constructor had a non-null primary asset, so this
            // cannot be null.
            name = primaryAsset.getAbsolutePath();
        } else {
            name = asset.getSelectedFileName();
        }
        return name;
    }

    /**
     * Get the selected configuration's file.
     *
     * @return file name
     */
    public String getConfigurationName() {
        return configuration.getSelectedFileName();
    }

    /**
     * Called after editing has finished, so that it can be decided whether or
     * not the MAR info object should be updated. This checks to see if the
     * primary asset or configuration changed from their referenced state in the
     * ModelArchiveInfo object passed in.
     *
     * @param marInfo where is to be updated
     * @return true if the primary asset or configuration change
     * @see com.obvelor.lisa.model.mar.ui.MARInfoPanel#hasChanged(com.obvelor.lisa.model.mar.ModelArchiveInfo)
     */
    @Override
    boolean hasChanged(ModelArchiveInfo marInfo) {
        // Uses the label text when the asset is fixed; this holds what display last set, not the
        // file path.
        String primaryAssetName = (asset == null ) ? assetName.getText()
                                                : asset.getSelectedAsset();
        String configName = configuration.getSelectedAsset();
        return hasChanged(marInfo, "PrimaryAsset", primaryAssetName)
                       || hasChanged(marInfo, "Configuration", configName);
    }

    /**
     * Save will get the primary asset name and configuration name and store
     * them in the given object, setting them as deployment parameters.
     *
     * @param marInfo where to be updated
     * @see com.obvelor.lisa.model.mar.ui.MARInfoPanel#save(com.obvelor.lisa.model.mar.ModelArchiveInfo)
     */
    @Override
    public void save(ModelArchiveInfo marInfo) {
        String primaryAssetName = (asset == null ) ? assetName.getText()
                                                : asset.getSelectedAsset();
        String configName = configuration.getSelectedAsset();
        // set the type
        marInfo.setType(getMARInfoType());
        // set the asset and configuration names
        marInfo.setDeploymentParameter("PrimaryAsset", primaryAssetName);
        // A missing configuration leaves any earlier Configuration parameter unchanged.
        if (configName != null) {
            marInfo.setDeploymentParameter("Configuration", configName);
        }
    }

    /**
     * This gets called whenever the configuration or primary asset is changed,
     * and lets the enclosing editor update its file lists.
     *
     * @param e event
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s instanceof ProjectAssetComboBox) {
            MARInfoEditor editor;
            // The editor is looked up at event time because the panel may not yet be inside one
            // when listeners are added.
            editor = (MARInfoEditor) SwingUtilities.getAncestorOfClass(MARInfoEditor.class,
                                                                                  this);
            if (editor != null) {
                editor.updateFileLists();
            }
        }
    }

}
