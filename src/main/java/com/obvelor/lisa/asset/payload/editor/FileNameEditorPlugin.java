/*
 * Edits a String SpecPayload holding a file name. It uses a prefill combo keyed by prefillKey and
 * backed by the application preferences, next to a browse button limited to the file system. The
 * superclass supplies the combo through getEditor and calls getPayloadValue and setPayloadValue to
 * read and store the value. getComponent assembles the panel once and returns the same instance
 * afterwards.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FileNameEditorPlugin extends AbstractPrefillComboPlugin {

    private final SpecPayload<String> payload;
    private final String              prefillKey;
    private final SimpleFileFilter    fileFilter;
    private JComponent                component;
    
    public FileNameEditorPlugin(AssetContext assetContext, SpecPayload<String> payload, String prefillKey, 
    		SimpleFileFilter fileFilter) {
		super(assetContext);
    	
        this.payload = payload;
        this.prefillKey = prefillKey;
        this.fileFilter = fileFilter;
    }
    
    protected PrefillCombo createPrefillCombo() {
        PrefillCombo prefillCombo = new PrefillCombo(prefillKey, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
        // Seeds the combo with the payload's current file name, so the editor opens showing it.
        prefillCombo.setSelectedItem(payload.getValueInstance());
        return prefillCombo;
    }
    
    protected String getPayloadValue() {
    	return payload.getValueInstance();
    }

    protected void setPayloadValue(String value) {
    	payload.setValueInstance(value);
    }
    
    public JComponent getComponent() {
        if (component != null) {
            return component;
        }

        JPanel panel = new JPanel(new GridBagLayout());

        PrefillCombo prefill = getEditor();
        // The button is given the combo's component, which ties the browse action to the same
        // field.
        BrowseForStreamButton sib = new BrowseForStreamButton(false, 
        		fileFilter, prefill.getComponent(), false);
        sib.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon,
                GuiMenuBar.urlIcon);
        // Classpath and URL sources are switched off, which leaves only file-system browsing.
        sib.setDoClasspath(false);
        sib.setDoURL(false);
        // Column 0 takes all extra width (weightx 1.0 with horizontal fill), while the button in
        // column 1 keeps its preferred size; both align on the baseline.
        panel.add(prefill.getComponent(), new GridBagConstraints(0, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.HORIZONTAL,
                new Insets(0, 4, 0, 4), 0, 0));

        panel.add(sib.getComponent(), new GridBagConstraints(1, 0, 1, 1, 0.0,
                1.0, GridBagConstraints.BASELINE_LEADING, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 4), 0, 0));

        component = panel;
        return component;
     }    
}
