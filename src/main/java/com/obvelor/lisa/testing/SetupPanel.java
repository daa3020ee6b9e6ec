package com.obvelor.lisa.testing;

import com.obvelor.lisa.DocTypes;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ConfigurationEditor;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.w3c.dom.Document;

public class SetupPanel extends JPanel
{

    /**
     * Its selected and enabled state is set in the constructor from the test registry, not here.
     */
    private JCheckBox useTR = new JCheckBox(ModuleLegacy.resources.get("testing.stagerr.usetr", new String[0]));
    /**
     * Created at field initialisation, while the configuration combo is created in the constructor
     * with a key derived from the class name.
     */
    private PrefillCombo suiteDoc = new PrefillCombo(ClientUtils.FW_LARGE, "Suite",  null, null, LisaPrefs.getLisaPrefsObj(), true,               this);
    private PrefillCombo configFileTF =  null;

    public static SetupPanel doDialog(Component owner)
    {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(StageRegressionRun.title);
        JPanel p = new JPanel(new BorderLayout());
        final SetupPanel sp = new SetupPanel();
        // Stays empty if the dialog is closed without either button, so doDialog then returns null
        // just as for Cancel.
        final ObjectHolder oh = new ObjectHolder();
        p.add(sp, "Center");
        OkCancelPanel okp = new OkCancelPanel();
        okp.getOk().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                // A non-null message means the form is invalid; the error is shown and the dialog
                // stays open.
                String msg = sp.isEditorValid();
                if(msg != null)
                    LisaGuiPanel.errorMsg(sp, StageRegressionRun.title, msg);
                else
                {
                    dlg.dispose();
                    oh.setO(Boolean.TRUE);
                }
            }

        });
        okp.getCancel().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e)
            {
                dlg.dispose();
                oh.setO(Boolean.FALSE);
            }

        });
        p.add(okp, "South");
        dlg.setContentPane(p);
        ITKODialog.assignEnterEscButtons(p, okp.getOk(), okp.getCancel());
        SwingMisc.showDialogBox(dlg);
        // Read only after showDialogBox returns; any value other than TRUE yields null.
        Boolean ok = (Boolean)oh.getO();
        if(ok != null && ok.booleanValue())
            return sp;
        else
            return null;
    }

    public SetupPanel()
    {
    	configFileTF = new PrefillCombo(ClientUtils.FW_LARGE,  this.getClass().getName()+".config",  null, null, LisaPrefs.getLisaPrefsObj(), false, this);

        GridPanel grid = new GridPanel();
        // With no registry the checkbox is forced off and disabled.
        if(TestAdmin.getTestRegistry() == null)
        {
            useTR.setSelected(false);
            useTR.setEnabled(false);
        } else
        {
            // Defaults to local, so if isLocal throws, the checkbox ends up unchecked and disabled
            // as for a local registry.
            boolean local = true;
            try
            {
                local = TestAdmin.getTestRegistry().isLocal();
            }
            catch(Exception exception) { }
            // Only a non-local registry leaves the option both checked and changeable.
            useTR.setSelected(!local);
            useTR.setEnabled(!local);
        }
        grid.add(useTR);
        
        BrowseForStreamButton browseS = new BrowseForStreamButton(true, SuiteEditor.fileFilter, suiteDoc.getComponent());
        browseS.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
  
        grid.add(ModuleLegacy.resources.get("testing.stagerr.docL", new String[0]), suiteDoc.getComponent(), browseS.getComponent());
        
        BrowseForStreamButton browseC = new BrowseForStreamButton(true,
        		ConfigurationEditor.CONFIGURATION_FILE_FILTER, configFileTF.getComponent());
        browseC.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

        grid.add(ModuleLegacy.resources.get("stp.configfile.l", new String[0]), configFileTF.getComponent(), browseC.getComponent());
  
        setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("testing.stagerr.suiteinfoT", new String[0])));
        setLayout(new BorderLayout());
        add(grid.getPanel(), "Center");
    }

    public boolean isUseTestRegistryOn()
    {
        return useTR.isSelected();
    }

    public String getSuiteDoc()
    {
        return suiteDoc.getText();
    }

    public String getConfiguration()
    {
        String c = configFileTF.getText();
        // An empty entry becomes null, so callers see the same value for "no configuration"
        // whether the field was blank or never filled.
        if(StrUtil.isEmpty(c))c=null;
        return c;
    }

    /**
     * Returns null when valid, otherwise a message: an empty path gives the need-suite message, a
     * document that opens but is not a suite gives the wrong-type message, and any failure while
     * opening gives the not-available message.
     */
    public String isEditorValid()
    {
        String sd = suiteDoc.getText();
        if(sd == null || sd.length() == 0)
            return ModuleLegacy.resources.get("testing.stagerr.needsuitedocMsg", new String[0]);
        try {
	        Document doc = XMLUtils.openXMLDoc(sd);
	        if(!DocTypes.isThisASuiteDoc(doc))
	            return DocTypes.getWrongTypeMsg(doc, DocTypes.SUITEDOCTYPE);
        }catch (Exception e) {
        	return ModuleLegacy.resources.get("testing.stagerr.documentnaMsg", new String[0]);
        }
        // Entries are saved only after validation succeeds, so rejected paths are not saved.
        suiteDoc.saveCurrentEntry();
        configFileTF.saveCurrentEntry();
        return null;
    }

    public JCheckBox getUseTestRegistryCheckBox()
    {
        return useTR;
    }

	/** 
	 * Exposes the Prefill Combo for describing the Suite document path.
	 * Use getText() etc to interact with this control rather than access its
	 * Component.
	 */
	public PrefillCombo getSuiteDocCombo() {
		return suiteDoc;
	}
	
	/** 
	 * Exposes the Prefill Combo for describing the Configuration document path.
	 * Use getText() etc to interact with this control rather than access its
	 * Component.
	 */
	public PrefillCombo getConfigFileCombo() {
		return configFileTF;
	}
}
