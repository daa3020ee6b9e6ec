/*
 * Extends the base MAR editor panel with two test-case fields: a staging document picker over the
 * project's ".stg" assets and an editable coordinator server combo box. display reads both
 * deployment parameters from the info and selects them in the combos, and isEditorValid adds a
 * staging document check. createMARInfo builds a new info through TestMariBuilder, while save and
 * hasChanged work on an existing one. The coordinator name passes through getCSName, which turns
 * an empty entry into null.
 */
package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.TestMariBuilder;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel for editing test case MARInfo
 */
public final class TestCaseMARInfoPanel extends BaseMARInfoPanel {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.model.mar.ui.TestCaseMARInfoPanel");

    /**
     * A box containing the list of matching staging documents for the test case
     */
    private ProjectAssetComboBox stagingDoc;

    /**
     * A box containing the list of matching coordinator Server name for the test case
     */
    private CSComboBox csName;

    /**
     * Constructor
     * 
     * @param _p
     *                the parent project for this MAR editor
     * @param _primaryAsset
     *                the test case file being edited
     */
    public TestCaseMARInfoPanel(Project _p, File _primaryAsset) {
        // The base constructor must run first because setup uses the inherited project,
        // primaryAsset and configuration fields.
        super(_p, _primaryAsset);
        setup();
    }

    private void setup() {

        // construct the staging document combobox and coordinator server combobox
        stagingDoc = new ProjectAssetComboBox(project, ".stg", null, false);
        csName = new CSComboBox(project, primaryAsset, TestAdmin.generateFactoryList(false));

        // When the coordinator combo reports mobile assets, the inherited configuration control is
        // disabled.
        if (csName.hasMobileAssets()) {
            configuration.setEnabled(false);
        }
        
        csName.setEditable(true);
        // Preselects the first coordinator entry when the list has any; with an empty or absent
        // model the selection is cleared, so getCSName then returns null.
        if (csName.getModel()!=null&&csName.getModel().getSize()>0) {
            csName.setSelectedIndex(0);
        } else {
            csName.setSelectedItem(null);
        }
        

        // Layout constraints stack the staging row below the configuration row and the coordinator
        // row below the staging row, with label widths matching the primary asset label.
        add(new LisaLabel(ModuleLegacy.resources.get("mar.staging.doc")), "name = 'stageLabel'; y = cfgLabel.by + 4; w = paLabel.w; h = max(h, stage.h)");
        add(stagingDoc, "name = 'stage'; x = stageLabel.rx + 4; y = stageLabel.y; h = stageLabel.h; place: rx = parent.rx");
        add(new LisaLabel(ModuleLegacy.resources.get("mar.cs.name")), "name = 'csNameLabel'; y = stageLabel.by + 4; w = paLabel.w; h = max(h, csName.h)");
        add(csName, "name = 'csName'; x = csNameLabel.rx + 4; y = csNameLabel.y; h = csNameLabel.h; place: rx = parent.rx");
        
        // Only the staging combo is wired to this panel's listener; edits in the coordinator combo
        // are not reported through it.
        stagingDoc.addActionListener(this);

    }

    public void display(ModelArchiveInfo mai) {
        String stagingParam = mai.getDeploymentParameter("StagingDocument");
        String csNameParam = mai.getDeploymentParameter("CoordinatorServerName");
        super.display(mai);
        stagingDoc.setSelectedItem(stagingParam);
        // An empty stored name becomes null, so the combo shows no selection rather than a blank
        // entry.
        csName.setSelectedItem(StrUtil.isEmpty(csNameParam) ? null : csNameParam);
    }

    protected final ModelArchiveInfoType getMARInfoType() {
        return ModelArchiveInfoType.TEST;
    }

    protected final String getPrimaryAssetLabelKey() {
        return "mar.test.case";
    }

    public String isEditorValid() {

        // validate the inherited fields
        String result = super.isEditorValid();

        // validate the staging doc selection
        if (result == null) {
            // The staging check runs only when the inherited checks passed, so their message wins;
            // a null result means the editor is valid.
            String stage = stagingDoc.getSelectedFileName();
            if (stage == null) {
                result = ModuleLegacy.resources.get("mar.missing.staging.doc");
            }
        }

        return result;
    }

    public final ModelArchiveInfo createMARInfo() {

        String root = getPrimaryAssetName();
        String config = getConfigurationName();
        String stage = stagingDoc.getSelectedFileName();
        String csNameString = getCSName();
        // The builder is given no coordinator server, so it is set as a deployment parameter
        // afterwards and may be null.
        ModelArchiveInfo mai = TestMariBuilder.newBuilder().testCase(root).configFile(config).stagingDoc(stage).build();
        mai.setDeploymentParameter("CoordinatorServerName", csNameString);
        return mai;
    }

    final boolean hasChanged(ModelArchiveInfo mai) {

        // get current values
        String cSDoc = stagingDoc.getSelectedAsset();
        // The staging value here comes from getSelectedAsset, the same call save uses, while
        // createMARInfo uses getSelectedFileName.
        String csNameSA = getCSName();
        
        // determine if anything has changed
        return super.hasChanged(mai) || hasChanged(mai, "StagingDocument", cSDoc) 
        	|| hasChanged(mai, "CoordinatorServerName", csNameSA);
    }

    public void save(ModelArchiveInfo mai) {

        // get current values
        String cSDoc = stagingDoc.getSelectedAsset();
        String csNameSA = getCSName();

        // save everything
        super.save(mai);
        mai.setDeploymentParameter("StagingDocument", cSDoc);
        mai.setDeploymentParameter("CoordinatorServerName", csNameSA);

    }
    
    private String getCSName() {
        String csNameSA = (String) csName.getSelectedItem();
        // Both null and empty selections map to null, so a cleared editable combo is stored the
        // same way as no selection.
        if(StrUtil.isEmpty(csNameSA)) {
            csNameSA=null;
        }
        return csNameSA;
    }
}
