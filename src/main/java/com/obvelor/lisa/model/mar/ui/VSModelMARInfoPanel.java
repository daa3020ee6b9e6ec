package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.ThinkScaleEditor;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.tagging.TaggingUtils;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Panel for editing VSModel MARInfo.
 */
public final class VSModelMARInfoPanel extends BaseMARInfoPanel {

    /** box for the group tag */
    private JComboBox grouptagCombo;
    private JTextField grouptagText;

    /** box for the concurrent capacity of the target virtual service */
    private JSpinner capacity;

    /** box for the think scale of the target virtual service */
    private ThinkScaleEditor thinkScale;

    /** check box for whether to start the target virtual service after deployment */
    private JCheckBox startOnDeploy;

    /** check box for whether to auto-restart faulted copies of the target virtual service */
    private JCheckBox autoRestart;

    private String vseName;

    /**
     * Constructor with no VSE name.
     * 
     * @param _p The parent Project.
     * @param _primaryAsset The vsModelFile to load.
     */
    public VSModelMARInfoPanel(Project _p, File _primaryAsset) {
    	this(_p,_primaryAsset,null);
    }
    
    /**
     * Constructor.
     * 
     * @param _p The parent Project.
     * @param _primaryAsset The vsModelFile to load.
     * @param _vseName The name of the VSE to which this MAR file is being deployed.
     */
    public VSModelMARInfoPanel(Project _p, File _primaryAsset, String _vseName) {
        super(_p, _primaryAsset);
        vseName = _vseName;
        setup();
    }

    // setup the gui
    private void setup() {

        JLabel groupTagLable = new LisaLabel(ModuleCore.resources.get("mar.vs.groupTag"));

        if (vseName != null) {
        	// Because we have the name of the VSE, get its current group tags and use
            // them in a dropdown.
        	setUpGroupTagCombo();
        } else {
        	grouptagText = new JTextField();
        }

        JLabel capLabel = new LisaLabel(ModuleCore.resources.get("mar.vs.capacity"));
        // Without load support the capacity range is exactly 1 to 1, and the spinner is disabled
        // further down.
        int maxCapacity = FeatureMatrix.canVseDoLoad() ? Integer.MAX_VALUE : 1;
        // Starts at 1, minimum 1, step 1; the maximum is Integer.MAX_VALUE or 1, depending on load
        // support.
        capacity = new JSpinner(new SpinnerNumberModel(1, 1, maxCapacity, 1));
        // A think scale of 100 matches the default that display uses when no ThinkTimePercent is
        // stored.
        thinkScale = new ThinkScaleEditor(100);
        startOnDeploy = new JCheckBox(ModuleCore.resources.get("mar.vs.start.on.deploy"), true);
        autoRestart = new JCheckBox(ModuleCore.resources.get("mar.vs.auto.restart"), true);

        // The label and the field both take the layout name 'gTag', so the capacity row below sits
        // under whichever group tag field was built.
        add(groupTagLable, "name = 'gTagLabel'; y = cfgLabel.by + 4; w = paLabel.w; h = max(h, capacity.h)");
        if (vseName != null) {
            add(grouptagCombo, "name = 'gTag'; x = gTagLabel.rx + 4; y = gTagLabel.y; h = gTagLabel.h; rx = cfg.rx");
        } else {
            add(grouptagText, "name = 'gTag'; x = gTagLabel.rx + 4; y = gTagLabel.y; h = gTagLabel.h; rx = cfg.rx");
        }
        add(capLabel, "name = 'capLabel'; y = gTagLabel.by + 4; w = paLabel.w; h = max(h, capacity.h)");
        add(capacity, "name = 'capacity'; x = capLabel.rx + 4; y = capLabel.y; h = capLabel.h");
        add(new LisaLabel(ModuleCore.resources.get("mar.vs.think.scale")), "name = 'tsLabel'; y = capLabel.by + 4; w = paLabel.w; h = max(h, ts.h)");
        add(thinkScale, "name = 'ts'; x = tsLabel.rx + 4; y = tsLabel.y; h = tsLabel.h");
        add(startOnDeploy, "name = 'sod'; x = ts.x; y = tsLabel.by + 4");
        add(autoRestart, "name = 'ar'; x = sod.x; y = sod.by + 4");

        if(maxCapacity==1) {
            capacity.setEnabled(false);
        }
    }

    private void setUpGroupTagCombo() {
        try {
            VirtualServiceEnvironment vse = Environment.getTestRegistry().getVirtualServiceEnvironment(vseName);
            Set<String> tags = vse.getGroupTags();
            if (tags.isEmpty()) {
                grouptagCombo = new JComboBox();
            } else {
                // A leading empty entry lets the user pick no group tag. For example, tags {a, b}
                // give items ["", a, b].
                String[] items = new String[tags.size() + 1];
                items[0] = "";
                int index = 1;
                for (String tag : tags) {
                	items[index++] = tag;
                }
                grouptagCombo = new JComboBox(items);
            }
            
            // Preselect the group tag of the service if it is already deployed on the VSE.
            String deployedGrpTag = getGroupTagForService(vse, StreamHelp.stripNameAway(getPrimaryAssetName(), ".vsm"));
            if (StrUtil.isNotEmpty(deployedGrpTag)) {
            	grouptagCombo.setSelectedItem(deployedGrpTag);
            }
            
        } catch (RemoteException e) {
        	// If the remote call fails before the combo exists, an empty combo is made so the
        	// field is never null. A combo built before the failure is kept.
        	if (grouptagCombo == null) {
        		grouptagCombo = new JComboBox();
        	}
        }
        // Editable so a new group tag not yet on the VSE can be typed in.
        grouptagCombo.setEditable(true);
    }

    private String getGroupTagForService(VirtualServiceEnvironment vse, String vsmName) throws RemoteException {
	    if (vsmName == null) return null;
	    Set<String> names = vse.getServiceNames();
	    if (names == null) return null;
		for (String name : names) {
	    	// The service is fetched only when its name matches exactly. Any exception on that
	    	// fetch is ignored, and the method then returns null.
	    	if (vsmName.equals(name)) {
	    		try {
	    			VirtualService service = vse.getService(vsmName);
	    			if (service == null) continue;
	    			return service.getGroupTag();
	    		} catch (Exception e) {
					// do nothing
				}
	    	}
        }
	    return null;
	}

	/**
     * Also displays the group tag, concurrent capacity, think time percent,
     * auto restart and start on deploy deployment parameters. {@inheritDoc}
     */
    public void display(ModelArchiveInfo mai) {
        // get parameter strings
        String grpTag = mai.getDeploymentParameter("GroupTag");
        // Every parameter is read before super.display(mai) runs.
        String cap = mai.getDeploymentParameter("ConcurrentCapacity");
        String tsps = mai.getDeploymentParameter("ThinkTimePercent");
        String ar = mai.getDeploymentParameter("AutoRestart");
        String sod = mai.getDeploymentParameter("StartOnDeploy");

        super.display(mai);

        // Convert and set
        capacity.setValue(new Integer(StrUtil.safeIntValue(cap, 1)));
        thinkScale.setThinkScale(StrUtil.safeIntValue(tsps, 100));
        autoRestart.setSelected(StrUtil.safeBooleanValue(ar, true));
        startOnDeploy.setSelected(StrUtil.safeBooleanValue(sod, true));
        if (vseName != null) {
            // The value goes into the combo's editor, so a stored tag that is not in the list
            // still shows.
            grouptagCombo.getEditor().setItem(grpTag);
        } else {
        	grouptagText.setText(grpTag);
        }
    }

    @Override
    protected final ModelArchiveInfoType getMARInfoType() {
        return ModelArchiveInfoType.VIRTUAL_SERVICE;
    }

    @Override
    protected final String getPrimaryAssetLabelKey() {
        return "mar.vs.model";
    }

    /**
     * Builds the MAR info from the current state of the panel.
     * 
     * {@inheritDoc}
     */
    @Override
    public final ModelArchiveInfo createMARInfo() {
        String vsm = getPrimaryAssetName();
        String config = getConfigurationName();
        // ... and parameters
        int cons = ((Number) capacity.getValue()).intValue();
        VSEMariBuilder builder = VSEMariBuilder.newBuilder()
                .configFile(config)
        		.capacity(cons)
        		.thinkScale(thinkScale.getThinkScale())
        		.groupTag(getGroupTagValue())
        		.autoRestart(autoRestart.isSelected())
        		.startOnDeploy(startOnDeploy.isSelected());
        return builder.build(vsm);
    }

    /**
     * Adds checks for group tag, concurrent capacity, think time percentage,
     * auto restart and start on deploy to detect changes. {@inheritDoc}
     */
    @Override
    final boolean hasChanged(ModelArchiveInfo mai) {
        boolean b = super.hasChanged(mai);
        // Parameter values are compared only when the inherited check finds no change.
        if (!b) { // Only bother checking values if primary asset and config
            // haven't changed

            int cons = ((Number) capacity.getValue()).intValue();
            int tsps = thinkScale.getThinkScale();

            b = hasChanged(mai, "GroupTag", getGroupTagValue())
            		|| hasChanged(mai, "ConcurrentCapacity", Integer.toString(cons))
                 	|| hasChanged(mai, "ThinkTimePercent", Integer.toString(tsps))
                 	|| hasChanged(mai, "AutoRestart", autoRestart.isSelected() ? "true" : "false")
                 	|| hasChanged(mai, "StartOnDeploy", startOnDeploy.isSelected() ? "true" : "false");
        }
        return b;
    }

    /**
     * Saves group tag, capacity, percentage, auto restart and start on deploy. {@inheritDoc}
     */
    @Override
    public void save(ModelArchiveInfo mai) {
        int cons = ((Number) capacity.getValue()).intValue();
        int tsps = thinkScale.getThinkScale();
        super.save(mai);
        mai.setDeploymentParameter("GroupTag", getGroupTagValue());
        mai.setDeploymentParameter("ConcurrentCapacity", Integer.toString(cons));
        mai.setDeploymentParameter("ThinkTimePercent", Integer.toString(tsps));
        mai.setDeploymentParameter("AutoRestart", autoRestart.isSelected() ? "true" : "false");
        mai.setDeploymentParameter("StartOnDeploy", startOnDeploy.isSelected() ? "true" : "false");
    }

    @Override
    public String isEditorValid() {
        // An error from the inherited check is returned first; otherwise the group tag decides what
        // this method returns.
        String superError = super.isEditorValid();
        if (superError != null) {
            return superError;
        }
        String groupTagValue = getGroupTagValue();
        // An empty or null group tag is accepted. Only non-empty values go to
        // TaggingUtils.isValid.
        if (StrUtil.isNotEmpty(groupTagValue)) {
            if (!TaggingUtils.isValid(groupTagValue))
                return ModuleCore.resources.get("mar.vs.invalid.groupTag");
        }
        return null;
    }

    private String getGroupTagValue() {
        String groupTagValue;
        if (vseName != null) {
        	// When vseName is set the value comes from the combo, otherwise from the text field.
        	// This matches which of the two fields setup created.
        	groupTagValue = (String) grouptagCombo.getEditor().getItem();
        } else {
        	groupTagValue = grouptagText.getText();
        }
        return groupTagValue;
    }
}
